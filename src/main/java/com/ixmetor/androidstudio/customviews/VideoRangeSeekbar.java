/*
 * Adds a start marker and an end marker to the seek bar for choosing a playback range, with
 * progress on the seek bar's 0 to 10000 scale. Each marker is placed by a horizontal translation
 * proportional to the seek bar width. layoutLabels then shifts the two time labels so they stay
 * beside their markers without overlapping. A marker moves in one of two ways. Tapping its button
 * copies the current seek progress. A horizontal drag below the seek bar, shared between
 * onInterceptTouchEvent and onTouchEvent through touchPoint and dragState, previews the position
 * on each move and commits it on release. The committed value is clamped so start stays below end,
 * and the MarkerChangeListener is then informed.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;
import com.ixmetor.androidstudio.nativesupport.NativeEditor;

/* Class that implements a video seek bar with a start and end marker to mark start and end 
 * playback times
 * */

public class VideoRangeSeekbar extends VideoSeekBar {
    /**
     * Position of the last press, or of the point where a drag was taken over; drag distance is
     * measured from it.
     */
    private final PointF touchPoint = new PointF();
    private final int touchSlop; //distance in pixels after which touch events become drag events
    private View startMarker;
    private View endMarker;
    private MarkerChangeListener markerListener;
    /**
     * Committed marker progress; the defaults cover the whole bar, and every update keeps start at
     * least one unit below end.
     */
    private int startProgress = 0;
    private int endProgress = 10000;
    private int dragState = 0; //0: none, 1: startMarker, 2: endMarker
    private View startMarkerClick;
    private View endMarkerClick;

    public VideoRangeSeekbar(Context context) {
        this(context, null);
    }

    public VideoRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoRangeSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    private void refreshStartMarker() {
        positionStartMarker(startProgress);
    }

    /**
     * Hit test on x only: true when x is within the marker's height of its drawn center, that is
     * its layout center plus its translation.
     */
    private boolean isNearMarker(float x, View marker) {
        float center = (marker.getLeft() + marker.getRight())/2 + marker.getTranslationX();
        float margin = marker.getHeight();
        return Math.abs(x - center) < margin;
    }

    private void refreshEndMarker() {
        positionEndMarker(endProgress);
    }

    /* Marker control */

    private void positionStartMarker(int progress) {
        // The translation grows from 0 at progress 0 to the full seek bar width at 10000; width
        // 1000 and progress 2500 give 250.
        float centerX = (float) seekBar.getWidth() * progress / 10000;
        startMarker.setTranslationX(centerX);
        startLabel.setText(formatTime(progressToTime(progress)));
        layoutLabels();
    }

    // places the start and end time labels next to their markers so that they do not overlap
    private void layoutLabels() {
        // endRight converts the end marker's translation back to the same left-based scale as
        // startLeft, i.e. width times endProgress over 10000.
        float width = seekBar.getWidth();
        float startLeft = startMarker.getTranslationX();
        float startRight = startLeft + startLabel.getWidth();
        float endRight = width + endMarker.getTranslationX();

        // With width 1000, start at 200, end at 800 and labels 100 wide, 300 + 100 <= 800 holds,
        // so both labels keep their plain offsets.
        if (startRight + endLabel.getWidth() <= endRight) {
            //normal case
            startLabel.setTranslationX(startLeft);
            endLabel.setTranslationX(endMarker.getTranslationX());
            return;
        }

        // When the labels would collide, the branches are tried in order, each needing room
        // measured from the bar edges. The first needs room beside both outer sides, the next two
        // need room for only one label, and the following two need room for both labels together,
        // less the end label's right padding. The last branch moves each label on its own.
        if (startLeft >= startLabel.getWidth() && -endMarker.getTranslationX() >= endLabel.getWidth()) {
            startLabel.setTranslationX(startLeft - startLabel.getWidth());
            endLabel.setTranslationX(endMarker.getTranslationX() + endLabel.getWidth());
        } else if (startLeft >= startLabel.getWidth() && seekBar.getWidth() + endMarker.getTranslationX() - endLabel.getWidth() > startLeft) {
            startLabel.setTranslationX(startLeft - startLabel.getWidth());
            endLabel.setTranslationX(endMarker.getTranslationX());
        } else if (startLeft + startLabel.getWidth() < seekBar.getWidth() + endMarker.getTranslationX() && -endMarker.getTranslationX() >= endLabel.getWidth()) {
            startLabel.setTranslationX(startLeft);
            endLabel.setTranslationX(endMarker.getTranslationX() + endLabel.getWidth());
        } else if (-endMarker.getTranslationX() >= startLabel.getWidth() + endLabel.getWidth() - endLabel.getPaddingRight()) {
            startLabel.setTranslationX(seekBar.getWidth() + endMarker.getTranslationX());
            endLabel.setTranslationX(endMarker.getTranslationX() + startLabel.getWidth() + endLabel.getWidth() - endLabel.getPaddingRight());
        } else if (startLabel.getWidth() + endLabel.getWidth() - endLabel.getPaddingRight() <= startLeft) {
            startLabel.setTranslationX(startLeft - startLabel.getWidth() - endLabel.getWidth() + endLabel.getPaddingRight());
            endLabel.setTranslationX(startLeft - seekBar.getWidth());
        } else {
            if (-endMarker.getTranslationX() >= endLabel.getWidth() - endLabel.getPaddingRight()) {
                endLabel.setTranslationX(endMarker.getTranslationX() + endLabel.getWidth());
            } else {
                endLabel.setTranslationX(endMarker.getTranslationX());
            }

            if (startLeft >= startLabel.getWidth() - endLabel.getPaddingRight()) {
                startLabel.setTranslationX(startLeft - startLabel.getWidth());
            } else {
                startLabel.setTranslationX(startLeft);
            }
        }
    }

