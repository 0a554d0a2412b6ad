package com.velvivia.screenrecording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.velvivia.GameTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Under Robolectric the flow runs as far as the screen capture: getMediaProjection gives null, so
 * the service can't set up audio capture and reports the recording stopped.
 */
public class RecordServiceTest extends GameTest {

    private ShadowActivity.IntentForResult grantAndAskForCapture() {
        start();
        RecordService.startRecording();
        assertEquals(1006, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1006, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void aGrantedPermissionAsksForScreenCaptureWhoseResultStartsTheService() {
        ShadowActivity.IntentForResult capture = grantAndAskForCapture();
        assertEquals(9000, capture.requestCode);

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("com.velvivia.screenrecording.ResultCode", 0));

        RecordService.stopRecording();
        assertEquals(RecordService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aCancelledCaptureRequestStartsNoService() {
        ShadowActivity.IntentForResult capture = grantAndAskForCapture();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        assertTrue(engine().contains("OnScreenRecordingStopped(3)"));
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(RecordService.isRecording());
    }

    @Test
    public void aCaptureThatCantBeSetUpTellsTheEngine() {
        ShadowActivity.IntentForResult capture = grantAndAskForCapture();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent started = shadowOf(activity).getNextStartedService();

        Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1).destroy();
        assertTrue(engine().contains("OnScreenRecordingStopped(1)"));
        assertFalse(engine().contains("OnScreenRecordingStarted()"));
    }

    @Test
    public void muxingCompleteMovesTheRecordingIntoTheMediaStore() throws Exception {
        start();
        File source = new File((File) ReflectionHelpers.getStaticField(RecordService.class, "outputDirectory"), "final.mp4");
        source.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), stored);

        RecordService.onMuxingComplete(null);

        String name = resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME);
        assertTrue(name, name.matches(".*_\\d{6}_\\d{2}-\\d{2}-\\d{2}\\.mp4"));
        assertArrayEquals(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, stored.toByteArray());
        assertFalse(source.exists());
        assertTrue(engine().contains("OnScreenRecordingProcessingComplete()"));
        assertFalse(RecordService.isRecording());
    }
}
