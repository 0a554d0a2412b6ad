/*
 * Wraps Android runtime permission checks and requests for storage, camera and audio around the
 * activity taken from the shared context getters. Callers name permissions with the bit flags,
 * which getPermissionStatus and isPermissionHiddenWithFlag test one at a time. The request methods
 * hand off to the system, and their results reach the activity under the request codes kept in
 * InterfaceShared. From API 33, READ_MEDIA_IMAGES takes the place of READ_EXTERNAL_STORAGE in
 * every check and request here. Hidden-denial state is only read in this class, from a private
 * preferences file named Permissions.
 */
package com.velvivia.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;

public class Permissions
{
	/**
	 * Status values. getPermissionStatus returns only GRANTED or NEVER_SEEN, and DENIED_HIDDEN is
	 * the value stored entries are compared against.
	 */
	public static final int USER_PERMISSION_NEVER_SEEN = 0;
	public static final int USER_PERMISSION_GRANTED = 1;
	public static final int USER_PERMISSION_DENIED_SEEN = 2;
	public static final int USER_PERMISSION_DENIED_HIDDEN = 3;

	/**
	 * Request code for the settings screen opened by gotoAppSettings; the result comes back to the
	 * activity's onActivityResult with this code.
	 */
	public static final int REQUEST_APP_SETTINGS = 6000;

	/**
	 * Bit flags that can be ORed, such as 1 | 8 = 9 for read storage plus audio; ALL is 255, which
	 * sets each of the four bits used here.
	 */
	public static final int PERMISSION_FLAG_READ_EXTERNAL_STORAGE = 1;
	public static final int PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE = 2;
	public static final int PERMISSION_FLAG_CAMERA = 4;
	public static final int PERMISSION_FLAG_RECORD_AUDIO = 8;
	public static final int PERMISSION_FLAG_ALL = 255;

	/**
	 * Shows an alert explaining storage access with a single button, labelled with the close
	 * string, and only that button passes both ids on to processExternalStoragePermissionRequest.
	 * The ids therefore follow its rule that zero leaves a permission out.
	 */
	public static void explainExternalStoragePermissionRequest(final int readId, final int writeId)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder((Activity) Interface.getContext(),InterfaceShared.get_Theme_AppCompat_Light_Dialog_Alert());

		alert.setTitle(Interface.getContext().getResources().getString(InterfaceShared.get_string_app_str_ext_storage_permissions_title()));
		alert.setMessage(Interface.getContext().getResources().getString(InterfaceShared.get_string_app_str_ext_storage_permissions_text()));

