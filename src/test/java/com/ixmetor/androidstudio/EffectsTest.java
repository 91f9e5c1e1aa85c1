/*
 * Runs the effect features end to end under Robolectric against a local EffectServer. Before each
 * test, ffmpeg writes effect clips, thumbnails and property files into a temporary folder, which
 * the server then serves. Tests open the market from the home screen, tap into an effect's
 * details, and download, delete or buy it. Other tests pick clips in the file browser to build an
 * effect or green-screen editor, then read the finished job's frames back with ffmpeg. The ffmpeg
 * command must be on the path, because every helper runs it as an external process.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.data.FormData;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.videoediting.SingleVideoEditActivity;
import com.ixmetor.host.AppHost;
import com.ixmetor.host.EffectServer;
import com.ixmetor.host.ShadowNativeEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.ixmetor.androidstudio.filebrowsers.FileBrowsersTest.position;
import static com.ixmetor.androidstudio.nativesupport.NativeMediaTest.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effect market, effect details, download and purchase, applying an effect, and the
 * green screen, from the home screen through the effect server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder the server serves: a fresh one for each test, deleted by the TemporaryFolder
     * rule.
     */
    private File server;
    /**
     * Every editor that pick built in this test, in build order, for endFinishedEditors and
     * cleanUp.
     */
    private final List<ActivityController<SingleVideoEditActivity>> editors = new ArrayList<>();

    /**
     * Runs ffmpeg with -y so an existing output is overwritten, -nostdin so it never waits on the
     * test's input, and -v error so only errors reach the inherited output. The output path goes
     * last, and any nonzero exit fails the test.
     */
    static File ffmpeg(File out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-nostdin"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /** An effect on the server: a 1 s red clip with a tone, its 80x60 image and optional fields. */
    private void effect(String code, String... properties) throws Exception {
        // The code names all three files: code.mp4, code.png and code.properties. Each property
        // string becomes one line of the properties file.
        ffmpeg(new File(server, code + ".mp4"), "-f", "lavfi", "-i", "color=c=red:size=160x120:rate=10:duration=1",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "mpeg4");
        ffmpeg(new File(server, code + ".png"), "-f", "lavfi", "-i", "testsrc=size=80x60", "-frames:v", "1");
        try (FileWriter w = new FileWriter(new File(server, code + ".properties"))) {
            for (String p : properties) w.write(p + "\n");
        }
    }

    @Before
    public void startServer() throws Exception {
        server = tmp.newFolder("server");
        // Two effects exist in every test: fire, which is free and looped, and rain, which is paid
        // at 1.99. Tests may add more with effect after the server has started.
        effect("fire", "effect_name=Fire", "loop_req=yes");
        effect("rain", "effect_name=Rain", "type=paid", "price=1.99");
        EffectServer.start(server);
    }

    @After
    public void stopServer() {
        EffectServer.stop();
    }

    static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(30000, condition);
    }

    /** The market opened from its home entry, once the list and the thumbnails are in. */
    private EffectMarketActivity market() {
        Activity main = AppHost.launch(true);
        main.findViewById(R.id.homeEffectMarket).performClick();
        EffectMarketActivity market = AppHost.open(AppHost.nextStarted());
        // The expected count comes from the .mp4 files in the served folder, so effects a test
        // added before calling market are counted too.
        int effects = server.list((dir, name) -> name.endsWith(".mp4")).length;
        // The wait also needs imageTask to be back to null, so thumbnail loading has ended before
        // a test reads the grid.
        waitFor(() -> market.adapter.getCount() == effects && market.imageTask == null);
        return market;
    }

    /** Taps the effect with that name in the grid and builds the details screen it opens. */
    private static BuyEffectActivity tap(EffectMarketActivity market, String name) {
        GridView grid = market.findViewById(R.id.effectCards);
        // Walks the adapter until an effect's artist field equals the name. The adapter builds a
        // fresh view for performItemClick, so the click does not depend on the grid having laid
        // that cell out.
        int position = 0;
        while (!market.adapter.getEffect(position).artist.equals(name)) position++;
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        BuyEffectActivity details = AppHost.open(AppHost.nextStarted());
        // The details screen is ready once its effectFile is set and its image progress is hidden.
        waitFor(() -> details.effectFile != null && details.imageProgress.getVisibility() == View.GONE);
        return details;
    }

    /** The text of the activity's TextView with that id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Native graphics mode makes View.draw write real pixels, which the alpha check at the end
     * reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void marketListsTheServersEffectsWithTheirThumbnails() {
        EffectMarketActivity market = market();
        GridView grid = market.findViewById(R.id.effectCards);

        for (int i = 0; i < 2; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            AppHost.idle();
            FormData effect = market.adapter.getEffect(i);
            assertEquals(i == 0 ? "Fire" : "Rain", ((TextView) cell.findViewById(R.id.effect_name)).getText().toString());
            assertEquals(i == 0 ? market.getString(R.string.free) : "$1.99",
                    ((TextView) cell.findViewById(R.id.effect_price)).getText().toString());
            assertTrue(new File(StoragePath.SPECIAL_IMAGES.getPath(), effect.outputPath).isFile());
        }
        // Waits until cell 1 holds the rain thumbnail at its 80x60 intrinsic size, the size effect
        // gave the png.
        waitFor(() -> {
            Drawable d = ((ImageView) grid.getChildAt(1).findViewById(R.id.img)).getDrawable();
            return d != null && d.getIntrinsicWidth() == 80 && d.getIntrinsicHeight() == 60;
        });
        // drawn cropped to fill its cell, as the layout's centerCrop asks
        View thumbnail = grid.getChildAt(1).findViewById(R.id.img);
        Bitmap drawn = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
        thumbnail.draw(new Canvas(drawn));
        assertEquals(255, Color.alpha(drawn.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)));
    }

    @Test
    public void searchNarrowsTheGridAndATapOpensTheSearchedEffect() {
        EffectMarketActivity market = market();
        market.findViewById(R.id.search).performClick();
        AppHost.idle();
        SearchView search = AppHost.find(market.getWindow().getDecorView(), SearchView.class);
        // The upper-case "RAI" still leaves Rain, so the search ignores case. Passing false sets
        // the text without submitting it.
        search.setQuery("RAI", false);
        waitFor(() -> market.adapter.getCount() == 1);
        BuyEffectActivity details = tap(market, "Rain");

        // The details intent carries the effect code, which is the served file's base name, while
        // the screen shows the display name.
        assertEquals("rain", details.getIntent().getStringExtra(AppConfig.EFFECTCODE()));
        assertEquals("Rain", text(details, R.id.effect_name));
    }

    @Test
    public void marketSavesThumbnailsSentWithoutALength() {
        // Set before market, so the thumbnails are served with no length. Each effect's index is
        // still expected to reach 2, and its file to be saved.
        EffectServer.wholeFileOnly = true;
        EffectMarketActivity market = market();

        for (int i = 0; i < 2; i++) {
            FormData effect = market.adapter.getEffect(i);
            assertEquals(2, effect.index);
            assertTrue(new File(StoragePath.SPECIAL_IMAGES.getPath(), effect.outputPath).isFile());
        }
    }

    /** The details screen after its download button was tapped and the download ended. */
    private BuyEffectActivity download(String name) {
        BuyEffectActivity details = tap(market(), name);
        // The helper expects an effect that is not yet downloaded and needs no purchase: the
        // button must read download before the tap.
        assertEquals(details.getString(R.string.download), text(details, R.id.buy_effect));
        buyAndWait(details);
        return details;
    }

    /** Taps the details screen's download button and waits until the download has ended. */
    private static void buyAndWait(BuyEffectActivity details) {
        details.findViewById(R.id.buy_effect).performClick();
        // The progress bar hides at any end of the download, whether it finished or was paused, so
        // callers assert the outcome themselves.
        waitFor(() -> details.findViewById(R.id.dn_progress).getVisibility() == View.GONE);
    }

    /** The served fire.mp4 arrived whole at video, and the details screen says it is downloaded. */
    private void assertFireDownloaded(BuyEffectActivity details, File video) throws Exception {
        // Files.mismatch returns -1 only when both files are identical byte for byte.
        assertEquals(-1, Files.mismatch(video.toPath(), new File(server, "fire.mp4").toPath()));
        assertEquals(details.getString(R.string.downloadedYes), text(details, R.id.effect_downloaded));
    }

    private static FormData row(String code) {
        // Looks the effect up among the database rows by title, which holds the effect code. Null
        // means no row was stored.
        for (FormData row : MainApp.getHelper().getEffects())
            if (row.title.equals(code)) return row;
        return null;
    }

    @Test
    public void freeEffectDownloadsIsMarkedDownloadedAndCanBeDeleted() throws Exception {
        BuyEffectActivity details = download("Fire");

        File video = new File(StoragePath.SPECIAL_VIDEOS.getPath(), "fire.mp4");
        assertFireDownloaded(details, video);
        assertEquals(details.getString(R.string.statAvailable), text(details, R.id.effect_status));
        // The row for fire stores the downloaded file's name in previewPath.
        assertEquals("fire.mp4", row("fire").previewPath);

        details.findViewById(R.id.delete_effect).performClick();
        assertFalse(video.exists());
        assertEquals(details.getString(R.string.downloadedNo), text(details, R.id.effect_downloaded));
    }

    /** Half the file was kept by an earlier pause; the resumed download is paused again, then resumed to the end. */
    @Test
    public void downloadResumesFromTheBytesAnEarlierPausedDownloadLeft() throws Exception {
        BuyEffectActivity details = tap(market(), "Fire");
        byte[] whole = Files.readAllBytes(new File(server, "fire.mp4").toPath());
        File video = new File(StoragePath.SPECIAL_VIDEOS.getPath(), "fire.mp4");
        File partial = new File(video.getPath() + ".tmp");
        // The leftover half sits beside the final path with a .tmp suffix, where a paused download
        // leaves it.
        Files.write(partial.toPath(), Arrays.copyOf(whole, whole.length / 2));
        // A 500 ms throttle keeps the resumed download running long enough for a second tap to
        // pause it part way.
        EffectServer.throttleMs = 500;
        details.findViewById(R.id.buy_effect).performClick();
        // Waits until the download has written beyond the leftover half before tapping again.
        waitFor(() -> partial.length() > whole.length / 2);
        // The second tap pauses the running download; the wait ends when its progress bar hides.
        buyAndWait(details);

        assertFalse(video.exists());
        assertTrue(partial.length() > whole.length / 2 && partial.length() < whole.length);
        assertEquals(details.getString(R.string.downloadedNo), text(details, R.id.effect_downloaded));

        // With the throttle off, a third tap resumes to the end. The byte-for-byte match shows the
        // resumed bytes were appended at the right offset.
        EffectServer.throttleMs = 0;
        buyAndWait(details);
        assertFireDownloaded(details, video);
    }

    /** A partial copy is left, and the server sends the whole file with 200 and no length, as a plain script does. */
    @Test
    public void wholeFileWithoutALengthReplacesTheLeftoverPartAndIsRenamedIntoPlace() throws Exception {
        BuyEffectActivity details = tap(market(), "Fire");
        byte[] whole = Files.readAllBytes(new File(server, "fire.mp4").toPath());
        File video = new File(StoragePath.SPECIAL_VIDEOS.getPath(), "fire.mp4");
        // Half the file is left as .tmp, and the server answers with 200 and no length. The
        // byte-for-byte match at the end holds only if the leftover half was discarded rather than
        // extended.
        Files.write(new File(video.getPath() + ".tmp").toPath(), Arrays.copyOf(whole, whole.length / 2));
        EffectServer.wholeFileOnly = true;
        buyAndWait(details);

        assertFireDownloaded(details, video);
    }

    @Test
    public void downloadWhoseMd5DiffersFromThePasswordIsNotMarkedDownloaded() throws Exception {
        // The password property is set to a value that is not the clip's MD5 digest, so the
        // downloaded file fails that check.
        effect("smoke", "effect_name=Smoke", "password=0123456789abcdef0123456789abcdef");
        BuyEffectActivity details = download("Smoke");

        assertEquals(details.getString(R.string.downloadedNo), text(details, R.id.effect_downloaded));
        assertEquals(View.GONE, details.findViewById(R.id.botInfo).getVisibility());
    }

    @Test
    public void paidEffectsPurchaseEndsUnpaidAndNothingIsDownloaded() {
        BuyEffectActivity details = tap(market(), "Rain");
        assertEquals(details.getString(R.string.statBuyEffect), text(details, R.id.effect_status));
        assertEquals(details.getString(R.string.buyEffectTitle), text(details, R.id.buy_effect));

        details.findViewById(R.id.buy_effect).performClick();
        // Lets the purchase started by the tap end before the latest dialog is read.
        AppHost.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.appBuyErrorCancelled), shadowOf(dialog).getMessage().toString());
        // Idles again after the dialog, so any work following the ended purchase has run before
        // checking that no file, no row and no button change followed.
        AppHost.idle();
        assertFalse(new File(StoragePath.SPECIAL_VIDEOS.getPath(), "rain.mp4").exists());
        assertNull(row("rain"));
        assertEquals(details.getString(R.string.buyEffectTitle), text(details, R.id.buy_effect));
    }

    /** A 2 s 160x120 clip with a tone in the folder Clips of the device storage: a lavfi source, then filters. */
    static File clip(String name, String video) throws Exception {
        // Clips go under the device's external storage directory, in the folder that pick walks
        // into through the browser.
        File out = new File(Environment.getExternalStorageDirectory(), "Clips/" + name);
        out.getParentFile().mkdirs();
        String[] graph = video.split(",", 2);
        // Appends the size, rate and duration to the source's options. "testsrc" becomes
        // testsrc=size=160x120:rate=10:duration=2, and "color=c=green,drawbox=..." becomes
        // color=c=green:size=160x120:rate=10:duration=2 followed by ,drawbox=.... Filters after
        // the first comma are kept as given.
        String source = graph[0] + (graph[0].contains("=") ? ":" : "=") + "size=160x120:rate=10:duration=2";
        return ffmpeg(out, "-f", "lavfi", "-i", graph.length > 1 ? source + "," + graph[1] : source,
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "mpeg4");
    }

    /**
     * Picks the clip in the browser the intent opens and builds the editor the browser starts.
     * Editors that finished themselves are ended first (pause, stop, destroy), as the system does.
     */
    private SingleVideoEditActivity pick(Intent browserIntent, String name) {
        endFinishedEditors();
        FileBrowserBaseActivity browser = AppHost.open(browserIntent);
        // Taps internal storage, then the Clips folder, then the file. Each tile is waited for
        // before its position is taken, because the grid may not list it yet.
        for (String tile : new String[]{browser.getString(R.string.intstorage), "Clips", name}) {
            GridView grid = browser.gridView;
            waitFor(() -> position(grid, tile) >= 0);
            int position = position(grid, tile);
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
            AppHost.idle();
        }
        ActivityController<SingleVideoEditActivity> editor =
                Robolectric.buildActivity(SingleVideoEditActivity.class, AppHost.nextStarted()).setup();
        editors.add(editor);
        AppHost.idle();
        return editor.get();
    }

    private void endFinishedEditors() {
        for (ActivityController<SingleVideoEditActivity> editor : editors)
            if (editor.get().isFinishing() && !editor.get().isDestroyed()) editor.pause().stop().destroy();
    }

    /**
     * Ends the editors still open, so their player threads do not outlive the test, and leaves the
     * queue's finished list empty for later tests.
     */
    @After
    public void cleanUp() {
        for (ActivityController<SingleVideoEditActivity> editor : editors)
            if (!editor.get().isDestroyed()) editor.pause().stop().destroy();
        FFmpegJobQueue.getDoneTasks().clear();
    }

    /** The file the last finished job wrote, once the queue's service has run it. */
    static File jobOutput() {
        // Waits up to 120 seconds for the job services and fails if they have not finished. The
        // output is the last entry in the done list, so at least one job must have finished.
        assertTrue(AppHost.awaitServices(120000));
        List<TaskOptions> done = FFmpegJobQueue.getDoneTasks();
        return new File(done.get(done.size() - 1).outputFile);
    }

    /** The frame at that time (or an area w:h:x:y of it), scaled to one pixel: its red, green and blue. */
    public static byte[] pixel(File video, String at, String... area) throws Exception {
        // Placing -ss before -i seeks in the input to that time. The optional crop w:h:x:y cuts
        // the area out first, for example "20:20:0:0" is the 20x20 top-left corner. scale=1:1 then
        // shrinks it to one pixel, written as three rgb24 bytes to standard output.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-ss", at, "-i", video.getPath(), "-frames:v", "1",
                "-vf", (area.length > 0 ? "crop=" + area[0] + "," : "") + "scale=1:1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // Standard output is read to the end before waitFor, so ffmpeg never blocks on a full
        // pipe.
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return rgb;
    }

    /** The length of the media in seconds, as the app measures it. */
    public static double seconds(File media) {
        return measure(media).duration / 1e6;
    }

    @Test
    public void applyingADownloadedEffectWritesTheVideoWithIt() throws Exception {
        clip("walk.mp4", "testsrc");
        BuyEffectActivity details = download("Fire");
        details.findViewById(R.id.applyNow).performClick();
        Intent browser = AppHost.nextStarted();
        // The apply button opens the file browser set to the special-effect edit type.
        assertEquals(AppConfig.VIDEOSPEFFECT(), browser.getIntExtra(AppConfig.VIDEOEDITTYPE(), 0));

        SingleVideoEditActivity editor = pick(browser, "walk.mp4");
        waitFor(() -> editor.findViewById(R.id.effectSelect) != null);
        AppHost.idle();
        editor.findViewById(R.id.effectSelect).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The downloaded Fire effect is the picker's first entry. It is checked and confirmed, and
        // the done item then raises a dialog whose positive button starts the job.
        assertEquals("Fire", picker.getListView().getAdapter().getItem(0).toString());
        picker.getListView().performItemClick(picker.getListView().getChildAt(0), 0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        shadowOf(editor).clickMenuItem(R.id.action_done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(editor.isFinishing());
        File out = jobOutput();
        // Two seconds within 0.2 is the length of walk.mp4, not of the one-second effect clip.
        assertEquals(2, seconds(out), 0.2);
        // the whole video is under the red effect clip, looped to its length
        for (String at : new String[]{"0.5", "1.5"}) {
            byte[] rgb = pixel(out, at);
            // Red means a red value above 200 with green and blue under 60. The bytes are masked
            // with 255 because Java bytes are signed.
            assertTrue(Arrays.toString(rgb), (rgb[0] & 255) > 200 && (rgb[1] & 255) < 60 && (rgb[2] & 255) < 60);
        }
    }

    static boolean near(byte[] rgb, int r, int g, int b) {
        // Each channel, read unsigned, must lie within 59 of the target.
        return Math.abs((rgb[0] & 255) - r) < 60 && Math.abs((rgb[1] & 255) - g) < 60 && Math.abs((rgb[2] & 255) - b) < 60;
    }

    @Test
    public void greenScreenKeysTheGreenClipOverTheBackground() throws Exception {
        // A green 160x120 frame with a filled red 40x40 box from (60, 40) to (100, 80).
        clip("green.mp4", "color=c=green,drawbox=x=60:y=40:w=40:h=40:color=red:t=fill");
        clip("sky.mp4", "color=c=blue");
        Activity main = AppHost.launch(true);
        main.findViewById(R.id.homeGreenScreen).performClick();

        SingleVideoEditActivity keyer = pick(AppHost.nextStarted(), "green.mp4");
        waitFor(() -> keyer.findViewById(R.id.toleranceSeeker) != null);
        AppHost.idle();
        ((SeekBar) keyer.findViewById(R.id.toleranceSeeker)).setProgress(29);
        // Progress 29 is expected to give chromakey similarity 0.3 in the effect the native editor
        // last received.
        assertEquals("[in] format=rgb24, chromakey=green:similarity=0.3 [out]", ShadowNativeEditor.getLastEffect());
        shadowOf(keyer).clickMenuItem(R.id.next);
        Intent background = AppHost.nextStarted();
        assertEquals(AppConfig.VIDEOBACKGROUNDMEDIA(), background.getIntExtra(AppConfig.VIDEOEDITTYPE(), 0));

        SingleVideoEditActivity overlay = pick(background, "sky.mp4");
        assertEquals(258, overlay.getIntent().getIntExtra(AppConfig.VIDEOEDITTYPE(), 0));
        waitFor(() -> overlay.findViewById(R.id.blurAreaSelector) != null);
        AppHost.idle();
        shadowOf(overlay).clickMenuItem(R.id.action_done);
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(overlay.isFinishing());
        File out = jobOutput();
        assertEquals(2, seconds(out), 0.2);
        // the green is keyed out and shows the blue background; the red box stays
        assertTrue(near(pixel(out, "1", "20:20:0:0"), 0, 0, 255));
        assertTrue(near(pixel(out, "1", "20:20:70:50"), 255, 0, 0));
    }

    /** The server names the effect's video with a comma, a colon and an apostrophe. */
    @Test
    public void applyingAnEffectWhoseFileNameHoldsFilterGraphCharactersWritesTheVideo() throws Exception {
        // The code gives the video file a name holding a comma, a colon and an apostrophe,
        // characters with meaning in ffmpeg filter graph syntax. The details screen is found by
        // the name Blaze.
        effect("fire, take 1: Bob's", "effect_name=Blaze", "loop_req=yes");
        clip("walk.mp4", "testsrc");
        download("Blaze").findViewById(R.id.applyNow).performClick();
        SingleVideoEditActivity editor = pick(AppHost.nextStarted(), "walk.mp4");
        waitFor(() -> editor.findViewById(R.id.effectSelect) != null);
        AppHost.idle();
        editor.findViewById(R.id.effectSelect).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(picker.getListView().getChildAt(0), 0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        shadowOf(editor).clickMenuItem(R.id.action_done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        byte[] rgb = pixel(jobOutput(), "1.5");
        assertTrue(Arrays.toString(rgb), (rgb[0] & 255) > 200 && (rgb[1] & 255) < 60 && (rgb[2] & 255) < 60);
    }
}
