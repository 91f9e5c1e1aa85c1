/*
 * Sends debug messages either to logcat or to a text log file on external storage, chosen by
 * AppConfig.SHOWLOG(). prepareLogFile deletes a file of 500 KB or more and creates a missing one
 * with a header of CPU details and a fixed build string. Only logVerbose writes to the file, and
 * only when logcat output is off, the file exists, the saved preference allows it and the tag
 * lacks "Test".
 */
package com.ixmetor.androidstudio.data;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.StoragePath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
    private static File logFile = new File(Environment.getExternalStorageDirectory().toString() + "/AndroidStudio/.data/log.txt");
    private static SharedPreferences prefs = null;

    public static void prepareLogFile() {
        File folder = new File(StoragePath.TEMP.getPath());
        if (!folder.exists()) folder.mkdirs();
        if (logFile.exists()) {
            // 500 * 1024 = 512000 bytes; the oversized file is deleted but not recreated here, so
            // file logging stops until the next prepareLogFile call creates a fresh one.
            if (logFile.length() >= 500 * 1024) {
                deleteLogFile();
            }
        } else {
            createLogFile();
        }
    }

    public static void logError(String tag, String text) {
        // The three logcat helpers all use the fixed tag "Testing" and print "tag->text"; they do
        // nothing when SHOWLOG() is false.
        if (AppConfig.SHOWLOG()) Log.e("Testing", tag + "->" + text);
    }

    public static File getLogFile() {
        return logFile.exists() ? logFile : null;
    }

    public static void logWarning(String tag, String text) {
        if (AppConfig.SHOWLOG()) Log.w("Testing", tag + "->" + text);
    }

    public static void logDebug(String tag, String text) {
        if (AppConfig.SHOWLOG()) Log.d("Testing", tag + "->" + text);
    }

    /**
     * Returns true only when this call created the file; an existing file or any I/O error returns
     * false, with errors swallowed.
     */
    private static boolean createLogFile() {
        boolean status = false;
        try {
            if (logFile.exists()) return status;
            status = logFile.createNewFile();
            if (!status) return status;
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.append(readCpuInfo()); writer.newLine();
            writer.append("18.27.011-armeabi-v7a-x86");
            writer.newLine();
            writer.close();
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        }
        return status;
    }

    /**
     * Reads /proc/cpuinfo line by line, each line newline-terminated; returns "no Info" when the
     * file is absent and the exception text when reading fails.
     */
    private static String readCpuInfo() {
        String info = "no Info";
        File cpuInfo = new File("/proc/cpuinfo");
        if (cpuInfo.exists()) {
            StringBuilder builder = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String line = reader.readLine();
                while (line != null) {
                    builder.append(line).append("\n");
                    line = reader.readLine();
                }
                reader.close();
                info = builder.toString();

            } catch (IOException e) {
                return e.toString();
            }
        }
        return info;
    }

    private static void deleteLogFile() {
        if (logFile.exists()) {
            logFile.delete();
        }
    }

    //write to a text data logger
    public static void logVerbose(String tag, String text) {
        if (AppConfig.SHOWLOG()) {
            Log.v("Testing", tag + "->" + text);
        } else {
            // Preferences are fetched once and cached in the static field.
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
            }
            // The pref_save_log setting defaults to true, so file logging stays on until the user
            // turns it off.
            boolean logEnabled = prefs == null || prefs.getBoolean("pref_save_log", true);
            if (logFile.exists() && logEnabled && !tag.contains("Test")) {
                try {
                    BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                    writer.append(tag).append("->").append(text);
                    writer.newLine();
                    writer.close();
                } catch (FileNotFoundException ignored) {
                } catch (IOException ignored) {
                }
            }
        }
    }
}
