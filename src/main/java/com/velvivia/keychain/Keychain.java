/*
 * Stores string values in named SharedPreferences files, reads and writes one byte file in the
 * app's internal files directory, and asks Android's BackupManager to back up app data. Every
 * method reaches storage through the Activity returned by Interface.getContext(). load fills a
 * static buffer that getFileBuffer later hands back, so a caller must call load before
 * getFileBuffer. save writes a file and then calls requestBackup. The "BU" preferences file holds
 * a flag that setBackupFlag sets to 1 and getBackupFlag reads.
 */
package com.velvivia.keychain;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvivia.game.Interface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Keychain {

	/**
	 * Static, so all instances share it; it stays null until a load finds a non-empty file.
	 */
	private static byte[] savedData = null;

	/**
	 * Returns 0 until setBackupFlag has run and 1 after; the value is stored as a long and
	 * narrowed to int.
	 */
	public int getBackupFlag() {
		Activity activity = (Activity)Interface.getContext();
    	SharedPreferences preferences = activity.getSharedPreferences("BU", Context.MODE_PRIVATE);
    	return (int)preferences.getLong("flag", 0);
	}

	public byte[] getFileBuffer() {
		return savedData;
	}

	/**
	 * Returns null when there is no activity, the key is absent, or reading throws, as getString
	 * does with ClassCastException when the stored value is not a String.
	 */
	public String keychain_Getkey(String sharedPreferencesKey, String key) {
    	Activity activity = (Activity)Interface.getContext();
    	if (null == activity) {
    		return null;
    	}
    	
    	SharedPreferences preferences = activity.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
    	
    	if (null == preferences) {
    		return null;
    	}
    	
    	try {
        	return preferences.getString(key, null);
    	}
    	catch(Exception e) {
    		return null;
    	}
    }
	
	public boolean keychain_Setkey(String sharedPreferencesKey, String key, String value) {
    	Activity activity = (Activity)Interface.getContext();
    	if (null == activity) {
    		return false;
    	}
    	
		SharedPreferences preferences = activity.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
		if (null == preferences) {
			return false;
		}
    	
    	// commit writes synchronously, and its result is returned, so true means the value reached
    	// storage.
    	return preferences.edit().putString(key, value).commit();
    }
	
	public int load(String filename) {
		// Cleared first, so a missing or empty file leaves getFileBuffer returning null.
		savedData = null;
		
		int length = 0;
		
		Activity activity = (Activity)Interface.getContext();
		
		try {
			File file = new File(activity.getFilesDir(), filename);
	        if (file.exists()) {
	            length = (int)file.length();
	        }
	        
	        if (length != 0) {
				FileInputStream inStream = activity.openFileInput(filename);
				
				savedData = new byte[length];

				inStream.read(savedData, 0, length);
				inStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This is the length read from the file before opening it, or 0 when the file does not
		// exist.
		return length;
	}

	public void requestBackup() {
		Activity activity = (Activity)Interface.getContext();

		new BackupManager(activity).dataChanged();
	}

	public void save(String filename, byte[] bytes, int length) {
		Activity activity = (Activity)Interface.getContext();
		
		// MODE_PRIVATE without append replaces any earlier content with the first length bytes.
		try (FileOutputStream output = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
	        output.write(bytes, 0, length);
		}
		catch(Exception e) {			
			e.printStackTrace();
		}
		

		// Runs even when the write above threw.
		requestBackup();
	}

	public void setBackupFlag() {
    	Activity activity = (Activity)Interface.getContext();
    	SharedPreferences preferences = activity.getSharedPreferences("BU", Context.MODE_PRIVATE);
    	// Synchronous commit, so a getBackupFlag call that follows sees 1.
    	preferences.edit().putLong("flag", 1).commit();
	}
}
