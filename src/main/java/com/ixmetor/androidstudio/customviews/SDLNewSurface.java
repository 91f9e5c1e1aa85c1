/*
 * Supplies a native Surface drawn through a TextureView. The view registers itself as its own
 * SurfaceTextureListener, wraps the SurfaceTexture in a Surface when it becomes available, exposes
 * it through getNativeSurface and releases it when the texture is destroyed. Size changes and
 * window focus changes are forwarded to an optional VideoListener, along with the default
 * display's refresh rate.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.ixmetor.androidstudio.callbacks.VideoListener;
import com.ixmetor.androidstudio.data.Logger;

public class SDLNewSurface extends TextureView
        implements TextureView.SurfaceTextureListener {

    /**
     * Static, so every instance shares it, and each constructor overwrites it with the default
     * display of its context.
     */
    protected static Display display;
    private VideoListener surfaceListener = null;
    private String logTag = "SDLNewSurface";
    /**
     * Null before the texture is available and after it is destroyed.
     */
    private Surface surface;

    public SDLNewSurface(Context context) {
        super(context);
        // Each constructor registers the listener and takes focus so the view can receive key
        // events.
        this.setSurfaceTextureListener(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public SDLNewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSurfaceTextureListener(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public SDLNewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setSurfaceTextureListener(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SDLNewSurface(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.setSurfaceTextureListener(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public Surface getNativeSurface() {
        return surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.logVerbose(logTag, "surfaceCreated() w=" + width + " h=" + height);
        surface = new Surface(surfaceTexture);
        // Zero-sized callbacks are not forwarded; -1 is always passed as the third argument.
        if ((surfaceListener != null) && (width > 0) && (height > 0)) {
            surfaceListener.onSurfaceChanged(width, height, -1, display.getRefreshRate());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The Surface is released before the listener is told. Returning true below tells
        // TextureView to release the SurfaceTexture itself.
        surface.release();
        surface = null;
        if (surfaceListener != null) {
            surfaceListener.onSurfaceDestroyed();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.logVerbose(logTag, "surfaceChanged() w=" + width + " h=" + height);
        if ((surfaceListener != null) && (width > 0) && (height > 0)) {
            surfaceListener.onSurfaceChanged(width, height, -1, display.getRefreshRate());
        }
    }

    /**
     * Per-frame updates are ignored.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (surfaceListener != null) {
            // Gaining window focus reports true and losing it reports false.
            surfaceListener.onPlayStateChanged(hasFocus);
        }
    }

    public void setSurfaceListener(VideoListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }
}
