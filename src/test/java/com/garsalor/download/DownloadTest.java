/*
 * Drives MainActivity under Robolectric against a local TestServer and checks the results in three
 * places: the files in a temporary output folder, the rows of the DOWNLOADS table, and the text
 * and notifications the screen shows. Each test first sets preferences through prefs(), because
 * the activity reads them when it opens, and then adds URLs either through the add dialog or
 * straight into the database. Downloads run off the main thread, so waitFor polls the database and
 * keeps idling the main looper until a row reaches the status a test expects. The server's record
 * of Range headers shows how each file was fetched.
 */
package com.garsalor.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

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
import static com.garsalor.download.AppTest.row;
import static com.garsalor.download.AppTest.rowText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a URL, downloading it in parts or in one, failing, the row actions, and the settings read
 * when the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    TestServer server;
    File folder;
    /**
     * Opened on the same application as the activities under test, so rows written here are the
     * ones MainActivity lists, and its updates can be read back here.
     */
    DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        folder = Files.createTempDirectory("out").toFile();
        // Every test writes into its own new temporary folder, so a count of folder.list() shows
        // exactly what one download left behind.
        prefs().putString("DEFAULT_OUTPUT_FOLDER", folder + "/").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each caller must commit before the activity it affects is set up, since the settings are
     * only read when the screen opens.
     */
    static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * Works the add dialog the way a user would: the menu item, then the first EditText in the
     * dialog, then the positive button; idle() runs whatever that click posted.
     */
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
        // Gives up after 1000 tries of 10 ms, about ten seconds; idling on every pass lets
        // progress posted to the main looper reach the list rows.
        for (int i = 0; i < 1000 && db.getSingleDownload(url).getStatus() != status; i++) {
            Thread.sleep(10);
            idle();
        }
        // Reached after a timeout as well, so a stuck download fails with the status it actually
        // has.
        assertEquals(status, db.getSingleDownload(url).getStatus());
        return db.getSingleDownload(url);
    }

    static int errorCode(DatabaseHandler db, String url) {
        // ERRINFO is read straight from the table; moveToFirst assumes the URL has a row, and
        // getInt fails when it has none.
        android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT ERRINFO FROM DOWNLOADS WHERE URL=?", new String[] { url });
        c.moveToFirst();
        int code = c.getInt(0);
        c.close();
        return code;
    }

    @Test
    public void rangedDownloadIsFetchedInPartsAndJoined() throws Exception {
        prefs().putBoolean("VIBRATE", false).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The %20 in the URL is decoded into the space in the saved name "a file.bin".
        add(activity, server.url("/ranged/a%20file.bin"));

        DownloadStatus done = waitFor(db, server.url("/ranged/a%20file.bin"), 4);
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(folder, "a file.bin").toPath()));
        // Only the joined file remains, with no leftover pieces of the parts.
        assertEquals(1, folder.list().length);                  // no part file is left
        assertEquals(TestServer.BODY.length, done.getTotalSize());
        assertTrue(done.getCompletedTime() > 0);
        // Only requests that carry a Range header are recorded: one probe request, then one
        // request per part.
        assertEquals(1 + MainActivity.DOWNLOAD_PARTS, server.ranges.size());   // the probe, then the parts
        // BODY is 102407 bytes, and 102407 / 1024 rounds to the 100.0 KB shown.
        assertTrue(rowText(activity, 0), rowText(activity, 0).startsWith("100%, 100.0 KB, ~"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        NotificationChannel channel = manager.getNotificationChannel(shadowOf(manager).getAllNotifications().get(0).getChannelId());
        // Follows from VIBRATE being set to false before the activity opened.
        assertFalse(channel.shouldVibrate());
        assertTrue(channel.shouldShowLights());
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
        prefs().putBoolean("SHOW_NOTIFICATIONS", false).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        add(activity, server.url("/missing.bin"));
        waitFor(db, server.url("/missing.bin"), 3);
        assertEquals(404, errorCode(db, server.url("/missing.bin")));
        // With no bytes received and no known size, the row shows 0 B of an unknown total.
        assertEquals("File not found (404), 0 B/?", rowText(activity, 0));

        // With the server stopped, connecting to its port fails, so the next download ends with
        // ERR_CONNECTION rather than an HTTP code.
        server.stop();
        add(activity, server.url("/ranged/gone.bin"));
        waitFor(db, server.url("/ranged/gone.bin"), 3);
        assertEquals(DownloadTask.ERR_CONNECTION, errorCode(db, server.url("/ranged/gone.bin")));
        // The newest row is at index 0, so this row is the failed download, not the 404 one.
        assertTrue(rowText(activity, 0), rowText(activity, 0).startsWith("No connection, "));
        // With SHOW_NOTIFICATIONS off, neither failure posts a notification.
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void emptyAndDuplicateUrlsAreRefused() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        add(activity, "");
        assertEquals("Enter the URL of a file", ShadowToast.getTextOfLatestToast());
        add(activity, server.url("/plain/c.bin"));
        add(activity, server.url("/plain/c.bin"));
        assertEquals("This URL is in the list already", ShadowToast.getTextOfLatestToast());
        // The first add, the empty one, and the duplicate leave a single row.
        assertEquals(1, activity.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        waitFor(db, server.url("/plain/c.bin"), 4);
    }

    @Test
    public void pausedDownloadResumesFromItsParts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String url = server.url("/slow/d.bin");
        activity.addDownload(url);
        // This is the list's own status object, so its chunk progress changes while the download
        // runs.
        DownloadStatus s = ((ListAdapter) activity.<RecyclerView>findViewById(R.id.recyclerView).getAdapter()).getList().get(0);
        // /slow/ sends 1 KB every 100 ms, so waiting for 4096 bytes of the first part takes a few
        // hundred ms; the loop gives up after about five seconds.
        for (int i = 0; i < 1000 && s.getChunkProgress()[0] < 4096; i++)
            Thread.sleep(5);
        assertTrue(rowText(activity, 0), rowText(activity, 0).matches("\\d+%, Downloading, .* KB/100.0 KB, ~.+"));
        // Clicking a running row pauses it; status 1 is the state the row then shows as "Paused".
        row(activity, 0).performClick();
        waitFor(db, url, 1);
        assertTrue(rowText(activity, 0), rowText(activity, 0).contains("Paused"));
        // Clearing here leaves only the requests made by the resume.
        server.ranges.clear();

        row(activity, 0).performClick();
        waitFor(db, url, 4);
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(folder, "d.bin").toPath()));
        long asked = 0;
        // The first recorded request after the resume is skipped, so only the part requests are
        // summed. Each range has inclusive ends, so "bytes=0-1023" counts 1024 bytes.
        for (String range : server.ranges.subList(1, server.ranges.size())) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            asked += Long.parseLong(bounds[1]) - Long.parseLong(bounds[0]) + 1;
        }
        // At least the 4096 bytes that already arrived must not be requested again.
        assertTrue(asked + " of " + TestServer.BODY.length, asked <= TestServer.BODY.length - 4096);
    }

    @Test
    public void removeTakesTheRowOutOfListAndDatabase() throws Exception {
        // Inserted before the activity opens, so the row comes from the database when the list
        // loads.
        db.addDownloadFile("http://h/e.bin", "e.bin", 4, folder + "/", 10, 4, true, 1, 2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        row(activity, 0).performLongClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, options.getCount());
        // Item 2 is the last of the three options, the one that removes the row.
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        idle();

        assertEquals(0, activity.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        assertNull(db.getSingleDownload("http://h/e.bin"));
    }

    @Test
    public void interruptedDownloadsRestartOnlyWithAppstartDownload() throws Exception {
        String url = server.url("/ranged/f.bin");
        // The row is stored with status 0; without APPSTART_DOWNLOAD, opening the screen only
        // turns it into status 1 and fetches nothing.
        db.addDownloadFile(url, "f.bin", 0, folder + "/", -1, 4, false, 1, -1);
        Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals(1, db.getSingleDownload(url).getStatus());

        prefs().putBoolean("APPSTART_DOWNLOAD", true).commit();
        // Resets the row to 0 so the second screen finds it interrupted again, this time with the
        // setting on.
        db.updateDownloadStatus(url, 0);
        Robolectric.setupActivity(MainActivity.class);
        waitFor(db, url, 4);
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(folder, "f.bin").toPath()));
    }

    @Test
    public void keepOnKeepsTheScreenOn() {
        // The flag is off by default and is only set once KEEPON is true.
        assertEquals(0, Robolectric.setupActivity(MainActivity.class).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs().putBoolean("KEEPON", true).commit();
        assertTrue((Robolectric.setupActivity(MainActivity.class).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
