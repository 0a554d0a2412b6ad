/*
 * Tests Soundpool's slots over Android's SoundPool. Loads fill slots, failures give -1, and play
 * and stop act on a slot's stream. ShadowStreams, used by two tests, gives each play its own
 * stream id and records the stream ids stopped. Its static counters are cleared before every test
 * so each test counts from zero.
 */
package com.velvivia.soundpool;

import static org.junit.Assert.assertEquals;

import android.media.SoundPool;

import com.velvivia.GameTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoundpoolTest extends GameTest {

    /** Gives each play a stream of its own, as Android does, and records the streams stopped. */
    @Implements(SoundPool.class)
    public static class ShadowStreams extends ShadowSoundPool {
        /**
         * These statics are shared by every test using the shadow, which is why resetStreams
         * clears them.
         */
        static final List<Integer> stopped = new ArrayList<>();
        static int played;

        @Implementation
        protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
            super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
            // Stream ids run 1, 2, 3 in play order, so the stop list shows which play was stopped.
            return ++played;
        }

        @Implementation
        protected void stop(int streamID) {
            stopped.add(streamID);
        }
    }

    @Before
    public void resetStreams() {
        ShadowStreams.stopped.clear();
        ShadowStreams.played = 0;
    }

    private Soundpool pool() {
        start();
        Soundpool sounds = new Soundpool();
        sounds.createSoundPool();
        return sounds;
    }

    @Test
    public void soundsLoadIntoSlotsAndPlay() {
        Soundpool sounds = pool();

        assertEquals(0, sounds.loadSound("tick.wav"));
        assertEquals(1, sounds.loadSound("tick.wav"));
        assertEquals(1, sounds.playSound(1, 1.0f));

        sounds.unloadSound(0);
        // Unloading slot 0 frees it, and the next load takes slot 0 again.
        assertEquals(0, sounds.loadSound("tick.wav"));
        sounds.destroySoundPool();
    }

    @Test
    public void aMissingAssetOrAFullPoolGivesMinusOne() {
        Soundpool sounds = pool();

        assertEquals(-1, sounds.loadSound("missing.wav"));
        // The failed load above took no slot, so the 32 good loads fill slots 0 to 31 in order,
        // and the next load gives -1.
        for (int slot = 0; slot < 32; slot++) {
            assertEquals(slot, sounds.loadSound("tick.wav"));
        }
        assertEquals(-1, sounds.loadSound("tick.wav"));
        sounds.destroySoundPool();
    }

    @Test
    @Config(shadows = ShadowStreams.class)
    public void stopSoundStopsThatSlotsStreamOnly() {
        Soundpool sounds = pool();
        sounds.loadSound("tick.wav");
        sounds.loadSound("tick.wav");
        sounds.playSound(1, 1.0f);
        sounds.playSound(0, 1.0f);

        // Slot 1 was played first and got stream 1, and slot 0 got stream 2. Stopping slot 1 stops
        // stream 1 only.
        sounds.stopSound(1);
        assertEquals(Collections.singletonList(1), ShadowStreams.stopped);
    }

    @Test
    @Config(shadows = ShadowStreams.class)
    public void aFailedLoadLeavesItsSlotFree() {
        Soundpool sounds = pool();
        sounds.loadSound("tick.wav");
        sounds.loadSound("tick.wav");
        sounds.unloadSound(0);

        // The failed load leaves slot 0 free. Playing it returns 0 without ever reaching
        // SoundPool's play, and the next good load takes slot 0.
        assertEquals(-1, sounds.loadSound("missing.wav"));
        assertEquals(0, sounds.playSound(0, 1.0f));
        assertEquals(0, ShadowStreams.played);
        assertEquals(0, sounds.loadSound("tick.wav"));
    }
}
