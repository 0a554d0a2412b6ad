package com.velvivia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game's activity as Android does, behind the licence check, with the engine
 * stand-in recording.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<TrueskateActivity> controller;
    protected TrueskateActivity activity;

    @Before
    public void resetEngine() {
        ShadowVelviviaLib.reset();
    }

    protected TrueskateActivity start() {
        controller = Robolectric.buildActivity(TrueskateActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> engine() {
        synchronized (ShadowVelviviaLib.calls) {
            return new ArrayList<>(ShadowVelviviaLib.calls);
        }
    }

    /** Waits for a call that a background thread makes, then returns every call so far. */
    protected static List<String> awaitEngine(String call) throws InterruptedException {
        for (int i = 0; i < 200 && !ShadowVelviviaLib.calls.contains(call); i++) {
            Thread.sleep(10);
            idle();
        }
        return engine();
    }
}
