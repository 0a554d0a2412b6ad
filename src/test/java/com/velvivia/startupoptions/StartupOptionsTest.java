/*
 * Tests the startup-options dialog by registering two options, opening the native view and driving
 * the AlertDialog it shows through Robolectric's shadows. Accepting must send each option's value
 * to the engine in the order the options were added, then save, then close. Cancelling must only
 * close. promptToEnable shows a message whose positive button opens the options list and whose
 * negative button only closes. After an accept, a second openNativeView is expected to show no
 * dialog at all.
 */
package com.velvivia.startupoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velvivia.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class StartupOptionsTest extends GameTest {

    /**
     * resetEngine runs after start so that engine() holds only the calls the dialog causes, and
     * ShadowAlertDialog.reset makes the next latest dialog this one; idle lets posted main-looper
     * work run before the dialog is read.
     */
    private AlertDialog open() {
        start();
        resetEngine();
        ShadowAlertDialog.reset();
        StartupOptions.addStartupOption(4, "Low graphics", false);
        StartupOptions.addStartupOption(9, "No sound", true);
        StartupOptions.openNativeView();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Safe Boot", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void acceptSendsEveryValueThenSavesAndCloses() {
        AlertDialog dialog = open();
        // Item 0 was added as false, so this click makes it true; option 9 was added as true,
        // which is why both values below are true.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Order matters: every SetValue comes before Save, and AfterClose comes last.
        assertEquals(Arrays.asList("StartupOptionsSetValue(4, true)", "StartupOptionsSetValue(9, true)",
                "StartupOptionsSave()", "StartupOptionsAfterClose()"), engine());

        ShadowAlertDialog.reset();
        StartupOptions.openNativeView();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelOnlyCloses() {
        AlertDialog dialog = open();
        shadowOf(dialog).clickOnItem(0);
        // The toggle is dropped, so no SetValue or Save reaches the engine.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(Arrays.asList("StartupOptionsAfterClose()"), engine());
    }

    @Test
    public void promptEnableOpensTheOptionsAndIgnoreCloses() {
        start();
        ShadowAlertDialog.reset();
        StartupOptions.addStartupOption(4, "Low graphics", false);
        StartupOptions.promptToEnable("Start in safe mode?");
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start in safe mode?", shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Low graphics", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);

        // Cleared here so the second prompt's calls are checked alone, without those from the
        // first prompt.
        resetEngine();
        StartupOptions.promptToEnable("Start in safe mode?");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("StartupOptionsAfterClose()"), engine());
    }
}
