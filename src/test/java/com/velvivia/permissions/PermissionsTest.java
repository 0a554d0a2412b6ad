/*
 * Tests the static Permissions helpers against Robolectric's permission shadows. Status is read
 * for single and combined flag bits. Each request method is checked for its request code and for
 * the exact, ordered permissions it asks for. Results are fed back through the activity's
 * onRequestPermissionsResult. grant() marks permissions granted on the shadow application.
 */
package com.velvivia.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.velvivia.GameTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionsTest extends GameTest {

    private static final String READ = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void assertRequested(int requestCode, String... permissions) {
        // Only the latest request is read, so each check has to come right after the call it
        // tests.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    /** From API 33 reading is READ_MEDIA_IMAGES and writing always counts as granted. */
    @Test
    @Config(sdk = 35)
    public void statusIsGrantedAsSoonAsOneFlaggedPermissionIs() {
        start();
        // With the two flags combined, status turns granted once either one is granted, as
        // granting CAMERA alone shows below.
        int cameraAndAudio = Permissions.PERMISSION_FLAG_CAMERA | Permissions.PERMISSION_FLAG_RECORD_AUDIO;
        assertEquals(Permissions.USER_PERMISSION_NEVER_SEEN, Permissions.getPermissionStatus(cameraAndAudio));
        assertEquals(Permissions.USER_PERMISSION_NEVER_SEEN,
                Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_READ_EXTERNAL_STORAGE));
        assertEquals(Permissions.USER_PERMISSION_GRANTED,
                Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE));

        grant(Manifest.permission.CAMERA, READ);
        assertEquals(Permissions.USER_PERMISSION_GRANTED, Permissions.getPermissionStatus(cameraAndAudio));
        assertEquals(Permissions.USER_PERMISSION_GRANTED,
                Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_READ_EXTERNAL_STORAGE));
    }

    @Test
    public void eachRequestAsksUnderItsCode() {
        start();
        Permissions.requestCameraPermissions();
        assertRequested(1002, Manifest.permission.CAMERA, AUDIO);
        Permissions.requestFilePermissions();
        assertRequested(1005, READ, WRITE);
        Permissions.requestVideoRecordingPermissions();
        assertRequested(1006, AUDIO);
        // The two arguments pick read and write. (1, 0) asks for read under 1003, (0, 1) asks for
        // write under 1004, and (1, 1) asks for both under 1005, the same as
        // requestFilePermissions.
        Permissions.processExternalStoragePermissionRequest(1, 0);
        assertRequested(1003, READ);
        Permissions.processExternalStoragePermissionRequest(0, 1);
        assertRequested(1004, WRITE);
        Permissions.processExternalStoragePermissionRequest(1, 1);
        assertRequested(1005, READ, WRITE);
    }

    @Test
    public void fileAndAudioAskForWhatIsNotGranted() {
        start();
        // With nothing granted, read, write and audio are asked for together under 1007. With read
        // granted, only audio is asked for, under 1000.
        Permissions.requestFileAndAudioPermissions();
        assertRequested(1007, READ, WRITE, AUDIO);

        grant(READ);
        Permissions.requestFileAndAudioPermissions();
        assertRequested(1000, AUDIO);

        grant(AUDIO);
        Permissions.requestFileAndAudioPermissions();
        // Once audio is granted, the call asks for read and write under 1005, even though read is
        // already granted.
        assertRequested(1005, READ, WRITE);
    }

    @Test
    public void aReadRefusedForGoodIsHidden() {
        start();
        Permissions.requestFilePermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Read is denied and write is granted, and the read flag alone is then reported hidden.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertTrue(Permissions.isPermissionHiddenWithFlag(Permissions.PERMISSION_FLAG_READ_EXTERNAL_STORAGE));
        assertTrue(Permissions.hasHiddenPermissions());
    }

    @Test
    public void theExplanationsButtonMakesTheRequest() {
        start();
        // Explaining only shows a dialog, and no permission is asked for until its positive button
        // is pressed.
        Permissions.explainExternalStoragePermissionRequest(1, 1);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // idle() lets the work posted by the click run before the request is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertRequested(1005, READ, WRITE);
    }

    @Test
    public void appSettingsOpenForThisPackage() {
        start();
        Permissions.gotoAppSettings();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Permissions.REQUEST_APP_SETTINGS, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The data URI names this app's package under the package: scheme.
        assertEquals(Uri.parse("package:com.velvivia.trueskate"), settings.intent.getData());
    }
}
