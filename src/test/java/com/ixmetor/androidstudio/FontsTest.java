/*
 * Drives the fonts screen end to end under Robolectric. Before each test three DejaVu system fonts
 * are copied into a temporary folder under listing names, and FontServer is started on that
 * folder; after each test it is stopped. Every test reaches the screen through openFonts, which
 * sets the fonts field. The titles, row and tap helpers read and press the list by title, so they
 * can only run after openFonts. Download tests compare the served and saved bytes, and a shadowed
 * AppConfig key checks that only local fonts are listed when the key is refused.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.data.FontItem;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.filebrowsers.FileBrowsersTest;
import com.ixmetor.androidstudio.listing.ItemListAdapter;
import com.ixmetor.androidstudio.listing.ListItem;
import com.ixmetor.androidstudio.videoediting.AllInOneVideoEditingActivity;
import com.ixmetor.host.AppHost;
import com.ixmetor.host.EffectServer;
import com.ixmetor.host.FontServer;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The fonts screen from settings lists the local fonts and the web-fonts stand-in's
 * families, downloads a variant into the fonts folder, resumes a cut download, deletes a
 * downloaded font but not the bundled one.
 */
@RunWith(RobolectricTestRunner.class)
public class FontsTest {
    /**
     * Folder the DejaVu fonts are read from; if a file is missing, Files.copy throws and
     * serveFonts fails before any test runs.
     */
    private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so every test starts
     * with exactly the three copied files.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    /**
     * Home activity from AppHost.launch; addTextFonts presses back on it to get home again.
     */
    private Activity main;
    /**
     * Set by openFonts; every list helper reads its adapter.
     */
    private FontDownloadActivity fonts;

    /**
     * The copy names give the web titles the tests expect, the file name without .ttf
     * (Sans-700.ttf is listed as Sans-700); the server starts only after all three files are in
     * place.
     */
    @Before
    public void serveFonts() throws Exception {
        Files.copy(new File(DEJAVU, "DejaVuSans.ttf").toPath(), served.getRoot().toPath().resolve("Sans-regular.ttf"));
        Files.copy(new File(DEJAVU, "DejaVuSans-Bold.ttf").toPath(), served.getRoot().toPath().resolve("Sans-700.ttf"));
        Files.copy(new File(DEJAVU, "DejaVuSerif.ttf").toPath(), served.getRoot().toPath().resolve("Serif-regular.ttf"));
        FontServer.start(served.getRoot());
    }

    @After
    public void stopServer() {
        FontServer.stop();
    }

