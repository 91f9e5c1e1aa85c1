/*
 * Extends LinearLayout with two styled options: choosing the orientation from the device
 * orientation, and stretching visible children to the size of the largest one. The orientation is
 * set in the constructor and again on each configuration change. Whenever layout params are set or
 * the configuration changes, the params get the fixed sizes, swapped to suit the current
 * orientation. The equal-size pass runs after the normal LinearLayout measure and widens the
 * layout along its orientation by the space the children gained.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixmetor.androidstudio.AttrIds;

/**
 * Linear layout with enhanced functions.
 *
 * This layout provides support for enforcing
 * equal child size and orientation.
 */
public class AdvLinearLayout extends LinearLayout {
  public AdvLinearLayout(Context context) {
    this(context, null);
  }

  public AdvLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AdvLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attributes are read by index in the styleable, in this order: equal size, orientation mode,
    // fixed width, fixed height. The defaults give plain LinearLayout behaviour with MATCH_PARENT
    // and WRAP_CONTENT sizes.
    TypedArray a = context.obtainStyledAttributes(attrs,
                   AttrIds.Styleables.AdvLinearLayout, defStyle, 0);

    equalChildSize = a.getBoolean(0, false);
    orientationMode = a.getInt(1, 0);
    fixedWidth = a.getLayoutDimension(2, 
                                      LayoutParams.MATCH_PARENT);
    fixedHeight = a.getLayoutDimension(3, 
                                      LayoutParams.WRAP_CONTENT);
    a.recycle();
    // Runs after the fields are set, since applyOrientation reads orientationMode; in mode 0 the
    // orientation from the inherited attributes stays.
    applyOrientation();
  }

  /**
   * Force this layout to apply the size of the largest child to all
   * the other children.
   */
  private final boolean equalChildSize;

  /**
   * Orientation depending on the device orientation.
   * 0 = keep the declared orientation.
   * 1 = vertical in portrait, horizontal in landscape.
   * 2 = horizontal in portrait, vertical in landscape.
   */
  private final int orientationMode;

  /** 
   * Size along the layout's orientation when an orientation mode is set.
   */
  private final int fixedWidth;

  /** 
   * Size across the layout's orientation when an orientation mode is set.
   */
  private final int fixedHeight;

  private void applyOrientation() {
    if (orientationMode == 1) {
      if (getResources().getConfiguration().orientation
          == Configuration.ORIENTATION_PORTRAIT) {
        setOrientation(VERTICAL);
      } else {
        setOrientation(HORIZONTAL);
      }
    } else if (orientationMode == 2) {
      if (getResources().getConfiguration().orientation
          == Configuration.ORIENTATION_PORTRAIT) {
        setOrientation(HORIZONTAL);
      } else {
        setOrientation(VERTICAL);
      }
    }
  }

  /**
   * In a horizontal layout fixedWidth becomes the width; in a vertical one the values swap, so
   * fixedWidth is the size along the orientation. Mode 0 leaves the params as given.
   */
  private void applyLayoutDimensions(ViewGroup.LayoutParams params) {
    if (orientationMode != 0) {
      if (getOrientation() == HORIZONTAL) {
        params.height = fixedHeight;
        params.width = fixedWidth;
      } else {
        params.width = fixedHeight;
        params.height = fixedWidth;
      }
    }
  }

  @Override
  protected void onConfigurationChanged (Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Orientation is updated first because applyLayoutDimensions picks width and height from
    // getOrientation; in the other order the sizes would follow the old orientation.
    applyOrientation();
    applyLayoutDimensions(getLayoutParams());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (equalChildSize) {
      int maximumWidth = 0;
      int maximumHeight = 0;
      // Only children that are not GONE count, and the maxima come from the sizes the super
      // measure gave.
      for (int i = getChildCount() - 1; i >= 0; i--) {
        final View v = getChildAt(i);

        if (v.getVisibility() != GONE) {
          maximumWidth = Math.max(maximumWidth, v.getMeasuredWidth());
          maximumHeight = Math.max(maximumHeight, v.getMeasuredHeight());
        }
      }
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                         maximumWidth, MeasureSpec.EXACTLY);
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                          maximumHeight, MeasureSpec.EXACTLY);


      
      int widthDelta = 0;
      int heightDelta = 0;

      // Each child is measured again at exactly the maximum size, and the deltas sum how much each
      // one grew. Example: widths 40, 60 and 100 give a maximum of 100 and a widthDelta of 60 + 40
      // = 100.
      for (int i = getChildCount() - 1; i >= 0; i--) {
        final View v = getChildAt(i);
        if (v.getVisibility() != GONE) {
          widthDelta += (maximumWidth - v.getMeasuredWidth());
          heightDelta += (maximumHeight - v.getMeasuredHeight());

          v.measure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      // Only the delta along the orientation is kept: children sit side by side there, so their
      // growth adds up, while across it their growth does not stack and is dropped.
      if (getOrientation() == HORIZONTAL) {
        heightDelta = 0;
      } else {
        widthDelta = 0;
      }
      setMeasuredDimension(getMeasuredWidth() + widthDelta,
                           getMeasuredHeight() + heightDelta);
    }
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    applyLayoutDimensions(params);
    // Params are adjusted before super stores them, so while a mode is active the fixed sizes
    // replace whatever the caller set.
    super.setLayoutParams(params);
  }
}
