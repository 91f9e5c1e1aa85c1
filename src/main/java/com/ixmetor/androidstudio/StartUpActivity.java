/*
 * Entry screen: it asks for external storage write permission and, once granted, clears and
 * recreates the temp directory when no FFmpeg jobs are queued. It then opens MainOptionsActivity
 * and finishes. Denial shows a toast and closes. PermissionHelper calls back onGranted or
 * onDenied, which keeps the temp cleanup behind the permission check.
 */
package com.ixmetor.androidstudio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.permissions.PermissionHelper;
import com.ixmetor.androidstudio.util.FileNames;

import java.io.File;
import java.util.Objects;

public class StartUpActivity extends Activity implements PermissionHelper.ResultListener {
    private void checkTempThenStart() {
        // The temp directory is wiped only when the job queue is empty, so files used by pending
        // jobs survive; with jobs queued it goes straight to the main screen.
        if (FFmpegJobQueue.getTasks().size() <= 0) {
            (new AsyncTask<Void, Void, Void>() {
                private Void createTempDir(Void... params) {
                    File tempPath = new File(StoragePath.TEMP.getPath());
                    FileNames.deleteRecursive(tempPath);
                    tempPath.mkdirs();
                    return null;
                }

                // Runs through onPostExecute on the UI thread after deletion and mkdirs, so the
                // main screen starts only after cleanup.
                private void onTempDirCreated(Void result) {
                    launchMainActivity();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return createTempDir(params);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    onTempDirCreated(aVoid);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        Logger.prepareLogFile();
        PreferenceManager.setDefaultValues(
                StartUpActivity.this, R.xml.preferences, false);
        Intent startIntent = getIntent();
        Intent openMainActivity =
                new Intent(StartUpActivity.this,
                        MainOptionsActivity.class);
        // On API 25 and above, a launch with the GALLERY action asks the main activity, through an
        // extra set to 2, to show a different fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (startIntent != null &&
                    Objects.equals(startIntent.getAction(),
                            "com.example.androidstudio.GALLERY")) {
                openMainActivity.putExtra("change-mainact-frag",
                        2);
            }
        }
        startActivity(openMainActivity);
        // Finishing takes the startup screen off the back stack.
        finish();
    }

    @Override
    public void onGranted() {
        checkTempThenStart();
    }

    @Override
    public void onDenied() {
        Toast.makeText(StartUpActivity.this, R.string.noStoragePermission, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        // The result comes back through onGranted or onDenied.
        PermissionHelper.checkAndRequest(StartUpActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, StartUpActivity.this);
    }
}
