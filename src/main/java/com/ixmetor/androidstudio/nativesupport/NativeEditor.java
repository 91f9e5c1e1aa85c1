/*
 * Connects the native player library to Android through static state and methods. Activity code
 * hands in the activity, surface, launch arguments and messengers with setters, and asks for a
 * lifecycle change through pause, resume or toggleState; each sets requestedState and calls
 * updateState, which calls nativePause or nativeResume and, on the first allowed resume, starts
 * the native main thread with a listener thread that waits on it. Native code calls back into the
 * audio methods to open, feed and close an AudioTrack or AudioRecord, and into the fromNative
 * methods, which post values to the matching Messenger. shutdown clears the messengers, pauses,
 * asks native code to quit, waits for the listener thread and then calls resetState.
 */
package com.ixmetor.androidstudio.nativesupport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.Surface;

import com.ixmetor.androidstudio.audioprocessing.NativeRunner;
import com.ixmetor.androidstudio.customviews.ImageviewMultiState;
import com.ixmetor.androidstudio.customviews.SDLNewSurface;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.LifecycleState;

/**
 * JNI bridge to SDL native library
 */
@SuppressWarnings("unused")
public class NativeEditor {

    /**
     * updateState moves to RESUMED only while sdlInitialized, audioReady and appVisible are all
     * true; quitRequested tells the listener thread that the native thread's exit was asked for.
     */
    public static boolean sdlInitialized, audioReady, appVisible, quitRequested;
    /**
     * Current display scale mode; setScaleMode reports each change to scaleModeListener, and
     * resetState puts it back to ASPECT_RATIO.
     */
    public static ImageviewMultiState.State scaleMode;
    /**
     * State last applied to the native side; updateState compares it with requestedState and does
     * nothing while they match.
     */
    public static LifecycleState currentState;
    /**
     * Each messenger receives one kind of native callback; while one is null, that callback's
     * value is dropped.
     */
    private static Messenger initMessenger = null;
    private static Messenger progressMessenger = null;
    private static Messenger videoStateMessenger = null;
    private static Messenger playStatusMessenger = null;
    /**
     * Handed to NativeRunner when the native thread starts; null until setLaunchArgs is called.
     */
    private static String[] launchArgs = null;
    private static Activity activity;
    private static LifecycleState requestedState;
    private static SDLNewSurface surface;
    /**
     * Holds the listener thread that joins the native thread, not the native thread itself; while
     * it is non-null updateState starts no new native thread.
     */
    private static Thread sdlThread;
    /**
     * Both stay null until an open call succeeds; a non-null value is reused by later open calls
     * and cleared by the matching close.
     */
    private static AudioTrack audioTrack;
    private static AudioRecord audioRecord;
    private static ImageviewMultiState.OnStateChangedListener scaleModeListener = null;

    /**
     * Load the native library
     */
    static {
        System.loadLibrary(AppConfig.nativeLibName);
    }

    /**
     * Resets the state
     */

    public static void resetState() {
        // The two native setup calls run before the Java fields are cleared, and since shutdown
        // ends with this method, every field returns to these start values after a quit.
        nativeSetupJNI();
        nativeSetupAudioJNI();
        activity = null;
        initMessenger = null;
        progressMessenger = null;
        videoStateMessenger = null;
        playStatusMessenger = null;
        surface = null;
        sdlThread = null;
        // sdlInitialized starts true but audioReady starts false, so a resume cannot start the
        // native thread until audioReady becomes true.
        sdlInitialized = true;
        audioReady = false;
        quitRequested = false;
        audioTrack = null;
        audioRecord = null;
        launchArgs = null;
        scaleModeListener = null;
        appVisible = false;
        // Both states start at INIT, so updateState returns at once until a pause or resume is
        // requested.
        requestedState = LifecycleState.INIT;
        currentState = LifecycleState.INIT;
        scaleMode = ImageviewMultiState.State.ASPECT_RATIO;
    }

    public static native int nativeSetupJNI();

    public static native void nativePause();

    public static native void nativeResume();

    public static native void onNativeSurfaceChanged();

    public static native void onNativeSurfaceDestroyed();

    public static native void onNativeResize(int x, int y, int format, float rate);

    public static native int nativeSetupAudioJNI();

    public static native void nativeQuit();

    public static native void nativePlayerSeek(int pos);

    public static native void nativePlayerToggleDisplay();

    public static native void nativeLowMemory();

    public static native int nativeRunMain(Object arg);

    public static native int nativeVideoEffectChange(String effect);

    /**
     * Set the message handler for initialization
     *
     * @param msg the handler to set
     */
    public static void setInitMessenger(Messenger msg) {
        initMessenger = msg;
    }

