/*
 * Keeps one shared AudioFocusRequest in a static field, which starts as null.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.media.AudioFocusRequest;

public class AudioFocusHolder {
    public static AudioFocusRequest audioFocusRequest = null;
}
