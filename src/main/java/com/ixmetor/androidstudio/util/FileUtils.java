/*
 * Stores thumbnails as PNG files in one folder, naming each file from a hash of its key. After
 * every write it deletes the least recently modified files until the folder's total size is within
 * maxSize. Instances come only from createCache, which first makes sure the folder exists.
 */
package com.ixmetor.androidstudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Size-capped disk cache of thumbnails, one PNG file per media path.
 */
public class FileUtils {
    private final File directory;
    private final long maxSize;

    private FileUtils(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * A folder of that name in the app's external cache.
     */
    public static File getCacheDirectory(String name) {
        return new File(StorageEnv.getCacheDir(), name);
    }

    /**
     * Opens the cache in the folder, or returns null when the folder cannot be made.
     */
    public static FileUtils createCache(File directory, long maxSize) {
        if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
            return null;
        }
        return new FileUtils(directory, maxSize);
    }

    /**
     * Two keys with the same hashCode and the same length map to one file, so the later addBitmap
     * overwrites the earlier one.
     */
    private File fileFor(String key) {
        // Keys are file paths, so they are hashed into a plain file name.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + key.length() + ".png");
    }

    /**
     * Returns null when no file exists; reads are synchronized on the instance with addBitmap and
     * its trim.
     */
    public synchronized Bitmap getBitmap(String key) {
        File file = fileFor(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public synchronized void addBitmap(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(fileFor(key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write returns without trimming.
            return;
        }
        trim();
    }

    /**
     * Deletes the oldest files until the folder fits the size cap.
     */
    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Oldest first: with maxSize 100 and files of 40, 50 and 30 bytes in that age order, the
        // total of 120 drops to 80 after one delete and the loop stops. A file that alone exceeds
        // the cap is deleted too, even the one just written.
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
