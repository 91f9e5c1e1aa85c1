/*
 * Runs as an editor panel. The constructor inflates the layout and makes an empty GreenScreenData,
 * and onLoaded links it to the loaded clip and wires up the colour group and the tolerance bar.
 * Every change of either rewrites the stored values and sends a new preview filter through
 * progressListener. onDone only hands the panel to resultListener, so it carries whatever values
 * screenData already holds. setTempFolder must be called before onLoaded and onPause.
 */
package com.ixmetor.androidstudio.editor.panels;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;
import com.ixmetor.androidstudio.data.GreenScreenData;
import com.ixmetor.androidstudio.util.FileNames;

import java.io.File;

/**
 * First step of the green screen: the user picks the screen colour (green or blue) and the
 * tolerance (1-100) while the player previews the key. Next hands the clip, its temp folder and
 * both values on as screenData; Back deletes the temp folder.
 */
public class GreenScreenEffect extends BaseEffectPanel<VideoSeekBar> implements RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {
    private final RadioGroup colorGroup;
    private final SeekBar toleranceBar;
    private final TextView toleranceText;
    /**
     * Serves both as the clip's temp folder and as the folder onPause removes; new File with a
     * null path throws, which is why setTempFolder must come first.
     */
    private String tempFolder;

    public GreenScreenEffect(Activity ac, ViewGroup container) {
        inflater = LayoutInflater.from(ac);
        activity = ac;
        rootView = inflater.inflate(R.layout.green_screen_layout, container, false);
        seekBar = (VideoSeekBar) rootView.findViewById(R.id.video_seekbar);
        colorGroup = (RadioGroup) rootView.findViewById(R.id.screenColor);
        toleranceBar = (SeekBar) rootView.findViewById(R.id.toleranceSeeker);
        toleranceText = (TextView) rootView.findViewById(R.id.toleranceValue);
        screenData = new GreenScreenData();
    }

    public void setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
    }

    @Override
    protected void onLoaded() {
        // mediaData is known only here, not in the constructor, so the link and the temp folder
        // are set at load time.
        screenData.mMediaData = mediaData;
        mediaData.tmpFolder = tempFolder;
        colorGroup.setOnCheckedChangeListener(this);
        toleranceBar.setOnSeekBarChangeListener(this);
        // This call fills screenData and sends the first preview even if the user changes nothing.
        updateKey();
    }

    /**
     * Stores the chosen values and previews them with the same chromakey filter the render uses.
     */
    private void updateKey() {
        screenData.mScreenColorVal = colorGroup.getCheckedRadioButtonId() == R.id.blueScreen ? 1 : 0;
        // Progress 0 gives tolerance 1, so the stored value never reaches 0; the filter divides it
        // by 100, so 35 gives similarity 0.35.
        screenData.mTolerenceVal = toleranceBar.getProgress() + 1;
        toleranceText.setText(String.valueOf(screenData.mTolerenceVal));
        // Without a listener the values are still stored; only the preview is skipped.
        if (progressListener != null)
            progressListener.onDownloadStarted("[in] format=rgb24, chromakey="
                    + (screenData.mScreenColorVal == 0 ? "green" : "blue") + ":similarity="
                    + screenData.mTolerenceVal / 100f + " [out]", false, 0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateKey();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for programmatic changes as well as drags.
        updateKey();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public long getDurationMs() {
        return (long) mediaData.duration;
    }

    @Override
    public long getPositionMs() {
        return (long) seekBar.getCurrentTime();
    }

    @Override
    public void onDone() {
        if (resultListener != null)
            resultListener.onStateChanged(this);
    }

    @Override
    public void onPause() {
        // Runs on every pause, not only on Back, and nothing in this panel creates the folder
        // again.
        File folder = new File(tempFolder);
        if (folder.exists())
            FileNames.deleteRecursive(folder);
    }

    @Override
    public void onPickResult(int requestCode, String result) {
    }

    @Override
    public void onResolutionChanged(int width, int height) {
    }
}
