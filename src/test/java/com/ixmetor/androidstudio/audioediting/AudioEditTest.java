/*
 * Runs each single-audio option end to end on a 2 s 440 Hz tone that ffmpeg writes into a
 * temporary folder. optionList launches the app and opens the option list, choose taps a row by
 * its preference key, and editor follows the started intent to build the editor and waits until it
 * has loaded the file. The tests then set a range with seek-bar taps or marker drags and confirm
 * through action_done or a dialog's positive button. written waits for the job service and returns
 * the output files, which ffprobe and ffmpeg measure for length, loudness, frames and tags.
 */
package com.ixmetor.androidstudio.audioediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.customviews.MarkerView;
import com.ixmetor.androidstudio.customviews.WaveformView;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;
import com.ixmetor.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The single-audio options on a 2 s tone, from the option list as MediaEditLauncher opens it to
 * the file the queued job writes: the waveform editor for files MediaFile reads (mp3), the
 * player-based editor for the others (ogg).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every editor built by editor() is kept here so that closeEditors destroys it after the test.
     * A test that destroys one itself must remove it from this list first.
     */
    private final List<ActivityController<? extends Activity>> editors = new ArrayList<>();

    /**
     * Every media source reports 2000 ms, the length of the generated tone, with no preparation
     * delay.
     */
    @Before
    public void device() {
        // the device's media player stand-in: it opens any file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** The editors are closed as the system closes finished screens (the player's session ends). */
    @After
    public void closeEditors() {
        // Runs after every test, including one that failed partway, so no editor from one test
        // outlives it.
        for (ActivityController<? extends Activity> editor : editors)
            editor.destroy();
    }

    /** Runs a program of this machine (ffmpeg, ffprobe) to its end: its output, trimmed; it must exit with 0. */
    public static String run(String... command) throws Exception {
        // Standard error is merged into the output so ffmpeg's error lines reach the assertion
        // message. The output is read to its end before waitFor, so a full pipe cannot stall the
        // process.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test with the program's whole output as the message.
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    private static double duration(String path) throws Exception {
        // ffprobe prints only the format duration in seconds followed by a newline, which the trim
        // in run removes before parsing.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path));
    }

    /** The app started, a 2 s tone, and the option list MediaEditLauncher opens for it. */
    private Activity optionList(String name) throws Exception {
        AppHost.launch(true);
        File tone = new File(tmp.getRoot(), name);
        // A 440 Hz sine lasting 2 s. The container and codec follow from the file name's
        // extension, so tone.ogg and tone.mp3 decide which editor opens.
        run("ffmpeg", "-v", "error", "-nostdin", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                tone.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleAudioEditOptionActivity.class);
        intent.putExtra(AppConfig.VIDEOEDITFILE(), tone.getPath());
        // The option list receives the same two extras the browsers send: the path and the
        // metadata that MediaDataExtractor reads from the file.
        intent.putExtra(AppConfig.MEDIADATAJASON(), MediaDataExtractor.extractMetadata(tone.getPath()));
        return AppHost.open(intent);
    }

    /** Taps the option's row. */
    private static void choose(Activity options, int option) {
        ListView list = options.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by preference key against the option's string, not by position, so
            // the order of the list does not matter.
            if (options.getString(option).equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Selecting the row scrolls it into view; only then is it a child of the list, at
                // index i minus the first visible position. For example, row 9 with row 4 first is
                // child 5.
                list.setSelection(i);
                AppHost.idle();
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                AppHost.idle();
                return;
            }
        }
        // An option missing from the list fails here with its name, instead of later on a null
        // view.
        throw new AssertionError("no option " + options.getString(option));
    }

    private static void until(BooleanSupplier done) {
        AppHost.waitFor(20000, done);
    }

    /**
     * Presses the positive button of the newest dialog, then idles so the work that button posts
     * runs before the test goes on.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The files the last n jobs wrote, once the service has run them. */
    private static String[] written(int n) {
        // All queued jobs must finish within the 60000 limit; only then is the done list complete.
        assertTrue(AppHost.awaitServices(60000));
        List<TaskOptions> done = FFmpegJobQueue.getDoneTasks();
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            // Takes the last n finished tasks in their order. With 5 done and n = 2, that is
            // indexes 3 and 4, so a split's first part is paths[0].
            paths[i] = done.get(done.size() - n + i).outputFile;
            // Each output must exist and be non-empty; its path is the failure message.
            assertTrue(paths[i], new File(paths[i]).length() > 0);
        }
        return paths;
    }

    /** The editor an option opens on the tone, once it shows the file. */
    private <T extends Activity> T editor(String name, int option) throws Exception {
        choose(optionList(name), option);
        // The editor's class is read from the intent the option list started, so one helper covers
        // both editors.
        Intent intent = AppHost.nextStarted();
        // The cast is unchecked. If the caller's T differs from the started class, the failure is
        // a ClassCastException at the caller's assignment.
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        editors.add(controller);
        AppHost.idle();
        T editor = controller.get();
        if (editor instanceof AudioEditingActivity) {
            // The waveform editor is ready once its WaveformView reports itself initialized; the
            // other editor is ready once its bottom option panel has children.
            until(((WaveformView) editor.findViewById(R.id.waveform))::isInitialized);
        } else {
            ViewGroup panel = editor.findViewById(R.id.botOptions);
            until(() -> panel.getChildCount() > 0);
        }
        return editor;
    }

    private static void drag(View marker, float dx) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are relative to the marker view: press at x = 100, then move and release at
        // 100 + dx, 50 ms apart. A dx of -30 moves the marker 30 px left.
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
        AppHost.idle();
    }

    /** Seconds between the markers, and the whole length, as the waveform maps them. */
    private static double[] marks(Activity editor) {
        WaveformView wave = editor.findViewById(R.id.waveform);
        // All three values pass through the same pixelsToSeconds, so end minus start is the length
        // a trim must write, and the third value is the whole length.
        return new double[]{wave.pixelsToSeconds(wave.getStart()), wave.pixelsToSeconds(wave.getEnd()),
                wave.pixelsToSeconds(wave.getFrameCount())};
    }

    /** Taps the seek bar at a fraction of its length. */
    private static void seek(Activity editor, float fraction) {
        SeekBar bar = editor.findViewById(R.id.videoSeeker);
        // x lies on the track between the paddings. A width of 500 with 20 px padding on each side
        // gives 20 + 0.25 * 460 = 135 for a quarter.
        touch(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()),
                bar.getHeight() / 2f);
    }

    /** The range panel's start and end set at the play head, tapped to 25 % and 75 %. */
    private static void markQuarters(Activity editor) {
        // On the 2 s tone the marks land at 0.5 s and 1.5 s, a 1 s range that the trim, delete and
        // fade tests count on.
        seek(editor, 0.25f);
        editor.findViewById(R.id.startMarkerClick).performClick();
        seek(editor, 0.75f);
        editor.findViewById(R.id.endMarkerClick).performClick();
    }

    @Test
    public void playerTrimKeepsTheMarkedRange() throws Exception {
        AudioEditingSDLActivity editor = editor("tone.ogg", R.string.aeOptTrim);
        markQuarters(editor);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // Trim keeps 0.5 s to 1.5 s, so the output must be 1.0 s within 0.08 s.
        assertEquals(1.0, duration(written(1)[0]), 0.08);
    }

    @Test
    public void playerDeleteMiddleLeavesTheRest() throws Exception {
        AudioEditingSDLActivity editor = editor("tone.ogg", R.string.aeOptDelMid);
        markQuarters(editor);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // Deleting the 1 s middle leaves 2 - 1 = 1.0 s.
        assertEquals(1.0, duration(written(1)[0]), 0.08);
    }

    @Test
    public void playerSplitWritesTwoParts() throws Exception {
        AudioEditingSDLActivity editor = editor("tone.ogg", R.string.eoSplitAudio);
        seek(editor, 0.4f);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        String[] parts = written(2);
        // The play head at 40 % of 2 s splits at 0.8 s, leaving 1.2 s for the second part.
        assertEquals(0.8, duration(parts[0]), 0.08);
        assertEquals(1.2, duration(parts[1]), 0.08);
    }

    @Test
    public void playerFadeWritesTheWholeLength() throws Exception {
        AudioEditingSDLActivity editor = editor("tone.ogg", R.string.eoFade);
        markQuarters(editor);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // Fade asks for confirmation in a dialog before it queues the job, and its output keeps
        // the full 2 s.
        ok();
        assertEquals(2.0, duration(written(1)[0]), 0.08);
    }

    @Test
    public void waveformTrimKeepsTheMarkedRange() throws Exception {
        AudioEditingActivity editor = editor("tone.mp3", R.string.aeOptTrim);
        // The info line must start with the MP3 format and the 44100 Hz rate of the generated
        // tone.
        assertTrue(((TextView) editor.findViewById(R.id.info)).getText().toString().startsWith("MP3, 44100 Hz"));
        drag(editor.findViewById(R.id.endmarker), -30);
        double[] m = marks(editor);

        shadowOf(editor).clickMenuItem(R.id.action_done);
        // The written length must equal the marker span read just before confirming.
        assertEquals(m[1] - m[0], duration(written(1)[0]), 0.08);
    }

    /** The waveform editor closed as soon as it shows the file leaves nothing queued to run on it. */
    @Test
    public void closedWaveformEditorLeavesNothingQueued() throws Exception {
        editor("tone.mp3", R.string.aeOptTrim);
        // Removed from editors so closeEditors does not destroy it a second time. Pause, stop and
        // destroy follow the lifecycle order.
        editors.remove(0).pause().stop().destroy();
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // After one second of idling, the main looper must have nothing scheduled, so nothing the
        // editor posted is still waiting; Duration.ZERO means no task.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void waveformDeleteMiddleLeavesTheRest() throws Exception {
        AudioEditingActivity editor = editor("tone.mp3", R.string.aeOptDelMid);
        double[] m = marks(editor);

        shadowOf(editor).clickMenuItem(R.id.action_done);
        // With the markers left where they open, the output is the whole length minus the span
        // between them.
        assertEquals(m[2] - (m[1] - m[0]), duration(written(1)[0]), 0.08);
    }

    @Test
    public void waveformSplitWritesTwoParts() throws Exception {
        AudioEditingActivity editor = editor("tone.mp3", R.string.eoSplitAudio);
        drag(editor.findViewById(R.id.startmarker), 40);
        double[] m = marks(editor);

        shadowOf(editor).clickMenuItem(R.id.action_done);
        String[] parts = written(2);
        assertEquals(m[0], duration(parts[0]), 0.08);
        // The first part ends at the start marker, moved 40 px right. The two parts must add up to
        // the whole length, allowing 0.1 s because two measurements are summed.
        assertEquals(m[2], duration(parts[0]) + duration(parts[1]), 0.1);
    }

    @Test
    public void waveformFadeWritesTheWholeLength() throws Exception {
        AudioEditingActivity editor = editor("tone.mp3", R.string.eoFade);
        double[] m = marks(editor);

        shadowOf(editor).clickMenuItem(R.id.action_done);
        ok();
        // Fade in the waveform editor also keeps the whole length the waveform reports.
        assertEquals(m[2], duration(written(1)[0]), 0.08);
    }

    /** The loudest sample of a file, in dB. */
    public static double maxVolume(String path) throws Exception {
        // volumedetect writes its report to standard error, which run merges into the returned
        // text.
        String log = run("ffmpeg", "-nostdin", "-i", path, "-af", "volumedetect", "-f", "null", "-");
        // (?s) lets .* cross line breaks, so the whole log collapses to the number after
        // max_volume. If that line is missing, parseDouble throws on the unchanged log.
        return Double.parseDouble(log.replaceAll("(?s).*max_volume: (\\S+) dB.*", "$1"));
    }

    /**
     * A press and a release at the same point 50 ms apart, delivered straight to the view's touch
     * handling.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void volumeOptionWritesTheLouderFile() throws Exception {
        choose(optionList("tone.ogg"), R.string.eoIncreaseVolume);
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.cnpSelector);
        // the right of the dial is half a turn from its start on the left: 130 %
        touch(picker, picker.getWidth() - 2, picker.getHeight() / 2f);
        ok();
        String louder = written(1)[0];
        assertEquals(2.0, duration(louder), 0.08);
        // Scaling the amplitude by 130 % raises the peak by 20 * log10(1.3), about 2.28 dB over
        // the original tone, checked within 0.5 dB.
        assertEquals(20 * Math.log10(1.3), maxVolume(louder) - maxVolume(tmp.getRoot() + "/tone.ogg"), 0.5);
    }

    @Test
    public void earwaxOptionWritesAFile() throws Exception {
        choose(optionList("tone.ogg"), R.string.aeOptEarwax);
        // This option queues its job without a dialog, and the length stays 2 s.
        assertEquals(2.0, duration(written(1)[0]), 0.08);
    }

    @Test
    public void speedOptionTwiceHalvesTheLength() throws Exception {
        choose(optionList("tone.ogg"), R.string.eoChangeSpeed);
        // The NumberPicker that AppHost.find returns from the dialog's view tree is set to 2, and
        // the 2 s tone must come out at 1.0 s.
        AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(2);
        ok();
        assertEquals(1.0, duration(written(1)[0]), 0.08);
    }

    @Test
    public void waveVideoOptionWritesTheChosenSize() throws Exception {
        choose(optionList("tone.ogg"), R.string.aeOptWaveVideo);
        // Size row 3 and a frame rate of 10 are set directly on the dialog's views before
        // confirming; ffprobe must then report a 160x120 stream.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.vdoSize)).setSelection(3);
        ((NumberPicker) dialog.findViewById(R.id.frameRate)).setValue(10);
        ok();
        String video = written(1)[0];
        // 2 s at 10 frames a second
        assertEquals("160,120,20", run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=width,height,nb_frames", "-of", "csv=p=0", video));
        // The video's length is allowed 0.15 s, more than the audio checks allow.
        assertEquals(2.0, duration(video), 0.15);
    }

    @Test
    public void changeInfoWritesTheTag() throws Exception {
        choose(optionList("tone.mp3"), R.string.asOptChangeinfo);
        // Change info opens a tag screen instead of queuing a job, and that screen is built from
        // the intent the option list started.
        Activity tags = AppHost.open(AppHost.nextStarted());
        // titleBtn is tapped before the title field is filled, and the typed title is later read
        // back from the written file's tags.
        tags.findViewById(R.id.titleBtn).performClick();
        ((EditText) tags.findViewById(R.id.titleTxt)).setText("Tone");
        shadowOf(tags).clickMenuItem(R.id.action_done);
        String tagged = written(1)[0];
        // The tagged copy is written under the AUDIO storage path, not beside the source.
        assertTrue(tagged.startsWith(StoragePath.AUDIO.getPath()));
        assertEquals("Tone", run("ffprobe", "-v", "error", "-show_entries", "format_tags=title", "-of",
                "csv=p=0", tagged));
    }
}