    public static void setScaleModeListener(ImageviewMultiState.OnStateChangedListener scaleModeListener) {
        NativeEditor.scaleModeListener = scaleModeListener;

    }

    /**
     * Set the requested display scale mode
     *
     * @param scaleMode the requested scale mode
     */
    public static void setScaleMode(ImageviewMultiState.State scaleMode) {
        // The field is stored before notifying, so the listener receives the new mode; with no
        // listener set, only the field changes.
        NativeEditor.scaleMode = scaleMode;
        if (scaleModeListener != null) {
            scaleModeListener.onStateChanged(NativeEditor.scaleMode);
        }
    }

    /**
     * Set the message handler for video state change
     *
     * @param msg the handler to set
     */
    public static void setVideoStateMessenger(Messenger msg) {
        videoStateMessenger = msg;
    }

    /**
     * Set the message handler for playback progress change
     *
     * @param msg the handler to set
     */
    public static void setProgressMessenger(Messenger msg) {
        progressMessenger = msg;
    }

    /**
     * Set the message handler for player state change
     *
     * @param msg the handler to set
     */
    public static void setPlayStatusMessenger(Messenger msg) {
        playStatusMessenger = msg;
    }

    /**
     * Set the current context by setting the activity
     *
     * @param activity the current activity
     */
    public static void setContext(Activity activity) {
        NativeEditor.activity = activity;
    }

    /**
     * Set the current surface
     *
     * @param surface the current surface
     */
    public static void setSurface(SDLNewSurface surface) {
        NativeEditor.surface = surface;
    }

    /**
     * Set the current launch arguments for native arguments
     *
     * @param args original arguments
     */
    public static void setLaunchArgs(String[] args) {
        NativeEditor.launchArgs = args;
    }

    /**
     * @return current {@link Context} coming from activity
     */
    public static Context getContext() {
        return activity;
    }

    public static void setOrientation(int w, int h, boolean resizable, String hint) {

    }

    /**
     * @return (@link Surface) the current native surface, or null if no surface is set
     */
    public static Surface getNativeSurface() {
        // With no surface set, null is returned without touching any surface.
        return (surface == null ? null : surface.getNativeSurface());
    }

    /**
     * Sets the volume for the audio track (API >= 21 and older devices)
     * @param volume float percentage to set between 0.0 and 1.0
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setVolume(float volume){
        if(audioTrack != null){
            // API 21 and above use setVolume; older devices use setStereoVolume with the same gain
            // on both channels.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTrack.setVolume(volume);
            }else{
                audioTrack.setStereoVolume(volume, volume);
            }
        }
    }

    /**
     * Returns 0 when a track is open afterwards, whether new or reused, and -1 when the new track
     * fails to initialize.
     */
    public static int audioOpen(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Bytes per frame: stereo 16-bit gives 2 * 2 = 4, mono 8-bit gives 1; the minimum buffer
        // is then turned into frames by rounding up, so a 7001-byte minimum with 4-byte frames
        // gives (7001 + 3) / 4 = 1751 frames, a 7004-byte buffer.
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

        Logger.logVerbose("NativeEditor", "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        // Use at least the minimum buffer size the platform requires
        desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

        // An existing track is kept as it is; the new rate, format and buffer size are not applied
        // to it, and the method still returns 0.
        if (audioTrack == null) {
            // API 23 and above build the track with media and movie attributes; older devices use
            // the constructor with STREAM_MUSIC in streaming mode.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(audioFormat)
                                .setSampleRate(sampleRate)
                                .setChannelMask(channelConfig)
                                .build())
                        .setBufferSizeInBytes(desiredFrames * frameSize)
                        .build();
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        audioFormat,
                        desiredFrames * frameSize,
                        AudioTrack.MODE_STREAM);
            }

