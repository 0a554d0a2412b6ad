/*
 * Stand-in for Facebook sign-in, a sign-in service that is not rebuilt: there is no Facebook SDK
 * here, so these are the hooks that InterfaceShared calls and each does nothing.
 */
package com.velvivia.facebook;

import android.content.Intent;
import android.os.Bundle;

public class Facebook
{
    public static boolean stopRestoreAsyncInProgress = false;

    public void initialise(Bundle savedInstanceState, boolean enabled)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onActivityResultForFriendsPicker()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }
}
