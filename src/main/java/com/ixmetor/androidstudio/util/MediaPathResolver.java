/*
 * setCallback stores the callback, the copy folder and the wanted media kind in static fields.
 * Every scan shares them until the next setCallback. scanUri resolves file Uris directly and
 * content Uris through the DATA column; it copies the content to a temp file when no readable path
 * comes back. scanLatestAudio and scanLatestImage take the newest external MediaStore row instead.
 * Every route ends in deliver, which checks readability first and then checks the MIME type
 * against the kind.
 */
package com.ixmetor.androidstudio.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixmetor.androidstudio.enums.StoragePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Turns a Uri from the camera, a recorder or another app into a file path for ffmpeg. The result
 * goes to the callback set last: onFileReady with the path, onWrongFileType when the file is
 * not of the requested kind, onFileFailed when it cannot be read.
 */
public class MediaPathResolver {
    public interface PathCallback {
        void onFileReady(String path);

        void onWrongFileType();

        void onFileFailed();
    }

    private static PathCallback callback;
    private static String copyDir;
    /**
     * 1 video, 2 audio, 3 video or audio, 4 image.
     */
    private static int mediaKind;

    /**
     * kind uses the codes listed on mediaKind; tempDir may be null or empty to fall back to
     * StoragePath.TEMP.
     */
    public static void setCallback(PathCallback pathCallback, String tempDir, int kind) {
        callback = pathCallback;
        copyDir = tempDir;
        mediaKind = kind;
    }

    public static void scanUri(Uri uri, Activity activity) {
        ContentResolver resolver = activity.getContentResolver();
        String mime = resolver.getType(uri);
        String path = null;
        // A Uri of any other scheme leaves path null and ends in onFileFailed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            path = queryPath(resolver, uri, null);
            if (path == null || !new File(path).canRead()) {
                path = copyToFolder(resolver, uri, mime);
            }
        }
        // With no MIME type from the resolver, the type is guessed from the lowercased extension:
        // a path ending in .MP4 gives mp4 and then video/mp4.
        if (mime == null && path != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()).toLowerCase(Locale.ENGLISH));
        }
        deliver(path, mime);
    }

    public static void scanLatestAudio(Activity activity) {
        scanLatest(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/");
    }

    public static void scanLatestImage(Activity activity) {
        scanLatest(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/");
    }

    private static void scanLatest(Activity activity, Uri table, String mimePrefix) {
        String path = queryPath(activity.getContentResolver(), table, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // Only the type prefix is passed as the MIME type. An audio row passes for kinds 2 and 3,
        // an image row for kind 4, and either for an unlisted kind.
        deliver(path, path == null ? null : mimePrefix);
    }

    private static void deliver(String path, String mime) {
        // With no callback set, the result is dropped silently.
        if (callback == null) {
            return;
        }
        // Readability is checked before the type, so an unreadable file of the wrong kind reports
        // onFileFailed.
        if (path == null || !new File(path).canRead()) {
            callback.onFileFailed();
        } else if (!isOfKind(mime)) {
            callback.onWrongFileType();
        } else {
            callback.onFileReady(path);
        }
    }

    private static boolean isOfKind(String mime) {
        if (mime == null) {
            return false;
        }
        boolean video = mime.startsWith("video/");
        boolean audio = mime.startsWith("audio/");
        switch (mediaKind) {
            case 1:
                return video;
            case 2:
                return audio;
            case 3:
                return video || audio;
            case 4:
                return mime.startsWith("image/");
            // An unlisted kind code, including the default 0, accepts any non-null MIME type.
            default:
                return true;
        }
    }

    /**
     * The DATA column of the first row, or null.
     */
    private static String queryPath(ContentResolver resolver, Uri uri, String order) {
        String path = null;
        // Any RuntimeException from the query or the read yields null, which leads scanUri to copy
        // the content instead.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, order)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (RuntimeException ignore) {
        }
        return path;
    }

    /**
     * Copies content that has no readable file into the temp folder given with the callback, or
     * StoragePath.TEMP.
     */
    private static String copyToFolder(ContentResolver resolver, Uri uri, String mime) {
        String extension = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        File folder = new File(copyDir == null || copyDir.isEmpty() ? StoragePath.TEMP.getPath() : copyDir);
        folder.mkdirs();
        // The file name is the current time in milliseconds plus the extension mapped from the
        // MIME type, or no extension when none maps.
        File target = new File(folder, System.currentTimeMillis() + (extension == null ? "" : "." + extension));
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            return null;
        }
        return target.getAbsolutePath();
    }
}
