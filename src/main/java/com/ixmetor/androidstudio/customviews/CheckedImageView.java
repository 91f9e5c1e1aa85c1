/*
 * Image view that keeps a checked flag and shows it as the checked drawable state, so state-list
 * drawables can switch on it. It also reports the flag to accessibility services as a checkable
 * item.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;

public class CheckedImageView extends AppCompatImageView implements
    Checkable {

  private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

  private boolean checked;

  public CheckedImageView(Context context) {
    super(context);
  }

  public CheckedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckedImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // One extra slot is reserved so the checked state can be merged into the array.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }

  @Override
  public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
    super.onInitializeAccessibilityEvent(event);
    event.setChecked(checked);
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setChecked(checked);
    info.setCheckable(true);
  }

  @Override
  public void setChecked(boolean check) {
    // The drawable state is refreshed only when the value actually changes.
    if (checked != check) {
      checked = check;
      refreshDrawableState();
    }
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

}
