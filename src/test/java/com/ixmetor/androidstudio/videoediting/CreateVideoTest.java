/*
 * Robolectric tests of home's create-video flow. Images made by ffmpeg in a temporary DCIM folder
 * are listed to the app through a content provider registered under MediaStore.AUTHORITY, which
 * the image picker shows as one folder. The helpers select every image, order them in the sorter,
 * set a stop-motion rate, and move on to the add-audio screen. encode then chooses an output size,
 * waits for the FFmpegJobQueue job, and reads the result's metadata. A test must call makeImages
 * at most once, before the picker opens, because the folder and the provider are set up there.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmetor.androidstudio.AudioVideoFileSelectActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;
import com.ixmetor.androidstudio.audioediting.AudioEditTest;
import com.ixmetor.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.ixmetor.androidstudio.MultiMediaSorterTest.dialog;
import static com.ixmetor.androidstudio.MultiMediaSorterTest.touch;
import static com.ixmetor.androidstudio.filebrowsers.FileBrowsersTest.position;
import static com.ixmetor.androidstudio.videoediting.SingleVideoEditTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home -> create video: images picked, ordered, encoded into a video (with a tone).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateVideoTest {

    /**
     * A fresh folder per test; newFolder throws if DCIM already exists, so makeImages can run only
     * once in a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The device's media store: it lists the images the test made (only DATA is read). */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * The static list is shared between the test and the provider instance that Robolectric
         * creates, and is cleared for each new set of images.
         */
        static final List<String> images = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort order are ignored, so every query returns every path in
         * the order made; for example, b, c, a come back as b, c, a, and any a, b, c order the
         * sorter shows comes from the app.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String image : images) cursor.addRow(new Object[]{image});
            return cursor;
        }
        /**
         * Writes and type lookups do nothing; only query is read.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin", "-y"));
        cmd.addAll(Arrays.asList(args));
        // Any ffmpeg failure shows up as a non-zero exit code and fails the test here.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private void makeImages(String... names) throws Exception {
        MediaStoreImages.images.clear();
        File folder = tmp.newFolder("DCIM");
        for (String name : names) {
            File file = new File(folder, name);
            // A single testsrc frame is written as each image, with the format taken from the file
            // name.
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", file.getPath());
            MediaStoreImages.images.add(file.getPath());
        }
        // The provider is registered after the list is filled, so its first query already sees
        // every image.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
    }

    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(20000, condition);
    }

    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AppHost.idle();
    }

    /** Home -> create video: the image picker, its one folder (the test's images) opened. */
    private static ImageSelectorActivity selectorInFolder() {
        Activity main = AppHost.launch(true);
        main.findViewById(R.id.homeCreateVideo).performClick();
        ImageSelectorActivity selector = AppHost.open(AppHost.nextStarted());
        GridView grid = selector.findViewById(R.id.imageGrid);
        // All images share DCIM, so exactly one folder is expected; the tap on it opens its images
        // in the same grid.
        waitFor(() -> grid.getCount() == 1);
        tap(grid, 0);
        return selector;
    }

    /** Home -> create video: picks every image of the folder, sets stop motion at `rate` a second. */
    private static CreateVideoAddAudioActivity imagesSorted(int rate, List<String> shownOrder) {
        ImageSelectorActivity selector = selectorInFolder();
        GridView grid = selector.findViewById(R.id.imageGrid); // the folder
        // Tapping every cell selects every image in the folder.
        for (int i = 0; i < grid.getCount(); i++) tap(grid, i);
        assertTrue(shadowOf(selector).clickMenuItem(R.id.action_done));

        CreateVideoImageSorterActivity sorter = AppHost.open(AppHost.nextStarted());
        ListView list = sorter.findViewById(R.id.sortableList);
        // Waiting for three rows means imagesSorted works only with exactly three images.
        waitFor(() -> list.getCount() == 3);
        shownOrder.addAll(names(list));
        sorter.findViewById(R.id.rateClicker).performClick();
        AlertDialog rateDialog = dialog();
        ((NumberPicker) shadowOf(rateDialog).getView()).setValue(rate - 1);
        ok(rateDialog);
        // Three images at `rate` a second last 3/rate: a rate of 3 must show 1.00 sec, and a rate
        // of 1 must show 3.00 sec.
        assertEquals(String.format("%.2f sec", 3f / rate), ((TextView) sorter.findViewById(R.id.totalDuration)).getText().toString());
        assertTrue(shadowOf(sorter).clickMenuItem(R.id.action_done));
        return AppHost.open(AppHost.nextStarted());
    }

    /** Done, size 160:120, mp4: the frames are written, the job queued and run; the video made. */
    private static MediaData encode(CreateVideoAddAudioActivity screen) {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_done));
        AlertDialog config = dialog();
        ((Spinner) config.findViewById(R.id.vdoSizes)).setSelection(4);
        ok(config);
        // The screen does not finish at once after OK, so the test waits for it before waiting for
        // the job.
        waitFor(screen::isFinishing);
        assertTrue(AppHost.awaitServices(60000));
        // The newest finished task holds this export's output path.
        String path = FFmpegJobQueue.getDoneTasks().get(FFmpegJobQueue.getDoneTasks().size() - 1).outputFile;
        MediaData out = new MediaData(path, MediaType.VIDEO);
        out.setData(MediaDataExtractor.extractMetadata(path));
        return out;
    }

    @Test
    public void pickedImagesMakeAVideoOfTheChosenLength() throws Exception {
        // The images are made in the order b, c, a; the next assertions expect the sorter to show
        // them as a, b, c.
        makeImages("b.jpg", "c.jpg", "a.jpg");
        List<String> order = new ArrayList<>();
        MediaData video = encode(imagesSorted(3, order));

        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), order);
        // Three images at three a second give a 1 s video; the duration is in microseconds.
        assertEquals(1.0, video.duration / 1e6, 0.1);
        assertEquals(160, video.vWidth);
        // No audio was added, so the video must have no audio track.
        assertFalse(video.hasAudio);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row item is a path String; only its file name is compared.
        for (int i = 0; i < list.getCount(); i++) names.add(new File((String) list.getItemAtPosition(i)).getName());
        return names;
    }

    /** An image copied, dragged below the other, then the lower copy dragged up a row: each drag moves the dragged row. */
    @Test
    public void dragsMoveTheDraggedCopyOfACopiedImage() throws Exception {
        makeImages("a.jpg", "b.jpg");
        ImageSelectorActivity selector = selectorInFolder();
        GridView grid = selector.findViewById(R.id.imageGrid);
        for (int i = 0; i < grid.getCount(); i++) tap(grid, i);
        assertTrue(shadowOf(selector).clickMenuItem(R.id.action_done));
        CreateVideoImageSorterActivity sorter = AppHost.open(AppHost.nextStarted());
        ListView list = sorter.findViewById(R.id.sortableList);
        waitFor(() -> list.getCount() == 2);
        // Copying the first row adds a second a.jpg, so three rows follow from two images.
        list.getChildAt(0).findViewById(R.id.click_copy).performClick();
        AppHost.idle();
        // The drag offsets are whole rows measured from the first row's height: row * 2 moves the
        // handle down two rows, and -row moves it up one.
        int row = list.getChildAt(0).getHeight();
        touch(sorter, list.getChildAt(0).findViewById(R.id.drag_handle), row * 2);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "a.jpg"), names(list));
        touch(sorter, list.getChildAt(2).findViewById(R.id.drag_handle), -row);

        assertEquals(Arrays.asList("a.jpg", "a.jpg", "b.jpg"), names(list));
    }

    /** With no answer from the media store, the picker ends its scan showing no folders. */
    @Test
    public void withNoMediaStoreThePickerShowsNoFolders() {
        // A provider whose query returns null replaces the one under the media store authority, so
        // the scan gets no cursor.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreImages() {
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        });
        Activity main = AppHost.launch(true);
        main.findViewById(R.id.homeCreateVideo).performClick();
        ImageSelectorActivity selector = AppHost.open(AppHost.nextStarted());
        View progress = selector.findViewById(R.id.progress);
        // The progress view being gone marks the end of the scan.
        waitFor(() -> progress.getVisibility() == View.GONE);

        assertEquals(0, ((GridView) selector.findViewById(R.id.imageGrid)).getCount());
    }

    /** Done shown in the action bar. */
    private static boolean doneShown(Activity activity) {
        // The Done item is looked up from the decor view because it sits in the action bar,
        // outside the content view.
        View done = activity.getWindow().getDecorView().findViewById(R.id.action_done);
        return done != null && done.isShown();
    }

    @Test
    public void withNoImageLeftPickedThereIsNoDone() throws Exception {
        makeImages("a.jpg");
        ImageSelectorActivity selector = selectorInFolder();
        GridView grid = selector.findViewById(R.id.imageGrid);
        tap(grid, 0);
        assertTrue(doneShown(selector));
        // The second tap deselects the only image, leaving nothing picked.
        tap(grid, 0);

        assertFalse(doneShown(selector));
        assertEquals(null, selector.getActionBar().getSubtitle());
    }

    /** A tone and a clip with no audio are picked: the tone is added, the clip named in a toast. */
    @Test
    public void anAddedToneGivesTheVideoAnAudioTrack() throws Exception {
        makeImages("a.jpg", "b.jpg", "c.jpg");
        File tone = new File(Environment.getExternalStorageDirectory(), "Music/tone.mp3");
        tone.getParentFile().mkdirs();
        // A 2 s tone, plus a 1 s video with no audio stream placed next to it in Music.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=2", tone.getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:duration=1", new File(tone.getParentFile(), "mute.mp4").getPath());
        // At one image a second the three images give a 3 s video.
        CreateVideoAddAudioActivity screen = imagesSorted(1, new ArrayList<>());

        screen.findViewById(R.id.addAudioClick).performClick();
        Intent pick = AppHost.nextStarted();
        AudioVideoFileSelectActivity picker = AppHost.open(pick);
        // The picker is walked through storage and Music, and both files are then selected; each
        // name is waited for before it is tapped.
        for (String name : new String[]{picker.getString(R.string.intstorage), "Music", "tone.mp3", "mute.mp4"}) {
            waitFor(() -> position(picker.gridView, name) >= 0);
            tap(picker.gridView, position(picker.gridView, name));
        }
        assertTrue(shadowOf(picker).clickMenuItem(R.id.action_done));
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ListView list = screen.findViewById(R.id.sortableList);
        // The toast comes only after the screen handles the result, so it is waited for.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("File mute has no audio", ShadowToast.getTextOfLatestToast());
        // Only the tone becomes a row; the clip with no audio is reported and left out.
        assertEquals(1, list.getCount());
        AddAudioTest.volumeToZeroAndBack(list);
        MediaData video = encode(screen);

        assertEquals(3.0, video.duration / 1e6, 0.1);
        assertTrue(video.hasAudio);
        double loudest = AudioEditTest.maxVolume(video.fSrc);
        // A loudest level above -30 dB shows the tone is audible, so after being set to 0 % its
        // volume was brought back to 100 %.
        assertTrue("max_volume " + loudest, loudest > -30);
    }
}
