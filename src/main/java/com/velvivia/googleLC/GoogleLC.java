package com.velvivia.googleLC;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.velvivia.game.Interface;

/**
 * Google Play's licence check. Interface runs mChecker on every resume and ends it in onDestroy.
 */
public class GoogleLC
{
    public static LicenseChecker mChecker = null;
    public static LicenseCheckerCallback mLicenseCheckerCallback = null;

    public static void initialise(Context context)
    {
        mLicenseCheckerCallback = new GameLicenseCheckerCallback();
        mChecker = new LicenseChecker(context, new StrictPolicy(), Interface.base64EncodedPublicKey);
    }

    /**
     * Results may come on any thread; the player is told and the game ends on the UI thread.
     */
    static class GameLicenseCheckerCallback implements LicenseCheckerCallback
    {
        public void allow(int reason)
        {
            // Licensed: the game goes on.
        }

        public void dontAllow(int reason)
        {
            final Activity activity = (Activity) Interface.getContext();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(activity, "This copy is not licensed.", Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            });
        }

        public void applicationError(int errorCode)
        {
            Log.e("GoogleLC", "Licence check error: " + errorCode);
        }
    }
}
