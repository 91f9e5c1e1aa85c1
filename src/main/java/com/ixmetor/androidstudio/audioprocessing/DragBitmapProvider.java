/*
 * Supplies the floating view a SortableListView shows while a row is dragged. onCreateFloatView
 * copies the visible row into a bitmap and shows it in an ImageView that is made once and then
 * reused, and onDestroyFloatView clears that view and frees the bitmap. The two calls must
 * alternate, because the bitmap field holds only the latest copy.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixmetor.androidstudio.customviews.SortableListView;

public class DragBitmapProvider implements SortableListView.FloatViewManager {

    private ListView listView ;
    private Bitmap dragBitmap;
    private ImageView dragView;
    private int backgroundColor = 0xFF000000;

    public DragBitmapProvider(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View onCreateFloatView(int position) {
        // Maps the adapter position to a child index: header rows come first, and only visible
        // rows are children. For example, 1 header, position 5 and first visible position 3 give
        // child 3. A row scrolled off screen gives null, and no float view is made.
        final View srcView = listView.getChildAt(listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition());
        if (srcView == null) {
            return null;
        }
        // The row is unpressed first so the copy does not show the pressed highlight.
        srcView.setPressed(false);
        srcView.setDrawingCacheEnabled(true);

        // Copying keeps the image after the drawing cache is turned off on the next line.
        dragBitmap = Bitmap.createBitmap(srcView.getDrawingCache());
        srcView.setDrawingCacheEnabled(false);
        if (dragView == null) {
            dragView = new ImageView(listView.getContext());
        }
        dragView.setBackgroundColor(backgroundColor);
        dragView.setPadding(0, 0, 0, 0);
        dragView.setImageBitmap(dragBitmap);

        // Sized like the source row so the float view covers the same area.
        dragView.setLayoutParams(new ViewGroup.LayoutParams(srcView.getWidth(),
                srcView.getHeight()));

        return dragView;
    }

    @Override
    public void onDestroyFloatView(View floatingView) {
        ((ImageView)floatingView).setImageDrawable(null);
        // The drawable is cleared first so the view never draws a recycled bitmap.
        dragBitmap.recycle();
        dragBitmap = null;
    }

    @Override
    public void onDragFloatView(View floatingView, Point position, Point touch) {
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }
}
