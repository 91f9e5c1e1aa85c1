package com.ixmetor.host;

import com.ixmetor.androidstudio.nativesupport.NativeEditor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library MediaShop_2, NativeEditor part (the SDL player): a plain
 * stand-in for a renderer that draws and sounds nothing. nativeRunMain takes the player's
 * ffplay-style launch arguments (-ss start, -t length, -i media path; the rest are accepted),
 * measures the media with Debian's ffprobe, reports it once through fromNativeInitialized (the
 * JSON MediaData.setData reads; an audio-only file gets the 640x480 display of the audio
 * visualisation, so the size is never zero), then plays in real time: progress in microseconds
 * through fromNativeVideoProgress, play state through fromNativeVideoState (0 playing, 1 not),
 * display mode through fromNativeShowModeMode. Every callback runs on the thread that runs
 * nativeRunMain, which returns soon after nativeQuit and never by itself at the end of the media.
 */
@Implements(NativeEditor.class)
public class ShadowNativeEditor {
    private static final Object lock = new Object();
    private static boolean paused, quit, toggleDisplay;
    private static int seekRequest = -1;
    private static String lastEffect;

    /** The last filter graph given to nativeVideoEffectChange. */
    public static String getLastEffect() {
        synchronized (lock) {
            return lastEffect;
        }
    }

    @Implementation
    protected static int nativeSetupJNI() {
        synchronized (lock) {
            paused = false;
            quit = false;
            toggleDisplay = false;
            seekRequest = -1;
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetupAudioJNI() {
        return 0;
    }

    @Implementation
    protected static void nativePause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected static void nativeResume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    @Implementation
    protected static void nativeQuit() {
        synchronized (lock) {
            quit = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected static void nativePlayerSeek(int pos) {
        synchronized (lock) {
            seekRequest = pos;
            lock.notifyAll();
        }
    }

    @Implementation
    protected static void nativePlayerToggleDisplay() {
        synchronized (lock) {
            toggleDisplay = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected static int nativeVideoEffectChange(String effect) {
        synchronized (lock) {
            lastEffect = effect;
        }
        return 0;
    }

    @Implementation
    protected static void onNativeSurfaceChanged() {
    }

    @Implementation
    protected static void onNativeSurfaceDestroyed() {
    }

    @Implementation
    protected static void onNativeResize(int x, int y, int format, float rate) {
    }

    @Implementation
    protected static void nativeLowMemory() {
    }

    @Implementation
    protected static int nativeRunMain(Object arg) {
        String[] args = (String[]) arg;
        String path = null;
        double start = 0, length = -1;
        int showMode = -1;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-i")) path = args[++i];
            else if (args[i].equals("-ss")) start = seconds(args[++i]) * 1e6;
            else if (args[i].equals("-t")) length = seconds(args[++i]) * 1e6;
            else if (args[i].equals("-showmode")) showMode = Integer.parseInt(args[++i]);
        }
        JSONObject media = path == null ? null : probe(path);
        double duration = media == null ? 0 : media.optDouble("duration", 0);
        boolean hasVideo = media != null && media.optBoolean("containvideo");
        if (media != null) NativeEditor.fromNativeInitialized(media.toString());
        // ffplay's show modes: 0 video, 1 waves, 2 spectrum; without video it starts on the spectrum
        if (showMode < 0) showMode = hasVideo ? 0 : 2;
        double end = length >= 0 ? Math.min(duration, start + length) : duration;
        double position = Math.min(start, end), reported = -1;
        int reportedState = -1;
        long last = System.nanoTime();
        while (true) {
            boolean playing, seeked = false, toggled;
            synchronized (lock) {
                if (quit) {
                    quit = false;
                    return 0;
                }
                if (seekRequest >= 0 && media != null) {
                    position = Math.max(0, Math.min(end, seekRequest * duration / 10000.0));
                    seeked = true;
                }
                seekRequest = -1;
                toggled = toggleDisplay;
                toggleDisplay = false;
                long now = System.nanoTime();
                if (media != null && !paused && !seeked) position = Math.min(end, position + (now - last) / 1000.0);
                last = now;
                playing = media != null && !paused && position < end;
            }
            if (toggled) {
                showMode = (showMode + 1) % 3;
                if (showMode == 0 && !hasVideo) showMode = 1;
                NativeEditor.fromNativeShowModeMode(showMode);
            }
            if (position != reported || seeked) NativeEditor.fromNativeVideoProgress(position);
            reported = position;
            int state = playing ? 0 : 1;
            if (media != null && state != reportedState) {
                NativeEditor.fromNativeVideoState(state);
                reportedState = state;
            }
            synchronized (lock) {
                if (!quit && seekRequest < 0 && !toggleDisplay) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        // the player thread only ends on nativeQuit
                    }
                }
            }
        }
    }

    /** ffmpeg time syntax: seconds, or [HH:]MM:SS[.frac]. */
    private static double seconds(String time) {
        double s = 0;
        for (String part : time.split(":")) s = s * 60 + Double.parseDouble(part);
        return s;
    }

    /**
     * The media measured by ffprobe as MediaData.setData reads it (the metadata stand-in's naInit),
     * or null if ffprobe cannot read it. Audio gets the visualisation's 640x480 display.
     */
    private static JSONObject probe(String path) {
        String measured = ShadowMediaDataExtractor.naInit(path);
        if (measured.isEmpty()) return null;
        try {
            JSONObject m = new JSONObject(measured);
            if (m.getInt("width") <= 0 || m.getInt("height") <= 0) {
                m.put("width", 640);
                m.put("height", 480);
                m.put("sar", "1/1");
                m.put("dar", "4/3");
            }
            return m;
        } catch (JSONException e) {
            return null;
        }
    }
}
