/*
 * Keeps the user-agent string that the game sets here.
 */
package com.velvivia.server;

public class Server
{
    private static String mUserAgent;

    public static void TaServer_SetUserAgent(String userAgent)
    {
        mUserAgent = userAgent;
    }
}
