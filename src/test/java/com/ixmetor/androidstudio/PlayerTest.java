/*
 * Plays media in MSMediaPlayerActivity, reached either from the home player entry through the file
 * browser or from an ACTION_VIEW intent sent to the app's own handler. clip writes the inputs with
 * ffmpeg. player builds the activity from the started intent and records the one new live thread
 * named SDLThread; back finishes and destroys the activity, then checks that this thread has
 * ended, so back needs player to have run first. The seek bar, time labels and dialogs change as
 * playback goes on, so tests poll them with waitFor.
 */
package com.ixmetor.androidstudio;

import static com.ixmetor.androidstudio.EffectsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player screen: MSMediaPlayerActivity plays the file picked from home or sent by another app. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Holds the m4a files for the view-intent tests and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file in the folder, made by ffmpeg from a lavfi source and the options that follow it. */
    public static File clip(File dir, String name, String... input) throws Exception {
        dir.mkdirs();
        File out = new File(dir, name);
        // The first input follows -i as a lavfi source, and the rest are its options:
        // sine=duration=1 with -metadata title=Test tone gives a 1 s tone titled Test tone. A
        // non-zero exit fails the test.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i"));
        cmd.addAll(List.of(input));
        cmd.add(out.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /**
     * Both are set by player and read by back.
     */
    private ActivityController<MSMediaPlayerActivity> controller;
    private Thread playerThread;

    private static List<Thread> playerThreads() {
        List<Thread> threads = new ArrayList<>();
        // Only live threads named SDLThread are counted.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SDLThread") && t.isAlive()) threads.add(t);
        return threads;
    }

    /** Builds the player from the intent the previous screen started; its player thread starts. */
    private Activity player(Intent started) {
        assertNotNull(started);
        assertEquals(MSMediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Comparing the SDLThread sets from before and after setup isolates the thread this player
        // started; exactly one must appear.
        List<Thread> before = playerThreads();
        controller = Robolectric.buildActivity(MSMediaPlayerActivity.class, started).setup();
        List<Thread> fresh = playerThreads();
        fresh.removeAll(before);
        assertEquals(1, fresh.size());
        playerThread = fresh.get(0);
        return controller.get();
    }

    /** Back; the system then ends the finished player, and its thread quits. */
    private void back() {
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // After destroy, the recorded thread must have ended.
        controller.pause().stop().destroy();
        assertFalse(playerThread.isAlive());
    }

    private static void waitFor(BooleanSupplier done) {
        AppHost.waitFor(15000, done);
    }

    /** Taps the file browser's grid entry for this file or folder, once the folder scan lists it. */
    private static void pick(Activity browser, File file) {
        GridView grid = browser.findViewById(R.id.itemList);
        // The one-element array lets the lambda store the index it finds; when several rows match,
        // the last one wins.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < grid.getCount(); i++) if (file.getPath().equals(((MediaItem) grid.getItemAtPosition(i)).path)) at[0] = i;
            return at[0] >= 0;
        });
        // The click passes a null view and the matched position.
        grid.performItemClick(null, at[0], 0);
        AppHost.idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects texts depth first, the view's own text before its children's.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void homeEntryPlaysAPickedClipSeeksTogglesModesAndBackQuits() throws Exception {
        Activity main = AppHost.launch(true);
        // A 2 s, 25 fps test pattern in the app's video folder.
        File video = clip(new File(StoragePath.VIDEO.getPath()), "clip.mp4", "testsrc=size=160x120:rate=25:duration=2", "-pix_fmt", "yuv420p");
        main.findViewById(R.id.homeMediaPlayer).performClick();
        Activity browser = AppHost.open(AppHost.nextStarted());
        assertTrue(browser instanceof AudioVideoFileSelectActivity);
        // home lists the storage volumes: walk down to the clip and tap it
        List<File> steps = new ArrayList<>();
        // Builds the path from just below the storage directory's parent down to the file,
        // outermost first, so each folder is tapped before its child.
        for (File f = video; !f.equals(Environment.getExternalStorageDirectory().getParentFile()); f = f.getParentFile()) steps.add(0, f);
        for (File step : steps) pick(browser, step);
        Activity player = player(AppHost.nextStarted());
        SeekBar bar = player.findViewById(R.id.videoSeeker);

        // it plays to the end, where it stops
        waitFor(() -> bar.getProgress() > 0);
        // Progress runs up to 10000: at the end the bar is full and the play/pause button is
        // checked.
        waitFor(() -> bar.getProgress() == 10000 && ((Checkable) player.findViewById(R.id.playPauseBtn)).isChecked());
        // A 2 s clip shows as 00:00:2.00.
        assertEquals("00:00:2.00", text(player, R.id.endTime));

        // touching the bar at a fifth seeks there, and it plays on from there
        int x = bar.getWidth() / 5, y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        int sought = bar.getProgress();
        assertTrue(sought > 1000 && sought < 3000);
        // A current time below 1 s shows the seek took effect; string order works because the
        // format has fixed width.
        waitFor(() -> text(player, R.id.currTime).compareTo("00:00:1.00") < 0);
        waitFor(() -> bar.getProgress() > sought + 1000);

        // scale mode: aspect ratio, then full screen
        View surface = player.findViewById(R.id.sDLSurface);
        View root = surface.getRootView();
        // In aspect mode the 160x120 clip keeps 4:3, so 4 times the height equals 3 times the
        // width.
        assertEquals(4 * surface.getHeight(), 3 * surface.getWidth());
        ImageView changer = player.findViewById(R.id.stateChanger);
        changer.performClick();
        // 400 ms of looper time lets the mode change finish before the sizes are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(root.getWidth(), surface.getWidth());
        assertEquals(root.getHeight(), surface.getHeight());
        // the button now shows the full-screen image
        StateListDrawable modes = (StateListDrawable) changer.getDrawable();
        // After one click the button's current drawable is state entry 0.
        assertEquals(modes.getStateDrawable(0), modes.getCurrent());

        player.findViewById(R.id.toggleDisplay).performClick();
        // One click moves the display label to displayModes[1].
        waitFor(() -> text(player, R.id.toggleDisplay).equals(player.getResources().getStringArray(R.array.displayModes)[1]));
        back();
    }

    @Test
    public void viewIntentPlaysAudioAndShowsItsTags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File tone = clip(tmp.getRoot(), "tone.m4a", "sine=duration=1", "-metadata", "title=Test tone");
        // The permission is granted first. The VIEW intent is then resolved to the app's handler
        // and sent to it by class name, which starts the player.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(tone), "audio/mp4");
        ActivityInfo target = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        AppHost.open(view.setClassName(app, target.name));
        Activity player = player(AppHost.nextStarted());
        // info and share tapped before the player has reported the media do nothing yet
        player.findViewById(R.id.mediaInfo).performClick();
        player.findViewById(R.id.mediaShare).performClick();
        SeekBar bar = player.findViewById(R.id.videoSeeker);
        waitFor(() -> bar.getProgress() > 0);
        // Only the first ten characters are compared, 00:00:1.00, so any digits after them may
        // differ.
        assertEquals("00:00:1.00", text(player, R.id.endTime).substring(0, 10));

        // Taps info again and again, dismissing each dialog, until one shows the title tag.
        waitFor(() -> {
            player.findViewById(R.id.mediaInfo).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            boolean shown = texts(info.getWindow().getDecorView()).contains("Test tone");
            info.dismiss();
            return shown;
        });

        back();
    }

    @Test
    public void viewIntentOfAFileThatCannotBeReadClosesTheHelper() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // gone.m4a is never written, so there is no file to read.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(tmp.getRoot(), "gone.m4a")), "audio/mp4");
        ActivityInfo target = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        Activity helper = AppHost.open(view.setClassName(app, target.name));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The helper shows the renameFile toast and finishes.
        assertEquals(app.getString(R.string.renameFile), ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isFinishing());
    }
}
