/*
 * Routes a media URI to the player. It first asks for storage write permission, then has
 * MediaPathResolver turn the intent's URI into a file path, then starts MSMediaPlayerActivity with
 * a file URI and finishes. Each failure (denied permission, wrong file type, failed file) shows
 * its own toast and finishes.
 */
package com.ixmetor.androidstudio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixmetor.androidstudio.permissions.PermissionHelper;
import com.ixmetor.androidstudio.util.MediaPathResolver;

import java.io.File;

public class MSPlayerHelper extends Activity
        implements MediaPathResolver.PathCallback, PermissionHelper.ResultListener {
    @Override
    public void onGranted() {
        Uri rcvdUri = getIntent().getData();
        // The callback is registered before scanning so that the result reaches onFileReady or one
        // of the failure methods.
        MediaPathResolver.setCallback(this, "", 3);
        MediaPathResolver.scanUri(rcvdUri, this);
    }

    @Override
    public void onFileReady(String filePath) {
        Intent launchPlayer = new Intent(this,
                MSMediaPlayerActivity.class);
        // A file URI lets the player take the path directly from getPath.
        launchPlayer.setData(Uri.fromFile(new File(filePath)));
        startActivity(launchPlayer);
        finish();
    }

    @Override
    public void onDenied() {
        Toast.makeText(this, R.string.noStoragePermission, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onWrongFileType() {
        Toast.makeText(this, R.string.wrongFile, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onFileFailed() {
        Toast.makeText(this, R.string.renameFile, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The outcome arrives in onGranted or onDenied.
        PermissionHelper.checkAndRequest(this, new String[]{storagePermission }, this);
    }
}
