/*
 * Opens the filter presets screen from the home screen and waits until its four cells are laid out
 * with every thumbnail's progress indicator hidden. One test reads the generated 144x144 thumbnail
 * PNGs from the resources folder with ImageIO, then toggles a preset and checks its flag in the
 * filter_options preferences. The other narrows the grid by search, then checks that back first
 * restores the full list and only then finishes with RESULT_OK.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixmetor.androidstudio.enums.FileLocation;
import com.ixmetor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterPresetsTest {

    /** Home's filter-presets entry, tapped: the screen it starts, once every thumbnail shows. */
    private static FilterEnableActivity openPresets() {
        Activity main = AppHost.launch(true);
        main.findViewById(R.id.homeFilterPresets).performClick();
        FilterEnableActivity presets = AppHost.open(AppHost.nextStarted());
        GridView grid = presets.findViewById(R.id.effectCards);
        // Ready only when exactly four children are laid out and none shows imgDnPg. An empty grid
        // fails the count, so the loop passing with no children is not enough.
        until(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).findViewById(R.id.imgDnPg).getVisibility() != View.GONE) return false;
            }
            return grid.getChildCount() == 4;
        });
        return presets;
    }

    /** Runs the main looper (the grid's layout, the filter's results) until done holds. */
    private static void until(BooleanSupplier done) {
        AppHost.waitFor(20000, done);
    }

    /**
     * Reads only the laid-out children, so the list reflects what the filter left on screen.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.filter_name)).getText().toString());
        }
        return titles;
    }

    @Test
    public void thumbnailsAreRenderedAndATapTogglesThePreset() throws Exception {
        FilterEnableActivity presets = openPresets();
        GridView grid = presets.findViewById(R.id.effectCards);

        assertEquals(List.of("Cross process", "Darker", "Lighter", "Negative"), titles(grid));
        for (String name : presets.getResources().getStringArray(R.array.photoShopPresets)) {
            // Each preset array entry gives a file named ic_ plus the entry plus _144dp.png in the
            // resources folder.
            BufferedImage thumb = ImageIO.read(new File(FileLocation.RESOURCES.getPath(), "ic_" + name + "_144dp.png"));
            assertEquals(144, thumb.getWidth());
            assertEquals(144, thumb.getHeight());
        }
        // the negative curve turns the sample's corner (0, 0, 128) into (255, 255, 127)
        BufferedImage negative = ImageIO.read(new File(FileLocation.RESOURCES.getPath(), "ic_negative_144dp.png"));
        // The delta of 2 applies to the packed 24-bit value, so only the blue byte may differ, by
        // up to 2. A change of one in green already moves the value by 256.
        assertEquals(0xFFFF7F, negative.getRGB(0, 0) & 0xFFFFFF, 2);

        // Child 1 is Darker. A tap sets its darker flag and selects the cell, and a second tap
        // turns the flag off.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        until(() -> grid.getChildAt(1).findViewById(R.id.setSelection).isSelected());
        assertTrue(presets.getSharedPreferences("filter_options", Context.MODE_PRIVATE).getBoolean("darker", false));
        assertTrue(grid.getChildAt(1).findViewById(R.id.setSelection).isSelected());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppHost.idle();
        // The default of true means this passes only if the flag was written as false, not merely
        // left unset.
        assertFalse(presets.getSharedPreferences("filter_options", Context.MODE_PRIVATE).getBoolean("darker", true));
    }

    @Test
    public void searchNarrowsTheListAndBackReturnsOk() {
        FilterEnableActivity presets = openPresets();
        GridView grid = presets.findViewById(R.id.effectCards);
        presets.findViewById(R.id.search).performClick();
        AppHost.idle();
        SearchView search = AppHost.find(presets.getWindow().getDecorView(), SearchView.class);

        // Upper-case LIGHT still matches Lighter, so the filter ignores case.
        search.setQuery("LIGHT", false);
        until(() -> grid.getChildCount() == 1);
        assertEquals(List.of("Lighter"), titles(grid));

        // The first back restores all four cells without finishing; the second finishes the screen
        // with RESULT_OK.
        presets.onBackPressed();
        until(() -> grid.getChildCount() == 4);
        assertEquals(4, titles(grid).size());
        assertFalse(presets.isFinishing());

        presets.onBackPressed();
        assertTrue(presets.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(presets).getResultCode());
    }
}
