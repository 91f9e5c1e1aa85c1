/*
 * Lets the user pick a time range on a waveform of an audio file and queues an FFmpeg job that
 * trims the range, removes it, splits the file at its start or fades the edges, depending on the
 * edit type passed in the launching intent. onCreate requests audio focus, reads the file path and
 * media JSON, wires the views and calls loadAudio. loadAudio prepares a MediaPlayer and decodes a
 * MediaFile on two background threads, then posts onSoundFileLoaded to the UI handler. Touch,
 * fling, marker and key callbacks change the shared startFrame, endFrame and viewOffset fields,
 * all in waveform pixels, and call updateDisplay, which advances scrolling one step per redraw.
 * The done menu item runs applyEdit, which builds FFmpeg argument lists, queues them and closes
 * the activity.
 */
package com.ixmetor.androidstudio.audioediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.AudioFocusHolder;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.audioprocessing.MediaFile;
import com.ixmetor.androidstudio.customviews.CheckedImageView;
import com.ixmetor.androidstudio.customviews.MarkerView;
import com.ixmetor.androidstudio.customviews.WaveformView;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the focus, marker and waveform listener interfaces itself, so the views and the audio
 * manager call these methods directly and all of them share the fields below.
 */
public class AudioEditingActivity extends Activity implements AudioManager.OnAudioFocusChangeListener,
        MarkerView.Listener, WaveformView.WaveformListener {

    /**
     * Path from the intent; the value "record" keeps onCreate from loading anything.
     */
    private String inputFilePath;
    /**
     * Written by the decode thread in loadAudio; stays null until decoding succeeds.
     */
    private MediaFile soundFile;
    private File inputFile;

    /**
     * Latch for showError; it is never reset, so only the first error dialog appears.
     */
    private boolean errorShown = false;
    /**
     * Read and written inside synchronized(this) blocks in playFromFrame, pausePlayback and
     * updateDisplay.
     */
    private boolean playing;
    private MediaPlayer mediaPlayer;
    private TextView startText;
    private TextView endText;
    /**
     * True while loading runs; canceling the progress dialog clears it, and the decode thread then
     * finishes the activity instead of showing the waveform.
     */
    private boolean loading;
    /**
     * Set by the arrow-key handlers and cleared on focus or key release; while set, onDrawComplete
     * does not ease toward targetOffset.
     */
    private boolean markerMoving;
    private long lastProgressUpdate;
    private AudioManager audioManager;
    private MediaData mediaData;
    /**
     * Width of the whole waveform in pixels at the current zoom level, so it changes when zooming.
     */
    private int totalFrames;
    /**
     * Selection start in waveform pixels, not audio frames; pixelsToSeconds converts it to time.
     */
    private int startFrame;
    private int endFrame;
    /**
     * Last values written to startText and endText; -1 forces refreshTask to rewrite both.
     */
    private int displayedStart;
    private int displayedEnd;
    private ProgressDialog progressDialog;

    /**
     * True between onDown or onPress and the matching release; while true, setTargetOffset ignores
     * requests and updateDisplay does no easing or fling.
     */
    private boolean userScrolling;
    private WaveformView waveformView;
    private Handler handler;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private TextView infoText;
    private String infoString = "";
    private ImageButton zoomInButton, zoomOutButton;
    private CheckedImageView playPauseButton;
    private long dragStartTime;
    /**
     * Waveform pixel at the left edge of the view; updateDisplay moves it toward targetOffset.
     */
    private int viewOffset;
    /**
     * Pixels per step scaled by 30; updateDisplay moves velocity/30 per call and decays it toward
     * zero.
     */
    private int flingVelocity;
    private int targetOffset;
    private boolean endMarkerShown;
    private boolean startMarkerShown;
    private float displayDensity;
    private int viewWidth;
    /**
     * View x of the last touch or marker press, used by onMove, onDrag and the tap test in onUp.
     */
    private float dragStartXPixel;
    private int startAtDragBegin;
    private int endAtDragBegin;
    private int offsetWhenDragBegin;
    /**
     * Playback range in milliseconds from the file start.
     */
    private int playStartMs;
    private int playEndMs;
    /**
     * File position in milliseconds that corresponds to player position 0; it equals playStartMs
     * when the player holds only a byte range, and 0 when it holds the whole file.
     */
    private int playOffset;
    // 7 = remove middle, 16 = fade, 25 = split, 32 = trim (default)
    private int editType = 32;

    /**
     * Uses whole hours and minutes and seconds with two decimals, with the decimal separator from
     * the default locale; for example 75 seconds gives hours 0, mins 1, secs 15.0 and the
     * two-field form "01:15.00".
     */
    private String getFormattedTime(double seconds) {
        int hours = (int) (seconds / 3600.0);
        int mins = (int) (seconds % 3600.0 / 60.0);

        float secs = (float) (seconds % 60.0);

        if (hours > 0)
            return String.format(Locale.getDefault(),
                    "%02d:%02d:%02.2f", hours, mins, secs);
        else
            return String.format(Locale.getDefault(),
                    "%02d:%02.2f", mins, secs);
    }

    private String formatFrameTime(int frames) {
        // Returns an empty string until a sound file has been given to the waveform, because the
        // pixel-to-time scale is not known before that.
        if (waveformView == null || !waveformView.isInitialized())
            return "";
        double secs = waveformView.pixelsToSeconds(frames);
        return getFormattedTime(secs);
    }

    private void showErrorRes(Exception exception, int resId) {
        showError(exception, getResources().getString(resId));
    }

    /**
     * Logs the exception and shows a non-cancelable dialog whose OK button closes the activity, so
     * any error reported here ends the edit.
     */
    private void showError(Exception exception, final String msg) {
        if (!errorShown) {
            errorShown = true;
            Logger.logVerbose(getClass().getName(), exception.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.errortitle);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Wraps the filter as "[0:a] filter [a]" for -filter_complex, maps [a] as the output and
     * re-encodes it with libmp3lame. The bitrate is the source rate when it is from 1 to 128 kbps,
     * otherwise 128k; for example aRate 96 gives "96k", while 192 or 0 gives "128k".
     */
    private void runFilterJob(String filter) {
        ArrayList<String> filterList = new ArrayList<>(); //add a filter list
        filterList.add("-filter_complex");
        filterList.add("[0:a] " + filter + " [a]");
        filterList.add("-map");
        filterList.add("[a]");
        filterList.add("-acodec");
        filterList.add("libmp3lame");
        filterList.add("-b:a");
        if (mediaData.aRate <= 128 && mediaData.aRate > 0) {
            filterList.add(mediaData.aRate + "k");
        } else
            filterList.add("128k");

        // add job to queue
        mediaData.editOpt = getResources().getString(R.string.asFade);
        mediaData.prNAme = getResources().getString(R.string.prFade);

        // Output uses the .mp3 extension to match the libmp3lame encoder chosen above.
        FFmpegJobQueue.addOutputJob(mediaData, filterList, ".mp3", false, false, false);
        Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

        finish();// close activity
    }

    /**
     * Fade-in always starts at 0 and lasts fadeInDur seconds; fade-out starts at fadeOutStart and
     * runs to the end of the file. For example, in a 60 s file with start 5 and end 50, the filter
     * is "afade=t=in:st=0:d=5.0, afade=t=out:st=50.0:d=10.0".
     */
    private void showFadeDialog(final boolean fadein, final float fadeInDur,
                                final boolean fadeout, final float fadeOutStart) {
        String filter = "";
        String message = "";
        // The fade-out length is the whole length in seconds minus its start, so the fade always
        // reaches the end of the file.
        final float fadeDuration = (float) (waveformView.pixelsToSeconds(totalFrames)
                - fadeOutStart);

        if (fadein) {
            message += getResources().getString(R.string.fade_in) + " " + fadeInDur
                    + " " + getResources().getString(R.string.seconds);
            filter = "afade=t=in:st=0:d=" + fadeInDur;
        }

        if (fadeout) {
            if (fadein) {
                message += "\n";
                filter += ", ";
            }
            message += getResources().getString(R.string.fade_out) + " " + fadeDuration
                    + " " + getResources().getString(R.string.seconds);

            filter += "afade=t=out:st=" + fadeOutStart + ":d=" + fadeDuration;
        } else if (!fadein) {
            message = getResources().getString(R.string.selAtleatFadeinOrFadeout);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.fadeParameters);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, null);
        final String mFilter = filter;
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fadein || fadeout)
                            runFilterJob(mFilter);
                    }
                });
        builder.show();
    }

    private void scrollTo(int pos) {
        setTargetOffset(pos);
        updateDisplay();
    }

    /**
     * Clamps so the view center never passes the waveform end, then clamps at 0. The lower clamp
     * runs last, so a waveform shorter than half the view gives 0. For example, totalFrames 1000,
     * viewWidth 400 and pos 900 give 800.
     */
    private void setTargetOffset(int pos) {
        if (!userScrolling) {
            targetOffset = pos;
            if (targetOffset + viewWidth / 2 > totalFrames)
                targetOffset = totalFrames - viewWidth / 2;
            if (targetOffset < 0)
                targetOffset = 0;
        }
    }

    /**
     * Acts as a toggle: if playback is running, it pauses and returns. It also returns without
     * playing until the loader thread has set mediaPlayer. playStartMs and playEndMs hold
     * milliseconds, not pixels.
     */
    private void playFromFrame(int frm) {
        synchronized (this) {
            if (playing) {
                pausePlayback();
                return;
            }

            if (mediaPlayer == null) {
                // Not initialized yet
                return;
            }

            try {
                playStartMs = waveformView.pixelsToMilliseconds(frm);
                // A start point outside the selection plays the whole selection, and a start point
                // inside it plays from there to endFrame.
                if (frm < startFrame) {
                    playStartMs = waveformView.pixelsToMilliseconds(startFrame);
                    playEndMs = waveformView.pixelsToMilliseconds(endFrame);
                } else if (frm > endFrame) {
                    playStartMs = waveformView.pixelsToMilliseconds(startFrame);
                    playEndMs = waveformView.pixelsToMilliseconds(endFrame);
                } else {
                    playEndMs = waveformView.pixelsToMilliseconds(endFrame);
                }
                playOffset = 0;

                // The millisecond range is mapped back to pixels and then to byte offsets through
                // getSeekableFrameOffset. When both offsets are non-negative, the player is handed only
                // that byte range, so its position 0 is playStartMs and playOffset records
                // that.
                int startPixel = waveformView
                        .secondsToPixels(0.001 * playStartMs);
                int endPixel = waveformView
                        .secondsToPixels(0.001 * playEndMs);
                int startByteOffset = soundFile.getSeekableFrameOffset(startPixel);
                int endByteOffset = soundFile.getSeekableFrameOffset(endPixel);
                // A negative offset from either call skips this block, so the player keeps its
                // prepared source and playOffset stays 0.
                if (startByteOffset >= 0 && endByteOffset >= 0) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream subsetInputStream = new FileInputStream(
                                inputFile.getAbsolutePath());
                        mediaPlayer.setDataSource(subsetInputStream.getFD(),
                                startByteOffset, endByteOffset - startByteOffset);
                        subsetInputStream.close();
                        mediaPlayer.prepare();
                        playOffset = playStartMs;
                    } catch (Exception e) {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(inputFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playOffset = 0;
                    }
                }
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        synchronized (this) {
                            pausePlayback();
                        }
                    }
                });
                playing = true;

                // A byte-range source already begins at playStartMs, so the seek is only needed
                // for a whole-file source.
                if (playOffset == 0)
                    mediaPlayer.seekTo(playStartMs);
                mediaPlayer.start();
                updateDisplay();
                updatePlayButton();
            } catch (Exception e) {
                showErrorRes(e, R.string.play_error);
            }
        }
    }

    /**
     * Keeps a pixel position within 0 to totalFrames inclusive.
     */
    private int clampFrame(int frame) {
        if (frame < 0)
            frame = 0;
        else if (frame > totalFrames)
            frame = totalFrames;
        return frame;
    }

    /**
     * Shows a cancelable progress dialog, then starts two threads: one prepares the MediaPlayer
     * and one decodes the waveform data. Their results reach the UI through handler posts.
     */
    private void loadAudio() {
        inputFile = new File(inputFilePath);
        lastProgressUpdate = System.currentTimeMillis();
        loading = true;
        progressDialog = new ProgressDialog(AudioEditingActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loading = false;
                    }
                });
        progressDialog.show();
        final MediaFile.ProgressListener progressListener = new MediaFile.ProgressListener() {
            @Override
            public boolean onProgress(double fractionComplete) {
                // In case we're loading a very long file, avoid updating
                // the progress spinner too often
                long now = System.currentTimeMillis();
                // Updates the bar at most once every 100 ms.
                if (now - lastProgressUpdate > 100) {
                    progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                    lastProgressUpdate = now;
                }
                // Returning false after the dialog is canceled is how this listener tells
                // MediaFile.open about the cancellation.
                return loading;
            }
        };
        // Prepare the media player in a background thread
        new Thread() {
            public void run() {
                try {
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(inputFile.getAbsolutePath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    // mediaPlayer is assigned only after prepare succeeds, so playFromFrame's null
                    // check makes playback wait for this thread.
                    mediaPlayer = player;
                } catch (final IOException e) {
                    progressDialog.dismiss();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showErrorRes(e, R.string.read_error);
                        }
                    };
                    // Dialogs must be built on the UI thread, so the error is posted to the
                    // handler instead of shown here.
                    handler.post(runnable);
                }
            }
        }.start();
        // Decode the sound file in another background thread
        new Thread() {
            @Override
            public void run() {
                try {
                    soundFile = MediaFile.open(inputFile.getAbsolutePath(),
                            progressListener);
                    if (soundFile == null) {
                        progressDialog.dismiss();
                        // Takes the text after the last dot as the extension; "song" gives the
                        // no-extension message, and "a.b.xyz" gives the bad-extension message
                        // followed by "xyz".
                        String[] components = inputFile.getName().toLowerCase(Locale.ENGLISH).split("\\.");
                        final String msg;
                        if (components.length < 2) {
                            msg = getResources().getString(
                                    R.string.no_extension_error);
                        } else {
                            msg = getResources().getString(
                                    R.string.bad_extension_error)
                                    + " "
                                    + components[components.length - 1];
                        }
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showError(new Exception(), msg);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            infoText.setText(e.toString());
                            showErrorRes(e, R.string.read_error);
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                progressDialog.dismiss();
                // When the user canceled, the activity closes instead of showing the waveform.
                if (loading) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            onSoundFileLoaded();
                        }
                    };
                    handler.post(runnable);
                }
                else {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Runs on the UI thread once decoding finishes. It resets the scroll state, sets the initial
     * selection, fills the info line and scrolls toward the start marker.
     */
    private void onSoundFileLoaded() {
        waveformView.setSoundFile(soundFile);
        waveformView.setDensity(displayDensity);
        totalFrames = waveformView.getFrameCount();
        displayedStart = -1;
        displayedEnd = -1;

        userScrolling = false;

        viewOffset = 0;
        targetOffset = 0;
        flingVelocity = 0;

        initFrameRange();

        infoString = soundFile.getFormatName() + ", "
                + soundFile.getSampleRate() + " Hz, " + soundFile.getAvgBitrateKbps()
                + " kbps, " + formatFrameTime(totalFrames);
        infoText.setText(infoString);

        // Aims the view center at a point left of startFrame by the marker width plus 10 dp. For
        // example, startFrame 200, marker 30, density 2 and viewWidth 400 give -50, which
        // setTargetOffset clamps to 0.
        scrollTo((int) (startFrame - startMarker.getWidth() - 10 * displayDensity)
                - (viewWidth / 2));
    }

    /**
     * Starts with the middle three fifths selected; for example, 1000 pixels give 200 and 800.
     * Split mode pins the end to the waveform end and hides the end marker, since only the split
     * point matters.
     */
    private void initFrameRange() {
        startFrame = (totalFrames / 5);
        if (editType == 25) {
            endFrame = totalFrames;
            endMarker.setVisibility(View.GONE);
        } else {
            endFrame = totalFrames * 4 / 5;
        }
    }

    /**
     * These helpers center the view on a marker; the scroll versions also redraw at once.
     */
    private void scrollToStartMarker() {
        scrollTo(startFrame - (viewWidth / 2));
    }

    private void setTargetToStartMarker() {
        setTargetOffset(startFrame - (viewWidth / 2));
    }

    private void scrollToEndMarker() {
        scrollTo(endFrame - (viewWidth / 2));
    }

    private void setTargetToEndMarker() {
        setTargetOffset(endFrame - (viewWidth / 2));
    }

    /**
     * setPlayback(-1) removes the play cursor from the waveform.
     */
    private void pausePlayback() {
        synchronized (this) {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.pause();

            waveformView.setPlayback(-1);
            playing = false;
            updatePlayButton();
        }
    }

    /**
     * Called after every waveform draw while something moves, so each call advances the animation
     * by one step. While playing, the cursor follows the player; "now" is milliseconds from the
     * file start. Playback stops once now reaches playEndMs.
     */
    private void updateDisplay() {
        synchronized (this) {
            if (playing) {
                int now = mediaPlayer.getCurrentPosition() + playOffset;
                int milliSecsToPixels = waveformView.millisecondsToPixels(now);
                waveformView.setPlayback(milliSecsToPixels);
                // While playing, the target keeps the play cursor centered, so the view follows
                // playback.
                setTargetOffset(milliSecsToPixels - viewWidth/2);

                if (now >= playEndMs)
                    pausePlayback();
            }

            if (!userScrolling) {
                if (flingVelocity != 0) {
                    // Moves velocity/30 pixels now and decays the velocity by 80 per call. For
                    // example, 900 moves 30 pixels and leaves 820, which moves 27 on the next
                    // call; values within ±80 drop to 0.
                    int deceleration = flingVelocity / 30;

                    if (flingVelocity > 80)
                        flingVelocity -= 80;
                    else if (flingVelocity < -80)
                        flingVelocity += 80;
                    else
                        flingVelocity = 0;

                    viewOffset += deceleration;
                    // Hitting either scroll limit stops the fling at once.
                    if (viewOffset + viewWidth/2 > totalFrames) {
                        viewOffset = totalFrames - viewWidth/2;
                        flingVelocity = 0;
                    }
                    if (viewOffset < 0) {
                        viewOffset = 0;
                        flingVelocity = 0;
                    }
                    targetOffset = viewOffset;
                } else {
                    // Eases the view toward the target, by a tenth of the gap when it is more than
                    // 10 pixels away, otherwise by one pixel. For example, a gap of 95 moves 9, 7
                    // moves 1 and -25 moves -2.
                    int delta = targetOffset - viewOffset;
                    if (delta > 10)
                        delta = delta / 10;
                    else if (delta > 0)
                        delta = 1;
                    else if (delta < -10)
                        delta = delta / 10;
                    else if (delta < 0)
                        delta = -1;
                    else
                        delta = 0;

                    viewOffset += delta;
                }
            }

            waveformView.setRegion(startFrame, endFrame, viewOffset);
            waveformView.invalidate();

            // Position the markers according to the region variables
            int startMarkerX = startFrame - viewOffset - (startMarker.getWidth() / 2);
            if ((startMarkerX + startMarker.getWidth() < 0) || (startMarkerX >= waveformView.getWidth())) {
                if (startMarkerShown) {
                    startMarker.setAlpha(0.0f);
                    startMarkerShown = false;
                }
                startMarkerX = 0;
            } else {
                if (!startMarkerShown) {
                    // show start marker later
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMarkerShown = true;
                            startMarker.setAlpha(1.0f);
                        }
                    }, 0);
                }
            }

            int endMarkerX = endFrame - viewOffset - (endMarker.getWidth() / 2);
            if (endMarkerX + endMarker.getWidth() < 0 || endMarkerX >= waveformView.getWidth()) {
                if (endMarkerShown) {
                    endMarker.setAlpha(0.0f);
                    endMarkerShown = false;
                }
                endMarkerX = 0;
            } else if (!endMarkerShown) {
                // show end marker later
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endMarkerShown = true;
                        endMarker.setAlpha(1.0f);
                    }
                }, 0);
            }

            // The layout params are changed in place, and requestLayout makes the new margins take
            // effect.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) startMarker.getLayoutParams();
            params.leftMargin = startMarkerX;
            startMarker.requestLayout();
            params = (FrameLayout.LayoutParams) endMarker.getLayoutParams();
            params.leftMargin = endMarkerX;
            endMarker.requestLayout();
        }
    }

    /**
     * Reschedules itself every 100 ms and rewrites a time label only when its value changed and
     * the label is not focused; onDestroy removes it from the handler.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            if (startFrame != displayedStart
                    && !startText.hasFocus()) {
                startText.setText(formatFrameTime(startFrame));
                displayedStart = startFrame;
            }
            if (endFrame != displayedEnd
                    && !endText.hasFocus()) {
                endText.setText(formatFrameTime(endFrame));
                displayedEnd = endFrame;
            }
            handler.postDelayed(refreshTask, 100);
        }
    };

    /**
     * The checked state is the inverse of playing.
     */
    private void updatePlayButton() {
        if (playing) {
            playPauseButton.setChecked(false);
        } else {
            playPauseButton.setChecked(true);
        }
    }

    private void updateZoomButtons() {
        zoomInButton.setEnabled(waveformView.canZoomIn());
        zoomOutButton.setEnabled(waveformView.canZoomOut());
    }

    /**
     * Converts pixel positions to seconds at the current zoom, rejects an empty or reversed range
     * with a toast, then builds FFmpeg arguments for the edit type.
     */
    private void applyEdit() {
        double startTime = waveformView.pixelsToSeconds(startFrame);
        double endTime = waveformView.pixelsToSeconds(endFrame);
        double wholeLen = waveformView.pixelsToSeconds(totalFrames);
        double duration = endTime - startTime;

        if (duration <= 0) {
            Toast.makeText(getApplicationContext(), R.string.changeStartOrEnd, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> filterList = new ArrayList<>(); //add a filter list

        switch (editType) {
            case 32: { // trim
                filterList.add("-ss");
                // A start of exactly 0 is written as "0"; otherwise the double's text is used. For
                // example, start 12.5 and end 30 give "-ss 12.5" and "-t 17.5".
                filterList.add((startTime == 0 ? "0" : startTime) + "");
                filterList.add("-codec");
                filterList.add("copy");
                filterList.add("-t");
                filterList.add((float) (endTime - startTime) + "");
                mediaData.editOpt = getResources().getString(R.string.asTrim);
                mediaData.prNAme = getResources().getString(R.string.prTrim);
                // The trimmed job keeps the source extension, because stream copy does not
                // re-encode.
                mediaData.duration = (endTime - startTime) * 1000000; // microseconds
                FFmpegJobQueue.addOutputJob(mediaData, filterList,
                        "." + mediaData.fExt, false, false, false);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                finish();// close activity
                break;
            }
            case 7: { // remove middle part
                // Splits the audio in two, keeps 0 to startTime and endTime to the end, resets
                // each part's timestamps and joins them. For example, a 60 s file with start 10
                // and end 25 keeps 45 s.
                float remainingDuration = (float) (wholeLen - endTime + startTime);
                String filter = "[0:a] asplit [split1][split2]; [split1] atrim=0:"
                        + startTime + ", asetpts=PTS-STARTPTS [trim1]; ";
                filter += "[split2] atrim=" + endTime + ":" + wholeLen
                        + ", asetpts=PTS-STARTPTS [trim2]; ";
                filter += "[trim1] [trim2] concat=n=2:v=0:a=1 [a]";
                filterList.add("-filter_complex");
                filterList.add(filter);
                filterList.add("-map");
                filterList.add("[a]");
                filterList.add("-acodec");
                filterList.add("libmp3lame");
                filterList.add("-b:a");
                if (mediaData.aRate <= 128 && mediaData.aRate > 0) {
                    filterList.add(mediaData.aRate + "k");
                } else
                    filterList.add("128k");
                filterList.add("-t");
                filterList.add(remainingDuration + "");

                mediaData.editOpt = getResources().getString(R.string.asRemoveClip);
                mediaData.prNAme = getResources().getString(R.string.prRemoveClip);
                mediaData.duration = remainingDuration * 1E06F; // microseconds

                FFmpegJobQueue.addOutputJob(mediaData, filterList, ".mp3",
                        false, false, false);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                finish();// close activity

                break;
            }
            // Queues two stream-copy jobs: part A from 0 to startTime and part B from startTime to
            // the end. For example, a 60 s file split at 20 gives 20 s and 40 s. endFrame is
            // ignored here.
            case 25: { // split
                filterList.add("-ss");
                filterList.add( "0");
                filterList.add("-codec");
                filterList.add("copy");
                filterList.add("-t");
                filterList.add(startTime + "");

                mediaData.editOpt = getResources().getString(R.string.asSplit) + "_A";
                mediaData.prNAme = getResources().getString(R.string.prSplitA);
                mediaData.duration = 1000000 * startTime; // microseconds

                FFmpegJobQueue.addOutputJob(mediaData, filterList,
                        "." + mediaData.fExt, false, false, false);

                ArrayList<String> filterList2 = new ArrayList<>(); //add another filter list
                filterList2.add("-ss");
                filterList2.add((startTime == 0 ? "0" : startTime) + "");
                filterList2.add("-codec");
                filterList2.add("copy");
                filterList2.add("-t");
                filterList2.add((float)(wholeLen - startTime) + "");

                // The same mediaData is relabeled for the second job after the first is queued.
                mediaData.editOpt = getResources().getString(R.string.asSplit) + "_B";
                mediaData.prNAme = getResources().getString(R.string.prSplitB);
                mediaData.duration = (wholeLen - startTime) * 1000000; // microseconds

                FFmpegJobQueue.addOutputJob(mediaData, filterList2,
                        "." + mediaData.fExt, false, false, false);

                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                finish();// close activity

                break;
            }
            case 16: // fade
                // A selection starting at 0 means no fade-in, and one ending at the file end means
                // no fade-out; for example, 0 to 50 in a 60 s file gives only a 10 s fade-out.
                boolean fadein = (startTime > 0.0) ? true : false;
                boolean fadeout = (endTime < wholeLen) ? true : false;
                showFadeDialog(fadein, (float) startTime, fadeout, (float) endTime);
                break;
        }

    }

    @Override
    public void onUp() {
        userScrolling = false;
        targetOffset = viewOffset;
        if (System.currentTimeMillis() - dragStartTime < 300) {
            if (playing) {
                // seek instead of pause if the tap is inside the playing range.
                int seekMSec = waveformView.pixelsToMilliseconds((int) (dragStartXPixel + viewOffset));
                // During playback, a tap inside the range seeks and one outside pauses. The seek
                // subtracts playOffset, since a byte-range player counts from playStartMs; for
                // example, offset 5000 and tap time 8000 give seekTo(3000).
                if (seekMSec >= playStartMs &&
                        seekMSec < playEndMs) {
                    mediaPlayer.seekTo(seekMSec - playOffset);
                } else {
                    pausePlayback();
                }
            } else {
                playFromFrame((int) (dragStartXPixel + viewOffset));
            }
        }
    }

    @Override
    public void onDown(float x) {
        userScrolling = true;
        dragStartXPixel = x;
        offsetWhenDragBegin = viewOffset;
        flingVelocity = 0;
        dragStartTime = System.currentTimeMillis();
    }

    @Override
    public void onRelease(MarkerView marker) {
        userScrolling = false;
        if (marker == startMarker)
            scrollToStartMarker();
        else
            scrollToEndMarker();
    }

    @Override
    public void onPress(MarkerView marker, float x) {
        userScrolling = true;
        dragStartXPixel = x;
        startAtDragBegin = startFrame;
        endAtDragBegin = endFrame;
    }

    @Override
    public void onLeftKey(MarkerView marker, int deltaX) {
        markerMoving = true;
        if (marker == startMarker) {
            int oldStartFrame = startFrame;
            startFrame = clampFrame(startFrame - deltaX);
            if (editType != 25) {
                endFrame = clampFrame(endFrame - (oldStartFrame - startFrame));
            }
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            if (endFrame == startFrame) {
                startFrame = clampFrame(startFrame - deltaX);
                if (editType != 25)
                    endFrame = startFrame;
            } else {
                if (editType != 25)
                    endFrame = clampFrame(endFrame - deltaX);
            }

            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void onDrawComplete() {
        viewWidth = waveformView.getMeasuredWidth();
        if (targetOffset != viewOffset && !markerMoving)
            updateDisplay();
        else if (playing) {
            updateDisplay();
        } else if (flingVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void onMarkerDrawn() {}

    @Override
    public void onMove(float x) {
        viewOffset = clampFrame((int) (offsetWhenDragBegin + (dragStartXPixel - x)));
        updateDisplay();
    }

    @Override
    public void onCenterKey(MarkerView marker) {

    }

    @Override
    public void onFocused(MarkerView marker) {
        markerMoving = false;
        if (marker == startMarker)
            setTargetToStartMarker();
        else
            setTargetToEndMarker();
        handler.postDelayed(new Runnable() {
            public void run() {
                updateDisplay();
            }
        }, 100);
    }

    @Override
    public void onDrag(MarkerView marker, float x) {
        float delta = x - dragStartXPixel;

        if (marker == startMarker) {
            startFrame = clampFrame((int) (startAtDragBegin + delta));
            if (editType != 25)
                endFrame = clampFrame((int) (endAtDragBegin + delta));
        } else {
            if (editType != 25)
                endFrame = clampFrame((int) (endAtDragBegin + delta));
            if (endFrame < startFrame)
                endFrame = startFrame;
        }

        updateDisplay();
    }

    @Override
    public void onRightKey(MarkerView marker, int deltaX) {
        markerMoving = true;
        if (marker == startMarker) {
            int oldStartFrame = startFrame;
            startFrame += deltaX;
            if (startFrame > totalFrames)
                startFrame = totalFrames;
            if (editType != 25)
                endFrame = (startFrame - oldStartFrame) + endFrame;
            if (endFrame > totalFrames)
                endFrame = totalFrames;

            scrollToStartMarker();
        }
        if (marker == endMarker) {
            if (editType != 25) {
                endFrame += deltaX;
            }
            if (endFrame > totalFrames)
                endFrame = totalFrames;
            scrollToEndMarker();
        }
        updateDisplay();
    }

    public void buttonClick(View clickedView) {

        switch (BasicDetails.getViewId(clickedView)) {
            case R.id.playPauseBtn:
                playFromFrame(startFrame);
                break;
            case R.id.zoomIn:
                // Zooming changes the pixel scale, so the bounds, width and offset are read back
                // from the view. Setting the target equal to the offset prevents an easing jump.
                waveformView.zoomIn();
                startFrame = waveformView.getStart();
                endFrame = waveformView.getEnd();
                totalFrames = waveformView.getFrameCount();
                viewOffset = waveformView.getOffset();
                targetOffset = viewOffset;
                updateZoomButtons();
                updateDisplay();
                break;
            case R.id.zoomOut:
                waveformView.zoomOut();
                startFrame = waveformView.getStart();
                endFrame = waveformView.getEnd();
                totalFrames = waveformView.getFrameCount();
                viewOffset = waveformView.getOffset();
                targetOffset = viewOffset;
                updateZoomButtons();
                updateDisplay();
                break;
        }
    }

    @Override
    public void onKeyReleased() {
        markerMoving = false;
        updateDisplay();
    }

    @Override
    public void onFling(float velocity) {
        userScrolling = false;
        targetOffset = viewOffset;
        flingVelocity = (int) -velocity;
        updateDisplay();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pausePlayback();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mediaPlayer.setVolume(0.1f, 0.1f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mediaPlayer.setVolume(1.0f, 1.0f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pausePlayback();
        }
    }

    // ------ Activity Life Cycles -------//

    @Override
    public void onPause() {
        super.onPause();
        if (playing) {
            pausePlayback();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_editor_activity);

        int result = 0;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // On API 26 and later, the request is kept in AudioFocusHolder so the same object can be
        // abandoned later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusHolder.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(AudioFocusHolder.audioFocusRequest);
        } else if (audioManager != null) {
            result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        inputFilePath = getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
        String mediaJSON = getIntent().getStringExtra(AppConfig.MEDIADATAJASON());
        // Keeps trim (32) when the intent has no edit type.
        editType = getIntent().getIntExtra(AppConfig.VIDEOEDITTYPE(), editType);

        switch (editType) {
            case 32:
                setTitle(R.string.aeOptTrim);
                break;
            case 7:
                setTitle(R.string.aeOptDelMid);
                break;
            case 25:
                setTitle(R.string.eoSplitAudio);
                break;
            case 16:
                setTitle(R.string.eoFade);
                break;
        }

        if (inputFilePath.equals("") || mediaJSON.equals("") || result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                audioManager.abandonAudioFocusRequest(AudioFocusHolder.audioFocusRequest);
            else audioManager.abandonAudioFocus(this);
            finish();
        } else {
            mediaData = new MediaData(inputFilePath, MediaType.VIDEO);
            mediaData.setData(mediaJSON);

            mediaPlayer = null;
            playing = false;
            soundFile = null;
            markerMoving = false;

            handler = new Handler();

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            displayDensity = metrics.density;

            startText = (TextView) findViewById(R.id.starttext);
            endText = (TextView) findViewById(R.id.endtext);

            playPauseButton = (CheckedImageView) findViewById(R.id.playPauseBtn);

            zoomInButton = (ImageButton) findViewById(R.id.zoomIn);
            zoomOutButton = (ImageButton) findViewById(R.id.zoomOut);

            updatePlayButton();

            waveformView = (WaveformView) findViewById(R.id.waveform);
            waveformView.setListener(this);

            infoText = (TextView) findViewById(R.id.info);
            infoText.setText(infoString);
            totalFrames = 0;
            displayedStart = -1;
            displayedEnd = -1;

            startMarker = (MarkerView) findViewById(R.id.startmarker);
            startMarker.setListener(this);
            startMarker.setAlpha(1f);
            startMarker.setFocusable(true);
            startMarker.setFocusableInTouchMode(true);
            startMarkerShown = true;

            endMarker = (MarkerView) findViewById(R.id.endmarker);
            endMarker.setListener(this);
            endMarker.setAlpha(1f);
            endMarker.setFocusable(true);
            endMarker.setFocusableInTouchMode(true);
            endMarkerShown = true;

            // Posted to the waveform so the first positioning runs after layout gives the views
            // their sizes.
            waveformView.post(new Runnable() {
                @Override
                public void run() {
                    updateDisplay();
                }
            });
            // Starts the 100 ms label refresh loop.
            handler.postDelayed(refreshTask, 100);
            if (inputFilePath.equals("record"))
                return;
            loadAudio();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            audioManager.abandonAudioFocusRequest(AudioFocusHolder.audioFocusRequest);
        else audioManager.abandonAudioFocus(this);

        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        soundFile = null;
        waveformView = null;
        // Also drops the refresh and marker runnables still queued for the closed screen.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = BasicDetails.getMenuItemId(this, item);

        switch (itemId) {
            case R.id.action_done:
                if (playing) {
                    pausePlayback();
                }
                applyEdit();
                break;

        }
        return true;
    }
}
