/*
 * Tests the image picker round trip through the game activity. gallery() opens the picker and
 * checks the pick request, and each test then answers that request with a gallery result.
 * assertRestartedWith() checks the preferences written for a restart and the activity that is
 * launched next. Where a test goes on past the restart, it clears the engine log, starts again and
 * calls LoadPicture to see which calls the engine then gets. The board type and word type set as
 * statics on the shadow library reappear in the restart record and in SetRestart.
 */
package com.velvivia.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velvivia.GameTest;
import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class ImagepickerTest extends GameTest {

    /**
     * Content URI of the picked image. One test registers a stream for it on the shadow content
     * resolver, so its bytes come from memory.
     */
    private static final Uri IMAGE = Uri.parse("content://media/external/images/media/3");

    /**
     * Sets board type 5 and word type 2 on the shadow library before opening the picker. idle()
     * lets posted work run before the next started-for-result intent is read. The request must be
     * an ACTION_PICK under code 1, and callers answer it through receiveResult.
     */
    private ShadowActivity.IntentForResult gallery() {
        start();
        ShadowVelviviaLib.boardType = 5;
        ShadowVelviviaLib.wordType = 2;
        new Imagepicker().startImagePicker();
        idle();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        return gallery;
    }

    /**
     * Checks that the "Restart" preferences hold flag 1, the given url (null when no image was
     * kept), the given board type and level 2. It then checks that the next started activity is
     * TrueskateActivity.
     */
    private void assertRestartedWith(String url, long boardType) {
        SharedPreferences restart = activity.getSharedPreferences("Restart", Context.MODE_PRIVATE);
        assertEquals(1, restart.getLong("flag", 0));
        assertEquals(url, restart.getString("url", null));
        assertEquals(boardType, restart.getLong("boardtype", 0));
        assertEquals(2, restart.getLong("level", 0));
        assertEquals(TrueskateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickedImageIsKeptAndHandedToTheEngineAfterTheRestart() throws Exception {
        ShadowActivity.IntentForResult gallery = gallery();
        // Encodes a blank 1000 by 600 RGB PNG in memory. The registered supplier builds a new
        // stream on each call, so the image can be opened more than once.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(IMAGE,
                () -> new ByteArrayInputStream(png.toByteArray()));

        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(IMAGE));
        // Reads the kept copy back from the app files as sr.png. Its height of 307 fits the 1000
        // by 600 image scaled to width 512: 600 × 512 / 1000 = 307.2.
        Bitmap kept = BitmapFactory.decodeFile(activity.getFileStreamPath("sr.png").getPath());
        assertEquals(512, kept.getWidth());
        assertEquals(307, kept.getHeight());
        assertRestartedWith(IMAGE.toString(), 5);

        // Clears the log and starts again. LoadPicture should then pass the engine the saved board
        // and word types and 512 × 307 = 157184 pixel ints.
        resetEngine();
        start();
        new Imagepicker().LoadPicture();
        idle();
        assertTrue(engine().contains("SetRestart(5, 2)"));
        // The alpha flag comes from the decoded bitmap, so the expected text follows whatever
        // config the decoder picked.
        assertTrue(engine().toString(), engine().contains("LoadFromPicker(512, 307, " + kept.hasAlpha() + ", int[" + 512 * 307 + "])"));
    }

    @Test
    public void aCancelledPickRestartsWithoutAnImage() {
        ShadowActivity.IntentForResult gallery = gallery();
        // A cancelled pick keeps no url and records board type 255 in place of the 5 set before
        // the pick.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertRestartedWith(null, 255);

        resetEngine();
        start();
        new Imagepicker().LoadPicture();
        idle();
        assertTrue(engine().contains("SetRestart(255, 2)"));
        assertTrue(engine().contains("CancelPicker()"));
    }

    @Test
    public void aPickWithNoImageRestartsWithoutOne() {
        ShadowActivity.IntentForResult gallery = gallery();
        // A RESULT_OK with no data URI restarts just as a cancel does.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        assertRestartedWith(null, 255);
    }

    @Test
    public void anImageThatCantBeOpenedCancelsThePicker() {
        ShadowActivity.IntentForResult gallery = gallery();
        // File URI for a file in the app's files directory that is never created, so opening it
        // fails.
        Intent missing = new Intent().setData(Uri.fromFile(activity.getFileStreamPath("missing.png")));

        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, missing);
        // The engine is told CancelPicker, and the restart that follows carries no url.
        assertTrue(engine().contains("CancelPicker()"));
        assertRestartedWith(null, 255);
    }

    @Test
    public void theRestartedGameIsStillLicenceChecked() {
        ShadowActivity.IntentForResult gallery = gallery();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        // Keeps the old controller so it can be torn down after the new activity is set up.
        ActivityController<TrueskateActivity> old = controller;
        // As Android does: the new activity is created and resumed before the old one is destroyed.
        controller = Robolectric.buildActivity(TrueskateActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        old.pause().stop().destroy();

        // Clears earlier toasts so that only a toast shown during this pause and resume is
        // checked.
        ShadowToast.reset();
        controller.pause().resume();
        assertEquals("This copy is not licensed.", ShadowToast.getTextOfLatestToast());
    }
}
