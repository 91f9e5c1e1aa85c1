/*
 * Backs a spinner of FontItem entries in which each drop-down row is drawn in its own typeface. It
 * also tracks a selected index and keeps the isCustom flag on the selected item.
 */
package com.ixmetor.androidstudio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixmetor.androidstudio.data.FontItem;

public class TypefaceAdapter extends ArrayAdapter<FontItem> {

    private int selectedPosition = 0;

    public TypefaceAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    }
    
    private View applyTypeface(View view, int position) {
            TextView text = (TextView) view;
            Typeface font = getItem(position).typeface;
            text.setTypeface(font);
            return text;
    }
    
    public int getSelectedPosition() {
            return selectedPosition;
    }
    
    public void setSelectedPosition(int pos) {
        // If the new item is not already flagged, the flag moves from the old selected item to the
        // new one. For example, with 0 selected and 3 picked, item 0 becomes false, item 3 becomes
        // true, and the index becomes 3.
        if(!getItem(pos).isCustom) {
            getItem(selectedPosition).isCustom = false;
            getItem(pos).isCustom = true;
        }
        selectedPosition = pos;
    }
    
    @Override
    public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            View cView = super.getDropDownView(position, convertView, parent);
            // Only drop-down rows get the typeface; the closed spinner view keeps the default
            // font.
            return applyTypeface(cView, position);
    }
}
