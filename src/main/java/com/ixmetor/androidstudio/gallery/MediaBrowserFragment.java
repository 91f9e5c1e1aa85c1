/*
 * Gallery page that browses one media folder and opens whatever the user taps. Its folder path and
 * folder type come from the arguments set by GalleryPagerFragment, falling back to the video
 * folder. Once the view exists, loadContent waits for the thumbnail cache and then opens the start
 * folder through openItem. Taps open sub-folders in place, show images in an outside viewer, and
 * send every other file to the in-app player.
 */
package com.ixmetor.androidstudio.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixmetor.androidstudio.MSPlayerHelper;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.util.FileUtils;

import java.io.File;

public class MediaBrowserFragment extends FileBrowserFragment implements AdapterView.OnItemClickListener {
    String folderPath;
    int folderType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call must come first, because it creates gridView, fileFilter and pathHistory,
        // which are used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        fileFilter.setAcceptAllFiles();
        folderPath = getArguments().getString(AppConfig.GALLERYREQUESTFOLDER(), StoragePath.VIDEO.getPath());
        folderType = getArguments().getInt(AppConfig.EXTRAWHITELABEL(),
                AppConfig.SELECTVIDEOFOLDER());

        gridView.setOnItemClickListener(this);

        // Set before loadContent starts; the empty stub reads them only when it inflates. The
        // image branch keeps the base class icon, and both video branches set the same values.
        if (folderType == AppConfig.SELECTIMAGEFOLDER()) {
            emptyTextRes = R.string.no_media_head_image;
        } else if (folderType == AppConfig.SELECTAUDIOFOLDER()) {
            emptyIconRes = R.drawable.ic_music_off_white_128dp;
            emptyTextRes = R.string.no_media_head_audio;
        } else {
            if (folderType == AppConfig.SELECTVIDEOFOLDER()) {
                emptyIconRes = R.drawable.ic_filmstrip_off_white_128dp;
                emptyTextRes = R.string.no_media_head_video;
            } else {
                emptyIconRes = R.drawable.ic_filmstrip_off_white_128dp;
                emptyTextRes = R.string.no_media_head_video;
            }
        }

        loadContent();

        return view;
    }

    @Override
    protected void loadContent() {

        // The thumbnail cache directory goes to CacheLoadTask, which sets up the cache before the
        // start folder is opened.
        File cacheDirectory = FileUtils.getCacheDirectory("videoIcons");

        // Open the start folder once the thumbnail cache is ready
        new CacheLoadTask() {
            protected void onLoadFinished(Boolean result) {
                MediaItem startItem = new MediaItem();
                // The display name follows folderType: image, audio, and video for every other
                // type.
                startItem.name = folderType == AppConfig.SELECTIMAGEFOLDER() ? getResources().getString(R.string.image) : (folderType == AppConfig.SELECTAUDIOFOLDER() ? getResources().getString(R.string.audio) : getResources().getString(R.string.video));
                startItem.path = folderPath;
                startItem.mediaType = MediaType.DIRECTORY;

                openItem(startItem);
            }

            // Runs on the main thread once the cache is set, so openItem touches the views from
            // the UI thread.
            protected void onPostExecute(Boolean result) {
                onLoadFinished(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheDirectory);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MediaItem item = adapter.getItem(position);

        File file = new File(item.path);

        // A scan still listing the current folder is stopped before anything new opens.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (file.isDirectory() || item.mediaType == MediaType.STORAGE || item.mediaType == MediaType.DIRECTORY) {
            openItem(item);
        } else if (item.mediaType == MediaType.IMAGE) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri fileUri;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(getActivity(), "com.example.androidstudio.fileprovider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }

            intent.setDataAndType(fileUri, AppConfig.FILETYPEIMAGE());
            // Grants the chosen viewer access to the URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.openWith)));
        } else {
            Intent intent = new Intent(getActivity(), MSPlayerHelper.class);
            intent.setData(Uri.fromFile(new File(item.path)));
            startActivity(intent);
        }
    }
}
