/*
 * Checks GoogleSignInHelper while nobody is signed in. connect starts the sign-in activity under
 * request code 808, and a cancelled result ends connecting and reaches the engine as code 2 with
 * empty fields.
 */
package com.velvivia.googlesigninhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velvivia.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GoogleSignInHelperTest extends GameTest {

    @Test
    public void connectStartsSignInAndAFailedResultReachesTheEngine() {
        start();
        GoogleSignInHelper.connect();
        idle();

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(808, signIn.requestCode);
        assertTrue(GoogleSignInHelper.isConnecting());

        // The cancel returns through the activity's onActivityResult, where GoogleSignInHelper
        // gets the first look at it.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(engine().contains("OnGoogleSignInOnConnection(2, , )"));
        assertFalse(GoogleSignInHelper.isConnecting());
    }

    @Test
    public void nobodySignedIn() {
        start();
        assertFalse(GoogleSignInHelper.isConnected());
        // With nobody signed in, each of these accessors must give an empty string, not null.
        assertEquals("", GoogleSignInHelper.getUserEmail());
        assertEquals("", GoogleSignInHelper.getUserId());
        assertEquals("", GoogleSignInHelper.getUserName());
    }
}
