/*
 * Wraps the Everyplay SDK in static calls that all act on the Activity from
 * Interface.getContext(). initialiseJava hands one shared listener and the Activity to
 * Everyplay.initEveryplay. Permission handling runs in two steps: explainPermissionRequest shows a
 * dialog whose button calls processEveryplayPermissionRequest. hasEveryplayFailsafeFile and
 * repairEveryplayFailsafe pick the same directories under the files directory and share
 * processEveryplayFailsafe to detect or delete matching files.
 */
package com.velvivia.everyplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.everyplay.Everyplay.Everyplay;
import com.facebook.R;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;

import java.io.File;

public class EveryplayLib extends Everyplay
{
    /**
     * Created on the first initialiseJava call and reused afterwards, so repeated initialisation
     * passes the same instance to the SDK.
     */
    static EveryplayLibListener listener;

    /**
     * The arguments are not read here; they are carried into the button handler unchanged. Closing
     * the dialog any other way, as it is left cancelable, requests nothing.
     */
    public static void explainPermissionRequest(final int recordAudioPermission, final int recordCameraPermission)
    {
        final Activity activity = (Activity)Interface.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

        builder.setTitle(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_recording_permissions_title));
        builder.setMessage(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_recording_permissions_text));
        builder.setPositiveButton(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                processEveryplayPermissionRequest(recordAudioPermission, recordCameraPermission);
            }
        });

        builder.create().show();
    }

    public static boolean hasEveryplayFailsafeFile()
    {
        File filespath = ((Activity)Interface.getContext()).getFilesDir();

        // Only direct children are examined, and only directories among them are searched deeper.
        for (File filetocheck : filespath.listFiles())
        {
            String filepath = filetocheck.getAbsolutePath();

            // Case-sensitive test on the whole absolute path, so "EVERYPLAY" would not match.
            if ((filepath.indexOf("everyplay") >= 0) || (filepath.indexOf("Everyplay") >= 0))
            {
                if (filetocheck.isDirectory())
                {
                    if (processEveryplayFailsafe(filetocheck, true))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void initialiseJava()
    {
        if (listener == null)
        {
            listener = new EveryplayLibListener();
        }

        if (listener == null)
        {
            return;
        }

        final Activity activity = (Activity)Interface.getContext();

        if (activity == null)
        {
            return;
        }

        // Exceptions from either call are caught and dropped, so callers get no sign that setup
        // failed.
        try
        {
            Everyplay.initEveryplay(listener, activity);
            Everyplay.setTargetFPS(60);
        }
        catch (Exception e)
        {

        }
    }

    public static void playLastRecordingWithPermission()
    {
        Everyplay.playLastRecording();
    }

    // Recursively looks for "failsafe" files; only reports them if existcheckonly, otherwise deletes them.
    private static boolean processEveryplayFailsafe(File folder, boolean existcheckonly)
    {
        if (folder == null)
        {
            return false;
        }

        if (folder.isDirectory() == false)
        {
            return false;
        }

        File[] files = folder.listFiles();

        boolean result = false;

        // Example: with a/b/failsafe.tmp and a/c/failsafe.log, check mode returns true at the
        // first found, while delete mode visits both, deletes both and returns true.
        for (int count = 0; count < files.length; count++)
        {
            File file = files[count];

            if (file == null)
            {
                continue;
            }

            if (file.isDirectory())
            {
                // OR-ing keeps result true once any subtree matched.
                result |= processEveryplayFailsafe(file, existcheckonly);

                if ((existcheckonly == true) && (result == true))
                {
                    return result;
                }
            }
            else
            {
                String filename = file.getAbsolutePath();

                // The absolute path is tested, so a file inside a directory named with "failsafe"
                // also matches.
                if (filename.indexOf("failsafe") >= 0)
                {
                    if (existcheckonly == true)
                    {
                        return true;
                    }

                    result = true;

                    // The outcome of delete is not checked; result records a match, not a
                    // successful removal.
                    file.delete();

                    continue;
                }
            }
        }

        return result;
    }

    public static void processEveryplayPermissionRequest(int recordAudioPermission, int recordCameraPermission)
    {
        final Activity activity = (Activity)Interface.getContext();

        // A zero first argument requests only the camera, a zero second argument with a nonzero
        // first requests only audio, and otherwise both, each case under a separate
        // InterfaceShared constant.
        if (recordAudioPermission == 0)
        {
            activity.requestPermissions(new String[] { "android.permission.CAMERA" }, InterfaceShared.PERMISSION_REQUEST_CODE_CAMERA);
        }
        else if (recordCameraPermission == 0)
        {
            activity.requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, InterfaceShared.PERMISSION_REQUEST_CODE_RECORD_AUDIO);
        }
        else
        {
            activity.requestPermissions(new String[] { "android.permission.RECORD_AUDIO", "android.permission.CAMERA" }, InterfaceShared.PERMISSION_REQUEST_CODE_RECORD_CAMERA_AND_AUDIO);
        }
    }

    /**
     * Walks every matching directory fully, deleting matches; the walk results are discarded.
     */
    public static void repairEveryplayFailsafe()
    {
        File filespath = ((Activity)Interface.getContext()).getFilesDir();

        for (File filetocheck : filespath.listFiles())
        {
            String filepath = filetocheck.getAbsolutePath();

            if ((filepath.indexOf("everyplay") >= 0) || (filepath.indexOf("Everyplay") >= 0))
            {
                if (filetocheck.isDirectory())
                {
                    processEveryplayFailsafe(filetocheck, false);
                }
            }
        }
    }

    public static void setMetadata(String key, String value)
    {
    }

    public static void setMetadata(String key, int value)
    {
    }

    public static void setMetadata(String key, boolean value)
    {
    }
}
