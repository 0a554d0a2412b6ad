/*
 * Tests the screen-recording flow in stages: the activity's permission and capture requests,
 * starting the service and its failure paths, teardown on destroy, moving the finished file into
 * the media store, and parts of the muxing pipeline. The muxing tests check RecordMuxer timing,
 * the DelayMuxerWrite queue, the last drain after a stop, and a muxer that starts with no audio.
 * Many tests read or set RecordService's static and private fields by reflection, and the tests
 * that set shared statics restore them in finally blocks so later tests start clean.
 */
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.provider.MediaStore;
import android.view.Surface;

import com.velvivia.GameTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Under Robolectric the flow runs as far as the screen capture: getMediaProjection gives null, so
 * the service can't set up audio capture and reports the recording stopped.
 */
public class RecordServiceTest extends GameTest {

    /**
     * startRecording first asks for audio permission under 1006. The grant is made on the shadow
     * application before the result is passed in, so later permission checks agree with that
     * result. The screen-capture request that follows is returned.
     */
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
        // Screen capture is asked for under request code 9000.
        assertEquals(9000, capture.requestCode);

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
        // The capture result code reaches the service as an extra under the service's own key.
        assertEquals(Activity.RESULT_OK, service.getIntExtra("com.velvivia.screenrecording.ResultCode", 0));

        RecordService.stopRecording();
        // stopRecording stops the service through the activity.
        assertEquals(RecordService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aCancelledCaptureRequestStartsNoService() {
        ShadowActivity.IntentForResult capture = grantAndAskForCapture();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        // A cancelled capture sends the engine stop code 3 and leaves the service unstarted and
        // not recording.
        assertTrue(engine().contains("OnScreenRecordingStopped(3)"));
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(RecordService.isRecording());
    }

    @Test
    public void aCaptureThatCantBeSetUpTellsTheEngine() {
        ShadowActivity.IntentForResult capture = grantAndAskForCapture();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent started = shadowOf(activity).getNextStartedService();

        // Creates and starts the service with the intent the activity built. With no projection it
        // sends stop code 1, never sends started, and stops itself.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
        assertTrue(engine().contains("OnScreenRecordingStopped(1)"));
        assertFalse(engine().contains("OnScreenRecordingStarted()"));
        assertFalse(RecordService.isRecording());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aDestroyedServiceStopsItsScreenCapture() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements IMediaProjection and records each method name called on it.
        // It returns false for boolean methods, 0 for int methods and null otherwise.
        Object impl = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                });
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        // Builds a real MediaProjection around the proxy and puts it in the service's private
        // mMediaProjection field. Destroying the service should then reach the proxy's stop.
        ReflectionHelpers.setField(service.get(), "mMediaProjection", ReflectionHelpers.callConstructor(MediaProjection.class,
                ReflectionHelpers.ClassParameter.from(Context.class, service.get()),
                ReflectionHelpers.ClassParameter.from(IMediaProjection.class, impl)));

