package com.ixmetor.androidstudio.callbacks;

/**
 * Reports whether the implementer is ready.
 */
public interface Readiness {
    boolean isReady();
}
