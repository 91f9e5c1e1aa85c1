/*
 * An ImageView that steps through three display states on each click and exposes the current one
 * as a custom drawable state, so a state-list drawable can change its look. onClick advances the
 * state and calls refreshDrawableState. That makes onCreateDrawableState merge the matching
 * attribute, and then the listener hears of the change.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixmetor.androidstudio.R;

public class ImageviewMultiState extends ImageView implements
        View.OnClickListener {
    private State state;

    /**
     * Ordered like State, so state.ordinal() picks the matching attribute; a new enum constant
     * needs an entry here too.
     */
    private static final int[] stateAttrs = {R.attr.state_ASPECT_RATIO,
            R.attr.state_FULLSCREEN, R.attr.state_ORIGINAL};

    private OnStateChangedListener listener;

    public enum State {
        ASPECT_RATIO, FULLSCREEN, ORIGINAL
    }

    public ImageviewMultiState(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = State.ASPECT_RATIO;
        setClickable(true);
        setOnClickListener(this);
    }

    public ImageviewMultiState(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageviewMultiState(Context context) {
        this(context, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageviewMultiState(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        state = State.ASPECT_RATIO;
        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Wraps around: ORIGINAL, ordinal 2, becomes (2 + 1) % 3 = 0, which is ASPECT_RATIO.
        int index = (state.ordinal() + 1) % State.values().length;
        state = State.values()[index];
        refreshDrawableState();
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        // While state is null no extra state is merged; otherwise one extra slot is requested to
        // hold the merged attribute.
        if (state == null) {
            drawableState = super.onCreateDrawableState(extraSpace);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState,
                    new int[]{stateAttrs[state.ordinal()]});
        }
        return drawableState;
    }

    /**
     * Changes the state without calling the listener.
     */
    public void setInitialState(State initialState) {
        this.state = initialState;
        refreshDrawableState();
    }

    public void setOnStateChangedListener(
            OnStateChangedListener stateChangeListener) {
        this.listener = stateChangeListener;
    }

    public interface OnStateChangedListener {
        void onStateChanged(State newState);
    }

}