            // Instantiating AudioTrack can "succeed" without an exception and the track may still be invalid

            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Logger.logError("NativeEditor", "Failed during initialization of Audio Track");
                // Releasing and clearing the field lets the next audioOpen build a new track.
                audioTrack.release();
                audioTrack = null;
                return -1;
            }

            // Playback starts right away, so later writes stream straight to the output.
            audioTrack.play();
        }

        // Logs the track's actual channel count, format and rate, which can differ from the
        // request.
        Logger.logVerbose("NativeEditor", "SDL audio: got " + ((audioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((audioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (audioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        return 0;
    }

    /**
     * Loops until the whole array is written: a positive result moves the offset on, so 4096 bytes
     * written 1024 at a time take four passes; zero sleeps 1 ms and retries; a negative result
     * drops the rest of the buffer.
     */
    public static void audioWriteByteBuffer(byte[] buffer) {
        if (audioTrack != null) {
            for (int i = 0; i < buffer.length; ) {
                int result = audioTrack.write(buffer, i, buffer.length - i);
                if (result > 0) {
                    i += result;
                } else if (result == 0) {
                    try {
                        // An interrupt during the pause is swallowed and the loop simply retries
                        // the write.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // retry the write
                    }
                } else {
                    Logger.logVerbose("NativeEditor", "SDL audio: error return from write(byte)");
                    return;
                }
            }
        } else {
            Logger.logError("NativeEditor", "Attempted to make audio call with uninitialized audio!");
        }
    }

    /**
     * Same loop as the byte version, with offsets and counts measured in shorts instead of bytes.
     */
    public static void audioWriteShortBuffer(short[] buffer) {
        if (audioTrack != null) {
            for (int i = 0; i < buffer.length; ) {
                int result = audioTrack.write(buffer, i, buffer.length - i);
                if (result > 0) {
                    i += result;
                } else if (result == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // retry the write
                    }
                } else {
                    Logger.logVerbose("NativeEditor", "SDL audio: error return from write(short)");
                    return;
                }
            }
        } else {
            Logger.logError("NativeEditor", "Attempted to make audio call with uninitialized audio!");
        }
    }

    /**
     * Stops before releasing and clears the field so the next audioOpen builds a fresh track; does
     * nothing when no track is open.
     */
    public static void audioClose() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Recording counterpart of audioOpen, using input channel masks and the default audio source;
     * returns 0 on success or reuse and -1 when the new recorder fails to initialize.
     */
    public static int captureOpen(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

        Logger.logVerbose("NativeEditor", "SDL capture: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        // Use at least the minimum buffer size the platform requires
        desiredFrames = Math.max(desiredFrames, (AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

        if (audioRecord == null) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                    channelConfig, audioFormat, desiredFrames * frameSize);

            // As with AudioTrack, construction may succeed while the recorder is still invalid
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.logError("NativeEditor", "Failed during initialization of AudioRecord");
                audioRecord.release();
                audioRecord = null;
                return -1;
            }

            // Recording starts at once, so reads can return data as soon as this call returns.
            audioRecord.startRecording();
        }

        Logger.logVerbose("NativeEditor", "SDL capture: got " + ((audioRecord.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (audioRecord.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        return 0;
    }

    /**
     * Returns the count read by AudioRecord.read or its negative error code; on API 23 and above
     * isBlocking picks blocking or non-blocking mode, below that the flag is not used. captureOpen
     * must have succeeded first, since audioRecord is read directly.
     */
    public static int captureReadByteBuffer(byte[] buffer, boolean isBlocking) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = audioRecord.read(buffer, 0, buffer.length,
                    isBlocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING);
        } else {
            result = audioRecord.read(buffer, 0, buffer.length);
        }
        return result;
    }

    /**
     * Same as the byte version, with the buffer and count measured in shorts.
     */
    public static int captureReadShortBuffer(short[] buffer, boolean isBlocking) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = audioRecord.read(buffer, 0, buffer.length,
                    isBlocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING);
        } else {
            result = audioRecord.read(buffer, 0, buffer.length);
        }
        return result;
    }

    /**
     * Stops and releases the recorder, then clears the field so captureOpen can build a new one;
     * does nothing when none is open.
     */
    public static void captureClose() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Function to reset everything before quitting
     */
    public static void shutdown() {
        // Messengers and the scale listener are cleared first, so callbacks that arrive during
        // teardown are dropped.
        initMessenger = null;
        progressMessenger = null;
        videoStateMessenger = null;
        playStatusMessenger = null;
        scaleModeListener = null;

        // Pausing through updateState calls nativePause only if the state is not already PAUSED.
        requestedState = LifecycleState.PAUSED;
        updateState();

        // Now signal the SDL thread to quit
        quitRequested = true;
        // quitRequested is set before nativeQuit, so when the native thread ends, the listener
        // thread sees the exit was requested and skips stopSdlThread.
        nativeQuit();

        if (sdlThread != null) {
            try {
                // The listener thread itself joins the native thread, so this join waits until the
                // native main function has returned.
                sdlThread.join();
            } catch (Exception e) {
                Logger.logVerbose("NativeEditor", "Problem stopping thread: " + e);
            }
            sdlThread = null;

        }

        // resetState runs last, so the native setup calls and the field defaults are restored for
        // the next launch.
        resetState();
    }

    /**
     * True only once a resume has been applied; a resume still waiting on the three flags reads as
     * false.
     */
    public static boolean isResumed() {
        return (currentState == LifecycleState.RESUMED);
    }

    /**
     * Toggles the requested state between paused and resumed
     */
    public static void toggleState() {
        // Decides from currentState, not requestedState, so while a resume is pending on the
        // flags, a toggle requests RESUMED again.
        if (currentState == LifecycleState.RESUMED) {
            requestedState = LifecycleState.PAUSED;
        } else {
            requestedState = LifecycleState.RESUMED;
        }
        updateState();
    }

    /**
     * Requests the paused state and marks the app as not visible
     */
    public static void pause() {
        requestedState = LifecycleState.PAUSED;
        appVisible = false;
        updateState();
    }

    /**
     * Requests the resumed state and marks the app as visible
     */
    public static void resume() {
        requestedState = LifecycleState.RESUMED;
        appVisible = true;
        updateState();
    }

    /**
     * Applies the requested state to the native side, starting the native thread when first resumed
     */
    public static void updateState() {
        // Repeated pause or resume calls return here, so nativePause and nativeResume run once per
        // actual change.
        if (requestedState == currentState) {
            return;
        }
        // INIT needs no native call; only the state is recorded.
        if (requestedState == LifecycleState.INIT) {
            currentState = requestedState;
        } else if (requestedState == LifecycleState.PAUSED) {
            nativePause();
            currentState = requestedState;
        } else if (requestedState == LifecycleState.RESUMED) {
            // If any flag is false, the request stays pending with currentState unchanged; for
            // example, resume with audioReady false leaves currentState PAUSED until updateState
            // runs again with all three true.
            if (audioReady && sdlInitialized && appVisible) {
                // Start up the C app thread and enable resume
                if (sdlThread == null) {
                    final Thread thread = new Thread(new NativeRunner(launchArgs), "SDLThread");
                    // A second thread waits on the native thread so its end can be noticed without
                    // blocking the caller; it is the one stored in sdlThread.
                    thread.start();
                    // Start a Thread to join() with. This is used to check if the C app exits normally
                    sdlThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                thread.join();
                            } catch (Exception e) {
                            } finally {
                                // finally runs whether the join finished or was interrupted; when
                                // no quit was requested, stopSdlThread clears sdlThread so a later
                                // resume can start a new native thread.
                                if (!quitRequested) {
                                    stopSdlThread();
                                }
                            }
                        }
                    }, "SDLThreadListener");
                    sdlThread.start();
                }
                // Resume is sent after the thread start, so a first resume also unpauses the
                // native side.
                nativeResume();
                currentState = requestedState;
            }
        }
    }

    /**
     * Called from the listener thread, so the thread it interrupts is the one running this code;
     * the field is then set to null.
     */
    private static void stopSdlThread() {
        sdlThread.interrupt();
        sdlThread = null;
    }

    /* Native to Java functions */
    // is called from native library functions to pass back info of init
    public static void fromNativeInitialized(final String metadata) {
        // Without an init messenger, the metadata string is dropped.
        if (initMessenger != null) {
            Message msg = Message.obtain();
            Bundle msgBundle = new Bundle();
            msgBundle.putString(AppConfig.VIDEONATIVEINIT(), metadata);
            msg.setData(msgBundle);
            // A failed send is ignored, so native code never sees an exception from this callback.
            try {
                initMessenger.send(msg);
            } catch (Exception ignored) {
            }
        }
    }

    // is called from native library functions to pass back a display mode
    public static void fromNativeShowModeMode(final int mode) {
        // The mode is sent as an int under the play status key to playStatusMessenger.
        if (playStatusMessenger != null) {
            Message msg = Message.obtain();
            Bundle msgBundle = new Bundle();
            msgBundle.putInt(AppConfig.VIDEONATIVEPLAYSTATUS(), mode);
            msg.setData(msgBundle);
            try {
                playStatusMessenger.send(msg);
            } catch (Exception ignored) {
            }
        }
    }

    // is called from native library functions to update player progress
    public static void fromNativeVideoProgress(final double progress) {
        if (progressMessenger != null) {
            // Only progress above zero is forwarded; zero and negative values are dropped.
            if (progress > 0) {
                Message msg = Message.obtain();
                Bundle msgBundle = new Bundle();
                msgBundle.putDouble(AppConfig.VIDEONATIVEPROGRESS(), progress);
                msg.setData(msgBundle);
                try {
                    progressMessenger.send(msg);
                } catch (Exception ignored) {
                }
            }
        }
    }

    // is called from native library functions to update play status
    public static void fromNativeVideoState(final int videoState) {
        if (videoStateMessenger != null) {
            Message msg = Message.obtain();
            Bundle msgBundle = new Bundle();
            // The int becomes a boolean under the play status key: 0 sends true and any other
            // value, such as 1, sends false.
            msgBundle.putBoolean(AppConfig.VIDEONATIVEPLAYSTATUS(), (videoState == 0));
            msg.setData(msgBundle);
            try {
                videoStateMessenger.send(msg);
            } catch (Exception ignored) {
            }
        }
    }
}
