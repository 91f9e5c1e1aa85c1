/*
 * Builds the ffmpeg filter graphs for a picture-in-picture overlay placed by a box selector over
 * the edited media, with the overlay span taken from a range seek bar. The constructor fixes the
 * mode. onLoaded wires the selector and, in mode 258, starts loading a sample frame, while in mode
 * 19 the picker button opens the file browser and onPickResult stores the returned clip and loads
 * its thumbnail. onDone opens an audio-choice dialog when the overlay source has audio, then one
 * of the two render methods stores the graphs in title and notifies resultListener. onPause
 * removes the temporary folder used in mode 258.
 */
package com.ixmetor.androidstudio.editor.panels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FfmpegFilterBuilder;
import com.ixmetor.androidstudio.customviews.BlurAreaSelector;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.filebrowsers.VideoFileBrowserActivity;
import com.ixmetor.androidstudio.util.FileNames;

import java.io.File;

/**
 * Overlays a second clip onto the edited media inside a box the user drags. Mode 19 takes the clip
 * from the file browser and mode 258 uses the editor's own media. Any other mode makes onDone do
 * nothing.
 */
public class VideoOverlayPanel extends BaseEffectPanel<VideoRangeSeekbar> implements View.OnClickListener, BlurAreaSelector.BoxListener {
    /**
     * The clip picked in mode 19; it stays null until onPickResult parses a result.
     */
    private MediaData mediaData2;
    private BlurAreaSelector blurSelector;
    private CharSequence[] audioOptionLabels;
    private ImageView pickerButton;
    private CheckBox overLoopCheckBox;
    /**
     * Set by ThumbnailLoader on a worker thread; in mode 19 a null value means no clip has been
     * loaded yet and blocks rendering.
     */
    private Bitmap previewBitmap = null;
    /**
     * audioOptionIndex is the committed audio choice passed to the filter builder;
     * pendingAudioOption holds the radio selection until the dialog's OK copies it over.
     */
    private int audioOptionIndex = 0, pendingAudioOption = 0;

