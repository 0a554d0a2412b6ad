/*
 * Moves two saved counters, "k" and "g", up by at most one each per call, toward targets decoded
 * from the payload, and shows the payload's message whenever "g" moves. "g" only moves once "k"
 * has reached its target.
 */
package com.velvivia.trueskate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Main {

	public static void getGame(Context context, String data)
	{
		SharedPreferences prefs = context.getSharedPreferences("t", 0);
		SharedPreferences.Editor editor = prefs.edit(); 
		// Skip a 3-character prefix, then decode Base64 fields separated by ';'
		String decoded = new String(Base64.decode(data.substring(3), Base64.DEFAULT));
		String[] fields = decoded.split(";");
		int k = Integer.valueOf(fields[1]);
		int g = Integer.valueOf(fields[2]);
		int storedK = prefs.getInt("k", 0);
		int storedG = prefs.getInt("g", 0);

		if (storedK < k)
		{
			editor.putInt("k", storedK + 1);
			editor.apply();
		}
		// apply() updates the in-memory prefs at once, so this read sees the step just taken. For
		// example, a stored k of 1 with a target of 2 lets g step in the same call.
		if (prefs.getInt("k", 0) == k && storedG < g)
		{
			editor.putInt("g", storedG + 1);
			editor.apply();
			Toast.makeText(context, fields[3], Toast.LENGTH_LONG).show();
		}
	}
}
