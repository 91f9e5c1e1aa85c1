/*
 * Serves as the base type for media readers and as a registry that chooses a reader by file
 * extension. The static block walks the handler factories in array order and maps each extension
 * they report to its factory. open splits the lowercased file name on dots, looks up the last
 * piece, asks that factory for a new instance, then sets the listener and the file in that order.
 * The base getters return fixed values (0, -1, null, "Unknown") that subclasses created by the
 * factories can override.
 */
package com.ixmetor.androidstudio.audioprocessing;

import com.ixmetor.androidstudio.mediahandlers.AviHandler;
import com.ixmetor.androidstudio.mediahandlers.GenericMediaHandler;
import com.ixmetor.androidstudio.mediahandlers.Mp4Handler;
import com.ixmetor.androidstudio.mediahandlers.WebmHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaFile {

    public static interface ProgressListener {
        public boolean onProgress(double fractionComplete);
    }

    protected ProgressListener progressListener = null;
    protected File file = null;

    protected MediaFile() {
    }

    private void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setFile(File file) throws IOException {
        this.file = file;
    }

    public int getSeekableFrameOffset(int frame) {
        return -1;
    }

    public int getNumFrames() {
        return 0;
    }

    public int getSamplesPerFrame() {
        return 0;
    }

    public int[] getFrameGains() {
        return null;
    }

    public int getAvgBitrateKbps() {
        return 0;
    }

    public int getSampleRate() {
        return 0;
    }

    public String getFormatName() {
        return "Unknown";
    }

    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static interface MediaHandlerFactory {

        /**
         * @return the file extensions that this factory handles
         */
        String[] getExtensions();

        MediaFile createHandler();

    }

    /**
     * Order matters: when two factories list the same extension, the later one wins in
     * extensionMap, while supportedExtensions keeps both entries.
     */
    private static  MediaHandlerFactory[] handlers = {
            Mp4Handler.getFactory(),
            GenericMediaHandler.getFactory(),
            WebmHandler.getFactory(),
            AviHandler.getFactory()
    };

    private static ArrayList<String> supportedExtensions = new ArrayList<String>();
    private static HashMap<String, MediaHandlerFactory> extensionMap = new HashMap<String, MediaHandlerFactory>();

    static {

        for(MediaHandlerFactory factory : handlers) {
            for(String extension : factory.getExtensions()) {
                supportedExtensions.add(extension);
                extensionMap.put(extension, factory);
            }
        }

    }

    /**
     * A name without a dot such as "track", or one ending in a dot such as "song." (trailing empty
     * pieces are dropped), splits into one piece and is unsupported; "a.MP4" checks "mp4". A null
     * name throws NullPointerException.
     */
    public static boolean isSupported(String filename) {
        filename = filename.toLowerCase();
        String extension[] = filename.split("\\.");
        if (extension.length < 2)
            return false;
        return extensionMap.containsKey(extension[extension.length-1]);

    }

    public static MediaFile open(String filename, ProgressListener listener)
            throws IOException {
        File inputFile = new File(filename);
        // Existence is checked before the extension, so a missing file throws even if its
        // extension is unsupported, while an existing file with an unknown extension returns null.
        if(!inputFile.exists()) {
            throw new FileNotFoundException(filename);
        }
        MediaFile mediaFile = null;

        // Only the name part is split here, unlike isSupported, so dots in parent directory names
        // do not affect the lookup.
        String nameLower = inputFile.getName().toLowerCase();
        String extension[] = nameLower.split("\\.");
        if (extension.length < 2)
            return null;

        MediaHandlerFactory factory = extensionMap.get(extension[extension.length-1]);
        if(factory == null) {
            return null;
        }
        else {
            mediaFile = factory.createHandler();
            // The listener is set before setFile, so an overriding setFile already has it when it
            // runs.
            mediaFile.setProgressListener(listener);
            mediaFile.setFile(inputFile);

        }

        return mediaFile;
    }
}
