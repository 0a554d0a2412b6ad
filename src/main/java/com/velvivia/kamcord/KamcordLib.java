/*
 * Prepares Kamcord recording for the game. initialise passes the current activity to the native
 * library, installs a KamcordLibAudioSource so Kamcord draws its sound from the game, and turns on
 * Kamcord's delayed allocation. addListener and removeListener share one static listener, and
 * stopRestore only raises a static flag.
 */
package com.velvivia.kamcord;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.kamcord.android.Kamcord;
import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;

public class KamcordLib
{
	/**
	 * Public and static so other code can poll it; stopRestore only ever sets it to true.
	 */
	public static boolean stopRestoreAsyncInProgress = false;

	/**
	 * Static and shared by every instance; each addListener replaces it, so removeListener can
	 * only unregister the most recently added listener.
	 */
	private static KamcordLibListener kamcordLibListener = null;

	public void initialise()
	{
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) Interface.getContext();
		VelviviaLib.initKamcord( activity);

		KamcordLibAudioSource audioSource = new KamcordLibAudioSource();
		Kamcord.setAudioSource( audioSource);

		Kamcord.setDelayAllocation( true);

		Log.d( "trueskate", "Kamcord device type");
		Log.d( "trueskate", Build.DEVICE);
	}

	public void addListener()
	{
		kamcordLibListener = new KamcordLibListener();
		Kamcord.addListener(kamcordLibListener);
	}

	public void removeListener()
	{
		Kamcord.removeListener(kamcordLibListener);
		kamcordLibListener = null;
	}

	public void stopRestore()
	{
		stopRestoreAsyncInProgress = true;
	}
}
