package com.ixmetor.host;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import com.ixmetor.androidstudio.nativesupport.BasicDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library MediaShop_2, BasicDetails part: view and menu ids are the
 * views' own ids, the app status is a stored flag that starts false (as a licence answer that
 * refuses), and the SKU and app id are plain strings.
 */
@Implements(BasicDetails.class)
public class ShadowBasicDetails {
    private static boolean appStatus = false;

    @Implementation
    protected static String getAppID(Context context) {
        return "app-id";
    }

    @Implementation
    protected static boolean getAppStatus(Context context) {
        return appStatus;
    }

    @Implementation
    protected static boolean setAppStatus(Context context, boolean status) {
        appStatus = status;
        return true;
    }

    @Implementation
    protected static String getProSku() {
        return "pro_upgrade";
    }

    @Implementation
    protected static int getID(Context context, View view) {
        return view.getId();
    }

    @Implementation
    protected static int getItemID(Context context, MenuItem item) {
        return item.getItemId();
    }
}
