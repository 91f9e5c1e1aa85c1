/*
 * Lets the user browse writable storage and return a chosen folder path to the calling activity.
 * onCreate drops storage volumes where a probe folder cannot be created, then opens a home entry.
 * Clicks navigate into items after cancelling any running listing. The floating button, shown only
 * inside a directory, creates a subfolder in the current directory and moves into it.
 * onSelectionRequested returns the top entry of pathStack under SELECTEDFOLDER once the stack
 * holds more than one entry.
 */
package com.ixmetor.androidstudio.filebrowsers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSelecterActivity extends FileBrowserBaseActivity {

    /**
     * Navigates into the clicked item
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MediaItem item = adapter.getItem(position);
            // The running listing is cancelled first, so its late items do not land in this folder.
            if (fileListTask != null)
                fileListTask.cancel(true);
            navigateTo(item);
        }
    };

    @Override
    protected void onHomeLoaded() {
        // The home level is not a real folder, so new folders can only be made inside a directory.
        createFolderButton.hide(true);
    }

    @Override
    protected void onDirectoryLoaded() {
        createFolderButton.show(true);
    }

    /**
     * Asks for a name and creates a new folder in the current directory
     */
    @Override
    protected void onFabClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.newFolderName);
        final EditText input = new EditText(this);
        input.setPadding(40, 0, 40, 0);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks run in order and each failure replaces the message, so only the last one
                // is shown; for example a:b fails the character check, and a name with a backslash
                // fails the separate check after it.
                String value = input.getText().toString();
                String errorMsg = "";
                if (value == null || value.equals(""))
                    errorMsg = getResources().getString(R.string.emptyName) + "\n";
                Pattern p = Pattern.compile("[/?%*:|\"<>]", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(value);
                boolean b = m.find();
                if (b) {
                    errorMsg = getResources().getString(R.string.invalidCharacters) + "\n";
                }
                if (value.contains("\\")) {
                    errorMsg = getResources().getString(R.string.invalidCharacters) + "\n";
                }
                if (errorMsg.equals("")) {
                    // The new folder goes into the directory on top of pathStack. An existing name
                    // and a failed mkdir both leave status false and show the same toast; on
                    // success the browser moves into the new folder.
                    File newFolder = new File(pathStack.get(pathStack.size() - 1).path, value);
                    boolean status = false;
                    if (!newFolder.exists()) {
                        status = newFolder.mkdir();
                    }
                    if (status) {
                        MediaItem newItem = new MediaItem();
                        newItem.name = newFolder.getName();
                        newItem.path = newFolder.getAbsolutePath();
                        newItem.mediaType = MediaType.DIRECTORY;
                        navigateTo(newItem);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.folderAlreadyExist, Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Return the selected folder to the calling activity.
     */
    @Override
    protected void onSelectionRequested() {
        // Nothing is returned while pathStack holds one entry or none; otherwise the top entry's
        // path goes back under SELECTEDFOLDER and the activity finishes.
        if (pathStack.size() > 1) {
            Intent data = new Intent();
            data.putExtra(AppConfig.SELECTEDFOLDER(), pathStack.get(pathStack.size() - 1).path);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller passes a string resource naming the media kind, which is appended to the
        // title; video is used when none is given.
        int titleId = getIntent().getIntExtra(AppConfig.CREATEFOLDERTYPE(), R.string.video);
        String title = getResources().getString(R.string.folderSelectorActivity) + getResources().getString(titleId);
        setTitle(title);

        gridView.setOnItemClickListener(itemClickListener);

        // The home entry carries a placeholder path rather than a real directory; it is opened
        // once probing is done.
        MediaItem home = new MediaItem();
        home.name = "home";
        home.path = "android-studio-home-variable";
        home.mediaType = MediaType.HOME;

        /*Check if this directory is writable by user */
        for (int index = storageVolumes.size() - 1; index >= 0; index--) {
            // Volumes are probed from the last index down, so removing one does not shift entries
            // still to be checked. A volume stays only if a probe folder can be created there, and
            // the probe is deleted right away.
            File storageDirectory = new File(storageVolumes.get(index).key, "AndroidStudioCheck");
            if (storageDirectory.mkdir()) {
                storageDirectory.delete();
            } else {
                storageVolumes.remove(index);
            }
        }
        navigateTo(home);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done action is always offered here; selecting it calls confirmSelection.
        getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (BasicDetails.getMenuItemId(this, item)) {
            case R.id.action_done:
                confirmSelection();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
