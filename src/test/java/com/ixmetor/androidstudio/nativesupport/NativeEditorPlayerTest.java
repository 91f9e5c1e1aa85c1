/*
 * Starts and stops NativeEditor's player thread through its static methods, in the order the
 * player screen uses, and checks what the thread reports back. Three messengers on the main looper
 * append the init string, progress values and play states to this test's lists. The tests poll
 * those lists through AppHost.waitFor. Because NativeEditor's state is static, every run begins
 * with resetState and ends with shutdown.
 */
package com.ixmetor.androidstudio.nativesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.ixmetor.androidstudio.PlayerTest;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SDL player thread as the player screen starts and ends it through NativeEditor. */
@RunWith(RobolectricTestRunner.class)
public class NativeEditorPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Handler callbacks append to these lists on the main looper, and the tests read their latest
     * entries; each test instance gets fresh lists.
     */
    private final List<String> init = new ArrayList<>();
    private final List<Double> progress = new ArrayList<>();
    private final List<Boolean> playing = new ArrayList<>();

    private File clip(String name, String... input) throws Exception {
        return PlayerTest.clip(tmp.getRoot(), name, input);
    }

    private static Messenger messenger(Handler.Callback callback) {
        return new Messenger(new Handler(Looper.getMainLooper(), callback));
    }

    /** onCreate, onResume, then the surface appears: the player thread starts. */
    private MediaData play(File media, MediaType type) {
        // The messengers are set before resume and the surface change so the first init message is
        // caught; audioReady is set by hand before updateState.
        NativeEditor.resetState();
        NativeEditor.setInitMessenger(messenger(m -> init.add(m.getData().getString(AppConfig.VIDEONATIVEINIT()))));
        NativeEditor.setProgressMessenger(messenger(m -> progress.add(m.getData().getDouble(AppConfig.VIDEONATIVEPROGRESS()))));
        NativeEditor.setVideoStateMessenger(messenger(m -> playing.add(m.getData().getBoolean(AppConfig.VIDEONATIVEPLAYSTATUS()))));
        NativeEditor.setLaunchArgs(new String[]{"-i", media.getPath()});
        NativeEditor.resume();
        NativeEditor.audioReady = true;
        NativeEditor.onNativeSurfaceChanged();
        NativeEditor.updateState();
        waitFor(() -> !init.isEmpty());
        MediaData data = new MediaData(media.getPath(), type);
        // Width, height and duration are checked by parsing the first init string into a
        // MediaData.
        data.setData(init.get(0));
        return data;
    }

    private void waitFor(BooleanSupplier done) {
        AppHost.waitFor(10000, done);
    }

    private static Thread playerThread() {
        // Returns the live thread named SDLThread, or null once it has ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SDLThread")) return t;
        return null;
    }

    private double lastProgress() {
        // Zero before any progress arrives, so a wait for progress above a threshold stays false
        // until the first report.
        return progress.isEmpty() ? 0 : progress.get(progress.size() - 1);
    }

    @Test
    public void videoPlaysSeeksAndQuits() throws Exception {
        File video = clip("clip.mp4", "testsrc=size=160x120:rate=25:duration=1", "-pix_fmt", "yuv420p");
        MediaData data = play(video, MediaType.VIDEO);
        assertEquals(160, data.vWidth);
        assertEquals(120, data.vHeight);
        // The clip lasts one second and duration is expected as 1e6 within 50000, so duration and
        // progress use a million units per second.
        assertEquals(1e6, data.duration, 50000);
        assertEquals(1, init.size());

        waitFor(() -> lastProgress() > 500000);
        assertTrue(playing.get(0));
        NativeEditor.nativePlayerSeek(2000);
        // With duration 1e6, the seek must bring progress back below 400000 but not under 200000,
        // between a fifth and two fifths of the clip.
        waitFor(() -> lastProgress() < 400000);
        assertTrue(lastProgress() >= 0.2 * data.duration);

        waitFor(() -> lastProgress() >= data.duration);
        // The sleep after the end shows that the thread stays alive on its own; shutdown must have
        // ended it by the time it returns.
        Thread.sleep(300);
        Thread player = playerThread();
        assertNotNull("the player keeps running at the end of the media", player);
        NativeEditor.shutdown();
        assertFalse(player.isAlive());
    }

    @Test
    public void audioOnlyGetsADisplaySize() throws Exception {
        File audio = clip("tone.m4a", "sine=duration=1");
        MediaData data = play(audio, MediaType.AUDIO);
        assertTrue(data.hasAudio && !data.hasVideo);
        // An audio-only file must still get a positive display width and height.
        assertTrue(data.vWidth > 0 && data.vHeight > 0);
        assertEquals(1e6, data.duration, 50000);
        NativeEditor.shutdown();
    }
}
