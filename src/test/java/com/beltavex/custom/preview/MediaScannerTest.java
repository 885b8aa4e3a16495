/*
 * Checks under Robolectric how MediaScanner.scanMedia files a path. JPEG and MP4 files are
 * expected as inserts into the MediaStore image and video tables, marked pending and then updated.
 * Other files are expected to go through MediaScannerConnection and a scan-file broadcast, and a
 * missing file is reported to the callback with code 500 and no insert. Each test creates real
 * empty files in the app's external files directory, and the callback appends "code message"
 * strings to a shared list that the assertions compare.
 */
package com.beltavex.custom.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Test
    public void picturesAndVideosGoIntoTheirMediaStoreTablesAndLeavePending() throws IOException {
        // The upper-case extension is still expected to map to image/jpeg, as assertInserted
        // checks below.
        File photo = file("photo.JPG");
        File clip = file("clip.mp4");
        MediaScanner.scanMedia(app, photo, this::record);
        MediaScanner.scanMedia(app, clip, this::record);

        // Both callbacks have already run by this point, in call order, each with 200 and the
        // file's absolute path.
        assertEquals(List.of("200 " + photo.getAbsolutePath(), "200 " + clip.getAbsolutePath()), results);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertInserted(inserts.get(0), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/jpeg");
        assertInserted(inserts.get(1), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4");
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        // There are four updates in total across the two files, and the last of them must clear
        // IS_PENDING to 0 after the inserts set it to 1.
        assertEquals(4, updates.size());
        assertEquals(0, (int) updates.get(3).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void otherFilesGoToTheMediaScannerAndItsBroadcast() throws IOException {
        File notes = file("notes.txt");
        MediaScanner.scanMedia(app, notes, this::record);

        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(notes.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("text/plain"));
        // Only the first broadcast is inspected, and it must carry the file URI of notes.txt.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(notes), scan.getData());
    }

    @Test
    public void aMissingFileAnswers500() {
        // The file is never created, so the scan must fail before it touches the content resolver.
        MediaScanner.scanMedia(app, new File(app.getFilesDir(), "gone.jpg"), this::record);
        assertEquals(List.of("500 file not exists"), results);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    private void record(int code, String msg) {
        results.add(code + " " + msg);
    }

    private File file(String name) throws IOException {
        // createNewFile returns false if the file already exists, so the assertion also catches a
        // name used twice in one test.
        File file = new File(app.getExternalFilesDir(null), name);
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Checks the table URI and the four columns each insert is expected to carry, with IS_PENDING
     * at 1 while the row is being written.
     */
    private static void assertInserted(ShadowContentResolver.InsertStatement insert, Uri table, File file, String mimeType) {
        assertEquals(table, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(file.getName(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(mimeType, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }
}
