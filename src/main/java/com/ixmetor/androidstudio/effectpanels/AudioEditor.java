/*
 * Builds the command-line arguments for one audio edit from a range picked on a two-thumb seek
 * bar. onDone runs applyEdits, which reads the range and converts it to seconds. Depending on the
 * inherited mode value, it either opens a fade dialog or writes a trim or cut argument list into
 * labels at once. The fade path writes its list only after the user confirms. Each finished path
 * updates mediaData.duration when the length changes, then hands the panel itself to
 * resultListener.
 */
package com.ixmetor.androidstudio.effectpanels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;

import java.util.ArrayList;

public class AudioEditor extends BaseEffectPanel<VideoRangeSeekbar> {


    /**
     * The layout's root view must be a VideoRangeSeekbar, because it is cast and kept as the
     * seekBar that supplies the range.
     */
    public AudioEditor(Activity activity, ViewGroup previewBox) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;

        rootView = inflater.inflate(R.layout.double_seekbar, previewBox, false);
        seekBar = (VideoRangeSeekbar) rootView;
    }

    private void applyEdits() {
        // Seek bar and mediaData values are divided by 1,000,000 to give the seconds written into
        // the arguments; getDurationMs supplies the range start and getPositionMs its end.
        float startTime = (float) getDurationMs() / 1000000;
        float endTime = (float) getPositionMs() / 1000000;
        float totalDuration = (float) (mediaData.duration / 1E06);
        // An empty or reversed range only shows a toast and returns, leaving labels, duration and
        // the listener untouched.
        if (endTime - startTime <= 0) {
            Toast.makeText(activity, R.string.changeStartOrEnd, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (mode) {
            case 16:
                // fade in before the start mark, fade out after the end mark
                boolean fadeIn = startTime > 0;
                // Fade out is offered only when the end mark lies before the end of the media.
                boolean fadeOut = endTime < totalDuration;
                showFadeDialog(fadeIn, startTime, fadeOut, endTime);
                break;
            case 32:
                // keep only the selected range
                labels = new ArrayList<>();
                labels.add("-ss");
                // A start of exactly zero is written as 0 rather than 0.0; for example start 2 s
                // and end 5 s give -ss 2.0 and -t 3.0, and the stored duration becomes 3.0 ×
                // 1,000,000.
                labels.add((startTime == 0 ? "0" : startTime) + "");
                labels.add("-codec");
                labels.add("copy");
                labels.add("-t");
                labels.add((endTime - startTime) + "");
                mediaData.duration = (endTime - startTime) * 1000000;
                if (resultListener != null)
                    resultListener.onStateChanged(this);
                break;
            case 7:
                // remove the selected range and join the remaining parts
                float newDuration = totalDuration - endTime + startTime;
                //start concatenated output command
                String concatFilter = "[0:a] asplit [split1][split2]; ";
                // add trim for start
                concatFilter += "[split1] atrim=0:" + startTime + ", asetpts=PTS-STARTPTS [trim1]; ";
                // add trim for end
                concatFilter += "[split2] atrim=" + endTime + ":" + totalDuration + ", asetpts=PTS-STARTPTS [trim2]; ";
                //concat filter
                concatFilter += "[trim1] [trim2] concat=n=2:v=0:a=1 [a]";
                //create actual command
                labels = new ArrayList<>();
                // Example with start 2 s, end 5 s and total 10 s: the filter keeps 0 to 2 s and 5
                // to 10 s and joins them, and the new length is 10 − 5 + 2 = 7 s.
                labels.add("-filter_complex");
                labels.add(concatFilter);
                labels.add("-map");
                labels.add("[a]");
                labels.add("-acodec");
                labels.add("libmp3lame");
                labels.add("-b:a");
                // The audio bitrate follows aRate only when it is between 1 and 128; 96 gives 96k,
                // while 0 or 192 falls back to 128k.
                if (mediaData.aRate <= 128 && mediaData.aRate > 0)
                    labels.add(mediaData.aRate + "k");
                else
                    labels.add("128k");
                labels.add("-t");
                labels.add(newDuration + "");
                // Duration is stored back in the seek bar's unit so mediaData reflects the
                // shortened length.
                mediaData.duration = newDuration * 1000000;
                if (resultListener != null)
                    resultListener.onStateChanged(this);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the fade filter and a matching message, then shows a dialog; the filter is applied
     * only when OK is pressed and at least one fade is enabled. Example with start 2 s, end 8 s
     * and total 10 s: fade in runs from 0 for 2 s, fade out starts at 8 s and lasts 10 − 8 = 2 s,
     * giving afade=t=in:st=0:d=2.0, afade=t=out:st=8.0:d=2.0.
     */
    private void showFadeDialog(boolean fadeIn, final float startTime, boolean fadeOut, final float endTime) {
        String msg = "";
        String filter = "";
        float totalDuration = (float) (mediaData.duration / 1E06);
        float fadeTime = totalDuration - endTime;
        if (fadeIn) {
            msg = activity.getString(R.string.fade_in) + " " + startTime + " " + activity.getString(R.string.seconds);
            filter += "afade=t=in:st=0:d=" + startTime;

        }
        if (fadeOut) {
            if (fadeIn) {
                msg += "\n";
                filter += ", ";
            }
            msg += activity.getString(R.string.fade_out) + " " + fadeTime + " " + activity.getString(R.string.seconds);
            filter += "afade=t=out:st=" + endTime + ":d=" + fadeTime;
        }
        // With neither fade enabled, the dialog only asks for one and pressing OK does nothing.
        if (!fadeIn && !fadeOut) {
            msg = activity.getString(R.string.selAtleatFadeinOrFadeout);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(R.string.fadeParameters);
        builder.setMessage(msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        final String fadeFilter = filter;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (fadeIn || fadeOut)
                    applyFadeFilter(fadeFilter);
            }
        });
        builder.show();
    }

    /**
     * Wraps the fade chain between the first input's audio stream and the [a] output label, then
     * re-encodes to MP3 with the same bitrate rule as the cut. The duration is left unchanged
     * because fading keeps the length.
     */
    private void applyFadeFilter(String filter) {
        labels = new ArrayList<>();
        labels.add("-filter_complex");
        labels.add("[0:a] " + filter + " [a]");
        labels.add("-map");
        labels.add("[a]");
        labels.add("-acodec");
        labels.add("libmp3lame");
        labels.add("-b:a");
        if (mediaData.aRate <= 128 && mediaData.aRate > 0)
            labels.add(mediaData.aRate + "k");
        else
            labels.add("128k");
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
        // Returns the seek bar's start mark truncated to a long; applyEdits uses it as the range
        // start.
        return (long) (seekBar.getStartTime());
    }

    @Override
    public long getPositionMs() {
        // Returns the seek bar's end mark truncated to a long; applyEdits uses it as the range
        // end.
        return (long) (seekBar.getEndTime());
    }

    @Override
    public void onDone() {
        // Called when the user finishes with the panel; all the work happens in applyEdits.
        applyEdits();
    }
}
