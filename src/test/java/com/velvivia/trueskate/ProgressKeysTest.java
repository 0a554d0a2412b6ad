/*
 * Feeds one key to each of four decoders and checks the counters "k" and "g" in preferences file
 * "t" and the toasts shown. With fields x;3;2;Well done, two calls leave k at 2, g at 0 and no
 * toast. A third call gives k 3, g 1 and a toast of the fourth field. Two more calls keep k at 3
 * and give g 2 with two toasts in all. A key with three fields must throw
 * ArrayIndexOutOfBoundsException.
 */
package com.velvivia.trueskate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class ProgressKeysTest {

    /**
     * Keys are "ts1" plus the Base64 of the fields; NO_WRAP keeps the encoded text on one line
     * with no newline.
     */
    private static String key(String fields) {
        return "ts1" + Base64.encodeToString(fields.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void eachDecoderRaisesTheCountersUpToTheirTargets() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences t = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        // Java cannot create a generic array, so a raw array is used, with each method reference
        // cast to the same shape.
        BiConsumer<Context, String>[] decoders = new BiConsumer[]{
                (BiConsumer<Context, String>) Trueskate::getKey,
                (BiConsumer<Context, String>) Build::getKey,
                (BiConsumer<Context, String>) Main::getGame,
                (BiConsumer<Context, String>) Application::getInt};

        for (BiConsumer<Context, String> decoder : decoders) {
            // Preferences and toasts are cleared for each decoder so that each one starts from
            // zero counts.
            t.edit().clear().commit();
            ShadowToast.reset();
            String key = key("x;3;2;Well done");

            decoder.accept(context, key);
            decoder.accept(context, key);
            assertEquals(2, t.getInt("k", 0));
            assertEquals(0, t.getInt("g", 0));
            assertEquals(0, ShadowToast.shownToastCount());

            decoder.accept(context, key);
            assertEquals(3, t.getInt("k", 0));
            assertEquals(1, t.getInt("g", 0));
            assertEquals("Well done", ShadowToast.getTextOfLatestToast());

            decoder.accept(context, key);
            decoder.accept(context, key);
            assertEquals(3, t.getInt("k", 0));
            assertEquals(2, t.getInt("g", 0));
            assertEquals(2, ShadowToast.shownToastCount());

            // Cleared again so that the short key is decoded from an empty state.
            t.edit().clear().commit();
            try {
                decoder.accept(context, key("x;1;1"));
                fail("a key with three fields");
            } catch (ArrayIndexOutOfBoundsException expected) {
            }
        }
    }
}
