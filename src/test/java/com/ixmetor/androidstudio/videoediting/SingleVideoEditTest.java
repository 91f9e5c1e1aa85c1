/*
 * Runs each option of the single-video options screen under Robolectric against real media: a test
 * makes a short clip with the ffmpeg command-line tool, opens the options screen for it through
 * AppHost, taps one option by its title, and works the dialog or editor screen that follows. It
 * then runs the started services until the queued jobs finish and checks the files they wrote with
 * ffprobe, measure and seconds. Editor controllers and written files are collected as the test
 * goes, and cleanUp destroys and deletes them. cleanUp also clears the queue's done list, so that
 * outputs(n) counts back only over the current test's jobs.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.ixmetor.androidstudio.EffectsTest;
import com.ixmetor.androidstudio.MetaDataEditorActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.customviews.CircularNumberPicker;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;
import com.ixmetor.androidstudio.util.FileNames;
import com.ixmetor.androidstudio.audioediting.AudioEditTest;
import com.ixmetor.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static com.ixmetor.androidstudio.EffectsTest.seconds;
import static com.ixmetor.androidstudio.filebrowsers.FileBrowsersTest.position;
import static com.ixmetor.androidstudio.nativesupport.NativeMediaTest.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each option of the single-video list, from the options screen VideoEditLauncher opens
 * for a picked clip, queues its job, and the service writes the file.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleVideoEditTest {

    /** A 2 s 160x120 clip (a tone when audio) in the folder Clips, key frames every 0.2 s. */
    private static File clip(String name, boolean audio, String... extra) throws Exception {
        // The clip goes under external storage in Clips, the folder cleanUp deletes after every
        // test; mkdirs creates it on first use.
        File out = new File(Environment.getExternalStorageDirectory(), "Clips/" + name);
        out.getParentFile().mkdirs();
        // -y overwrites an earlier clip of the same name; testsrc at 25 frames per second gives 50
        // frames over the 2 s set below.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25"));
        // A second lavfi input adds a sine tone as AAC; without it the clip has no audio stream at
        // all, which the no-audio toast test needs.
        if (audio) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine", "-c:a", "aac"));
        // The extras go after the inputs, so they act as output options such as -metadata, -vf or
        // -af.
        cmd.addAll(Arrays.asList(extra));
        // -g 5 at 25 fps puts a key frame every 5 frames, that is every 0.2 s; -t 2 is what ends
        // the output, since both lavfi sources are endless.
        cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-g", "5", "-t", "2", out.getPath()));
        // inheritIO sends ffmpeg's errors to the test console, and a nonzero exit fails the test
        // before any screen opens.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /** The app started, then the options screen built from the intent VideoEditLauncher sends. */
    private static Activity options(File clip) {
        // Storage is granted so start-up reaches its next screen; the returned screen itself is
        // not used.
        AppHost.launch(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleVideoEditOptionActivity.class);
        // The path and the metadata extracted from the same clip travel as extras, which is all
        // the options screen is given.
        intent.putExtra(AppConfig.VIDEOEDITFILE(), clip.getPath());
        intent.putExtra(AppConfig.MEDIADATAJASON(), MediaDataExtractor.extractMetadata(clip.getPath()));
        return AppHost.open(intent);
    }

    private static void choose(Activity options, int title) {
        // The options are Preference rows. Each row is matched by its title text against the
        // string resource, so with two equal titles the first one wins.
        ListView list = options.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (options.getString(title).equals(((Preference) list.getItemAtPosition(i)).getTitle().toString())) {
                // getView builds a fresh row for the click, and performItemClick calls the list's
                // item listener as a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                // idle runs started services and posted work, so the option's dialog, toast or
                // next screen already exists on return.
                AppHost.idle();
                return;
            }
        }
        // No row carries that title: the test fails, naming the text it looked for.
        throw new AssertionError(options.getString(title));
    }

    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * editors.
     */
    private final List<ActivityController<SingleVideoEditActivity>> editors = new ArrayList<>();

    /** The option's editor screen, once the player has reported the clip and the panel is in. */
    private Activity editor(File clip, int title) {
        Activity options = options(clip);
        choose(options, title);
        // nextStarted waits up to 20 s for the intent the option started; building the editor from
        // it hands over the extras the options screen set.
        ActivityController<SingleVideoEditActivity> controller =
                Robolectric.buildActivity(SingleVideoEditActivity.class, AppHost.nextStarted()).setup();
        editors.add(controller);
        Activity editor = controller.get();
        // The editor is not returned until botOptions has at least one child, so markers and done
        // act on a filled panel.
        waitFor(() -> ((ViewGroup) editor.findViewById(R.id.botOptions)).getChildCount() > 0);
        return editor;
    }

    /**
     * Static because the static outputs adds to it; cleanUp empties it after deleting.
     */
    private static final List<File> written = new ArrayList<>();

    /**
     * As on a device, the editor screens are destroyed, which ends their player thread; the clips,
     * the files the jobs wrote and the finished jobs are removed, so later tests find the folders
     * and the queue as they were.
     */
    @After
    public void cleanUp() {
        for (ActivityController<SingleVideoEditActivity> controller : editors) controller.pause().stop().destroy();
        // Clips is added last, so the clips go with their folder; deleteRecursive also removes
        // directory outputs such as the PNG sequence with their contents.
        written.add(new File(Environment.getExternalStorageDirectory(), "Clips"));
        for (File file : written) FileNames.deleteRecursive(file);
        written.clear();
        // Only the done list is cleared here, so the pending queue is expected to be empty after
        // each test's outputs call.
        FFmpegJobQueue.getDoneTasks().clear();
    }

    /** Moves the play head to each marker's place (in 1/10000 of the clip) and sets it there. */
    private static void range(Activity editor, int start, int end) {
        // On the 2 s clip, 5000 is 1.0 s and 2500 is 0.5 s.
        SeekBar bar = editor.findViewById(R.id.videoSeeker);
        bar.setProgress(start);
        // Each marker takes the progress current at its click, so the progress has to be set again
        // before the end marker.
        editor.findViewById(R.id.startMarkerClick).performClick();
        bar.setProgress(end);
        editor.findViewById(R.id.endMarkerClick).performClick();
    }

    private static void done(Activity editor) {
        // clickMenuItem calls the screen's menu handler for action_done; idle then lets it queue
        // the job or show its dialog.
        shadowOf(editor).clickMenuItem(R.id.action_done);
        AppHost.idle();
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the dialog's OK and runs the main looper. */
    static void ok(AlertDialog dialog) {
        // The positive button's listener runs on click, and idle then runs whatever the listener
        // posted or started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Runs the queued jobs; the files of the last n finished ones, each written. */
    private static List<File> outputs(int n) {
        // Waits up to 120 s for every started service to stop itself; the test fails if one still
        // runs.
        assertTrue(AppHost.awaitServices(120000));
        List<TaskOptions> done = FFmpegJobQueue.getDoneTasks();
        List<File> files = new ArrayList<>();
        // Takes the last n entries of the done list, e.g. both parts of a split with n = 2; an n
        // above the list's size makes subList throw.
        for (TaskOptions task : done.subList(done.size() - n, done.size())) {
            File file = new File(task.outputFile);
            // A directory output passes by existing, while a plain file must be non-empty; the
            // message names the path.
            assertTrue(file.getPath(), file.exists() && (file.isDirectory() || file.length() > 0));
            files.add(file);
            written.add(file);
        }
        return files;
    }

    private static File output() {
        return outputs(1).get(0);
    }

    private static void waitFor(BooleanSupplier done) {
        // Every screen wait in this class allows 20 s.
        AppHost.waitFor(20000, done);
    }

    @Test
    public void changeInfoWritesTheNewTitle() throws Exception {
        Activity options = options(clip("a.mp4", true, "-metadata", "title=Old"));
        choose(options, R.string.asOptChangeinfo);
        // The option starts the metadata editor, which is built here from that intent.
        Activity info = AppHost.open(AppHost.nextStarted());
        assertTrue(info instanceof MetaDataEditorActivity);
        EditText title = info.findViewById(R.id.titleTxt);
        // The title field is filled after the screen opens, so the test waits until it shows the
        // clip's Old.
        waitFor(() -> title.getText().toString().equals("Old"));
        title.setText("New title");
        done(info);
        // nw=1:nk=1 drops the section wrapper and the key, so the first output line is the bare
        // title.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags=title",
                "-of", "default=nw=1:nk=1", output().getPath()).start();
        assertEquals("New title", new Scanner(probe.getInputStream()).nextLine());
    }

    @Test
    public void compressWritesAFile() throws Exception {
        choose(options(clip("a.mp4", true)), R.string.eoCompress);
        AlertDialog dialog = dialog();
        SeekBar quality = dialog.findViewById(R.id.quality);
        // Half of the bar's maximum, whatever that maximum is.
        quality.setProgress(quality.getMax() / 2);
        ok(dialog);
        assertTrue(measure(output()).hasVideo);
    }

    @Test
    public void volumeWritesAFile() throws Exception {
        choose(options(clip("a.mp4", true)), R.string.eoIncreaseVolume);
        AlertDialog dialog = dialog();
        ((CircularNumberPicker) dialog.findViewById(R.id.cnpSelector)).setStartProgress(200);
        ok(dialog);
        assertTrue(measure(output()).hasAudio);
    }

    @Test
    public void sourceWithoutAudioGetsTheNoAudioToast() throws Exception {
        Activity options = options(clip("silent.mp4", false));
        // The clip has no audio stream, so the option shows containNoAudio instead of opening an
        // editor.
        choose(options, R.string.eoExtractAudio);
        assertEquals(options.getString(R.string.containNoAudio), ShadowToast.getTextOfLatestToast());
        // Nothing was started after the options screen, so no editor screen was opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void extractAudioWritesAnAudioOnlyFile() throws Exception {
        // No range is needed: done is pressed as soon as the panel is in.
        done(editor(clip("a.mp4", true), R.string.eoExtractAudio));
        MediaData out = measure(output());
        assertTrue(out.hasAudio);
        assertFalse(out.hasVideo);
    }

    @Test
    public void extractVideoWritesAVideoOnlyFile() throws Exception {
        done(editor(clip("a.mp4", true), R.string.eoExtractVideo));
        MediaData out = measure(output());
        assertTrue(out.hasVideo);
        assertFalse(out.hasAudio);
    }

    @Test
    public void pngSequenceWritesImages() throws Exception {
        Activity editor = editor(clip("a.mp4", true), R.string.eoPngSequence);
        // 0 to 5000 is the first 1.0 s; at 25 fps that is 25 frames, hence 25 images.
        range(editor, 0, 5000);
        done(editor);
        String[] images = output().list();
        assertEquals(25, images.length);
        assertTrue(images[0].endsWith(".png"));
    }

    @Test
    public void deleteMiddleShortensTheClip() throws Exception {
        Activity editor = editor(clip("a.mp4", true), R.string.aeOptDelMid);
        // 2500 to 7500 removes 0.5 s to 1.5 s, leaving 2.0 − 1.0 = 1.0 s within 0.15.
        range(editor, 2500, 7500);
        done(editor);
        assertEquals(1.0, seconds(output()), 0.15);
    }

    @Test
    public void splitGivesTwoPartsOfTheWholeLength() throws Exception {
        Activity editor = editor(clip("a.mp4", true), R.string.eoSplitVideo);
        ((SeekBar) editor.findViewById(R.id.videoSeeker)).setProgress(3000);
        done(editor);
        List<File> parts = outputs(2);
        assertEquals(0.6, seconds(parts.get(0)), 0.15);
        assertEquals(2.0, seconds(parts.get(0)) + seconds(parts.get(1)), 0.15);
    }

    @Test
    public void splitAtTheStartIsRefused() throws Exception {
        Activity editor = editor(clip("a.mp4", true), R.string.eoSplitVideo);
        ((SeekBar) editor.findViewById(R.id.videoSeeker)).setProgress(0);
        done(editor);
        assertEquals(editor.getString(R.string.splitPointNotSet), ShadowToast.getTextOfLatestToast());
        // A refused split keeps the editor open and queues no task.
        assertFalse(editor.isFinishing());
        assertTrue(FFmpegJobQueue.getTasks().isEmpty());
    }

    @Test
    public void trimKeepsTheChosenLength() throws Exception {
        Activity editor = editor(clip("a.mp4", true), R.string.eoTrimVideo);
        // 2000 to 7000 keeps 0.4 s to 1.4 s, which is 1.0 s.
        range(editor, 2000, 7000);
        done(editor);
        assertEquals(1.0, seconds(output()), 0.15);
    }

    @Test
    public void doubleSpeedHalvesTheLength() throws Exception {
        Activity editor = editor(clip("a.mp4", true), R.string.eoChangeSpeed);
        // For this option done shows a dialog, and the job is queued only on its OK.
        done(editor);
        AlertDialog dialog = dialog();
        // The NumberPicker is searched in the dialog's view tree; with 2 set, the output is
        // expected at half the clip's 2 s.
        AppHost.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(2);
        ok(dialog);
        assertEquals(1.0, seconds(output()), 0.15);
    }

    /**
     * The picked clip (red, silent) is laid over the area its box shows where it first appears;
     * the audio choice cancelled once is not the one OK keeps: the clip's own tone is heard.
     */
    @Test
    public void overlayWritesOneFile() throws Exception {
        // b.mp4 is made before the editor opens, so the browser lists it in Clips beside a.mp4.
        clip("b.mp4", true, "-vf", "lutrgb=r=255:g=0:b=0", "-af", "volume=0");
        Activity editor = editor(clip("a.mp4", true), R.string.opOverlay);
        editor.findViewById(R.id.videoPickerButton).performClick();
        // The picker's intent is kept, because receiveResult needs it to match the editor's
        // request.
        Intent pick = AppHost.nextStarted();
        FileBrowserBaseActivity browser = AppHost.open(pick);
        // Each tap waits for the name to appear in the grid: internal storage, then Clips, then
        // the clip.
        tap(browser, browser.getString(R.string.intstorage));
        tap(browser, "Clips");
        tap(browser, "b.mp4");
        waitFor(browser::isFinishing);
        // The browser's result code and intent are delivered to the editor's onActivityResult for
        // the request that pick started.
        shadowOf(editor).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        // the wait dialog stays until the picked clip's preview is loaded
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        View box = editor.findViewById(R.id.blurAreaSelector);
        // Drawing onto an offscreen bitmap of the box's size runs its draw code at its laid-out
        // size before done.
        box.draw(new Canvas(Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888)));
        done(editor);
        ListView audioChoices = dialog().getListView();
        // Item 2 is picked in the first choice dialog, which is then cancelled, so that choice
        // must not reach the job.
        audioChoices.performItemClick(audioChoices.getChildAt(2), 2, 2); // the overlay clip's audio only
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        done(editor);
        // The second done shows the choices again, and OK takes whatever that dialog holds.
        ok(dialog());
        File out = output();
        assertEquals(2.0, seconds(out), 0.15);
        double loudest = AudioEditTest.maxVolume(out.getPath());
        // Only a.mp4 carries a tone, since b.mp4 was made with volume=0, so a peak above −30 dB
        // shows the main clip's audio is in the output.
        assertTrue("max_volume " + loudest, loudest > -30);
        // the box's 150 view pixels in the clip's pixels
        int shown = 150 * 160 / box.getWidth();
        // Two points on the diagonal, 4 pixels inside the overlay's corner and 4 pixels outside
        // it.
        for (int xy : new int[]{shown - 4, shown + 4}) {
            byte[] rgb = EffectsTest.pixel(out, "0", "1:1:" + xy + ":" + xy + ":exact=1");
            // Bytes are masked with 0xff to read them as 0–255; red means R over 200 with G and B
            // under 60.
            boolean red = (rgb[0] & 0xff) > 200 && (rgb[1] & 0xff) < 60 && (rgb[2] & 0xff) < 60;
            // With shown = 80, (76,76) must be red and (84,84) must not.
            assertEquals("(" + xy + "," + xy + ")", xy < shown, red);
        }
    }

    private static void tap(FileBrowserBaseActivity browser, String name) {
        GridView grid = browser.gridView;
        // The listing appears after the screen opens, so the test waits up to 20 s for the name
        // before clicking.
        waitFor(() -> position(grid, name) >= 0);
        int position = position(grid, name);
        // The position also serves as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AppHost.idle();
    }

    @Test
    public void kaleidoscopeWritesASquareFile() throws Exception {
        // Choosing this option queues its job with no dialog or editor in between.
        choose(options(clip("a.mp4", true)), R.string.eoKaleidoscopeEffect);
        MediaData out = measure(output());
        // The 160x120 input is expected to come out as 240x240.
        assertEquals(240, out.vWidth);
        assertEquals(240, out.vHeight);
    }

    @Test
    public void reverseKeepsTheLength() throws Exception {
        choose(options(clip("a.mp4", true)), R.string.moReverseVideo);
        // This option asks for confirmation before it queues the job; the reversed clip keeps the
        // full 2 s.
        ok(dialog());
        assertEquals(2.0, seconds(output()), 0.15);
    }
}
