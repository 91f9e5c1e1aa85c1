/*
 * Lets the user pick a prebuilt effect clip, place it in a box over the edited video, and turn
 * that choice into ffmpeg filter graphs. onLoaded loads the effect list in the background, wires
 * the buttons and the picker, and primes the box selector. Picking an effect sets the box preview
 * and decides whether it covers the whole video. onDone asks for confirmation, and renderEffect
 * then builds the graphs from the box corners, the playhead and the flip state, stores them in
 * title and notifies resultListener.
 */
package com.ixmetor.androidstudio.editor.panels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FfmpegFilterBuilder;
import com.ixmetor.androidstudio.customviews.BlurAreaSelector;
import com.ixmetor.androidstudio.customviews.EffectPickerDialog;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;
import com.ixmetor.androidstudio.data.FormData;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.Locale;

/**
 * Acts as click listener for the select and flip buttons and as box listener for the selector, so
 * all UI events of the panel end up here.
 */
public class EffectPanel extends BaseEffectPanel implements View.OnClickListener, BlurAreaSelector.BoxListener {

    private BlurAreaSelector blurSelector;
    private EffectPickerDialog effectList;
    private FormData selectedEffect = null;
    private ImageButton selectEffectButton, flipButton;
    /**
     * wholeVideoApply comes from the chosen effect; flipped is toggled by the flip button and
     * passed to the filter builder.
     */
    private boolean wholeVideoApply = false, flipped = false;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageSize previewSize;
    /**
     * Captured from the seek bar when the confirmation dialog opens, so the start time rendered is
     * the one shown in that dialog even if the bar moves afterwards.
     */
    private long playheadPosition;
    private DisplayImageOptions displayOptions;

    public EffectPanel(Activity ac, ViewGroup container, ViewGroup containerSec) {
        inflater = LayoutInflater.from(ac);
        activity = ac;
        // Loading and failure images are set so a missing preview shows a placeholder; RGB_565
        // halves memory per pixel compared with ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_image).showImageForEmptyUri(R.drawable.null_image).showImageOnFail(R.drawable.null_image).resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        rootView = inflater.inflate(R.layout.special_effect_bot_layout, container, false);
        contentView = inflater.inflate(R.layout.blur_area_layout, containerSec, false);
        effectList = new EffectPickerDialog(activity);
        blurSelector = (BlurAreaSelector) contentView.findViewById(R.id.blurAreaSelector);
        seekBar = (VideoSeekBar) rootView.findViewById(R.id.video_seekbar);
        selectEffectButton = (ImageButton) rootView.findViewById(R.id.effectSelect);
        flipButton = (ImageButton) rootView.findViewById(R.id.effectFlip);
    }

    /**
     * Called from the picker listener set in onLoaded; selectedEffect stays null until then, which
     * onDone checks.
     */
    private void selectEffect(FormData fd) {
        selectedEffect = fd;
        // Loads synchronously on the calling thread, from the effect's outputPath inside the
        // special-images folder, scaled to previewSize set in onLoaded.
        Bitmap previewBitmap = imageLoader.loadImageSync("file://" + StoragePath.SPECIAL_IMAGES.getPath() + File.separator + selectedEffect.outputPath, previewSize, displayOptions);
        blurSelector.setDisplayTime(formatTime(fd.rate));
        blurSelector.setBoxImage(previewBitmap);
        // The comparison is exact and case-sensitive, so only the value "yes" makes the effect
        // span the whole video; any other value anchors it at the playhead.
        wholeVideoApply = selectedEffect.encoder.equals("yes");
    }

    /**
     * Splits seconds into hours, minutes and fractional seconds; for 3725.5 this gives hours 1,
     * remainder 125, minutes 2, seconds 5.5, formatted as "01:02:5.50" with the decimal separator
     * of the default locale.
     */
    private static String formatTime(float secs) {
        int hours = (int) (secs / 3600);
        int remainder = (int) (secs % 3600);
        int minutes = remainder / 60;
        float seconds = secs % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02.2f", hours, minutes, seconds);
    }

