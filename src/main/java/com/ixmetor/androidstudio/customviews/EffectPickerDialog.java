/*
 * Shows a single-choice dialog of effects fetched from the app helper and reports the chosen
 * FormData to a listener. loadEffects keeps only entries whose image and preview files exist on
 * storage and whose preview passes an MD5 check, then builds the labels from each entry's artist
 * field. Calls must run loadEffects, then buildDialog, then show, because buildDialog reads the
 * labels and the OK handler indexes into the filtered list by position.
 */
package com.ixmetor.androidstudio.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.data.FormData;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.util.Md5Utils;

import java.io.File;
import java.util.ArrayList;

public class EffectPickerDialog {
    /**
     * Set to true by loadEffects when no entry survives filtering; nothing here resets it to
     * false.
     */
    public boolean noEffects = false;
    private AlertDialog.Builder dialogBuilder;
    private CharSequence[] effectNames;
    private ArrayList<FormData> effects;
    private EffectSelectedListener listener = null;
    /**
     * -1 means no row is preselected; the last tapped row is kept and preselected by any later
     * buildDialog call.
     */
    private int selectedIndex = -1;

    public EffectPickerDialog(Context context) {
        this.dialogBuilder = new AlertDialog.Builder(context);
        this.dialogBuilder.setCancelable(true);
        this.dialogBuilder.setTitle(R.string.selSpecialEffect);
    }

    public void loadEffects() {
        this.effects = MainApp.getHelper().getEffects();
        int i = 0;
        while (i < this.effects.size()) {
            // The preview file is checked against the entry's extension field via
            // Md5Utils.verifyMd5; any failed check removes the entry.
            if (new File(StoragePath.SPECIAL_IMAGES.getPath() + File.separator + ((FormData) this.effects.get(i)).outputPath).exists() &&
                    new File(StoragePath.SPECIAL_VIDEOS.getPath() + File.separator + ((FormData) this.effects.get(i)).previewPath).exists() &&
                    Md5Utils.verifyMd5(((FormData) this.effects.get(i)).extension, new File(StoragePath.SPECIAL_VIDEOS.getPath() + File.separator + ((FormData) this.effects.get(i)).previewPath))) {
                ((FormData) this.effects.get(i)).previewPath = StoragePath.SPECIAL_VIDEOS.getPath() + File.separator + ((FormData) this.effects.get(i)).previewPath;
                // By this point previewPath has been rewritten in place to the full storage path,
                // so the FormData passed to the listener carries that path.
                if (!new File(StoragePath.SPECIAL_IMAGES.getPath() + File.separator + ((FormData) this.effects.get(i)).outputPath).exists()) {
                    this.effects.remove(i);
                    // Decrementing after a removal makes the following i++ revisit the same index,
                    // which now holds the next entry.
                    i--;
                }
            } else {
                this.effects.remove(i);
                i--;
            }
            i++;
        }
        if (this.effects.size() == 0) {
            this.noEffects = true;
        }
        this.effectNames = new String[this.effects.size()];
        for (i = 0; i < this.effects.size(); i++) {
            this.effectNames[i] = this.effects.get(i).artist;
        }
    }

    public void setListener(EffectSelectedListener listener) {
        this.listener = listener;
    }

    public void buildDialog() {
        this.dialogBuilder.setSingleChoiceItems(this.effectNames, this.selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EffectPickerDialog.this.selectedIndex = which;
            }
        });
        this.dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Pressing OK with no row tapped, or with no listener set, closes the dialog
                // without a callback.
                if (EffectPickerDialog.this.listener != null && EffectPickerDialog.this.selectedIndex > -1) {
                    EffectPickerDialog.this.listener.onEffectSelected(EffectPickerDialog.this.effects.get(EffectPickerDialog.this.selectedIndex));
                }
            }
        });
        this.dialogBuilder.setNegativeButton(android.R.string.cancel, null);
    }

    public void show() {
        this.dialogBuilder.show();
    }

    public interface EffectSelectedListener {
        void onEffectSelected(FormData formData);
    }
}
