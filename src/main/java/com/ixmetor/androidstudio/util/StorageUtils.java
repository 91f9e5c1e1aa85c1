/*
 * Collects candidate storage roots and labels them for display. On Android N and later it asks
 * StorageManager for mounted volumes and reads each path by reflection. Earlier versions, and a
 * null volume list, fall back to scanning /proc/mounts, /system/etc/vold.fstab and the siblings of
 * the primary storage folder. The candidates are then reduced to the first path for each total
 * size, and each remaining path becomes a KeyValuePair of path and label.
 */
package com.ixmetor.androidstudio.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.defaults.KeyValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the storage directories available on the device (including emulated storage).
 */
public class StorageUtils {
    /**
     * Returns all available storages in the system (include emulated) in a form of KeyValuePair
     * with the storage path as key and a display name as value. The default external storage
     * directory is always considered.
     */
    public static ArrayList<KeyValuePair> getStorageDirectories() {
        // Final set of paths
        ArrayList<String> rv = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {   //use StorageManager if android N and above
            // Added first, so it wins the size-based dedup below against any volume that reports
            // the same total size.
            rv.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            try {
                StorageManager sMng = (StorageManager) MainApp.getAppContext().getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = null;
                if (sMng != null) {
                    storageVolumes = sMng.getStorageVolumes();
                }
                // A null StorageManager leaves this null as well, which sends control to the
                // file-based scans.
                if (storageVolumes != null) {
                    for (StorageVolume volume : storageVolumes) {
                        // getPath is not public, so it is called by reflection
                        Method getPath = volume.getClass().getMethod("getPath");
                        // isMounted is true for volumes mounted read-write or read-only; every
                        // other state is skipped.
                        boolean isMounted = Environment.MEDIA_MOUNTED.equals(volume.getState()) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(volume.getState());
                        // only mounted volumes with a uuid are added
                        if (isMounted && volume.getUuid() != null) {
                            // An exception from the reflective lookup or invoke goes to the empty
                            // catch: paths added so far stay in rv, and the remaining volumes are
                            // skipped.
                            String path = (String) getPath.invoke(volume);
                            rv.add(path);
                        }
                    }
                } else {
                    rv.addAll(getMountPoints());
                    rv.addAll(getFstabPaths());
                    rv.addAll(getSiblingStorage());
                }
            } catch (Exception ignored) {
            }
        } else {
            rv.addAll(getMountPoints());
            rv.addAll(getFstabPaths());
            rv.addAll(getSiblingStorage());
        }
        // Remove duplicates by comparing the size
        ArrayList<String> out = new ArrayList<>();
        // mark[k] records that rv[k] has the same total size as a path already handled.
        boolean[] mark = new boolean[rv.size()];
        for (int i = 0; i < mark.length; i++) mark[i] = false;
        for (int i = 0; i < rv.size(); i++) {
            File f1 = new File(rv.get(i));
            for (int j = i; j < rv.size(); j++) {
                File f2 = new File(rv.get(j));
                // With j starting at i, an unmarked i adds itself and marks every later path of
                // equal size, and an already marked i adds nothing. For example, sizes 64G, 64G
                // and 32G for "/storage/emulated/0", "/sdcard" and "/mnt/media_rw/card" keep the
                // first and the third, in their original order.
                if (f1.getTotalSpace() == f2.getTotalSpace() && !mark[i]) {
                    out.add(rv.get(j));
                    mark[j] = true;
                } else if (f1.getTotalSpace() == f2.getTotalSpace()) {
                    mark[j] = true;
                }
            }
        }
        //Convert list_of_files to KeyValuePair array
        ArrayList<KeyValuePair> list_of_files = new ArrayList<>();
        // Counts only numbered labels. A non-removable primary plus one card gives the intstorage
        // label and then "storage 1".
        int intStorageNumber = 1;  // internal=internal storage & storage 1 = external storage
        File defaultDrive = Environment.getExternalStorageDirectory();
        for (String file : out) {

            KeyValuePair keyValuePair = new KeyValuePair();
            File f1 = new File(file);
            keyValuePair.key = file;

            // A path is taken to be the primary storage when its total size equals that of the
            // default external directory.
            if (f1.getTotalSpace() == defaultDrive.getTotalSpace()) {
                if (!Environment.isExternalStorageRemovable()) {
                    keyValuePair.value = MainApp.getAppContext().getResources().getString(R.string.intstorage);
                } else {
                    keyValuePair.value = MainApp.getAppContext().getResources().getString(R.string.storage) + " " + intStorageNumber;
                    intStorageNumber += 1;
                }
            } else {
                keyValuePair.value = MainApp.getAppContext().getResources().getString(R.string.storage) + " " + intStorageNumber;
                intStorageNumber += 1;
            }

            list_of_files.add(keyValuePair);
        }

        return list_of_files;
    }

