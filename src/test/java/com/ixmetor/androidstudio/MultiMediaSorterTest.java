/*
 * Exercises the sorter screen for several videos or audios. make and clip write source files into
 * Media/ with ffmpeg. sorter walks from a home entry through the file browser and opens the sorter
 * with the picked files. touch and row then reorder, copy or remove rows. A job is started from a
 * dialog, ok waits for the services to finish, and done takes the newest finished tasks from
 * FFmpegJobQueue, whose outputs are measured or sampled for colour. The list order is read back
 * with names before and after each change, since it decides what the outputs hold.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.nativesupport.NativeMediaTest;
import com.ixmetor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.ixmetor.androidstudio.audioediting.AudioEditTest.run;
import static com.ixmetor.androidstudio.filebrowsers.FileBrowsersTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home -> multiple videos / audios: the picked files listed, reordered, duplicated or
 * removed, then joined or converted.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiMediaSorterTest {

    /** A file in the device storage folder Media, made by ffmpeg from lavfi sources. */
    private static void make(String name, String... input) throws Exception {
        // Output goes to Media/ under external storage, the folder that sorter browses into.
        File out = new File(Environment.getExternalStorageDirectory(), "Media/" + name);
        out.getParentFile().mkdirs();
        // -y overwrites an earlier file and -nostdin keeps ffmpeg from reading input; the caller's
        // inputs come next and the output path last.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin", "-y"));
        cmd.addAll(Arrays.asList(input));
        cmd.add(out.getPath());
        run(cmd.toArray(new String[0]));
    }

    /** A 160x120 clip of one colour with a tone. */
    private static void clip(String name, String colour, int seconds) throws Exception {
        // Two lavfi inputs of equal length, a solid colour at 10 frames per second and a sine
        // tone, with video encoded as mpeg4; clip("red.mp4", "red", 1) gives a 1 s red clip with
        // sound.
        make(name, "-f", "lavfi", "-i", "color=c=" + colour + ":s=160x120:r=10:d=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg4");
    }

    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(20000, condition);
    }

    private static void tap(GridView grid, String name) {
        // Waits until the folder listing shows the name, then clicks a fresh view of that grid
        // cell.
        waitFor(() -> position(grid, name) >= 0);
        int i = position(grid, name);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        AppHost.idle();
    }

    /** Home entry -> browser: Media/ files picked, Done -> the sorter with them listed. */
    private static MultiMediaSorterActivity sorter(int entry, String... names) {
        // entry is the id of a home button. Storage, Media and each name are tapped in turn, and
        // the Done menu item must be handled.
        Activity main = AppHost.launch(true);
        main.findViewById(entry).performClick();
        FileBrowserBaseActivity browser = AppHost.open(AppHost.nextStarted());
        tap(browser.gridView, browser.getString(R.string.intstorage));
        tap(browser.gridView, "Media");
        for (String name : names) tap(browser.gridView, name);
        assertTrue(shadowOf(browser).clickMenuItem(R.id.action_done));
        MultiMediaSorterActivity sorter = AppHost.open(AppHost.nextStarted());
        // The sorter must list exactly as many rows as names were picked.
        assertEquals(names.length, list(sorter).getCount());
        return sorter;
    }

    private static ListView list(Activity sorter) {
        return sorter.findViewById(R.id.sortableList);
    }

    private static List<String> names(Activity sorter) {
        List<String> names = new ArrayList<>();
        // fName is the listed name without extension, such as red or one, which the tests compare
        // against.
        for (int i = 0; i < list(sorter).getCount(); i++) names.add(((MediaData) list(sorter).getItemAtPosition(i)).fName);
        return names;
    }

    /** A finger on the screen at a view's centre, moved by dy, lifted; the drop animation's time passes. */
    public static void touch(Activity activity, View view, float dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates of the view's centre, so the event reaches it through the activity's
        // dispatch.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten MOVE events split dy evenly, so dy 150 steps by 15 up to y+150. With dy 0 only DOWN
        // and UP are sent, which is a tap.
        for (int i = 1; i <= 10 && dy != 0; i++) send(activity, down, MotionEvent.ACTION_MOVE, x, y + dy * i / 10);
        send(activity, down, MotionEvent.ACTION_UP, x, y + dy);
        // Advancing the clock by a second lets the drop animation end before the looper idles.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        AppHost.idle();
    }

    private static void send(Activity activity, long down, int action, float x, float y) {
        // Every event carries the same DOWN time, so they form one gesture; each is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static View row(Activity sorter, int position, int id) {
        // position indexes the laid-out child rows, not adapter items.
        return list(sorter).getChildAt(position).findViewById(id);
    }

    /** The latest dialog, once the main looper has run. */
    public static AlertDialog dialog() {
        // Idles first, so a dialog opened by a posted action exists before it is read.
        AppHost.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The job runs in services; AppHost.awaitServices must report them done within 60000.
        assertTrue(AppHost.awaitServices(60000));
    }

    /** Audio: Join or Convert, then the format at that place of the list (0 mp3 ... 3 wav). */
    private static void audioJob(Activity sorter, int button, int format) {
        // format picks a row of the format list by position: the tests use 0 for mp3 and 3 for
        // wav.
        sorter.findViewById(button).performClick();
        AlertDialog formats = dialog();
        formats.getListView().performItemClick(formats.getListView().getChildAt(format), format, format);
        ok(formats);
    }

    private static MediaData measure(TaskOptions task) {
        return NativeMediaTest.measure(new File(task.outputFile));
    }

    private static List<TaskOptions> done(int count) {
        // Done tasks pile up in the queue, so only the last count entries belong to the job just
        // run: with 5 done and count 2, entries 3 and 4 are returned.
        List<TaskOptions> all = FFmpegJobQueue.getDoneTasks();
        assertTrue(all.size() >= count);
        return all.subList(all.size() - count, all.size());
    }

    /** The colour (r, g, b) of the first frame's centre. */
    private static List<Integer> firstColour(String path) throws Exception {
        // Samples the centre of the frame at time 0; masking with 0xff makes a byte of -1 read as
        // 255.
        byte[] rgb = EffectsTest.pixel(new File(path), "0", "2:2");
        return Arrays.asList(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
    }

    @Test
    public void videosJoinInTheOrderDraggedTo() throws Exception {
        clip("red.mp4", "red", 1);
        clip("blue.mp4", "blue", 2);
        MultiMediaSorterActivity sorter = sorter(R.id.homeMultiVideo, "red.mp4", "blue.mp4");
        // Dragging the first handle down by 1.5 times its height moves that row below the second,
        // so the name that was second becomes first.
        String first = names(sorter).get(1);
        View handle = row(sorter, 0, R.id.drag_handle);
        touch(sorter, handle, handle.getHeight() * 1.5f);
        assertEquals(first, names(sorter).get(0));

        sorter.findViewById(R.id.mediaJoin).performClick();
        AlertDialog config = dialog();
        ((Spinner) config.findViewById(R.id.vdoSizes)).setSelection(4); // 160:120, mp4
        ok(config);
        TaskOptions task = done(1).get(0);
        // Duration is in microseconds: 1 s plus 2 s gives 3.0, within 0.2.
        assertEquals(3.0, measure(task).duration / 1e6, 0.2);
        List<Integer> rgb = firstColour(task.outputFile);
        // The first frame shows which clip leads: high red and low blue for red, the reverse for
        // blue.
        assertTrue(rgb.toString(), first.equals("red") ? rgb.get(0) > 200 && rgb.get(2) < 60 : rgb.get(2) > 200 && rgb.get(0) < 60);
    }

    @Test
    public void audiosJoinedWithADuplicateLastTheirSum() throws Exception {
        make("one.wav", "-f", "lavfi", "-i", "sine=duration=1");
        make("two.wav", "-f", "lavfi", "-i", "sine=duration=2");
        MultiMediaSorterActivity sorter = sorter(R.id.homeMultiAudio, "one.wav", "two.wav");
        // The first row is the one duplicated, so its length counts twice: with one first, the
        // join is 1+2+1 = 4 s.
        double copied = names(sorter).get(0).equals("one") ? 1 : 2;
        row(sorter, 0, R.id.click_copy).performClick();
        AppHost.idle();
        assertEquals(3, list(sorter).getCount());

        audioJob(sorter, R.id.mediaJoin, 0);
        MediaData joined = measure(done(1).get(0));
        assertTrue(joined.fSrc.endsWith(".mp3"));
        assertEquals(3 + copied, joined.duration / 1e6, 0.15);
    }

    @Test
    public void convertWritesOneFilePerListedAudioAfterARemoval() throws Exception {
        make("a.mp3", "-f", "lavfi", "-i", "sine=duration=1");
        make("b.mp3", "-f", "lavfi", "-i", "sine=duration=1");
        make("c.mp3", "-f", "lavfi", "-i", "sine=duration=1");
        MultiMediaSorterActivity sorter = sorter(R.id.homeMultiAudio, "a.mp3", "b.mp3", "c.mp3");
        String removed = names(sorter).get(1);
        // A zero-distance touch on the middle row's remove control taps it.
        touch(sorter, row(sorter, 1, R.id.click_remove), 0);
        assertEquals(2, list(sorter).getCount());
        assertTrue(!names(sorter).contains(removed));

        audioJob(sorter, R.id.media_Convert, 3);
        // Convert makes one task per listed file; each output must be wav with pcm_s16le audio.
        for (TaskOptions task : done(2)) {
            assertTrue(task.outputFile.endsWith(".wav"));
            assertEquals("pcm_s16le", measure(task).aCodec);
        }
        // The task titles, oldest first, match the remaining names in list order.
        assertEquals(names(sorter), Arrays.asList(done(2).get(0).title, done(2).get(1).title));
    }
}
