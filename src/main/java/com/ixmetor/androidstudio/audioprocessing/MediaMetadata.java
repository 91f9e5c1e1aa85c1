/*
 * Holds text metadata for one video path, starting with a title taken from the file name. load
 * resolves the path to a content Uri and queries the media store for that row. When a row comes
 * back, its values overwrite the fields, and a blank title falls back to the file name.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixmetor.androidstudio.util.VideoUriResolver;

class MediaMetadata {
    String title = "";
    String artist = "";
    String album = "";

    String category = "";
    String description = "";
    String language = "";

    private Context context = null;
    private String uri = "";

    private VideoUriResolver uriResolver;

    MediaMetadata(Context context, String uri) {
        this.context = context;
        this.uri = uri;
        uriResolver = new VideoUriResolver();

        title = fileNameWithoutExtension(uri);
    }

    /**
     * Turns a null or empty column into "", so the fields never hold null. getColumnIndexOrThrow
     * throws IllegalArgumentException for a column missing from the query's projection.
     */
    private String getColumn(Cursor cursor, @SuppressWarnings("SameParameterValue") String name) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
        return (value != null && value.length() > 0) ? value : "";
    }

    /**
     * Takes the text between the last '/' and the last '.'. Example: "/sdcard/a/song.mp3" gives
     * "song". A file name with no '.' is taken whole.
     */
    private String fileNameWithoutExtension(String path) {
        int start = path.lastIndexOf('/') + 1, end = path.lastIndexOf('.');
        // A '.' that appears only in a folder name lies before start and is ignored:
        // "/sdcard/v1.0/clip" gives "clip".
        return path.substring(start, end < start ? path.length() : end);
    }

    void load() {
        // A null Uri leaves every field at its constructor value.
        Uri uriContent = uriResolver.resolveUri(VideoUriResolver.UriSource.CONTENT, context.getContentResolver(), uri);

        if(uriContent != null) {

            Cursor c = context.getContentResolver().query(uriContent, new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.VideoColumns.TITLE,
                    MediaStore.Video.VideoColumns.ARTIST,
                    MediaStore.Video.VideoColumns.ALBUM,
                    MediaStore.Video.VideoColumns.CATEGORY,
                    MediaStore.Video.VideoColumns.DESCRIPTION,
                    MediaStore.Video.VideoColumns.LANGUAGE,
                    MediaStore.Video.VideoColumns.RESOLUTION},
                null, null, null);

            // With no matching row, the cursor is closed and the fields keep their defaults.
            if (c.getCount() == 0) {
                c.close();
            }
            else {
                c.moveToFirst();
                title = getColumn(c, MediaStore.Video.VideoColumns.TITLE);
                if (title == null || title.length() == 0)
                    title = fileNameWithoutExtension(uri);

                artist = getColumn(c, MediaStore.Video.VideoColumns.ARTIST);
                album = getColumn(c, MediaStore.Video.VideoColumns.ALBUM);
                category = getColumn(c, MediaStore.Video.VideoColumns.CATEGORY);
                description = getColumn(c, MediaStore.Video.VideoColumns.DESCRIPTION);
                language = getColumn(c, MediaStore.Video.VideoColumns.LANGUAGE);
                String resolution = getColumn(c, MediaStore.Video.VideoColumns.RESOLUTION);
                c.close();

                // Resolution is stored as "WIDTHxHEIGHT"
                String[] resValues = resolution.split("x");
                // Example: "1920x1080" gives width 1920 and height 1080. An empty resolution
                // leaves one empty piece, and parseInt throws NumberFormatException.
                int width = Integer.parseInt(resValues[0]);
                int height = Integer.parseInt(resValues[1]);
            }
        }
    }
}
