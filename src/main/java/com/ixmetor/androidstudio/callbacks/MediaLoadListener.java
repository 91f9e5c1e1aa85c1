package com.ixmetor.androidstudio.callbacks;

import com.ixmetor.androidstudio.data.BaseEffectPanel;

/**
 * Notified with the effect panel whose state changed.
 */
public interface MediaLoadListener {
    void onStateChanged(BaseEffectPanel effectPanel);
}
