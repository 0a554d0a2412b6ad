/*
 * Stand-in for Google Play's licence library (LVL), which no registry serves: the policy that
 * GoogleLC passes, which caches no answer.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy
{
}
