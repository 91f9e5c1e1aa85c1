package com.ixmetor.androidstudio.callbacks;

import com.ixmetor.androidstudio.data.BaseMediaEditor;

/**
 * Receives the editor for a selected media item.
 */
public interface MediaSelectionListener {
    void onMediaSelected(BaseMediaEditor editor);
}
