package com.garsalor.download;

import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.garsalor.download.AppTest.idle;
import static com.garsalor.download.AppTest.row;
import static com.garsalor.download.AppTest.rowText;
import static com.garsalor.download.DownloadTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Pause, resume and remove on a row, and the settings read when the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {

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

    @Test
    public void pausedDownloadResumesFromItsParts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String url = server.url("/slow/d.bin");
        activity.addDownload(url);
        DownloadStatus s = ((ListAdapter) activity.<RecyclerView>findViewById(R.id.recyclerView).getAdapter()).getList().get(0);
        for (int i = 0; i < 1000 && s.getChunkStatus()[0] < 4096; i++)
            Thread.sleep(5);
        row(activity, 0).performClick();
        waitFor(db, url, 1);
        assertTrue(rowText(activity, 0), rowText(activity, 0).contains("Paused"));
        server.ranges.clear();

        row(activity, 0).performClick();
        waitFor(db, url, 4);
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(folder, "d.bin").toPath()));
        long asked = 0;
        for (String range : server.ranges.subList(1, server.ranges.size())) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            asked += Long.parseLong(bounds[1]) - Long.parseLong(bounds[0]) + 1;
        }
        assertTrue(asked + " of " + TestServer.BODY.length, asked <= TestServer.BODY.length - 4096);
    }

    @Test
    public void removeTakesTheRowOutOfListAndDatabase() throws Exception {
        db.addDownloadFile("http://h/e.bin", "e.bin", 4, folder + "/", 10, 4, true, 1, 2);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        row(activity, 0).performLongClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, options.getCount());
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        idle();

        assertEquals(0, activity.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        assertNull(db.getSingleDownload("http://h/e.bin"));
    }

    @Test
    public void interruptedDownloadsRestartOnlyWithAppstartDownload() throws Exception {
        String url = server.url("/ranged/f.bin");
        db.addDownloadFile(url, "f.bin", 0, folder + "/", -1, 4, false, 1, -1);
        Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals(1, db.getSingleDownload(url).getStatus());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("APPSTART_DOWNLOAD", true).commit();
        db.updateDownloadStatus(url, 0);
        Robolectric.setupActivity(MainActivity.class);
        waitFor(db, url, 4);
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(folder, "f.bin").toPath()));
    }

    @Test
    public void keepOnKeepsTheScreenOn() {
        assertEquals(0, Robolectric.setupActivity(MainActivity.class).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("KEEPON", true).commit();
        assertTrue((Robolectric.setupActivity(MainActivity.class).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
