/*
 * Checks the app's own media probing and its in-process ffmpeg runner on files that the host's
 * ffmpeg writes into a temporary folder. measure turns MediaDataExtractor.extractMetadata output
 * into a MediaData, and other tests reuse it. Recorder collects the exit codes and progress times
 * that FFmpegController.runFFmpeg delivers. It can also cancel the run from a second thread once
 * progress has started.
 */
package com.ixmetor.androidstudio.nativesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmetor.androidstudio.callbacks.ItemChangeListener;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.enums.MediaType;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File make(String name, String... args) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // "-nostdin" keeps ffmpeg from reading the console; the output path is always appended
        // last, and the fresh temporary folder means no file needs overwriting.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /** The file as the app's extractMetadata measures it. */
    public static MediaData measure(File file) {
        // The type starts as NONE; the asserts below require setData to set it from the streams it
        // finds.
        MediaData md = new MediaData(file.getPath(), MediaType.NONE);
        md.setData(MediaDataExtractor.extractMetadata(file.getPath()));
        return md;
    }

    @Test
    public void extractMetadataMeasuresVideoAndAudio() throws Exception {
        File video = make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
        MediaData md = measure(video);
        assertTrue(md.hasVideo);
        assertTrue(md.hasAudio);
        assertEquals(MediaType.VIDEO, md.type);
        assertEquals(2e6, md.duration, 1e5);
        assertEquals(160, md.vWidth);
        assertEquals(120, md.vHeight);
        assertEquals(25f, md.frameRate, 0.01f);
        // 160x120 reduces to 4/3 by their common factor 40.
        assertEquals("4/3", md.dar);

        MediaData audio = measure(make("tone.mp3", "-f", "lavfi", "-i", "sine=duration=1"));
        assertTrue(audio.hasAudio);
        assertFalse(audio.hasVideo);
        assertEquals(MediaType.AUDIO, audio.type);
        assertEquals(1e6, audio.duration, 1e5);
        // A file with no video stream keeps width 0 and a sample aspect ratio of 1.
        assertEquals(0, audio.vWidth);
        assertEquals(1f, audio.sarValue, 0f);
    }

    @Test
    public void extractMetadataOfNonMediaLeavesNoStreams() throws Exception {
        File text = tmp.newFile("notes.mp4");
        // A text file with a media extension must yield neither stream; only the two flags are
        // checked.
        java.nio.file.Files.write(text.toPath(), "not a video".getBytes());
        MediaData md = measure(text);
        assertFalse(md.hasVideo);
        assertFalse(md.hasAudio);
    }

    /** Records the callbacks one run gives; cancels the run once progress arrives if asked. */
    private static class Recorder implements ItemChangeListener {
        final List<Integer> exits = new ArrayList<>();
        /**
         * Stays -1 until the first progress message arrives.
         */
        long lastTime = -1;
        final boolean cancel;
        Thread canceller;

        Recorder(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public void onLogMessage(String message) {
        }

        @Override
        public void onExit(int exitCode) {
            exits.add(exitCode);
        }

        @Override
        public void onProgress(String message) {
            try {
                // Each progress message is JSON with a long "time"; a message that does not parse
                // fails the test with the message as its text.
                lastTime = new JSONObject(message).getLong("time");
            } catch (Exception e) {
                throw new AssertionError(message, e);
            }
            // Only the first positive time starts a canceller, which is kept so the test can join
            // it before checking the exit code.
            if (cancel && lastTime > 0 && canceller == null) {
                canceller = new Thread(FFmpegController::cancel);
                canceller.start();
            }
        }
    }

    @Test
    public void runFFmpegWritesOutputAndReportsExitZero() throws Exception {
        File clip = make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=1", "-c:v", "mpeg4");
        File out = new File(tmp.getRoot(), "out.mp4");
        Recorder rec = new Recorder(false);
        // The argument list starts with "ffmpeg" as the program name, as on a command line.
        FFmpegController.runFFmpeg(Arrays.asList("ffmpeg", "-i", clip.getPath(), "-vf", "hflip", "-vcodec", "mpeg4",
                out.getPath()), rec, RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(0), rec.exits);
        // For the one-second clip, the last progress time and the output's measured duration must
        // both be 1e6 within 1e5.
        assertEquals(1e6, rec.lastTime, 1e5);
        assertEquals(1e6, measure(out).duration, 1e5);
    }

    @Test
    public void cancelStopsRunAndReportsNine() throws Exception {
        File out = new File(tmp.getRoot(), "long.mp4");
        Recorder rec = new Recorder(true);
        // "-re" reads the 20 s source at its own rate, so the run would take about twenty seconds
        // unless cancelled.
        FFmpegController.runFFmpeg(Arrays.asList("ffmpeg", "-re", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25:duration=20", "-vcodec", "mpeg4", out.getPath()), rec,
                RuntimeEnvironment.getApplication());
        rec.canceller.join();
        // A cancelled run must report exit code 9 exactly once, with its last time before 10e6,
        // the middle of the source.
        assertEquals(Arrays.asList(9), rec.exits);
        assertTrue(rec.lastTime < 10e6);
    }
}