    private static ArrayList<String> parseFstab(File fstab) {
        ArrayList<String> out = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            // Read fstab
            if (fstab.exists()) bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fstab)));
            else return out;
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Parsing each line
                ArrayList<String> lst = parseMountLine(line);
                if (lst != null) out.addAll(lst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    private static ArrayList<String> parseMountLine(String line) {
        ArrayList<String> out = null;
        // Returns null, rather than an empty list, for null, empty and "#" comment lines;
        // parseFstab checks for this.
        if (line == null || line.length() == 0 || line.startsWith("#")) return out;
        out = new ArrayList<>();
        boolean done = false;
        // "auto" is matched as a substring here but as a whole space-separated token in the loop.
        // The path is the token just before it, so "dev_mount sdcard /mnt/sdcard auto /devices/x"
        // gives "/mnt/sdcard".
        if (line.contains("auto")) {
            // Fstab variant
            String[] arr = line.split(" ");
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].equals("auto")) {
                    File f = new File(arr[i - 1]);
                    // The path is accepted only if it is a readable, non-hidden directory with at
                    // least one entry.
                    if (f.listFiles() != null && f.exists() && f.canRead() && !f.isHidden() && f.isDirectory() &&
                            f.listFiles().length > 0) {
                        out.add(f.getAbsolutePath());
                    }
                    // Set even when the path was rejected, so the /mnt/ regex is not tried for
                    // that line.
                    done = true;
                    break;
                }
            }
        }
        // Если смонтировано в папке как в Android StrorageManager
        Pattern p = Pattern.compile("(/mnt/.+?[ ]+)");
        // The lazy match runs from the first "/mnt/" to the next spaces, so "x
        // /mnt/media_rw/sdcard1 vfat" gives "/mnt/media_rw/sdcard1". A path at the very end of the
        // line has no trailing space and is not found.
        Matcher m = p.matcher(line);
        boolean mat = m.find();
        if (!done && mat) {
            String fndData = m.group(1).trim();
            File f = new File(fndData);
            if (f.listFiles() != null && f.exists() && f.canRead() && !f.isHidden() && f.isDirectory() &&
                    f.listFiles().length > 0) {
                out.add(f.getAbsolutePath());
            }
        }
        return out;
    }

    private static ArrayList<String> getMountPoints() {
        ArrayList<String> pathList;
        //check if /proc/mounts exists and create new list from it if it does
        if (!(new File("/proc/mounts").exists())) {
            pathList = new ArrayList<>();
        } else {
            pathList = getProcMountPaths();
        }

        //Adds default storage to the list if it isn't there yet
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        boolean addDefault = true;
        for (int i = 0; i < pathList.size(); i++) {
            // An exact string comparison: the default path is appended last only if no scanned
            // mount point spells it the same way.
            if (pathList.get(i).equals(defaultPath)) {
                addDefault = false;
            }
        }
        if (addDefault)
            pathList.add(defaultPath);

        return pathList;
    }

    private static ArrayList<String> getFstabPaths() {
        // Recheck fstab
        File fstab = new File("/system/etc/vold.fstab");
        ArrayList<String> out = new ArrayList<>();
        // Only this one vold.fstab location is read.
        if (fstab.exists()) { //fstab file exists
            ArrayList<String> lst = parseFstab(fstab);
            out.addAll(lst);
        }
        return out;
    }

    private static ArrayList<String> getSiblingStorage() {
        // Recheck sibling directory
        String volumeState = Environment.getExternalStorageState();
        ArrayList<String> out = new ArrayList<>();
        // Siblings are searched only while primary storage is mounted, either read-write or
        // read-only.
        if (Environment.MEDIA_MOUNTED.equals(volumeState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(volumeState)) {
            // Get all sibling directories
            File external = Environment.getExternalStorageDirectory();
            File parent = external.getParentFile();
            // Two levels up from the primary directory: "/storage/emulated/0" gives the parent
            // "/storage/emulated", and the children of "/storage" are listed.
            String path_parent = parent.getParent();
            if (path_parent != null) {
                File file_parent = new File(path_parent);
                File[] sibling_dirs = file_parent.listFiles();
                // An unreadable parent lists nothing, so it has no siblings to offer.
                if (sibling_dirs == null) return out;
                for (File f : sibling_dirs) {
                    // The primary's own parent is excluded; other readable, non-empty directories
                    // such as "/storage/sdcard1" are kept.
                    if (f.isDirectory() && f.canRead() && f.listFiles().length > 0
                            && !f.getAbsolutePath().equals(parent.getAbsolutePath())) {
                        out.add(f.getAbsolutePath());
                    }
                }
            }
        }
        return out;
    }

    private static ArrayList<String> getProcMountPaths() {
        ArrayList<String> out = new ArrayList<String>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // A line is kept if it names one of the listed file systems together with "vold"
                // or "fuse", or if it is an sdcardfs line mentioning "media" or "mnt" without
                // "obb" or "shell". All of these tests are substring matches anywhere in the line.
                if ((line.contains("fat") || line.contains("fuse")
                        || line.contains("ntfs") || line.contains("exfat")
                        || line.contains("ext3") || line.contains("ext4"))
                        && (line.contains("vold") || line.contains("fuse"))
                        || (line.contains("sdcardfs") && (line.contains("media") ||
                        line.contains("mnt")) && !line.contains("obb") && !line.contains("shell"))
                        ) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken();
                    // The second field of a /proc/mounts line is the mount point, so "/dev/fuse
                    // /storage/emulated fuse rw" gives "/storage/emulated".
                    String mount_point = tokens.nextToken();
                    File f = new File(mount_point);
                    // Same directory checks as in the fstab parsing; a failure to open or read the
                    // file returns whatever was collected so far.
                    if (f.listFiles() != null && f.exists() && f.canRead() && !f.isHidden() &&
                            f.isDirectory() && f.listFiles().length > 0) {
                        out.add(f.getAbsolutePath());
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        return out;
    }
}
