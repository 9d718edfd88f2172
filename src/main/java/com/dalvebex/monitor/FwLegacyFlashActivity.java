/*
 * Lists the files in the firmware folder and runs a firmware flash for the one the user picks,
 * handing the work to the comms layer through fields in S.globals(). onStart asks once whether to
 * save parameters first or, when not logged on, whether to bootstrap, and declining the bootstrap
 * closes the screen. A tap checks the file name against the Hardware Type parameter, reads the
 * file into slfFlashBuffer and asks to begin. Accepting blocks touches and starts FlashWaitThread,
 * which writes slfOperation, shows progress every 100 ms and waits for slfOperation to read 0
 * before showing the result text. A long press offers to delete the file and reloads the list.
 */
package com.dalvebex.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvebex.cfg_save_load.SaveLoadActivity;
import com.dalvebex.connect.Persistence;
import com.dalvebex.service_noedit.Comms;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class FwLegacyFlashActivity extends Activity {
	/**
	 * Operation code written to slfOperation when flashing starts. onStart switches it to
	 * OP_FLASH_BOOTSTRAP when not logged on, and nothing in this class sets it back to OP_FLASH.
	 */
	private int bootStrapMode = Comms.OP_FLASH; 
	/**
	 * Stays null until the first onStart, so the start prompt appears once per activity instance
	 * and not again on return from SaveLoadActivity; prepareToFlash and the flash thread use their
	 * own local builders.
	 */
	AlertDialog.Builder builder;
	private TextView firmwareTitle;
	private ProgressBar progressBar;
	private ArrayAdapter<String> fileArrayAdapter;
	
	private AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        // Each row is a TextView whose trimmed text is the bare file name, later appended to
	        // PATH_FIRMWARE.
	        TextView tv = (TextView) v;
			String item = tv.getText().toString().trim();
			
			prepareToFlash(item);
	    }
	};
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			TextView tv = (TextView) v;
			String item = tv.getText().toString().trim();
			
			// The DeleteDialog constructor shows the dialog itself, and returning true consumes
			// the long press.
			new DeleteDialog(item);
			
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fw_flash_legacy);

		firmwareTitle = (TextView)findViewById(R.id.FirmwareTitle);

		progressBar = (ProgressBar)findViewById(R.id.progressBar1);

		fileArrayAdapter = new ArrayAdapter<String>(this,R.layout.listview_single);

		ListView fileListView = (ListView)findViewById(R.id.fileListView);
		fileListView.setAdapter(fileArrayAdapter);
		fileListView.setOnItemClickListener(listViewClickListener);
		fileListView.setOnItemLongClickListener(longClickListener);

		File firmwareDir = new File(Persistence.PATH_FIRMWARE);
		// Only names are listed, so prepareToFlash and DeleteDialog rebuild the path by appending
		// the name to PATH_FIRMWARE.
		fileArrayAdapter.addAll(firmwareDir.list());

		findViewById(R.id.fw_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onStart(){
		super.onStart();
		// onStart runs on every return to this screen, and this switch only goes one way, so once
		// bootstrap mode is set it stays for the life of the activity.
		if(!S.globals().isLoggedOn()) this.bootStrapMode = Comms.OP_FLASH_BOOTSTRAP;
		
		if(builder == null){
			if(bootStrapMode == Comms.OP_FLASH_BOOTSTRAP){
				// prompt bootstrap
				builder = new AlertDialog.Builder(this);

				builder.setMessage(S.getString(R.string.firmware_bootstrap));
				builder.setPositiveButton(S.getString(R.string.generic_yes), bootStrapDialogListener);
				builder.setNegativeButton(S.getString(R.string.generic_no), bootStrapDialogListener);
				builder.show();
			} else {
				// prompt parameter save
				builder = new AlertDialog.Builder(this);
				builder.setMessage(S.getString(R.string.firmware_save_first));
				builder.setPositiveButton(S.getString(R.string.generic_yes), saveParamsDialogListener);
				builder.setNegativeButton(S.getString(R.string.generic_no), saveParamsDialogListener);
				builder.show();
			}
		}
	}


	private void prepareToFlash(String item){
		String msg;
		// Set on every tap, before the device check, so a refused file also leaves it at 4.
		S.globals().slfCommand = 4;
		
		// Empty msg marks a refused file: with Hardware Type 5, a name such as "mimic_a.bin"
		// upper-cases to start with "MIMIC" and is refused, as is a "MOVI" name with type 7; any
		// other pair keeps the name.
		if(S.comms().getSafeParameterVal("Hardware Type")==5 && item.toUpperCase().startsWith("MIMIC"))
			msg = "";
		else if(S.comms().getSafeParameterVal("Hardware Type")==7 && item.toUpperCase().startsWith("MOVI"))
			msg = "";
		else
			msg = item;

		if(msg.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(S.getString(R.string.firmware_wrong_device));
			// OK on the wrong-device dialog goes to doneDialogListener and closes the screen.
			builder.setPositiveButton(S.getString(R.string.generic_ok), doneDialogListener);
			builder.show();
		} else {
			try{
				File file = new File(Persistence.PATH_FIRMWARE+item);
				// The buffer is sized from the file length cast to int and filled by one read
				// call; it stays in globals for the flash operation to consume.
				S.globals().slfFlashBuffer = new byte[(int)file.length()];

				FileInputStream fis = new FileInputStream(file);
				fis.read(S.globals().slfFlashBuffer);

				fis.close();

			} catch(Exception e){
				// Any read failure shows the exception message and closes the screen.
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				Dbg.log("Failed to load flash file "+e.getMessage()); 
				finish();
				// No begin dialog for a file that could not be read.
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(S.getString(R.string.firmware_begin));
			builder.setPositiveButton(S.getString(R.string.generic_yes), flashDialogListener);
			builder.setNegativeButton(S.getString(R.string.generic_no), flashDialogListener);
			builder.show();
		}
	}
	
	public void doDoneClick(View v){
		finish();
	}

	DialogInterface.OnClickListener saveParamsDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Yes opens the save screen on top; on return, builder is already set, so
					// onStart does not ask again and the file list is shown.
					Intent intent = new Intent(FwLegacyFlashActivity.this, SaveLoadActivity.class);
					startActivity(intent);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}   
	};

	DialogInterface.OnClickListener bootStrapDialogListener= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Yes only closes the dialog and keeps the list open in bootstrap mode.
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
			}
		}
	};

	DialogInterface.OnClickListener flashDialogListener= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Touches on this window stay blocked from here on; the result dialog is its
					// own window, so its OK button still works and ends the activity.
					FwLegacyFlashActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					FlashWaitThread flashThread = new FlashWaitThread();
					flashThread.start();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
			}
		}
	};

	private class FlashWaitThread extends Thread{
		private String result = null;

		@Override
		public void run(){
			// Writing the mode starts the flash; the loop's only exit is slfOperation reading 0,
			// after which slfResultRID picks the message shown.
			S.globals().slfOperation = bootStrapMode;

			while(result == null){
				// Posts one progress refresh to the UI thread on each 100 ms pass.
				updateProgressBar();

				if(S.globals().slfOperation == 0){
					result = S.getString(S.globals().slfResultRID);
				}

				// Once result is set, the dialog is posted and the loop ends after this pass's
				// sleep.
				if(result != null){
					FwLegacyFlashActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(FwLegacyFlashActivity.this);
							builder.setMessage(result);
							builder.setPositiveButton(S.getString(R.string.generic_ok), doneDialogListener);
							builder.show();
						}
					});
				}

				try{
					sleep(100);
				} catch(InterruptedException e){

				}
			}
		}
	}

	/**
	 * Shared by the wrong-device and result dialogs, and any button closes the screen.
	 */
	DialogInterface.OnClickListener doneDialogListener= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			   finish();
		}
	};
	
	/**
	 * Acts as its own click listener and shows itself from the constructor, so creating one is
	 * enough to ask.
	 */
	private class DeleteDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener{
		String fileName;
		
		public DeleteDialog(String filename){
			super(FwLegacyFlashActivity.this);
			
			fileName = filename;
			
			setMessage(S.getString(R.string.sl_delete));
			setPositiveButton(S.getString(R.string.generic_yes), this);
			setNegativeButton(S.getString(R.string.generic_no), this);
			show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE){
				try {
					File file = new File(Persistence.PATH_FIRMWARE+fileName);
					// The delete result is not checked; the list is rebuilt from the folder, so it
					// shows what is really there afterwards.
					file.delete();

					fileArrayAdapter.clear();

					File firmwareDir = new File(Persistence.PATH_FIRMWARE);
					fileArrayAdapter.addAll(firmwareDir.list());
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), e.getMessage(),Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void updateProgressBar(){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					progressBar.setMax(S.globals().slfProgressMax);
					progressBar.setProgress(S.globals().slfProgress);
					// A zero maximum shows 0 so the float division is skipped; for example 250 of
					// 1000 gives 25.0 and the title ends in " 25.0%".
					float progress = S.globals().slfProgressMax == 0 ? 0 : (float) S.globals().slfProgress / (float) S.globals().slfProgressMax * 100;
					// Locale.US keeps a dot as the decimal mark whatever the device language.
					String pStr = String.format(Locale.US, " %.1f%%", progress);
					firmwareTitle.setText(String.format("%s%s", S.getString(R.string.firmware_sub_title), pStr));
				}
			});
	}
}
