package com.ixmetor.androidstudio.audioprocessing;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.util.FileUtils;

import java.io.File;
import java.util.Locale;

/**
 * This is an AsyncTask that scans an input file of suppported media type and returns a MediaItem.
 * Based on the type of media item, it may also load a thumbnail for it.
 */
public class SingleFileTask extends AsyncTask <Void, Void, MediaItem>{
    private final File file;
    private FileUtils thumbnailCache;
    /**
     * When true, no thumbnail is loaded and getCachedThumbnail waits on cacheLock.
     */
    private boolean skipThumbnail = true;
    private final Object cacheLock;
    private String[] audioExtensions;

    protected SingleFileTask (File file, FileUtils thumbnailCache, Object cacheLock, boolean skipThumbnail) {
        this.file = file;
        this.thumbnailCache = thumbnailCache;
        this.skipThumbnail = skipThumbnail;
        this.cacheLock = cacheLock;
        audioExtensions = MainApp.getAppContext().getResources().getStringArray(R.array.audio_formats_new);
    }

    private Bitmap getCachedThumbnail(String title){
        //Access to the thumbnail cache is synchronized on the shared lock.
        Bitmap cachedThumbnail;
        synchronized (cacheLock){
            //It first blocks while thumbnails are to be skipped.
            while(skipThumbnail){
                try {
                    // An interrupt is swallowed, and the loop checks the flag again.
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
        //This method checks if a file is an audio file or not.
        boolean isAudio = false;
        for (String audioExtension : audioExtensions) {
            //We match against the extension of the file.
            if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(audioExtension)) {
                isAudio = true;
                break;
            }
        }
        return isAudio;
    }

    protected MediaItem loadFileInfo (Void...args) {
        //It reads the file and then prepares display item representation.
        MediaItem mediaItem = new MediaItem();
        mediaItem.path = file.getPath();
        // Images and FLV are checked by extension first, then the audio list. Any other file is
        // treated as video.
        if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".jpg") || file.getName().
                toLowerCase(Locale.ENGLISH).endsWith(".png") || file.getName().toLowerCase(Locale.
                ENGLISH).endsWith(".gif") || file.getName().toLowerCase(Locale.ENGLISH).endsWith(".bmp")) {
            mediaItem.mediaType = MediaType.IMAGE;
        } else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".flv")) {
            mediaItem.mediaType = MediaType.FLV;
        } else {
            //It checks if it is an audio or not.
            if (isAudioFile(file)) {
                mediaItem.mediaType = MediaType.AUDIO;
            } else {
                mediaItem.mediaType = MediaType.VIDEO;
            }
        }
        // Only video gets a thumbnail, and only when thumbnails are not skipped.
        if(!skipThumbnail && mediaItem.mediaType == MediaType.VIDEO && mediaItem.thumbnail == null) {
            Bitmap rawThumb = null;
            String cacheKey = String.valueOf(mediaItem.path);
            try {
                rawThumb = getCachedThumbnail(cacheKey);
                if (rawThumb == null && !isCancelled()) {
                    rawThumb = ThumbnailUtils.createVideoThumbnail(mediaItem.path, MediaStore.Video.Thumbnails.MICRO_KIND);
                }
                if(rawThumb != null && !isCancelled()) {
                    cacheThumbnail(cacheKey, rawThumb);
                }else if(!isCancelled()){
                    rawThumb = null;
                }
                // A thumbnail made after cancellation is not attached.
                if(!isCancelled()) {
                    mediaItem.thumbnail = rawThumb;
                }
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the item is returned without a thumbnail.
                System.gc();
                Runtime.getRuntime().gc();
            }
        }
        return mediaItem;
    }

    @Override
    protected MediaItem doInBackground(Void... params) {
        //It forwards the call to the method that does the work.
        return loadFileInfo(params);
    }
}
