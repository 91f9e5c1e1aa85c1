/*
 * Shows playback of the edited video: a seek bar on a 0 to 10000 scale, time labels, a play/pause
 * button and a scale-mode selector. setMediaData wires the controls after inflation and gives the
 * native editor two Messengers. Progress and play-state messages then arrive at timeHandler and
 * playStatusHandler and update the bar, label and button. User input flows the other way: seek bar
 * drags call nativePlayerSeek, the button toggles playback and the selector changes the scale
 * mode.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.LifecycleState;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.NativeEditor;

import java.util.Locale;

/*
* This class implements a simple interface for displaying current time of an edited video
* The class also handles playback control
* */

public class VideoSeekBar extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        ImageviewMultiState.OnStateChangedListener {

    protected TextView startLabel;
    protected TextView endLabel;
    protected TextView currentTimeLabel;
    protected SeekBar seekBar;
    protected CheckedImageView playPauseButton;
    protected ImageviewMultiState stateChanger;
    /**
     * Holds the duration used by every conversion between time and progress; it is null until
     * setMediaData, so conversions cannot run before that call.
     */
    protected MediaData mediaData;

    public VideoSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSeekBar(Context context) {
        super(context);
    }

    /**
     * Splits a time given in millionths into hours, minutes and seconds: 3,743,450,000 gives 1
     * hour, 2 minutes and 23.45 seconds, shown as 01:02:23.45 with the default locale's decimal
     * separator.
     */
    public static String formatTime(double progress) {
        final double sec = progress / 1000000;
        final int hours = (int) (sec / 3600);
        final int minutes = (int) ((sec % 3600) / 60);
        final float seconds = (float) (sec % 60);

        return String.format(Locale.getDefault(), "%02d:%02d:%02.2f", hours, minutes, seconds);
    }

    /**
     * Same split, but the English locale fixes the decimal point and digits whatever the device
     * setting.
     */
    public static String formatTimeEnglish(double progress) {
        final double sec = progress / 1000000;
        final int hours = (int) (sec / 3600);
        final int minutes = (int) ((sec % 3600) / 60);
        final float seconds = (float) (sec % 60);

        return String.format(Locale.ENGLISH, "%02d:%02d:%02.2f", hours, minutes, seconds);
    }

    /**
     * Linear map onto the duration: with duration 8,000,000, progress 2500 gives 2,000,000.
     */
    protected double progressToTime(int progress) {
        return progress * mediaData.duration / 10000.0;
    }

    protected void setPlaybackTime(double time) {
        // Inverse of progressToTime, truncated: time 2,000,000 out of 8,000,000 gives 2500.
        int progress = (int) (time / mediaData.duration * 10000.0);
        if (seekBar != null)
            seekBar.setProgress(progress);

        currentTimeLabel.setText(formatTime(time));
    }

    /**
     * Receives progress messages from the native editor; the Handler is bound to the Looper of the
     * thread that constructs the view, so setPlaybackTime runs there, and a missing value is read
     * as 1.
     */
    protected Handler timeHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            setPlaybackTime(msg.getData().getDouble(AppConfig.VIDEONATIVEPROGRESS(), 1));
            return true;
        }
    });

    @Override
    public void onStateChanged(ImageviewMultiState.State newState) {
        NativeEditor.setScaleMode(newState);
    }

    public void setMediaData(MediaData mediaData) {
        // Must follow inflation because it uses the views found in onFinishInflate; the max of
        // 10000 matches the progress scale used throughout.
        this.mediaData = mediaData;
        seekBar.setMax(10000);
        seekBar.setOnSeekBarChangeListener(this);
        endLabel.setText(formatTime(mediaData.duration));
        playPauseButton.setOnClickListener(this);
        playPauseButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        // Checked means paused, so the button is checked unless the native editor is in the
        // RESUMED state.
        playPauseButton.setChecked(NativeEditor.currentState != LifecycleState.RESUMED);
        stateChanger.setInitialState(NativeEditor.scaleMode);
        stateChanger.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        stateChanger.setOnStateChangedListener(this);
        // From here on the native side can deliver progress and play state to this view's
        // handlers.
        NativeEditor.setProgressMessenger(new Messenger(timeHandler));
        NativeEditor.setVideoStateMessenger(new Messenger(playStatusHandler));
    }

    protected void updatePlayState(boolean playing) {
        playPauseButton.setChecked(!playing);
    }

    /**
     * Play-state messages; a missing flag is read as playing, which leaves the button unchecked.
     */
    protected Handler playStatusHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            updatePlayState(msg.getData().getBoolean(AppConfig.VIDEONATIVEPLAYSTATUS(), true));
            return true;
        }
    });

    public double getCurrentTime() {
        // Reads from the seek bar, so precision is one ten-thousandth of the duration.
        return progressToTime(seekBar.getProgress());
    }

    public void onClick(View v) {

        // Ids other than the play button fall through with no action; the range subclass handles
        // its marker buttons before delegating here.
        switch (BasicDetails.getViewId(v)) {
            case R.id.playPauseBtn:
                NativeEditor.toggleState();
                break;

        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        currentTimeLabel = (TextView) findViewById(R.id.currTime);
        endLabel = (TextView) findViewById(R.id.endTime);
        seekBar = (SeekBar) findViewById(R.id.videoSeeker);
        playPauseButton = (CheckedImageView) findViewById(R.id.playPauseBtn);
        stateChanger = (ImageviewMultiState) findViewById(R.id.stateChanger);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls made in code arrive with fromUser false and do not seek.
        if (fromUser) NativeEditor.nativePlayerSeek(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
