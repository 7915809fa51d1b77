package com.garsalor.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.garsalor.download.AppTest.findFirst;
import static com.garsalor.download.AppTest.idle;
import static com.garsalor.download.AppTest.rowText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a URL, downloading it in parts or in one, and failing.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    TestServer server;
    File folder;
    DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        folder = Files.createTempDirectory("out").toFile();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_OUTPUT_FOLDER", folder + "/").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void add(MainActivity activity, String url) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Waits until the database holds the status for url.
     */
    static DownloadStatus waitFor(DatabaseHandler db, String url, int status) throws InterruptedException {
        for (int i = 0; i < 1000 && db.getSingleDownload(url).getStatus() != status; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(status, db.getSingleDownload(url).getStatus());
        return db.getSingleDownload(url);
    }

    static int errorCode(DatabaseHandler db, String url) {
        android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT ERRINFO FROM DOWNLOADS WHERE URL=?", new String[] { url });
        c.moveToFirst();
        int code = c.getInt(0);
        c.close();
        return code;
    }

    @Test
    public void rangedDownloadIsFetchedInPartsAndJoined() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        add(activity, server.url("/ranged/a%20file.bin"));

        DownloadStatus done = waitFor(db, server.url("/ranged/a%20file.bin"), 4);
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(folder, "a file.bin").toPath()));
        assertEquals(1, folder.list().length);                  // no part file is left
        assertEquals(TestServer.BODY.length, done.getTotalSize());
        assertTrue(done.getCompletedTime() > 0);
        assertEquals(1 + MainActivity.DOWNLOAD_PARTS, server.ranges.size());   // the probe, then the parts
        assertTrue(rowText(activity, 0), rowText(activity, 0).startsWith("100%, 100.0 KB, ~"));
        assertEquals(1, shadowOf(activity.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void unrangedDownloadComesOutWhole() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        add(activity, server.url("/plain/b.bin"));

        waitFor(db, server.url("/plain/b.bin"), 4);
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(folder, "b.bin").toPath()));
        assertEquals(1, folder.list().length);
    }

    @Test
    public void httpErrorsAndUnreachableHostsFail() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SHOW_NOTIFICATIONS", false).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        add(activity, server.url("/missing.bin"));
        waitFor(db, server.url("/missing.bin"), 3);
        assertEquals(404, errorCode(db, server.url("/missing.bin")));
        assertEquals("File not found (404), 0 B/?", rowText(activity, 0));

        server.stop();
        add(activity, server.url("/ranged/gone.bin"));
        waitFor(db, server.url("/ranged/gone.bin"), 3);
        assertEquals(DownloadTask.ERR_CONNECTION, errorCode(db, server.url("/ranged/gone.bin")));
        assertTrue(rowText(activity, 0), rowText(activity, 0).startsWith("No connection, "));
        assertEquals(0, shadowOf(activity.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void emptyAndDuplicateUrlsAreRefused() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        add(activity, "");
        assertEquals("Enter the URL of a file", ShadowToast.getTextOfLatestToast());
        add(activity, server.url("/plain/c.bin"));
        add(activity, server.url("/plain/c.bin"));
        assertEquals("This URL is in the list already", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.<android.support.v7.widget.RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        waitFor(db, server.url("/plain/c.bin"), 4);
    }
}
