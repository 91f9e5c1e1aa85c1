/*
 * Draws a scrollable, zoomable audio waveform with a selected region, a playback marker, a time
 * grid and timecode labels, and forwards touch and fling gestures to a listener. setSoundFile must
 * come first: it reads the media file's sample rate and frame size, and computeZoomLevels turns
 * the per-frame gains into five normalized amplitude arrays, one per zoom level. onDraw scales the
 * current level into pixel heights on demand and rebuilds them whenever size, density, zoom or the
 * file changes. start, end, offset and playbackPosition are all counted in columns of the current
 * zoom level, and zoomIn and zoomOut rescale them.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.MediaFile;

import java.util.Locale;

public class WaveformView extends View {
    private int offset;//该属性表示的是waveform的偏移量
    private MediaFile soundFile;
    /**
     * Index into frameLengths, zoomScales and zoomLevelValues; meaningful only after
     * computeZoomLevels.
     */
    private int zoomLevel;
    private int zoomLevelCount;
    private int sampleRate;
    /**
     * Number of columns at each zoom level.
     */
    private int[] frameLengths;
    /**
     * Half-heights in pixels for the current level; null marks them stale, and onDraw rebuilds
     * them.
     */
    private int[] pixelHeights;
    private float density;
    private Paint gridPaint;
    private Paint selectedPaint;
    private Paint unselectedPaint;
    private Paint unselectedOverlayPaint;
    private Paint selectionBorderPaint;
    private Paint playbackIndicatorPaint;
    private Paint timecodePaint;

    private double[][] zoomLevelValues;
    /**
     * Columns per frame at each level: 2, 1, 0.5, 0.25, 0.125.
     */
    private double[] zoomScales;
    /**
     * start and end bound the selection as a half-open column range [start, end) at the current
     * zoom level.
     */
    private int start;
    private int end;
    /**
     * The initial -1 matches no column, so no playback line is drawn.
     */
    private int playbackPosition;
    private boolean initialized;
    private GestureDetector gestureDetector;
    private WaveformListener listener = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WaveformView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // This four-argument View constructor exists only from Lollipop, hence the TargetApi mark.
        super(context, attrs, defStyle, defStyleRes);
        setFocusable(false);
        initPaints(context, attrs, defStyle);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(false);
        initPaints(context, attrs, defStyle);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context) {
        this(context, null);
    }

    private void initPaints(final Context context, AttributeSet aSet, int defStyle) {
        gridPaint = new Paint();
        gridPaint.setAntiAlias(false);
        gridPaint.setColor(ContextCompat.getColor(context, R.color.grid_line));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(getResources().getDimension(R.dimen.wave_play_selector_width));

        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(false);
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.waveform_selected));

        unselectedPaint = new Paint();
        unselectedPaint.setAntiAlias(false);
        unselectedPaint.setColor(ContextCompat.getColor(context, R.color.waveform_unselected));

        unselectedOverlayPaint = new Paint();
        unselectedOverlayPaint.setAntiAlias(false);
        unselectedOverlayPaint.setColor(ContextCompat.getColor(context, R.color.waveform_unselected_bkgnd_overlay));

        selectionBorderPaint = new Paint();
        selectionBorderPaint.setAntiAlias(true);
        selectionBorderPaint.setStrokeWidth(1.5f);
        selectionBorderPaint.setPathEffect(new DashPathEffect(new float[]{3.0f, 2.0f}, 0.0f));
        selectionBorderPaint.setColor(ContextCompat.getColor(context, R.color.selection_border));

        playbackIndicatorPaint = new Paint();
        playbackIndicatorPaint.setAntiAlias(false);
        playbackIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.playback_indicator));
        playbackIndicatorPaint.setStyle(Paint.Style.STROKE);
        playbackIndicatorPaint.setStrokeWidth(getResources().getDimension(R.dimen.wave_play_selector_width));

        timecodePaint = new Paint();
        timecodePaint.setTextSize(getResources().getDimension(R.dimen.textSize));
        timecodePaint.setAntiAlias(true);
        timecodePaint.setColor(ContextCompat.getColor(context, R.color.timecode));
        timecodePaint.setShadowLayer(2, 1, 1, ContextCompat.getColor(context, R.color.timecode_shadow));

        // Flings are consumed here and reported with their horizontal velocity; other gestures
        // fall through to onTouchEvent.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                if (listener != null) {
                    listener.onFling(vX);
                }
                return true;
            }
        });

        soundFile = null;
        frameLengths = null;
        zoomLevelValues = null;
        pixelHeights = null;
        offset = 0;
        playbackPosition = -1;
        start = 0;
        end = 0;
        density = 1.0f;
        initialized = false;
    }

    private void computeZoomLevels() {
        int previousLevel;
        int len = soundFile.getNumFrames();
        int[] gain = soundFile.getFrameGains();
        double[] heights = new double[len];
        // Each frame's height is the mean of itself and its neighbours, using two frames at the
        // ends; gains 3, 6, 9 give 4.5, 6, 7.5. One or two frames are copied unsmoothed, and zero
        // frames leave an empty array.
        if (len == 1) {
            heights[0] = gain[0];
        } else if (len == 2) {
            heights[0] = gain[0];
            heights[1] = gain[1];
        } else if (len > 2) {
            heights[0] = gain[0] / 2.0 + gain[1] / 2.0;
            for (int i = 1; i < len - 1; i++) {
                heights[i] = gain[i - 1] / 3.0 + gain[i] / 3.0 + gain[i + 1] / 3.0;
            }
            heights[len - 1] = gain[len - 2] / 2.0 + gain[len - 1] / 2.0;
        }

        // Starting at 1.0 means scaleDown stays 1 unless some height exceeds 255; a peak of 510
        // gives 0.5, so values fit the 256 histogram bins.
        double maxGain = 1.0;
        for (int i = 0; i < len; i++) {
            if (heights[i] > maxGain) {
                maxGain = heights[i];
            }
        }
        double scaleDown = 1.0;

        if (maxGain > 255.0) {
            scaleDown = 255 / maxGain;
        }

        // Build histogram of 256 bins and figure out the new scaled max
        maxGain = 0;
        int[] gainHist = new int[256];
        for (int i = 0; i < len; i++) {
            int smoothedScaled = (int) (heights[i] * scaleDown);

            if (smoothedScaled < 0) {
                smoothedScaled = 0;
            }
            if (smoothedScaled > 255) {
                smoothedScaled = 255;
            }

            if (smoothedScaled > maxGain) {
                maxGain = smoothedScaled;
            }
            gainHist[smoothedScaled]++;
        }
        // Re-calibrate the min to be 5%
        double minGain = 0;
        int sum = 0;
        // Walks up from bin 0 until at least len/20 frames are counted, so roughly the quietest 5%
        // map to zero; minGain ends one past the bin that crossed. With fewer than 20 frames
        // len/20 is 0 and minGain stays 0.
        while (minGain < 255 && sum < len / 20) {
            sum += gainHist[(int) minGain];
            minGain++;
        }

        // Re-calibrate the max to be 99%
        sum = 0;
        // Walks down from the peak until len/100 frames are counted, clipping roughly the loudest
        // 1%, but never going below 2.
        while (maxGain > 2 && sum < len / 100) {
            sum += gainHist[(int) maxGain];
            maxGain--;
        }
        double[] smoothedList = new double[len];

        double range = maxGain - minGain;
        for (int i = 0; i < len; i++) {
            double val = (heights[i] * scaleDown - minGain) / range;
            if (val < 0.0) {
                val = 0.0;
            }
            if (val > 1.0) {
                val = 1.0;
            }
            // Values are normalized to 0..1 between the calibrated bounds, then squared to favour
            // loud frames: 0.5 becomes 0.25.
            smoothedList[i] = val * val;
        }

        zoomLevelCount = 5;
        frameLengths = new int[zoomLevelCount];
        zoomScales = new double[zoomLevelCount];
        zoomLevelValues = new double[zoomLevelCount][];

        // Level 0 is doubled, with interpolated values
        frameLengths[0] = len * 2;
        zoomScales[0] = 2.0;
        zoomLevelValues[0] = new double[frameLengths[0]];
        if (len > 0) {
            // Level 0 puts each value at an odd slot and the midpoint with its predecessor at the
            // even slot before it; smoothed 0.2, 0.6 become 0.1, 0.2, 0.4, 0.6, where the first
            // midpoint is half the first value.
            zoomLevelValues[0][0] = 0.5 * smoothedList[0];
            zoomLevelValues[0][1] = smoothedList[0];
        }
        for (int i = 1; i < len; i++) {
            zoomLevelValues[0][2 * i] = 0.5 * (smoothedList[i - 1] + smoothedList[i]);
            zoomLevelValues[0][2 * i + 1] = smoothedList[i];
        }

        // Level 1 is normal and slightly smoothed
        frameLengths[1] = len;
        zoomLevelValues[1] = new double[frameLengths[1]];
        zoomScales[1] = 1.0;
        System.arraycopy(smoothedList, 0, zoomLevelValues[1], 0, frameLengths[1]);

        // Each further level is halved, averaging pairs of points
        for (int level = 2; level < zoomLevelCount; level++) {
            previousLevel = level - 1;
            // Each level averages consecutive pairs of the previous one; with an odd length the
            // integer halving drops the last element.
            frameLengths[level] = frameLengths[previousLevel] / 2;
            zoomLevelValues[level] = new double[frameLengths[level]];
            zoomScales[level] = zoomScales[previousLevel] / 2;
            for (int i = 0; i < frameLengths[level]; i++) {
                zoomLevelValues[level][i] = 0.5 * (zoomLevelValues[previousLevel][2 * i] + zoomLevelValues[previousLevel][2 * i + 1]);
            }
        }

        // The starting level depends on frame count: 2000 frames pick level 2, which has 1000
        // columns.
        if (len > 5000) {
            zoomLevel = 3;
        } else if (len > 1000) {
            zoomLevel = 2;
        } else if (len > 300) {
            zoomLevel = 1;
        } else {
            zoomLevel = 0;
        }

        initialized = true;
    }

    private void computePixelHeights() {
        int len = frameLengths[zoomLevel];
        // hi is half the view height less one, and a bar spans ctr - h to ctr + 1 + h; with a 201
        // px view hi is 99, so a value of 0.25 gives 24.
        int hi = getMeasuredHeight() / 2 - 1;
        pixelHeights = new int[frameLengths[zoomLevel]];
        for (int i = 0; i < len; i++) {
            pixelHeights[i] = (int) (zoomLevelValues[zoomLevel][i] * hi);
        }
    }

    public double pixelsToSeconds(int pixels) {
        double zoomScale = zoomScales[zoomLevel];
        // Seconds per column: a column covers 1/zoomScale frames, each lasting
        // samplesPerFrame/sampleRate; at 1152 samples, 44100 Hz and level 1 one column is about
        // 0.026 s.
        return ((double) pixels * samplesPerFrame / (zoomScale * sampleRate));
    }

    public int secondsToPixels(double seconds) {
        // Converts at one column per frame, without the zoom scale, rounding to the nearest
        // column.
        return (int) (1.0 * seconds * sampleRate / samplesPerFrame + 0.5);
    }

    public void setDensity(float d) {
        pixelHeights = null;
        density = d;
        invalidate();
    }

    public void setRegion(int st, int e, int off) {
        start = st;
        end = e;
        offset = off;
    }

    protected void drawVerticalLine(Canvas canvas, int x, int y0, int y1, Paint paint) {
        canvas.drawLine(x, y0, x, y1, paint);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int millisecondsToPixels(int msecs) {
        double overallScale = zoomScales[zoomLevel];
        // Adds 0.5 before truncating to round; 1000 ms at 44100 Hz, 1152 samples and scale 1 is
        // 38.28 + 0.5, giving 38 columns.
        return (int) (overallScale * (msecs * 1.0 * sampleRate) / (1000.0 * samplesPerFrame) + 0.5);
    }

    public int pixelsToMilliseconds(int pixels) {
        double overallScale = zoomScales[zoomLevel];
        return (int) ((pixels * (1000.0 * samplesPerFrame) / (sampleRate * overallScale)) + 0.5);
    }

    public boolean canZoomIn() {
        return zoomLevel > 0;
    }

    public boolean canZoomOut() {
        return zoomLevel < zoomLevelCount - 1;
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoomLevel++;
            // The selection halves with the columns, and the column at the view's centre stays
            // centred: width 400 and offset 600 give centre 800, then 400, so offset becomes 200,
            // floored at 0.
            start /= 2;
            end /= 2;
            pixelHeights = null;
            int center = offset + (getMeasuredWidth() / 2);
            center /= 2;
            offset = center - getMeasuredWidth() / 2;
            if (offset < 0) {
                offset = 0;
            }
            invalidate();
        }
    }

    public void zoomIn() {
        if (canZoomIn()) {
            zoomLevel--;
            // Mirror of zoomOut: offset 200 at width 400 maps back to 600; offset is floored at 0
            // but has no upper limit here.
            start *= 2;
            end *= 2;
            pixelHeights = null;
            int center = offset + (getMeasuredWidth() / 2);
            center *= 2;
            offset = center - getMeasuredWidth() / 2;
            if (offset < 0) {
                offset = 0;
            }
            invalidate();
        }
    }

    public int getFrameCount() {
        return frameLengths[zoomLevel];
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    public int getStart() {
        return start;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile == null) {
            return;
        }
        if (pixelHeights == null) {
            computePixelHeights();
        }

        int measuredWidth = getMeasuredWidth();
        int ctr = getMeasuredHeight() / 2;
        int firstColumn = offset;
        // Columns available from offset onward, capped at the view width; the view's columns past
        // them are drawn as overlay.
        int width = pixelHeights.length - firstColumn;

        ctr = getMeasuredHeight() / 2;
        int maxWidth = measuredWidth;
        if (width > maxWidth) {
            width = maxWidth;
        }
        double sp = pixelsToSeconds(1);
        // When a column spans more than 0.02 s, grid lines mark only every fifth second. A line is
        // drawn at each column where the whole-second count of the running time changes.
        boolean sparseGrid = sp > 0.02d;
        double offsetGrid = offset * sp;
        int lastIndex = (int) offsetGrid;
        int pad = 0;
        int i = pad;
        offsetGrid += sp;
        while (i < width) {
            pad = i + 1;
            int next = (int) offsetGrid;
            if (next != lastIndex) {
                if (!sparseGrid || next % 5 == 0) {
                    canvas.drawLine((float) pad, 0.0f, (float) pad, (float) getMeasuredHeight(), gridPaint);
                }
                lastIndex = next;
            }
            offsetGrid += sp;
            i = pad;
        }

        int pos;
        for (pos = 0; pos < width; pos++) {
            Paint paint;
            // Columns outside [start, end) get the overlay behind them and the unselected bar
            // colour.
            if (pos + firstColumn < this.start || pos + firstColumn >= this.end) {
                drawVerticalLine(canvas, pos, 0, getMeasuredHeight(), unselectedOverlayPaint);
                paint = unselectedPaint;
            } else {
                paint = selectedPaint;
            }

            drawVerticalLine(canvas, pos, ctr - pixelHeights[firstColumn + pos], ctr + 1 + pixelHeights[firstColumn + pos], paint);
            if (pos + firstColumn == playbackPosition) {
                canvas.drawLine((float) pos, 0.0f, (float) pos, (float) getMeasuredHeight(), playbackIndicatorPaint);
            }
        }

        for (pos = width; pos < measuredWidth; pos++) {
            drawVerticalLine(canvas, pos, 0, getMeasuredHeight(), unselectedOverlayPaint);
        }

        // The 0.5 offset centres the dashed 1.5 px borders on their column; the lines are drawn
        // even when a bound lies off screen.
        canvas.drawLine(0.5f + (this.start - offset), 0.0f, 0.5f + (this.start - offset), (float) getMeasuredHeight(), selectionBorderPaint);
        canvas.drawLine(0.5f + (this.end - offset), 0.0f, 0.5f + (this.end - offset), (float) getMeasuredHeight(), selectionBorderPaint);

        String timecodeText = "";
        // Bounds are measured once, from the whole seconds reached at the end of the grid walk,
        // and reused in every later draw to size label spacing.
        if (timecodeBounds == null) {
            int lenSecondsUntil = lastIndex;
            int hours = lenSecondsUntil / 3600;
            int minutes = (lenSecondsUntil % 3600) / 60;
            int seconds = lenSecondsUntil % 60;

            if (hours > 0) {
                timecodeText += String.format(Locale.getDefault(), "%02d:", hours);
            }
            timecodeText += String.format(Locale.getDefault(), "%02d:", minutes);
            timecodeText += String.format(Locale.getDefault(), "%02d", seconds);

            timecodeBounds = new Rect();
            timecodePaint.getTextBounds(timecodeText, 0, timecodeText.length(), timecodeBounds);
        }

        float minSpaceNeeded = 10 * density + timecodeBounds.width();

        int divisor = 1;
        double minIncrement = 1;
        // Label spacing starts at 1 s, then tries 5, 10, 15 s and so on until labels sit at least
        // minSpaceNeeded pixels apart; at 0.026 s per column and 50 px needed, 1 s gives 38 px, so
        // 5 s is used.
        while (minIncrement / sp < minSpaceNeeded) {
            minIncrement = 5 * divisor;
            divisor++;
        }

        double offsetTime = offset * sp;
        int textX = 0;
        lastIndex = (int) (offsetTime / minIncrement);
        while (textX < width) {
            textX++;
            offsetTime += sp;
            int wholeSeconds = (int) offsetTime;
            int next = (int) (offsetTime / minIncrement);
            if (next != lastIndex) {
                int hours = wholeSeconds / 3600;
                int minutes = (wholeSeconds % 3600) / 60;
                int seconds = wholeSeconds % 60;
                timecodeText = "";
                if (hours > 0) {
                    timecodeText += String.format(Locale.getDefault(), "%02d:", hours);
                }
                timecodeText += String.format(Locale.getDefault(), "%02d:", minutes);
                timecodeText += String.format(Locale.getDefault(), "%02d", seconds);

                // Each label is centred on its column, with its baseline 15 density-scaled pixels
                // from the top.
                canvas.drawText(timecodeText, (float) textX - 0.5f * timecodePaint.measureText(timecodeText), (int) (15 * density), timecodePaint);

                lastIndex = next;
            }
        }

        if (listener != null) {
            // Called after every completed draw; the early return when no sound file is set skips
            // it.
            listener.onDrawComplete();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pixelHeights = null;
        invalidate();
    }

    private int samplesPerFrame;

    private Rect timecodeBounds = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, and only a fling makes it return true here.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onDown(event.getX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onMove(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onUp();
                }
                break;
            default:
                break;
        }
        // Returning true for every event keeps the following MOVE and UP events coming to this
        // view.
        return true;
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setPlayback(int pos) {
        playbackPosition = pos;
    }

    public void setSoundFile(MediaFile mediaFile) {
        // Must be called before any conversion, zoom or draw method uses the level arrays; it
        // resets zoomLevel from the frame count and does not invalidate.
        this.soundFile = mediaFile;
        this.sampleRate = this.soundFile.getSampleRate();
        this.samplesPerFrame = this.soundFile.getSamplesPerFrame();
        computeZoomLevels();
        pixelHeights = null;
    }

    public void setZoomLevel(int zoomLevel) {
        // Steps one level at a time so start, end and offset are rescaled at each step; the target
        // must lie within 0 to zoomLevelCount - 1, since zoomIn and zoomOut do nothing past the
        // ends.
        while (this.zoomLevel > zoomLevel) {
            zoomIn();
        }
        while (this.zoomLevel < zoomLevel) {
            zoomOut();
        }
    }

    public interface WaveformListener {
        void onUp();

        void onDown(float x);

        void onMove(float x);

        void onFling(float vX);

        void onDrawComplete();
    }
}
