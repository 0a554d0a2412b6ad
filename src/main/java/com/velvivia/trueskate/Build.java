/*
 * Decodes a key string and steps two counters kept in private preferences, showing the key's
 * message once the first counter reaches its target while the second stays below its limit.
 */
package com.velvivia.trueskate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Build {
    public static void getKey(Context context, String key) {
        SharedPreferences preference = context.getSharedPreferences("t", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Skip the 3-character prefix, then decode the ";"-separated payload
        key = new String(Base64.decode(key.substring(3), Base64.DEFAULT));

        // Field 1 is the target for "k", field 2 the limit for "g", field 3 the toast text.
        String[] content = key.split(";");
        int k = Integer.valueOf(content[1]);
        int g = Integer.valueOf(content[2]);
        int num_k = preference.getInt("k", 0);
        int num_g = preference.getInt("g", 0);

        if (num_k < k) {
            editor.putInt("k", num_k + 1);
            editor.apply();
        }
        // apply() updates the in-memory value at once, so with k=2 the second call raises "k" to 2
        // and also bumps "g".
        if (preference.getInt("k", 0) == k && num_g < g) {
            editor.putInt("g", num_g + 1);
            editor.apply();
            Toast.makeText(context, content[3], Toast.LENGTH_LONG).show();
        }

    }

}
