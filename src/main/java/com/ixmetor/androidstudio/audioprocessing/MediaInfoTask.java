/*
 * Gathers tag metadata for one media file by running ffprobe with JSON output, falling back to a
 * second reader for missing tags. The constructor clears every tag field to "", builds the ffprobe
 * argument list and creates either a MediaMetadata or a TrackInfo reader depending on
 * useFileReader. On the background thread the chosen reader is loaded first, then ffprobe runs.
 * Its output is concatenated into probeOutput and, on exit, parseTags fills the public fields
 * before publishProgress reports whether the exit code was negative. Callers read the results from
 * the public fields.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmetor.androidstudio.callbacks.TitleListener;
import com.ixmetor.androidstudio.nativesupport.FFmpegController;

import java.util.ArrayList;

import org.json.JSONObject;

public class MediaInfoTask extends AsyncTask {

    private final String copyrightSign = "©";
    private final Context context;
    private ArrayList<String> probeCommand;
    private String probeOutput;
    private MediaMetadata fileReader;
    private TrackInfo streamReader;
    /**
     * Fixed at construction; chooses which reader is created, loaded in the background and
     * consulted for fallback values.
     */
    private final boolean useFileReader;

    public String artist, albumArtist, album, genre, publisher, composer, disc, track, language, comment;
    public String copyright;
    public String title;

    public MediaInfoTask(Context context, String file, boolean useFileReader) {
        super();
        this.title = "";
        this.artist = "";
        this.albumArtist = "";
        this.album = "";
        this.genre = "";
        this.publisher = "";
        this.composer = "";
        this.disc = "";
        this.track = "";
        this.language = "";
        this.comment = "";
        this.copyright = "";


        this.context = context;
        this.buildCommand(file);
        this.probeOutput = "";
        this.useFileReader = useFileReader;
        if (this.useFileReader)
            this.fileReader = new MediaMetadata(context, file);
        else this.streamReader = new TrackInfo(context, file);
    }

    //Artist, album artist,album, genre, publisher, composer, disc, track, language, and comments.
    private void parseTags() {

        JSONObject tagsObj = null;
        // A substring test guards the parse; output without "format", invalid JSON or a missing
        // "tags" object leaves tagsObj null, and then every field stays "" with no reader fallback
        // at all.
        if (this.probeOutput.contains("format")) {
            try {
                JSONObject formatObj = new JSONObject(this.probeOutput).getJSONObject("format");
                tagsObj = formatObj.getJSONObject("tags");
            } catch (Exception ignored) {

            }
        }
        if (tagsObj != null) {
            try {
                this.title = tagsObj.getString("title");
            } catch (Exception ignored) {
                this.title = useFileReader ? this.fileReader.title : this.streamReader.title;
            }
            try {
                this.artist = tagsObj.getString("artist");
            } catch (Exception ignored) {
                this.artist = useFileReader ? this.fileReader.artist : this.streamReader.artist;
            }
            try {
                this.albumArtist = tagsObj.getString("album_artist");
            } catch (Exception ignored) {
                this.albumArtist = (useFileReader ? "" : this.streamReader.albumArtist);
            }
            try {
                this.album = tagsObj.getString("album");
            } catch (Exception ignored) {
                this.album = (useFileReader ? this.fileReader.category : this.streamReader.album);
            }
            try {
                this.genre = tagsObj.getString("genre");
            } catch (Exception ignored) {
                this.genre = (useFileReader ? this.fileReader.description : this.streamReader.genre);
            }
            try {
                this.publisher = tagsObj.getString("publisher");
            } catch (Exception ignored) {
            }
            try {
                this.composer = tagsObj.getString("composer");
            } catch (Exception ignored) {
                this.composer = (useFileReader ? "" : this.streamReader.composer);
            }
            try {
                this.disc = tagsObj.getString("disc");
            } catch (Exception ignored) {
            }
            try {
                this.track = tagsObj.getString("track");
            } catch (Exception ignored) {
                this.track = (useFileReader ? "" : this.streamReader.track);
            }
            try {
                this.language = tagsObj.getString("language");
            } catch (Exception ignored) {
                this.language = (useFileReader ? this.fileReader.language : "");
            }
            try {
                this.comment = tagsObj.getString("comment");
            } catch (Exception ignored) {
                this.comment = (useFileReader ? this.fileReader.description : "");
            }
            try {
                this.copyright = tagsObj.getString("copyright");
                // "© " is added only when the text lacks the sign, so "Some Label" becomes "© Some
                // Label" and "© Some Label" is kept as is.
                if (!this.copyright.contains(this.copyrightSign))
                    this.copyright = this.copyrightSign + " " + this.copyright;
            } catch (Exception ignored) {
            }

        }
    }

    private void buildCommand(String file) {
        this.probeCommand = new ArrayList<>();
        this.probeCommand.add("ffprobe");
        this.probeCommand.add("-i");
        this.probeCommand.add(file);
        this.probeCommand.add("-print_format");
        this.probeCommand.add("json");
        this.probeCommand.add("-show_format");
    }

    protected Boolean probeInBackground(Void... input) {
        // Reader failures are swallowed so ffprobe still runs; fallbacks then read whatever that
        // reader holds.
        try {
            if (this.useFileReader)
                this.fileReader.load();
            else this.streamReader.load();
        } catch (Exception ignored) {
        }
        FFmpegController.runProbe(probeCommand, new TitleListener() {
            @Override
            public void onExit(int exitCode) {
                // Output arrives in pieces through onOutput. Parsing waits for this call so
                // the whole JSON text has been collected.
                MediaInfoTask.this.parseTags();
                // parseTags runs first, so the public fields are already set when this single
                // Boolean, true for a negative exit code, reaches onProgressUpdate.
                publishProgress(new Boolean[]{exitCode < 0});
            }

            @Override
            public void onOutput(String output) {
                MediaInfoTask.this.probeOutput += output;
            }
        }, this.context);
        // Returns true whatever the reader or probe outcome; the exit status reaches callers only
        // through the progress value.
        return true;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return this.probeInBackground();
    }
}
