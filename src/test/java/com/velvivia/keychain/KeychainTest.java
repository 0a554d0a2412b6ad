/*
 * Tests Keychain's persistent state. Each test uses named key groups, byte files loaded back
 * through load and getFileBuffer, and a backup flag. Reads often use a fresh Keychain to show the
 * values outlive the instance that wrote them, and a save is shown to mark backup data as changed.
 */
package com.velvivia.keychain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;

import com.velvivia.GameTest;

import org.junit.Test;

import java.io.File;

public class KeychainTest extends GameTest {

    @Test
    public void valuesAreKeptInNamedPreferences() {
        start();
        assertTrue(new Keychain().keychain_Setkey("TAS_0", "board", "deck7"));
        assertEquals("deck7", new Keychain().keychain_Getkey("TAS_0", "board"));
        // Both a missing key in a known group and a known key in an unknown group read as null.
        assertNull(new Keychain().keychain_Getkey("TAS_0", "wheels"));
        assertNull(new Keychain().keychain_Getkey("TAS_1", "board"));
    }

    @Test
    public void aSavedBufferLoadsBackAndAsksForABackup() {
        start();
        Keychain keychain = new Keychain();
        byte[] bytes = {1, 2, 3, 4, 5};
        // Saves only the first 3 of the 5 bytes. load returns that length, and the buffer holds
        // exactly those 3 bytes.
        keychain.save("statsFile", bytes, 3);

        assertEquals(3, keychain.load("statsFile"));
        assertArrayEquals(new byte[]{1, 2, 3}, keychain.getFileBuffer());
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
    }

    @Test
    public void missingAndEmptyFilesGiveNoBuffer() throws Exception {
        start();
        Keychain keychain = new Keychain();
        keychain.save("statHeader", new byte[]{9, 9}, 2);
        assertEquals(2, keychain.load("statHeader"));

        // The statHeader load just before this filled the buffer, so the null below shows that a
        // missing file clears the buffer.
        assertEquals(0, keychain.load("missing"));
        assertNull(keychain.getFileBuffer());

        // Refills the buffer first, so the null after loading the zero-length file shows it too
        // clears old bytes.
        keychain.load("statHeader");
        assertTrue(new File(activity.getFilesDir(), "empty").createNewFile());
        assertEquals(0, keychain.load("empty"));
        assertNull(keychain.getFileBuffer());
    }

    @Test
    public void backupFlagReadsZeroUntilSet() {
        start();
        Keychain keychain = new Keychain();
        assertEquals(0, keychain.getBackupFlag());
        keychain.setBackupFlag();
        // A new instance reads 1, so the flag outlives the instance that set it.
        assertEquals(1, new Keychain().getBackupFlag());
    }
}
