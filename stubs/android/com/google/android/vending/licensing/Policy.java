/*
 * Stand-in for Google Play's licence library (LVL), which no registry serves: only what GoogleLC
 * and this folder's LicenseChecker use.
 */
package com.google.android.vending.licensing;

/**
 * Decides, from the licence server's answers, whether the app may run.
 */
public interface Policy
{
    /** The server says the user is not licensed. */
    int NOT_LICENSED = 0x0231;
}
