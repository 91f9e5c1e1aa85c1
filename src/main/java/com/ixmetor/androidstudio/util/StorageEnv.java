/*
 * Package-private wrappers for storage queries: the usable bytes of a path, whether primary
 * external storage is removable, and the app's external cache directory.
 */
package com.ixmetor.androidstudio.util;

import android.os.Environment;

import com.ixmetor.androidstudio.MainApp;

import java.io.File;

class StorageEnv {
    static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    static boolean isRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    static File getCacheDir() {
        File cacheDir;
        // Always true here, so the context's external cache directory is returned and the manual
        // path below is not built.
        if (isExternalCacheSupported()) {
            cacheDir = MainApp.getAppContext().getExternalCacheDir();
        } else {
            // Construct the external cache dir manually
            final String cacheDirPath = "/Android/data/" + MainApp.getAppContext().getPackageName() + "/cache/";
            cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPath);
        }

        return cacheDir;
    }

    private static boolean isExternalCacheSupported() {
        return true;
    }
}
