/*
 * Connects the Android activity lifecycle to the native library and helper modules. The static
 * initialise must run first, because every later method reads the stored context and casts it to
 * Activity. The activity-level methods pass events on to Facebook, VelviviaLib, Soundpool,
 * Displays and the Interface hooks; Facebook is created in initialiseActivity, so those calls need
 * that to run first. Restart state is kept in the "Restart" shared preferences: setRestartInfo
 * writes it before a restart, and CheckForStartup reads it on the next start and clears the flag.
 * The class also returns resource IDs and defines request codes.
 */
package com.velvivia.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.displays.Displays;
import com.velvivia.facebook.Facebook;
import com.velvivia.filepicker.FilePicker;
import com.velvivia.imagepicker.Imagepicker;
import com.velvivia.server.Server;
import com.velvivia.soundpool.Soundpool;
import com.velvivia.trueskate.R;
import com.velvivia.trueskate.TrueskateActivity;

public class InterfaceShared
{

    public static String AMKey = "YOUR_ADMOB_AD_UNIT_ID";

    /**
     * Null until initialise runs. Every method that casts it to Activity fails before then.
     */
    private static Context mContext;
    /**
     * Created in initialise. onResume and onPause check it for null, so they are safe to call
     * earlier.
     */
    private static  Displays mDisplays;
    /**
     * Null until initialiseActivity runs. The methods that forward to Facebook throw
     * NullPointerException if called before that.
     */
    private Facebook facebook;


    /**
     * These getters return resource IDs from the app's R class and appcompat style IDs.
     */
    public static int getRpick_friends_activity(){
        return R.layout.pick_friends_activity;
    }

    public static int get_Rfriend_picker_fragment(){
        return R.id.friend_picker_fragment;
    }


    public static int get_layout_youtube_webview(){
        return R.layout.youtube_webview;
    }

    public static int get_layout_webview(){
        return R.layout.webview;
    }

    public static int get_id_youtubewebview(){
        return R.id.youtubewebview;
    }

    public static int get_id_webview_layout(){
        return R.id.webview_layout;
    }



    public static int get_Theme_AppCompat_Light_Dialog_Alert(){
        return androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
    }

    public static int get_Theme_AppCompat_Dialog_Alert(){
        return androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert;
    }

    public static int get_drawable_icon(){
        return R.drawable.icon;
    }

    public static int get_string_app_main_activity(){
        return R.string.app_main_activity;
    }

    public static int get_string_app_package(){
        return R.string.app_package;
    }
    public static int get_string_app_str_close(){
        return R.string.app_str_close;
    }


    public static int get_string_app_str_ext_storage_permissions_text(){
        return R.string.app_str_ext_storage_permissions_text;
    }

    public static int get_string_app_str_ext_storage_permissions_title(){
        return R.string.app_str_ext_storage_permissions_title;
    }

    public static int get_string_app_str_permission_file_picker_read_text(){
        return R.string.app_str_permission_file_picker_read_text;
    }
    public static int get_string_app_str_permission_file_picker_read_title(){
        return R.string.app_str_permission_file_picker_read_title;
    }


    /**
     * Activity request codes that onActivityResult compares against.
     */
    public static final int PICTURE_GALLERY = 1;
    public static final int PICK_FRIENDS_ACTIVITY = 2;
    public static final int PICK_FILE = 3;
    public static final int CREATE_FILE = 4;

    /**
     * Permission request codes. They start at 1000, so they stay apart from the activity request
     * codes above.
     */
    public static final int PERMISSION_REQUEST_CODE_RECORD_AUDIO = 1000;
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 1001;
    public static final int PERMISSION_REQUEST_CODE_RECORD_CAMERA_AND_AUDIO = 1002;
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1003;
    public static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1004;
    public static final int PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE = 1005;
    public static final int PERMISSION_REQUEST_CODE_VIDEO_RECORDING = 1006;
    public static final int PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE_AND_AUDIO = 1007;

    /**
     * Filled by getRestartInfo and read by CheckForStartup.
     */
    public int saveFlag = 0;
    public int SavedBoardType = 0;
    public int SavedLevel = 0;

    public static Context getContext()
    {
        return mContext;
    }

    public static void initialise(Context context)
    {
        mContext = context;

        Server.TaServer_SetUserAgent("True Skate Android");
        Interface.initialiseExtra(context);

        mDisplays = new Displays();
    }

