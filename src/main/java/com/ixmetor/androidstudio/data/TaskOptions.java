package com.ixmetor.androidstudio.data;

import android.widget.EditText;

import com.ixmetor.androidstudio.enums.MediaType;

import java.util.ArrayList;

/**
 * Mutable holder with public fields; rows, columns and the three strings stay null until set.
 */
public class TaskOptions {
    public ArrayList<ArrayList<String>> rows;
    public ArrayList<String> columns;
    public EditText inputView;
    public boolean isReady = false, isCancelled = false, isVisible = false;
    public String outputFile, title, description;
    public MediaType mediaType = MediaType.NONE;
    public int exitCode = 0;
    public boolean isLooping = false;
    public double duration = 0;
    public boolean isSaved = false;
    public String notes = "";
}
