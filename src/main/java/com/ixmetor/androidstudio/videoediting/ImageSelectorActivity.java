/*
 * Lets the user pick images from the device's MediaStore, grouped by folder, and then returns the
 * chosen paths or passes them on. onCreate queries every image's file path and starts
 * LoadFoldersTask, which groups the paths by parent directory off the UI thread and publishes each
 * folder back, where it is appended to folders and the grid is refreshed. GridAdapter shows the
 * folder list in viewMode 0 and one folder's images with checkboxes in viewMode 1. Clicks and the
 * action-bar select-all checkbox change selectedPaths and selectedFolderPaths together. The done
 * item either returns the list as the result or starts CreateVideoImageSorterActivity with it.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImageSelectorActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Opened in onCreate, read row by row by the background scan, and closed by whichever of
     * onFoldersLoaded or onCancelled ends the task.
     */
    private Cursor cursor;
    private int dataColumnIndex;
    /**
     * Stays 0 when the query returns no cursor, so the scan loop does nothing and no folders are
     * published.
     */
    private int imageCount;
    /**
     * Number of image cells getCount reports in viewMode 1; set from the clicked folder in
     * onItemClick.
     */
    private int imageCountInFolder = 0;
    // 0 shows the folder list, 1 shows the images of the selected folder
    private int viewMode = 0;
    /**
     * Index into folders of the folder currently open; select-all and image-mode binding both read
     * through it.
     */
    private int selectedFolderIndex = 0;
    /**
     * Read from the launching intent; at done, AppConfig.MULTIIMAGESELECT() means return a result,
     * and any other value starts the sorter.
     */
    private int selectMode = -1;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Absolute image paths in the order they were picked; every add is guarded by a contains
     * check, so a path appears at most once.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Gets one copy of the folder path for each selected image and loses one copy for each
     * deselection, so a folder's path is present exactly while any of its images is selected.
     */
    private ArrayList<String> selectedFolderPaths = new ArrayList<>();
    /**
     * Filled one entry at a time on the UI thread by addFolder; positions in this list are the
     * grid positions in folder mode.
     */
    private ArrayList<FolderInfo> folders = new ArrayList<>();
    private LoadFoldersTask loadTask = null;
    private GridAdapter adapter;
    private DisplayImageOptions displayOptions;
    private MenuItem doneItem;
    private MenuItem selectAllItem;
    private ActionBar actionBar;
    /**
     * Shown after the count in the subtitle, e.g. three picks give "3 " plus this text.
     */
    private String selectionSuffix;

    private RelativeLayout progressLayout;

    public ImageSelectorActivity() {

    }

    /**
     * Detaches the listener while setting the state, because onCheckedChanged would otherwise add
     * or remove the whole folder just to reflect the current selection. Needs onCreateOptionsMenu
     * to have run so selectAllItem is set.
     */
    private void setSelectAllChecked(boolean b) {
        CheckBox cb = (CheckBox) selectAllItem.getActionView();
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(b);
        cb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        if (this.viewMode == 1) {
            this.viewMode = 0;
            adapter.notifyDataSetChanged();
            selectAllItem.setVisible(false);
        } else {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            for (int i = 0; i < folders.get(selectedFolderIndex).imagePaths.size(); i++) {
                if (!selectedPaths.contains(folders.get(selectedFolderIndex).imagePaths.get(i))) {
                    selectedPaths.add(folders.get(selectedFolderIndex).imagePaths.get(i));
                    selectedFolderPaths.add(folders.get(selectedFolderIndex).path);
                }
            }
        } else {
            for (int i = 0; i < folders.get(selectedFolderIndex).imagePaths.size(); i++) {
                if (selectedPaths.contains(folders.get(selectedFolderIndex).imagePaths.get(i))) {
                    selectedPaths.remove(folders.get(selectedFolderIndex).imagePaths.get(i));
                    selectedFolderPaths.remove(folders.get(selectedFolderIndex).path);
                }
            }
            selectAllItem.setVisible(false);
        }

        adapter.notifyDataSetChanged();
        // Done and the count subtitle appear only while something is selected.
        if (selectedPaths.size() <= 0) {
            doneItem.setVisible(false);
            actionBar.setSubtitle(null);
        } else {
            doneItem.setVisible(true);
            actionBar.setSubtitle(selectedPaths.size() + " " + selectionSuffix);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_selector);
        setTitle(R.string.imagesSelectorActivity);
        selectMode = getIntent().getIntExtra(AppConfig.MULTIIPLEMAGESELECT(), selectMode);
        actionBar = getActionBar();
        selectionSuffix = this.getResources().getString(R.string.imageSelectorED);

        progressLayout = (RelativeLayout) findViewById(R.id.progress);
        progressLayout.setOnClickListener(null);
        progressLayout.setVisibility(View.GONE);

        // Disk caching without memory caching, and RGB_565 uses half the memory per pixel of
        // ARGB_8888; a placeholder shows during loading, and the null image shows for empty or
        // failed URIs.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_image)
                .showImageForEmptyUri(R.drawable.null_image).showImageOnFail(R.drawable.null_image).resetViewBeforeLoading(true).cacheInMemory(false)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        String[] projection = {MediaStore.Images.Media.DATA};
        // Only the DATA column, the file path, is fetched; no selection or sort order is given.
        cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            imageCount = cursor.getCount();
        }

        adapter = new GridAdapter(this);
        GridView gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
        // Shown until onFoldersLoaded hides it once the scan finishes.
        progressLayout.setVisibility(View.VISIBLE);
        loadTask = new LoadFoldersTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_selector_menu, menu);
        selectAllItem = menu.findItem(R.id.action_select_all);
        doneItem = menu.findItem(R.id.action_done);
        CheckBox checkBox = (CheckBox) selectAllItem.getActionView();
        checkBox.setOnCheckedChangeListener(this);
        selectAllItem.setVisible(false);
        doneItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (BasicDetails.getMenuItemId(this, item)) {
            case R.id.action_done:
                // Setting a click listener, even a null one, makes the overlay clickable, so it
                // absorbs touches on the grid while the result is handed off.
                progressLayout.setVisibility(View.VISIBLE);
                progressLayout.setOnClickListener(null);
                if (selectedPaths.size() > 0) {
                    if (selectMode == AppConfig.MULTIIMAGESELECT()) {
                        Intent intent = new Intent();
                        intent.putExtra(AppConfig.IMAGEAARAYLIST(), selectedPaths);
                        this.setResult(RESULT_OK, intent);
                    } else {
                        // Outside multi-select mode the selection goes straight to the sorter, and
                        // this activity finishes instead of returning a result.
                        Intent intent = new Intent(ImageSelectorActivity.this, CreateVideoImageSorterActivity.class);
                        intent.putExtra(AppConfig.IMAGEAARAYLIST(), selectedPaths);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    // With nothing selected the activity stays open and the overlay is hidden
                    // again.
                    Toast.makeText(this, R.string.noFileSelected, Toast.LENGTH_SHORT).show();
                    progressLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * One adapter serves both modes, switching its count, layout and binding on viewMode, and it
     * also handles item clicks.
     */
    private class GridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private final LayoutInflater inflater;

        private GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private boolean isPathSelected(String path) {
            return selectedPaths.contains(path);
        }

        @Override
        public int getCount() {
            // In folder mode the count grows as the scan publishes folders, so the grid fills in
            // while loading.
            return viewMode == 0 ? folders.size() : imageCountInFolder;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View gotView;
            gotView = view != null ? view : null;
            if (gotView != null) {
                ViewHolder holder = (ViewHolder) gotView.getTag();
                if (viewMode != holder.viewMode) {
                    gotView = null;
                }
            }
            if (viewMode == 0) {
                ViewHolder holderNew;
                if (gotView == null) {
                    gotView = inflater.inflate(R.layout.image_selector_item_new, viewGroup, false);
                    holderNew = new ViewHolder();
                    holderNew.imageView = (ImageView) gotView.findViewById(R.id.imgView);
                    holderNew.folderNameView = (TextView) gotView.findViewById(R.id.folderName);
                    holderNew.itemCountView = (TextView) gotView.findViewById(R.id.itemNumber);
                    holderNew.viewMode = viewMode;
                    gotView.setTag(holderNew);
                } else {
                    holderNew = (ViewHolder) gotView.getTag();
                }
                // Folders are counted as they are published to the list on the UI thread.
                if (folders.size() > i) {
                    holderNew.folderFile = new File(folders.get(i).path);
                    ViewHolder holder = holderNew;
                    // An empty cover clears the image so a recycled cell doesn't keep another
                    // folder's cover.
                    if (!folders.get(i).coverPath.equals("")) {

                        imageLoader.displayImage("file://" + folders.get(i).coverPath, holder.imageView,
                            displayOptions);
                    } else {
                        holder.imageView.setImageBitmap(null);
                    }
                    holder.folderNameView.setText(holder.folderFile.getName());
                    // Shows the folder's image count in parentheses, e.g. "(12)".
                    holder.itemCountView.setText(String.format(Locale.getDefault(), "(%d)", folders.get(i).imagePaths.size()));
                }
            } else {
                ViewHolder holderNew;
                if (gotView == null) {
                    gotView = inflater.inflate(R.layout.image_selector_item, viewGroup, false);
                    holderNew = new ViewHolder();
                    holderNew.imageView = (ImageView) gotView.findViewById(R.id.imgView);
                    holderNew.checkBox = (CheckBox) gotView.findViewById(R.id.selected);
                    holderNew.viewMode = viewMode;
                    gotView.setTag(holderNew);
                } else {
                    holderNew = (ViewHolder) gotView.getTag();
                }
                if (folders.get(selectedFolderIndex).imagePaths.size() > i && folders.size() > selectedFolderIndex) {
                    // The checkbox state is recomputed from selectedPaths on every bind, so
                    // notifyDataSetChanged is what keeps the checkboxes in step with taps and
                    // select-all.
                    holderNew.checkBox.setChecked(isPathSelected(folders.get(selectedFolderIndex).imagePaths.get(i)));
                    ViewHolder holder = holderNew;
                    if (folders.get(selectedFolderIndex).imagePaths.size() > i) {
                        String uri = "file://" + folders.get(selectedFolderIndex).imagePaths.get(i);
                        imageLoader.displayImage(uri, holderNew.imageView,
                            displayOptions);
                    } else {
                        holder.imageView.setImageBitmap(null);
                    }
                }
            }
            return gotView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (viewMode == 0) {
                selectedFolderIndex = i;
                imageCountInFolder = folders.get(i).imagePaths.size();
                viewMode = 1;
            } else {
                if (selectedPaths.contains(folders.get(selectedFolderIndex).imagePaths.get(i))) {
                    selectedPaths.remove(folders.get(selectedFolderIndex).imagePaths.get(i));
                    selectedFolderPaths.remove(folders.get(selectedFolderIndex).path);
                } else {
                    selectedPaths.add(folders.get(selectedFolderIndex).imagePaths.get(i));
                    selectedFolderPaths.add(folders.get(selectedFolderIndex).path);
                }
            }
            // Select-all shows only when the open folder has at least one selected image, and it
            // is checked only when all are. With 4 images and 3 picked it is unchecked; picking
            // the fourth checks it without firing the listener.
            if (selectedFolderPaths.contains(folders.get(selectedFolderIndex).path)) {
                if (selectedPaths.containsAll(folders.get(selectedFolderIndex).imagePaths)) {
                    setSelectAllChecked(true);
                } else {
                    setSelectAllChecked(false);
                }
                selectAllItem.setVisible(true);
            } else {
                selectAllItem.setVisible(false);
            }

            if (selectedPaths.size() <= 0) {
                doneItem.setVisible(false);
                actionBar.setSubtitle(null);
            } else {
                doneItem.setVisible(true);
                actionBar.setSubtitle(selectedPaths.size() + " " + selectionSuffix);
            }
            // Redraws the grid, either switching it to the folder's images or refreshing the
            // checkboxes.
            notifyDataSetChanged();
        }
    }

    /**
     * viewMode records which layout the cell was inflated for, so getView can reject cells from
     * the other mode.
     */
    private class ViewHolder {

        ImageView imageView;
        CheckBox checkBox;
        TextView folderNameView;
        TextView itemCountView;
        int viewMode = 0;
        File folderFile;
    }

    /**
     * path is the parent directory, coverPath is the first image in the folder's list, and
     * imagePaths keeps cursor order.
     */
    private static class FolderInfo {

        String path;
        String coverPath = "";
        ArrayList<String> imagePaths = new ArrayList<>();
    }

    private class LoadFoldersTask extends AsyncTask<Void, FolderInfo, Boolean> {

        private ImageSelectorActivity activity;

        private LoadFoldersTask(ImageSelectorActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Map<String, ArrayList<String>> foldersMap = new HashMap<>();
            for (int i = 0; i < imageCount; ++i) {
                cursor.moveToPosition(i);
                File file = new File(cursor.getString(dataColumnIndex));
                String folderKey = file.getParent();
                String imageKey = file.getAbsolutePath();

                if (foldersMap.containsKey(folderKey)) {
                    foldersMap.get(folderKey).add(imageKey);
                } else {
                    ArrayList<String> imageKeys = new ArrayList<>();
                    imageKeys.add(imageKey);
                    foldersMap.put(folderKey, imageKeys);
                }
            }

            // E.g. rows /a/x.jpg, /a/y.jpg and /b/z.jpg give two folders; /a has cover x.jpg and 2
            // images.
            for (String folder : foldersMap.keySet()) {
                FolderInfo info = new FolderInfo();
                info.path = folder;
                boolean cover = false;
                for (String image : foldersMap.get(folder)) {
                    if (!cover) {
                        info.coverPath = image;
                        cover = true;
                    }
                    info.imagePaths.add(image);
                }
                // Cancellation is checked once per built folder, before it is published.
                if (isCancelled()) {
                    break;
                }
                publishProgress(info);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFoldersLoaded(result);
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A cancelled scan skips onPostExecute, so its cursor is closed here.
            if (cursor != null)
                cursor.close();
        }

        @Override
        public void onProgressUpdate(FolderInfo... values) {
            addFolder(values);
        }

        protected void onFoldersLoaded(Boolean result) {
            // The cursor stays open for the whole scan and is closed on the UI thread once it
            // ends. With no cursor there is nothing to close.
            if (cursor != null)
                cursor.close();
            progressLayout.setVisibility(View.GONE);
        }

        /**
         * Reads only the first value, because each publishProgress call passes a single folder.
         */
        public void addFolder(FolderInfo... values) {
            folders.add(values[0]);
            adapter.notifyDataSetChanged();
        }
    }
}
