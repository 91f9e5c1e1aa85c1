/*
 * Editing modes: one all-in-one mode plus single or multiple video or audio edits.
 */
package com.ixmetor.androidstudio.enums;

public enum EditMode {
    ALL_IN_ONE,
    SINGLE_VIDEO_EDIT,
    MULTIPLE_VIDEO_EDIT,
    SINGLE_AUDIO_EDIT,
    MULTIPLE_AUDIO_EDIT,
}
