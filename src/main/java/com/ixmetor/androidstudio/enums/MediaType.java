/*
 * Kinds of browser entries: media files, folder-like locations and picker shortcuts.
 */
package com.ixmetor.androidstudio.enums;

public enum MediaType {
    VIDEO,
    AUDIO,
    IMAGE,
    FLV,
    DIRECTORY,
    STORAGE,
    HOME,
    NONE,
    PICKER
}
