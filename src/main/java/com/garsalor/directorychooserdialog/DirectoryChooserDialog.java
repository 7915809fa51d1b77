/*
 * Shows a dialog for walking the folder tree and picking one folder. chooseDirectory builds the
 * layout once. After that, enter() is the one place that moves the shared dir field, rewrites the
 * title and refills subdirs, the list the ArrayAdapter reads directly. List clicks, the ".." entry
 * and a newly made folder all go through enter(). dir is read again only when OK is pressed, so
 * the listener gets the folder that was entered last. setNewFolderEnabled must be called before
 * chooseDirectory, because the button is added only while the layout is built.
 */
package com.garsalor.directorychooserdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog that browses folders: a click on a folder enters it, ".." goes up, "New folder" (when
 * enabled) makes one in the current folder and enters it, and OK hands the current folder to the
 * listener.
 */
public class DirectoryChooserDialog {

    /**
     * Placed first in the list by enter() and matched by value in the item click handler.
     */
    private static final String UP = "..";

    private Context context;
    private ChosenDirectoryListener listener;
    private boolean newFolderEnabled = true;
    /**
     * The folder on screen. chooseDirectory sets its start value, enter() changes it, and the OK
     * button and the new-folder handler both read it when clicked.
     */
    private File dir;
    /**
     * The adapter is built on this very list and enter() changes it in place. Replacing it with a
     * new list would leave the adapter showing the old entries.
     */
    private List<String> subdirs = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter;
    private TextView titleView;

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setNewFolderEnabled(boolean enabled) {
        newFolderEnabled = enabled;
    }

    /**
     * Opens the dialog on dirPath, or on the external storage when dirPath is "" or not a folder.
     */
    public void chooseDirectory(String dirPath) {
        dir = new File(dirPath);
        // Falls back to external storage for an empty path or for any path that does not exist or
        // is a plain file.
        if(dirPath.equals("") || !dir.isDirectory())
            dir = Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setPadding(32, 16, 32, 16);
        layout.addView(titleView);
        // newFolderEnabled is read only here, so changing it after the dialog is built has no
        // effect.
        if(newFolderEnabled) {
            Button newFolderButton = new Button(context);
            newFolderButton.setText("New folder");
            newFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askNewFolder();
                }
            });
            layout.addView(newFolderButton);
        }
        ListView listView = new ListView(context);
        listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, subdirs);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = subdirs.get(position);
                // enter() adds ".." only when a parent exists, so getParentFile() is not null
                // here.
                enter(name.equals(UP) ? dir.getParentFile() : new File(dir, name));
            }
        });
        layout.addView(listView);
        // Must come after listAdapter and titleView are created, since enter() uses both.
        enter(dir);

        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChosenDir(dir.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * For example, entering /a that holds folders b and A and a file c.txt gives ["..", "A", "b"].
     * String sort is case-sensitive, so uppercase comes first. listFiles() returns null for a
     * folder that can't be read, which leaves only "..".
     */
    private void enter(File folder) {
        dir = folder;
        titleView.setText(dir.getAbsolutePath());
        subdirs.clear();
        File[] files = dir.listFiles();
        if(files != null) {
            for(File f : files) {
                if(f.isDirectory())
                    subdirs.add(f.getName());
            }
        }
        // Sorting happens before ".." is inserted so that ".." stays at index 0.
        Collections.sort(subdirs);
        if(dir.getParentFile() != null)
            subdirs.add(0, UP);
        listAdapter.notifyDataSetChanged();
    }

    private void askNewFolder() {
        final EditText nameText = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("New folder")
                .setView(nameText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mkdir() fails if the name already exists or the parent is missing. The
                        // name dialog then closes and the view stays on the same folder.
                        File folder = new File(dir, nameText.getText().toString());
                        if(folder.mkdir())
                            enter(folder);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
