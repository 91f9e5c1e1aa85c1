/*
 * Creates and shows a themed wait dialog through a chain of static show overloads, each filling in
 * defaults (not cancelable, no cancel listener, no title) before the full version builds it. When
 * a progress bar is requested, the static field holds that bar so setProgress can update it
 * without a dialog reference.
 */
package com.ixmetor.androidstudio.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.ixmetor.androidstudio.R;

public class PleaseWaitDialog extends Dialog {
    /**
     * Static, so one bar is shared by all instances. Each show replaces it, and a show with
     * noProgress or the end of its dialog clears it. setProgress therefore reaches only the most
     * recent dialog shown with a bar.
     */
    private static ProgressBar progressBar;

    public PleaseWaitDialog(Context ctx, boolean showTitle) {
        // showTitle selects between two themes, and only the titled one is given a title by show.
        super(ctx, showTitle ? R.style.PleaseWaitDialogThemeWithTitle : R.style.PleaseWaitDialogTheme);
    }

    public static PleaseWaitDialog showWithResource(Context ctx, int title, CharSequence message, boolean noProgress, boolean cancel, DialogInterface.OnCancelListener cancelListener, boolean showTitle) {
        // title is a string resource id, resolved to text before delegating.
        return show(ctx, ctx.getResources().getString(title), message, noProgress, cancel, cancelListener, showTitle);
    }

    public static PleaseWaitDialog show(Context ctx, CharSequence title, CharSequence message, boolean noProgress) {
        return show(ctx, title, message, noProgress, false);
    }

    public static PleaseWaitDialog show(Context ctx, CharSequence title, CharSequence message, boolean noProgress, boolean cancel) {
        return show(ctx, title, message, noProgress, cancel, null);
    }

    public static PleaseWaitDialog show(Context ctx, CharSequence title, CharSequence message, boolean noProgress, boolean cancel, DialogInterface.OnCancelListener cancelListener) {
        return show(ctx, title, message, noProgress, cancel, cancelListener, false);
    }

    public static PleaseWaitDialog show(Context ctx, CharSequence title, CharSequence message, boolean noProgress, boolean cancel, DialogInterface.OnCancelListener cancelListener, boolean showTitle) {
        PleaseWaitDialog dialog = new PleaseWaitDialog(ctx, showTitle);
        if (showTitle) {
            dialog.setTitle(title);
        }
        dialog.setCancelable(cancel);
        dialog.setOnCancelListener(cancelListener);
        if (noProgress) {
            dialog.setContentView(R.layout.please_wait_dialog);
            progressBar = null;
        } else {
            dialog.setContentView(R.layout.please_wait_dialog_hori);
            progressBar = (ProgressBar) dialog.findViewById(R.id.download_progress);
            // The bar starts indeterminate with a range of 0 to 100; the first setProgress call
            // switches it to determinate.
            progressBar.setIndeterminate(true);
            progressBar.setMax(100);
        }
        dialog.show();
        return dialog;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once this dialog is gone, the shared bar no longer keeps it and its activity alive.
        if (progressBar != null && progressBar == findViewById(R.id.download_progress)) {
            // Cleared only when the shared bar is this dialog's own view, so a bar belonging to a
            // dialog shown later stays in place.
            progressBar = null;
        }
    }

    public static void setProgress(int progress) {
        if (progressBar != null) {
            // Progress uses the 0 to 100 range set in show, so setProgress(40) fills 40 percent;
            // with no current bar the call does nothing.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }
}
