package com.ixmetor.androidstudio.audioprocessing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.util.FileNames;
import com.ixmetor.androidstudio.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * This is an AsyncTask that scans files inside a directory. The instance of this class gets the reference of the directory path and then scans
 * file one by one. For each file, it sanitizes the file name and checks the file extension. Each prepared MediaItem is sent across the program
 * using the publish progress method.
 *
 * At the end of scanning, the video thumbnails are loaded in the background, unless the task was created paused, and each update is announced
 * using the publish progress method.
 */
public class FileScanTask extends AsyncTask <Void, MediaItem, Boolean>{
    private final File directory;
    public MediaFileFilter fileFilter;
    private FileUtils thumbnailCache;
    private ArrayList<MediaItem> scannedItems;
    private String[] sizeUnits = {"KB","MB","GB"}; //This File unit is used to display file size
    private boolean paused = true;
    private final Object cacheLock;
    private String[] audioExtensions;
    /**
     * Directories come first, then names are compared lowercased in the English locale. For
     * example, [b.mp3, Music/, a.mp3] sorts to [Music/, a.mp3, b.mp3].
     */
    private Comparator<? super File> fileComparator = new Comparator<Object>() { //This comparator is used by the sorting method. This sort files alphabatically, directories first
        private int compareFiles (File a, File b){
            if(a.isDirectory()){
                if(b.isDirectory()){
                    return String.valueOf(a.getName().toLowerCase(Locale.ENGLISH)).compareTo(b.getName().toLowerCase(Locale.ENGLISH));
                }else{
                    return -1;
                }
            }else{
                if(b.isDirectory()){
                    return 1;
                }else{
                    return String.valueOf(a.getName().toLowerCase(Locale.ENGLISH)).compareTo(b.getName().toLowerCase(Locale.ENGLISH));
                }
            }
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareFiles((File)object1, (File)object2);
        }
    };

    protected FileScanTask (File directory, MediaFileFilter mediaFileFilter, FileUtils thumbnailCache, Object cacheLock, boolean paused) {
        this.directory = directory;
        this.fileFilter = mediaFileFilter;
        scannedItems = new ArrayList<MediaItem>();
        this.thumbnailCache = thumbnailCache;
        this.paused = paused;
        this.cacheLock = cacheLock;
        audioExtensions = MainApp.getAppContext().getResources().getStringArray(R.array.audio_formats_new);
    }

    private Bitmap getCachedThumbnail(String title){
        //Access to the thumbnail cache is synchronized on the shared lock.
        Bitmap cachedThumbnail;
        // The same lock object guards the cache and the paused flag, so the wait is released by a
        // notify on cacheLock.
        synchronized (cacheLock){
            //It first blocks while the task is paused.
            while(paused){
                try {
                    // An interrupt is swallowed, and the loop checks the flag again before going
                    // on.
                    cacheLock.wait();
                } catch (InterruptedException e) {
                    //We keep on working even after interrupt.;
                }
            }
            if(thumbnailCache != null) {
                cachedThumbnail = thumbnailCache.getBitmap(title);
            }
            else{
                cachedThumbnail = null;
            }

        }
        return cachedThumbnail;
    }

    private void cacheThumbnail (String title, Bitmap thumbnail){
        synchronized (cacheLock) {
            //It first blocks until it gets chance to access.
            if(thumbnailCache != null && thumbnailCache.getBitmap(title) == null) {
                thumbnailCache.addBitmap(title, thumbnail);
            }
        }
    }

