package com.ixmetor.androidstudio.nativesupport;

import android.content.Context;

import com.ixmetor.androidstudio.MainApp;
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

    /**
     * Makes one image: command is [program, input, output, filtergraph]; the output frame is
     * width x height. Runs without a listener and returns ffmpeg's exit code.
     */
    public static int runImageCommand(final List<String> command, final int width, final int height) {
        progressListener = null;
        String[] arr = {command.get(0), "-i", command.get(1), "-vf", command.get(3),
                "-s", width + "x" + height, "-frames:v", "1", "-y", command.get(2)};
        return ffmpegRun(arr, MainApp.getAppContext());
    }

    private static native int ffmpegRun(String command[], Context context);

    private static native int ffprobeRun(String command[], Context context);

    private static native void cancelFFmpegRun();

    /**
     * Called from native code. The exit code goes to onExit, progress text to onProgress
     * and other messages to onLogMessage. Nothing happens without a listener.
     */
    public static void gotExitRequest(int exitCode) {
        if (progressListener != null) {
            progressListener.onExit(exitCode);
        }
    }

    public static void gotProbeExitFromNative(int exitCode) {
        if (probeListener != null) {
            probeListener.onExit(exitCode);
        }
    }

    public static void gotProgressFromNative(String progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    public static void gotProbeMsgFromNative(String message) {
        if (probeListener != null) {
            probeListener.onOutput(message);
        }
    }

    public static void gotMsgFromNative(String message) {
        if (progressListener != null) {
            progressListener.onLogMessage(message);
        }
    }

}
