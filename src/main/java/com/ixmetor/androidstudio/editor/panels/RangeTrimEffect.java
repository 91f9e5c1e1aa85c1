/*
 * Runs as an editor panel over a range seek bar. onDone calls applyEdits, which reads the two
 * markers, refuses an empty or reversed range with a toast, and fills the inherited labels, title
 * or description for the current mode. Speed changes go through a picker dialog first, so their
 * result arrives later, from applySpeed. Every path that succeeds ends in notifyReady. A refused
 * range, a cancelled dialog, 1.0X or an unknown mode leave resultListener untold.
 */
package com.ixmetor.androidstudio.editor.panels;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;

import java.util.ArrayList;

/**
 * Works on the range between the start and end markers. By mode it builds the output arguments
 * (labels: 32 trim, 9 extract video, 8 extract audio with description = extension) or the
 * filter_complex graph (title: 7 delete the range, 4 change the speed of the range); 20 (PNG
 * sequence) only sets the range. Every mode sets mediaData.duration to the output length before
 * resultListener is told.
 */
public class RangeTrimEffect extends BaseEffectPanel<VideoRangeSeekbar> {

    public RangeTrimEffect(Activity activity, ViewGroup container) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;

        rootView = inflater.inflate(R.layout.double_seekbar, container, false);
        seekBar = (VideoRangeSeekbar) rootView;
    }

    private void applyEdits() {
        // Marker times are in microseconds, the commands take seconds.
        float startTime = (float) getDurationMs() / 1000000;
        // startTime comes from getDurationMs, which returns the start marker, and this value from
        // getPositionMs, the end marker; for example, 2500000 and 7500000 become 2.5 and 7.5
        // seconds.
        float endTime = (float) getPositionMs() / 1000000;
        float totalDuration = (float) (mediaData.duration / 1E06);
        // Equal markers count as empty and are refused just like reversed ones.
        if (endTime - startTime <= 0) {
            Toast.makeText(activity, R.string.changeStartOrEnd, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (mode) {
            case 32:
            case 9:
                // keep only the range; 9 drops the audio
                labels = new ArrayList<>();
                labels.add("-ss");
                // A zero start is written as "0" rather than "0.0"; a range from 2.5 to 7.5 gives
                // -ss 2.5 -t 5.0.
                labels.add((startTime == 0 ? "0" : startTime) + "");
                labels.add("-t");
                labels.add((endTime - startTime) + "");
                if (mode == 32) {
                    labels.add("-codec");
                    labels.add("copy");
                } else {
                    labels.add("-vcodec");
                    labels.add("copy");
                    labels.add("-an");
                }
                // Converts back to microseconds, the unit mediaData.duration holds, so a
                // 5.0-second range stores 5000000.
                mediaData.duration = (endTime - startTime) * 1000000;
                notifyReady();
                break;
            case 8:
                // the range's audio alone, as mp3
                labels = new ArrayList<>();
                labels.add("-ss");
                labels.add((startTime == 0 ? "0" : startTime) + "");
                labels.add("-t");
                labels.add((endTime - startTime) + "");
                labels.add("-vn");
                labels.add("-acodec");
                labels.add("libmp3lame");
                labels.add("-b:a");
                // The source bitrate is kept only when it lies in 1..128: 96 gives "96k", while 0
                // or 192 give "128k".
                if (mediaData.aRate <= 128 && mediaData.aRate > 0)
                    labels.add(mediaData.aRate + "k");
                else
                    labels.add("128k");
                description = ".mp3";
                mediaData.duration = (endTime - startTime) * 1000000;
                notifyReady();
                break;
            case 20:
                // Sets no arguments of its own and passes on only the shorter length.
                mediaData.duration = (endTime - startTime) * 1000000;
                notifyReady();
                break;
            // The output loses the range, so a 60-second clip with 10 to 20 removed becomes 50
            // seconds.
            case 7: {
                // remove the range and join the parts before and after it
                float newDuration = totalDuration - endTime + startTime;
                String graph = "[0:v] split [sv1][sv2]; "
                        + "[sv1] trim=0:" + startTime + ", setpts=PTS-STARTPTS [tv1]; "
                        + "[sv2] trim=" + endTime + ", setpts=PTS-STARTPTS [tv2]; ";
                // Audio is split and trimmed at the same points as the video, so both parts stay
                // in step through concat.
                if (mediaData.hasAudio) {
                    graph += "[0:a] asplit [sa1][sa2]; "
                            + "[sa1] atrim=0:" + startTime + ", asetpts=PTS-STARTPTS [ta1]; "
                            + "[sa2] atrim=" + endTime + ", asetpts=PTS-STARTPTS [ta2]; "
                            + "[tv1][ta1][tv2][ta2] concat=n=2:v=1:a=1 [cv][a]; ";
                } else {
                    // the queue always maps [a], so a source without audio gets silence
                    graph += "[tv1][tv2] concat=n=2:v=1:a=0 [cv]; "
                            + "aevalsrc=0:d=" + newDuration + " [a]; ";
                }
                // the queue closes the graph with "null [v]"
                title = graph + "[cv] ";
                mediaData.duration = newDuration * 1000000;
                notifyReady();
                break;
            }
            case 4:
                // No duration or arguments are set here; they follow only if the dialog's OK is
                // pressed.
                showSpeedDialog(startTime, endTime);
                break;
            default:
                break;
        }
    }

    /**
     * Picker index 0=0.5X, 1=1.0X, 2=2.0X, 3=4.0X; 1.0X changes nothing.
     */
    private void showSpeedDialog(final float startTime, final float endTime) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(R.string.selSpeed);
        final NumberPicker speedPicker = new NumberPicker(activity);
        String speedValues[] = {"0.5X", "1.0X", "2.0X", "4.0X"};
        speedPicker.setDisplayedValues(speedValues);
        speedPicker.setMinValue(0);
        speedPicker.setMaxValue(3);
        // Starts on 1.0X, so pressing OK without a change only shows the same-speed toast.
        speedPicker.setValue(1);
        builder.setView(speedPicker);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applySpeed(speedPicker.getValue(), startTime, endTime);
            }
        });
        // Cancel sets nothing and tells no listener.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void applySpeed(int which, float startTime, float endTime) {
        if (which == 1) {
            Toast.makeText(activity, R.string.sameSpeed, Toast.LENGTH_SHORT).show();
            return;
        }
        float speed = (which == 0) ? 0.5f : (which == 2) ? 2.0f : 4.0f;
        // atempo takes 0.5..2.0 per stage, so 4X chains two stages
        String tempo = (which == 0) ? "atempo=0.5" : (which == 2) ? "atempo=2.0" : "atempo=2.0, atempo=2.0";
        // A 10-second range at 2X lasts 5 seconds, and at 0.5X it lasts 20 seconds.
        float newDuration = (endTime - startTime) / speed;
        String graph;
        // Only the range is kept, cut from both streams. Video timestamps are scaled by 1/speed
        // (0.5 at 2X) to match atempo, and the trailing comma leaves the video chain open to be
        // finished.
        if (mediaData.hasAudio)
            graph = "[0:a] atrim=" + startTime + ":" + endTime + ", asetpts=PTS-STARTPTS, " + tempo + " [a]; ";
        else
            graph = "aevalsrc=0:d=" + newDuration + " [a]; ";
        // the queue closes the graph with "null [v]"
        title = graph + "[0:v] trim=" + startTime + ":" + endTime + ", setpts=" + (1 / speed) + "*(PTS-STARTPTS), ";
        mediaData.duration = newDuration * 1000000;
        notifyReady();
    }

    private void notifyReady() {
        if (resultListener != null)
            resultListener.onStateChanged(this);
    }

    @Override
    public void onResolutionChanged(int width, int height) {
    }

    @Override
    public void onPickResult(int requestCode, String result) {
    }

    @Override
    public long getDurationMs() {
        // Holds the start marker, which applyEdits reads as the start of the range.
        return (long) (seekBar.getStartTime());
    }

    @Override
    public long getPositionMs() {
        // Holds the end marker, which applyEdits reads as the end of the range.
        return (long) (seekBar.getEndTime());
    }

    @Override
    public void onDone() {
        applyEdits();
    }
}
