package com.ixmetor.androidstudio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;

import java.io.File;
import java.util.Locale;

public class ImagePathAdapter extends ArrayAdapter<String> implements View.OnClickListener {
    
    public interface CopyListener {
        
        void onCopyClick(View view);
    }

    private class ImageHolder {
        TextView indexView;
        TextView nameView;
        ImageView thumbnail;
        ImageView copyButton;
    }
    
    private final ImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;
    private final LayoutInflater inflater;
    private final int layoutRes;
    private CopyListener listener = null;
    
    public ImagePathAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        inflater = LayoutInflater.from(context);
        layoutRes = textViewResourceId;
        // Thumbnails are cached on disk but not in memory. RGB_565 stores two bytes per pixel
        // instead of four for ARGB_8888. A placeholder shows while loading, and null_image shows
        // when the URI is empty or loading fails.
        displayOptions  = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading_image).showImageForEmptyUri(R.drawable.null_image).showImageOnFail(R.drawable.null_image).resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();
    }
    
    public void clearCache() {
        // The loader is a process-wide singleton, so this clears the memory cache for every user
        // of it, not just this list.
        imageLoader.clearMemoryCache();
    }
    
    public void duplicateItemAt(int position) {
        // The copy is inserted at the same index, so the original moves down one. Duplicating
        // index 2 leaves the copy at 2 and the original at 3.
        insert(getItem(position), position);
    }
    
    public void setListener(CopyListener l) {
        listener = l;  
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new ImageHolder();
            holder.indexView = (TextView) convertView.findViewById(R.id.drag_handle);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.vdoPreview);
            holder.nameView = (TextView) convertView.findViewById(R.id.text);
            holder.copyButton = (ImageView) convertView.findViewById(R.id.click_copy);
            convertView.setTag(holder);
        } else {
            holder = (ImageHolder) convertView.getTag();
        }
        
        File file = new File(getItem(position));
        imageLoader.displayImage("file://" + getItem(position), holder.thumbnail, displayOptions);
        // Displayed numbering is 1-based, so position 0 shows "1".
        holder.indexView.setText(String.format(Locale.getDefault(), "%d", position + 1));
        holder.nameView.setText(file.getName());
        // One listener serves every row's button, so the CopyListener receives only the clicked
        // view, not a position.
        holder.copyButton.setOnClickListener(this);
        holder.copyButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored; only the copy button id is forwarded.
        if(listener != null) {
            final int id = BasicDetails.getViewId(v);
            switch(id) {
                case R.id.click_copy:
                    listener.onCopyClick(v);
                    break;
                default:
                    break;
            }
        }
    }
}
