/*
 * Lists audio files for the user to choose for editing, built on a shared file-browser base.
 * onCreate reads the request code from the launching intent, and that code decides between single
 * and multiple selection. In single mode the grid also shows picker entries for recording sound or
 * picking from another app. Clicks go through itemClickListener: pickers launch external apps and
 * folders are navigated. Files are handed straight to the MediaEditLauncher in single mode or
 * toggled in selectedItems in the multiple modes. Recorded or picked audio returns in
 * onActivityResult, is resolved to a path by MediaPathResolver, and reaches the same launcher
 * through fileOpListener.
 */
package com.ixmetor.androidstudio.filebrowsers;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.MediaEditLauncher;
import com.ixmetor.androidstudio.audioprocessing.VideoEditLauncher;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.util.MediaPathResolver;

import java.io.File;
import java.util.ArrayList;

public class AudioFileBrowserActivity extends FileBrowserBaseActivity implements VideoEditLauncher.LoadingCallback {

    private ActionBar actionBar;
    /**
     * Suffix shown after the selected count in the action bar subtitle.
     */
    private String selectionLabel = "";
    /**
     * Built in onCreate from the request code; it receives single clicked items and lists of
     * picked paths.
     */
    private MediaEditLauncher selectionHandler;

    /**
     * Opens a picker, navigates into a folder or selects a file on user click
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MediaItem item = adapter.getItem(position);
            // Picker entries are told apart by position, so the record and gallery pickers must be
            // the first two grid items.
            if (item.mediaType == MediaType.PICKER)
                onPickerClick(position);
            else {
                File targetFile = new File(item.path);
                // Any running folder listing is cancelled before navigating or selecting, so its
                // late results do not mix in.
                if (fileListTask != null) {
                    fileListTask.cancel(true);
                }
                // Storage roots and directory entries are opened as folders even when their path
                // is not a directory on disk.
                if (targetFile.isDirectory() || item.mediaType == MediaType.STORAGE || item.mediaType == MediaType.DIRECTORY) {
                    navigateTo(item);
                } else {
                    toggleSelection(item);
                }
            }
        }
    };

    /**
     * Lets the user record audio with another app
     */
    private void recordAudio() {
        try {
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Recording and gallery picking share one request code, so onActivityResult resolves
            // both the same way; a failure to launch only shows a toast.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.recordWith)), AppConfig.AUDIORECORDREQUEST());
        } catch (Exception e) {
            Toast.makeText(this, R.string.record_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPickerClick(int position) {
        // Positions other than 0 and 1 are ignored.
        switch (position) {
            case 0:
                recordAudio();
                break;
            case 1:
                pickAudio();
                break;
        }
    }

    private void pickAudio() {
        Intent intent = new Intent();
        intent.setType(AppConfig.FILETYPEAUDIO());
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.selectImage)), AppConfig.AUDIORECORDREQUEST());
    }

    /**
     * Change the state to selected or un selected on user click
     *
     * @param item clicked media item
     */
    private void toggleSelection(MediaItem item) {
        // Single edit hands the item to the launcher at once. The multiple modes toggle it in
        // selectedItems keyed by path, so a file is never listed twice. With three items selected
        // the subtitle shows the count 3 and the label, and with none it is cleared. Other request
        // codes ignore file clicks.
        if (requestCode == AppConfig.VIDEOSINGLEEDIT()) {
            selectionHandler.processSingleItem(item);
        } else if (requestCode == AppConfig.VIDEOMULTIPLESELECT() || requestCode == AppConfig.VIDEOMULTIPLEEDIT()) {
            if (selectedItems.containsKey(item.path))
                selectedItems.remove(item.path);
            else
                selectedItems.put(item.path, item);
            adapter.notifyDataSetChanged();
            actionBar.setSubtitle(selectedItems.size() > 0 ? selectedItems.size() + " " + selectionLabel : null);
        }
    }

