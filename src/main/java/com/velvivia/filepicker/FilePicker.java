/*
 * Moves files between the app and the system document pickers for native code. startFilePicker and
 * startFileExportPicker each store a static value and post a message to
 * GoogleMessageHandler.ApiHandler. onActivityResult then handles the picker's result: a
 * CREATE_FILE result copies the stored export file to the chosen URI, and any other result takes
 * persistable read permission and passes the URI to native code. cacheFile copies a content URI
 * into the app's files directory, under TmpFilePicker plus the stored subfolder, and
 * getFilenameForUri reads a URI's display name. Both static fields must be set before the calls
 * that read them, and each new start call overwrites them.
 */
package com.velvivia.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;
import com.velvivia.googleMessageHandler.GoogleMessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePicker {
    /**
     * Set by startFilePicker and read by cacheFile; when it is empty, copies go straight into
     * TmpFilePicker.
     */
    private static String subFolder = "";
    /**
     * Read when a CREATE_FILE result arrives; a second export started before the first result
     * overwrites it.
     */
    private static String stringSourceFile = "";

    /**
     * Returns the absolute path of the copy, or an empty string if anything in the copy block
     * throws; a non-empty outputFilename replaces the name taken from the URI path.
     */
    public static String cacheFile(String filePath, String outputFilename) {
        Uri uri = Uri.parse(filePath);
        String path = uri.getPath();
        String filename = outputFilename;
        if (outputFilename == null || outputFilename.length() == 0) {
            // Strip the filename from the path; use the whole path if it has no separator
            filename = path;
            // For example, the path /docs/a/b.png yields b.png, and a path with no slash, such as
            // name.bin, is used whole.
            for (int i = path.length() - 1; i >= 0; --i) {
                if (path.charAt(i) == '/') {
                    filename = path.substring(i + 1);
                    break;
                }
            }
        }

        Activity context = (Activity) Interface.getContext();
        // File normalizes the leading and trailing slashes in the child name, giving
        // filesDir/TmpFilePicker.
        File outputDirectory = new File(context.getFilesDir(), "/" + "TmpFilePicker" + "/");

        if (!outputDirectory.exists()) {
            try {
                // A failed mkdirs is only logged; the FileOutputStream below then fails to open,
                // and the method returns an empty string.
                if (!outputDirectory.mkdirs()) {
                    Log.e("TrueSkate", "Couldn't create file picker cache");
                }
            } catch (Exception e) {
                Log.e("TrueSkate", e.getMessage());
            }
        }

        if (FilePicker.subFolder.length() > 0) {
            outputDirectory = new File(context.getFilesDir(), "/" + "TmpFilePicker" + "/" + FilePicker.subFolder + "/");

            if (!outputDirectory.exists()) {
                try {
                    if (!outputDirectory.mkdirs()) {
                        Log.e("TrueSkate", "Couldn't create file picker cache");
                    }
                } catch (Exception e) {
                    Log.e("TrueSkate", e.getMessage());
                }
            }
        }


        String stFilename = "";
        try {
            File outputLocalFile = new File(outputDirectory, filename);
            String stOutputDirectory = outputDirectory.getCanonicalPath() + File.separator;
            // Canonical paths resolve .. and symbolic links, so a name such as ../x is rejected
            // before any file opens; the added separator stops a sibling directory such as
            // TmpFilePickerX from passing the prefix test.
            if (!outputLocalFile.getCanonicalPath().startsWith(stOutputDirectory)) {
                throw new IOException("Invalid file name: " + filename);
            }

            try (InputStream fileInputStream = context.getContentResolver().openInputStream(uri);
                 FileOutputStream fileOutputStream = new FileOutputStream(outputLocalFile)) {
                int iCacheLength = 10240;
                byte[] data = new byte[iCacheLength];
                int bytesRead = 1;

                // The loop stops at the first read that returns 0 or less, which for a non-zero
                // length means end of stream.
                while (bytesRead > 0) {
                    bytesRead = fileInputStream.read(data, 0, iCacheLength);

                    if (bytesRead > 0) {
                        fileOutputStream.write(data, 0, bytesRead);
                    }
                }
            }

            stFilename = outputLocalFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("TrueSkate", e.getMessage());
        }

        return stFilename;
    }

    /**
     * Returns the provider's display name, not a path; a null cursor, an empty result or a missing
     * column all throw inside the try and yield an empty string.
     */
    public static String getFilenameForUri(String stUri) {
        String result = "";
        try {
            Activity context = (Activity) Interface.getContext();
            Uri returnUri = Uri.parse(stUri);
            try (Cursor returnCursor = context.getContentResolver().query(returnUri, null, null, null, null)) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                returnCursor.moveToFirst();
                result = returnCursor.getString(nameIndex);
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, int iGamerNum) {
        // Any result that is not RESULT_OK, or that has no data, reports a cancel to native code
        // whatever the request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri filePath = data.getData();

            Activity context = (Activity) Interface.getContext();
            if (requestCode == InterfaceShared.CREATE_FILE) {
                // Copies the file saved by startFileExportPicker to the chosen destination. A copy
                // that fails is reported to native code as a cancelled picker.
                try (InputStream input = new FileInputStream(FilePicker.stringSourceFile);
                     OutputStream output = context.getContentResolver().openOutputStream(filePath)) {

                    int iCacheLength = 10240;
                    byte[] data2 = new byte[iCacheLength];
                    int bytesRead = 1;

                    while (bytesRead > 0) {
                        bytesRead = input.read(data2, 0, iCacheLength);

                        if (bytesRead > 0) {
                            output.write(data2, 0, bytesRead);
                        }
                    }
                } catch (Exception e) {
                    Log.e("TrueSkate", e.getMessage());
                    VelviviaLib.CancelFilePicker();
                }
            } else {
                // Persistable read permission lets the URI be opened again after this result, even
                // after the device restarts, and it is taken before native code receives the
                // string.
                context.getContentResolver().takePersistableUriPermission(filePath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                VelviviaLib.FilePicked(filePath.toString());
            }
        } else {

            VelviviaLib.CancelFilePicker();
        }
    }

    public void startFileExportPicker(String stExportFile) {
        // The path is stored before the message is posted, so it is in place when the CREATE_FILE
        // result reaches onActivityResult.
        FilePicker.stringSourceFile = stExportFile;
        Message FilePickerRequest = new Message();
        FilePickerRequest.what = GoogleMessageHandler.fileExportHandler;
        GoogleMessageHandler.ApiHandler.sendMessage(FilePickerRequest);
    }

    public void startFilePicker(String subfolder) {
        // This is an instance method, but it writes the static field, so the last call from any
        // instance sets the folder for every later cacheFile.
        FilePicker.subFolder = subfolder;

        Message FilePickerRequest = new Message();
        FilePickerRequest.what = GoogleMessageHandler.filePickerHandler;
        GoogleMessageHandler.ApiHandler.sendMessage(FilePickerRequest);
    }
}
