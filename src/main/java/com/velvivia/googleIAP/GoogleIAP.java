package com.velvivia.googleIAP;

public class GoogleIAP
{
    /**
     * Set by GoogleMessageHandler before it hands control to an outside activity.
     */
    public static boolean stopRestoreAsyncInProgress = false;
}
