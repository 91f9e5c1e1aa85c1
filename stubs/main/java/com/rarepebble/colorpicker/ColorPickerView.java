package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the ColorPickerView of Martin Stone's colour picker library (com.rarepebble,
 * not served by Maven Central): a swatch with alpha, red, green and blue sliders. Only the members
 * the app calls: setColor (original and current colour), setCurrentColor, getColor, showAlpha.
 */
public class ColorPickerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private final View swatch;
    private final SeekBar[] bars = new SeekBar[4];
    private int color = Color.BLACK;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        swatch = new View(context);
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density)));
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(this);
            addView(bars[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setCurrentColor(color);
    }

    /**
     * This keeps no original colour and only sets the current one, whereas the library's setColor
     * also sets the original-colour swatch.
     */
    public void setColor(int color) {
        setCurrentColor(color);
    }

    public void setCurrentColor(int color) {
        this.color = color;
        bars[0].setProgress(Color.alpha(color));
        bars[1].setProgress(Color.red(color));
        bars[2].setProgress(Color.green(color));
        bars[3].setProgress(Color.blue(color));
        swatch.setBackgroundColor(color);
    }

    public int getColor() {
        return color;
    }

    /** Hiding the alpha slider makes the colour opaque. */
    public void showAlpha(boolean show) {
        bars[0].setVisibility(show ? VISIBLE : GONE);
        if (!show) {
            setCurrentColor(color | 0xFF000000);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            color = Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(),
                    bars[3].getProgress());
            swatch.setBackgroundColor(color);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
