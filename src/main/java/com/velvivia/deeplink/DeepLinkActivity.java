/*
 * Handles a link intent: it starts the main game activity when Interface has no context, forwards
 * the link URI string to native code and then closes itself straight away.
 */
package com.velvivia.deeplink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;

public class DeepLinkActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Interface.getContext() == null) {
            // game is not running, so fire up the main activity
            Intent intentMain = new Intent(Intent.ACTION_MAIN);
            intentMain.setComponent(new ComponentName(getResources().getString(InterfaceShared.get_string_app_package()), getResources().getString(InterfaceShared.get_string_app_main_activity())));
            startActivity(intentMain);
        }

        Uri uri = this.getIntent().getData();
        if (uri != null) {
            // This runs before the main activity launched above has started, because startActivity
            // only queues the launch.
            VelviviaLib.OnDeepLinkAndroid(uri.toString());
        }
        finish();
    }
}
