/*
 * Keeps the process-wide state the rest of the app reads statically: the application context, the
 * effects database helper and the Universal Image Loader, all set up once in onCreate. initStorage
 * creates the StoragePath and FileLocation folders and fills them from bundled assets.
 * resetFolders returns the three user-chosen output folders to their defaults and rebuilds the
 * folders. The folder getters read shared preferences and fall back to the *_BAK paths. Every
 * static method needs onCreate to have run first, because they all go through appContext.
 */
package com.ixmetor.androidstudio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixmetor.androidstudio.data.EffectsDatabaseHelper;
import com.ixmetor.androidstudio.enums.FileLocation;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Application class. It holds the application context for the classes that have none, and the
 * output folders chosen in settings.
 */
public class MainApp extends Application {
    private static Context appContext;
    private static EffectsDatabaseHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // This is the Universal Image Loader singleton, not the Glide-based ImageLoader of this
        // package, and it has to be initialised here before any screen asks it to load.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        helper = new EffectsDatabaseHelper(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The effects database (downloadable effects and their passwords).
     */
    public static EffectsDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Creates every storage folder. Runs after the storage permission is granted.
     */
    public static void initStorage() {
        // Folders are made before any copy, because copyAsset opens its targets inside them;
        // mkdirs leaves existing folders alone, so repeated calls only create what is missing.
        for (StoragePath storagePath : StoragePath.values()) {
            new File(storagePath.getPath()).mkdirs();
        }
        // The kaleidoscope option reads its mask from the shapes folder.
        copyAsset("mask.png", StoragePath.SHAPES.getPath());
        for (FileLocation location : FileLocation.values()) {
            new File(location.getPath()).mkdirs();
        }
        // The filter presets render their thumbnails from the sample image and their curve files.
        copyAsset("img_res.png", FileLocation.RESOURCES.getPath());
        // Each name in the presets array becomes one curves file, so a name "x" is copied as
        // "x.acv" into the presets folder.
        for (String preset : appContext.getResources().getStringArray(R.array.photoShopPresets)) {
            copyAsset(preset + ".acv", FileLocation.PRESETS.getPath());
        }
        // The box overlay's shapes read their masks from the shapes folder (entry 0 is "None").
        String[] masks = appContext.getResources().getStringArray(R.array.shapeFileNames);
        String[] inverted = appContext.getResources().getStringArray(R.array.shapeInvFileNames);
        // Both arrays are read with the same index, so the inverted list must be at least as long
        // as the mask list.
        for (int i = 1; i < masks.length; i++) {
            copyAsset(masks[i], StoragePath.SHAPES.getPath());
            copyAsset(inverted[i], StoragePath.SHAPES.getPath());
        }
        // The bundled font (not deletable on the fonts screen, preselected in add-text).
        copyAsset("Achafexp.ttf", StoragePath.FONTS.getPath());
    }

    /**
     * Copies a bundled asset into a storage folder, unless a file of that name is already there.
     */
    private static void copyAsset(String name, String folder) {
        File target = new File(folder, name);
        // A file that is already there is kept as is, so a changed asset only reaches devices
        // where the file is missing.
        if (target.exists()) return;
        try (InputStream in = appContext.getAssets().open(name);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // A failed open, read or write removes the partial file, so the next initStorage tries
            // the copy again instead of skipping a truncated file.
            target.delete();
        }
    }

    /**
     * Called while StoragePath is initialised, so only the *_BAK paths may be read here.
     */
    public static String getAudioFolder() {
        return getFolder("pref_audio_folder_new", StoragePath.AUDIO_BAK);
    }

    public static String getVideoFolder() {
        return getFolder("pref_video_folder_new", StoragePath.VIDEO_BAK);
    }

    public static String getImageFolder() {
        return getFolder("pref_image_folder_new", StoragePath.IMAGES_BAK);
    }

    /**
     * Puts the three output folders back to their defaults.
     */
    public static void resetFolders() {
        StoragePath.AUDIO.setPath(StoragePath.AUDIO_BAK.getPath());
        StoragePath.VIDEO.setPath(StoragePath.VIDEO_BAK.getPath());
        StoragePath.IMAGES.setPath(StoragePath.IMAGES_BAK.getPath());
        getPreferences().edit()
                .remove("pref_audio_folder_new")
                .remove("pref_video_folder_new")
                .remove("pref_image_folder_new")
                .apply();
        // Runs after the paths change, so the default folders exist again.
        initStorage();
    }

    private static String getFolder(String key, StoragePath defaultPath) {
        // The default is read from the *_BAK entry on every call, so it follows any change to that
        // path.
        return getPreferences().getString(key, defaultPath.getPath());
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
