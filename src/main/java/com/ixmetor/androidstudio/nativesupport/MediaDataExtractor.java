package com.ixmetor.androidstudio.nativesupport;

import com.ixmetor.androidstudio.defaults.AppConfig;

/**
 * JNI bridge to the native media data extractor
 */
public class MediaDataExtractor {

    static {
        System.loadLibrary(AppConfig.nativeLibName);
    }

    /**
     * Function to extract information of media through Native Library
     *
     * @param path mediaPath
     */
    public static String extractMetadata(final String path) {
        // Returns whatever the native side builds for the path, with no check on the Java side.
        return naInit(path);
    }

    private static native String naInit(String videoPath);
}