    private void positionEndMarker(int progress) {
        float width = seekBar.getWidth();
        // The translation is zero at progress 10000 and minus the full width at 0; width 1000 and
        // progress 7500 give -250.
        float centerX = width * progress / 10000 - width;
        endMarker.setTranslationX(centerX);
        endLabel.setText(formatTime(progressToTime(progress)));
        layoutLabels();
    }

    @Override
    protected void setPlaybackTime(double time) {
        // Truncates onto the 0 to 10000 scale; mediaData must already be set because its duration
        // is the divisor.
        int progress = (int) (time / mediaData.duration * 10000.0);
        currentTimeLabel.setText(formatTime(time));
        if (seekBar != null)
            seekBar.setProgress(progress);

    }

    @Override
    public void setMediaData(MediaData mediaData) {
        // Needs onFinishInflate to have found the marker buttons; the base call sets the end label
        // to the full duration and the seek bar max to 10000.
        super.setMediaData(mediaData);
        startLabel.setText(formatTime(0));

        startMarkerClick.setOnClickListener(this);
        endMarkerClick.setOnClickListener(this);

        startMarkerClick.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        endMarkerClick.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
    }

    @Override
    protected void updatePlayState(boolean playing) {
        // Checked means paused, as in the base class, but setChecked is only called when the
        // button disagrees with the new state.
        if (playing && playPauseButton.isChecked())
            playPauseButton.setChecked(false);
        else if (!playing && !playPauseButton.isChecked())
            playPauseButton.setChecked(true);
    }

    /**
     * Both range times come from committed progress, so a drag still in motion is not reflected
     * until release.
     */
    public double getEndTime() {
        return progressToTime(endProgress);
    }

