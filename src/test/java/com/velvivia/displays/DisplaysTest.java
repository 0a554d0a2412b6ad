/*
 * Drives the game's external-display path through Robolectric's display manager. A presentation
 * display is added, and the tests check whether a Presentation appears on it, what the engine
 * hears as its surface is created and destroyed, and how pause, resume and removal of the display
 * show or hide it. ShadowVelviviaLib's externalScreenEnabled and displayAdded flags set the
 * engine's answers for each case.
 */
package com.velvivia.displays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velvivia.GameTest;
import com.velvivia.cLib.ShadowVelviviaLib;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

public class DisplaysTest extends GameTest {

    /**
     * Adds a 640x480 dp external display and marks it as a presentation display. It then idles the
     * main looper so display listeners have run before the id is returned.
     */
    private static int addPresentationDisplay() {
        // Type 2 is Display.TYPE_EXTERNAL, which the SDK hides.
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp", 2);
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        shadowOf(displayManager.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        idle();
        return id;
    }

    @Test
    public void theGameGoesOnThePresentationDisplay() {
        // With both flags on, the engine has an external screen and accepts the display, so the
        // presentation should stay shown once its surface exists.
        ShadowVelviviaLib.externalScreenEnabled = true;
        ShadowVelviviaLib.displayAdded = true;
        // The display is added before start(), so the game finds it while starting up.
        int id = addPresentationDisplay();
        start();

        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        assertEquals(id, presentation.getDisplay().getDisplayId());
        assertTrue(presentation.isShowing());

        // The window's take-surface callback is read by reflection, so the test can create and
        // destroy the surface by hand.
        SurfaceHolder.Callback2 surface = ReflectionHelpers.getField(presentation.getWindow(), "mTakeSurfaceCallback");
        SurfaceHolder holder = new SurfaceView(activity).getHolder();
        surface.surfaceCreated(holder);
        assertTrue(engine().contains("DisplayAdded(" + id + ", " + holder.getSurface() + ")"));
        assertTrue(presentation.isShowing());

        // While the display exists, pausing hides the presentation and resuming shows it again.
        controller.pause();
        assertFalse(presentation.isShowing());
        controller.resume();
        assertTrue(presentation.isShowing());

        // After the display is removed, the presentation stays hidden, even across another pause
        // and resume.
        ShadowDisplayManager.removeDisplay(id);
        idle();
        assertFalse(presentation.isShowing());
        controller.pause().resume();
        assertFalse(presentation.isShowing());

        // Destroying the surface must tell the engine, by id, that the display has gone.
        surface.surfaceDestroyed(holder);
        assertTrue(engine().contains("DisplayRemoved(" + id + ")"));
    }

    @Test
    public void aRefusedSurfaceHidesThePresentation() {
        // displayAdded stays false here, so the new surface is refused and the presentation is
        // hidden at once.
        ShadowVelviviaLib.externalScreenEnabled = true;
        addPresentationDisplay();
        start();

        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        SurfaceHolder.Callback2 surface = ReflectionHelpers.getField(presentation.getWindow(), "mTakeSurfaceCallback");
        surface.surfaceCreated(new SurfaceView(activity).getHolder());
        assertFalse(presentation.isShowing());
    }

    @Test
    public void noListenerWhenTheEngineHasNoExternalScreen() {
        // Without externalScreenEnabled, neither the display present at start nor one added later
        // gets a presentation. The second add checks that no display listener reacts.
        addPresentationDisplay();
        start();
        addPresentationDisplay();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