    /**
     * Gives every asynchronous step in this class the same limit of 20000, passed to
     * AppHost.waitFor.
     */
    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(20000, condition);
    }

    /** Settings (drawer item 3), then the fonts preference; returns once the list has loaded. */
    private void openFonts() {
        // Drawer row 3 opens the settings fragment, which is found by its tag once the looper has
        // idled.
        main = AppHost.launch(true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, 0);
        AppHost.idle();
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("MainOptionsActivity");
        ListView prefs = settings.getView().findViewById(android.R.id.list);
        // Scans the preference rows for the one titled pref_addFont_tit and clicks it.
        for (int i = 0; i < prefs.getCount(); i++) {
            Object item = prefs.getItemAtPosition(i);
            if (item instanceof Preference && main.getString(R.string.pref_addFont_tit).equals(((Preference) item).getTitle()))
                prefs.performItemClick(prefs.getChildAt(i), i, 0);
        }
        // The click starts an activity; its intent must name FontDownloadActivity before
        // AppHost.open builds it.
        Intent intent = AppHost.nextStarted();
        assertEquals(FontDownloadActivity.class.getName(), intent.getComponent().getClassName());
        fonts = AppHost.open(intent);
        // The latest dialog right after opening is the loading dialog; once it closes, the list is
        // filled.
        final Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
    }

    /**
     * Titles in adapter order; the myFonts and allFonts headers are rows too, so indexes here
     * match list positions.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fonts.getListAdapter().getCount(); i++)
            titles.add(((ListItem) fonts.getListAdapter().getItem(i)).getTitle());
        return titles;
    }

    /**
     * Builds a fresh row view from the adapter instead of taking a ListView child, so rows that
     * are not laid out on screen can be checked too.
     */
    private View row(String title) {
        ListView list = fonts.getListView();
        int position = titles().indexOf(title);
        return fonts.getListAdapter().getView(position, null, list);
    }

    /** A tap on a row; a download's wait dialog is waited out. */
    private void tap(String title) {
        ListView list = fonts.getListView();
        int position = titles().indexOf(title);
        // A new latest dialog after the click means the tap opened a wait dialog. Comparing it
        // with the dialog from before keeps taps that open none from waiting on an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(row(title), position, position);
        final Dialog wait = ShadowDialog.getLatestDialog();
        if (wait != before)
            waitFor(() -> !wait.isShowing());
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadedFontIsListedAndOfferedByAddText() throws Exception {
        // Before any download: the myFonts header, the bundled Achafexp, the allFonts header, then
        // the three served names.
        openFonts();
        assertEquals(Arrays.asList(fonts.getString(R.string.myFonts), "Achafexp", fonts.getString(R.string.allFonts),
                "Sans-700", "Sans-regular", "Serif-regular"), titles());

        // The query filters the list as it changes; the wait ends once Serif-regular is the only
        // row left.
        fonts.findViewById(R.id.search).performClick();
        AppHost.find(fonts.getWindow().getDecorView(), SearchView.class).setQuery("serif", false);
        waitFor(() -> titles().equals(Arrays.asList("Serif-regular")));
        tap("Serif-regular");
        // The download lands in StoragePath.FONTS under the .ttf name and must match the served
        // bytes exactly.
        File downloaded = new File(StoragePath.FONTS.getPath(), "Serif-regular.ttf");
        assertArrayEquals(bytes(new File(served.getRoot(), "Serif-regular.ttf")), bytes(downloaded));
        assertEquals(fonts.getString(R.string.fontAdded), ShadowToast.getTextOfLatestToast());
        // Back closes the search: the whole list, the new font among the local ones
        fonts.onBackPressed();
        // Seven rows: the six seen before plus the new local entry, titled with its file name
        // Serif-regular.ttf and placed above the allFonts header.
        waitFor(() -> titles().size() == 7);
        assertTrue(titles().indexOf("Serif-regular.ttf") < titles().indexOf(fonts.getString(R.string.allFonts)));
        // A downloaded font shows its delete button.
        assertEquals(View.VISIBLE, row("Serif-regular.ttf").findViewById(R.id.deleteBut).getVisibility());

        // the add-text option of the all-in-one editor offers it in its font spinner
        assertTrue(addTextFonts().contains("Serif-regular"));
    }

    /** The font names the add-text format dialog offers in the all-in-one editor opened from home. */
    private List<String> addTextFonts() throws Exception {
        // The editor needs a clip to open, so a 1 s 160x120 test pattern is written to
        // Clips/clip.mp4; ffmpeg must be on the path and exit with 0.
        File clip = new File(Environment.getExternalStorageDirectory(), "Clips/clip.mp4");
        clip.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-nostdin", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25:duration=1", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        // Back from the fonts screen and from settings to home
        fonts.onBackPressed();
        main.onBackPressed();
        AppHost.idle();
        // The all-in-one home entry opens a file browser. Tapping internal storage, then Clips,
        // then clip.mp4 must start the editor intent.
        main.findViewById(R.id.homeAllInOne).performClick();
        FileBrowserBaseActivity browser = AppHost.open(AppHost.nextStarted());
        FileBrowsersTest.tap(browser, browser.getString(R.string.intstorage));
        FileBrowsersTest.tap(browser, "Clips");
        FileBrowsersTest.tap(browser, "clip.mp4");
        Intent started = AppHost.nextStarted();
        assertEquals(AllInOneVideoEditingActivity.class.getName(), started.getComponent().getClassName());
        // Built with its own controller so that it can be paused, stopped and destroyed at the
        // end.
        ActivityController<AllInOneVideoEditingActivity> controller = Robolectric.buildActivity(AllInOneVideoEditingActivity.class, started);
        Activity editor = controller.setup().get();
        // Editor controls are pressed only after the seek bar exists.
        waitFor(() -> editor.findViewById(R.id.videoSeeker) != null);
        editor.findViewById(R.id.optionAddText).performClick();
        AppHost.idle();
        editor.findViewById(R.id.formatText).performClick();
        // The format dialog's spinner holds FontItem entries; their name fields are collected.
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.fontSpinner);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            names.add(((FontItem) spinner.getItemAtPosition(i)).name);
        // Back out; the system then ends the editor and its player
        ShadowDialog.getLatestDialog().dismiss();
        // Back may take several presses before the editor is finishing; the loop idles after each
        // one.
        while (!editor.isFinishing()) {
            editor.onBackPressed();
            AppHost.idle();
        }
        // Runs the editor's pause, stop and destroy callbacks through the controller.
        controller.pause().stop().destroy();
        return names;
    }

    @Test
    public void cutDownloadResumesFromItsTempFile() throws Exception {
        downloadOverACutTempFile(false);
    }

    @Test
    public void wholeFileAnsweredToAResumeReplacesTheTempFile() throws Exception {
        downloadOverACutTempFile(true);
    }

    /**
     * A third of Sans-700 is left in its temp file, then a tap downloads the font, with the server
     * answering the resume with the whole file when wholeFileOnly; the font arrives whole either way.
     */
    private void downloadOverACutTempFile(boolean wholeFileOnly) throws Exception {
        // Reference bytes are read first. The cut .tmp file is written only after the screen has
        // loaded, right before the tap.
        byte[] full = bytes(new File(served.getRoot(), "Sans-700.ttf"));
        File temp = new File(StoragePath.FONTS.getPath(), "Sans-700.ttf.tmp");
        openFonts();
        // Keeps the first third, rounded down: from a 9000-byte font, the first 3000 bytes.
        Files.write(temp.toPath(), Arrays.copyOf(full, full.length / 3));
        // A static flag, so it applies to the download the next tap starts.
        EffectServer.wholeFileOnly = wholeFileOnly;

        tap("Sans-700");
        // Either way, the finished file equals the served one and no .tmp is left.
        assertArrayEquals(full, bytes(new File(StoragePath.FONTS.getPath(), "Sans-700.ttf")));
        assertFalse(temp.exists());
    }

    @Test
    public void deleteRemovesADownloadedFontButNotTheBundledOne() throws Exception {
        // Mine.ttf, a copy of Sans-regular, is placed in the fonts folder before the screen opens,
        // so it is listed locally as Mine.
        File earlier = new File(StoragePath.FONTS.getPath(), "Mine.ttf");
        earlier.getParentFile().mkdirs();
        Files.copy(new File(served.getRoot(), "Sans-regular.ttf").toPath(), earlier.toPath());
        // Achafexp.ttf is the bundled font, listed as Achafexp.
        File bundled = new File(StoragePath.FONTS.getPath(), "Achafexp.ttf");
        openFonts();
        // The bundled font gets no delete button; the copied one does.
        assertEquals(View.GONE, row("Achafexp").findViewById(R.id.deleteBut).getVisibility());
        assertEquals(View.VISIBLE, row("Mine").findViewById(R.id.deleteBut).getVisibility());

        // Tapping Mine removes both its file and its row.
        tap("Mine");
        assertFalse(earlier.exists());
        assertFalse(titles().contains("Mine"));
        // The same tap on the bundled font leaves a non-empty file and its row.
        tap("Achafexp");
        assertTrue(bundled.length() > 0);
        assertTrue(titles().contains("Achafexp"));
    }

    /** AppConfig's key as a wrong one: the API refuses it, and the list holds the local fonts only. */
    @Implements(AppConfig.class)
    public static class WrongKey extends com.ixmetor.host.ShadowAppConfig {
        @Implementation
        protected static String FONTAPIKEY() {
            return "NOTTHEKEY";
        }
    }

    @Test
    @Config(shadows = WrongKey.class)
    public void wrongKeyListsNoWebFonts() {
        // With the key refused, only the local section is listed, and the screen stays open rather
        // than finishing.
        openFonts();
        assertEquals(Arrays.asList(fonts.getString(R.string.myFonts), "Achafexp", fonts.getString(R.string.allFonts)), titles());
        assertFalse(fonts.isFinishing());
    }

    @Test
    public void anItemInsertedWithNoSelectedItemIsAppended() {
        // With no item selected, insertItem puts the new item after the last one: after a and b it
        // sits at visible position 2.
        ItemListAdapter adapter = new ItemListAdapter(RuntimeEnvironment.getApplication());
        adapter.addItem(new ListItem("a", ""));
        adapter.addItem(new ListItem("b", ""));
        ListItem inserted = new ListItem("x", "");
        adapter.insertItem(inserted);
        assertEquals(inserted, adapter.getVisibleItem(2));
    }
}
