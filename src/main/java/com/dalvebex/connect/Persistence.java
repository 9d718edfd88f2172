/*
 * Keeps the app's files on external storage and a few settings in SharedPreferences.
 * ensureAllRequiredDirectoriesExist creates the app's folders and copies the bundled firmware
 * resources into the firmware folder once. It then asks the media scanner to index every file
 * under the root, walking the folders recursively. Strings, the saved MAC address and the
 * connection type each live in their own preferences file. Changing the connection type on a
 * background thread drops the current link and makes S build a new one. The hardware checks read a
 * live parameter through S.comms().
 */
package com.dalvebex.connect;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Persistence
{
	/**
	 * Built once, at class load, from the external storage path; each ends in a slash, so file
	 * names are appended directly.
	 */
	public final static String PATH_ROOT = Environment.getExternalStorageDirectory().getPath()+"/FreeFlyMoVI/";

	public final static String PATH_PARAM = Environment.getExternalStorageDirectory().getPath()+"/FreeFlyMoVI/Parameters/";
	public final static String PATH_PARAM_MIMIC = Environment.getExternalStorageDirectory().getPath()+"/FreeFlyMoVI/ParamsMimic/";

	public final static String PATH_FIRMWARE = Environment.getExternalStorageDirectory().getPath()+"/FreeFlyMoVI/Firmware/";

	/**
	 * Used as both file name and key for the saved MAC address, and also as the key inside the
	 * connection-type file.
	 */
	private final static String SELECTED_MAC_TAG = "SELECTED_MAC_TAG";
	
	//Connection types
	public final static int CON_BT = 0;
	/**
	 * No constant is defined for 1; getConnectionType returns whatever int was stored.
	 */
	public final static int CON_WIFI = 2;
	private final static String CONNECTION_TAG = "CONNECTION_TAG";
	
	public boolean supportsHardwareVersion(int v)
    {
    	// Accepts exactly 5, 6, 7 and 8.
    	return v == 5 || v == 7 || v == 6 || v == 8;
    }

    public boolean isMimic()
    {
    	// Types 7 and 8 count as Mimic, a subset of the versions supportsHardwareVersion accepts;
    	// the parameter is read twice.
    	return S.comms().getSafeParameterVal("Hardware Type") == 7 ||
    			S.comms().getSafeParameterVal("Hardware Type") == 8;
    }

	/**
	 * Returns true when the caller should not use storage, always with a toast: not mounted, or
	 * API 23+ without write permission. It returns false below API 23, where no runtime permission
	 * exists, and when permission is granted.
	 */
	public static boolean checkSdWithMsg(Context c)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(c, R.string.main_sd_fail, Toast.LENGTH_LONG).show();
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }
		else if (c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
            return false;
		}
		else
		{
			Toast.makeText(c, R.string.main_sd_fail, Toast.LENGTH_LONG).show();
		}

        return true;
	}

	public void ensureAllRequiredDirectoriesExist()
	{
		// When storage is not mounted nothing is created and nothing is reported.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			try
			{
				//Create bits required
				new File(PATH_ROOT).mkdir();
				// Each folder gets a t.tmp placeholder so it holds a file for the scanner; the
				// scan callback deletes each .tmp once scanned.
				new File(PATH_ROOT+"t.tmp").createNewFile();

				new File(PATH_PARAM).mkdir();
				new File(PATH_PARAM+"t.tmp").createNewFile();

				new File(PATH_PARAM_MIMIC).mkdir();
				new File(PATH_PARAM_MIMIC+"t.tmp").createNewFile();

				new File(PATH_FIRMWARE).mkdir();
				new File(PATH_FIRMWARE+"t.tmp").createNewFile();
			}
			catch (IOException e)
			{
				// A failure skips the remaining folders, but unpacking below still runs.
				e.printStackTrace();
			}

			// unpack skips existing files, so these copies happen only when the target is missing.
			unpack(R.raw.movi_353192a_5_0_2_enc, PATH_FIRMWARE+"//Movi_RTOS_enc_5.0.2.bin");
			unpack(R.raw.movi_concat_v5_0_1_46338b0_enc, PATH_FIRMWARE+"//Movi_RTOS_enc_5.0.1.bin");

			unpack(R.raw.fflogger_enc_v1_4_0_commit_420029b_2015_10_17, PATH_FIRMWARE+"//Mimic_v1.4.bin");
			unpack(R.raw.fflogger_enc_v1_4_1_commit_d449862_2016_8_29, PATH_FIRMWARE+"//Mimic_v1.4.1.bin");

			//Make the new files visible to the media scanner
			runMediaScannerForFolder(PATH_ROOT);
		}
    }

	/**
	 * Copies a raw resource to dest in 1 KB chunks, unless dest already exists. Errors are only
	 * printed; a failed copy removes its partial file, so the next call copies again.
	 */
	private void unpack(int code, String dest)
	{
		// Opened before the existence check, so the finally block closes it even when nothing is
		// copied.
		InputStream is = S.context.getResources().openRawResource(code);
		File outFile = new File(dest);
		OutputStream os = null;
		
		try
		{
			if (!outFile.exists())
			{
				os = new FileOutputStream(outFile);

				// available() is only an estimate and is used just for the log.
				Dbg.log("Firmware to write -> " + is.available());
				
				byte[] buffer = new byte[1024];
				int length = is.read(buffer);
				while (length != -1)
				{
				    os.write(buffer, 0, length);
				    length = is.read(buffer);
				}
				os.flush();
				// If flush or close throws, the catch closes again and deletes the partial file.
				os.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// os is still null when the FileOutputStream could not be created, so there is then no
			// file to remove.
			if (os != null)
			{
				try { os.close(); } catch (IOException ignored) { }
				outFile.delete();
			}
		}
		finally
		{
			try { is.close(); } catch (IOException ignored) { }
		}
	}

    /**
     * Scans the files of dest first, then recurses into each subfolder, so the whole tree under
     * dest is covered.
     */
    public static void runMediaScannerForFolder(String dest)
    {
        File[] files = (new File(dest)).listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isFile();
            }
        });
        // A folder that is missing or cannot be read has nothing to scan.
        if (files == null)
        {
            return;
        }

        String[] paths = new String[files.length];
        for (int x=0; x<files.length; x++)
        {
            paths[x] = files[x].getAbsolutePath();
        }


        MediaScannerConnection.OnScanCompletedListener scl = new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String s, Uri uri)
            {
                // Called once per scanned path, possibly after this method has returned, since
                // scanFile works asynchronously.
                if (s.endsWith(".tmp"))
                {
                    (new File(s)).delete();
                }
            }
        };
        MediaScannerConnection.scanFile(S.context(), paths, null, scl);


        files = (new File(dest)).listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isDirectory();
            }
        });

        for (File f : files)
        {
            runMediaScannerForFolder(f.getAbsolutePath());
        }
    }

    /**
     * Each key has its own preferences file named after the key; returns null when the key was
     * never set.
     */
    public String getString(String key)
    {
        return S.context().getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Arguments are value first, then key; apply writes to disk in the background.
     */
    public void setString(String val, String key)
    {
        SharedPreferences.Editor e = S.context().getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        e.putString(key, val);
        e.apply();
    }

	public String getSavedMacAddress()
	{
		// Returns an empty string when no address was saved.
		return S.context().getSharedPreferences(SELECTED_MAC_TAG, Context.MODE_PRIVATE).getString(SELECTED_MAC_TAG, "");
	}

	public void setSavedMacAddress(String deviceAdr)
	{
        SharedPreferences.Editor e = S.context().getSharedPreferences(SELECTED_MAC_TAG, Context.MODE_PRIVATE).edit();
        e.putString(SELECTED_MAC_TAG, deviceAdr);
        e.apply();
    }
	
	public int getConnectionType()
	{
		// Stored under the SELECTED_MAC_TAG key inside the CONNECTION_TAG file, the same key
		// setConnectionType writes; defaults to CON_BT.
		return S.context().getSharedPreferences(CONNECTION_TAG, Context.MODE_PRIVATE).getInt(SELECTED_MAC_TAG, CON_BT);
	}
	
	public void setConnectionType(final int connectionType)
	{
		// The work runs on a new thread, so this returns at once and the switch completes later.
		new Thread()
		{
			@Override
			public void run()
			{
				// Setting the current type again does nothing, so no reconnect happens.
				if (connectionType != getConnectionType())
				{
					SharedPreferences.Editor e = S.context().getSharedPreferences(CONNECTION_TAG, Context.MODE_PRIVATE).edit();
					e.putInt(SELECTED_MAC_TAG, connectionType);
					e.apply();

					// The new type is stored first; apply updates the in-memory value at once, so
					// the connection S builds next reads it. Then the loss is reported without a
					// message (0), the old connection is cleared, and a new one is created.
					S.comms().processConnectionLost(0);
					S.connectionTypeClear();
					S.connection();

					Dbg.log("setConnectionType finish");
				}
			}
		}.start();
	}
}
