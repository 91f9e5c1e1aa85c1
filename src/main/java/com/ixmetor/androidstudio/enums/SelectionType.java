/*
 * Which media a selection covers: video, audio, both or neither.
 */
package com.ixmetor.androidstudio.enums;

public enum SelectionType {
    VIDEO,
    AUDIO,
    BOTH,
    NONE;
}
