package com.ixmetor.androidstudio.callbacks;

/**
 * Steps the implementer back one level; reports whether it did.
 */
public interface Readiness {
    boolean goBack();
}
