/*
 * Filters directory listings. With acceptAllFiles set, any readable non-hidden file or directory
 * passes. Otherwise non-hidden directories pass, and so do files whose lowercased name ends with a
 * configured extension.
 */
package com.ixmetor.androidstudio.audioprocessing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class MediaFileFilter implements FilenameFilter {

    private String[] extensions = {};
    private boolean acceptAllFiles = false;
    private boolean allowDirectories = true;

    /**
     * Recurses one index per call and returns true on the first suffix match. An empty array gives
     * false at once.
     */
    private boolean matchesExtension(String filename, int idx)
    {
        if (idx == extensions.length)
            return false;

        else if (filename.endsWith(extensions[idx]))
            return true;

        return matchesExtension(filename, idx + 1);
    }

    public void setAcceptAllFiles()
    {
        acceptAllFiles = true;
    }

    public void setExtensions(String [] ext)
    {
        extensions = new String[ext.length];
        for (int i = 0; i<ext.length; i++)
        {
            extensions[i] = ext[i];
        }
    }

    @Override
    public boolean accept(File path, String name)
    {
        File file = new File(path, name);
        if (acceptAllFiles)
            return (file.isDirectory() || file.isFile()) && (!file.isHidden() && file.canRead());

        else if (allowDirectories)
            return (file.isDirectory() || matchesExtension(name.toLowerCase(Locale.getDefault()), 0 )) && (!file.isHidden());

        else
            return matchesExtension(name.toLowerCase(Locale.getDefault()), 0) && (!file.isHidden());
    }
}
