/*
 * Mutable holder of form values: output extension, volume, rate, tag strings, paths, an input view
 * and an index.
 */
package com.ixmetor.androidstudio.data;

import android.widget.EditText;

public class FormData {
    public String extension = null;
    public float volume, rate;
    public String title, album, artist, encoder;
    public String outputPath, previewPath;
    public EditText inputView;
    public int index = 0;
}