    public void CheckForStartup()
    {
        try {
            getRestartInfo();

            // Only setRestartInfo writes flag 1. A missing key reads as 0, so a first start skips
            // the restart.
            if (saveFlag == 1)
            {
                VelviviaLib.SetRestart(SavedBoardType, SavedLevel);

                Activity actThis = (Activity) Interface.getContext();
                SharedPreferences sharedPrefs = actThis.getSharedPreferences("Restart", android.content.Context.MODE_PRIVATE);
                // The flag is cleared so a later start does not restart again. The url, board type
                // and level values stay stored.
                sharedPrefs.edit().putLong("flag", 0).commit();
            }
        }
        catch (Exception e) {
            // Any exception, including a failed cast of the context, ends here and shows this
            // error dialog.
            Activity actThis = (Activity) Interface.getContext();

            AlertDialog.Builder alertbox = new AlertDialog.Builder(actThis, get_Theme_AppCompat_Light_Dialog_Alert());
            alertbox.setTitle("True Skate");
            alertbox.setMessage("Error restarting True Skate.");
            AlertDialog alertDialog = alertbox.create();
            alertDialog.show();
        }
    }

    public void getRestartInfo()
    {
        Activity actThis = (Activity) Interface.getContext();
        SharedPreferences sharedPrefs = actThis.getSharedPreferences("Restart", android.content.Context.MODE_PRIVATE);
        // Values are stored as long and cut to int. A missing key gives 0, and a missing url gives
        // null.
        saveFlag = (int) sharedPrefs.getLong("flag", 0);
        Imagepicker.savedURL = sharedPrefs.getString("url", null);
        SavedBoardType = (int) sharedPrefs.getLong("boardtype", 0);
        SavedLevel = (int) sharedPrefs.getLong("level", 0);
    }



    public void initialiseActivity(final Bundle savedInstanceState)
    {
        // Must run before onActivityResult, onSaveInstanceState, onStart or onStop, which all use
        // this object.
        facebook = new Facebook();
        facebook.initialise(savedInstanceState, true);
    }

    /**
     * Facebook sees every result first, whatever the code. For the gallery with type 2, the picked
     * URI is stored before the activity restarts. The URI is null if the pick was cancelled or
     * gave no image. The context must be a TrueskateActivity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, int type)
    {
        // Switch to Facebook for handling the onActivityResult routine

        facebook.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICTURE_GALLERY) {
            boolean loaded = Imagepicker.onActivityResult(requestCode, resultCode, data,type);
            // Type 2 means the picked image requires a restart
            if(type == 2) {
                String savedURI = null;
                TrueskateActivity actThis = (TrueskateActivity) Interface.getContext();
                if (loaded)
                    savedURI = data.getData().toString();

                setRestartInfo(savedURI);
                // The restart comes after the preferences are written, so CheckForStartup finds
                // them on the next start.
                actThis.reStart();
            }
        }

        if (requestCode == PICK_FRIENDS_ACTIVITY) {
            facebook.onActivityResultForFriendsPicker();
        }

        // Both file request codes go to the same FilePicker method, which gets the request code to
        // tell them apart.
        if (requestCode == PICK_FILE) {
            FilePicker.onActivityResult(requestCode, resultCode, data,type);
        }

        if (requestCode == CREATE_FILE) {
            FilePicker.onActivityResult(requestCode, resultCode, data,type);
        }
    }



    public void onSaveInstanceState(Bundle outState)
    {
        facebook.onSaveInstanceState(outState);
    }

    public void onStart()
    {
        facebook.onStart();
    }

    public void onStop()
    {
        facebook.onStop();
    }

    public void onResume(){
        // On resume, native state and sound come back before the Interface hooks (billing restore,
        // license check) and the displays.
        VelviviaLib.ResetFrameDelay();
        VelviviaLib.OnWakeUp();
        Soundpool.resumeSound();
        Interface.onResumeExtra();
        if(mDisplays != null)
        mDisplays.Resume();

    }

    public void onPause(){
        // Mirrors onResume: native sleep and sound pause come first, then the Interface hook and
        // the displays.
        VelviviaLib.OnPutToSleep();
        Soundpool.pauseSound();
        Interface.onPauseExtra();
        if(mDisplays != null)
        mDisplays.Pause();
    }

    public void setRestartInfo(String url)
    {
        Activity actThis = (Activity) Interface.getContext();
        SharedPreferences sharedPrefs = actThis.getSharedPreferences("Restart", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Each put is committed on its own. Because the editor is reused, a later commit writes
        // the earlier puts again.
        editor.putLong("flag", 1).commit();
        editor.putString("url", url).commit();
        // A null url stores 255 as the board type; otherwise the current board type from
        // VelviviaLib is stored.
        if(url == null)
            editor.putLong("boardtype", 255).commit();
        else
            editor.putLong("boardtype", VelviviaLib.GetBoardType()).commit();
        // The "level" key holds the value of GetWordType.
        editor.putLong("level", VelviviaLib.GetWordType()).commit();

    }
}
