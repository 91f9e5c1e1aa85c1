/*
 * Wraps a VideoSeekBar layout so the user can place the play head, and hands the chosen point to
 * the result listener when done. The constructor inflates the layout and keeps it as both rootView
 * and seekBar. onDone checks the point in split mode before it calls onStateChanged.
 */
package com.ixmetor.androidstudio.editor.panels;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;

/**
 * Picks one point of the media with the play head: the split point (mode 25) or a start time
 * (mode 1). getDurationMs returns the chosen point and getPositionMs the media duration, both in
 * microseconds.
 */
public class SeekRangeEffect extends BaseEffectPanel<VideoSeekBar> {

    public SeekRangeEffect(Activity activity, ViewGroup container) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;

        rootView = inflater.inflate(R.layout.video_seekbar, container, false);
        // The cast works only while the root of video_seekbar is a VideoSeekBar; any other root
        // view throws ClassCastException here.
        seekBar = (VideoSeekBar) rootView;
    }

    @Override
    public long getDurationMs() {
        return (long) seekBar.getCurrentTime();
    }

    @Override
    public long getPositionMs() {
        // The duration is cut to a whole number, and a split at exactly this value is refused by
        // onDone.
        return (long) mediaData.duration;
    }

    @Override
    public void onDone() {
        // A split needs a point strictly inside the media, otherwise one part would be empty.
        if (mode == 25 && (getDurationMs() <= 0 || getDurationMs() >= getPositionMs())) {
            Toast.makeText(activity, R.string.splitPointNotSet, Toast.LENGTH_SHORT).show();
            return;
        }
        // With no listener set, a valid choice is accepted silently.
        if (resultListener != null)
            resultListener.onStateChanged(this);
    }

    @Override
    public void onResolutionChanged(int width, int height) {
    }

    @Override
    public void onPickResult(int requestCode, String result) {
    }
}
