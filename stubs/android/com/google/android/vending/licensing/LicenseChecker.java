/*
 * Stand-in for Google Play's licence library (LVL), which no registry serves. It also stands in
 * for Google's licence server, which can't be had here: that server always refuses, so every
 * check ends in dontAllow with Policy.NOT_LICENSED. Nothing here can mark a copy licensed.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    /**
     * Ends the connection to the licence service; the stand-in holds none.
     */
    public synchronized void onDestroy()
    {
    }
}
