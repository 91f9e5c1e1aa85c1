/*
 * Finds a file path among the MediaStore image rows, searching the external volume and then the
 * internal one. It returns the content Uri of the first matching row, or null.
 */
package com.ixmetor.androidstudio.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Resolve media uri using image source (ContentProvider or File path)
 */

public class ImageUriResolver {
    /**
     * Only CONTENT is resolved by getUri; any other type returns null.
     */
    public enum SourceType {
        CONTENT, FILE
    };

    /**
     * Pairs each volume with its images content Uri; getUri reads the uri field directly.
     */
    private enum MediaStoreVolume {
        INTERNAL(MediaStore.Images.Media.INTERNAL_CONTENT_URI), EXTERNAL(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        private Uri uri;

        private MediaStoreVolume(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Get media id from the provided media uri.
     */
    private long queryMediaId(Uri mediaUri, ContentResolver resolver, String data) {
        // data is a LIKE pattern, so % and _ in it act as wildcards. Only the first matching row
        // is used. Returns -1 if there is no row or no cursor.
        Cursor cursor = resolver.query(mediaUri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + " LIKE ?", new String[] {data}, null);
        long id = -1;
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            // The id is read with getInt and widened to long.
            id = cursor.getInt(idIndex);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Get media uri using the image source.
     */
    public Uri getUri(SourceType sourceType, ContentResolver resolver, String data) {
        switch (sourceType) {
            // External is searched first, so a match there wins over internal. The result is the
            // volume uri plus "/" and the id.
            case CONTENT:
                //Find in external storage first.
                Uri externalUri = MediaStoreVolume.EXTERNAL.uri;
                long mediaId = queryMediaId(externalUri, resolver, data);
                if (mediaId > -1) {
                    return Uri.withAppendedPath(externalUri, "" + mediaId);
                }

                //Find in internal storage.
                Uri internalUri = MediaStoreVolume.INTERNAL.uri;
                mediaId = queryMediaId(internalUri, resolver, data);
                if (mediaId > -1) {
                    return Uri.withAppendedPath(internalUri, "" + mediaId);
                }
                // Reached when neither volume has a match, so the method returns null below.
                break;
            default:
                // FILE, and any other source type, returns null without running a query.
                return null;
        }
        return null;
    }
}
