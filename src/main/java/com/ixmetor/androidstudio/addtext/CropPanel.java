package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.BlurAreaSelector;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;

/*******************************************************************************
 * A panel class to crop the video to the desired location and size.
 ******************************************************************************/
public class CropPanel extends BaseMediaEditor
        implements BlurAreaSelector.BoxListener {

    private BlurAreaSelector blurSelector;

    /*******************************************************************************
     * Parametrized constructor used to initialize the specific area selector
     ******************************************************************************/
    public CropPanel(Activity actv, ViewGroup leftPanel, ViewGroup rightPanel) {
        // This one expression stores the activity and also builds the inflater from it.
        inflater = LayoutInflater.from(activity = actv);
        effectType = EffectType.CROP;
        blendMode = SelectionType.VIDEO;
        timestamp = System.currentTimeMillis();

        //Set up the seekbar view
        centerView = inflater.inflate(R.layout.video_seekbar, leftPanel, false);
        //Prepare the area selector view...
        rightView = inflater.inflate(R.layout.blur_area_layout, rightPanel, false);
        blurSelector = (BlurAreaSelector) rightView.findViewById(R.id.blurAreaSelector);
        // The root of the video_seekbar layout must be a VideoSeekBar, or this cast fails.
        seekBar = (VideoSeekBar) centerView;
    }

    /*******************************************************************************
     * Area selector callbacks; only resolution changes are handled here
     ******************************************************************************/
    @Override
    public void onPress() {
    }

    @Override
    public void onResolutionChanged(int width, int height) {
        // When the resolution changes, the selector box is rescaled to the new width and height.
        blurSelector.rescale(width, height);
    }

    @Override
    public void onDragStart(Point start, Point end) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onDragMove(Point start, Point end) {
    }

    @Override
    public void onDragEnd(Point start, Point end) {
    }

    @Override
    protected void onDataChanged() {
        if (seekBar != null) {
            blurSelector.setSourceGeometry(mediaData.portWidth, mediaData.portHeight, mediaData.portAngle, mediaData.autorotate);
            blurSelector.setOnBoxChangedListener(this);
            // This is posted so it runs after the selector's pending layout. A synthetic ACTION_UP
            // with movingBox set sends the selector through its release handling once, with no
            // user touch.
            blurSelector.post(new Runnable() {
                @Override
                public void run() {
                    blurSelector.movingBox = true;
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                    blurSelector.dispatchTouchEvent(event);
                }
            });
        }
    }

    /*******************************************************************************
     * Method used to extract the bounds of the bounding box selected by user in the
     * preview and apply a crop filter to those video coords
     ******************************************************************************/
    private void applyCropFromPoints(Point topLeft, Point bottomRight) {
        // Example: corners (10,20) and (330,260) give w=320 and h=240, so the tag becomes
        // "crop=w=320:h=240:x=10:y=20".
        int width = bottomRight.x - topLeft.x;
        int height = bottomRight.y - topLeft.y;
        outputWidth = width;
        outputHeight = height;
        // aspectRatio is the crop aspect ratio, inverted for portrait media. A zero width or height
        // gives Infinity or NaN here instead of throwing.
        if (mediaData.portrait) aspectRatio = height * 1.0f / width;
        else aspectRatio = width * 1.0f / height;
        tag = "crop=w=" + width + ":h=" + height + ":x=" + topLeft.x + ":y=" + topLeft.y;
        prefix = " [crp" + timestamp + "]; [crp" + timestamp + "] ";
        stateListener.onMediaSelected(this);
    }

    @Override
    public void onDone() {
        // The crop always uses the selector's current corners at the moment playback is requested.
        applyCropFromPoints(blurSelector.getStart(), blurSelector.getEnd());
    }
}