    public double getStartTime() {
        return progressToTime(startProgress);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.endMarkerClick:
                // Tapping a marker button moves that marker to the current seek position, but only
                // if end stays strictly after start; otherwise the tap changes nothing.
                if (seekBar.getProgress() > startProgress) {
                    endProgress = seekBar.getProgress();
                    refreshEndMarker();
                    endLabel.setText(formatTime(progressToTime(endProgress)));
                    if (markerListener != null)
                        markerListener.onMarkersChanged();
                }
                break;

            case R.id.startMarkerClick:
                if (seekBar.getProgress() < endProgress) {
                    startProgress = seekBar.getProgress();
                    refreshStartMarker();
                    if (markerListener != null)
                        markerListener.onMarkersChanged();
                }
                break;

            default:
                super.onClick(v);
                break;
        }

    }

    protected void onFinishInflate() {
        // Runs the base lookups first; endLabel, currentTimeLabel and stateChanger are found only
        // there.
        super.onFinishInflate();
        startLabel = (TextView) findViewById(R.id.startTime);
        startMarker = findViewById(R.id.startMarker);
        endMarker = findViewById(R.id.endMarker);
        seekBar = (SeekBar) findViewById(R.id.videoSeeker);
        startMarkerClick = findViewById(R.id.startMarkerClick);
        playPauseButton = (CheckedImageView) findViewById(R.id.playPauseBtn);
        endMarkerClick = findViewById(R.id.endMarkerClick);
    }


    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Presses are never taken from children here. A move is taken only once a marker drag has
        // gone past the touch slop horizontally while staying under it vertically.
        if (super.onInterceptTouchEvent(event))
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.set(event.getX(), event.getY());
                dragState = 0;
                // Presses over the seek bar itself are left to it; only presses below its height
                // can grab a marker, and the end marker is tested first, so it wins when both are
                // near.
                if (touchPoint.y < seekBar.getHeight())
                    return false;

                if (isNearMarker(touchPoint.x, endMarker)) {
                    dragState = 2;
                } else if (isNearMarker(touchPoint.x, startMarker)) {
                    dragState = 1;
                }
                return false; //only take this if you are sure it's a horizontal scroll

            case MotionEvent.ACTION_MOVE:
                if (dragState == 0)
                    return false;

                //only take control when the horizontal motion is dominant
                float moveX = Math.abs(event.getX() - touchPoint.x);
                float moveY = Math.abs(event.getY() - touchPoint.y);
                if (moveX > touchSlop && moveY < touchSlop) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Keeps ancestors, such as a scrolling container, from claiming the rest
                        // of this horizontal drag.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    // Resets the origin, so the distance used in onTouchEvent counts from the
                    // takeover point rather than from the press.
                    touchPoint.set(event.getX(), event.getY());
                    return true;
                } else {
                    return false;
                }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragState = 0;
                return false;
        }

        return false;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Marker translations are fractions of the seek bar width, so they are recomputed whenever
        // the layout bounds change.
        if (changed) {
            refreshStartMarker();
            refreshEndMarker();
        }

    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the native player, in 0 to 10000 units, so setProgress calls from
        // setPlaybackTime do not seek back.
        if (fromUser)
            NativeEditor.nativePlayerSeek(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Handles presses that reach this view directly and moves handed over by
        // onInterceptTouchEvent; after a takeover no press arrives here, so dragState comes from
        // the intercept.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.set(event.getX(), event.getY());
                dragState = 0;
                if (touchPoint.y < seekBar.getHeight())
                    return false;

                if (isNearMarker(touchPoint.x, endMarker)) {
                    dragState = 2;
                } else if (isNearMarker(touchPoint.x, startMarker)) {
                    dragState = 1;
                } else {
                    return false;
                }
                // Returning true for a marker press keeps the following moves and the release
                // coming to this method.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragState != 0) {
                    // Pixel distance becomes progress units: with width 1000, a move of 50 pixels
                    // is 500.
                    int change = (int) ((event.getX() - touchPoint.x) * 10000 / seekBar.getWidth());

                    if (dragState == 1) {
                        // Only the marker view moves here; startProgress stays unchanged until
                        // release, so each move is measured from the committed value.
                        positionStartMarker(Math.max(0, Math.min(change + startProgress, endProgress - 1)));
                    } else if (dragState == 2) {
                        positionEndMarker(Math.max(startProgress + 1, Math.min(change + endProgress, 10000)));
                    }

                    return true;
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //set final positions

                int change = (int) ((event.getX() - touchPoint.x) * 10000 / seekBar.getWidth());

                if (dragState == 1) {
                    // Commits with the same clamp as the preview: start 2000, end 2300 and change
                    // 500 give min(2500, 2299) = 2299.
                    startProgress = Math.max(0, Math.min(change + startProgress, endProgress - 1));
                    refreshStartMarker();
                } else if (dragState == 2) {
                    endProgress = Math.max(startProgress + 1, Math.min(change + endProgress, 10000));
                    positionEndMarker(endProgress);
                }

                // The listener fires once per finished marker drag, after progress is committed.
                if (dragState != 0 && markerListener != null) markerListener.onMarkersChanged();
                if (dragState != 0) {
                    dragState = 0;
                    return true;
                }

                break;

            default:
                // Other actions are consumed without effect.
                return true;
        }

        return false;
    }

    public void setOnMarkerChangeListener(MarkerChangeListener listener) {
        markerListener = listener;
    }

    public interface MarkerChangeListener {
        void onMarkersChanged();
    }
}
