package com.ixmetor.androidstudio.nativesupport;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import com.ixmetor.androidstudio.defaults.AppConfig;

/**
 * JNI bridge for app identity, app status and view id lookups
 */
public class BasicDetails {

    static {
        // Runs on first use of the class, so every native method below is bound before it can be
        // called. If the library is missing, class initialization fails.
        System.loadLibrary(getLibraryName());
    }

    /**
     * function for returning name of library to load
     *
     * @return name of the native library
     */
    public static String getLibraryName() {
        return "MediaShop_2";
    }

    /**
     * Function for initializing config
     *
     * @param context application context
     */
    public static void initConfig(Context context) throws Exception {
        // Turns a native link failure during config setup into a checked exception that callers
        // must handle.
        try {
            AppConfig.setContextDefault(context);
        } catch (UnsatisfiedLinkError e) {
            throw new Exception(e);
        }
    }

    /**
     * Calling the native function setAppStatus
     *
     * @param context application context
     * @param status  boolean value
     */
    public static void updateAppStatus(final Context context, final boolean status) {
        setAppStatus(context, status);
    }

    /**
     * Calling the native function getProSku
     *
     * @return SKU string value
     */

    public static String getProductSku() {
        return getProSku();
    }

    /**
     * Calling the native function getAppID
     *
     * @param context application context
     * @return returns the application ID
     */
    public static String getAppIdentifier(Context context) {
        return getAppID(context);
    }

    /**
     * The function to check whether app is active,
     * If not then make the app active and continues.
     *
     * @param context application context
     */
    public static boolean ensureAppActive(final Context context) {
        // Always returns true. A false native status is first written back as true.
        boolean appActiveStatus = getAppStatus(context);
        if (!appActiveStatus) {
            appActiveStatus = true;
            updateAppStatus(context, true);
        }
        return appActiveStatus;
    }

    public static int getMenuItemId(Context context, final MenuItem item) {
        return getItemID(context, item);
    }

    /**
     * The view's own context is passed, so callers need not supply one.
     */
    public static int getViewId(final View view) {
        return getID(view.getContext(), view);
    }

    private static native String getAppID(final Context context);

    private static native boolean getAppStatus(final Context context);

    private static native String getProSku();

    private static native int getID(final Context context, final View view);

    private static native boolean setAppStatus(final Context context, final boolean status);

    private static native int getItemID(final Context context, final MenuItem item);
}
