/*
 * The start command's host: does Android's part of a start under Robolectric and no more. It
 * starts the activity that the manifest names as launcher, through its launch intent, takes it
 * through resume, pause and destroy, and the engine stand-in prints what the engine is told.
 * Run it with: mvn test -Dtest=TrueskateLauncher (mvn test alone leaves it out).
 */
package com.velvivia.trueskate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrueskateLauncher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("host: starting " + launcher.getName());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("host: resumed; finishing = " + controller.get().isFinishing());
        controller.pause();
        System.out.println("host: paused");
        controller.stop().destroy();
        System.out.println("host: destroyed");
    }
}
