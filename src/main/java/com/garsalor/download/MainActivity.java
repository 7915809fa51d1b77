/*
 * Hosts the list of downloads and drives their lifecycle. onCreate loads the stored downloads into
 * the adapter. It wires a tap to resume-or-pause and a long tap to an options menu, and it
 * restarts or marks paused any download left running. Each started download gets a DownloadTask,
 * kept in tasks by URL. The task reports through update(), which moves to the UI thread to store
 * the download, refresh its row and post a notification on completion or failure. The status codes
 * are -1 processing, 0 downloading, 1 paused, 2 joining, 3 failed and 4 completed.
 */
package com.garsalor.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of downloads. Each running download has a DownloadTask, which hands every change to
 * update() for the row and the database.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Parts a download is fetched in when the server takes byte ranges.
     */
    public static final int DOWNLOAD_PARTS = 4;
    /**
     * notifyEnd appends the three sound, light and vibration flags to this prefix to build a
     * channel id.
     */
    private static final String CHANNEL = "downloads";

    private SharedPreferences sp;
    private DatabaseHandler db;
    private ListAdapter adapter;
    /**
     * The latest task for each URL. A finished task stays here until start() replaces it or
     * remove() drops it, which lets start() chain a new task onto it.
     */
    private Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // KEEPON keeps the screen on while this activity is shown.
        if(sp.getBoolean("KEEPON", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        db = new DatabaseHandler(this);
        List<DownloadStatus> downloads = db.getDownloadsAll();
        if(downloads == null)
            downloads = new ArrayList<DownloadStatus>();
        adapter = new ListAdapter(downloads, this, true, DOWNLOAD_PARTS);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        adapter.SetOnItemClickListener(new ListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DownloadStatus s = adapter.getList().get(position);
                // resume() returns false unless the download is paused or failed. pause() then
                // ignores anything that is not processing or downloading, so tapping a joining or
                // completed row does nothing.
                if(!resume(s))
                    pause(s);
            }
        });
        adapter.SetOnLongItemClickListener(new ListAdapter.OnLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                showOptions(position);
            }
        });

        // Downloads stored as processing or downloading were running when the app closed.
        for(DownloadStatus s : downloads)
        {
            if(s.getStatus() == -1 || s.getStatus() == 0)
            {
                // APPSTART_DOWNLOAD restarts the download at once. Otherwise it is marked paused
                // both in memory and in the database, so a tap resumes it. tasks is still empty
                // here, so the new task has no previous one to wait for.
                if(sp.getBoolean("APPSTART_DOWNLOAD", false))
                    start(s);
                else
                {
                    s.setStatus(1);
                    db.updateDownloadStatus(s.getURL(), 1);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                showAddDialog();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddDialog() {
        final EditText urlText = new EditText(this);
        urlText.setHint(R.string.url_hint);
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
                .setTitle(R.string.add)
                .setView(urlText)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addDownload(urlText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Refuses an empty URL, one with no file name and one already in the list; else stores the
     * download, puts it at the top and starts it.
     */
    void addDownload(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        if(fileName == null) {
            Toast.makeText(this, R.string.empty_url, Toast.LENGTH_SHORT).show();
            return;
        }
        // Duplicates are found by URL in the database, so the same file name from two URLs is
        // allowed.
        if(db.getSingleDownload(url) != null) {
            Toast.makeText(this, R.string.already_added, Toast.LENGTH_SHORT).show();
            return;
        }
        // The fallback folder ends with "/" and DownloadTask joins file names onto it.
        String folder = sp.getString("DEFAULT_OUTPUT_FOLDER",
                Environment.getExternalStorageDirectory() + "/" + getString(R.string.base_output_folder) + "/");
        // The result is ignored. A folder that already exists leaves mkdirs() returning false,
        // which is harmless.
        new File(folder).mkdirs();

        DownloadStatus s = new DownloadStatus(url, fileName, -1, DOWNLOAD_PARTS, false, System.currentTimeMillis());
        s.setDownloadLocation(folder);
        db.addDownloadFile(url, fileName, -1, folder, -1, DOWNLOAD_PARTS, false, s.getAddedTime(), -1);
        // Index 0 puts the new download at the top of the list.
        adapter.add(s, 0);
        start(s);
    }

    /**
     * The new task waits for the download's previous one, so that its part files are left alone.
     */
    private void start(DownloadStatus s) {
        // The previous task, or null for the first start. The new task's run() joins it before
        // touching the part files.
        DownloadTask task = new DownloadTask(this, s, tasks.get(s.getURL()));
        tasks.put(s.getURL(), task);
        task.start();
    }

    /**
     * Pauses a download that is processing or downloading.
     */
    private void pause(DownloadStatus s) {
        if(s.getStatus() != -1 && s.getStatus() != 0)
            return;
        // This only raises the task's flag. The task's end() skips a paused download, so the
        // paused status is stored here instead.
        tasks.get(s.getURL()).pause();
        s.setStatus(1);
        db.updateDownloadStatus(s.getURL(), 1);
        adapter.notifyItemChanged(adapter.getList().indexOf(s));
    }

    /**
     * Resumes a paused or failed download; false for any other.
     */
    private boolean resume(DownloadStatus s) {
        // A new task is started each time. A ranged part goes on from its part file's length, so
        // work already fetched is kept.
        if(s.getStatus() != 1 && s.getStatus() != 3)
            return false;
        start(s);
        return true;
    }

    private void showOptions(final int position) {
        final DownloadStatus s = adapter.getList().get(position);
        String[] options = getResources().getStringArray(R.array.options);
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog))
                .setTitle(Utils.improveTitleString(s.getFileName()))
                .setAdapter(new CustomDialogAdapter(this, R.layout.dialogoption, options),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into R.array.options: 0 pauses, 1 resumes and
                                // 2 removes.
                                if(which == 0)
                                    pause(s);
                                else if(which == 1)
                                    resume(s);
                                else if(which == 2)
                                    remove(s);
                            }
                        })
                .show();
    }

    private void remove(DownloadStatus s) {
        // The task is removed from the map first, so a later start() of the same URL does not wait
        // on it.
        DownloadTask task = tasks.remove(s.getURL());
        if(task != null)
            task.pause();
        // Only the part files are deleted. A finished final file stays on disk.
        for(int i = 0; i < s.getDOWNLOAD_PARTS(); i++)
            DownloadTask.partFile(s, i).delete();
        db.removeDownload(s.getURL());
        adapter.remove(adapter.getList().indexOf(s));
    }

    /**
     * Called by a DownloadTask from its own thread: refreshes the row, and stores the download
     * when store is set, on the UI thread. A download that ended gets its notification.
     */
    void update(final DownloadStatus s, final boolean store) {
        // The status is read on the task's thread before posting. That way the notification
        // matches the state at the time of the call even if the task moves on before the runnable
        // runs.
        final int status = s.getStatus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(store)
                    db.updateDownloadFile(s.getURL(), s);
                int position = adapter.getList().indexOf(s);
                // The position is -1 when the row was removed before this runnable ran.
                if(position >= 0)
                    adapter.notifyItemChanged(position);
                if(status == 3 || status == 4)
                    notifyEnd(s, status);
            }
        });
    }

    /**
     * VIBRATE, PLAYSOUNDS and SHOWLIGHTS belong to the notification channel, so each combination
     * of them has its own.
     */
    private void notifyEnd(DownloadStatus s, int status) {
        if(!sp.getBoolean("SHOW_NOTIFICATIONS", true))
            return;
        boolean vibrate = sp.getBoolean("VIBRATE", true);
        boolean sound = sp.getBoolean("PLAYSOUNDS", true);
        boolean lights = sp.getBoolean("SHOWLIGHTS", true);
        // For example, vibrate on, sound on and lights off give the id "downloadstruetruefalse".
        // Channel settings are fixed once a channel is created, so each combination needs its own
        // id.
        NotificationChannel channel = new NotificationChannel(CHANNEL + vibrate + sound + lights,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(vibrate);
        channel.enableLights(lights);
        // A null sound makes the channel silent.
        if(!sound)
            channel.setSound(null, null);
        String text = status == 4 ? getString(R.string.status_completed) : Utils.errCodeToString(s.getErrorCode(), this);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        // The id comes from the URL's hash, so a later end of the same download replaces its
        // notification rather than adding a second one.
        manager.notify(s.getURL().hashCode(), new NotificationCompat.Builder(this, channel.getId())
                .setSmallIcon(status == 4 ? R.drawable.ic_check_circle_24dp : R.drawable.ic_error_24dp)
                .setContentTitle(Utils.improveTitleString(s.getFileName()))
                .setContentText(text)
                .build());
    }
}
