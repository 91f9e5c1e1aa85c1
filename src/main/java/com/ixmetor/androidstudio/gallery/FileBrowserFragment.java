/*
 * Base fragment that shows one folder at a time in a grid and keeps a stack of the folders opened
 * so far. openItem records the folder and replaces the adapter. For the virtual root it lists the
 * storage volumes; otherwise it starts a FileScanTask that streams items into the adapter from the
 * background. goBack pops the stack and reopens the parent. CacheLoadTask sets up the disk cache
 * under the shared lock, and subclasses override the empty hooks and set the empty-view resources
 * before a folder is shown.
 */
package com.ixmetor.androidstudio.gallery;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FileScanTask;
import com.ixmetor.androidstudio.audioprocessing.MediaFileFilter;
import com.ixmetor.androidstudio.defaults.KeyValuePair;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.util.FileNames;
import com.ixmetor.androidstudio.util.FileUtils;
import com.ixmetor.androidstudio.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserFragment extends Fragment {
    public GridView gridView;
    public MediaFileFilter fileFilter;
    public FileBrowserAdapter adapter;
    public FileScanTask loadTask = null;
    /**
     * Stack of opened folders with the one on screen last; it is created in onCreateView, so
     * openItem needs the view to exist first.
     */
    public ArrayList<MediaItem> pathHistory = null;
    public String errorMessage;
    /**
     * Volume path as key and display name as value, listed when the virtual root is opened.
     */
    protected ArrayList<KeyValuePair> storageRoots;
    /**
     * Shown by the empty view; subclasses may change them up to the moment the stub inflates,
     * because they are read only then.
     */
    protected int emptyTextRes = R.string.no_media_head,
            emptyIconRes = R.drawable.ic_image_off_white_128dp;
    protected SharedPreferences prefs = null;
    /**
     * Preference key under which openItem saves the last opened folder.
     */
    protected String prefKey = "backup";
    private DisplayImageOptions imageOptions;
    private FileUtils diskCache;
    private ViewStub emptyStub = null;
    /**
     * Cleared by CacheLoadTask; each FileScanTask receives the value it has at the moment openItem
     * creates the scan, since a boolean is passed by value.
     */
    private boolean cacheLoading = true;
    /**
     * Shared with FileScanTask and CacheLoadTask to guard diskCache and cacheLoading.
     * CacheLoadTask notifies waiters once the cache is set.
     */
    private final Object lock = new Object();

    protected void onLoadStart() {
    }

    /**
     * Saves the folder path with commit, which writes synchronously, then pushes the folder onto
     * pathHistory. A fresh adapter replaces the old listing so nothing from the previous folder
     * remains.
     */
    protected void openItem(MediaItem folder) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefKey, folder.path);
            editor.commit();
        }

        pathHistory.add(folder);

        adapter = new FileBrowserAdapter(getActivity());

        // Detached while loading so the placeholder does not appear during the scan;
        // onScanFinished attaches it again.
        gridView.setEmptyView(null);
        gridView.setAdapter(adapter);

        // Virtual root that lists the available storage volumes
        if (folder.path.equals("android-studio-home-variable")) {
            onLoadStart();

            // Each volume becomes a STORAGE entry, and no scan runs for this root.
            for (int i = 0; i < storageRoots.size(); i++) {
                MediaItem item = new MediaItem();
                item.path = storageRoots.get(i).key;
                item.name = storageRoots.get(i).value;
                item.mediaType = MediaType.STORAGE;
                adapter.add(item);
            }
        } else {
            prepareFolder();
            File file = new File(folder.path);

            // onProgressUpdate and onPostExecute run on the main thread, so every adapter change
            // from the scan happens there.
            loadTask = new FileScanTask(file, fileFilter, diskCache, lock, cacheLoading) {
                protected void onScanFinished(Boolean result) {
                    gridView.setEmptyView(emptyStub);
                }

                protected void onItemFound(MediaItem... item) {
                    // Guards against an empty or null progress batch; only the first item of a
                    // batch is added.
                    if (item != null && item.length >= 1 && item[0] != null) {
                        adapter.add(item[0]);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onScanFinished(result);
                }

                @Override
                protected void onProgressUpdate(MediaItem... values) {
                    onItemFound(values);
                }
            };
            // The thread pool executor lets the scan run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    protected void prepareFolder() {
    }

    protected void loadContent() {
    }

    /**
     * Cancels the running scan first. Returns false when there is no parent to go to, or when
     * anything throws, for example if goBack runs before onCreateView has created pathHistory.
     */
    public boolean goBack() {
        boolean result = false;

        try {
            int current = pathHistory.size() - 1;

            if (loadTask != null) {
                loadTask.cancel(true);
            }

            if (current > 0) {

                // With history [A, B, C], last is 1 and folder is B. The loop removes C and B, and
                // openItem(B) leaves [A, B].
                int last = pathHistory.size() - 2;

                MediaItem folder = pathHistory.get(last);

                // Drop the current and the parent entry; openItem adds the parent again
                for (int i = pathHistory.size() - 1; i >= last; i--) {
                    pathHistory.remove(i);
                }
                openItem(folder);
                result = true;
            }
        } catch (Exception ignore) {
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.file_browser_view_gallery, container, false);

        storageRoots = StorageUtils.getStorageDirectories();
        fileFilter = new MediaFileFilter();

        // RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency; images are cached
        // both in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading_image)
                .showImageForEmptyUri(R.drawable.null_image)
                .showImageOnFail(R.drawable.null_image)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        gridView = view.findViewById(R.id.itemList);
        emptyStub = view.findViewById(R.id.emptyList);

        // Icon and text are set when the stub first inflates, so values assigned during subclass
        // setup are the ones shown.
        emptyStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub viewStub, View inflatedView) {
                ImageView image = view.findViewById(R.id.emptyListImage);
                image.setImageResource(emptyIconRes);
                TextView text = view.findViewById(R.id.emptyListText);
                text.setText(emptyTextRes);
            }
        });

        errorMessage = getResources().getString(R.string.cantReadFolder);

        pathHistory = new ArrayList<>();

        return view;
    }

    /**
     * Creates the disk cache for the given directory while holding lock, then marks loading as
     * done and wakes every thread waiting on lock. Only params[0] is used.
     */
    protected class CacheLoadTask extends AsyncTask<File, Void, Boolean> {
        protected Boolean doInBackground(File... params) {
            return initCache(params);
        }

        protected Boolean initCache(File... params) {
            synchronized (lock) {
                File dir = params[0];

                // 5242880 bytes is 5 × 1024 × 1024, a 5 MiB limit.
                diskCache = FileUtils.createCache(dir, 5242880L);

                cacheLoading = false;

                lock.notifyAll();
            }

            return true;
        }
    }

    public class FileBrowserAdapter extends ArrayAdapter<MediaItem> {
        private final LayoutInflater inflater;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        private class ViewHolder {
            ImageView thumb, thumbNew;
            TextView name;
            TextView size;
            TextView lastModified;
        }

        public FileBrowserAdapter(Context context) {
            super(context, R.layout.filebrowseritem, R.id.name);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rows are recycled through the ViewHolder tag, so each bind resets both thumbnail
         * visibilities before choosing one. Type icons go in thumb, while images and video frames
         * go in thumbNew.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = getItem(position);
            ViewHolder holder;
            View view = convertView;

            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.filebrowseritem, parent, false);
                holder.thumb = view.findViewById(R.id.thumb);
                holder.thumbNew = view.findViewById(R.id.thumbNew);
                holder.name = view.findViewById(R.id.name);
                holder.lastModified = view.findViewById(R.id.lastMod);
                holder.size = view.findViewById(R.id.size);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.thumbNew.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.VISIBLE);

            if (item.mediaType == MediaType.STORAGE) {
                holder.thumb.setImageResource(R.drawable.ic_sd_card_white_24dp);
            } else if (item.mediaType == MediaType.DIRECTORY) {
                holder.thumb.setImageResource(R.drawable.ic_folder_white_24dp);
            } else if (item.mediaType == MediaType.IMAGE) {
                holder.thumbNew.setVisibility(View.VISIBLE);
                imageLoader.displayImage("file://" + item.path, holder.thumbNew, imageOptions);
            } else if (item.mediaType == MediaType.AUDIO) {
                holder.thumb.setImageResource(R.drawable.ic_music_note_white_24dp);
            } else if (item.mediaType == MediaType.VIDEO) {
                if (item.thumbnail != null) {
                    holder.thumbNew.setVisibility(View.VISIBLE);
                    holder.thumbNew.setImageBitmap(item.thumbnail);
                } else {
                    holder.thumb.setImageResource(R.drawable.ic_movie_white_24dp);
                }
            } else if (item.mediaType == MediaType.FLV) {
                holder.thumb.setImageResource(R.drawable.ic_movie_white_24dp);
            } else {
                holder.thumb.setVisibility(View.GONE);
            }

            holder.name.setText(item.name);

            // Folders, volumes and NONE items have no date or size, so both fields are blanked to
            // clear text left from a recycled row.
            if (item.mediaType == MediaType.DIRECTORY || item.mediaType == MediaType.STORAGE || item.mediaType == MediaType.NONE) {
                holder.lastModified.setText("");
                holder.size.setText("");
            } else {
                File file = new File(item.path);

                try {
                    // If the date lookup fails, the field is left empty and the bind continues.
                    holder.lastModified.setText(FileNames.formatDate(file.lastModified()));
                } catch (Exception e) {
                    holder.lastModified.setText("");
                }
                holder.size.setText(item.subtitle);
            }


            return view;
        }
    }
}
