/*
 * A list preference that replaces the standard dialog with a single-choice AlertDialog and shows a
 * per-choice summary text. readAttributes loads entries, values, summaries and a title from custom
 * attributes. onSetInitialValue finds the index of the stored value in values and shows the
 * matching summary. onClick opens the dialog at that index, and a choice stores the value through
 * setValueIndex; selectedIndex is the state the two share.
 */
package com.ixmetor.androidstudio.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.ixmetor.androidstudio.AttrIds;

/**
 * Shows its own single-choice dialog. Entries, values and the summary texts in summaries are
 * parallel arrays, and the stored value comes from ListPreference's own entry values.
 */
public class ListPrefCheck extends ListPreference {
    private CharSequence[] entries;
    private CharSequence[] values;

    private CharSequence[] summaries;
    private String dialogTitle;
    /**
     * Position in entries, values and summaries of the current choice; stays 0 until a stored
     * value matches.
     */
    private int selectedIndex = 0;

    public ListPrefCheck(Context context) {
        super(context);
        this.readAttributes(context,null,0,0);
    }

    public ListPrefCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context,attrs,0,0);
    }

    public ListPrefCheck(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readAttributes(context,attrs,defStyleAttr,0);
    }

    public ListPrefCheck(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.readAttributes(context,attrs,defStyleAttr,defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleables.ListPrefCheck, defStyleAttr, defStyleRes);
        this.entries = typedArray.getTextArray(0);
        this.summaries = typedArray.getTextArray(3);
        this.values = typedArray.getTextArray(2);
        this.dialogTitle = typedArray.getString(1);
        typedArray.recycle();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);

        // A missing stored value is replaced by the first entry value before the lookup, so the
        // comparison below has a value to compare.
        String selectedValue = this.getValue();
        if(selectedValue==null)
        {
            this.setValueIndex(0);
        }
        // The stored string is compared with this class's values array; if nothing matches,
        // selectedIndex keeps its earlier value.
        for(int i=0;i<this.values.length;i++){
            if (this.getValue().equals(values[i].toString())){
                this.selectedIndex = i;
                break;
            }
        }
        this.setSummary(this.summaries[this.selectedIndex]);
    }

    @Override
    protected void onClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(dialogTitle);
        builder.setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                setValueIndex(selectedIndex);
                // The summary shows the text from summaries at the chosen index, not the entry label.
                setSummary(summaries[selectedIndex]);
                dialog.dismiss();
            }

        });
        // Cancel has no listener, so it only closes the dialog and the stored value stays
        // unchanged.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
