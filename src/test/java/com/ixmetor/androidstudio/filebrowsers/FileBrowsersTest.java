/*
 * Drives the file browsers from the home screen. browserFromHome taps a home entry and builds the
 * browser from the started intent, and tap waits for a named tile before clicking it. Each test
 * then checks the next started intent: the target screen, the file path and the metadata extras.
 * ffmpeg writes the clips into a Clips folder on external storage before the browser opens.
 * Further tests cover a saved folder outside storage, a pick from another app's content provider,
 * a camera recording returned after recreation, and creating a folder in the settings' folder
 * selector.
 */
package com.ixmetor.androidstudio.filebrowsers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetor.androidstudio.MultiMediaSorterActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioediting.SingleAudioEditOptionActivity;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.gallery.GalleryTest;
import com.ixmetor.androidstudio.videoediting.AllInOneVideoEditingActivity;
import com.ixmetor.androidstudio.videoediting.SingleVideoEditActivity;
import com.ixmetor.androidstudio.videoediting.SingleVideoEditOptionActivity;
import com.ixmetor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From home into the video and audio browsers, through the folders, to the editors.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowsersTest {

    /**
     * A 1 s clip in the folder Clips of the device storage, made by ffmpeg from lavfi sources.
     */
    private static File clip(String name, String... input) throws Exception {
        // GalleryTest.make receives the Clips folder, the file name and the ffmpeg input
        // arguments, and the tests later find its result by that name.
        return GalleryTest.make(new File(Environment.getExternalStorageDirectory(), "Clips").getPath(), name, input);
    }

    private static File video(String name) throws Exception {
        // A 160x120 test pattern at 10 frames a second plus a sine, with the video coded as mpeg4.
        // The 160 width is checked in the metadata test.
        return clip(name, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-c:v", "mpeg4");
    }

    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(20000, condition);
    }

    /**
     * Taps the home entry and builds the browser from the intent the home screen sends.
     */
    private static FileBrowserBaseActivity browserFromHome(int entry) {
        Activity main = AppHost.launch(true);
        main.findViewById(entry).performClick();
        // The browser is whatever screen the home entry started, and AppHost.open builds it from
        // that intent.
        return AppHost.open(AppHost.nextStarted());
    }

    /** The place of the item with that name in a file browser's grid, or -1. */
    public static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            // Matches the adapter's MediaItem names, so it also finds items that are not on
            // screen.
            if (name.equals(((MediaItem) grid.getItemAtPosition(i)).name)) return i;
        }
        return -1;
    }

    private static String name(FileBrowserBaseActivity browser, int position) {
        return ((MediaItem) browser.gridView.getItemAtPosition(position)).name;
    }

    /**
     * The tile on screen that shows that name, or null.
     */
    private static View tile(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only on-screen children are searched, by their name label, so a tile scrolled out of
            // view is not found.
            TextView label = grid.getChildAt(i).findViewById(R.id.name);
            if (name.contentEquals(label.getText())) return grid.getChildAt(i);
        }
        return null;
    }

    /**
     * Taps the tile with that name once the listing shows it.
     */
    public static void tap(FileBrowserBaseActivity browser, String name) {
        GridView grid = browser.gridView;
        // The listing may not show the tile yet, so this waits for it up to the 20000 limit.
        waitFor(() -> tile(grid, name) != null);
        View tile = tile(grid, name);
        // The click carries the tile's adapter position, not its child index, as a real tap
        // reports.
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        AppHost.idle();
    }

    private static void openClips(FileBrowserBaseActivity browser) {
        // Internal storage first, then Clips inside it, the folder clip() writes to.
        tap(browser, browser.getString(R.string.intstorage));
        tap(browser, "Clips");
    }

    private static List<String> crumbs(Activity browser) {
        List<String> texts = new ArrayList<>();
        ViewGroup hierarchy = browser.findViewById(R.id.hierarchy);
        for (int i = 0; i < hierarchy.getChildCount(); i++) {
            View child = hierarchy.getChildAt(i);
            // Only TextView children are kept, in their order in the bar.
            if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares the component's class name, so the target is checked without starting it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void singleVideoEditListsTheFolderAndOpensTheOptionsWithTheClipsMetadata() throws Exception {
        video("a.mp4");
        File second = video("b.mp4");
        FileBrowserBaseActivity browser = browserFromHome(R.id.homeSingleVideo);

        openClips(browser);
        waitFor(() -> position(browser.gridView, "b.mp4") >= 0);
        // The crumbs show the path from Home through internal storage to Clips.
        assertEquals(Arrays.asList("Home", browser.getString(R.string.intstorage), "Clips"), crumbs(browser));
        // The first two rows are the record and gallery entries, followed by the files in name
        // order.
        assertEquals(Arrays.asList(browser.getString(R.string.moRecordVideo), browser.getString(R.string.androidGallery), "a.mp4", "b.mp4"),
                Arrays.asList(name(browser, 0), name(browser, 1), name(browser, 2), name(browser, 3)));

        tap(browser, "b.mp4");
        Intent options = AppHost.nextStarted();
        assertOpens(SingleVideoEditOptionActivity.class, options);
        // The options screen gets the clip's path and its metadata JSON. Parsed back through
        // MediaData, it must show video and audio, width 160, and a 1 s duration counted in
        // microseconds.
        assertEquals(second.getPath(), options.getStringExtra(AppConfig.VIDEOEDITFILE()));
        MediaData data = new MediaData(second.getPath(), MediaType.VIDEO);
        data.setData(options.getStringExtra(AppConfig.MEDIADATAJASON()));
        assertTrue(data.hasVideo && data.hasAudio);
        assertEquals(160, data.vWidth);
        assertEquals(1.0, data.duration / 1e6, 0.1);
        // The browser closes itself once it has opened the options.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aSavedFolderUnderNoStorageVolumeOpensUnderHome() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Saved");
        saved.mkdirs();
        Files.copy(video("a.mp4").toPath(), new File(saved, "a.mp4").toPath());
        // The video browser's saved folder is written to its preference file before launch. It
        // points inside the app's files directory, which lies on no storage volume.
        RuntimeEnvironment.getApplication().getSharedPreferences("filebrowsers.VideoFileBrowserActivity", Context.MODE_PRIVATE)
                .edit().putString("video-folder-name", saved.getPath()).commit();

        FileBrowserBaseActivity browser = browserFromHome(R.id.homeSingleVideo);
        waitFor(() -> position(browser.gridView, "a.mp4") >= 0);
        // Such a folder is shown directly under Home, with no volume crumb.
        assertEquals(Arrays.asList("Home", "Saved"), crumbs(browser));
    }

    @Test
    public void allInOneAndGreenScreenOpenTheirEditors() throws Exception {
        video("a.mp4");
        FileBrowserBaseActivity browser = browserFromHome(R.id.homeAllInOne);
        openClips(browser);
        tap(browser, "a.mp4");
        assertOpens(AllInOneVideoEditingActivity.class, AppHost.nextStarted());

        browser = browserFromHome(R.id.homeGreenScreen);
        // The green-screen entry opens a browser with its own title.
        assertEquals(browser.getString(R.string.selGrScrVideo), browser.getTitle());
        openClips(browser);
        tap(browser, "a.mp4");
        Intent editor = AppHost.nextStarted();
        assertOpens(SingleVideoEditActivity.class, editor);
        // The editor must receive VIDEOEDITTYPE 257; a missing extra would read as 0 and fail.
        assertEquals(257, editor.getIntExtra(AppConfig.VIDEOEDITTYPE(), 0));
    }

    @Test
    public void multipleVideosPickedAndConfirmedGoToTheSorter() throws Exception {
        File a = video("a.mp4");
        File b = video("b.mp4");
        FileBrowserBaseActivity browser = browserFromHome(R.id.homeMultiVideo);
        openClips(browser);
        tap(browser, "a.mp4");
        tap(browser, "b.mp4");
        // The third tap on a.mp4 deselects it, leaving one file selected as the subtitle counts;
        // the fourth tap selects it again.
        tap(browser, "a.mp4");
        assertEquals("1 " + browser.getString(R.string.imageSelectorED), browser.getActionBar().getSubtitle());
        tap(browser, "a.mp4");

        assertTrue(shadowOf(browser).clickMenuItem(R.id.action_done));
        Intent sorter = AppHost.nextStarted();
        assertOpens(MultiMediaSorterActivity.class, sorter);
        assertTrue(sorter.getBooleanExtra(AppConfig.MULTIFILEVIDEOEDITOR(), false));
        // Both paths must reach the sorter, compared as sets so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())),
                new HashSet<>(sorter.getStringArrayListExtra(AppConfig.VIDEOEDITFILE())));
        // One metadata string is sent per file.
        assertEquals(2, sorter.getStringArrayListExtra(AppConfig.MEDIADATAJASON()).size());
    }

    @Test
    public void audioBrowserOpensTheSingleAudioOptionsAndTheMultiAudioSorter() throws Exception {
        File tone = clip("tone.wav", "-f", "lavfi", "-i", "sine");
        video("a.mp4");
        FileBrowserBaseActivity browser = browserFromHome(R.id.homeSingleAudio);
        openClips(browser);
        waitFor(() -> position(browser.gridView, "tone.wav") >= 0);
        // The audio browser lists the wav but not the video file in the same folder.
        assertEquals(-1, position(browser.gridView, "a.mp4"));
        tap(browser, "tone.wav");
        Intent options = AppHost.nextStarted();
        assertOpens(SingleAudioEditOptionActivity.class, options);
        assertEquals(tone.getPath(), options.getStringExtra(AppConfig.VIDEOEDITFILE()));

        FileBrowserBaseActivity multi = browserFromHome(R.id.homeMultiAudio);
        openClips(multi);
        tap(multi, "tone.wav");
        assertTrue(shadowOf(multi).clickMenuItem(R.id.action_done));
        Intent sorter = AppHost.nextStarted();
        assertOpens(MultiMediaSorterActivity.class, sorter);
        // The default of true makes a missing extra fail too, so the multi-audio browser must send
        // false.
        assertFalse(sorter.getBooleanExtra(AppConfig.MULTIFILEVIDEOEDITOR(), true));
        assertEquals(Arrays.asList(tone.getPath()), sorter.getStringArrayListExtra(AppConfig.VIDEOEDITFILE()));
    }

    @Test
    public void aFileWithoutAVideoStreamGivesTheNoStreamToast() throws Exception {
        clip("tone.mp4", "-f", "lavfi", "-i", "sine");
        FileBrowserBaseActivity browser = browserFromHome(R.id.homeSingleVideo);
        openClips(browser);
        // tone.mp4 holds only audio, so the video browser must refuse it.
        tap(browser, "tone.mp4");

        // The toast may come after the tap's idle, so the test waits for one.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(browser.getString(R.string.noStream), ShadowToast.getTextOfLatestToast());
        // No screen is started, and the browser stays open for another choice.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertFalse(browser.isFinishing());
    }

    /**
     * Another app's provider, as a picker answers today: the type and the bytes of a file, no path.
     */
    public static class OtherApp extends ContentProvider {
        /**
         * Only getType and openFile answer anything. query returns null, so the app learns no name
         * or path from the provider and must copy the bytes.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return "video/mp4"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's path is the shared file's absolute path, because the test builds the URI
            // as the authority followed by that path.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void aClipFromAnotherAppsContentUriIsResolvedToAFile() throws Exception {
        File shared = video("shared.mp4");
        FileBrowserBaseActivity browser = browserFromHome(R.id.homeAllInOne);
        tap(browser, browser.getString(R.string.androidGallery));
        // The gallery row starts a chooser, and the GET_CONTENT request sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Registers OtherApp under the authority that the result URI uses.
        Robolectric.setupContentProvider(OtherApp.class, "org.other.gallery");
        Intent result = new Intent().setData(Uri.parse("content://org.other.gallery" + shared.getPath()));
        // The result is delivered against the chooser intent, the one the browser started.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, result);
        Intent editor = AppHost.nextStarted();
        assertOpens(AllInOneVideoEditingActivity.class, editor);
        File resolved = new File(editor.getStringExtra(AppConfig.VIDEOEDITFILE()));
        assertTrue(resolved.isFile());
        // The editor must get a new .mp4 file of the same size, not the shared original.
        assertTrue(!resolved.equals(shared) && resolved.getName().endsWith(".mp4"));
        assertEquals(shared.length(), resolved.length());
    }

    @Test
    public void aRecordingReturningToARecreatedBrowserOpensTheEditor() throws Exception {
        Activity main = AppHost.launch(true);
        main.findViewById(R.id.homeAllInOne).performClick();
        ActivityController<VideoFileBrowserActivity> controller = Robolectric.buildActivity(VideoFileBrowserActivity.class, AppHost.nextStarted()).setup();
        // With the camera feature present, the record row starts a capture chooser.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        tap(controller.get(), main.getString(R.string.moRecordVideo));
        Intent capture = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The recording is written where the capture intent's EXTRA_OUTPUT points.
        try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(video("rec.mp4").toPath(), out);
        }

        // The browser is recreated before the result arrives, so the output location must survive
        // recreation.
        controller.recreate();
        AppHost.idle();
        // The result carries an empty Intent, so the editor's file must come from the location
        // chosen before the capture.
        shadowOf(controller.get()).callOnActivityResult(AppConfig.VIDEORECORDREQUEST(), Activity.RESULT_OK, new Intent());
        Intent editor = AppHost.nextStarted();
        assertOpens(AllInOneVideoEditingActivity.class, editor);
        assertTrue(new File(editor.getStringExtra(AppConfig.VIDEOEDITFILE())).isFile());
    }

    @Test
    public void aFolderIsCreatedInTheFolderSelector() {
        Activity main = AppHost.launch(true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer row 3 opens the settings fragment.
        drawer.performItemClick(drawer.getChildAt(3), 3, 0);
        AppHost.idle();
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("MainOptionsActivity");
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Only visible rows are scanned, so the folder preference must be among them.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getPositionForView(list.getChildAt(i));
            // Rows are compared by identity with the pref_video_folder preference, then clicked
            // with their adapter position.
            if (list.getItemAtPosition(position) == settings.findPreference("pref_video_folder")) {
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
            }
        }
        FileBrowserBaseActivity selector = AppHost.open(AppHost.nextStarted());
        tap(selector, selector.getString(R.string.intstorage));
        View fab = selector.findViewById(R.id.createFolder);
        // The create-folder button must be visible once internal storage is open.
        assertTrue(fab.getVisibility() == View.VISIBLE);

        fab.performClick();
        // The new folder's name is typed into the dialog's EditText and confirmed with the
        // positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Holiday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // The folder must be created on external storage, the browser must move into it, and the
        // top of pathStack must be a directory.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Holiday").isDirectory());
        assertEquals("Holiday", crumbs(selector).get(crumbs(selector).size() - 1));
        assertEquals(MediaType.DIRECTORY, selector.pathStack.get(selector.pathStack.size() - 1).mediaType);
    }
}
