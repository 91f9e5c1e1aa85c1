/*
 * Runs the runtime permission dialog for the permissions passed in the "permissions" extra and
 * reports the outcome to the static callback that PermissionHelper sets before starting it.
 * onCreate records which missing permissions had no rationale and then requests them all.
 * onRequestPermissionsResult compares the answers with that record: a full grant runs the startup
 * check, most denials report onDenied, and some lead to a dialog offering the app's settings
 * screen. Returning from settings restarts the whole check through PermissionHelper.
 */
package com.ixmetor.androidstudio.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;

import java.util.ArrayList;

/**
 * 
 * Internal support activity for requesting permissions during Marshmallow+
 */

public class PermissionRequestActivity extends Activity {

    /**
     * Set by PermissionHelper before this activity starts; when it is null the finish methods only
     * close the activity.
     */
    static PermissionHelper.ResultListener callback;
    private String[] requestedPermissions;
    private ArrayList<String> missingPermissions;
    /**
     * Snapshot taken before the request: missing permissions whose rationale flag was false, which
     * Android also reports for a permission never asked before.
     */
    private ArrayList<String> permanentlyDenied;
    /**
     * Request code matched in onActivityResult to recognise the return from the settings screen.
     */
    private static final int SETTINGS_REQUEST = 6739;

    private void showSettingsDialog(){
        new AlertDialog.Builder(this).setTitle(R.string.strgPermTitle)
                .setMessage(R.string.strgPermMsg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);

                        // The settings screen's result arrives in onActivityResult, which re-runs
                        // the permission check.
                        startActivityForResult(intent, SETTINGS_REQUEST);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishDenied();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finishDenied();
                    }
                })
                .show();
    }

    /**
     * initConfig runs on the calling thread and only its failure is recorded. initStorage then
     * runs on the pool, and the listener is called on the main thread: onDenied if initConfig
     * threw, otherwise onGranted.
     */
    private void checkBasicDetails(){
        boolean failed;
        try{
            BasicDetails.initConfig(this);
            failed = false;
        } catch (Exception e) {
            failed = true;
        }

        new AsyncTask<Boolean, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Boolean... flags) {
                MainApp.initStorage();
                return flags[0];
            }

            @Override
            protected void onPostExecute(Boolean result) {
                deliver(result);
            }

            private void deliver(Boolean isError){
                if(isError){
                    // Reads the static callback when the task ends, not when it starts.
                    callback.onDenied();
                }else{
                    callback.onGranted();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, failed);
    }

    private void finishDenied(){
        if(null != callback){
            callback.onDenied();
        }

        this.finish();
    }

    /**
     * The activity finishes right away while the startup check continues in the background and
     * calls the listener later; with no callback no check runs.
     */
    private void finishGranted(){
        if(null != callback){
            checkBasicDetails();
        }

        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(SETTINGS_REQUEST == requestCode){
            if(null != callback){
                // Starts over: if the permissions are now granted the startup check runs,
                // otherwise a new instance of this activity asks again; this instance finishes
                // either way.
                PermissionHelper.checkAndRequest(this, requestedPermissions, callback);
            }
        }

        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Without the extra nothing can be requested, so the activity closes without calling the
        // callback.
        if(null != intent && intent.hasExtra("permissions")){
            Window window = getWindow();

            window.setStatusBarColor(Color.TRANSPARENT);

            requestedPermissions = intent.getStringArrayExtra("permissions");
            missingPermissions = new ArrayList<>();
            permanentlyDenied = new ArrayList<>();

            for(String permission : requestedPermissions){
                if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission)) {
                    missingPermissions.add(permission);

                    if(!shouldShowRequestPermissionRationale(permission)){
                        permanentlyDenied.add(permission);
                    }
                }
            }

            // Requests the full list, including permissions already granted; the request code is
            // not checked in the result.
            requestPermissions(requestedPermissions, 1);
        }else{
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0) {

            missingPermissions.clear();

            // grantResults and permissions share indexes, so each refused entry maps to its name.
            for (int a=0;a<grantResults.length;a++) {
                if (grantResults[a] != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permissions[a]);
                }
            }

            if(0 == missingPermissions.size()){
                finishGranted();
            }else{
                // A refused permission that now has a rationale goes to deniedWithRationale, and
                // one without a rationale that is not in the snapshot goes to newlyDenied; either
                // list being non-empty reports onDenied. Only when every refused permission was in
                // the snapshot and still has no rationale is the settings dialog shown. Example:
                // with CAMERA and RECORD_AUDIO both refused, a rationale for either sends
                // onDenied, while neither having one and both in the snapshot shows the dialog.
                ArrayList<String> newlyDenied = new ArrayList<>();
                // The pre-request snapshot stays in the field this.permanentlyDenied.
                ArrayList<String> deniedWithRationale = new ArrayList<>();

                for(String permission : missingPermissions){
                    if(shouldShowRequestPermissionRationale(permission)){
                        deniedWithRationale.add(permission);
                    }else{
                        if(!this.permanentlyDenied.contains(permission)){
                            newlyDenied.add(permission);
                        }
                    }
                }

                if(newlyDenied.size() > 0){
                    finishDenied();
                }else{
                    if(deniedWithRationale.size() > 0){
                        finishDenied();
                    }else{
                        showSettingsDialog();
                    }
                }
            }

        } else {
            finishDenied();
        }
    }
}
