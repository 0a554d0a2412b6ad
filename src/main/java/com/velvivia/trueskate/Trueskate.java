/*
 * Redeems a Base64-encoded key by moving two counters in the "t" preferences forward one step per
 * call, and shows the key's message each time a gift is granted.
 */
package com.velvivia.trueskate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Trueskate {
public static void getKey(Context context, String key) {
  SharedPreferences trueskate = context.getSharedPreferences("t", 0);
  SharedPreferences.Editor editor = trueskate.edit();

  // Skip the 3-character prefix; the rest is Base64 text with ';'-separated fields
  String p = new String(Base64.decode(key.substring(3), Base64.DEFAULT));
  String[] parts = p.split(";");
  int pairs = Integer.valueOf(parts[1]);
  int gifts = Integer.valueOf(parts[2]);
  int correctpairs = trueskate.getInt("k", 0);
  int correctgifts = trueskate.getInt("g", 0);
  // Each call raises "k" by at most one, so a key whose pairs field is 2 needs two calls before
  // any gift.
  if (correctpairs < pairs)
  {
    editor.putInt("k", correctpairs + 1);
    editor.apply();
  }

  // apply() updates the in-memory preferences at once, so this read sees the new "k"; with pairs
  // 2, the second call also grants a gift.
  if (trueskate.getInt("k", 0) == pairs && correctgifts < gifts)
  {
    editor.putInt("g", correctgifts + 1);
    editor.apply();
    Toast.makeText(context, parts[3], Toast.LENGTH_LONG).show();
  }
}
}