		alert.setPositiveButton(Interface.getContext().getResources().getString(InterfaceShared.get_string_app_str_close()), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				processExternalStoragePermissionRequest(readId, writeId);
			}
		});

		alert.create().show();
	}

	/**
	 * Returns GRANTED as soon as any one flagged permission is granted, not only when all are. It
	 * returns NEVER_SEEN otherwise, including for flags 0. The checks run in the order read,
	 * write, camera, audio.
	 */
	public static int getPermissionStatus(int flags)
	{
		Activity activity = (Activity)Interface.getContext();

		// From API 33 the write flag counts as granted without a check, so flags 3 (read plus
		// write) always give GRANTED there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if ((flags & PERMISSION_FLAG_READ_EXTERNAL_STORAGE) != 0)
			{
				if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
				{
					return USER_PERMISSION_GRANTED;
				}
			}

			if ((flags & PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE) != 0)
			{
				return USER_PERMISSION_GRANTED;
			}
		}
		else
		{
			if ((flags & PERMISSION_FLAG_READ_EXTERNAL_STORAGE) != 0)
			{
				if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					return USER_PERMISSION_GRANTED;
				}
			}

			if ((flags & PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE) != 0)
			{
				if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					return USER_PERMISSION_GRANTED;
				}
			}
		}

		if ((flags & PERMISSION_FLAG_CAMERA) != 0)
		{
			if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			{
				return USER_PERMISSION_GRANTED;
			}
		}

		if ((flags & PERMISSION_FLAG_RECORD_AUDIO) != 0)
		{
			if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			{
				return USER_PERMISSION_GRANTED;
			}
		}

		return USER_PERMISSION_NEVER_SEEN;
	}

	/**
	 * Opens the system details page for this app's own package, where the user can change its
	 * permissions by hand.
	 */
	public static void gotoAppSettings()
	{
		Activity activity = (Activity) InterfaceShared.getContext();
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
	}


	public static boolean hasHiddenPermissions()
	{
		return isPermissionHiddenWithFlag(PERMISSION_FLAG_ALL);
	}

	/**
	 * Returns true on the first flagged permission whose stored entry is DENIED_HIDDEN, so one
	 * hidden permission is enough.
	 */
	public static boolean isPermissionHiddenWithFlag(int flags)
	{
		Activity activity = (Activity) Interface.getContext();
		// Entries are keyed by the permission's Manifest name. An absent key reads as 0, which is
		// NEVER_SEEN.
		SharedPreferences sharedPrefs = activity.getSharedPreferences("Permissions", Context.MODE_PRIVATE);

		if ((flags & PERMISSION_FLAG_READ_EXTERNAL_STORAGE) != 0)
		{
			// The read permission that the requests ask for: READ_MEDIA_IMAGES from API 33.
			String readStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
			if (sharedPrefs.getInt(readStorage, 0) == USER_PERMISSION_DENIED_HIDDEN)
			{
				return true;
			}
		}

		if ((flags & PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE) != 0)
		{
			if (sharedPrefs.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0) == USER_PERMISSION_DENIED_HIDDEN)
			{
				return true;
			}
		}

		if ((flags & PERMISSION_FLAG_CAMERA) != 0)
		{
			if (sharedPrefs.getInt(Manifest.permission.CAMERA, 0) == USER_PERMISSION_DENIED_HIDDEN)
			{
				return true;
			}
		}

		if ((flags & PERMISSION_FLAG_RECORD_AUDIO) != 0)
		{
			if (sharedPrefs.getInt(Manifest.permission.RECORD_AUDIO, 0) == USER_PERMISSION_DENIED_HIDDEN)
			{
				return true;

			}
		}

		return false;
	}

	/**
	 * A zero id leaves that permission out, and with both zero nothing is requested. The request
	 * code tells which set was asked: READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE or
	 * READ_AND_WRITE_EXTERNAL_STORAGE.
	 */
	public static void processExternalStoragePermissionRequest(int readId, int writeId)
	{
		Activity activity = (Activity) Interface.getContext();

		String readStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			readStorage = Manifest.permission.READ_MEDIA_IMAGES;
		}

		// requestPermissions returns at once, and the outcome arrives later under the code given.
		// For example, readId 5 with writeId 0 asks only for the read permission under the
		// READ_EXTERNAL_STORAGE code, even on API 33, where the permission sent is
		// READ_MEDIA_IMAGES.
		if ((readId != 0) || (writeId != 0))
		{
			if (readId == 0)
			{
				activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, InterfaceShared.PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
			}
			else if (writeId == 0)
			{
				activity.requestPermissions(new String[]{readStorage}, InterfaceShared.PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE);
			}
			else
			{
				activity.requestPermissions(new String[]{readStorage, Manifest.permission.WRITE_EXTERNAL_STORAGE}, InterfaceShared.PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	/**
	 * Camera and microphone go in one system prompt, so the result handler sees both grants under
	 * one code.
	 */
	public static void requestCameraPermissions()
	{
		Activity activity = (Activity) Interface.getContext();
		activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, InterfaceShared.PERMISSION_REQUEST_CODE_RECORD_CAMERA_AND_AUDIO);
	}

	public static void requestFileAndAudioPermissions()
	{
		Activity activity = (Activity) Interface.getContext();

		String readStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			readStorage = Manifest.permission.READ_MEDIA_IMAGES;
		}

		// If audio is already granted, only the file pair is asked for. If only reading is
		// granted, only audio is asked for. If neither is granted, all three go in one request
		// with the READ_AND_WRITE_EXTERNAL_STORAGE_AND_AUDIO code.
		if ((getPermissionStatus(PERMISSION_FLAG_READ_EXTERNAL_STORAGE) == USER_PERMISSION_GRANTED) || (getPermissionStatus(PERMISSION_FLAG_RECORD_AUDIO) == USER_PERMISSION_GRANTED))
		{
			if (getPermissionStatus(PERMISSION_FLAG_RECORD_AUDIO) == USER_PERMISSION_GRANTED)
			{
				// This path goes out under the READ_AND_WRITE_EXTERNAL_STORAGE code, not a code
				// that includes audio.
				requestFilePermissions();
			}
			else
			{
				activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, InterfaceShared.PERMISSION_REQUEST_CODE_RECORD_AUDIO);
			}
		}
		else
		{
			activity.requestPermissions(new String[]{readStorage, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, InterfaceShared.PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE_AND_AUDIO);
		}
	}

	public static void requestFilePermissions()
	{
		Activity activity = (Activity) Interface.getContext();

		String readStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			readStorage = Manifest.permission.READ_MEDIA_IMAGES;
		}

		// Shares its request code with the two-permission case of
		// processExternalStoragePermissionRequest.
		activity.requestPermissions(new String[]{readStorage, Manifest.permission.WRITE_EXTERNAL_STORAGE}, InterfaceShared.PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Asks only for the microphone, under its own code, so its result can be told apart from the
	 * RECORD_AUDIO request in requestFileAndAudioPermissions.
	 */
	public static void requestVideoRecordingPermissions()
	{
		Activity activity = (Activity) Interface.getContext();
		activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, InterfaceShared.PERMISSION_REQUEST_CODE_VIDEO_RECORDING);
	}

	/**
	 * Always true, so callers never get a refusal from this check.
	 */
	public static boolean canRequestPermissions()
	{
		return true;
	}
}
