/*
 * Provides a colour editor whose four option buttons open bottom dialogs. Three of them set red,
 * green and blue balance for shadows, midtones or highlights, and the fourth sets brightness,
 * saturation, contrast and gamma. The inherited step field records the pressed button and decides
 * which dialog opens, which array the sliders write and which listener reacts. Each user slider
 * move converts progress to a value, rebuilds the eq and colorbalance string in tag and sends it
 * to progressListener. Before a dialog is shown, its sliders are set from the stored values.
 * onDone sets the output label prefix and reports the editor.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.popup.BottomDialog;

/**
 * Editor combining an eq adjustment (brightness, saturation, contrast, gamma) with a colorbalance
 * adjustment for shadows, midtones and highlights. Here the seekbar is centerView and the option
 * buttons live in leftView.
 */
public class ColorBalanceController extends BaseMediaEditor implements View.OnClickListener {

    /**
     * Indexed to match step: 0 is shadows, 1 midtones, 2 highlights and 3 the brightness dialog.
     */
    private View[] radioButtons;
    /**
     * Holds the sliders of whichever dialog opened last. The brightness dialog fills all four
     * slots; the colour balance dialog fills only the first three.
     */
    private SeekBar[] seekBars;

    /**
     * Only the option buttons are looked up here. seekBars stays empty until a dialog is shown,
     * and the buttons get click listeners in onDataChanged.
     */
    public ColorBalanceController(Activity activity, ViewGroup seekBarParent, ViewGroup options, int orientation) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        effectType = EffectType.COLORBALANCE;
        blendMode = SelectionType.VIDEO;
        timestamp = System.currentTimeMillis();
        screenOrientation = orientation;
        centerView = inflater.inflate(R.layout.video_seekbar, seekBarParent, false);
        leftView = inflater.inflate(R.layout.color_balance_bot_layout, options, false);
        seekBar = (VideoSeekBar) centerView;
        seekBars = new SeekBar[4];
        radioButtons = new View[4];
        radioButtons[0] = leftView.findViewById(R.id.radioShadow);
        radioButtons[1] = leftView.findViewById(R.id.radioMidtone);
        radioButtons[2] = leftView.findViewById(R.id.radioHighlight);
        radioButtons[3] = leftView.findViewById(R.id.radioBrightness);
    }

    /**
     * weights map to brightness 0, saturation 1, contrast 2 and gamma 3, so they do not follow the
     * order of the tag. shadows, midtones and highlights each hold red, green and blue.
     */
    private void updateFilterString() {
        // The eq and colorbalance parts are joined with a comma, so they apply in sequence. Each
        // float is written in Java's default string form, such as 1.0 or -0.25.
        tag = "eq=brightness=" + weights[0] + ":contrast=" + weights[2] + ":saturation=" + weights[1] + ":gamma=" + weights[3] + ", "
                + "colorbalance=rs=" + shadows[0] + ":gs=" + shadows[1] + ":bs=" + shadows[2] + ":rm=" + midtones[0] + ":gm=" + midtones[1]
                + ":bm=" + midtones[2] + ":rh=" + highlights[0] + ":gh=" + highlights[1] + ":bh=" + highlights[2];
    }

    /**
     * The maxima set each slider's range for the piecewise mapping in adjustListener: 200 for
     * brightness, 400 for saturation, 600 for contrast and 1800 for gamma. The listener is
     * attached before syncSeekBars runs. setProgress reports fromUser as false, so syncing neither
     * rewrites weights nor resends the graph.
     */
    private void showBrightnessDialog(View view) {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setTitle(R.string.brightness);
        dialog.setContentView(R.layout.brightness_selector);
        seekBars[0] = (SeekBar) dialog.findViewById(R.id.colorBright);
        seekBars[1] = (SeekBar) dialog.findViewById(R.id.coloSaturation);
        seekBars[2] = (SeekBar) dialog.findViewById(R.id.colorContrast);
        seekBars[3] = (SeekBar) dialog.findViewById(R.id.colorGamma);
        seekBars[0].setMax(200);
        seekBars[1].setMax(400);
        seekBars[2].setMax(600);
        seekBars[3].setMax(1800);
        for (SeekBar seekBar : seekBars) {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setOnSeekBarChangeListener(adjustListener);
        }
        syncSeekBars();
        dialog.show();
    }

    // Inverse of the piecewise progress mapping used in adjustListener.
    private void syncSeekBars() {
        // Slots 0 to 3 hold the brightness sliders only when step is 3, so nothing is set
        // otherwise. For example, saturation 2.0 gives 300, contrast 1.5 gives 450 and gamma 0.5
        // gives 400; adjustListener maps each back to the same value.
        if (step == 3) {
            int progress1 = (int) (weights[0] * 100f + 100);
            int progress2;
            if (weights[1] > 1f)
                progress2 = (int) (weights[1] * 100f + 100f);
            else
                progress2 = (int) (weights[1] * 200f);
            int progress3;
            if (weights[2] > 1f)
                progress3 = (int) (weights[2] * 300f);
            else
                progress3 = (int) (weights[2] * 100f + 200f);
            int progress4;
            if (weights[3] > 1f)
                progress4 = (int) (weights[3] * 100f + 800f);
            else
                progress4 = (int) (weights[3] * 1000f - 100);

            seekBars[0].setProgress(progress1);
            seekBars[1].setProgress(progress2);
            seekBars[2].setProgress(progress3);
            seekBars[3].setProgress(progress4);
        }
    }

    /**
     * Writes the red component of the range chosen by step; step 3 or any other value changes
     * nothing. The green and blue setters below follow the same rule for indices 1 and 2.
     */
    private void setRedValue(float val) {
        switch (step) {
            case 0:
                shadows[0] = val;
                break;
            case 1:
                midtones[0] = val;
                break;
            case 2:
                highlights[0] = val;
                break;
        }
    }

    private void setGreenValue(float val) {
        switch (step) {
            case 0:
                shadows[1] = val;
                break;
            case 1:
                midtones[1] = val;
                break;
            case 2:
                highlights[1] = val;
                break;
        }
    }

    private void setBlueValue(float val) {
        switch (step) {
            case 0:
                shadows[2] = val;
                break;
            case 1:
                midtones[2] = val;
                break;
            case 2:
                highlights[2] = val;
                break;
        }
    }

    /**
     * The loop stops at length - 1, so only the three colour sliders get a max of 200 and
     * colorBalanceListener. Slot 3 keeps any slider left over from the brightness dialog.
     */
    private void showColorBalanceDialog(View view) {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setContentView(R.layout.colorbalance_layout);
        if (step == 0)
            dialog.setTitle(R.string.shadows);
        else if (step == 1)
            dialog.setTitle(R.string.midtones);
        else if (step == 2)
            dialog.setTitle(R.string.highlights);

        seekBars[0] = (SeekBar) dialog.findViewById(R.id.colorRedCyan);
        seekBars[1] = (SeekBar) dialog.findViewById(R.id.colorGreenMagenta);
        seekBars[2] = (SeekBar) dialog.findViewById(R.id.colorBlueYellow);

        for (int i = 0; i < seekBars.length - 1; i++) {
            seekBars[i].setMax(200);
            seekBars[i].setOnSeekBarChangeListener(null);
            seekBars[i].setOnSeekBarChangeListener(colorBalanceListener);
        }
        syncColorBalanceSeekBars();
        dialog.show();
    }

    /**
     * Inverse of (progress - 100) / 100, with 100 as the neutral middle. A stored 0.25 shows as
     * 125, and -1 shows as 0.
     */
    private void syncColorBalanceSeekBars() {
        switch (step) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    int val = (int) (shadows[i] * 100f + 100);
                    seekBars[i].setProgress(val);
                }
                break;
            case 1:
                for (int i = 0; i < 3; i++) {
                    int val = (int) (midtones[i] * 100f + 100);
                    seekBars[i].setProgress(val);
                }
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    int val = (int) (highlights[i] * 100f + 100);
                    seekBars[i].setProgress(val);
                }
                break;
        }
    }

    @Override
    protected void onDataChanged() {
        // The buttons get listeners only once the seekbar exists.
        if (seekBar != null) {
            for (View b : radioButtons)
                b.setOnClickListener(this);
        }
    }

    @Override
    public void onDone() {
        // The label prefix uses this editor's timestamp. It is set before onMediaSelected receives
        // the editor.
        prefix = " [clbl" + timestamp + "]; [clbl" + timestamp + "] ";
        stateListener.onMediaSelected(this);
    }

    @Override
    public void onClick(View view) {
        // step is set before the dialog opens because the title, the sync and both listeners read
        // it.
        switch (BasicDetails.getViewId(view)) {
            case R.id.radioShadow:
                step = 0;
                showColorBalanceDialog(view);
                break;
            case R.id.radioMidtone:
                step = 1;
                showColorBalanceDialog(view);
                break;
            case R.id.radioHighlight:
                step = 2;
                showColorBalanceDialog(view);
                break;
            case R.id.radioBrightness:
                step = 3;
                showBrightnessDialog(view);
                break;
        }
    }

    /**
     * Maps progress 0 to 200 onto -1 to 1 for the slider's colour in the range picked by step; for
     * example, 150 becomes 0.5. The step check keeps it idle while the brightness dialog is in
     * use. The fromUser check skips changes made by syncColorBalanceSeekBars.
     */
    private SeekBar.OnSeekBarChangeListener colorBalanceListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && step != 3) {
                switch (BasicDetails.getViewId(seekBar)) {
                    case R.id.colorBlueYellow:
                        setBlueValue((progress - 100f) / 100f);
                        break;
                    case R.id.colorGreenMagenta:
                        setGreenValue((progress - 100f) / 100f);
                        break;
                    case R.id.colorRedCyan:
                        setRedValue((progress - 100f) / 100f);
                        break;
                }
                updateFilterString();
                if (progressListener != null)
                    progressListener.onDownloadStarted(tag, enabled, timestamp);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Reacts only to user moves while step is 3. Brightness maps 0 to 200 linearly onto -1 to 1,
     * so 100 gives 0.
     */
    private SeekBar.OnSeekBarChangeListener adjustListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && step == 3) {
                switch (BasicDetails.getViewId(seekBar)) {
                    case R.id.colorBright:
                        weights[0] = (progress - 100f) / 100f;
                        break;
                    case R.id.coloSaturation:
                        // At or below 200 the value is progress/200, giving 0 to 1. Above 200 it
                        // is (progress-100)/100, rising to 3 at 400. Both pieces meet at 1.0 when
                        // progress is 200.
                        if (progress > 200)
                            weights[1] = (progress - 100f) / 100f;
                        else
                            weights[1] = progress / 200f;
                        break;
                    case R.id.colorContrast:
                        // At or below 300 the value is (progress-200)/100, giving -2 to 1. Above
                        // 300 it is progress/300, rising to 2 at 600.
                        if (progress > 300)
                            weights[2] = progress / 300f;
                        else
                            weights[2] = (progress - 200f) / 100f;
                        break;
                    case R.id.colorGamma:
                        // At or below 900 the value is (progress+100)/1000, giving 0.1 to 1. Above
                        // 900 it is (progress-800)/100, rising to 10 at 1800.
                        if (progress > 900)
                            weights[3] = (progress - 800f) / 100f;
                        else
                            weights[3] = (progress + 100f) / 1000f;
                        break;
                }
                // Each accepted move rebuilds the whole string from all stored values, so earlier
                // adjustments from either dialog stay in effect.
                updateFilterString();
                if (progressListener != null)
                    progressListener.onDownloadStarted(tag, enabled, timestamp);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
