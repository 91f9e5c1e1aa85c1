/*
 * Turns a file path into a MediaStore video content Uri. It queries the external and then the
 * internal video table for a row whose DATA column matches, and appends that row's _ID to the
 * table's Uri.
 */
package com.ixmetor.androidstudio.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

/*
 * Resolves a file path to a MediaStore video content URI.
 */
public class VideoUriResolver {

    /**
     * Pairs each storage volume with its video content Uri; only resolveUri reads it.
     */
    private enum MediaStoreVolume {
        INTERNAL(MediaStore.Video.Media.INTERNAL_CONTENT_URI),
        EXTERNAL(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        private Uri contentUri;

        MediaStoreVolume(Uri contentUri) {
            this.contentUri = contentUri;
        }
    }

    public enum UriSource {
        CONTENT,
        FILE
    }

    /**
     * Returns the _ID of the first row whose DATA column matches realPath under LIKE. Returns -1
     * when nothing matches or the query gives no cursor. The cursor is closed on both paths.
     */
    private long queryIdByPath(Uri baseUri, ContentResolver contentResolver, String realPath) {
        // BaseColumns._ID names the same column as MediaColumns._ID, which is read back below.
        String[] proj = {BaseColumns._ID};
        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        String[] selectionArgs = {realPath};

        Cursor query = contentResolver.query(baseUri, proj, selection, selectionArgs, null);

        if (query != null && query.moveToFirst()) {
            int idIndex = query.getColumnIndex(MediaStore.MediaColumns._ID);
            // The id is read with getInt and widened to long.
            long id = query.getInt(idIndex);
            query.close();
            return id;
        }
        if (query != null) {
            query.close();
        }
        return -1;
    }

    /**
     * targetUri is a file path used as a LIKE pattern, not a Uri, so % and _ in it act as
     * wildcards.
     */
    public Uri resolveUri(UriSource uriSource, ContentResolver contentResolver, String targetUri) {
        Uri contentUri = null;
        // The switch has no default, so FILE falls through with contentUri still null.
        switch (uriSource) {
            case CONTENT:
                // The external volume is searched first, and the internal volume only when
                // external has no match. The result is null when neither matches or when the
                // source is FILE.
                Uri externalContentUri = MediaStoreVolume.EXTERNAL.contentUri;
                long id = queryIdByPath(externalContentUri, contentResolver, targetUri);
                if (id > -1) {
                    contentUri = Uri.withAppendedPath(externalContentUri, "" + id);
                    break;
                }else{
                    Uri internalContentUri = MediaStoreVolume.INTERNAL.contentUri;
                    id = queryIdByPath(internalContentUri, contentResolver, targetUri);
                    if (id > -1) {
                        contentUri = Uri.withAppendedPath(internalContentUri, "" + id);
                        break;
                    }
                }

        }
        return contentUri;
    }

}
