/*
 * Shows an information dialog for one media item, choosing the layout by its type. The constructor
 * formats the file's modification date and starts a MediaInfoTask on the thread-pool executor.
 * show then builds either a video dialog from the MediaData fields and that date, or an audio
 * dialog from the tag fields the task holds at that moment. A type other than VIDEO or AUDIO shows
 * nothing.
 */
package com.ixmetor.androidstudio.callbacks;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixmetor.androidstudio.MSMediaPlayerActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.MediaInfoTask;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.enums.MediaType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class MediaInfoDialog {
    private Context context = null;

    /**
     * Started in the constructor. showAudioInfo reads its title, artist, album and genre fields.
     */
    private MediaInfoTask fileInfoLoader = null;
    private TextView nameView = null;
    private TextView bitrateView = null;
    private TextView modifiedView = null;
    private TextView sizeView = null;
    private MediaData media = null;
    private String lastModified = "";

    public MediaInfoDialog(MSMediaPlayerActivity context, MediaData media) {
        this.context = context;
        this.media = media;

        File file = new File(this.media.fSrc);
        // Formats as day-month-year in the default zone. A missing file has lastModified 0, which
        // formats as the epoch day in that zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        lastModified = sdf.format(file.lastModified());

        // The flag is true only for VIDEO items.
        fileInfoLoader = new MediaInfoTask(context, media.fSrc, media.type == MediaType.VIDEO);
        // Runs on the shared thread pool rather than the serial default executor, so it does not
        // queue behind other AsyncTasks.
        fileInfoLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showAudioInfo() {
        File file = new File(this.media.fSrc);

        AlertDialog.Builder dialogMediaInfo = new AlertDialog.Builder(context);
        dialogMediaInfo.setTitle(R.string.media_info);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.audio_information_dialog, null, false);

        TextView titleView = (TextView)layout.findViewById(R.id.title);
        TextView artistView = (TextView)layout.findViewById(R.id.artist);
        TextView albumView = (TextView)layout.findViewById(R.id.album);
        TextView genreView = (TextView)layout.findViewById(R.id.genre);
        // A local that shadows the nameView field, so the audio dialog leaves the view fields
        // unset.
        TextView nameView = (TextView)layout.findViewById(R.id.name);

        titleView.setText(fileInfoLoader.title);
        artistView.setText(fileInfoLoader.artist);
        albumView.setText(fileInfoLoader.album);
        genreView.setText(fileInfoLoader.genre);
        nameView.setText(file.getName());

        dialogMediaInfo.setView(layout);
        dialogMediaInfo.setCancelable(true);
        dialogMediaInfo.setPositiveButton(android.R.string.ok, null);
        dialogMediaInfo.show();
    }

    private void showVideoInfo()
    {
        AlertDialog.Builder dialogVideoInfo = new AlertDialog.Builder(context);
        dialogVideoInfo.setTitle(R.string.videoInformation);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.video_info, null, false);

        // Unlike the audio path, these views are kept in fields, so a second call replaces them
        // with the new dialog's views.
        nameView = (TextView)layout.findViewById(R.id.vid_name);
        bitrateView = (TextView)layout.findViewById(R.id.bitrate);
        modifiedView = (TextView)layout.findViewById(R.id.last_modi);
        sizeView = (TextView)layout.findViewById(R.id.size);

        // Example: a bitRate of 128 shows as "128 Kb/s", and a 1280 by 720 viewport shows as "1280
        // X 720".
        String bitrate = media.bitRate + " Kb/s";

        nameView.setText(media.fName);
        bitrateView.setText(bitrate);
        modifiedView.setText(lastModified);
        String size = media.portWidth + " X " + media.portHeight;
        sizeView.setText(size);

        dialogVideoInfo.setView(layout);
        dialogVideoInfo.setCancelable(true);
        dialogVideoInfo.setPositiveButton(android.R.string.ok, null);

        dialogVideoInfo.show();
    }

    public final void show() {
        if (media.type == MediaType.VIDEO)
            showVideoInfo();
        else if (media.type == MediaType.AUDIO)
            showAudioInfo();
    }
}
