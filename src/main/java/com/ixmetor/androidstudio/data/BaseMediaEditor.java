/*
 * Abstract base for a media editor that shares one seek bar of type T and holds the editing state
 * its subclasses read and change: effect and blend selection, output size, colour-grading arrays,
 * text styling, and three optional views exposed as left, centre and right. load stores the media
 * and preview size, passes the media to the seek bar and then calls onDataChanged, which each
 * subclass must implement. Playback callbacks are empty here apart from onLayoutChanged, and
 * colorToHex formats colours as hex strings for subclasses.
 */
package com.ixmetor.androidstudio.data;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.ixmetor.androidstudio.callbacks.DownloadListener;
import com.ixmetor.androidstudio.callbacks.MediaSelectionListener;
import com.ixmetor.androidstudio.callbacks.PlaybackListener;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;

public abstract class BaseMediaEditor<T extends VideoSeekBar> implements PlaybackListener {
    public EffectType effectType = EffectType.NONE;
    public SelectionType blendMode = SelectionType.NONE;
    public boolean enabled = false;
    public float aspectRatio = 0f;
    public int outputWidth = 0;
    public int outputHeight = 0;
    public long timestamp;
    protected int screenOrientation;
    protected boolean hasChanged = false;
    protected boolean vignetteAspect = false;
    protected boolean vignetteBackward = false;
    protected boolean vignetteFlicker = false;
    /**
     * Defaults to the text "null", not a null reference, so getTag returns a string unless a
     * subclass assigns null.
     */
    protected String tag = "null";
    protected String prefix = "";
    protected String unit = "";
    protected String tempFolder = "";
    protected LayoutInflater inflater;
    protected Activity activity;
    protected int previewWidth;
    protected int previewHeight;
    protected int paddingLeft = 0;
    protected int paddingTop = 0;
    protected int paddingRight = 0;
    protected int paddingBottom = 0;
    protected int highlightColor = Color.parseColor("#fff6ff00");
    protected boolean isAnimating = false;
    protected float speed = 1;
    protected boolean[] visibleFlags = {true, false, false};
    protected float[] shadows = {0, 0, 0};
    protected float[] midtones = {0, 0, 0};
    protected float[] highlights = {0, 0, 0};
    protected float[] weights = {0, 1, 1, 1};
    protected int step = 1;
    protected View leftView = null;
    protected View centerView = null;
    protected View rightView = null;
    protected MediaData mediaData;
    protected DownloadListener progressListener = null;
    protected MediaSelectionListener stateListener = null;
    /**
     * Per-channel flags for three channels, all off at start; shadows, midtones and highlights are
     * likewise three-element arrays, while weights has four entries.
     */
    protected boolean[] enabledChannels = {false, false, false};
    protected FontItem fontItem = null;
    protected int fontSize = 100;
    protected int fontColor = Color.parseColor("#FFFF0000");
    protected int boxColor = Color.parseColor("#FFFFFFFF");
    protected int shadowColor = Color.parseColor("#FFFF0000");
    protected int selectedIndex = 0;
    protected int zoomX = 1, zoomY = 1;
    protected int[] position = {0, 0};
    protected String outputPath = null;
    protected T seekBar;

    /**
     * Called by load as its last step, once mediaData, the preview size and the seek bar hold the
     * new media.
     */
    protected abstract void onDataChanged();

    public String getTag() {
        return tag;
    }

    public String getPrefix() {
        return prefix;
    }

    public View getLeftView() {
        return leftView;
    }

    public View getCenterView() {
        return centerView;
    }

    public View getRightView() {
        return rightView;
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onPause() {
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Formats one colour channel (0 to 255) as two lowercase hex digits: 5 gives "05", 171 gives
     * "ab".
     */
    private String toHexPair(int code) {
        String val = Integer.toHexString(code);
        if (val.length() == 1) {
            val = "0" + val;
        } else if (val.length() == 0) {
            val = "00";
        }
        return val;
    }

    @Override
    public void onResolutionChanged(int width, int height) {

    }

    @Override
    public void onLayoutChanged(int orientation, int previewWidth, int previewHeight, float density) {
        // Layout updates overwrite the preview size given to load, and the density in speed.
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.speed = density;

    }

    @Override
    public void onPickResult(int requestCode, String result) {

    }

    /**
     * Not final here, unlike the effect panel's load, so a subclass may override it; seekBar must
     * be set before the call or it throws a NullPointerException.
     */
    public void load(MediaData media, int previewWidth, int previewHeight) {
        mediaData = media;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        seekBar.setMediaData(media);
        onDataChanged();
    }

    public void setProgressListener(DownloadListener listener) {
        this.progressListener = listener;
    }

    public void setStateListener(MediaSelectionListener listener) {
        this.stateListener = listener;
    }

    public void setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
    }

    /**
     * Emits red, green, blue, then alpha after a 0x prefix, moving alpha from first to last:
     * opaque red 0xFFFF0000 gives "0xff0000ff", and highlightColor (#fff6ff00) gives "0xf6ff00ff".
     */
    protected String colorToHex(int intCol) {
        String alpha = toHexPair(Color.alpha(intCol)),
                red = toHexPair(Color.red(intCol)),
                green = toHexPair(Color.green(intCol)),
                blue = toHexPair(Color.blue(intCol));
        return "0x" + red + green + blue + alpha;
    }
}