    private void showEffectDialog() {
        playheadPosition = (long) seekBar.getCurrentTime();
        String message = activity.getResources().getString(R.string.effectName) + selectedEffect.artist + "\n";
        // The message tells the user which of the two placements renderEffect will use, so both
        // must read the same wholeVideoApply flag.
        if (wholeVideoApply) {
            message += activity.getResources().getString(R.string.effectApplyForWhole);
        } else {
            message += activity.getResources().getString(R.string.effectAppltAt) + VideoSeekBar.formatTime(playheadPosition) + activity.getResources().getString(R.string.effectPlayOnce);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.details);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                renderEffect();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void renderEffect() {
        // Describes the effect clip as a second input: it is treated as having audio, no rotation,
        // and a duration of its rate scaled by 1,000,000, so a rate of 2.5 gives 2,500,000.
        MediaData md = new MediaData(selectedEffect.previewPath, MediaType.FLV);
        md.hasAudio = true;
        md.portAngle = 0;
        md.duration = selectedEffect.rate * 1000000;
        // Start offset is 0 for a whole-video effect, otherwise the playhead captured in
        // showEffectDialog; the box corners come from the selector in source-video coordinates.
        FfmpegFilterBuilder f = new FfmpegFilterBuilder(mediaData, md, 1, wholeVideoApply ? 0 : playheadPosition
                , (long) mediaData.duration, blurSelector.getStartOriginal(), blurSelector.getEndOriginal(), wholeVideoApply, flipped);
        f.buildFilterGraphs();
        // The combined video and audio graphs are handed on through title, which the result
        // listener reads after onStateChanged.
        title = f.getVideoFilterGraph() + f.getAudioFilterGraph();
        mediaData.vRate = AppConfig.BITRATEVIDEOMP4();
        if (resultListener != null)
            resultListener.onStateChanged(this);
    }

    /**
     * A press on the selector box is reported to progressListener as onDownloadComplete.
     */
    @Override
    public void onPress() {
        if (progressListener != null)
            progressListener.onDownloadComplete();
    }

    @Override
    public void onResolutionChanged(int w, int h) {
        blurSelector.rescale(w, h);
    }

    @Override
    public void onLayoutChanged(int orientation, int width, int height, float density) {

    }

    @Override
    public void onPickResult(int requestCode, String result) {
    }

    @Override
    public void onDragStart(Point p1, Point p2) {
    }

    /**
     * Releasing the selector box is reported to progressListener as onDownloadFailed.
     */
    @Override
    public void onRelease() {
        if (progressListener != null)
            progressListener.onDownloadFailed();
    }

    @Override
    public void onDragMove(Point p1, Point p2) {
    }

    @Override
    public void onDragEnd(Point p1, Point p2) {
    }

    @Override
    protected void onLoaded() {
        // All set-up below runs only when the layout supplied the seek bar.
        if (seekBar != null) {
            previewSize = new ImageSize(mediaData.portWidth, mediaData.portHeight);
            // The effect list is loaded on the thread pool; buildDialog and the empty-list alert
            // run in onPostExecute on the UI thread, and are skipped if the task was cancelled.
            new AsyncTask() {

                protected Boolean downloadEffects(Void... params) {
                    effectList.loadEffects();
                    return true;
                }

                protected void onEffectsDownloaded(Boolean result) {
                    if (isCancelled())
                        return;
                    effectList.buildDialog();
                    if (effectList.noEffects) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.effectsNotDownloaded);
                        builder.setMessage(R.string.effectsAvailableForDownload);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return downloadEffects((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object object) {
                    onEffectsDownloaded((Boolean) object);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            effectList.setListener(new EffectPickerDialog.EffectSelectedListener() {
                @Override
                public void onEffectSelected(FormData fd) {
                    selectEffect(fd);
                }
            });
            selectEffectButton.setOnClickListener(this);
            flipButton.setOnClickListener(this);
            selectEffectButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
            flipButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
            // Rotation is passed as 0 here, so only autorotate affects how the selector maps the
            // box to the source frame.
            blurSelector.setSourceGeometry(mediaData.portWidth, mediaData.portHeight, 0, mediaData.autorotate);
            blurSelector.setOnBoxChangedListener(this);
            blurSelector.setLabel(true, R.string.spEffectNoMedia);
            // Posted so it runs on the UI thread after the pending view work, then feeds the
            // selector one synthetic release at (0,0) with movingBox set, as if a box move had
            // just ended.
            blurSelector.post(new Runnable() {
                @Override
                public void run() {
                    blurSelector.movingBox = true;
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                    blurSelector.dispatchTouchEvent(event);
                }
            });
        }
    }

    @Override
    public long getDurationMs() {
        return playheadPosition;
    }

    @Override
    public long getPositionMs() {
        return (long) mediaData.duration;
    }

    @Override
    public void onDone() {
        // Rendering needs a chosen effect; without one only a short toast is shown.
        if (selectedEffect != null)
            showEffectDialog();
        else
            Toast.makeText(activity, R.string.specialNoEffect, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onClick(View view) {
        switch (BasicDetails.getViewId(view)) {
            case R.id.effectSelect:
                // noEffects is set by the background load, so until that finishes the picker may
                // not have been built.
                if (effectList.noEffects)
                    Toast.makeText(activity, R.string.effectsNotDownloaded, Toast.LENGTH_SHORT).show();
                else
                    effectList.show();
                break;
            case R.id.effectFlip:
                // Each tap toggles the flag and mirrors the box preview to match what renderEffect
                // will pass on.
                flipped = !flipped;
                blurSelector.setMirrored(flipped);
                break;
        }
    }
}
