/*
 * Follows a link into DeepLinkActivity twice, once with the game running and once with the game
 * looking stopped, and checks both times that the engine gets the link and the link activity
 * finishes.
 */
package com.velvivia.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.velvivia.GameTest;
import com.velvivia.game.InterfaceShared;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class DeepLinkActivityTest extends GameTest {

    private static final Uri LINK = Uri.parse("trueskate://park/7");

    /**
     * Only creates the link activity, with an ACTION_VIEW intent carrying LINK as its data, the
     * way a tapped link arrives.
     */
    private DeepLinkActivity follow() {
        return Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, LINK)).create().get();
    }

    @Test
    public void aLinkReachesTheRunningGame() {
        start();
        DeepLinkActivity link = follow();
        assertTrue(engine().contains("OnDeepLinkAndroid(trueskate://park/7)"));
        // While the game runs, nothing new is started: the link is handed over in place.
        assertNull(shadowOf(link).getNextStartedActivity());
        assertTrue(link.isFinishing());
    }

    @Test
    public void aLinkStartsTheGameWhenItIsNotRunning() {
        // Clearing InterfaceShared's static context is how this test puts the game in its
        // not-running state.
        ReflectionHelpers.setStaticField(InterfaceShared.class, "mContext", null);
        DeepLinkActivity link = follow();
        Intent main = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        // The launch must name the game's own activity, compared as its flattened package/class
        // component.
        assertEquals("com.velvivia.trueskate/com.velvivia.trueskate.TrueskateActivity", main.getComponent().flattenToString());
        assertTrue(engine().contains("OnDeepLinkAndroid(trueskate://park/7)"));
        assertTrue(link.isFinishing());
    }
}
