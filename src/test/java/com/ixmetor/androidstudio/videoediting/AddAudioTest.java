/*
 * Robolectric tests that drive the add-audio screen from start to finish. ffmpeg makes a silent 2
 * s clip and short lavfi tones in device storage. The clip's options screen is opened and its
 * add-audio entry clicked, and each tone is picked through the file picker, whose result is handed
 * back by hand. Done then queues an FFmpeg job, and its output is measured with ffprobe and
 * silencedetect. The helpers must run in order (addAudioScreen, then addAudio any number of times,
 * then done), because done reads the newest entry of FFmpegJobQueue's finished tasks.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.AudioVideoFileSelectActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.customviews.CircularNumberPicker;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;
import com.ixmetor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.ixmetor.androidstudio.audioediting.AudioEditTest.run;
import static com.ixmetor.androidstudio.filebrowsers.FileBrowsersTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Single-video options -> add audio: tones picked, placed in time and ordered, then the
 * video written with them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAudioTest {

    /** A file in the device storage made by ffmpeg from a lavfi source, `seconds` long. */
    private static File make(String path, String source, int seconds, String... codec) throws Exception {
        // The file goes under external storage so that the in-app picker can reach it by browsing
        // storage and then the folder part of `path`.
        File out = new File(Environment.getExternalStorageDirectory(), path);
        out.getParentFile().mkdirs();
        // -v error limits the log to errors, -nostdin stops ffmpeg waiting on the console, and -y
        // overwrites a file left by an earlier test. For example, make("Music/tone.mp3", "sine",
        // 1) runs ffmpeg ... -i sine -t 1 <storage>/Music/tone.mp3, and the codec follows from the
        // extension because none is given.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin", "-y", "-f", "lavfi", "-i", source));
        cmd.addAll(Arrays.asList(codec));
        // The codec arguments sit between the input and the duration, so they apply to the output;
        // `seconds` is concatenated onto an empty string to build the -t value.
        cmd.addAll(Arrays.asList("-t", "" + seconds, out.getPath()));
        run(cmd.toArray(new String[0]));
        return out;
    }

    /**
     * Every wait in this class is bounded by the same 20 s limit.
     */
    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(20000, condition);
    }

    /** The options screen of a 2 s silent clip (built from VideoEditLauncher's intent), "add audio" chosen. */
    private static AddAudioActivity addAudioScreen() throws Exception {
        // A 25 fps mpeg4 test pattern with no audio stream, so any audio in the written video can
        // only come from the tones added later.
        File clip = make("Clips/silent.mp4", "testsrc=size=160x120:rate=25", 2, "-c:v", "mpeg4");
        AppHost.launch(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleVideoEditOptionActivity.class);
        intent.putExtra(AppConfig.VIDEOEDITFILE(), clip.getPath());
        // The metadata is extracted up front and passed as JSON next to the path, under the extra
        // key names as they stand in AppConfig.
        intent.putExtra(AppConfig.MEDIADATAJASON(), MediaDataExtractor.extractMetadata(clip.getPath()));
        Activity options = AppHost.open(intent);
        ListView list = options.findViewById(android.R.id.list);
        // The add-audio entry is found by its title, not its index, so reordering the preferences
        // does not break the click; if no title matches, nothing is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (options.getString(R.string.opAddAudio).equals(((Preference) list.getItemAtPosition(i)).getTitle().toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        // The item click starts the add-audio activity through an intent; nextStarted takes that
        // intent and open creates the activity from it.
        return AppHost.open(AppHost.nextStarted());
    }

    private static void tap(GridView grid, String name) {
        // A negative position means the name is absent, so callers wait until it is non-negative
        // before tapping.
        int i = position(grid, name);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        AppHost.idle();
    }

    /** "+": the audio picker (it opens where it was last), Music/name chosen; the result handed back. */
    private static void addAudio(AddAudioActivity screen, String name) {
        // The row count is taken before the pick so the last wait can detect exactly one new row.
        int count = ((ListView) screen.findViewById(R.id.sortableList)).getCount();
        screen.findViewById(R.id.addAudioClick).performClick();
        Intent pick = AppHost.nextStarted();
        AudioVideoFileSelectActivity picker = AppHost.open(pick);
        String storage = picker.getString(R.string.intstorage);
        // The picker reopens where it was last, so either the file is already listed or the
        // storage root is shown. In twoAudioFilesPlayInListOrder, the first call browses storage
        // and then Music, and the second finds tone.mp3 at once.
        waitFor(() -> position(picker.gridView, name) >= 0 || position(picker.gridView, storage) >= 0);
        if (position(picker.gridView, name) < 0) {
            tap(picker.gridView, storage);
            waitFor(() -> position(picker.gridView, "Music") >= 0);
            tap(picker.gridView, "Music");
            waitFor(() -> position(picker.gridView, name) >= 0);
        }
        tap(picker.gridView, name);
        assertTrue(shadowOf(picker).clickMenuItem(R.id.action_done));
        // The picker's result code and intent are delivered to the screen as the reply to the same
        // pick intent, which is how the screen adds its row.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> ((ListView) screen.findViewById(R.id.sortableList)).getCount() == count + 1);
    }

    /** Done: the job queued and run; the video written. */
    private static File done(AddAudioActivity screen) {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_done));
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.awaitServices(60000));
        // The newest finished task is taken, since the done list can already hold jobs from
        // earlier calls.
        return new File(FFmpegJobQueue.getDoneTasks().get(FFmpegJobQueue.getDoneTasks().size() - 1).outputFile);
    }

    private static double audioSeconds(File video) throws Exception {
        // ffprobe prints only the duration of the first audio stream, as bare text that
        // parseDouble reads.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=duration", "-of", "csv=p=0", video.getPath()));
    }

    /** Where the sound begins: the end of a silence at the start of the audio, else 0. */
    private static double soundStart(File video) throws Exception {
        String log = run("ffmpeg", "-nostdin", "-i", video.getPath(), "-af", "silencedetect=d=0.2", "-f", "null", "-");
        // The lazy [\s\S]*? pairs the first silence_start with the nearest silence_end after it,
        // even across log lines.
        Matcher m = Pattern.compile("silence_start: (\\S+)[\\s\\S]*?silence_end: (\\S+)").matcher(log);
        // Only a silence starting within 0.05 s counts as leading. silence_start: 0 then
        // silence_end: 0.5 gives 0.5; a silence starting at 1.0 gives 0; with no match the result
        // is 0.
        return m.find() && Double.parseDouble(m.group(1)) < 0.05 ? Double.parseDouble(m.group(2)) : 0;
    }

    /** The first row's volume set to 0 % in its dialog, then back to 100 % (this screen and the create-video one). */
    static void volumeToZeroAndBack(ListView list) {
        // Two passes through the same dialog, first to 0 and then to 100, so the row ends at full
        // volume after having been set to mute.
        for (int volume : new int[]{0, 100}) {
            list.getChildAt(0).findViewById(R.id.click_volume).performClick();
            AppHost.idle();
            // The latest dialog is the one this click just opened; the positive button below
            // applies the value set on its picker.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((CircularNumberPicker) dialog.findViewById(R.id.cnpSelector)).setStartProgress(volume);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
    }

    @Test
    public void aToneGivesTheSilentClipAnAudioTrack() throws Exception {
        // A 1 s tone on the 2 s clip should give an audio track about 1.0 s long that sounds from
        // time 0.
        make("Music/tone.mp3", "sine", 1);
        AddAudioActivity screen = addAudioScreen();
        addAudio(screen, "tone.mp3");

        File video = done(screen);
        assertEquals(1.0, audioSeconds(video), 0.1);
        assertEquals(0.0, soundStart(video), 0.05);
    }

    /**
     * A tone whose name has a backslash (the picker renames ' : , ; [ ] %), its volume set to 0 %
     * and back to 100 %: it is heard from the start.
     */
    @Test
    public void aBackslashedNameAtItsOriginalVolumeIsHeard() throws Exception {
        // In Java source the name is a\b.mp3 on disk, with one backslash.
        make("Music/a\\b.mp3", "sine", 1);
        AddAudioActivity screen = addAudioScreen();
        addAudio(screen, "a\\b.mp3");
        volumeToZeroAndBack(screen.findViewById(R.id.sortableList));

        File video = done(screen);
        assertEquals(1.0, audioSeconds(video), 0.1);
        assertEquals(0.0, soundStart(video), 0.05);
    }

    @Test
    public void doneWithNoAudioAsksForOne() throws Exception {
        AddAudioActivity screen = addAudioScreen();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_done));

        assertEquals(screen.getString(R.string.pleaseSelectAudio), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // getTasks is null when nothing was ever queued; either null or an empty list means no
        // job.
        assertTrue(FFmpegJobQueue.getTasks() == null || FFmpegJobQueue.getTasks().isEmpty());
    }

    @Test
    public void aStartTimePickedOnTheClipDelaysTheAudio() throws Exception {
        make("Music/tone.mp3", "sine", 1);
        AddAudioActivity screen = addAudioScreen();
        addAudio(screen, "tone.mp3");
        // Clicking the start-time label opens SingleVideoEditActivity as a picker for the moment
        // the audio begins.
        screen.findViewById(R.id.AudioStTimStr).performClick();
        Intent pick = AppHost.nextStarted();
        // The picker is built through a controller, not AppHost.open, so its lifecycle can be
        // ended by hand after Done.
        ActivityController<SingleVideoEditActivity> controller = Robolectric.buildActivity(SingleVideoEditActivity.class, pick).setup();
        SingleVideoEditActivity picker = controller.get();
        // Child views in botOptions mark the picker as set up; moving the seek bar before then
        // could be lost.
        waitFor(() -> ((ViewGroup) picker.findViewById(R.id.botOptions)).getChildCount() > 0);
        ((SeekBar) picker.findViewById(R.id.videoSeeker)).setProgress(2500);
        shadowOf(picker).clickMenuItem(R.id.action_done);
        AppHost.idle();
        assertTrue(picker.isFinishing());
        controller.pause().stop().destroy(); // the system ends the finished picker: its player quits
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // %02d prints 00 twice and %02.2f prints 0.50 for 0.5 (the width of 2 is shorter than the
        // text), so the label must read 00:00:0.50.
        assertEquals(String.format("%02d:%02d:%02.2f", 0, 0, 0.5f), ((TextView) screen.findViewById(R.id.AudioStTimStr)).getText().toString());

        File video = done(screen);
        // A start of 0.5 s plus a 1 s tone puts the end of the audio at about 1.5 s.
        assertEquals(0.5, soundStart(video), 0.1);
        assertEquals(1.5, audioSeconds(video), 0.1);
    }

    @Test
    public void twoAudioFilesPlayInListOrder() throws Exception {
        // anullsrc is silent, so sound first appears when the tone starts; played in list order
        // that is at 1.0 s, and both together last 2.0 s.
        make("Music/quiet.mp3", "anullsrc", 1);
        make("Music/tone.mp3", "sine", 1);
        AddAudioActivity screen = addAudioScreen();
        addAudio(screen, "quiet.mp3");
        addAudio(screen, "tone.mp3");

        File video = done(screen);
        assertEquals(1.0, soundStart(video), 0.1);
        assertEquals(2.0, audioSeconds(video), 0.1);
    }
}
