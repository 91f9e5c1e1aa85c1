/*
 * Wraps a ColorPickerView in an AlertDialog and reports the result through ColorSelectionListener.
 * OK passes the picked color, and Cancel and the optional Disable button each call their own
 * callback. dismissTemporarily hides the dialog, and the dismiss listener then rebuilds it and
 * shows it again with the color the user had reached. The reopenOnDismiss flag drives this: the
 * dismiss listener reads it and the show listener clears it.
 */
package com.ixmetor.androidstudio.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.ixmetor.androidstudio.R;
import com.rarepebble.colorpicker.ColorPickerView;

public class ColorPickerDialog{

    public interface ColorSelectionListener{
        void onColorSelected(ColorPickerDialog dialog, int selectedColor);
        void onCancelled(ColorPickerDialog dialog);
        void onDisable(ColorPickerDialog dialog);
    }

    /**
     * All constructors reach the last one, which always overwrites selectedColor. selectedColor
     * starts the picker and is replaced on each OK. currentColor holds the picker's color across a
     * temporary dismissal.
     */
    private int selectedColor =0xFF00FF00,currentColor=0xFFFFFFFF;

    private AlertDialog dialog;

    private ColorSelectionListener listener;
    /**
     * reopenOnDismiss is set only by dismissTemporarily and is cleared whenever the dialog shows.
     */
    private Boolean reopenOnDismiss=false,showNeutral=false,alphaEnabled=true;

    public ColorPickerDialog(Context context, int selectedColor, ColorSelectionListener
                             listener) {
        this(context,selectedColor,listener,false,R.string.selColor);
    }

    public ColorPickerDialog(Context context, int selectedColor, ColorSelectionListener
            listener, boolean showNeutral,int title) {
        this(context,selectedColor,listener,showNeutral,title,true);
    }

    public ColorPickerDialog(Context context, int selectedColor, ColorSelectionListener listener,
                             boolean showNeutral,int title, boolean enableAlpha) {

        this.listener = listener;
        this.showNeutral=showNeutral;
        this.selectedColor=selectedColor;
        alphaEnabled=enableAlpha;

        // The dialog is only built here; show must be called to display it.
        createDialog(context,title);
    }

    private void createDialog(final Context context, final int title){

        final ColorPickerView picker = (ColorPickerView) LayoutInflater.from(context).inflate(R.layout.color_picker_dialog,null,false);
        picker.setColor(selectedColor);
        picker.showAlpha(alphaEnabled);

        // On a rebuild after a temporary dismissal, the saved color is applied after setColor so
        // the picker resumes where the user left it.
        if(reopenOnDismiss) {
            picker.setCurrentColor(currentColor);
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setView(picker);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which) {
                // The chosen color is stored even with no listener, so a later rebuild starts from
                // it.
                selectedColor=picker.getColor();
                if(listener != null) {
                    listener.onColorSelected(ColorPickerDialog.this, selectedColor);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onCancelled(ColorPickerDialog.this);
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a dismissal started by dismissTemporarily reopens the dialog. The picker's
                // color is saved, then a new picker and dialog replace the field's old dialog and
                // are shown.
                if (reopenOnDismiss) {
                    currentColor = picker.getColor();
                    createDialog(context, title);
                    show();
                }
            }
        });

        if(showNeutral) {
            builder.setNeutralButton(R.string.disable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onDisable(ColorPickerDialog.this);
                    }
                }
            });
        }
        dialog=builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Clearing the flag on show means the reopened dialog closes normally the next
                // time it is dismissed.
                reopenOnDismiss = false;
            }
        });
    }

    public void show() {
        if(dialog != null) {
            dialog.show();
        }
    }

    public void dismissTemporarily() {
        if(dialog != null) {
            reopenOnDismiss = true;
            dialog.dismiss();
        }
    }
}
