package com.velvivia.trueskate;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TheBackupAgent extends BackupAgentHelper {

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {

        // Each name is a shared preferences file to back up; a preferences file left off this list
        // is neither saved nor restored.
        SharedPreferencesBackupHelper savehelper = new SharedPreferencesBackupHelper(
                this,
                "TAS_0",
                "TAS_1",
                "TAS_2",
                "TAS_3",
                "TAS_4",
                "TAS_5",
                "TAS_6",
                "TAS_7",
                "TAS_8",
                "TAS_9",
                "any");

        // The helper keys "SaveData" and "SaveFileData" tag data in existing backups, so renaming
        // either one stops old backups restoring.
        addHelper("SaveData", savehelper);


        // Create a backup helper for the stats files.
        FileBackupHelper statsFiles =
            new FileBackupHelper(this,
                "statHeader", "statsFile");
        addHelper("SaveFileData", statsFiles);

    }
}
