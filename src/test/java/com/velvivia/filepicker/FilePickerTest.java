/*
 * Exercises FilePicker's import and export flows against Robolectric's activity and content
 * resolver. Each test starts the game, opens a picker, feeds back a result as the picker activity
 * would, and checks what the engine hears and what reaches disk or the chosen document. cacheFile
 * is called directly after an import, because the folder name given to startFilePicker, here
 * boards, becomes the subfolder its copies land in.
 */
package com.velvivia.filepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velvivia.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class FilePickerTest extends GameTest {

    private static final Uri DOCUMENT = Uri.parse("content://com.example.documents/document/7");

    /**
     * Starts the game, asks for an import into boards and returns the started request. It checks
     * that the request uses code 3 and that its EXTRA_INTENT is an ACTION_OPEN_DOCUMENT intent.
     */
    private ShadowActivity.IntentForResult importPicker() {
        start();
        new FilePicker().startFilePicker("boards");
        // Idles the main looper before reading the started activity, so any posted start has
        // already run.
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, picker.requestCode);
        Intent document = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        return picker;
    }

    /**
     * Does the same for an export of the file at path, which must use request code 4.
     */
    private ShadowActivity.IntentForResult exportPicker(String path) {
        start();
        new FilePicker().startFileExportPicker(path);
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, picker.requestCode);
        return picker;
    }

    @Test
    public void aPickedFileIsKeptAndPassedToTheEngine() {
        ShadowActivity.IntentForResult picker = importPicker();
        // receiveResult sends the answer through the activity's onActivityResult, just as a real
        // picker's result would arrive.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));

        assertTrue(engine().contains("FilePicked(" + DOCUMENT + ")"));
        // Besides telling the engine, the pick must leave a persisted URI permission for the
        // document.
        assertEquals(DOCUMENT, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void aCancelledOrEmptyImportTellsTheEngine() {
        ShadowActivity.IntentForResult picker = importPicker();
        // A cancel and an OK with no data both count as a cancel, so the engine hears
        // CancelFilePicker twice.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals(2, engine().stream().filter("CancelFilePicker()"::equals).count());
    }

    @Test
    public void cacheFileCopiesIntoTheSubfolder() throws Exception {
        importPicker();
        // Registers three bytes as the document's contents, so cacheFile has something to copy.
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(new byte[]{4, 5, 6}));

        // The expected path is the files dir, then TmpFilePicker, then the boards subfolder from
        // the import, then the given name.
        String path = FilePicker.cacheFile(DOCUMENT.toString(), "deck.zip");
        assertEquals(new File(activity.getFilesDir(), "TmpFilePicker/boards/deck.zip").getAbsolutePath(), path);
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(new File(path).toPath()));
        // The test expects an empty name for this URI, since no query result is registered for it.
        assertEquals("", FilePicker.getFilenameForUri(DOCUMENT.toString()));
    }

    @Test
    public void cacheFileRefusesANameThatLeavesTheFolderAndAnUnreadableUri() {
        importPicker();
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(new byte[]{4}));
        // A name with .. parts would land outside the subfolder, so cacheFile returns an empty
        // string instead of a path.
        assertEquals("", FilePicker.cacheFile(DOCUMENT.toString(), "../../escape.zip"));
        // Document 8 has no registered stream and cannot be read, so the result is empty again.
        assertEquals("", FilePicker.cacheFile("content://com.example.documents/document/8", "deck.zip"));
    }

    @Test
    public void anExportCopiesTheFileToThePlacePicked() throws Exception {
        // nanoTime keeps the temporary source's name distinct between runs.
        File source = new File(System.getProperty("java.io.tmpdir"), "export-" + System.nanoTime() + ".zip");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[]{7, 8, 9});
        }
        ShadowActivity.IntentForResult picker = exportPicker(source.getPath());
        Uri place = Uri.parse("content://com.example.documents/document/9");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever is written to the picked place collects in this buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(place, written);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(place));
        assertArrayEquals(new byte[]{7, 8, 9}, written.toByteArray());
        source.delete();
    }

    @Test
    public void aCancelledExportTellsTheEngine() {
        // The source path need not exist, because the cancel comes before any copy.
        ShadowActivity.IntentForResult picker = exportPicker("/nowhere.zip");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(engine().contains("CancelFilePicker()"));
    }
}
