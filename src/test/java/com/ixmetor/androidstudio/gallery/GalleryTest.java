/*
 * Drives the app's gallery, settings and image viewer screens under Robolectric, using real media
 * files that an ffmpeg process on the host writes, so an ffmpeg executable must be on the PATH.
 * Each test launches the app through AppHost and reaches a screen by clicking a row of the left
 * drawer. It then checks what that screen shows or which intent it starts. Files go into the
 * folders StoragePath reports, so every test that reads those folders sees them.
 */
package com.ixmetor.androidstudio.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetor.androidstudio.GifDisplayerActivity;
import com.ixmetor.androidstudio.MSPlayerHelper;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** A 1 s file in the folder, made by ffmpeg from lavfi sources. */
    public static File make(String folder, String name, String... lavfi) throws Exception {
        // The parent folder is created first because ffmpeg does not create missing directories;
        // "-y" lets a rerun overwrite a file an earlier test left there.
        File out = new File(folder, name);
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        // The caller's lavfi arguments come before "-t 1", so the one-second limit applies to the
        // output, whose path must be the last argument.
        cmd.addAll(Arrays.asList(lavfi));
        cmd.addAll(Arrays.asList("-t", "1", out.getAbsolutePath()));
        // A non-zero exit code, for example from an unknown filter name, fails the test here
        // instead of later when the file turns out to be missing.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    private static Activity openDrawerItem(int position) {
        Activity main = AppHost.launch(true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The row view is looked up by position, so the drawer must already be laid out when
        // launch returns; idle then runs the work the click posted. Position 2 is asserted below
        // to open the gallery, and 3 is the settings screen.
        drawer.performItemClick(drawer.getChildAt(position), position, 0);
        AppHost.idle();
        return main;
    }

    private static List<String> waitForTexts(Activity activity, String expected) {
        // The texts are read again after the wait, so the caller's own assertion decides the
        // result and reports what was on screen.
        AppHost.waitFor(10000, () -> AppHost.visibleTexts(activity).contains(expected));
        return AppHost.visibleTexts(activity);
    }

    @Test
    public void galleryListsTheOutputFoldersAndOpensAVideoInThePlayer() throws Exception {
        // One video and one audio file give each gallery page something to list.
        make(StoragePath.VIDEO.getPath(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10");
        make(StoragePath.AUDIO.getPath(), "tone.m4a", "-f", "lavfi", "-i", "sine");
        Activity main = openDrawerItem(2);
        assertEquals(main.getString(R.string.galleryApp), main.getTitle());

        assertTrue(waitForTexts(main, "clip.mp4").contains("clip.mp4"));
        ViewPager pager = main.findViewById(R.id.pager);
        // Page 1 is the audio page here; false switches without a scroll animation, so that page
        // is current at once.
        pager.setCurrentItem(1, false);
        assertTrue(waitForTexts(main, "tone.m4a").contains("tone.m4a"));

        pager.setCurrentItem(0, false);
        AppHost.idle();
        GridView grid = null;
        // The pager keeps neighbouring pages as children in no fixed order, so each child is
        // searched for the grid whose first item is the clip; if none matches, grid stays null and
        // the click below throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = pager.getChildAt(i).findViewById(R.id.itemList);
            if (page != null && page.getCount() > 0 && "clip.mp4".equals(((MediaItem) page.getItemAtPosition(0)).name)) {
                grid = page;
            }
        }
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Tapping the video must start the player activity with the clip's file as the intent
        // data.
        Intent play = AppHost.nextStarted();
        assertEquals(MSPlayerHelper.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getData().getPath().endsWith("clip.mp4"));
    }

    @Test
    public void galleryShowsItsPagesAgainAfterAnotherScreen() throws Exception {
        make(StoragePath.VIDEO.getPath(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10");
        Activity main = openDrawerItem(2);
        assertTrue(waitForTexts(main, "clip.mp4").contains("clip.mp4"));
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Switching to drawer row 0 and back to row 2 checks that the gallery pages are filled
        // again after another screen replaced them.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        AppHost.idle();
        drawer.performItemClick(drawer.getChildAt(2), 2, 0);
        AppHost.idle();
        assertTrue(waitForTexts(main, "clip.mp4").contains("clip.mp4"));
    }

    @Test
    public void settingsChooseAndResetTheVideoFolderAndMailTheLog() {
        Activity main = openDrawerItem(3);
        // The settings fragment is found by its tag and driven directly instead of through its
        // views.
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("MainOptionsActivity");
        File chosen = new File(StoragePath.IMAGES_BAK.getPath(), "mine");
        chosen.mkdirs();

        // Feeds the fragment the result a folder picker would return, with the chosen path in the
        // SELECTEDFOLDER extra; StoragePath.VIDEO and the preference summary must both follow it.
        settings.onActivityResult(AppConfig.SELECTVIDEOFOLDER(), Activity.RESULT_OK,
                new Intent().putExtra(AppConfig.SELECTEDFOLDER(), chosen.getPath()));
        assertEquals(chosen.getPath(), StoragePath.VIDEO.getPath());
        assertEquals(chosen.getPath(), settings.findPreference("pref_video_folder").getSummary());

        settings.findPreference("pref_reset_folder").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("pref_reset_folder"));
        // Reset puts the video folder back to the path VIDEO_BAK reports.
        assertEquals(StoragePath.VIDEO_BAK.getPath(), StoragePath.VIDEO.getPath());

        settings.findPreference("pref_log_crash_report").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("pref_log_crash_report"));
        // The started intent carries the mail intent in its EXTRA_INTENT extra; that intent must
        // be typed as e-mail and attach the log as a stream.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void imageViewerShowsInfoAndSharesAContentUri() throws Exception {
        AppHost.launch(true);
        // "-frames:v 1" makes the PNG a single 160x120 frame.
        File image = make(StoragePath.IMAGES.getPath(), "frame.png", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=1", "-frames:v", "1");
        GifDisplayerActivity viewer = Robolectric.buildActivity(GifDisplayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(image))).setup().get();

        viewer.findViewById(R.id.mediaInfo).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("frame.png", ((TextView) info.findViewById(R.id.vid_name)).getText().toString());
        // The info dialog writes the size as width, " X ", height.
        assertEquals("160 X 120", ((TextView) info.findViewById(R.id.size)).getText().toString());

        viewer.findViewById(R.id.mediaShare).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri must resolve through the content resolver to the image's MIME type.
        assertEquals("image/png", viewer.getContentResolver().getType(shared));
    }
}
