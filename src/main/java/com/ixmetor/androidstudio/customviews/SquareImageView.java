/*
 * An ImageView whose measured shape is derived from one dimension, chosen by an integer attribute:
 * square from the width, height at half the width, or width equal to the height spec. onMeasure
 * only rewrites the measure specs and then lets ImageView do the measuring.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmetor.androidstudio.AttrIds;

public class SquareImageView extends ImageView {
    // Height follows the width
    private static final int ASPECT_SQUARE = 0;
    // Height is half of the width
    private static final int ASPECT_HALF_HEIGHT = 1;
    // Width follows the height
    private static final int ASPECT_FOLLOW_HEIGHT = 2;

    private int aspectMode=ASPECT_SQUARE;

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context,attrs,defStyle,0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context,attrs,defStyleAttr,defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleables.SquareImageView, defStyleAttr, defStyleRes);
        // Values other than the three modes fall to the default branch in onMeasure, which leaves
        // both specs as the parent gave them.
        this.aspectMode = typedArray.getInt(0, ASPECT_SQUARE);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of the width spec is read; its mode is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        switch (this.aspectMode)
        {
            case ASPECT_SQUARE:
                // Copying the whole spec gives the height the same mode and size as the width.
                heightMeasureSpec=widthMeasureSpec;
                break;
            case ASPECT_HALF_HEIGHT:
                // The height is forced to exactly half the width, truncated: a 300 px width gives
                // 150 px.
                heightMeasureSpec=MeasureSpec.makeMeasureSpec((int) (width / 2f),
                        MeasureSpec.EXACTLY);
                break;
            case ASPECT_FOLLOW_HEIGHT:
                // The width takes both the mode and size of the height spec.
                widthMeasureSpec=heightMeasureSpec;
                break;
            default:
                break;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
