/*
 * Checks which preference groups and files TheBackupAgent's two helpers are given. The SaveData
 * helper gets the eleven groups TAS_0 to TAS_9 and "any", and the SaveFileData helper gets
 * statHeader and statsFile.
 */
package com.velvivia.trueskate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * Robolectric runs a backup through the agent and its helpers, but the helpers' native file
 * backup writes nothing there, so the test reads which preferences and files they were given.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void helpersBackUpTheSavePreferencesAndStatsFiles() throws Exception {
        TheBackupAgent agent = Robolectric.setupBackupAgent(TheBackupAgent.class);
        // onBackup needs a writable new-state descriptor, so one is created in the agent's own
        // files folder.
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(new File(agent.getFilesDir(), "backup.state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // A null old state is passed, as for a first backup.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);

        // The helpers sit in a private map of the dispatcher, so they are read by reflection; the
        // toString order below, SaveData then SaveFileData, is asserted too.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertEquals("[SaveData, SaveFileData]", helpers.keySet().toString());
        assertArrayEquals(new String[]{"TAS_0", "TAS_1", "TAS_2", "TAS_3", "TAS_4", "TAS_5", "TAS_6", "TAS_7",
                "TAS_8", "TAS_9", "any"}, ReflectionHelpers.getField(helpers.get("SaveData"), "mPrefGroups"));
        assertArrayEquals(new String[]{"statHeader", "statsFile"},
                ReflectionHelpers.getField(helpers.get("SaveFileData"), "mFiles"));
    }
}
