/*
 * Hosts a file browser that shows storage volumes and folders as a grid of media cards, with a
 * breadcrumb trail of the path above it. onCreate binds the views and creates an empty pathStack.
 * initFileCache builds the thumbnail cache in the background and then calls openStartPath, which
 * fills pathStack with Home and the folders leading to startPath before calling navigateTo.
 * navigateTo appends an item to pathStack, redraws the crumbs and replaces the adapter, then
 * either lists the storage volumes or starts a FileScanTask that streams entries into the adapter.
 * Back presses and crumb clicks trim pathStack and call navigateTo again; lock and fileCache are
 * shared with the scan tasks.
 */
package com.ixmetor.androidstudio.baseactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FileScanTask;
import com.ixmetor.androidstudio.audioprocessing.MediaFileFilter;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.KeyValuePair;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.AdHelper;
import com.ixmetor.androidstudio.util.FileNames;
import com.ixmetor.androidstudio.util.FileUtils;
import com.ixmetor.androidstudio.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileBrowserBaseActivity extends Activity
{
    /**
     * Turns MediaItems into recycled card views for the grid. navigateTo creates a new one for
     * every folder it opens, so an adapter only ever holds the entries of one folder.
     */
    public class FileAdapter extends ArrayAdapter<MediaItem>{

        private ImageLoader imageLoader = ImageLoader.getInstance();
        private final LayoutInflater inflater;
        private final int cardBackgroundColor;
        private final int actionBarColor;

        private FileAdapter(Context context){
            super(context, R.layout.filebrowseritem, R.id.name);
            inflater = LayoutInflater.from(context);
            cardBackgroundColor = ContextCompat.getColor(context, R.color.cardview_dark_background);
            actionBarColor = ContextCompat.getColor(context, R.color.actionBarColor);
        }

        /**
         * Returns false whenever multi-select is off or the map has not been created. Otherwise it
         * looks the item up by its file path, which is the key that selectedItems uses.
         */
        private boolean isItemSelected(String filePath){
            return multiSelect && selectedItems != null && selectedItems.containsKey(filePath);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final FileAdapter.ViewHolder holder;
            final MediaItem currentItem = getItem(position);

            // Standard holder pattern: a row is inflated only the first time, with its child views
            // cached in the tag; recycled rows reuse that holder.
            if (convertView == null){

                holder = new FileAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.filebrowseritem, parent, false);
                holder.cardView = (CardView) convertView.findViewById(R.id.baseCardView);
                holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
                holder.thumbNew = (ImageView) convertView.findViewById(R.id.thumbNew);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.lastMod = (TextView) convertView.findViewById(R.id.lastMod);
                holder.size = (TextView) convertView.findViewById(R.id.size);
                holder.checkSelected = (CheckBox) convertView.findViewById(R.id.checkSelected);
                convertView.setTag(holder);
            }
            else {
                holder = (FileAdapter.ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so the card colour and both thumbnails are reset every time
            // before the item's type sets them again.
            holder.cardView.setCardBackgroundColor(cardBackgroundColor);
            holder.thumbNew.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.VISIBLE);

            // Picks the icon by media type. A PICKER tile stores a drawable resource id in its
            // type field, taken from pickerPhotoRes or pickerVideoRes in navigateTo, and gets the
            // action bar colour in place of the card colour.
            if (currentItem.mediaType == MediaType.STORAGE)
                holder.thumb.setImageResource(R.drawable.ic_sd_card_white_24dp);
            else if (currentItem.mediaType == MediaType.PICKER){
                holder.cardView.setCardBackgroundColor(actionBarColor);
                holder.thumb.setImageResource(currentItem.type);
            }
            else if (currentItem.mediaType == MediaType.DIRECTORY)
                holder.thumb.setImageResource(R.drawable.ic_folder_white_24dp);
            else if (currentItem.mediaType == MediaType.IMAGE){
                holder.thumbNew.setVisibility(View.VISIBLE);
                imageLoader.displayImage("file://" + currentItem.path, holder.thumbNew, imageOptions);
            }
            else if (currentItem.mediaType == MediaType.AUDIO)
                holder.thumb.setImageResource(R.drawable.ic_music_note_white_24dp);
            else if (currentItem.mediaType == MediaType.VIDEO) {
                // A video shows its stored bitmap when it has one, and the generic movie icon
                // otherwise.
                if (currentItem.thumbnail != null) {
                    holder.thumbNew.setVisibility(View.VISIBLE);
                    holder.thumbNew.setImageBitmap(currentItem.thumbnail);
                }
                else
                    holder.thumb.setImageResource(R.drawable.ic_movie_white_24dp);
            }
            else if (currentItem.mediaType == MediaType.FLV)
                holder.thumb.setImageResource(R.drawable.ic_movie_white_24dp);
            else
                holder.thumb.setVisibility(View.GONE);

            holder.name.setText(currentItem.name);

            // Volumes, folders, pickers and NONE items have no date, size or checkbox, so all
            // three are hidden.
            if (currentItem.mediaType == MediaType.DIRECTORY || currentItem.mediaType == MediaType.STORAGE || currentItem.mediaType == MediaType.NONE || currentItem.mediaType == MediaType.PICKER) {
                holder.checkSelected.setVisibility(View.GONE);
                holder.lastMod.setVisibility(View.GONE);
                holder.size.setVisibility(View.GONE);
            }
            else {
                final File currentFile = new File(currentItem.path);
                holder.lastMod.setVisibility(View.VISIBLE);
                holder.size.setVisibility(View.VISIBLE);
                // If date formatting throws, the date view is cleared and made INVISIBLE rather
                // than GONE, so it still takes up its space in the row.
                try {
                    holder.lastMod.setText(FileNames.formatDate(currentFile.lastModified()));
                } catch (Exception e) {
                    holder.lastMod.setVisibility(View.INVISIBLE);
                    holder.lastMod.setText("");
                }
                holder.size.setText(currentItem.subtitle);

                // The checkbox appears only in multi-select mode. Its state is read from
                // selectedItems each time the row is bound.
                if (multiSelect) {
                    holder.checkSelected.setVisibility(View.VISIBLE);
                    holder.checkSelected.setChecked(isItemSelected(currentItem.path));
                }
            }
            return convertView;
        }

        /**
         * Caches a row's child views so getView does not look them up on every bind.
         */
        private class ViewHolder{
            CardView cardView;
            ImageView thumb;
            ImageView thumbNew;
            TextView name;
            TextView size;
            TextView lastMod;
            CheckBox checkSelected;
        }
    }
    /**
     * Builds fileCache on a background thread. The assignment and the clearing of loading happen
     * while holding lock, and notifyAll then wakes any thread waiting on that lock.
     */
    protected class CacheLoadTask extends AsyncTask<File,Void,Boolean>{

        protected Boolean loadFileCache(File... cacheFileDir){
            synchronized (lock){
                final File cacheDirectory = cacheFileDir[0];
                fileCache = FileUtils.createCache(cacheDirectory, 5242880L);
                loading = false;
                lock.notifyAll();
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(File... cacheFileDir) {
            return loadFileCache(cacheFileDir);
        }
    }
    /**
     * One monitor shared by CacheLoadTask and every FileScanTask, which receives it in its
     * constructor.
     */
    private final Object lock = new Object();

    private DisplayImageOptions imageOptions;
    private HorizontalScrollView foldersScroll;
    private LinearLayout hierarchyLayout;
    public FileAdapter adapter;
    public FileScanTask fileListTask = null;
    public boolean canNavigateBack = true;
    /**
     * Maps a file path to its item. It stays null until enableMultiSelect runs.
     */
    public Map<String,MediaItem> selectedItems = null;
    /**
     * With -1, finishWithSelection returns the paths to the caller through an Intent. With any
     * other value, the paths go to onFilesPicked instead.
     */
    protected int requestCode = -1;

    protected int emptyTextRes = R.string.no_media_head;
    protected int emptyImageRes = R.drawable.ic_image_off_white_128dp;

    /**
     * An empty value, the home sentinel, or a path that does not exist makes openStartPath open
     * Home.
     */
    protected String startPath = "";
    /**
     * When null, navigateTo does not save the opened path.
     */
    protected SharedPreferences prefs = null;
    protected String prefKey = "backup";

    /**
     * True until CacheLoadTask builds the cache. Its current value is copied into each
     * FileScanTask when that task is created.
     */
    private boolean loading = true;
    public MediaFileFilter thumbCache;
    private FileUtils fileCache;
    /**
     * Index 0 is the Home entry and the last element is the folder being shown. Each crumb's tag
     * is its index in this list.
     */
    public ArrayList<MediaItem> pathStack = null;
    public GridView gridView;
    private boolean multiSelect = false;
    private ViewStub emptyStub = null;
    public String cantReadFolderMessage;
    protected FloatingActionButton createFolderButton;
    protected boolean pickersEnabled = false;
    /**
     * Hides only the photo tile; the video tile is always added while pickers are enabled.
     */
    protected boolean pickerHidden = false;
    protected int pickerPhotoRes = R.drawable.ic_videocam_white_24dp;
    protected int pickerVideoRes = R.drawable.ic_video_library_white_24dp;
    protected String pickerLabel = "";
    protected String pickerVideoLabel = "";
    protected ArrayList<KeyValuePair> storageVolumes;

    /**
     * Screen density, used to turn 5dp of crumb padding into pixels.
     */
    private float density;

    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFabClick();
        }
    };

    private View.OnClickListener crumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            // A tag that fails to parse falls back to 0, the Home crumb.
            int position = 0;
            try {
                position = Integer.parseInt(v.getTag().toString());
            }
            catch (Exception error){
                Logger.logVerbose("FileBrowserBaseActivity", error.toString());
            }
            // Clicking the crumb of the folder already shown does nothing.
            if (position != pathStack.size() - 1) {
                final MediaItem nextItem = pathStack.get(position);

                if (fileListTask != null)
                    fileListTask.cancel(true);

                // Removes the clicked entry as well, because navigateTo appends it again. For
                // example, with [Home, sd, DCIM, Camera] and index 1 clicked, indexes 3, 2 and 1
                // are removed, and navigating to sd gives [Home, sd].
                for (int removeIndex = pathStack.size() - 1; removeIndex >= position; removeIndex--)
                    pathStack.remove(removeIndex);

                navigateTo(nextItem);
            }
        }
    };

    private TextView createCrumb(int position){
        // Padding of 5dp; at density 2.0 this is 10px.
        final int paddingRes = (int) (5 * density);
        final MediaItem breadData = pathStack.get(position);
        final LayoutInflater inflater = getLayoutInflater();
        final TextView breadLabel = (TextView) inflater.inflate(R.layout.textview_clickable, null,false).findViewById(R.id.textViewClickable);
        // HOME gets a house icon, STORAGE an SD card icon, and every other type an open folder
        // icon.
        final int typeRes = breadData.mediaType == MediaType.HOME ? R.drawable.ic_home_white_24dp : breadData.mediaType == MediaType.STORAGE ? R.drawable.ic_sd_card_white_24dp : R.drawable.ic_folder_open_white_24dp;
        breadLabel.setCompoundDrawablesWithIntrinsicBounds(typeRes,0,0,0);
        breadLabel.setCompoundDrawablePadding(paddingRes);
        breadLabel.setText(breadData.name);
        breadLabel.setTag(position);
        breadLabel.setOnClickListener(crumbClickListener);
        return breadLabel;
    }

    private void loadAds() {
        final FrameLayout layout = (FrameLayout) findViewById(R.id.adsPlacer);
        final AdView adView = AdHelper.createBannerAd(this);
        // AdHelper may return null, in which case the current contents of the container are left
        // as they are.
        if (adView != null) {
            layout.removeAllViews();
            layout.addView(adView);
            adView.loadAd(AdHelper.createAdRequest());
        }
    }

    /**
     * Appends one crumb per pathStack entry, with a chevron before every crumb except the first.
     * The caller clears hierarchyLayout beforehand.
     */
    private void rebuildCrumbs(){
        final int nodeCount = pathStack.size();
        for (int crumbIndex=0; crumbIndex<nodeCount;crumbIndex++){
            if (crumbIndex > 0){
                final ImageView separator = new ImageView(this);
                separator.setImageResource(R.drawable.ic_chevron_right_white_24dp);
                hierarchyLayout.addView(separator);
            }
            hierarchyLayout.addView(createCrumb(crumbIndex));
        }
        scrollCrumbsToEnd();
    }

    // Waits briefly so the new crumbs are laid out before scrolling to the last one.
    private void scrollCrumbsToEnd(){
        // The Handler is bound to the calling UI thread, so the scroll posted from the background
        // thread runs back on the UI thread.
        final Handler uiHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(100);
                }catch(InterruptedException error1){}
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        foldersScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                });
            }
        }).start();
    }

    /**
     * Appends item to pathStack without checking for it, so a caller that goes back must first
     * remove the target, as the crumb and back handlers do. When prefs is set, item.path is saved
     * under prefKey.
     */
    protected void navigateTo(MediaItem item){

        if (prefs != null){
            final SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(prefKey, item.path);
            prefEditor.apply();
        }

        hierarchyLayout.removeAllViews();
        pathStack.add(item);
        rebuildCrumbs();

        // A fresh adapter discards the previous folder's entries. The empty view stays hidden
        // until the scan shows that the folder is empty.
        adapter = new FileAdapter(this);
        gridView.setEmptyView(null);
        gridView.setAdapter(adapter);
        emptyStub.setVisibility(View.GONE);

        // Picker tiles always come first in the grid: the photo tile, unless it is hidden, and
        // then the video tile.
        if (pickersEnabled){
            final MediaItem videoPicker = new MediaItem();

            if (!pickerHidden) {
                final MediaItem photoPicker = new MediaItem();
                photoPicker.mediaType = MediaType.PICKER;
                photoPicker.name = pickerLabel;
                photoPicker.type = pickerPhotoRes;
                adapter.add(photoPicker);
            }

            videoPicker.mediaType = MediaType.PICKER;
            videoPicker.name = pickerVideoLabel;
            videoPicker.type = pickerVideoRes;
            adapter.add(videoPicker);
        }

        // The sentinel path means Home. It lists each storage volume, using key as the path and
        // value as the label, and starts no scan, so the empty view is never shown for Home.
        if (item.path.equals("android-studio-home-variable")){
            onHomeLoaded();
            for (int volIndex=0;volIndex<storageVolumes.size();volIndex++){
                final MediaItem volItem = new MediaItem();
                volItem.path = storageVolumes.get(volIndex).key;
                volItem.name = storageVolumes.get(volIndex).value;
                volItem.mediaType = MediaType.STORAGE;
                adapter.add(volItem);
            }
        }
        else{
            onDirectoryLoaded();
            final File currentDir = new File(item.path);
            // The scan runs off the UI thread. onProgressUpdate and onPostExecute run on the UI
            // thread, where they add entries and check whether the folder is empty.
            fileListTask = new FileScanTask(currentDir, thumbCache, fileCache, lock, loading){
                protected void onScanFinished(Boolean result) {
                    // Picker tiles are not files, so they do not count towards an empty folder.
                    final int excludedCount = pickersEnabled ? (pickerHidden ? 1 : 2) : 0;
                    // With both picker tiles enabled, excludedCount is 2, so a grid holding only
                    // those 2 tiles counts as empty.
                    if (adapter.getCount() <= excludedCount)
                        emptyStub.setVisibility(View.VISIBLE);
                }

                protected void addItems(MediaItem... values){
                    // Only the first value of each progress batch is added. A batch whose first
                    // value is null only refreshes the grid.
                    if (values != null && values.length >= 1 && values[0] != null){
                        adapter.add(values[0]);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onScanFinished(result);
                }

                @Override
                protected void onProgressUpdate(MediaItem... values) {
                    addItems(values);
                }
            };
            // Runs on the thread pool so the scan is not queued behind other AsyncTasks on the
            // serial executor.
            fileListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hook for subclasses; it receives the selection when requestCode is not -1.
     */
    protected void onFilesPicked(ArrayList<String> filePaths){
    }

    /**
     * Cancels any running scan first. With requestCode -1, the paths are returned as a string list
     * extra with RESULT_OK and the activity finishes.
     */
    protected void finishWithSelection(ArrayList<String> urls){
        if (fileListTask != null)
            fileListTask.cancel(true);

        if (requestCode == -1){
            final Intent data = new Intent();
            data.putStringArrayListExtra(AppConfig.AUDIOSELECTEDSRC(), urls);
            setResult(RESULT_OK, data);
            finish();
        }
        else {
            onFilesPicked(urls);
        }
    }

    /**
     * Creates a new map each time it is called, dropping any earlier selection.
     */
    protected void enableMultiSelect(){
        multiSelect = true;
        selectedItems = new HashMap<String,MediaItem>();
    }

    protected void onHomeLoaded(){

    }

    protected void onDirectoryLoaded(){

    }

    /**
     * Rebuilds the breadcrumb path for startPath. For example, if a volume has key /sd and
     * startPath is /sd/a/b, the stack becomes [Home, /sd, a] and navigateTo then appends b.
     */
    protected void openStartPath(){
        MediaItem defaultItem = new MediaItem();
        defaultItem.name = "Home";
        defaultItem.path = "android-studio-home-variable";
        defaultItem.mediaType = MediaType.HOME;

        final File startPathDir = new File(startPath);

        // Here pathStack is still empty, so navigateTo leaves Home as its only entry.
        if (startPath.equals("") || startPath.equals("android-studio-home-variable") || !startPathDir.exists()){
            navigateTo(defaultItem);
            return;
        }

        pathStack.add(defaultItem);
        MediaItem pathItem = new MediaItem();

        for (int volIndex=0;volIndex<storageVolumes.size();volIndex++){
            // This is a substring match, and the first volume in list order whose key occurs
            // anywhere in startPath is chosen.
            if (startPath.contains(storageVolumes.get(volIndex).key)){
                pathItem = new MediaItem();
                pathItem.path = storageVolumes.get(volIndex).key;
                pathItem.name = storageVolumes.get(volIndex).value;
                pathItem.mediaType = MediaType.STORAGE;

                if (!startPath.equals(storageVolumes.get(volIndex).key)) {
                    pathStack.add(pathItem);

                    // Insert the intermediate folders between the storage root and the start folder.
                    File nextPath = startPathDir.getParentFile();
                    // Walks up from the parent of startPath until it reaches the volume root. Each
                    // folder is inserted at index 2, so each one pushes the deeper folders added
                    // before it to the right, and the list ends up in order from shallow to deep.
                    while (!nextPath.getAbsolutePath().equals(pathItem.path)) {
                        final MediaItem crumbItem = new MediaItem();
                        crumbItem.path = nextPath.getAbsolutePath();
                        crumbItem.name = nextPath.getName();
                        crumbItem.mediaType = MediaType.DIRECTORY;
                        pathStack.add(2, crumbItem);
                        nextPath = nextPath.getParentFile();
                    }
                }
                break;
            }
        }

        // A start folder below a storage root, or under no listed volume, is opened itself (the
        // latter straight under Home). When startPath equals a volume key, only Home is on the
        // stack and the storage item itself is opened.
        if (!startPath.equals(pathItem.path)){
            pathItem = new MediaItem();
            pathItem.path = startPathDir.getAbsolutePath();
            pathItem.name = startPathDir.getName();
            pathItem.mediaType = MediaType.DIRECTORY;
        }
        navigateTo(pathItem);
    }

    /**
     * The cache directory is named "videoIcons". openStartPath runs in onPostExecute, on the UI
     * thread, only after the cache exists, so the first scan receives the built cache.
     */
    protected void initFileCache(){
        final File cacheFileDir = FileUtils.getCacheDirectory("videoIcons");
        new CacheLoadTask(){
            @Override
            protected void onPostExecute(Boolean fileSearchResult) {
                onCacheLoaded(fileSearchResult);
            }

            protected void onCacheLoaded(Boolean fileSearchResult){
                openStartPath();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheFileDir);
    }

    protected void onFabClick(){

    }

    protected void onSelectionRequested() {

    }

    protected void onNavigationExit(){

    }

    /**
     * Collects the stored items' paths. An empty selection shows a toast and keeps the activity
     * open. Without multi-select, the decision is left to onSelectionRequested.
     */
    protected void confirmSelection(){
        if (multiSelect) {
            final ArrayList<String> selectedPaths = new ArrayList<String>();
            for (final String selectedPath : selectedItems.keySet()) {
                selectedPaths.add(selectedItems.get(selectedPath).path);
            }

            if (selectedPaths.size() > 0)
                finishWithSelection(selectedPaths);
            else {
                final Toast errToast = Toast.makeText(this, R.string.noFileSelected, Toast.LENGTH_SHORT);
                errToast.show();
            }
        }
        else {
            onSelectionRequested();
        }
    }

    @Override
    public void onBackPressed(){
        // While canNavigateBack is false, the back key is ignored completely.
        if (canNavigateBack) {
            try {
                int removeIndex = pathStack.size() - 1;

                if (fileListTask != null)
                    fileListTask.cancel(true);

                // Removes both the current entry and its parent, then reopens the parent, which
                // navigateTo adds back. For example, [Home, sd, DCIM] becomes [Home] and then
                // [Home, sd].
                if (removeIndex > 0) {
                    final int itemIndex = pathStack.size() - 2;
                    MediaItem navItem = pathStack.get(itemIndex);
                    for (int i = removeIndex; i >= itemIndex; i--)
                        pathStack.remove(i);

                    navigateTo(navItem);
                }
                else{
                    // At Home, the only entry, back cancels and closes the browser.
                    setResult(RESULT_CANCELED);
                    onNavigationExit();
                    finish();
                }

            }
            catch (Exception e){
                // Any failure while going back also cancels and closes the browser rather than
                // leaving a half-built stack.
                setResult(RESULT_CANCELED);
                onNavigationExit();
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newSettings){
        super.onConfigurationChanged(newSettings);
        // Reloads the banner ad so it matches the new configuration.
        loadAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only sets up views and state; browsing starts when initFileCache or openStartPath is
        // called.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        storageVolumes = StorageUtils.getStorageDirectories();
        thumbCache = new MediaFileFilter();

        // RGB_565 uses half the memory per pixel of ARGB_8888. Decoded thumbnails are cached both
        // in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading_image)
                .showImageForEmptyUri(R.drawable.null_image)
                .showImageOnFail(R.drawable.null_image)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        foldersScroll = (HorizontalScrollView) findViewById(R.id.foldersList);
        hierarchyLayout = (LinearLayout) findViewById(R.id.hierarchy);
        gridView = (GridView) findViewById(R.id.itemList);
        emptyStub = (ViewStub) findViewById(R.id.emptyList);
        // A ViewStub inflates the first time it is made visible. This listener then fills the
        // empty image and text from emptyImageRes and emptyTextRes, so subclasses must set those
        // before that happens.
        ViewStub.OnInflateListener inflListener = new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub innerStub, View inflated){
                final ImageView emptyImage = (ImageView) findViewById(R.id.emptyListImage);
                emptyImage.setImageResource(emptyImageRes);
                final TextView emptyText = (TextView) findViewById(R.id.emptyListText);
                emptyText.setText(emptyTextRes);
            }
        };
        emptyStub.setOnInflateListener(inflListener);

        createFolderButton = (FloatingActionButton) findViewById(R.id.createFolder);
        density = getResources().getDisplayMetrics().density;
        cantReadFolderMessage = getResources().getString(R.string.cantReadFolder);
        pathStack = new ArrayList<MediaItem>();
        createFolderButton.setOnClickListener(fabClickListener);
        // Hides the button without animation; it stays hidden until a subclass shows it.
        createFolderButton.hide(false);
        loadAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Switches on the id returned by BasicDetails.getMenuItemId.
        switch (BasicDetails.getMenuItemId(this, item))
        {
            case android.R.id.home:
                // The Up button closes the browser as a cancel, unlike back, which moves one
                // folder up. When canNavigateBack is false, there is no break, so control falls
                // through to the default branch.
                if (canNavigateBack) {
                    setResult(RESULT_CANCELED);
                    onNavigationExit();
                    finish();
                    result = true;
                    break;
                }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