    private boolean isAudioFile (File file){
        //It checks if it is a valid audio file or not.
        boolean isAudio = false;
        for (String audioExtension : audioExtensions) {
            //We check the file extension of the file
            if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(audioExtension)) {
                isAudio = true;
                break;
            }
        }
        return isAudio;
    }

    protected Boolean scanDirectory (Void...args) {
        //It scans a directory and loads the subfiles in it.
        File [] subFiles = directory.listFiles(fileFilter);
        // listFiles returns null when the path is not a readable directory or an I/O error occurs.
        if (subFiles == null) {
            return false;
        }
        Arrays.sort(subFiles, fileComparator); //Here, the file sorting is done.
        for (File newFile:subFiles) {
            if (newFile.canRead()) {
                //It reads the file and then prepares display item representation.
                MediaItem mediaItem = new MediaItem();
                //We sanitize file
                File sanitizedFile = FileNames.sanitizeFile(newFile);
                //A file whose name has to be changed is listed only if the rename succeeds.
                boolean usable = sanitizedFile.equals(newFile);
                // A name that sanitizing changes is renamed on disk. If the rename fails, usable
                // stays false and the file is not listed.
                if (!usable) {
                    //If it was changed
                    usable = newFile.renameTo(sanitizedFile);
                    if(usable){
                        //We broadcast change for original file
                        Intent scanOriginal = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanOriginal.setData(Uri.fromFile(newFile));
                        MainApp.getAppContext().sendBroadcast(scanOriginal);
                        //We broadcast change for modified file
                        Intent scanSanitized = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanSanitized.setData(Uri.fromFile(sanitizedFile));
                        MainApp.getAppContext().sendBroadcast(scanSanitized);
                    }
                    else{
                        //We refrers to the first file.
                        sanitizedFile = newFile;
                    }
                }else{
                    //We refrers to the first file.
                    sanitizedFile = newFile;
                }
                if(usable) {
                    mediaItem.path = sanitizedFile.getPath();
                    if (sanitizedFile.isDirectory()) {
                        mediaItem.mediaType = MediaType.DIRECTORY;
                    } else {
                        // Images and FLV are checked by extension first, then the audio list. Any
                        // other file that passed the filter is treated as video.
                        if (sanitizedFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".jpg") || sanitizedFile.getName().
                                toLowerCase(Locale.ENGLISH).endsWith(".png") || sanitizedFile.getName().toLowerCase(Locale.
                                ENGLISH).endsWith(".gif") || sanitizedFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".bmp")) {
                            mediaItem.mediaType = MediaType.IMAGE;
                        } else if (sanitizedFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".flv")) {
                            mediaItem.mediaType = MediaType.FLV;
                        } else {
                            if (isAudioFile(sanitizedFile)) {
                                mediaItem.mediaType = MediaType.AUDIO;
                            } else {
                                mediaItem.mediaType = MediaType.VIDEO;
                            }
                        }
                        //For displaying file size, it converts the file size from byte to kb mb or gb.
                        long size = sanitizedFile.length();
                        int counter = 0;
                        // Integer division truncates, and the loop stops at GB. For example, 1536
                        // bytes gives "1KB" and 5368709120 bytes gives "5GB". Files under 1024
                        // bytes get no subtitle.
                        while (size >= 1024 && counter < sizeUnits.length) {
                            size = size / 1024;
                            mediaItem.subtitle = size + sizeUnits[counter];
                            counter++;
                        }
                    }
                    mediaItem.name = sanitizedFile.getName();
                    // A cancelled scan stops before publishing, so no half-built item is sent.
                    if(isCancelled()){
                        return false;
                    }
                    //After the display object ie generated, it is added to list for further processing.
                    scannedItems.add(mediaItem);
                    // This is the item just added, published so the list grows while the scan
                    // runs.
                    publishProgress(scannedItems.get(scannedItems.size() - 1));
                }
            }
        }

        // Thumbnails are loaded after all items are published, so the list appears before the slow
        // thumbnail work.
        if (!paused) { //Thumbnails are loaded only when the task is not paused.
            //It goeas through the list of items and checks if any of them are video, if any of them are found, it loads the thumbnail for using in the list. Just before loading, it checks the internal cache for it, if it is seen, then it is provided from the cache. If it is not found in internal cache, it asks the system to generate the thumbnail. After generating thumbnail, it is added to the cahce using the key of video file path.
            for (MediaItem item : scannedItems) {
                if (item.mediaType == MediaType.VIDEO && item.thumbnail == null) {
                    Bitmap rawThumb = null;
                    String cacheKey = String.valueOf(item.path);
                    try {
                        rawThumb = getCachedThumbnail(cacheKey);
                        // The system thumbnail is generated only when the cache has none for this
                        // path.
                        if (rawThumb == null && !isCancelled()) {
                            rawThumb = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MICRO_KIND);
                        }
                        if(rawThumb != null && !isCancelled()) {
                            cacheThumbnail(cacheKey, rawThumb);
                        }else if(!isCancelled()){
                            rawThumb = null;
                        }
                        // A thumbnail made after cancellation is not attached to the item.
                        if(!isCancelled()) {
                            item.thumbnail = rawThumb;
                        }
                    } catch (OutOfMemoryError e) {
                        // On OutOfMemoryError the thumbnail stays null, a collection is requested,
                        // and the loop goes on to the next item.
                        System.gc();
                        Runtime.getRuntime().gc();
                    }
                    if(!isCancelled()) {
                        //It passes the new item and the list is updated by notifying adapter.
                        publishProgress((MediaItem) null);
                    }else{
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        //We scan the directory above.
        return scanDirectory(params);
    }
}
