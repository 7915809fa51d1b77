/*
 * Shows the app's preference screen and tells the user when a change needs a restart.
 * Settings.onCreate snapshots eight stored values before hosting PrefsFragment; when Back is
 * pressed it rereads them, shows "saved" and "restart" toasts if any differs, and finishes.
 * PrefsFragment reads the same default SharedPreferences through the host's appContext, shows the
 * current output folder and version, and lets the user pick a folder with DirectoryChooserDialog.
 * Turning external output on and picking a volume stores the old folder under PREV_OUTPUT_FOLDER
 * and writes an Android/data path on that volume; turning it off writes the stored folder back.
 */
package com.garsalor.download;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;

import java.io.File;

public class Settings extends AppCompatActivity{

    private SharedPreferences sp;
    private Context appContext;
    /**
     * Set once any value differs and never cleared; the activity finishes right after the check.
     */
    private Boolean hasModifiedSettings = false;


    /**
     * Values at activity start; the f-prefixed fields below hold the same keys reread on Back,
     * each with the same default so an absent key never looks changed.
     */
    private Boolean iVibrate;
    private Boolean iPlaySounds;
    private Boolean iLights;
    private String iCustomOutput;
    private Boolean iExternalOutput;
    private Boolean iKeepOn;
    private Boolean iStartImmediately;
    private Boolean iShowNotifications;

    private Boolean fVibrate;
    private Boolean fPlaySounds;
    private Boolean fLights;
    private String fCustomOutput;
    private Boolean fExternalOutput;
    private Boolean fKeepOn;
    private Boolean fStartImmediately;
    private Boolean fShowNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Set before super.onCreate, which recreates a saved PrefsFragment that reads it.
        appContext = getApplicationContext();
        super.onCreate(savedInstanceState);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        PrefsFragment mPrefsFragment = new PrefsFragment();
        transaction.replace(android.R.id.content, mPrefsFragment);
        transaction.commit();

