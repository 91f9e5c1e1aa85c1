/*
 * Checks the launch flow through AppHost. With storage allowed, the launcher must end on
 * MainOptionsActivity showing HomeFragment, and the FONTS and TEMP folders must exist. With
 * storage refused, the launcher finishes with the noStoragePermission toast. The drawer tests tap
 * rows of left_drawer and idle so the fragment change runs, then read the shown fragment. Back
 * from a drawer screen, even after recreation, must return home and leave the activity open.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.Fragment;
import android.widget.ListView;

import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.gallery.HomeFragment;
import com.ixmetor.androidstudio.gallery.JobListener;
import com.ixmetor.androidstudio.gallery.SettingsFragment;
import com.ixmetor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Every screen the main activity shows is looked up under this one tag. A fragment added
     * without it makes this return null, and the instanceof checks then fail.
     */
    private static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("MainOptionsActivity");
    }

    @Test
    public void launcherOpensHomeAfterStorageIsAllowed() {
        Activity main = AppHost.launch(true);

        assertTrue(main instanceof MainOptionsActivity);
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(new File(StoragePath.FONTS.getPath()).isDirectory());
        assertTrue(new File(StoragePath.TEMP.getPath()).isDirectory());
    }

    @Test
    public void refusedStorageClosesTheApp() {
        Activity launcher = AppHost.launch(false);

        assertTrue(launcher instanceof StartUpActivity);
        assertTrue(launcher.isFinishing());
        assertEquals(launcher.getString(R.string.noStoragePermission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensOngoingTasksAndBackReturnsHome() {
        Activity main = AppHost.launch(true);
        ListView drawer = main.findViewById(R.id.left_drawer);

        // Row 1 of the drawer opens JobListener. The idle that follows lets the pending fragment
        // transaction commit before shown() reads it.
        drawer.performItemClick(drawer.getChildAt(1), 1, 0);
        AppHost.idle();
        assertTrue(shown(main) instanceof JobListener);

        main.onBackPressed();
        AppHost.idle();
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(!main.isFinishing());
    }

    @Test
    public void backFromSettingsAfterRecreationReturnsHome() {
        Activity launched = AppHost.launch(true);
        // A separate controller is built from the launched intent so the test can call recreate()
        // on it. Drawer row 3 opens SettingsFragment.
        ActivityController<MainOptionsActivity> controller =
                Robolectric.buildActivity(MainOptionsActivity.class, launched.getIntent()).setup();
        ListView drawer = controller.get().findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, 0);
        AppHost.idle();

        // After recreation the settings fragment must be restored, and back must still lead home
        // rather than close the activity.
        Activity main = controller.recreate().get();
        assertTrue(shown(main) instanceof SettingsFragment);
        main.onBackPressed();
        AppHost.idle();
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(!main.isFinishing());
    }
}
