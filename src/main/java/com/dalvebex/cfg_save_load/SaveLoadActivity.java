/*
 * Lists the configuration files in a folder chosen by S.persist().isMimic(), one SaveLoadFragment
 * row per file, and lets the user load, save as a new file, rename or delete them. Each row's
 * buttons carry the file name as their view tag, and the click handlers append that tag to
 * saveLoadPath. Loading reads the file into S.globals().slfFileBuffer and starts LoadWaitThread.
 * Saving starts the comms save thread and SaveWaitThread, which writes slfFileBuffer to saveFile
 * once slfOperation returns to 0. Both wait threads poll every 100 ms and finish the activity when
 * done.
 */
package com.dalvebex.cfg_save_load;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvebex.connect.Persistence;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class SaveLoadActivity extends Activity {

	/**
	 * Paths are built by plain string concatenation of this prefix and a file name.
	 */
	private String saveLoadPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_load);
		return;
	}
	
	/**
	 * The path and the list are rebuilt on every resume, so the rows follow the current mimic
	 * setting.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Set paths base on target
		if( S.persist().isMimic() )		saveLoadPath = Persistence.PATH_PARAM_MIMIC;
		else							saveLoadPath = Persistence.PATH_PARAM;
		
		// Layout cells
		layoutCells();
		return;
	}
	
	// Click delegates
	public void onClickApply(View v) {
		Dbg.log("onClickApply " + v.getTag());
		
		try {
			// Touch input is blocked before the read, so no other row can be tapped while the load
			// runs. The load ends by finishing the activity.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			
			File file = new File(saveLoadPath + v.getTag());
		    // The buffer size is the file length cast to int; an empty file gives an empty buffer
		    // string.
		    byte[] data = new byte[(int) file.length()];
		    FileInputStream fis = new FileInputStream(file);
		    fis.read(data);
		    fis.close();
			// The text is decoded with the platform default charset and handed over through the
			// shared slfFileBuffer field before LoadWaitThread starts the comms load.
			S.globals().slfFileBuffer = new String(data, Charset.defaultCharset());
	
			new LoadWaitThread().start();
		} catch (Exception e) {
			// A failure while reading shows the exception message, and no load is started.
			Toast.makeText(this,e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return;
	}
	
	public void onClickRename(View v) {
		Dbg.log("onClickRename  " + v.getTag()); 
		new RenameDialog(v.getTag().toString());
		return;
	}
	
	public void onClickDelete(View v) {
		Dbg.log("onClickApply" + v.getTag());
		new DeleteDialog(v.getTag().toString());
		return;
	}
	
	public void onClickNew(View v) {
		Dbg.log("onClickNew");
		new NewDialog();
		return;
	}
	
	public void onClickInfo(View v) {
		Dbg.log("not implemented");
		return;
	}
	
	/**
	 * Asks for a file name. On OK it refuses an existing name with a toast; otherwise it keeps the
	 * File in saveFile and starts the save through fileParamPrepare.
	 */
	private class NewDialog extends AlertDialog.Builder  implements DialogInterface.OnClickListener{
		
		final EditText input;
		
		/**
		 * The constructor calls show(), so creating the object is enough to display the dialog.
		 */
		public NewDialog() {
			super(SaveLoadActivity.this);
			setMessage("Filename to save?");
			input = new EditText(SaveLoadActivity.this);
			input.setSingleLine();
			
			FrameLayout container = new FrameLayout(SaveLoadActivity.this);
            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin is 40 dp on each side, converted to pixels with App.dp; for example,
            // App.dp 2.0 gives 80 px.
            params.leftMargin = (int) (40 * App.dp);
            params.rightMargin = (int) (40 * App.dp);
            input.setLayoutParams(params);
            container.addView(input);

			setView(container);
			setPositiveButton(S.getString(R.string.generic_ok), this);
			setNegativeButton(S.getString(R.string.generic_cancel), this);
			show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_POSITIVE) {
				// The name is stored on the activity because fileParamSave writes to it later,
				// after the comms save finishes.
				saveFile = FileWithValidName(input);
				if( saveFile.exists() ) {
					Toast.makeText(getContext(), R.string.sl_file_exists, Toast.LENGTH_LONG).show();
				} else fileParamPrepare();
			}
		}
	};
	
	
	
	/**
	 * Renames the tagged file to a sanitized name from the input and refuses targets that already
	 * exist. After any OK, even a refused one, the list is rebuilt.
	 */
	private class RenameDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener{
		String oldFilename;
		final EditText input;
		
		public RenameDialog(String oldFilename) {
			super(SaveLoadActivity.this);
			this.oldFilename = oldFilename;
			setMessage("Rename file");
			input = new EditText(SaveLoadActivity.this);
			input.setSingleLine();
			
			FrameLayout container = new FrameLayout(SaveLoadActivity.this);
            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (40 * App.dp);
            params.rightMargin = (int) (40 * App.dp);
            input.setLayoutParams(params);
            container.addView(input);

			setView(container);
			setPositiveButton(S.getString(R.string.generic_ok), this);
			setNegativeButton(S.getString(R.string.generic_cancel), this);
			show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_POSITIVE) {
				File newFn = FileWithValidName(input);
				if( newFn.exists() ) {
					Toast.makeText(getContext(), R.string.sl_file_exists, Toast.LENGTH_LONG).show();
				} else {
					try {
						File ofn = new File(saveLoadPath + oldFilename);
						// renameTo reports failure by returning false instead of throwing, so it
						// needs its own toast.
						if (!ofn.renameTo(newFn))
							Toast.makeText(SaveLoadActivity.this, R.string.sl_file_fail_change, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Toast.makeText(SaveLoadActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
					// The rescan runs after both a successful and a failed rename.
					Persistence.runMediaScannerForFolder(Persistence.PATH_ROOT);
				}
				layoutCells();
			}
		}
	};
	
	/**
	 * Asks for confirmation and deletes the tagged file on Yes. File.delete signals failure by
	 * returning false, which is shown as a toast, and the list is rebuilt either way.
	 */
	private class DeleteDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener{
		String fn;

		public DeleteDialog(String filename) {
			super(SaveLoadActivity.this);
			fn = filename;
			setMessage("Confirm delete?");
			setPositiveButton(S.getString(R.string.generic_yes), this);
			setNegativeButton(S.getString(R.string.generic_no), this);
			show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_POSITIVE) {
				try {
					File file = new File(saveLoadPath + fn);
					if (!file.delete())
						Toast.makeText(SaveLoadActivity.this, R.string.sl_file_fail_change, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(SaveLoadActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				layoutCells();
			}
		}
	};

	private File saveFile;
	
	/**
	 * Maps user input to a path in saveLoadPath. Each run of characters other than letters,
	 * digits, underscore, space, parentheses and hyphen becomes one hyphen. Empty input falls back
	 * to sl_untitled, and .cfg is appended unless already present. Example: "my/cfg.v2" becomes
	 * "my-cfg-v2.cfg", and "a.cfg" becomes "a-cfg.cfg" because the dot is replaced before the
	 * suffix check.
	 */
	private File FileWithValidName(EditText e) {
		String nfn = e.getText().toString().replaceAll("[^a-zA-Z0-9_ ()-]+", "-");
		if( nfn.equals("") )
			nfn = S.getString(R.string.sl_untitled);
		if( !nfn.endsWith(".cfg"))
			nfn = nfn + ".cfg";
		return new File(saveLoadPath + nfn);
	}
	
	/**
	 * Rebuilds the visible list from the current contents of saveLoadPath, giving each file a row
	 * that shows its name and modification date.
	 */
	private void layoutCells() {

		// Go through the list of Files
		LinearLayout fl = (LinearLayout) findViewById(R.id.sl_linear_layout);
		// Old rows and their fragments (tagged with the file name their buttons carry) are cleared
		// first, then one fragment per file is added, tagged with its file name.
		for (int i = 0; i < fl.getChildCount(); i++)
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag((String) fl.getChildAt(i).findViewById(R.id.sl_apply).getTag())).commit();
		fl.removeAllViews();
		
		File fd = new File(saveLoadPath);
		
		// list() returns null when the path is not a readable directory; in that case no rows are
		// added.
		if (fd.list() != null) {
			for (final File f : fd.listFiles()) {

				SaveLoadFragment fragment = new SaveLoadFragment();

				Bundle bundle = new Bundle();
				bundle.putString("FN", f.getName());

				// "MMM dd" gives a short month name and a two-digit day, with no year.
				String d = DateFormat.format("MMM dd", f.lastModified()).toString();

				bundle.putString("DATE", d);


				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().add(fl.getId(), fragment, f.getName()).commit();
			}
		}
		return;

	}
	
	/**
	 * Polls until the comms save sets slfOperation back to 0, then calls fileParamSave once and
	 * stops. Progress is refreshed on every pass, including the last one.
	 */
	private class SaveWaitThread extends Thread {
		private boolean cancelTimer = false;

		@Override
		public void run() {
			while(!cancelTimer) {
				
				if (S.globals().slfOperation == 0) {
					cancelTimer = true;
					
					fileParamSave();
				}
				
				updateProgress();

				try {
					sleep(100);
				} catch (InterruptedException e) { }
			}
			
			return;
		}
		
	} // InnerClass SaveWaitThread

	/* Progress of LOAD */
	private class LoadWaitThread extends Thread {
		/**
		 * This flag is set both by the poll loop and by the UI runnable; either one ends the loop.
		 */
		private boolean cancelTimer = false;

		@Override
		public void run() {
			// The comms load is started from this thread, after onClickApply has filled
			// slfFileBuffer.
			S.comms().startLoadThread();
			while(!cancelTimer) {	
				updateProgress();
				// The loop stops once it has posted ToastOnUi, so the toast and finish run once.
				if (S.globals().slfOperation == 0) {
					cancelTimer = true;
					ToastOnUi(S.globals().slfResultRID);
				}

				try {
					sleep(100);
				} catch (InterruptedException e) { }
			}
			return;
		}
		
		/**
		 * Here resultRID is the result string id. Null shows no toast.
		 */
		private void ToastOnUi(final Integer resultRID) {
			runOnUiThread(new Runnable() {
		        public void run() {
		    		// The operation flag is cleared and the loop stopped on the UI thread before
		    		// the toast, the config state callback and finish().
		    		S.globals().slfOperation = 0;
		    		cancelTimer = true;
		    		
		        	if( resultRID!=null )
						Toast.makeText(SaveLoadActivity.this, resultRID, Toast.LENGTH_LONG).show();

		        	S.configFragOnStateChange();

		        	finish();
		        }
			});			
		}
		
	} // InnerClass LoadWaitThread


	/**
	 * On the UI thread, writes slfFileBuffer to saveFile with the default charset, then rescans
	 * PATH_ROOT and clears the progress text. It then shows slfResultRID as a toast when it is not
	 * null, and finishes. A write failure overwrites slfResultRID with sl_file_fail_general, so
	 * that message is shown instead.
	 */
	private void fileParamSave() {
		runOnUiThread(new Runnable() {
	        public void run() {
	        	try {
		        	// createNewFile only creates the file if it is missing; FileOutputStream then
		        	// truncates it before writing.
		        	saveFile.createNewFile();

		            FileOutputStream fOut = new FileOutputStream (saveFile);
		            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		            myOutWriter.append(S.globals().slfFileBuffer);
		            myOutWriter.close();
		            fOut.close();

	        		Persistence.runMediaScannerForFolder(Persistence.PATH_ROOT);
	        	} catch (Exception e) {
	        		S.globals().slfResultRID = R.string.sl_file_fail_general;
	        	}
				
				((TextView)findViewById(R.id.sl_progress_tv)).setText("");
	        	Activity a = SaveLoadActivity.this;
				Integer i = S.globals().slfResultRID;
				if( a!= null && i!=null )
					Toast.makeText(a, i, Toast.LENGTH_LONG).show();
	        	finish();
			}
		});			
	}

	/**
	 * Posts a percentage update to the UI thread. A progress of zero shows 0% without dividing by
	 * slfProgressMax.
	 */
	private void updateProgress() {
		runOnUiThread(new Runnable() {
	        public void run() {
	        	TextView tv = (TextView)findViewById(R.id.sl_progress_tv);
	    		if (S.globals().slfProgress == 0) {
	    			tv.setText("0%");
	    		} else {
	    			// Float division keeps the fraction before scaling, and the int cast
	    			// truncates. Example: progress 1 of max 3 gives 33%; 30 of 120 gives 25%.
	    			int p = (int)(((float)S.globals().slfProgress / S.globals().slfProgressMax) * 100);
	    			tv.setText(p + "%");
	    		}
			}
		});			
	}
	
	/**
	 * Starts the save: comms fills slfFileBuffer, then SaveWaitThread writes it to saveFile.
	 */
	private void fileParamPrepare() {
		// Touch input stays blocked until fileParamSave finishes the activity.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		S.comms().startSaveThread();

		new SaveWaitThread().start();
		return;
	}


} // SaveLoadActivity
