package com.ixmetor.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's hardware renderer, TextureView part. On a device a TextureView gets
 * its SurfaceTexture when it is first drawn with hardware acceleration, which Robolectric does not
 * do; here it gets one when it is first laid out with a non-zero size, and the listener hears
 * onSurfaceTextureAvailable as on a device. Size changes and the release on detach are
 * TextureView's own code.
 */
@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {
    @RealObject
    private TextureView realView;

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        TextureViewReflector view = reflector(TextureViewReflector.class, realView);
        // That first sized layout never runs TextureView's own onSizeChanged, so the listener
        // hears only onSurfaceTextureAvailable for it and no size change.
        if (view.getSurface() == null && w > 0 && h > 0 && realView.isAttachedToWindow()) {
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(w, h);
            view.setSurface(texture);
            if (realView.getSurfaceTextureListener() != null) {
                realView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, w, h);
            }
            return;
        }
        view.onSizeChanged(w, h, oldw, oldh);
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);

        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