        service.destroy();
        assertTrue(calls.toString(), calls.contains("stop"));
    }

    @Test
    public void muxingCompleteMovesTheRecordingIntoTheMediaStore() throws Exception {
        start();
        // Puts final.mp4 in the service's static outputDirectory, which is read after start().
        File source = new File((File) ReflectionHelpers.getStaticField(RecordService.class, "outputDirectory"), "final.mp4");
        source.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(source)) {
            // Eight bytes that open an MP4 ftyp box. The test checks only that they are copied
            // through unchanged.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        boolean[] closed = {false};
        // The close override records that the service closed the media-store stream, and the
        // written bytes stay readable afterwards.
        ByteArrayOutputStream stored = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // Registers the output stream for row 1 of the primary external video collection, the URI
        // the insert below is expected to get.
        resolver.registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), stored);

        RecordService.onMuxingComplete(null);

        String name = resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME);
        // The display name must end in an underscore, six digits, another underscore, three
        // two-digit groups joined by hyphens, and .mp4.
        assertTrue(name, name.matches(".*_\\d{6}_\\d{2}-\\d{2}-\\d{2}\\.mp4"));
        assertArrayEquals(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, stored.toByteArray());
        assertTrue(closed[0]);
        // After the copy the source file is deleted, the engine hears that processing is complete,
        // and recording is off.
        assertFalse(source.exists());
        assertTrue(engine().contains("OnScreenRecordingProcessingComplete()"));
        assertFalse(RecordService.isRecording());
    }

    private static MediaCodec audioEncoder() throws Exception {
        // An AAC encoder, mono at 44100 Hz, configured and started so input buffers can be queued
        // on it.
        MediaCodec encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        encoder.configure(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    @Test
    public void stereoAudioIsTimedByItsFrames() throws Exception {
        RecordMuxer muxer = new RecordMuxer(64000, 44100, 2);
        muxer.setOutputPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "stereo.mp4").getPath());
        muxer.prepare();
        // One second of 16-bit stereo samples.
        muxer.start(new ByteArrayInputStream(new byte[44100 * 2 * 2]));
        // 44100 × 2 × 2 = 176400 bytes is 44100 frames of two 16-bit channels. At 44100 frames a
        // second that is one second, or 1,000,000 µs.
        assertEquals(1000000.0, (double) ReflectionHelpers.getField(muxer, "presentationTimeUs"), 0);
        muxer.stop();
    }

    @Test
    public void queuedBuffersKeepTheirOwnSizeAndTime() {
        // EncoderData is an inner class, so it needs an enclosing RecordService instance.
        RecordService.DelayMuxerWrite queue = new RecordService.DelayMuxerWrite();
        RecordService.EncoderData audio = new RecordService().new EncoderData();
        audio.bufferInfo = new MediaCodec.BufferInfo();
        audio.bufferInfo.set(0, 100, 0, 0);
        queue.addData(audio, ByteBuffer.allocate(100), 0);
        // The same BufferInfo is changed after the first add. Reading the queue back in order
        // should still show each item's own values.
        audio.bufferInfo.set(0, 50, 23000, 0);
        queue.addData(audio, ByteBuffer.allocate(50), 1);

        // The first item read keeps size 100, and the second keeps time 23000 µs.
        assertEquals(100, queue.getData().bufferInfo.size);
        assertEquals(23000, queue.getData().bufferInfo.presentationTimeUs);
    }

    @Test
    public void theLastAudioIsDrainedOnceTheRecordingHasStopped() throws Exception {
        RecordService.EncoderData audio = new RecordService().new EncoderData();
        audio.bufferInfo = new MediaCodec.BufferInfo();
        audio.encoder = audioEncoder();
        // Captured audio that no drain has taken yet.
        audio.encoder.queueInputBuffer(audio.encoder.dequeueInputBuffer(0), 0, 256, 0, 0);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "final.mp4");
        // Index 1 holds the audio encoder, matching drainEncoder(1, true), and index 0 stays null.
        // A real MediaMuxer writes to the cache directory.
        ReflectionHelpers.setStaticField(RecordService.class, "encoderDataList", new RecordService.EncoderData[]{null, audio});
        ReflectionHelpers.setStaticField(RecordService.class, "muxer", new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        try {
            assertFalse(RecordService.isRecording());
            // Recording is already off, yet this drain still takes the 256 pending bytes, which
            // show up as the last item in the delayed-write queue.
            RecordService.drainEncoder(1, true);
            RecordService.DelayMuxerWrite queue = ReflectionHelpers.getStaticField(RecordService.class, "delayMuxerWriteBuffers");
            RecordService.DelayMuxerWrite.DelayMuxerWriteData last = queue.getData();
            assertEquals(256, last.bufferInfo.size);
            last.release();
        } finally {
            // Clears the statics set above so later tests see neither the encoder list nor the
            // muxer.
            ReflectionHelpers.setStaticField(RecordService.class, "encoderDataList", null);
            ReflectionHelpers.setStaticField(RecordService.class, "muxer", null);
        }
    }

    @Test
    public void withoutAnAudioEncoderTheMuxerStartsOnVideo() throws Exception {
        // Registers an AAC encoder whose configure always throws, so the service's audio encoder
        // can't be set up.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("bitrate");
            }
        }));
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        ReflectionHelpers.setStaticField(RecordService.class, "outputDirectory", RuntimeEnvironment.getApplication().getCacheDir());
        // Sets the output directory and state 1 directly, so prepareEncoders and captureFrame run
        // as if recording. The finally block resets state and clears the registered codecs.
        ReflectionHelpers.setStaticField(RecordService.class, "state", 1);
        try {
            ReflectionHelpers.callInstanceMethod(service.get(), "prepareEncoders");
            RecordService.captureFrame();
            // muxerStarted is true after one frame, so the muxer started with no audio track.
            assertTrue(ReflectionHelpers.getStaticField(RecordService.class, "muxerStarted"));
        } finally {
            ReflectionHelpers.callInstanceMethod(service.get(), "releaseEncoders");
            ReflectionHelpers.setStaticField(RecordService.class, "state", 0);
            ShadowMediaCodec.clearCodecs();
        }
    }
}
