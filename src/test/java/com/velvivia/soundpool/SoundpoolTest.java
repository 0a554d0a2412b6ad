package com.velvivia.soundpool;

import static org.junit.Assert.assertEquals;

import com.velvivia.GameTest;

import org.junit.Test;

public class SoundpoolTest extends GameTest {

    @Test
    public void soundsLoadIntoSlotsAndPlay() {
        start();
        Soundpool sounds = new Soundpool();
        sounds.createSoundPool();

        assertEquals(0, sounds.loadSound("tick.wav"));
        assertEquals(1, sounds.loadSound("tick.wav"));
        assertEquals(1, sounds.playSound(1, 1.0f));

        sounds.unloadSound(0);
        assertEquals(0, sounds.loadSound("tick.wav"));
        sounds.destroySoundPool();
    }

    @Test
    public void aMissingAssetOrAFullPoolGivesMinusOne() {
        start();
        Soundpool sounds = new Soundpool();
        sounds.createSoundPool();

        assertEquals(-1, sounds.loadSound("missing.wav"));
        for (int slot = 0; slot < 32; slot++) {
            assertEquals(slot, sounds.loadSound("tick.wav"));
        }
        assertEquals(-1, sounds.loadSound("tick.wav"));
        sounds.destroySoundPool();
    }
}
