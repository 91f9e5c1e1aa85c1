/*
 * Opens the upgrade screen with the app marked unpaid and checks its three offer rows. It then
 * taps the first row and expects the purchase to end in a cancelled error dialog. Afterwards the
 * stored paid status must still be false and the screen must still be open.
 */
package com.ixmetor.androidstudio;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyUpgradeTest {

    @Test
    public void offersAreListedAndAPurchaseEndsUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app unpaid first, so the status read at the end can only be true if the tap
        // changed it.
        BasicDetails.updateAppStatus(app, false);
        BuyUpgradeActivity upgrade = AppHost.open(new Intent(app, BuyUpgradeActivity.class));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        LinearLayout rows = upgrade.findViewById(R.id.parentLayout);
        assertEquals(3, rows.getChildCount());
        // Row 0 is the in-app product, identified by a title equal to
        // BasicDetails.getProductSku().
        View inApp = rows.getChildAt(0);
        assertEquals(BasicDetails.getProductSku(), ((TextView) inApp.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals(View.VISIBLE, inApp.findViewById(R.id.itemType).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.itemType).getVisibility());

        inApp.performClick();
        // Lets the work started by the click run before the latest alert dialog is read.
        AppHost.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(upgrade.getString(R.string.appBuyErrorCancelled), shadowOf(error).getMessage().toString());
        // getAppStatus is looked up by its declared signature and made accessible. The invoke with
        // a null receiver works only because the method is static.
        Method appStatus = BasicDetails.class.getDeclaredMethod("getAppStatus", android.content.Context.class);
        appStatus.setAccessible(true);
        assertFalse((Boolean) appStatus.invoke(null, app));
        assertFalse(upgrade.isFinishing());
    }
}
