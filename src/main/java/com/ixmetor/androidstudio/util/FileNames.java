package com.ixmetor.androidstudio.util;

import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.enums.StoragePath;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileNames {
    private static final String[] forbiddenChars;  //characters that are not allowed in filename
    private static final String[] forbiddenPatterns;    //regex patterns matching forbiddenChars
    private static Calendar cal = null;
    private static SimpleDateFormat sdf = null;

    static {
        //sets values for static finals
        forbiddenChars = new String[]{"%", "[", "]", ";", ",", "\'", ":"};
        // Each entry is the regex for the character at the same index in forbiddenChars, so the
        // two arrays must stay aligned. [ and ] are escaped because replaceAll takes a regex.
        forbiddenPatterns = new String[]{"%", "\\[", "\\]", ";", ",", "\'", ":"};

        cal = null;
        sdf = null;
    }

    /**
     * Only the name is changed, not the parent path: "a[1].mp3" becomes "a_1_.mp3". A unique name
     * is looked up only when something was replaced.
     */
    public static File sanitizeFile(File value) {
        //changes a file if it contains forbidden characters
        boolean fileChanged = false;
        File retFile = value;

        for (int i = 0; i < forbiddenChars.length; i++) {
            if (retFile.getName().contains(forbiddenChars[i])) {
                String fname = retFile.getName().replaceAll(forbiddenPatterns[i], "_");
                retFile = new File(retFile.getParent(), fname);
                fileChanged = true;
            }
        }

        if (fileChanged)
            retFile = uniqueFile(retFile);

        return retFile;
    }

    public static String formatDate(long timeMillis) {
        // sdf is shared. stripTimestamp parses with it, so each create method first sets it to the
        // file-name pattern.
        sdf = new SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault());
        Date date = new Date(timeMillis);

        return sdf.format(date);
    }

    private static String getExtensionLower(String fileName) {
        String[] ext = fileName.split("\\.");
        return ext[ext.length - 1].toLowerCase(Locale.ENGLISH);
    }

    public static String createImageFileName(String givenName, String editOption) {
        //create an image file name
        sdf = new SimpleDateFormat("ddMMMyy-HHmmss", Locale.ENGLISH);
        cal = Calendar.getInstance();
        // The base becomes folder/name_<date>-<time>, after stripTimestamp has removed any earlier
        // stamp from name.
        String dateStr = sdf.format(cal.getTime());

        //name format: givenName_ddMMMyy-HHmmss, checked for uniqueness without extension
        return uniqueFileName(StoragePath.IMAGES.getPath() + File.separator + stripTimestamp(givenName)
                + "_" + dateStr, "");
    }

    public static String createVideoFileName(String givenName, String editOption, String extension) {
        //create a video file name
        sdf = new SimpleDateFormat("ddMMMyy-HHmmss", Locale.ENGLISH);
        cal = Calendar.getInstance();
        String dateStr = sdf.format(cal.getTime());

        //name format: givenName_ddMMMyy-HHmmss, the third argument is used as extension for the uniqueness check
        return uniqueFileName(StoragePath.VIDEO.getPath() + File.separator + stripTimestamp(givenName)
                + "_" + dateStr, extension);
    }

    private static String stripExtension(String str) {
        String[] sa = str.split("\\.");
        StringBuilder sbRet = new StringBuilder();
        // Joins every part but the last without dots: "a.mp3" gives "a", "a.b.mp3" gives "ab".
        for (int i = 0; i < sa.length - 1; i++) {
            sbRet.append(sa[i]);
        }
        return sbRet.toString();
    }

    /**
     * Tries "_1", "_2" and so on until the name plus extension neither exists nor equals, ignoring
     * case, a queued task's outputFile. The returned name never includes the extension: if x.mp3
     * exists, the result is "x_1".
     */
    private static String uniqueFileName(String givenName, String extension) {
        String saveFileName = givenName + extension;    //finally give an extension & check
        File fPath = new File(saveFileName);
        boolean writeFlag = false;

        int i = 0;
        do {
            writeFlag = fPath.exists();

            if (!writeFlag) {
                //also avoid names already used as paths of queued tasks
                for (int j = 0; j < FFmpegJobQueue.getTasks().size(); j++) {
                    if (fPath.getAbsolutePath().equalsIgnoreCase(FFmpegJobQueue.getTasks().get(j).outputFile)) {
                        writeFlag = true;
                        break;
                    }
                }
            }

            if (writeFlag) {
                saveFileName = givenName + "_" + ++i + extension;
                fPath = new File(saveFileName);
            }
        } while (writeFlag);

        if (i > 0)
            saveFileName = givenName + "_" + i;
        else
            saveFileName = givenName;

        return saveFileName;
    }

    public static String createAudioFileName(String givenFileName, String editOption, String extension) {
        //create a proper output file name
        sdf = new SimpleDateFormat("ddMMMyy-HHmmss", Locale.ENGLISH);
        cal = Calendar.getInstance();
        String dateStr = sdf.format(cal.getTime());

        //name format: givenFileName_ddMMMyy-HHmmss, the third argument is used as extension for the uniqueness check
        return uniqueFileName(StoragePath.AUDIO.getPath() + File.separator + stripTimestamp(givenFileName)
                + "_" + dateStr, extension);
    }

    /**
     * Children go first, since a directory must be empty before it can be deleted. Failed deletes
     * are ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * For files the counter goes before the lowercased extension: if "clip.MP4" exists, the result
     * is "clip_1.mp4". Directories and names without a dot keep their full name.
     */
    private static File uniqueFile(File givenFile) {
        //create a unique filename
        int i = 0;
        String subString = givenFile.getName(), extension = "";

        File retFile = givenFile;
        if (!givenFile.isDirectory() && givenFile.getName().contains(".")) {
            subString = stripExtension(givenFile.getName());
            extension = "." + getExtensionLower(givenFile.getName());
        }

        while (retFile.exists()) {
            i += 1;
            String nFileName = subString + "_" + i + extension;
            retFile = new File(retFile.getParent(), nFileName);
        }
        return retFile;
    }

    /**
     * Removes "_<date>-<time>" or "_<date>-<time>_<n>" so that a new stamp replaces the old one
     * instead of being appended: "song_<stamp>_2" gives "song". Any other name is returned
     * unchanged.
     */
    private static String stripTimestamp(String givenName) {
        //strip off time from the filename if it is in the format filename_ddMMMyy-HHmmss or filename_ddMMMyy-HHmmss_number
        String newName = "", oldName = givenName;

        String[] nameArray = oldName.split("_");
        String timeStamp = nameArray[nameArray.length - 1];

        try {
            String mDate = nameArray[nameArray.length - 2];
            // The last part must be an integer and the one before it must parse with sdf;
            // otherwise the date-only case is tried.
            Integer.parseInt(timeStamp);    //if unable to parse, then catch will be triggered and we wont get anywhere
            sdf.parse(mDate);   //same as above

            for (int i = 0; i < nameArray.length - 2; i++) {
                if (i > 0)
                    newName += "_";
                newName += nameArray[i];
            }
            oldName = newName;
        } catch (Exception e) {
            //no trailing number, check whether the name ends with a date only
            try {
                sdf.parse(timeStamp);
                //will only reach here if that is a date!

                for (int i = 0; i < nameArray.length - 1; i++) {
                    if (i > 0)
                        newName += "_";
                    newName += nameArray[i];
                }
                oldName = newName;
            } catch (Exception ignored) {
                //cannot parse or none available, no need to check
            }
        }

        return oldName;
    }
}
