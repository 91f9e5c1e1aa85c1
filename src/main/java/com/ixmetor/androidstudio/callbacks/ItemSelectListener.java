/*
 * Callback that receives the index and tag string of a selected item.
 */
package com.ixmetor.androidstudio.callbacks;

public interface ItemSelectListener {
    void onItemSelected(int index, String itemTag);
}
