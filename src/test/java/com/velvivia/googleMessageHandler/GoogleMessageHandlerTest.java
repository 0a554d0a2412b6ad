/*
 * Sends openWebsiteHandler straight to GoogleMessageHandler's handler and checks that the activity
 * starts an ACTION_VIEW intent for the given address.
 */
package com.velvivia.googleMessageHandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.velvivia.GameTest;

import org.junit.Test;

public class GoogleMessageHandlerTest extends GameTest {

    @Test
    public void aWebsiteOpensOutsideTheGame() {
        start();
        Message msg = new Message();
        msg.what = GoogleMessageHandler.openWebsiteHandler;
        msg.obj = "https://example.com/skate";
        GoogleMessageHandler.ApiHandler.sendMessage(msg);
        // Idling the main looper runs the handler before the started intent is read.
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/skate"), started.getData());
    }
}
