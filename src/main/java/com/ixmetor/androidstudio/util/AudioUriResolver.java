/*
 * Looks up a file path in the MediaStore audio tables, external volume first, and returns a
 * content Uri made from the matching row's id. It records in externalStorage which volume matched.
 */
package com.ixmetor.androidstudio.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/*
 * Resolves a file path to a MediaStore audio content URI.
 */
public class AudioUriResolver {

    public enum UriType {
        CONTENT,
        FILE
    }

    /**
     * Whether the last resolved Uri is on the external volume.
     */
    public boolean externalStorage = false;

    /**
     * Returns the _ID of the first row whose DATA column matches the path, or -1.
     */
    private long queryIdByPath(Uri baseUri, ContentResolver contentResolver, String path) {
        long id = -1;
        // The path is a LIKE pattern, so % and _ in it match any characters; only the first row is
        // used, and the cursor is closed before returning.
        Cursor query = contentResolver.query(baseUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{path}, null);
        if (query != null) {
            if (query.moveToFirst()) {
                id = query.getLong(query.getColumnIndex(MediaStore.MediaColumns._ID));
            }
            query.close();
        }
        return id;
    }

    /**
     * External storage is searched before internal. Null when neither holds the file or the type
     * is FILE.
     */
    public Uri resolveUri(UriType uriType, ContentResolver contentResolver, String path) {
        if (uriType != UriType.CONTENT) {
            return null;
        }
        for (Uri volume : new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI}) {
            long id = queryIdByPath(volume, contentResolver, path);
            if (id > -1) {
                // A reference comparison works because volume is the same constant object that was
                // placed in the array.
                externalStorage = volume == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return Uri.withAppendedPath(volume, "" + id);
            }
        }
        return null;
    }
}