    public VideoOverlayPanel(Activity ac, ViewGroup container, ViewGroup containerSec, int methodType) {
        inflater = LayoutInflater.from(ac);
        activity = ac;
        rootView = inflater.inflate(R.layout.double_seekbar_single_video, container, false);
        contentView = inflater.inflate(R.layout.blur_area_layout, containerSec, false);
        blurSelector = (BlurAreaSelector) contentView.findViewById(R.id.blurAreaSelector);

        seekBar = (VideoRangeSeekbar) rootView.findViewById(R.id.double_seekbar);
        pickerButton = (ImageView) rootView.findViewById(R.id.videoPickerButton);
        overLoopCheckBox = (android.widget.CheckBox) rootView.findViewById(R.id.overLoop);
        // Index order matters: 0 disables overlay audio, 1 and 2 are the two mix options, and the
        // index itself is what reaches FfmpegFilterBuilder.
        audioOptionLabels = new CharSequence[3];
        audioOptionLabels[0] = ac.getResources().getString(R.string.disable);
        audioOptionLabels[1] = ac.getResources().getString(R.string.addAudioOptionSecond);
        audioOptionLabels[2] = ac.getResources().getString(R.string.addAudioOptionFirst);
        mode = methodType;
        // mode 258 overlays the editor's own media, so no second video is picked
        if (mode == 258) {
            pickerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the box preview off the UI thread while a wait dialog is shown, then hands the bitmap
     * to the selector on the UI thread.
     */
    private class ThumbnailLoader extends AsyncTask {
        private PleaseWaitDialog progressDialog;
        /**
         * True decodes the path as an image file; false extracts a frame from a video file.
         */
        private boolean decodeAsImage = false;

        private ThumbnailLoader(String url, boolean isImage) {
            decodeAsImage = isImage;
        }

        /**
         * Always returns an empty string; the result is carried in previewBitmap. Any decode
         * failure, including out-of-memory, falls back to the no_preview drawable.
         */
        protected String loadThumbnail(String... params) {
            if (!decodeAsImage) {
                try {
                    // A null thumbnail means the platform could not read a frame, so the
                    // placeholder is used instead.
                    Bitmap b = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    if (b == null)
                        b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                    // A cancelled load leaves the previous preview in place.
                    if (!isCancelled())
                        previewBitmap = b;
                } catch (OutOfMemoryError e) {
                    // Requests a collection before decoding the small placeholder, since the frame
                    // decode may have just run out of memory.
                    System.gc();
                    Runtime.getRuntime().gc();
                    previewBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                } catch (Error e) {
                    System.gc();
                    Runtime.getRuntime().gc();
                    previewBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                } catch (Exception e) {
                    System.gc();
                    Runtime.getRuntime().gc();
                    previewBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                }
            } else {
                try {
                    Bitmap b = BitmapFactory.decodeFile(params[0]);
                    // decodeFile returns null for a missing or unreadable file, so the placeholder
                    // replaces it.
                    if (b == null && !isCancelled())
                        b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                    if (!isCancelled())
                        previewBitmap = b;
                } catch (OutOfMemoryError e) {
                    System.gc();
                    Runtime.getRuntime().gc();
                    previewBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                } catch (Error e) {
                    System.gc();
                    Runtime.getRuntime().gc();
                    previewBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                } catch (Exception e) {
                    System.gc();
                    Runtime.getRuntime().gc();
                    previewBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_preview);
                }
            }
            return "";
        }

        protected void onThumbnailLoaded(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // In image mode the sample frame comes from the editor media, so that media's duration
            // is shown. For a picked video, onPickResult has already set the time.
            if (decodeAsImage)
                blurSelector.setDisplayTime(VideoSeekBar.formatTime(screenData.mMediaData.duration));
            // A null bitmap leaves the selector's current image unchanged.
            if (previewBitmap != null)
                blurSelector.setBoxImage(previewBitmap);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadThumbnail((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            onThumbnailLoaded((String) object);
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background work starts and dismissed in onThumbnailLoaded.
            progressDialog = PleaseWaitDialog.show(activity, "", "", true, false, null, false);
        }
    }

    /**
     * Starts a video-thumbnail load for the given path.
     */
    private void loadVideoThumbnail(String videoPath) {
        // Runs on the thread pool so it can overlap other AsyncTasks of the app.
        new ThumbnailLoader(videoPath, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{videoPath});
    }

    private void showOverlayDialog() {
        // Any mode other than 19 or 258 falls through and does nothing.
        switch (mode) {
            case 19:
                // The thumbnail stands in for a loaded clip, so no render is attempted until one
                // has arrived.
                if (previewBitmap != null) {
                    if (mediaData2.hasAudio) {
                        // The dialog opens on the committed choice, so OK with nothing changed keeps it.
                        pendingAudioOption = audioOptionIndex;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.audioOverlaySet);
                        builder.setSingleChoiceItems(audioOptionLabels, audioOptionIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int n) {
                                pendingAudioOption = n;
                            }
                        });
                        // Cancel leaves audioOptionIndex untouched and builds nothing.
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                audioOptionIndex = pendingAudioOption;
                                renderFromSelectedMedia();
                            }
                        });
                        builder.show();
                    } else {
                        // A silent clip forces option 0, so the builder never gets a mix option
                        // for audio that is absent.
                        audioOptionIndex = 0;
                        renderFromSelectedMedia();
                    }
                } else {
                    Toast.makeText(activity, R.string.overlayNovideo, Toast.LENGTH_SHORT).show();
                }
                break;
            case 258:
                // Same flow as mode 19, but the audio check and the render use the editor's own
                // media as the overlay source.
                if (screenData.mMediaData.hasAudio) {
                    pendingAudioOption = audioOptionIndex;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.audioOverlaySet);
                    builder.setSingleChoiceItems(audioOptionLabels, audioOptionIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int n) {
                            pendingAudioOption = n;
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audioOptionIndex = pendingAudioOption;
                            renderFromEditorMedia();
                        }
                    });
                    builder.show();
                } else {
                    audioOptionIndex = 0;
                    renderFromEditorMedia();
                }
                break;
        }
    }

    private void renderFromEditorMedia() {
        // Uses the longer constructor with two extra flags and then applies the chroma similarity
        // and colour index kept in screenData.
        FfmpegFilterBuilder f = new FfmpegFilterBuilder(mediaData, screenData.mMediaData, audioOptionIndex,
                (long) seekBar.getStartTime(), (long) seekBar.getEndTime(), blurSelector.getStartOriginal(), blurSelector.getEndOriginal(), overLoopCheckBox.isChecked(), false, true);
        f.setSimilarity(screenData.mTolerenceVal);
        f.setChromaColorIndex(screenData.mScreenColorVal);
        f.buildFilterGraphs();
        title = f.getVideoFilterGraph() + f.getAudioFilterGraph();
        mediaData.vRate = AppConfig.BITRATEVIDEOMP4();
        if (resultListener != null)
            resultListener.onStateChanged(this);
    }

    private void renderFromSelectedMedia() {
        // The shorter constructor; the overlay clip is the one picked through the file browser.
        FfmpegFilterBuilder f = new FfmpegFilterBuilder(mediaData, mediaData2, audioOptionIndex,
                (long) seekBar.getStartTime(), (long) seekBar.getEndTime(), blurSelector.getStartOriginal(), blurSelector.getEndOriginal(), overLoopCheckBox.isChecked());
        f.buildFilterGraphs();
        title = f.getVideoFilterGraph() + f.getAudioFilterGraph();
        mediaData.vRate = AppConfig.BITRATEVIDEOMP4();
        if (resultListener != null)
            resultListener.onStateChanged(this);
    }

    @Override
    public void onPress() {
        if (progressListener != null)
            progressListener.onDownloadComplete();
    }

    @Override
    public void onResolutionChanged(int w, int h) {
        // Keeps the box selector in step with a new output resolution.
        blurSelector.rescale(w, h);
    }

    @Override
    public void onLayoutChanged(int orientation, int width, int height, float density) {
        // Keeps the latest preview size and density.
        previewWidth = width;
        previewHeight = height;
        speed = density;
    }

    @Override
    public void onPickResult(int requestCode, String mediaJson) {
        // Receives the picker result. Only in mode 19, and only for the VIDEORECORDREQUEST code,
        // is mediaJson parsed as the overlay's MediaData and its thumbnail loaded.
        if (mode == 19) {
            if (requestCode == AppConfig.VIDEORECORDREQUEST()) {
                // The JSON is turned into a MediaData; its duration is shown on the box and its
                // source path feeds the thumbnail load.
                mediaData2 = MediaData.fromjSon(mediaJson);
                blurSelector.setDisplayTime(VideoSeekBar.formatTime(mediaData2.duration));
                loadVideoThumbnail(mediaData2.fSrc);
            }
        }
    }

    @Override
    public void onDragStart(Point p1, Point p2) {
    }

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
        if (blurSelector != null) {

            // Unlike the effect panel, the media's own rotation angle is passed, so the box maps
            // onto the rotated frame.
            blurSelector.setSourceGeometry(mediaData.portWidth, mediaData.portHeight, mediaData.portAngle, mediaData.autorotate);

            blurSelector.setOnBoxChangedListener(this);

            if (mode == 258) {
                // The sample frame is read from the editor media's temporary folder; onPause
                // deletes that folder in this mode.
                String image = screenData.mMediaData.tmpFolder + File.separator + "sample.png";
                new ThumbnailLoader(image, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{image});
            }
            // The mode 258 load above is asynchronous, so this branch only sees a bitmap already
            // held; otherwise the selector shows its label until onThumbnailLoaded sets an image.
            if (previewBitmap != null)
                blurSelector.setBoxImage(previewBitmap);
            else
                blurSelector.setShowLabel(true);
            // Only mode 19 lets the user pick a clip; in mode 258 the button is hidden by the
            // constructor.
            if (mode == 19)
                pickerButton.setOnClickListener(this);
            // Posted to run on the UI thread after pending view work, feeding the selector one
            // synthetic release at (0,0) with movingBox set.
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
        // Both values are read from the range seek bar and cast to long, dropping any fraction.
        return (long) seekBar.getStartTime();
    }

    @Override
    public long getPositionMs() {
        return (long) seekBar.getEndTime();
    }

    @Override
    public void onDone() {
        showOverlayDialog();
    }

    @Override
    public void onPause() {
        if (mode == 258) {
            // Removes the whole temporary folder, including sample.png, so a later onLoaded in
            // this mode would find no sample frame.
            File imageFolder = new File(screenData.mMediaData.tmpFolder);
            if (imageFolder.exists())
                FileNames.deleteRecursive(imageFolder);
        }
    }


    @Override
    public void onClick(View view) {
        // The chosen file comes back through onPickResult with the VIDEORECORDREQUEST code.
        Intent intent = new Intent(activity, VideoFileBrowserActivity.class);
        intent.putExtra(AppConfig.VIDEOEDITTYPE(), AppConfig.VIDEOSELECTFILE());
        activity.startActivityForResult(intent, AppConfig.VIDEORECORDREQUEST());
    }
}
