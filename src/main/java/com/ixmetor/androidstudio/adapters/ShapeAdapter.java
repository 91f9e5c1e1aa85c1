/*
 * Shows a fixed list of raw SVG shape resources. Each cell is an SVGImageView whose resource id is
 * set from the item. The cell is then filled either with the image at basePath, loaded through the
 * Universal Image Loader, or with a solid dark tint colour when no path is set.
 */
package com.ixmetor.androidstudio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.SVGImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShapeAdapter extends ArrayAdapter<Integer> {

    private class ShapeHolder {

        SVGImageView image;
    }
    private final LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * An empty path means no image is loaded; cells get the tint colour instead.
     */
    private String basePath = "";
    /**
     * The first entry is 0 rather than a resource id, so row 0 always gets id 0.
     */
    private Integer[] shapeIds = {0,
        R.raw.assorted_rect,
        R.raw.circle,
        R.raw.cloud,
        R.raw.ecllipse,
        R.raw.flower,
        R.raw.heart,
        R.raw.heart_two,
        R.raw.hexagon,
        R.raw.rounded_rect,
        R.raw.shock,
        R.raw.star};
    
    public ShapeAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        inflater = LayoutInflater.from(context);
        // Memory caching is on here because every cell loads the same single path.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_image).showImageForEmptyUri(R.drawable.null_image).showImageOnFail(R.drawable.null_image).resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // The list is filled at construction, so the adapter has all twelve entries before any
        // setBasePath call.
        addAll(shapeIds);
    }

    public void setBasePath(String path) {
        basePath = path;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShapeHolder holder;
        if (convertView == null) {
            holder = new ShapeHolder();
            convertView = inflater.inflate(R.layout.shape_layout_list_item, parent, false);
            holder.image = (SVGImageView) convertView.findViewById(R.id.shapeImg);
            convertView.setTag(holder);
        } else {
            holder = (ShapeHolder) convertView.getTag();
        }

        // The shape id is set on every bind, before the image, so recycled cells switch to their
        // own shape.
        holder.image.setSvgRawResourceId(getItem(position));
        if (!basePath.equals("")) {
            imageLoader.displayImage("file://" + basePath, holder.image, displayOptions);
        } else {
            holder.image.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.imageDarkTintColor)));
        }
        return convertView;
    }

}