    @Override
    protected void onFilesPicked(ArrayList<String> paths) {
        // Paths chosen through the base class go straight to the launcher as one batch.
        selectionHandler.processSelection(paths);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        canNavigateBack = isLoading;
    }

    private MediaPathResolver.PathCallback fileOpListener = new MediaPathResolver.PathCallback() {
        @Override
        public void onFileReady(String path) {
            // A resolved path is wrapped in a MediaItem with only its path set and handled like a
            // single clicked file.
            MediaItem item = new MediaItem();
            item.path = path;
            selectionHandler.processSingleItem(item);
        }

        @Override
        public void onWrongFileType() {
            Toast.makeText(getApplicationContext(), R.string.wrongFile, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFileFailed() {
            Toast.makeText(getApplicationContext(), R.string.renameFile, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Resolves the recorded or picked audio file
     *
     * @param requestCode request code of the finished activity
     * @param data        result intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == AppConfig.AUDIORECORDREQUEST()) {
            // The callback is registered before scanning, since the resolver reports its result
            // through fileOpListener.
            MediaPathResolver.setCallback(fileOpListener, "", 2);
            Uri audioUri;
            // When the result carries no data or no Uri, the latest audio file is looked up
            // instead.
            if (data != null) {
                audioUri = data.getData();
                if (audioUri != null) {
                    MediaPathResolver.scanUri(audioUri, this);
                } else {
                    Logger.logVerbose(getClass().getName() + "OnActivityResult", "vdoUri is null Samsung");
                    MediaPathResolver.scanLatestAudio(this);
                }
            } else {
                Logger.logVerbose(getClass().getName() + "OnActivityResult", "DATA is null Samsung");
                MediaPathResolver.scanLatestAudio(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.audioEditingSelectAudio);
        actionBar = getActionBar();
        selectionLabel = getResources().getString(R.string.imageSelectorED);
        // The request code must be read before the launcher is built, because the launcher and the
        // later mode checks depend on it; without the extra it defaults to single edit.
        requestCode = getIntent().getIntExtra(AppConfig.VIDEOEDITTYPE(), AppConfig.VIDEOSINGLEEDIT());
        selectionHandler = new MediaEditLauncher(requestCode, this, true, this);
        thumbCache.setExtensions(getResources().getStringArray(R.array.audio_formats_new));
        gridView.setOnItemClickListener(itemClickListener);
        emptyImageRes = R.drawable.ic_music_off_white_128dp;
        emptyTextRes = R.string.no_media_head_audio;
        prefKey = "audio-folder-name";
        pickersEnabled = true;

        // The multiple modes use their own preference key, so each mode reopens its own last
        // folder, and they drop the picker entries.
        if (requestCode == AppConfig.VIDEOMULTIPLEEDIT() || requestCode == AppConfig.VIDEOMULTIPLESELECT()) {
            prefKey = "audio-multi-folder-name";
            pickersEnabled = false;
            enableMultiSelect();
            setTitle(R.string.audioVideoSearchActivityMultiple);
        }

        if (pickersEnabled) {
            pickerPhotoRes = R.drawable.ic_mic_white_24dp;
            pickerVideoRes = R.drawable.ic_library_music_white_24dp;
            pickerLabel = getResources().getString(R.string.audioEditingRecord);
            pickerVideoLabel = getResources().getString(R.string.androidGallery);
        }

        // Preferences are read and the start folder opened last, after extensions, pickers and
        // multi-select are set up for the listing.
        prefs = getPreferences(MODE_PRIVATE);
        startPath = prefs.getString(prefKey, "");
        openStartPath();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done action exists only in the multiple modes; single edit acts on each click
        // instead.
        if (requestCode == AppConfig.VIDEOMULTIPLEEDIT() || requestCode == AppConfig.VIDEOMULTIPLESELECT()) {
            getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_done:
                // Hands the collected selection to the base class confirmation.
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
