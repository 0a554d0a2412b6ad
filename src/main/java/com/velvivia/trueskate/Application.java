/*
 * Decodes an encoded record into ';'-separated fields and uses it to advance two counters stored
 * in the "t" preferences. "k" rises by one per call up to a limit; when it reaches that limit, "g"
 * rises by one and a message is shown.
 */
package com.velvivia.trueskate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Application {
    public static void getInt(Context context, String tsh) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("t", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Skip a 3-character prefix; the rest is Base64 text with ';'-separated fields
        String save = new String(Base64.decode(tsh.substring(3), Base64.DEFAULT));
        String[] list = save.split(";");
        // A non-numeric field throws NumberFormatException, and fewer than four fields throws
        // ArrayIndexOutOfBoundsException.
        int stageCount = Integer.valueOf(list[1]);
        int planetCount = Integer.valueOf(list[2]);
        int stage = sharedPreferences.getInt("k", 0);
        int planet = sharedPreferences.getInt("g", 0);
        // With stageCount 3 and a stored "k" of 2, "k" becomes 3. apply() updates the in-memory
        // value at once, so the re-read below sees 3 and "g" advances.
        if (stage < stageCount) {
            editor.putInt("k", stage + 1);
            editor.apply();
        } if((sharedPreferences.getInt("k", 0)) == (stageCount))
        {
            if(planet < planetCount)
            {
                editor.putInt("g", planet + 1);
                editor.apply();
                // The fourth field is the message text.
                Toast.makeText(context, list[3], Toast.LENGTH_LONG).show();
            }

        }

    }
}
