/*
 * Holds a file path and media type. showMediaInfo reads the file's name, length and modification
 * time, plus the pixel size for images, into the video_info layout and shows it in an alert
 * dialog. Nothing is cached, so each call reads the file again.
 */
package com.ixmetor.androidstudio.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.enums.MediaType;

import java.io.File;

/**
 * The information dialog of a saved media file: name, size in pixels, file size and date.
 */
public class MediaSaver {
    private final Activity activity;
    private final String filePath;
    private final MediaType mediaType;

    public MediaSaver(Activity activity, String filePath, MediaType mediaType) {
        this.activity = activity;
        this.filePath = filePath;
        this.mediaType = mediaType;
    }

    public void showMediaInfo() {
        File file = new File(filePath);
        // A null parent is passed because the dialog supplies the container.
        View layout = LayoutInflater.from(activity).inflate(R.layout.video_info, null, false);
        ((TextView) layout.findViewById(R.id.vid_name)).setText(file.getName());
        // For other media types the size field keeps whatever the layout defines.
        if (mediaType == MediaType.IMAGE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded, so no bitmap is allocated; outWidth and outHeight stay
            // -1 when the file can't be decoded.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bounds);
            ((TextView) layout.findViewById(R.id.size)).setText(bounds.outWidth + " X " + bounds.outHeight);
        }
        ((TextView) layout.findViewById(R.id.bitrate)).setText(Formatter.formatFileSize(activity, file.length()));
        ((TextView) layout.findViewById(R.id.last_modi)).setText(DateFormat.getDateFormat(activity).format(file.lastModified()));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.media_info)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
