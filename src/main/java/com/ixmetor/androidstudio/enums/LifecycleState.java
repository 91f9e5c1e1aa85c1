package com.ixmetor.androidstudio.enums;

/**
 * Life cycle state of an activity
 */

public enum LifecycleState {
    INIT,
    RESUMED,
    PAUSED
}
