/*
 * Decides whether a file name's extension belongs to a media kind chosen by bit flags: 1 video, 2
 * audio, 4 image. Image checks go through the platform MIME table and need a type starting with
 * "image". Video and audio checks compare the dotted extension against string arrays that are
 * loaded once from app resources and kept in static fields.
 */
package com.ixmetor.androidstudio.util;

import android.webkit.MimeTypeMap;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;

import java.util.Locale;

public class FileFormatUtils {
    /**
     * Both stay null until loadFormats runs on the first non-image check, then are reused for the
     * life of the process.
     */
    private static String[] videoFormats = null, audioFormats = null;

    private static String getExtension(String fileName) {
        String extension = null;
        try {
            //If filename or extension is null
            String[] ext = fileName.split("\\.");
            // The last dot-separated piece wins, so "clip.final.MP4" gives "mp4", and a name with
            // no dot gives the whole name lowercased.
            extension = ext[ext.length - 1].toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
        }

        return extension;
    }

    private static void loadFormats() {
        if (videoFormats == null)
            videoFormats = MainApp.getAppContext().getResources().getStringArray(R.array.video_formats_new);
        if (audioFormats == null)
            audioFormats = MainApp.getAppContext().getResources().getStringArray(R.array.audio_formats_new);
    }

    public static boolean isFileOfType(String fileName, int mediaOptions) {
        //check if the file is of the specified type (flags: 1 video, 2 audio, 4 image)
        boolean isOfType = true;

        String extension = getExtension(fileName);

        // When flag 4 is set, flags 1 and 2 are ignored.
        if ((mediaOptions & 4) == 4) {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            final String imageMime = "image";
            String givenFileType = map.getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
            if (givenFileType == null)
                isOfType = false;
            else if (!givenFileType.startsWith(imageMime))
                isOfType = false;
        } else {
            String ext;

            loadFormats();

            // The list entries are compared exactly, so the dot is prefixed: "mp4" becomes ".mp4".
            ext = "." + extension.toLowerCase(Locale.ENGLISH);

            if ((mediaOptions & 1) == 1) {
                for (String videoFormat : videoFormats) {
                    if (videoFormat.equals(ext)) {
                        // The first match returns true, and video is searched before audio when
                        // both flags are set (mediaOptions 3).
                        return isOfType;
                    }
                }
            }
            if ((mediaOptions & 2) == 2) {
                for (String audioFormat : audioFormats) {
                    if (audioFormat.equals(ext)) {
                        return isOfType;
                    }
                }
            }

            // Reached when no selected list matched, which includes mediaOptions 0.
            isOfType = false;
        }

        return isOfType;
    }
}
