/*
 * Shows a pick-a-file dialog that starts at the external storage root and lists subdirectories
 * plus non-hidden files with a supported extension. Tapping a directory or the "Up" entry changes
 * path and dirStack, reloads fileList and rebuilds the dialog. Tapping a file ends the activity
 * with RESULT_OK and the file's absolute path in the "result" extra. Back cancels with
 * RESULT_CANCELED. Each navigation step clears fileList, calls loadFileList, and then calls
 * removeDialog before showDialog, so that onCreateDialog builds a new dialog around the new
 * adapter.
 */
package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.util.Statics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileExplore extends Activity {

    /**
     * Name of the last tapped entry, relative to path.
     */
    private String chosenFile;
    ListAdapter adapter;
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Names of the directories entered, in order. On "Up", the last name is popped and used to
     * trim path.
     */
    ArrayList<String> dirStack = new ArrayList<>();

    /**
     * True only at the starting directory. While it is false, loadFileList puts an "Up" entry at
     * position 0.
     */
    private Boolean firstLvl = true;

    /**
     * Backs the adapter. An index here equals the dialog row position, which the click listener
     * and getView rely on.
     */
    private Item[] fileList = new Item[0];

    private File path = new File(Environment.getExternalStorageDirectory() + "");

    /**
     * Pairs a name with a drawable resource. toString returns the name, which is the text
     * ArrayAdapter shows.
     */
    private class Item {
        public String file;
        public int icon;

        public Item(String file, Integer icon) {
            this.file = file;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return file;
        }
    }

    private final int DIALOG_LOAD_FILE = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list and adapter must exist before showDialog, because onCreateDialog hands the
        // adapter to the builder.
        loadFileList();
        showDialog(DIALOG_LOAD_FILE);

        log.debug(path.getAbsolutePath());
    }

    private void loadFileList() {
        try {
            // Tries to create the current directory so that it can be listed. A refusal only logs,
            // and the exists check below decides what happens next.
            path.mkdirs();
        } catch (SecurityException e) {
            log.error("unable to write on the sd card ");
        }

        if (path.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Files pass only with an extension accepted by
                    // Statics.endsWithSupportedFileExtension. Directories always pass. Hidden
                    // entries of either kind are dropped.
                    boolean showReadableFiles = sel.isFile() && Statics.endsWithSupportedFileExtension(filename);
                    if (showReadableFiles || sel.isDirectory())
                        return !sel.isHidden();
                    else
                        return false;

                }
            };

            String[] fileNames = path.list(filter);
            if (fileNames != null) {
                fileList = new Item[fileNames.length];
                for (int i = 0; i < fileNames.length; i++) {
                    // Every entry starts with the file icon and switches to the directory icon if
                    // it is a directory.
                    fileList[i] = new Item(fileNames[i], R.drawable.file_icon);

                    // Set drawables
                    if (new File(path, fileNames[i]).isDirectory()) {
                        fileList[i].icon = R.drawable.directory_icon;
                    }

                }
                if (!firstLvl) {
                    // Shifts all entries right by one so that "Up" sits at index 0. For example,
                    // three entries become four, with "Up" first.
                    Item temp[] = new Item[fileList.length + 1];
                    System.arraycopy(fileList, 0, temp, 1, fileList.length);
                    temp[0] = new Item("Up", R.drawable.directory_up);
                    fileList = temp;
                }
            }
        } else {
            log.error("path does not exist");
        }
        // A directory that could not be listed shows as empty, keeping "Up" below the top level.
        if (fileList == null) {
            fileList = firstLvl ? new Item[0] : new Item[]{new Item("Up", R.drawable.directory_up)};
        }

        adapter = new ArrayAdapter<Item>(this,
                android.R.layout.select_dialog_item, android.R.id.text1,
                fileList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // creates view
                View view = super.getView(position, convertView, parent);
                TextView textView = view
                        .findViewById(android.R.id.text1);
                // put the image on the text view
                textView.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);

                textView.setCompoundDrawablePadding(
                        (int) (5 * getResources().getDisplayMetrics().density + 0.5f));

                return view;
            }
        };

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null fileList gives an empty dialog with no title or entries.
        if (fileList == null) {
            log.error("No files loaded");
            return builder.create();
        }

        switch (id) {
            case DIALOG_LOAD_FILE:
                builder.setTitle("Choose your file");

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                             @Override
                                             public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                                                 log.debug("keyEvent: " + keyEvent);
                                                 if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                                     log.debug("Canceling dialog and activity...");
                                                     cancelActivity();
                                                 }
                                                 // Returning false leaves the key event unconsumed
                                                 // after the activity has been asked to finish.
                                                 return false;
                                             }
                                         }

                );

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                chosenFile = fileList[which].file;

                                // Each tap is resolved against the current path. The three cases
                                // are: a directory, the "Up" entry, and a file.
                                File sel = new File(path + "/" + chosenFile);
                                log.debug("selected file: " + sel.getAbsolutePath());

                                if (sel.isDirectory()) {
                                    firstLvl = false;

                                    // Adds chosen directory to list
                                    dirStack.add(chosenFile);
                                    fileList = null;
                                    path = new File(sel + "");

                                    loadFileList();

                                    // removeDialog discards the cached dialog, so showDialog calls
                                    // onCreateDialog again with the new adapter.
                                    removeDialog(DIALOG_LOAD_FILE);
                                    showDialog(DIALOG_LOAD_FILE);

                                }

                                // "Up" entry selected: go back to the parent directory
                                else if (chosenFile.equalsIgnoreCase("up") && !sel.exists()) {

                                    // This runs only when no real file named "up" exists here, so
                                    // a real file or directory of that name is treated as an
                                    // ordinary entry. Path is cut at the last occurrence of the
                                    // popped name. For example, /sdcard/Docs with "Docs" popped
                                    // becomes "/sdcard/", keeping the trailing slash.
                                    String s = dirStack.remove(dirStack.size() - 1);
                                    path = new File(path.toString().substring(0,
                                            path.toString().lastIndexOf(s)));
                                    fileList = null;
                                    // no more directories stacked
                                    if (dirStack.isEmpty()) {
                                        firstLvl = true;
                                    }

                                    loadFileList();

                                    removeDialog(DIALOG_LOAD_FILE);
                                    showDialog(DIALOG_LOAD_FILE);

                                } else {
                                    // Any other entry is treated as the chosen file, and its
                                    // absolute path is returned to the caller.
                                    log.debug("File selected, setting activity result and finishing up...");
                                    Intent intent = new Intent();
                                    intent.putExtra("result", sel.getAbsolutePath());
                                    setResult(Activity.RESULT_OK, intent);

                                    finish();
                                }

                            }
                        }

                );

                break;

        }

        // show() both creates and displays the dialog, and returns it for the activity to manage.
        return builder.show();
    }

    @Override
    public void onBackPressed() {
        log.debug("Back button pressed, cancelling file explorer...");
        cancelActivity();
    }

    private void cancelActivity() {
        // Reached from the back key in the dialog or in the activity. The caller receives
        // RESULT_CANCELED with an empty intent.
        setResult(Activity.RESULT_CANCELED, new Intent());

        finish();
    }
}
