/*
 * Reads tag data for one audio file from MediaStore. The constructor sets a title from the file
 * name. load() resolves a content Uri through AudioUriResolver, reads title, artist, album,
 * composer, track and album id from its first row, then looks up the genre and, when an album id
 * was read, the album artist. Both of those lookups pick the external or internal tables from
 * lookup.externalStorage. The string fields stay "" (and the title stays the file name) if the
 * file has no Uri.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixmetor.androidstudio.util.AudioUriResolver;

import java.util.HashMap;

class TrackInfo {

    String title = "", artist = "", albumArtist = "", album = "", genre="";
    String composer = "", track = "";
    private String filePath = "";
    private Context context = null;
    /**
     * Set by loadGenre and used by membersUri. load() has a local of the same name that does not
     * touch this field.
     */
    private Uri mediaUri; // for genre info only
    /**
     * Stays -1 unless load() read a media row, which skips the album-artist lookup.
     */
    private long albumId = -1;
    private AudioUriResolver lookup;

    TrackInfo(Context ctx, String filePath) {
        context = ctx;
        this.filePath = filePath;
        lookup = new AudioUriResolver();
        title = fileNameWithoutExtension(filePath);
    }

    /**
     * Builds the members table of one genre, e.g. genre id 7 gives the genres table Uri followed
     * by "/7/members".
     */
    private Uri membersUri(String genreId) {
        return Uri.parse(mediaUri.toString() + "/" + genreId + "/members");
    }

    private String getStringColumn(Cursor res, String columnName) {
        String str = res.getString(res.getColumnIndexOrThrow(columnName));
        // A null or empty column becomes "", so callers get a non-null string.
        return (str != null && str.length() > 0)? str : "";
    }

    private int getIntColumn(Cursor res, String columnName) {
        Integer iVal = res.getInt(res.getColumnIndexOrThrow(columnName));
        return (iVal != null)? iVal.intValue() : -1;
    }
    private long getLongColumn(Cursor res, String columnName) {
        Long iVal = res.getLong(res.getColumnIndexOrThrow(columnName));
        return (iVal != null)? iVal.longValue() : -1;
    }

    /**
     * "/music/song.mp3" gives "song". In "/music/a.b/track" the last dot (8) comes before the name
     * start (11), so the whole "track" is kept.
     */
    private String fileNameWithoutExtension(String filepath) {
        int start = filepath.lastIndexOf('/') + 1;
        int end = filepath.lastIndexOf('.');
        // no extension in the file name
        if (end < start) {
            end = filepath.length();
        }
        return filepath.substring(start, end);
    }

    private void loadAlbumArtist() {
        // Looks up the album row by its id in the albums table; only its first row is read.
        Uri artistUri = Uri.withAppendedPath((lookup.externalStorage)? MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI :
                MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, albumId + "");
        Cursor albumCursor = context.getContentResolver().query(artistUri, new String[] {MediaStore.Audio.Albums.ARTIST}, null, null, null);
        if (albumCursor.getCount() > 0) {
            albumCursor.moveToFirst();
            albumArtist = getStringColumn(albumCursor, MediaStore.Audio.Albums.ARTIST);
        }
        albumCursor.close();
    }

    private void loadGenre() {
        // Maps genre id to genre name. It is built from every genre row before any members query,
        // so the genre cursor can be closed first.
        HashMap<String, String> genreData = new HashMap<String, String>();

        if (lookup.externalStorage) {
            mediaUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        } else {
            mediaUri = MediaStore.Audio.Genres.INTERNAL_CONTENT_URI;
        }

        Cursor genreCursor = context.getContentResolver().query(mediaUri,
                new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                null, null, null);
        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is skipped
        // and genre stays "".
        genreCursor.moveToFirst();
        while (!genreCursor.isAfterLast()) {
            genreData.put(genreCursor.getString(0), genreCursor.getString(1));
            genreCursor.moveToNext();
        }

        // find the genre whose members include this file
        genre = "";
        genreCursor.close();
        // The first genre whose members include filePath wins, in HashMap order. The path is
        // compared whole, so % and _ in it are plain characters.
        for (String genId : genreData.keySet()) {
            Cursor memberCursor = context.getContentResolver().query(membersUri(genId), new String[]{MediaStore.Audio.Genres.Members.DATA},
                    MediaStore.Audio.Genres.Members.DATA + " = ?", new String[]{filePath}, null);
            if(memberCursor.getCount() != 0) {
                genre = genreData.get(genId);
                memberCursor.close();
                break;
            } else {
                memberCursor.close();
            }
        }
    }

    void load() {
        // mediaUri is null when the path does not resolve; then all fields keep their constructor
        // values.
        Uri mediaUri = lookup.resolveUri(AudioUriResolver.UriType.CONTENT, context.getContentResolver(), filePath);

        if (mediaUri != null) {
            Cursor res = context.getContentResolver().query(mediaUri, new String[] { MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.COMPOSER,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.ALBUM_ID},
                    null, null, null);

            // No row for the Uri: the title falls back to the file name and artist and album are
            // cleared. composer and track keep their earlier values.
            if (res.getCount() == 0) {
                title = fileNameWithoutExtension(filePath);
                artist = "";
                album = "";
                res.close();
            } else {
                res.moveToFirst();
                title = getStringColumn(res, MediaStore.Audio.Media.TITLE);
                if (title == null || title.length() == 0)
                    title = fileNameWithoutExtension(filePath);

                artist = getStringColumn(res, MediaStore.Audio.Media.ARTIST);
                album = getStringColumn(res, MediaStore.Audio.Media.ALBUM);

                getIntColumn(res, MediaStore.Audio.Media.YEAR);
                composer = getStringColumn(res, MediaStore.Audio.Media.COMPOSER);
                track = getStringColumn(res, MediaStore.Audio.Media.TRACK);
                albumId = getLongColumn(res, MediaStore.Audio.Media.ALBUM_ID);

                res.close();
            }

            // Genre and album artist are looked up whenever the Uri resolves, and albumId gates
            // only the album-artist query.
            loadGenre();
            if (albumId > -1) {
                loadAlbumArtist();
            }
        }
    }
}
