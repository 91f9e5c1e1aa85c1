/*
 * Lists MediaData entries. Each row shows a 1-based index, the media name, an optional thumbnail,
 * and volume and copy buttons. The layout is chosen by the caller, so every sub-view may be
 * absent, and each is null-checked before use. Row views are recycled through a holder kept in the
 * view tag. Volume and copy clicks are routed by view id to the MediaActionListener, if one is
 * set.
 */
package com.ixmetor.androidstudio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;

public class MediaAdapter extends ArrayAdapter<MediaData> implements View.OnClickListener {

    private class MediaHolder {
        TextView indexView;
        TextView nameView;
        ImageView thumbView;
        ImageView newThumbView;
        ImageView volumeButton;
        ImageView copyButton;
    }
    
    public interface MediaActionListener {
        
        void onCopyClick(View view);

       void onVolumeClick(View view);
    }
    
    private final int layoutRes;
    private final LayoutInflater inflater;   
    private MediaActionListener listener = null;
    /**
     * When false, both thumbnail views are hidden on every row.
     */
    private boolean showThumbnails = false;
    
    public MediaAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        this.layoutRes = layoutRes;
        inflater = LayoutInflater.from(context);
    }
    
    public void duplicateItem(int position) {
        // The copy gets the same source and type. Its data is re-applied through setData, and its
        // sample bitmap field refers to the same Bitmap object as the original.
        MediaData data = new MediaData(getItem(position).fSrc, getItem(position).type);
        data.setData(getItem(position).jSonStrData);
        data.sampImg = getItem(position).sampImg;
        
        // Inserting at position + 1 places the copy directly below the original. Duplicating index
        // 2 puts it at 3.
        insert(data, position + 1);
    }
    
    public void setListener(MediaActionListener l) {
        listener = l;  
    }
    
    public void setShowThumbnails(boolean show) {
        showThumbnails = show;  
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position of -1 returns the given view unchanged, without binding anything.
        if (position == -1) {
            return convertView;
        }
        
        MediaHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new MediaHolder();
            holder.indexView = (TextView) convertView.findViewById(R.id.drag_handle);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb);
            holder.newThumbView = (ImageView) convertView.findViewById(R.id.thumbNew);
            holder.nameView = (TextView) convertView.findViewById(R.id.text);
            holder.volumeButton = (ImageView) convertView.findViewById(R.id.click_volume);
            holder.copyButton = (ImageView) convertView.findViewById(R.id.click_copy);
            convertView.setTag(holder);
            
        } else {
            holder = (MediaHolder) convertView.getTag();
        }
        
        
        // The two thumbnail views are mutually exclusive. With thumbnails on and no sample bitmap,
        // thumb shows a movie icon and thumbNew is hidden. With a bitmap, thumb is hidden and
        // thumbNew shows it. With thumbnails off, both are hidden. Every branch sets visibility,
        // because a recycled row keeps its previous state.
        if (holder.thumbView != null) {
            if (showThumbnails) {
                if (getItem(position).sampImg == null) {
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.thumbView.setImageResource(R.drawable.ic_movie_white_24dp);
                } else {
                    holder.thumbView.setVisibility(View.GONE);
                }
            } else {
                holder.thumbView.setVisibility(View.GONE);
            }
        }
        
        
        if (holder.newThumbView != null) {
            if (showThumbnails) {
                if (getItem(position).sampImg == null) {
                    holder.newThumbView.setVisibility(View.GONE);
                } else {
                    holder.newThumbView.setVisibility(View.VISIBLE);
                    holder.newThumbView.setImageBitmap(getItem(position).sampImg);
                }
            } else {
                holder.newThumbView.setVisibility(View.GONE);
            }
        }
        
        if (holder.volumeButton != null) {
            holder.volumeButton.setOnClickListener(this);
            holder.volumeButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        }
        
        if (holder.copyButton != null) {
            holder.copyButton.setOnClickListener(this);
            holder.copyButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        }
        
        if (holder.indexView != null) {
            // Numbering is 1-based, so position 0 shows "1".
            holder.indexView.setText((position + 1) + "");
        }
        
        if (holder.nameView != null) {
            holder.nameView.setText(getItem(position).fName);
        }
        
        return convertView;
    }
    
    
    @Override
    public void onClick(View v) {
        // Clicks are ignored when no listener is set. Ids other than copy and volume do nothing.
        if (listener != null) {
            final int id = BasicDetails.getViewId(v);
            switch(id) {
                case R.id.click_copy:
                    listener.onCopyClick(v);
                    break;
                case R.id.click_volume:
                    listener.onVolumeClick(v);
                    break;
                default:
                    break;
            }
        }
    }
    
}
