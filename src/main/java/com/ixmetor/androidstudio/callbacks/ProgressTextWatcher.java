/*
 * Only afterTextChanged acts; the other two callbacks are empty, so each edit is handled once,
 * with the full resulting text.
 */
package com.ixmetor.androidstudio.callbacks;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;

/**
 * Moves a progress bar to the percent written in the watched text. With no bar set it does
 * nothing.
 */
public class ProgressTextWatcher implements TextWatcher {
    private ProgressBar progressBar;

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (progressBar != null) {
            try {
                // The whole text must be a decimal integer: empty or non-numeric text leaves the
                // bar where it was. ProgressBar clamps values outside its range, so "150" on a bar
                // with a maximum of 100 shows 100.
                progressBar.setProgress(Integer.parseInt(s.toString()));
            } catch (NumberFormatException ignore) {
            }
        }
    }
}
