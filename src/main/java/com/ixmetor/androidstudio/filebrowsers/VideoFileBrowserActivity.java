/*
 * Lets the user pick video files for an editing request by browsing folders in a grid, recording a
 * new clip, or choosing one in the system picker. Nothing is set up until the storage permission
 * callback arrives: onGranted fixes requestCode, then setupBrowser builds the presenter, folder
 * preference key, title and pickers from it. Taps on grid items go through itemClickListener,
 * which either navigates into a folder or hands the file to onItemSelected. Single selections and
 * files returned by the camera or picker both end in presenter.handleRequest. The multi-select
 * modes collect items in selectedItems, and the done menu action calls confirmSelection.
 */
package com.ixmetor.androidstudio.filebrowsers;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.VideoEditLauncher;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.permissions.PermissionHelper;
import com.ixmetor.androidstudio.util.MediaPathResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class VideoFileBrowserActivity extends FileBrowserBaseActivity implements VideoEditLauncher.LoadingCallback, PermissionHelper.ResultListener {
    /**
     * Created in setupBrowser, so it is null until permission is granted; file selections end in
     * its handleRequest or startBatch.
     */
    private VideoEditLauncher presenter;
    private ActionBar actionBar;
    /**
     * Output file given to the camera; it is kept across recreation so onActivityResult can still
     * scan it.
     */
    private String videoFilePath;
    private String selectedSubtitle = "";
    /**
     * Fixed when the instance is created, so every recording made from one instance targets the
     * same file name.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * Runs once storage permission is available. On API 25 (N_MR1) and above, the live-editing
     * action forces the all-in-one mode. Otherwise the intent extra decides, and when the extra is
     * absent getIntExtra returns the current requestCode, leaving it unchanged. The menu is
     * invalidated because onCreateOptionsMenu chooses its menu from requestCode, and setupBrowser
     * must run after requestCode is final.
     */
    @Override
    public void onGranted() {
        Intent intent = getIntent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && intent != null && Objects.equals(intent.getAction(), "com.example.androidstudio.LIVEDITING")) {
            requestCode = AppConfig.VIDEOALLINONE();
        } else {
            requestCode = getIntent().getIntExtra(AppConfig.VIDEOEDITTYPE(), requestCode);
        }
        this.invalidateOptionsMenu();
        setupBrowser();

    }

    /**
     * Picker entries are recognised by mediaType and then dispatched by their grid position, so
     * they must sit at positions 0 and 1.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            MediaItem item = adapter.getItem(position);

            if (item.mediaType == MediaType.PICKER) onPickerClick(position);
            else {
                File file = new File(item.path);

                // Stops a listing still in progress before the grid changes, so it cannot keep
                // adding items after the folder is left.
                if (fileListTask != null) fileListTask.cancel(true);

                // A path that is a directory on disk counts as a folder even when its mediaType
                // says otherwise.
                if (file.isDirectory() || item.mediaType == MediaType.STORAGE || item.mediaType == MediaType.DIRECTORY)
                    navigateTo(item);
                else onItemSelected(item);
            }
        }
    };

    // Picker entries: 0 records a new video, 1 opens the system picker
    private void onPickerClick(int index) {
        switch (index) {
            case 0:
                launchCamera();
                break;
            case 1:
                pickVideo();
                break;
        }
    }

    /**
     * In the two multi-select modes a tap toggles membership keyed by path, so tapping the same
     * file twice removes it again. Other modes send the item straight to the presenter.
     */
    private void onItemSelected(MediaItem item) {
        if (requestCode == AppConfig.VIDEOMULTIPLESELECT() || requestCode == AppConfig.VIDEOMULTIPLEEDIT()) {
            if (selectedItems.containsKey(item.path)) selectedItems.remove(item.path);
            else selectedItems.put(item.path, item);

            adapter.notifyDataSetChanged();

            // For example, three selected items show "3 " followed by selectedSubtitle; at zero
            // the subtitle is cleared with null.
            actionBar.setSubtitle(selectedItems.size() > 0 ? selectedItems.size() + " " + selectedSubtitle : null);
        } else {
            presenter.handleRequest(item);
        }
    }

    /**
     * Everything here depends on requestCode, so it runs from onGranted only after that value is
     * settled.
     */
    private void setupBrowser() {

        // Built first because the background-media branch below passes chroma-key data to it.
        presenter = new VideoEditLauncher(requestCode, this, true, this);

        thumbCache.setExtensions(getResources().getStringArray(R.array.video_formats_new));

        gridView.setOnItemClickListener(itemClickListener);

        emptyImageRes = R.drawable.ic_filmstrip_off_white_128dp;
        emptyTextRes = R.string.no_media_head_video;
        // Defaults for the single-video modes. The branches below replace the key per mode so each
        // mode remembers its own last folder, and multi-select turns the picker entries off.
        prefKey = "video-folder-name";

        pickersEnabled = true;

        if (requestCode == AppConfig.VIDEOMULTIPLEEDIT() || requestCode == AppConfig.VIDEOMULTIPLESELECT()) {
            prefKey = "video-multi-folder-name";
            pickersEnabled = false;
            enableMultiSelect();
            setTitle(R.string.audioVideoSearchActivityMultiple);
        } else if (requestCode == AppConfig.VIDEOGREENSCREEN()) {
            prefKey = "video-green-folder-name";
            setTitle(R.string.selGrScrVideo);
        } else if (requestCode == AppConfig.VIDEOBACKGROUNDMEDIA()) {
            prefKey = "video-green-back-folder-name";
            setTitle(R.string.selBackVideo);
            String keyRequest = getIntent().getStringExtra(AppConfig.CHROMAKEYREQUEST());
            presenter.setGreenScreenData(keyRequest);
        }

        if (pickersEnabled) {
            pickerPhotoRes = R.drawable.ic_videocam_white_24dp;
            pickerVideoRes = R.drawable.ic_video_library_white_24dp;
            pickerLabel = getResources().getString(R.string.moRecordVideo);
            pickerVideoLabel = getResources().getString(R.string.androidGallery);
        }
        prefs = getPreferences(MODE_PRIVATE);
        // Read only after prefKey is final, so the start folder belongs to the current mode; it
        // falls back to an empty string when nothing is stored.
        startPath = prefs.getString(prefKey, "");

        initFileCache();
    }

    private void launchCamera() {
        PackageManager packageManager = getPackageManager();

        // Needs either a back or a front camera; with neither, only a toast is shown.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            Toast.makeText(this, R.string.noCameraFound, Toast.LENGTH_SHORT).show();
        } else {
            // With a startTime of 123456, the target is the TEMP storage folder followed by
            // /123456.mp4.
            videoFilePath = StoragePath.TEMP.getPath() + File.separator + startTime + ".mp4";

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Uri videoFileUri;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                videoFileUri = FileProvider.getUriForFile(this, "com.example.androidstudio.fileprovider", new File(videoFilePath));
            } else {
                videoFileUri = Uri.fromFile(new File(videoFilePath));
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);

            // The grant flags let the camera app write to the output URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.captureImage)), AppConfig.VIDEORECORDREQUEST());
        }
    }

    /**
     * The chooser result returns under IMAGEFORIMAGEBOX, which onActivityResult treats as a picked
     * video URI.
     */
    private void pickVideo() {
        Intent intent = new Intent();
        intent.setType(AppConfig.FILETYPEVIDEO());
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.selectImage)), AppConfig.IMAGEFORIMAGEBOX());
    }

    @Override
    protected void onFilesPicked(ArrayList<String> paths) {
        presenter.startBatch(paths);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        canNavigateBack = isLoading;
    }

    @Override
    public void onDenied() {
        Toast.makeText(this, R.string.noStoragePermission, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Only RESULT_OK is handled. The resolver callback is registered before either scan so the
     * resolved path reaches callbacks. A picked file arrives as the result intent's data URI. A
     * recording is found through the saved videoFilePath instead, because the camera wrote to the
     * EXTRA_OUTPUT location.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (resultCode == Activity.RESULT_OK) {
            MediaPathResolver.setCallback(callbacks, "", 1);
            if (requestCode == AppConfig.IMAGEFORIMAGEBOX()) {
                Uri returnUri = resultIntent != null ? resultIntent.getData() : null;

                if (returnUri != null) {
                    MediaPathResolver.scanUri(returnUri, this);
                }
            }
            if (requestCode == AppConfig.VIDEORECORDREQUEST()) {
                MediaPathResolver.scanUri(Uri.fromFile(new File(videoFilePath)), this);
            }
        }
    }

    /**
     * A usable path is wrapped in a MediaItem carrying only the path and goes through
     * handleRequest like a grid selection. The two failure cases only show a toast.
     */
    private MediaPathResolver.PathCallback callbacks = new MediaPathResolver.PathCallback() {
        @Override
        public void onFileReady(String path) {
            MediaItem item = new MediaItem();
            item.path = path;

            presenter.handleRequest(item);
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this instance, so the recording's path must come back with it.
        outState.putString("videoFilePath", videoFilePath);
    }

    /**
     * videoFilePath is restored first so a camera result arriving after recreation still finds the
     * recording. The browser is built only from onGranted; if permission is refused, onDenied
     * finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) videoFilePath = savedInstanceState.getString("videoFilePath");

        setTitle(R.string.videoFileBowserActivity);

        actionBar = getActionBar();
        // Loaded here so the label is ready before the first multi-select tap.
        selectedSubtitle = getResources().getString(R.string.imageSelectorED);
        PermissionHelper.checkAndRequest(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this);
    }

    /**
     * Only the multi-select modes get a menu, and it is rebuilt after onGranted changes
     * requestCode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (requestCode == AppConfig.VIDEOMULTIPLEEDIT() || requestCode == AppConfig.VIDEOMULTIPLESELECT()) {
                getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
            }
        } catch (UnsatisfiedLinkError ignore) {
        }
        return true;
    }

    /**
     * The done action calls confirmSelection; other items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_done:
                confirmSelection();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
