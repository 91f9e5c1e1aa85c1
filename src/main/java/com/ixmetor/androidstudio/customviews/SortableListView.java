/*
 * Only the AttributeSet constructor exists, so the list is built by inflating layout XML. It
 * replaces the library's float view manager with a DragBitmapProvider bound to this list.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.ixmetor.androidstudio.audioprocessing.DragBitmapProvider;
import com.mobeta.android.dslv.DragSortListView;

/**
 * The drag-sort list of the sorter screens: the library's DragSortListView (its DropListener,
 * RemoveListener, DragScrollProfile and setters), with the app's DragBitmapProvider drawing the
 * dragged row.
 */
public class SortableListView extends DragSortListView {

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFloatViewManager(new DragBitmapProvider(this));
    }
}
