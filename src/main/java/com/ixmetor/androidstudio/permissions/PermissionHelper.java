/*
 * Checks whether runtime permissions are already held and then runs a shared startup check. If any
 * permission is missing, the listener is parked in PermissionRequestActivity's static callback and
 * that activity is started with the permission names. Otherwise, or before API 23, the check runs
 * at once and reports through the listener on the main thread.
 */
package com.ixmetor.androidstudio.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;

/**
 *
 * This is a helper class for requesting permissions during Marshmallow+
 */

public class PermissionHelper {

    /**
     * For each check, exactly one method is called: onGranted when config init succeeded, and
     * onDenied when it failed.
     */
    public interface ResultListener {
        void onGranted();
        void onDenied();
    }

    /**
     * Checks and requests the given permissions if some are missing.
     *
     * @param permissions A string array of permission names.
     * @param callback The ResultListener instance.
     */
    public static void checkAndRequest(Context ctx, String[] permissions, ResultListener callback){
        // Before API 23 permissions are granted at install time, so nothing is asked.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean allGranted = true;

            // Stops at the first permission not granted; an empty array leaves allGranted true.
            for (String permission : permissions) {
                if(PackageManager.PERMISSION_GRANTED != ctx.checkSelfPermission(permission)) {
                    allGranted = false;
                    break;
                }
            }

            if(allGranted){
                runBasicDetailsCheck(callback, ctx);
                // The check holds its own reference to callback, so clearing the static field only
                // drops a listener left from an earlier request.
                PermissionRequestActivity.callback = null;
            }else{
                // An Intent cannot carry the listener, so the activity reads it from this static
                // field.
                PermissionRequestActivity.callback = callback;

                Intent prStarter = new Intent(ctx, PermissionRequestActivity.class);
                prStarter.putExtra("permissions", permissions);

                ctx.startActivity(prStarter);
            }
        }else{
            runBasicDetailsCheck(callback, ctx);
        }
    }

    private static void runBasicDetailsCheck(final ResultListener listener, final Context context){
        new AsyncTask<Void, Void, Void>(){
            private boolean failed = false;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs synchronously within executeOnExecutor on the caller's thread,
                // so initConfig finishes before runBasicDetailsCheck returns; only its failure is
                // kept.
                try{
                    BasicDetails.initConfig(context);
                    failed = false;
                } catch (Exception e) {
                    failed = true;
                }
            }

            @Override
            protected Void doInBackground(Void... nothing) {
                MainApp.initStorage();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                deliver(result);
            }

            private void deliver(Void feedback){
                if(failed){
                    listener.onDenied();
                }else{
                    listener.onGranted();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
