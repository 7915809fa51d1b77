/*
 * Robolectric tests that drive the real activities and dialogs on the main looper. The helpers
 * idle the looper before looking up views, because RecyclerView binds rows and dialogs post their
 * work. The tests cover the splash screen handing over to MainActivity, the rows for stored
 * downloads, the toasts on leaving Settings, both folder preferences, and a full walk through
 * DirectoryChooserDialog.
 */
package com.garsalor.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, the list of stored downloads, Settings and the folder chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Runs everything posted to the main looper, so clicks, dialog callbacks and row binding
     * finish before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(MainActivity activity, int position) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null until the row is bound, which is why
        // idle() runs first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.tDescription)).getText().toString();
    }

    @Test
    public void splashOpensMainWhenTheAdFails() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        idle();
        // Expects MainActivity to be the next activity started and the splash to be finishing.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedDownloadsShowWithTheirStatus() {
        // With an empty database the list starts with no rows.
        assertEquals(0, ((RecyclerView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.recyclerView))
                .getAdapter().getItemCount());

        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // A completed download (status 4) of 1536 bytes.
        db.addDownloadFile("http://h/done.zip", "done.zip", 4, "/tmp/", 1536, 4, true, 1, 2);
        db.addDownloadFile("http://h/bad%20file.zip", "bad%20file.zip", 3, "/tmp/", -1, 4, false, 1, -1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("done.zip", ((TextView) row(activity, 0).findViewById(R.id.tName)).getText().toString());
        // 1536 / 1024 = 1.5, so the size reads "1.5 KB". Only the prefix is checked, since the
        // text goes on after "~".
        assertTrue(rowText(activity, 0), rowText(activity, 0).startsWith("100%, 1.5 KB, ~"));
        assertEquals(R.drawable.ic_check_circle_24dp,
                shadowOf(((ImageView) row(activity, 0).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        // improveTitleString decodes the stored "%20", so the title reads "bad file.zip".
        assertEquals("bad file.zip", ((TextView) row(activity, 1).findViewById(R.id.tName)).getText().toString());
        // A size of -1 is not yet known and is shown as "?".
        assertEquals("Error, 0 B/?", rowText(activity, 1));
        assertEquals(R.drawable.ic_error_24dp,
                shadowOf(((ImageView) row(activity, 1).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsBackShowsToastsOnlyAfterAChange() {
        ActivityController<Settings> unchanged = Robolectric.buildActivity(Settings.class).setup();
        unchanged.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Going back with nothing changed shows no toast but still finishes the activity.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(unchanged.get().isFinishing());

        Settings settings = Robolectric.buildActivity(Settings.class).setup().recreate().get();
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("KEEPON", true).commit();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After the KEEPON change, going back shows two toasts.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void folderPickedInTheChooserIsStored() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference folderButton = fragment.findPreference("OUTPUT_FOLDER");
        assertTrue(folderButton.isEnabled());
        // Calls the click listener directly to open the folder chooser.
        folderButton.getOnPreferenceClickListener().onPreferenceClick(folderButton);

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // OK is pressed without moving, so the chooser's start folder is what gets stored, with a
        // trailing "/".
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String chosen = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(chosen, sp.getString("DEFAULT_OUTPUT_FOLDER", null));
        // The chosen folder must also appear as the CURRENT_FOLDER summary.
        assertEquals(chosen, fragment.findPreference("CURRENT_FOLDER").getSummary().toString());
    }

    @Test
    public void externalSdStoresTheAppFolderAndUncheckingRestoresThePrevious() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference checkBox = fragment.findPreference("OUTPUT_EXTERNAL_FOLDER");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
        sp.edit().putString("DEFAULT_OUTPUT_FOLDER", "/previous/").commit();

        // Checking the box opens a support AlertDialog, and confirming it opens a framework
        // AlertDialog, which is why two different lookups and casts follow.
        checkBox.getOnPreferenceChangeListener().onPreferenceChange(checkBox, true);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stored folder becomes the app's own folder under external storage.
        assertEquals(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.garsalor.download/",
                sp.getString("DEFAULT_OUTPUT_FOLDER", null));

        checkBox.getOnPreferenceChangeListener().onPreferenceChange(checkBox, false);
        // Unchecking the box restores the folder that was stored before it was checked.
        assertEquals("/previous/", sp.getString("DEFAULT_OUTPUT_FOLDER", null));
    }

    @Test
    public void chooserEntersGoesUpMakesAFolderAndHandsItOn() throws Exception {
        // A fresh temporary folder with one subfolder, so the list holds exactly ".." and "music".
        File start = Files.createTempDirectory("chooser").toFile();
        new File(start, "music").mkdir();
        final String[] chosen = new String[1];
        DirectoryChooserDialog chooser = new DirectoryChooserDialog(Robolectric.setupActivity(MainActivity.class),
                new DirectoryChooserDialog.ChosenDirectoryListener() {
                    @Override
                    public void onChosenDir(String chosenDir) {
                        chosen[0] = chosenDir;
                    }
                });
        chooser.setNewFolderEnabled(true);
        chooser.chooseDirectory(start.getAbsolutePath());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = findFirst(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(2, folders.getAdapter().getCount());      // ".." and "music"
        // Index 1 enters "music". Index 0 in music's list is "..", which goes back to start.
        shadowOf(folders).performItemClick(1);
        shadowOf(folders).performItemClick(0);

        // Relies on the new-folder button being the first Button found in the dialog's view tree.
        findFirst(dialog.getWindow().getDecorView(), Button.class).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        findFirst(nameDialog.getWindow().getDecorView(), EditText.class).setText("new");
        // Creates start/new and enters it, so dir now points there.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK hands the current folder, start/new, to the listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(new File(start, "new").getAbsolutePath(), chosen[0]);
        assertTrue(new File(chosen[0]).isDirectory());
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, or null if
     * there is none.
     */
    static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findFirst(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
