/*
 * Stand-in for Google Play's licence library (LVL), which no registry serves: only what GoogleLC
 * and this folder's LicenseChecker use.
 */
package com.google.android.vending.licensing;

/**
 * Told the outcome of one licence check.
 */
public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
