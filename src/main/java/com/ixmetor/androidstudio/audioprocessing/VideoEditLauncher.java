/*
 * Takes one or more chosen video paths, extracts their metadata off the main thread, then starts
 * the matching edit screen or returns a result to the calling activity, according to the mode
 * given at construction. handleRequest (one file) and startBatch (several files) both create a
 * MediaPrepareTask. Its onPreExecute shows a wait dialog and signals loading, doInBackground runs
 * extractMedia, and onPostExecute routes through handleResult to a launch or return helper. In
 * background-media mode the task instead renders one chroma-keyed sample frame with ffmpeg and
 * continues from onProgressUpdate. Every launch and return helper ends with finishIfNeeded.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixmetor.androidstudio.MultiMediaSorterActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.callbacks.ItemChangeListener;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.data.GreenScreenData;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.FFmpegController;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;
import com.ixmetor.androidstudio.videoediting.AllInOneVideoEditingActivity;
import com.ixmetor.androidstudio.videoediting.SingleVideoEditActivity;
import com.ixmetor.androidstudio.videoediting.SingleVideoEditOptionActivity;

import java.io.File;
import java.util.ArrayList;

public class VideoEditLauncher {

    private final Activity activity;
    private final boolean finishWhenDone;
    /**
     * One of the AppConfig mode values; it decides which branches handleRequest, extractMedia,
     * handleResult and the task constructor take.
     */
    private int mode;
    /**
     * Must be set through setGreenScreenData before a background-media task is created, because
     * the task constructor reads it to build the ffmpeg arguments and launchBackgroundVideoEdit
     * serializes it.
     */
    private GreenScreenData greenScreenData;
    /**
     * Both lists are created only by startBatch; they stay null for single-file requests and are
     * filled in parallel by the multi-file branch of extractMedia.
     */
    private ArrayList<String> selectedFiles;
    private ArrayList<String> mediaDataJson;
    private LoadingCallback loadingCallback;

    public VideoEditLauncher(int reqMode, Activity activity, boolean finishWhenDone, LoadingCallback loadingCallback) {
        this.mode = reqMode;
        this.activity = activity;
        this.finishWhenDone = finishWhenDone;
        this.loadingCallback = loadingCallback;
    }

    /**
     * Returns both parallel lists, paths and metadata JSON at matching indexes, in the result
     * intent.
     */
    private void returnSelectedResult() {
        Intent i = new Intent();
        i.putExtra(AppConfig.VIDEOEDITFILE(), selectedFiles);
        i.putExtra(AppConfig.MEDIADATAJASON(), mediaDataJson);
        this.activity.setResult(Activity.RESULT_OK, i);
        this.finishIfNeeded();
    }

    private void launchAllInOneEdit(final String mediaData, String videoSrc) {
        Intent intent = new Intent(this.activity, AllInOneVideoEditingActivity.class);
        intent.putExtra(AppConfig.VIDEOEDITFILE(), videoSrc);
        intent.putExtra(AppConfig.MEDIADATAJASON(), mediaData);
        this.activity.startActivity(intent);

        this.finishIfNeeded();
    }

    /**
     * sampleMade is true only when the ffmpeg run reported a count of 0; otherwise an error
     * toast is shown and nothing is launched. greenScreenData must already be set, because toJson
     * is called on it.
     */
    private void launchBackgroundVideoEdit(boolean sampleMade, final String mediaData, String videoSrc) {
        if (sampleMade) {
            Intent intent = new Intent(this.activity, SingleVideoEditActivity.class);
            intent.putExtra(AppConfig.VIDEOEDITFILE(), videoSrc);
            intent.putExtra(AppConfig.MEDIADATAJASON(), mediaData);
            // The three SingleVideoEditActivity launches differ only in this type value and, here,
            // in the added chroma-key extra.
            intent.putExtra(AppConfig.VIDEOEDITTYPE(), 258);
            intent.putExtra(AppConfig.CHROMAKEYREQUEST(), this.greenScreenData.toJson());
            this.activity.startActivity(intent);

            this.finishIfNeeded();
        } else {
            // A failed sample render shows a toast and leaves the activity open without launching
            // anything.
            Toast.makeText(this.activity, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchMultiSorter() {
        Intent intent = new Intent(this.activity, MultiMediaSorterActivity.class);
        intent.putExtra(AppConfig.MULTIFILEVIDEOEDITOR(), true);
        intent.putExtra(AppConfig.VIDEOEDITFILE(), this.selectedFiles);
        intent.putExtra(AppConfig.MEDIADATAJASON(), this.mediaDataJson);
        this.activity.startActivity(intent);

        this.finishIfNeeded();
    }

    private void startMediaTask(String item) {
        MediaPrepareTask mediaPrepareTask = new MediaPrepareTask(item);
        // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
        // does not queue behind other serial tasks.
        mediaPrepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item});
    }

    private void launchSingleEditOption(final String mediaData, String videoSrc) {
        Intent intent = new Intent(this.activity, SingleVideoEditOptionActivity.class);
        intent.putExtra(AppConfig.VIDEOEDITFILE(), videoSrc);
        intent.putExtra(AppConfig.MEDIADATAJASON(), mediaData);
        this.activity.startActivity(intent);

        this.finishIfNeeded();
    }

    /**
     * Finishing is optional so the same launcher can either replace the host screen or leave it on
     * the back stack.
     */
    private void finishIfNeeded() {
        if (this.finishWhenDone)
            this.activity.finish();
    }

    /**
     * In practice mediaSrc is the JSON from MediaData.toJson passed by handleResult, not a bare
     * path.
     */
    private void returnOverlaySource(String mediaSrc) {
        Intent i = new Intent();
        i.putExtra(AppConfig.OVERLAYVIDEOSRC(), mediaSrc);
        this.activity.setResult(Activity.RESULT_OK, i);
        this.finishIfNeeded();
    }

    private void launchGreenScreenEdit(final String mediaData, final String videoSrc) {
        Intent intent = new Intent(this.activity, SingleVideoEditActivity.class);
        intent.putExtra(AppConfig.VIDEOEDITFILE(), videoSrc);
        intent.putExtra(AppConfig.MEDIADATAJASON(), mediaData);
        intent.putExtra(AppConfig.VIDEOEDITTYPE(), 257);
        this.activity.startActivity(intent);

        this.finishIfNeeded();
    }

    private void launchSpecialEffect(final String mediaData, String videoSrc) {
        Intent intent = new Intent(this.activity, SingleVideoEditActivity.class);
        intent.putExtra(AppConfig.VIDEOEDITFILE(), videoSrc);
        intent.putExtra(AppConfig.MEDIADATAJASON(), mediaData);
        intent.putExtra(AppConfig.VIDEOEDITTYPE(), 24);
        this.activity.startActivity(intent);

        this.finishIfNeeded();
    }

    /**
     * Every listed mode starts a task for the item's path; any other mode, including the two
     * multi-file modes, makes this call do nothing.
     */
    public void handleRequest(MediaItem mediaItem) {
        if (this.mode == AppConfig.VIDEOALLINONE()) {
            this.startMediaTask(mediaItem.path);
        } else if (this.mode == AppConfig.VIDEOSINGLEEDIT()) {
            this.startMediaTask(mediaItem.path);
        } else if (this.mode == AppConfig.VIDEOGREENSCREEN()) {
            this.startMediaTask(mediaItem.path);
        } else if (this.mode == AppConfig.VIDEOBACKGROUNDMEDIA()) {
            this.startMediaTask(mediaItem.path);
        } else if (this.mode == AppConfig.VIDEOSELECTFILE()) {
            this.startMediaTask(mediaItem.path);
        } else if (this.mode == AppConfig.VIDEOSPEFFECT()) {
            this.startMediaTask(mediaItem.path);
        }
    }

    public void setGreenScreenData(String data) {
        this.greenScreenData = GreenScreenData.fromjSon(data);
    }

    /**
     * Each call resets both result lists, then one task processes all paths together; its
     * sourcePath is "", so only the multi-file modes, which read the items array, give a
     * meaningful result.
     */
    public void startBatch(ArrayList<String> paths) {
        this.selectedFiles = new ArrayList<>();
        this.mediaDataJson = new ArrayList<>();

        String[] pathsArray = paths.toArray(new String[paths.size()]);

        MediaPrepareTask mediaPrepareTask = new MediaPrepareTask("");
        mediaPrepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathsArray);
    }

    public interface LoadingCallback {
        void onLoadingChanged(boolean loading);
    }

    /**
     * Raw AsyncTask: params are path strings, the background result is a metadata JSON string or
     * "done", and progress values are Booleans from the ffmpeg exit.
     */
    private class MediaPrepareTask extends AsyncTask {

        private String sourcePath;
        private MediaData mediaData;
        /**
         * Created in onPreExecute on the main thread and dismissed in handleResult or
         * handleProgress.
         */
        private PleaseWaitDialog progressDialog = null;
        /**
         * Built only in background-media mode; extractMedia hands it to runFFmpeg.
         */
        private ArrayList<String> ffmpegArgs;

        private MediaPrepareTask(String mediaSource) {
            this.sourcePath = mediaSource;
            // The MediaData starts from the path only; its fields, such as hasVideo, are filled
            // later by setData from the extracted JSON.
            this.mediaData = new MediaData(this.sourcePath, MediaType.VIDEO);
            if (VideoEditLauncher.this.mode == AppConfig.VIDEOBACKGROUNDMEDIA()) {
                this.buildSampleArgs();
            }
        }

        private void buildSampleArgs() {
            String screenColor;
            // mScreenColorVal 0 picks green; any other value picks blue.
            if (VideoEditLauncher.this.greenScreenData.mScreenColorVal == 0)
                screenColor = "green";
            else
                screenColor = "blue";

            // A tolerance of 30 becomes a similarity of 0.3.
            float toleranceVal = VideoEditLauncher.this.greenScreenData.mTolerenceVal / 100.0F;

            // For green and 30 this reads "[in] format=rgb24, chromakey=green:similarity=0.3
            // [out]".
            String chromaKeyFilter = "[in] format=rgb24, chromakey=" + screenColor + ":similarity=" + toleranceVal + " [out]";

            this.ffmpegArgs = new ArrayList<>();
            this.ffmpegArgs.add("ffmpeg");
            this.ffmpegArgs.add("-ss");
            // Seeks to the middle: duration divided by 2E6 turns 10,000,000 into 5.0 seconds,
            // which treats duration as microseconds.
            this.ffmpegArgs.add(String.valueOf(VideoEditLauncher.this.greenScreenData.mMediaData.duration / 2E6));
            this.ffmpegArgs.add("-i");
            this.ffmpegArgs.add(VideoEditLauncher.this.greenScreenData.mMediaData.fSrc);
            this.ffmpegArgs.add("-vf");
            this.ffmpegArgs.add(chromaKeyFilter);
            // Writes a single frame to sample.png in the media data's temporary folder, replacing
            // any existing file because of -y.
            this.ffmpegArgs.add("-vframes");
            this.ffmpegArgs.add("1");
            this.ffmpegArgs.add("-strict");
            this.ffmpegArgs.add("-2");
            this.ffmpegArgs.add("-y");
            this.ffmpegArgs.add(VideoEditLauncher.this.greenScreenData.mMediaData.tmpFolder + File.separator + "sample.png");
        }

        protected String extractMedia(String... items) {
            // This branch still returns "done" at the end of the method, and handleResult matches
            // no branch for it; the work continues when onExit publishes progress.
            if (VideoEditLauncher.this.mode == AppConfig.VIDEOBACKGROUNDMEDIA()) {
                // Metadata is set before ffmpeg starts so hasVideo and jSonStrData are ready when
                // handleProgress runs.
                String mediaMetadata = MediaDataExtractor.extractMetadata(items[0]);
                mediaData.setData(mediaMetadata);
                FFmpegController.runFFmpeg(ffmpegArgs, new ItemChangeListener() {
                    @Override
                    public void onLogMessage(String message) {

                    }

                    @Override
                    public void onExit(int exitCode) {
                        // true only for exit code 0; this Boolean becomes sampleMade in
                        // launchBackgroundVideoEdit.
                        publishProgress(new Boolean[]{exitCode == 0});
                    }

                    @Override
                    public void onProgress(String progressJson) {

                    }
                }, VideoEditLauncher.this.activity);
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOSINGLEEDIT()
                    || VideoEditLauncher.this.mode == AppConfig.VIDEOGREENSCREEN()
                    || VideoEditLauncher.this.mode == AppConfig.VIDEOSELECTFILE()
                    || VideoEditLauncher.this.mode == AppConfig.VIDEOALLINONE()
                    || VideoEditLauncher.this.mode == AppConfig.VIDEOSPEFFECT()) {
                // handle single edit
                return MediaDataExtractor.extractMetadata(items[0]);
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOMULTIPLEEDIT()
                    || VideoEditLauncher.this.mode == AppConfig.VIDEOMULTIPLESELECT()) {
                // handle multi edit
                for (String videoFile : items) {
                    // Paths and metadata are appended pairwise, so index i of both lists describes
                    // the same file.
                    VideoEditLauncher.this.selectedFiles.add(videoFile);
                    VideoEditLauncher.this.mediaDataJson.add(MediaDataExtractor.extractMetadata(videoFile));
                }
                return "done";
            }
            return "done";
        }

        protected void handleResult(String mediaMetadata) {
            // In background-media mode the dialog and loading state are left for handleProgress,
            // which runs after ffmpeg exits.
            if (this.progressDialog != null && VideoEditLauncher.this.mode != AppConfig.VIDEOBACKGROUNDMEDIA())
                this.progressDialog.dismiss();

            if (VideoEditLauncher.this.loadingCallback != null && VideoEditLauncher.this.mode != AppConfig.VIDEOBACKGROUNDMEDIA())
                VideoEditLauncher.this.loadingCallback.onLoadingChanged(true);

            // Each single-file branch below parses the JSON into mediaData and proceeds only when
            // it reports a video stream; otherwise a noStream toast is shown and nothing is
            // launched or returned.
            if (VideoEditLauncher.this.mode == AppConfig.VIDEOMULTIPLESELECT()) {
                VideoEditLauncher.this.returnSelectedResult();
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOMULTIPLEEDIT()) {
                VideoEditLauncher.this.launchMultiSorter();
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOALLINONE()) {
                this.mediaData.setData(mediaMetadata);
                if (this.mediaData.hasVideo)
                    VideoEditLauncher.this.launchAllInOneEdit(mediaMetadata, this.sourcePath);
                else
                    Toast.makeText(VideoEditLauncher.this.activity, R.string.noStream, Toast.LENGTH_SHORT).show();
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOSINGLEEDIT()) {
                this.mediaData.setData(mediaMetadata);
                if (this.mediaData.hasVideo)
                    VideoEditLauncher.this.launchSingleEditOption(mediaMetadata, this.sourcePath);
                else
                    Toast.makeText(VideoEditLauncher.this.activity, R.string.noStream, Toast.LENGTH_SHORT).show();
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOGREENSCREEN()) {
                this.mediaData.setData(mediaMetadata);
                if (this.mediaData.hasVideo)
                    VideoEditLauncher.this.launchGreenScreenEdit(mediaMetadata, this.sourcePath);
                else
                    Toast.makeText(VideoEditLauncher.this.activity, R.string.noStream, Toast.LENGTH_SHORT).show();
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOSELECTFILE()) {
                this.mediaData.setData(mediaMetadata);
                if (this.mediaData.hasVideo)
                    VideoEditLauncher.this.returnOverlaySource(this.mediaData.toJson());
                else
                    Toast.makeText(VideoEditLauncher.this.activity, R.string.noStream, Toast.LENGTH_SHORT).show();
            } else if (VideoEditLauncher.this.mode == AppConfig.VIDEOSPEFFECT()) {
                this.mediaData.setData(mediaMetadata);
                if (this.mediaData.hasVideo)
                    VideoEditLauncher.this.launchSpecialEffect(mediaMetadata, this.sourcePath);
                else
                    Toast.makeText(VideoEditLauncher.this.activity, R.string.noStream, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs after the ffmpeg exit in background-media mode; progress[0] is the exit-code-zero
         * flag.
         */
        protected void handleProgress(Boolean... progress) {
            if (this.progressDialog != null)
                this.progressDialog.dismiss();

            if (VideoEditLauncher.this.loadingCallback != null)
                VideoEditLauncher.this.loadingCallback.onLoadingChanged(true);

            // mediaData was filled in extractMedia before ffmpeg ran, so hasVideo and its JSON are
            // available here.
            if (this.mediaData.hasVideo)
                VideoEditLauncher.this.launchBackgroundVideoEdit(progress[0], this.mediaData.jSonStrData, this.sourcePath);
            else
                Toast.makeText(VideoEditLauncher.this.activity, R.string.noStream, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because both callers pass a String[] as the whole varargs array.
            return this.extractMedia((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.handleResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            // Loading is signalled as false before work starts and as true again once a result or
            // progress is handled.
            if (VideoEditLauncher.this.loadingCallback != null)
                VideoEditLauncher.this.loadingCallback.onLoadingChanged(false);
            this.progressDialog = PleaseWaitDialog.show(VideoEditLauncher.this.activity, "", "", true, false, null);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            this.handleProgress((Boolean[]) values);
        }
    }

}
