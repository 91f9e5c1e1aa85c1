package com.ixmetor.androidstudio.nativesupport;

import android.content.Context;

import com.ixmetor.androidstudio.callbacks.ItemChangeListener;
import com.ixmetor.androidstudio.callbacks.TitleListener;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.StoragePath;

import java.util.List;

/**
 * Class for Sending Commands to Native Library
 * Also communicates with Native Library to receive progress updates
 */
public class FFmpegController {

    /**
     * Listeners are static and replaced on each run, so native callbacks always reach the most
     * recently registered listener. They stay registered after a run ends.
     */
    private static ItemChangeListener progressListener = null;

    private static TitleListener probeListener = null;

    static {
        System.loadLibrary(AppConfig.nativeLibName);
    }

    public static int runProbe(final List<String> commands, final TitleListener listener, final Context context) {
        probeListener = listener;
        // The native entry point takes a String array. An empty list gives an empty array.
        String[] arr = new String[commands.size()];

        for (int i = 0; i < commands.size(); i++) {
            arr[i] = commands.get(i);
        }

        return ffprobeRun(arr, context);
    }


    public static void cancel() {
        cancelFFmpegRun();
    }

    public static String getTemp() {
        return StoragePath.TEMP.getPath();
    }

    public static void runFFmpeg(final List<String> commands, final ItemChangeListener listener, final Context context) {
        progressListener = listener;
        String[] arr = new String[commands.size()];

        for (int i = 0; i < commands.size(); i++) {
            arr[i] = commands.get(i);
        }

        ffmpegRun(arr, context);
    }

    private static native int ffmpegRun(String command[], Context context);

    private static native int ffprobeRun(String command[], Context context);

    private static native void cancelFFmpegRun();

    /**
     * Called from native code. The exit code goes to onCountChanged, progress text to onMessage
     * and other messages to onNameChanged. Nothing happens without a listener.
     */
    public static void gotExitRequest(int resposne) {
        if (progressListener != null) {
            progressListener.onCountChanged(resposne);
        }
    }

    public static void gotProbeExitFromNative(int index) {
        if (probeListener != null) {
            probeListener.onIndexChanged(index);
        }
    }

    public static void gotProgressFromNative(String progress) {
        if (progressListener != null) {
            progressListener.onMessage(progress);
        }
    }

    public static void gotProbeMsgFromNative(String progress) {
        if (probeListener != null) {
            probeListener.onTitleChanged(progress);
        }
    }

    public static void gotMsgFromNative(String progress) {
        if (progressListener != null) {
            progressListener.onNameChanged(progress);
        }
    }

}
