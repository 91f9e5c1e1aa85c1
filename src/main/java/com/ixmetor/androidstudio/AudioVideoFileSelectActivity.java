/*
 * Lets the user browse device folders for audio and video files, then either plays one file at
 * once or returns a selection, depending on how the activity was started. onCreate only asks for
 * storage permission; the browser is built in setupBrowser, which runs from onGranted, and a
 * denial closes the screen. Files can come from the grid through onItemClick or from the system
 * picker through onActivityResult and MediaPathResolver. Both paths reach onFileReady, which opens
 * MSMediaPlayerActivity and finishes this one. The multi-select mode keeps its picks in
 * selectedItems and shows the count in the action bar subtitle.
 */
package com.ixmetor.androidstudio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.permissions.PermissionHelper;
import com.ixmetor.androidstudio.util.MediaPathResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class AudioVideoFileSelectActivity extends FileBrowserBaseActivity implements AdapterView.OnItemClickListener, MediaPathResolver.PathCallback, PermissionHelper.ResultListener {

    /**
     * Suffix for the selection count in the subtitle, loaded in onCreate; with three picks the
     * subtitle reads "3 " followed by this text.
     */
    private String selectedSubtitle = "";
    /**
     * Cached in onCreate so onItemClick can update the subtitle without looking it up on each tap.
     */
    private ActionBar actionBar;

    /**
     * Only position 0 has an action; any other picker position falls through and does nothing.
     */
    private void onPickerClick(int position){
        switch (position) {
            case 0:
                // The first entry is the system picker
                launchVideoPicker();
                break;
        }
    }

    /**
     * Called only from onGranted, so the grid, preferences and start folder are set up only after
     * storage permission is granted.
     */
    private void setupBrowser(){
        String[] videoFormats = getResources().getStringArray(R.array.video_formats_new);
        String[] audioFormats = getResources().getStringArray(R.array.audio_formats_new);

        // Create a String array for holding the values
        String[] videoPlusAudio = new String[videoFormats.length + audioFormats.length];
        for (int v = 0; v < videoFormats.length; v++) {
            videoPlusAudio[v] = videoFormats[v];
        }
        for (int a = videoFormats.length; a < (videoFormats.length + audioFormats.length); a++) {
            videoPlusAudio[a] = audioFormats[a - videoFormats.length];
        }
        thumbCache.setExtensions(videoPlusAudio);

        gridView.setOnItemClickListener(this);

        // The last browsed folder is stored under this key; when nothing has been stored yet,
        // startPath is the empty string.
        prefKey = "audio-video-folder-name";
        prefs = getPreferences(Context.MODE_PRIVATE);
        startPath = prefs.getString(prefKey, "");

        Intent intent = getIntent();
        // Player launch mode: the intent action must match and the device must run API N_MR1 or
        // later. With pickerHidden set, tapping a file goes straight to onFileReady instead of
        // being selected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && intent != null && Objects.equals(intent.getAction(), "com.ixmetor.androidstudio.APPPLAYER")) {
            setTitle(R.string.audioVideoSearchActivitySingle);
            pickersEnabled = true;
            pickerHidden = true;
            pickerPhotoRes = R.drawable.ic_videocam_white_24dp;
            pickerVideoRes = R.drawable.ic_video_library_white_24dp;
            pickerLabel = getResources().getString(R.string.moRecordVideo);
            pickerVideoLabel = getResources().getString(R.string.androidGallery);
            initFileCache();
        } else {
            // Outside player mode the ensureAppActive check decides between multi-select with the
            // plural title and single selection with the singular title.
            if (BasicDetails.ensureAppActive(this)){
                enableMultiSelect();
                setTitle(R.string.audioVideoSearchActivityMultiple);
            } else {
                setTitle(R.string.audioVideoSearchActivitySingle);
            }
            openStartPath();
        }
    }

    /**
     * The chosen content comes back to onActivityResult under the VIDEORECORDREQUEST request code,
     * which is the only code that method handles.
     */
    private void launchVideoPicker(){
        Intent intent = new Intent();
        intent.setType(AppConfig.FILETYPEVIDEO());
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.selectImage)), AppConfig.VIDEORECORDREQUEST());
    }

    @Override
    public void onGranted(){
        // The menu is built again here because whether it is inflated depends on pickerHidden and
        // the ensureAppActive check.
        invalidateOptionsMenu();
        setupBrowser();
    }

    /**
     * Reached both from MediaPathResolver and directly from onItemClick. It wraps the path as a
     * file Uri for the player and finishes, so pressing back does not return to the browser.
     */
    @Override
    public void onFileReady(String filePath){
        Intent output = new Intent(AudioVideoFileSelectActivity.this, MSMediaPlayerActivity.class);
        output.setData(Uri.fromFile(new File(filePath)));
        startActivity(output);
        finish();
    }

    @Override
    public void onDenied(){
        Toast.makeText(this, R.string.noStoragePermission, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onWrongFileType(){
        Toast.makeText(this, R.string.wrongFile, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onFileFailed(){
        Toast.makeText(this, R.string.renameFile, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing result intent does nothing and leaves the browser as it
        // was.
        if(resultCode == RESULT_OK) {
            if(requestCode == AppConfig.VIDEORECORDREQUEST() && data != null) {
                // The callback is registered before scanUri so that the resolver's result reaches
                // this activity's onFileReady, onWrongFileType or onFileFailed.
                MediaPathResolver.setCallback(AudioVideoFileSelectActivity.this, "", 3);
                MediaPathResolver.scanUri(data.getData(), AudioVideoFileSelectActivity.this);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        actionBar = getActionBar();
        selectedSubtitle = getResources().getString(R.string.imageSelectorED);

        // The result comes back through onGranted or onDenied; until then no folder is listed.
        PermissionHelper.checkAndRequest(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the ensureAppActive check throws UnsatisfiedLinkError, the catch swallows it and the
        // menu is left empty instead of crashing.
        try {
            if (!pickerHidden && BasicDetails.ensureAppActive(this)) {
                getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
            }
        } catch (UnsatisfiedLinkError e) {
            // Native support unavailable: the menu is not shown.
        }
        // Returns true even when nothing was inflated, so the menu is still displayed, just empty.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MediaItem item = adapter.getItem(position);

        if(item.mediaType == MediaType.PICKER){
            onPickerClick(position);
        } else if(new File(item.path).isDirectory() || item.mediaType == MediaType.STORAGE || item.mediaType == MediaType.DIRECTORY){
            if(fileListTask != null){
                fileListTask.cancel(true);
            }
            navigateTo(item);
        } else {
            // In player mode a single tap plays the file. Otherwise multi-select toggles the path
            // in selectedItems, keyed by path, so tapping the same file twice removes it. In
            // single mode the tap ends the activity with a one-item list.
            if(pickerHidden){
                onFileReady(item.path);
            } else {
                if (BasicDetails.ensureAppActive(this)){
                    if(selectedItems.containsKey(item.path)){
                        selectedItems.remove(item.path);
                    } else {
                        selectedItems.put(item.path, item);
                    }
                    adapter.notifyDataSetChanged();
                    // A null subtitle clears the count when the last item is deselected.
                    actionBar.setSubtitle(selectedItems.size() > 0 ? selectedItems.size() + " " + selectedSubtitle : null);
                } else {
                    ArrayList<String> singleAttachment = new ArrayList<>();
                    singleAttachment.add(item.path);
                    finishWithSelection(singleAttachment);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()){
            // The done button is only present when the multi-select menu was inflated; it hands
            // the collected selection to confirmSelection.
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
