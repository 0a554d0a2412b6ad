package com.velvivia.trueskate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.velvivia.GameTest;
import com.velvivia.game.Interface;
import com.velvivia.googleLC.GoogleLC;
import com.velvivia.permissions.Permissions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends GameTest {

    @Test
    public void startTellsTheEngineToRunAndSleep() {
        start();
        // The renderer is called directly with a null GL handle; its 640 by 480 size is expected
        // to reach the engine as SetOSScreenSize(640, 480).
        activity.mRenderer.onSurfaceChanged(null, 640, 480);
        assertTrue(engine().contains("InitialiseCppSystem()"));
        assertTrue(engine().contains("SetOSScreenSize(640, 480)"));
        assertTrue(engine().contains("OnWakeUp()"));
        assertFalse(engine().contains("OnPutToSleep()"));

        // No sleep call is recorded before this pause; the pause must add one.
        controller.pause();
        assertTrue(engine().contains("OnPutToSleep()"));
    }

    @Test
    public void licenceCheckRefusesThisCopyOnResume() {
        start();
        assertTrue(activity.isFinishing());
        assertEquals("This copy is not licensed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLicenceCheckAfterDestroy() {
        start();
        controller.pause().stop().destroy();
        ShadowToast.reset();
        // Called directly after a full teardown: no checker may be created and no toast shown.
        Interface.onResumeExtra();
        idle();
        assertNull(GoogleLC.mChecker);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void savedRestartIsPassedOnceToTheEngine() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences restart = context.getSharedPreferences("Restart", Context.MODE_PRIVATE);
        // With flag 1 set, boardtype 7 and level 3 are expected as SetRestart(7, 3), and the flag
        // must be written back to 0.
        restart.edit().putLong("flag", 1).putLong("boardtype", 7).putLong("level", 3).commit();

        start();
        assertTrue(engine().contains("SetRestart(7, 3)"));
        assertEquals(0, restart.getLong("flag", -1));

        resetEngine();
        start();
        // With the flag now 0, a second start must not call SetRestart; toString lets the
        // substring match it with any arguments.
        assertFalse(engine().toString().contains("SetRestart"));
    }

    @Test
    public void permissionResultsAreStoredForPermissions() {
        start();
        // Request code 1002 stores results: the granted camera becomes USER_PERMISSION_GRANTED,
        // and the audio denial, with no rationale set, becomes USER_PERMISSION_DENIED_HIDDEN.
        activity.onRequestPermissionsResult(1002,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        SharedPreferences stored = activity.getSharedPreferences("Permissions", Context.MODE_PRIVATE);
        assertEquals(Permissions.USER_PERMISSION_GRANTED, stored.getInt(Manifest.permission.CAMERA, 0));
        assertEquals(Permissions.USER_PERMISSION_DENIED_HIDDEN, stored.getInt(Manifest.permission.RECORD_AUDIO, 0));
        assertTrue(Permissions.hasHiddenPermissions());
        // The camera was granted, so its flag is not hidden even while another permission is.
        assertFalse(Permissions.isPermissionHiddenWithFlag(Permissions.PERMISSION_FLAG_CAMERA));
    }

    @Test
    public void deniedWithRationaleIsStoredAsSeen() {
        start();
        // With a rationale showing, the same denial is stored as SEEN and leaves no hidden
        // permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        SharedPreferences stored = activity.getSharedPreferences("Permissions", Context.MODE_PRIVATE);
        assertEquals(Permissions.USER_PERMISSION_DENIED_SEEN, stored.getInt(Manifest.permission.CAMERA, 0));
        assertFalse(Permissions.hasHiddenPermissions());
    }

    @Test
    public void deniedRecordingPermissionReachesRecordService() {
        start();
        // Request code 1006 is the recording request; the test expects this denial to be told to
        // the engine as OnScreenRecordingStopped(2).
        activity.onRequestPermissionsResult(1006, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(engine().contains("OnScreenRecordingStopped(2)"));
    }
}