        iVibrate = sp.getBoolean("VIBRATE", true);
        iPlaySounds = sp.getBoolean("PLAYSOUNDS", true);
        iLights = sp.getBoolean("SHOWLIGHTS", true);
        iCustomOutput = sp.getString("DEFAULT_OUTPUT_FOLDER",
                "/sdcard/" + getString(R.string.base_output_folder));
        iExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);
        iKeepOn = sp.getBoolean("KEEPON", false);
        iStartImmediately = sp.getBoolean("APPSTART_DOWNLOAD", false);
        iShowNotifications = sp.getBoolean("SHOW_NOTIFICATIONS", true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Back key runs the comparison; the Up button in onOptionsItemSelected finishes
        // without it, so no toast appears there.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fVibrate = sp.getBoolean("VIBRATE", true);
            fPlaySounds = sp.getBoolean("PLAYSOUNDS", true);
            fLights = sp.getBoolean("SHOWLIGHTS", true);
            fCustomOutput = sp.getString("DEFAULT_OUTPUT_FOLDER", "/sdcard/" + getString(R.string.base_output_folder));
            fKeepOn = sp.getBoolean("KEEPON", false);
            fStartImmediately = sp.getBoolean("APPSTART_DOWNLOAD", false);
            fShowNotifications = sp.getBoolean("SHOW_NOTIFICATIONS", true);
            fExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);

            // != compares Boolean references; it works because getBoolean's result is autoboxed
            // through Boolean.valueOf, which returns one of two shared instances.
            if(fVibrate != iVibrate)
                hasModifiedSettings = true;

            if(fPlaySounds != iPlaySounds)
                hasModifiedSettings = true;

            if(fLights != iLights)
                hasModifiedSettings = true;

            // The folder is a String, so it needs equals rather than identity.
            if(!fCustomOutput.equals(iCustomOutput))
                hasModifiedSettings = true;

            if(fKeepOn != iKeepOn)
                hasModifiedSettings = true;

            if(fStartImmediately != iStartImmediately)
                hasModifiedSettings = true;

            if(fShowNotifications != iShowNotifications)
                hasModifiedSettings = true;

            if(fExternalOutput != iExternalOutput)
                hasModifiedSettings = true;


            // Uses the application context because this activity finishes just after showing the
            // toasts.
            if(hasModifiedSettings) {
                Toast.makeText(appContext, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
                Toast.makeText(appContext, getString(R.string.settings_restart), Toast.LENGTH_LONG).show();
            }

            finish();
            // Returning true consumes the key, so the default Back handling in super is not run;
            // finish() already closes the screen.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Reports RESULT_CANCELED to a caller that started this screen for a result.
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so the framework can recreate it; it casts getActivity() to Settings to reach
     * appContext, so it works only when hosted by Settings.
     */
    public static class PrefsFragment extends PreferenceFragment {

        /**
         * Start folder handed to the chooser; reset after each choice.
         */
        private String selectedPath = "";
        private Preference cCurrentFolder;
        private Preference cCurrentVersion;
        private Preference cFolderButton;
        private CheckBoxPreference externalOutputCheckBox;
        private SharedPreferences sp;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sp = PreferenceManager.getDefaultSharedPreferences(((Settings)getActivity()).appContext);

            // Load the preferences from XML
            addPreferencesFromResource(R.xml.preferences);

            cCurrentFolder = findPreference("CURRENT_FOLDER");
            // With no folder stored, the summary shows a default built from
            // Environment.getExternalStorageDirectory() with a trailing "/".
            cCurrentFolder.setSummary(sp.getString("DEFAULT_OUTPUT_FOLDER",
                    Environment.getExternalStorageDirectory() + "/" + getString(R.string.base_output_folder) +"/"));

            cCurrentVersion = findPreference("CURRENT_VERSION");
            // Summary reads v.<version> "<codename>" ~ <release date>, all taken from string
            // resources.
            cCurrentVersion.setSummary("v." +
                    getString(R.string.app_version) +
                    " \"" + getString(R.string.app_codename) + "\" ~ " +
                    getString(R.string.app_rel_date));


            cFolderButton = findPreference("OUTPUT_FOLDER");
            cFolderButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(getActivity(), new DirectoryChooserDialog.ChosenDirectoryListener() {
                        @Override
                        public void onChosenDir(final String chosenDir) {
                            selectedPath = chosenDir;

                            // A path starting with "//" loses one slash, e.g. "//storage/x"
                            // becomes "/storage/x".
                            if(selectedPath.startsWith("//"))
                                selectedPath = selectedPath.substring(1);

                            Log.d("CICCIOSAURO", "selected path: " + selectedPath);

                            Toast.makeText(getActivity(),
                                    ((Settings)getActivity()).appContext.getString(R.string.chosen_directory) + ": " + selectedPath + "/",
                                    Toast.LENGTH_LONG).show();

                            SharedPreferences.Editor editor = sp.edit();
                            // A "/" is appended before saving, and commit() writes synchronously,
                            // so the getString a few lines on already sees the new folder.
                            editor.putString("DEFAULT_OUTPUT_FOLDER", selectedPath+"/");
                            editor.commit();

                            selectedPath = "";
                            cCurrentFolder.setSummary(sp.getString("DEFAULT_OUTPUT_FOLDER",
                                    Environment.getExternalStorageDirectory() + "/" + getString(R.string.base_output_folder) +"/"));

                        }
                    });
                    directoryChooserDialog.setNewFolderEnabled(true);
                    directoryChooserDialog.chooseDirectory(selectedPath);

                    return true;
                }
            });



            externalOutputCheckBox = (CheckBoxPreference) findPreference("OUTPUT_EXTERNAL_FOLDER");
            // With the key absent this default of true disables the folder button, while the
            // activity reads the same key with a default of false.
            if(sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", true))
                cFolderButton.setEnabled(false);
            else
                cFolderButton.setEnabled(true);

            // Runs before the new value is stored; returning true lets the CheckBoxPreference
            // persist it.
            Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the checkbox's new state, compared through its text.
                    if(newValue.toString().equals("true")) {
                        cFolderButton.setEnabled(false);
                        // The folder button stays off while external output is on; the dialog's
                        // cancel button turns both back.
                        showExternalSDDialog();

                    } else {
                        // Restores the folder saved when external output was turned on. If none
                        // was saved since, the current folder stays.
                        String prevFolder = sp.getString("PREV_OUTPUT_FOLDER", sp.getString("DEFAULT_OUTPUT_FOLDER", null));
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("DEFAULT_OUTPUT_FOLDER",prevFolder);
                        editor.remove("PREV_OUTPUT_FOLDER");
                        editor.commit();
                        cFolderButton.setEnabled(true);
                    }
                    return true;
                }
            };
            externalOutputCheckBox.setOnPreferenceChangeListener(changeListener);

        }

        /**
         * Asks the user to pick the external storage root. The choice gets Android/data/, the
         * package string and "/" appended, the old folder is kept under PREV_OUTPUT_FOLDER for the
         * off branch of the change listener, and the summary is updated. Cancel unchecks the box
         * and re-enables the folder button.
         */
        private void showExternalSDDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.Dialog));
            builder.setTitle(getString(R.string.select_extsd_title))
                    .setMessage(Html.fromHtml(getString(R.string.select_extsd_message)))
                    .setPositiveButton(getString(R.string.select_extsd_action),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(getActivity(), new DirectoryChooserDialog.ChosenDirectoryListener() {
                                        @Override
                                        public void onChosenDir(final String chosenDir) {
                                            selectedPath = chosenDir;
                                            // Read before the new folder is written, so
                                            // PREV_OUTPUT_FOLDER gets the value in force before
                                            // this choice.
                                            String prevFolder = sp.getString("DEFAULT_OUTPUT_FOLDER",
                                                    "/sdcard/" + getString(R.string.base_output_folder));

                                            // A choice of "/storage/sd" gives
                                            // "/storage/sd/Android/data/" followed by the package
                                            // string and "/".
                                            String finalChosenDir = selectedPath + "/Android/data/" + getString(R.string.app_package_string) + "/";
                                            Toast.makeText(getActivity(),
                                                    ((Settings)getActivity()).appContext.getString(R.string.chosen_directory) + ": " + finalChosenDir,
                                                    Toast.LENGTH_LONG).show();

                                            // File.mkdir creates only the last directory and needs
                                            // its parents to exist; a shell mkdir is run through
                                            // Utils.execCMD as well, and the folder is saved
                                            // whatever either returns.
                                            File f = new File(finalChosenDir);
                                            f.mkdir();
                                            Utils.execCMD("mkdir " + finalChosenDir);


                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("DEFAULT_OUTPUT_FOLDER", finalChosenDir);
                                            editor.putString("PREV_OUTPUT_FOLDER", prevFolder);
                                            editor.commit();
                                            cCurrentFolder.setSummary(finalChosenDir);

                                            selectedPath = "";

                                        }
                                    });
                                    directoryChooserDialog.setNewFolderEnabled(true);
                                    directoryChooserDialog.chooseDirectory(selectedPath);
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // setChecked also stores the new value, leaving the box and
                                    // the folder button in the off state.
                                    externalOutputCheckBox.setChecked(false);
                                    cFolderButton.setEnabled(true);
                                }
                            });
            builder.show();
        }
    }

}
