/*
 * Scrolls a single child view along one axis, chosen from the device orientation by a styleable
 * mode: in mode 1 it is horizontal except in portrait, and in mode 2 it is horizontal only in
 * portrait. The horizontal flag feeds selectAxis, so each shared computation reads either the X or
 * the Y values. Touch input runs through onInterceptTouchEvent and isDragging, then onTouchEvent:
 * drags go through overScrollBy into onOverScrolled, and flings run on the OverScroller, which
 * computeScroll advances frame by frame. Key presses go from dispatchKeyEvent to handleKeyEvent
 * and then to arrowScroll, pageScroll or fullScroll, which move focus as well. Mouse wheels,
 * rotary encoders and accessibility actions clamp their own deltas. Programmatic moves end in the
 * overridden scrollTo, which keeps the position inside the child's size.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.ixmetor.androidstudio.AttrIds;

import java.util.List;

// Custom scroll view supporting both horizontal and vertical scroll view in single class.
public class AvdScrollView extends FrameLayout {
	/**
	 * Message of the IllegalStateException thrown by every addView overload once a child is
	 * already attached.
	 */
	private static final String NO_ONE_CHILD =
			"AvdScrollView can host only one direct child";

	/**
	 * Styleable mode read from the first attribute; 0 is rejected in the constructor, and 1 and 2
	 * pick how orientation maps to the scroll axis in updateOrientation.
	 */
	private final int orientationMode;
	/**
	 * Width dimension from the third attribute, defaulting to WRAP_CONTENT; applyLayoutDimensions
	 * swaps it onto height in horizontal mode.
	 */
	private final int layoutWidth;
	/**
	 * Height dimension from the second attribute, defaulting to MATCH_PARENT;
	 * applyLayoutDimensions swaps it onto width in horizontal mode.
	 */
	private final int layoutHeight;

	/**
	 * Active scroll axis, set only by updateOrientation; every selectAxis call and the range
	 * getters depend on it.
	 */
	private boolean horizontal;

	/**
	 * Pixels per unit of wheel axis value, used by onGenericMotionEvent to turn AXIS_VSCROLL or
	 * AXIS_SCROLL into a vertical delta.
	 */
	private final float verticalScrollFactor;
	private final float horizontalScrollFactor;
	/**
	 * Minimum movement in pixels along the active axis before a touch sequence counts as a drag.
	 */
	private final int touchSlop;
	private final int minimumFlingVelocity;
	private final int maximumFlingVelocity;

	/**
	 * Scratch rectangle reused by isViewWithinBounds, arrowScroll and scrollToView; each caller
	 * refills it before reading, so its contents do not survive between calls.
	 */
	private final Rect tempRect = new Rect();
	/**
	 * Runs flings, spring-backs and smooth scrolls; computeScroll pulls positions from it while it
	 * is unfinished.
	 */
	private final OverScroller scroller;
	/**
	 * Time of the last smoothScrollBy call, used to decide whether the next call animates or
	 * jumps.
	 */
	private long lastScrollTime;

	/**
	 * Created lazily on the first touch and released on up, cancel or when a child disallows
	 * interception; may be null between gestures.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Touch position of the last processed drag step, in view coordinates; the difference to
	 * currentPoint gives the scroll amount.
	 */
	private final Point lastPoint = new Point();
	private final Point currentPoint = new Point();
	private boolean isDragging = false;
	/**
	 * Pointer whose movement drives the drag; reset to INVALID_POINTER_ID when a gesture ends.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;

	public AvdScrollView(Context context) {
		this(context, null);
	}

	public AvdScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AvdScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Reads the mode and both layout dimensions in one pass and recycles the array before
		// anything can throw.
		TypedArray scrollViewAttribs = context.obtainStyledAttributes(attrs,
				AttrIds.Styleables.AvdScrollView, defStyleAttr, 0);
		orientationMode = scrollViewAttribs.getInt(0, 0);
		layoutHeight = scrollViewAttribs.getLayoutDimension(
				1, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutWidth = scrollViewAttribs.getLayoutDimension(
				2, ViewGroup.LayoutParams.WRAP_CONTENT);
		scrollViewAttribs.recycle();

		// Redirect user to existing View
		if (orientationMode == 0) {
			// Mode 0 means a fixed axis, which the platform's own scroll views already cover.
			throw new IllegalArgumentException("Use ScrollView or HorizontalScrollView instead");
		}
		// Runs before any child exists, so the scrollTo inside updateOrientation does nothing here
		// and only the axis flag and a layout request take effect.
		updateOrientation();

		scroller = new OverScroller(getContext());
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();

		// Android O added the scaled scroll factors to ViewConfiguration; older releases use the
		// compat helper instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			verticalScrollFactor = configuration.getScaledVerticalScrollFactor();
			horizontalScrollFactor = configuration.getScaledHorizontalScrollFactor();
		} else {
			verticalScrollFactor = ViewConfigurationCompat.getScaledVerticalScrollFactor(configuration, context);
			horizontalScrollFactor = ViewConfigurationCompat.getScaledHorizontalScrollFactor(configuration, context);
		}
	}

	/**
	 * Maximum horizontal scroll in pixels, non-zero only in horizontal mode; e.g. a 1500 px wide
	 * child in a 1000 px viewport gives 500, and a narrower child gives 0.
	 */
	private int getScrollRangeX() {
		if (horizontal && getChildCount() > 0) {
			View childView = getChildAt(0);
			int childWidth = childView.getWidth();
			int viewPortWidth = getViewPortWidth();
			return Math.max(0, childWidth - viewPortWidth);
		}
		return 0;
	}

	/**
	 * Vertical counterpart of getScrollRangeX, non-zero only in vertical mode and never negative.
	 */
	private int getScrollRangeY() {
		if (!horizontal && getChildCount() > 0) {
			View childView = getChildAt(0);
			int childHeight = childView.getHeight();
			int viewPortHeight = getViewPortHeight();
			return Math.max(0, childHeight - viewPortHeight);
		}
		return 0;
	}

	// Returns view port size in pixels excluding padding.
	private int getViewPortWidth() {
		// Subtracts padding so range calculations use only the area where the child is drawn.
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getViewPortHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	// Returns scroll delta needed to bring the rect into the view port.
	protected int computeScrollDeltaForRect(Rect viewRect) {
		// Returns 0 with no children; otherwise compares the rect with the visible span on the
		// active axis, which here uses the full view size including padding.
		if (getChildCount() == 0) {
			return 0;
		}

		int viewPortSize = selectAxis(getWidth(), getHeight());
		int scrollPos = selectAxis(getScrollX(), getScrollY());
		int viewPortEnd = scrollPos + viewPortSize;

		int start = selectAxis(viewRect.left, viewRect.top);
		int end = selectAxis(viewRect.right, viewRect.bottom);
		int scrollDelta = 0;

		// Example in vertical mode: view height 500 and scrollY 200 give a visible span of
		// 200..700; a rect at 650..750 ends past 700 and starts after 200, fits in 500, so the
		// delta is 750-700=50.
		if (end > viewPortEnd && start > scrollPos) {
			// Scroll right by minimum amount needed, aligning child view's right
			// with view port's right boundary
			if ((end - start) > viewPortSize) {
				// A rect taller than the viewport is aligned by its start so its beginning shows,
				// not its end.
				scrollDelta += start - scrollPos;
			} else {
				scrollDelta += end - viewPortEnd;
			}

			// Clamp to end of last child view
			View lastChild = getChildAt(getChildCount() - 1);
			// Limits the forward delta so the view does not move past the last child's far edge;
			// with that edge at 1000 and the viewport ending at 700, at most 300 is allowed.
			int lastChildSize = selectAxis(lastChild.getRight(), lastChild.getBottom());
			int howFarCanMove = lastChildSize - viewPortEnd;
			scrollDelta = Math.min(scrollDelta, howFarCanMove);
		} else if (start < scrollPos && end < viewPortEnd) {
			// Scroll left by minimum amount needed, aligning child view's left
			// with view port's left boundary
			if ((end - start) > viewPortSize) {
				scrollDelta -= viewPortEnd - end;
			} else {
				scrollDelta -= scrollPos - start;
			}
			// Keeps the backward delta from moving the scroll position below 0.
			scrollDelta = Math.max(scrollDelta, -scrollPos);
		}
		return scrollDelta;
	}

	/**
	 * Central axis switch: every caller passes the horizontal value first and the vertical value
	 * second.
	 */
	private int selectAxis(int horizontalValue, int verticalValue) {
		// Returns the first value in horizontal mode and the second in vertical mode.
		return horizontal ? horizontalValue : verticalValue;
	}

	// Scroll view port by one page length in screen based on direction.
	public boolean pageScroll(int direction) {
		// Computes the target window one viewport further in the requested direction and hands it
		// to scrollToRangeAndFocus.
		int viewPortSize = selectAxis(getWidth(), getHeight());
		int scrollPos = selectAxis(getScrollX(), getScrollY());

		// Only FOCUS_RIGHT in horizontal mode or FOCUS_DOWN in vertical mode counts as forward;
		// any other direction pages backward.
		boolean down = direction == selectAxis(View.FOCUS_RIGHT, View.FOCUS_DOWN);
		int newPos;
		if (down) {
			newPos = scrollPos + viewPortSize;
			if (getChildCount() > 0) {
				// Example: scrollY 600, height 500 and child bottom 1400 give 1100, and 1100+500
				// exceeds 1400, so the target is pulled back to 900.
				View lastChild = getChildAt(0);
				int lastChildSize = selectAxis(lastChild.getRight(), lastChild.getBottom());
				if (newPos + viewPortSize > lastChildSize) {
					newPos = lastChildSize - viewPortSize;
				}
			}
		} else {
			// Backward paging stops at 0 instead of going negative.
			newPos = Math.max(0, scrollPos - viewPortSize);
		}

		// The range passed is exactly one viewport long, starting at the new position.
		return scrollToRangeAndFocus(direction, newPos, newPos + viewPortSize);
	}

	/**
	 * Picks a focus target within start..end, scrolls so that range is visible and moves focus;
	 * returns true only if a scroll was made.
	 */
	private boolean scrollToRangeAndFocus(int direction,
			final int start, final int end) {
		boolean scrolled = false;

		// Find a focusable view in the range to be shown, falling back to this view.
		int viewPortSize = selectAxis(getWidth(), getHeight());
		// Falls back to this view so focus leaves a child that is about to scroll away even when
		// no focusable lies in the range.
		int scrollPos = selectAxis(getScrollX(), getScrollY());
		boolean up = direction == selectAxis(View.FOCUS_LEFT, View.FOCUS_UP);
		View newFocus = findFocusableInRange(up, start, end);
		if (newFocus == null) {
			newFocus = this;
		}

		if (start < scrollPos || end > (scrollPos + viewPortSize)) {
			// Scroll view port to show range
			int shift = up ? (start - scrollPos) : (end - (scrollPos + viewPortSize));
			// Going backward the shift aligns the range start with the viewport start; going
			// forward it aligns the range end with the viewport end.
			scrollByDelta(shift);
			scrolled = true;
		}

		// Move focus to the chosen view if it isn't focused yet.
		if (newFocus != findFocus()) {
			newFocus.requestFocus(direction);
		}
		return scrolled;
	}

	/**
	 * Start and end of a view along the active axis, filled by fillChildBounds.
	 */
	private static class Range {
		int start;
		int end;
	}

	/**
	 * Among focusables overlapping start..end, prefers those strictly inside; among equally
	 * preferred ones, keeps the one furthest in the direction, smallest start when going up and
	 * largest end otherwise. Returns null if none overlap.
	 */
	private View findFocusableInRange(boolean up, int start, int end) {
		List<View> currentViews = getFocusables(View.FOCUS_FORWARD);
		View frontView = null;
		boolean foundFullyInside = false;
		Range viewRange = new Range();
		Range frontRange = new Range();
		for (View view : currentViews) {
			fillChildBounds(view, viewRange);
			// Overlap test with strict comparisons, so a view that only touches the range edge is
			// skipped.
			if (start < viewRange.end && viewRange.start < end) {
				// Strict inequalities: a view whose edge lies exactly on start or end is not
				// counted as fully inside.
				boolean fullyInside = start < viewRange.start && viewRange.end < end;

				boolean isNewMostRelative = false;
				if (frontView == null) {
					isNewMostRelative = true;
				} else {
					fillChildBounds(frontView, frontRange);
					// Compares against the current pick's bounds, recomputed each time into
					// frontRange.
					if (up && viewRange.start < frontRange.start ||
							!up && viewRange.end > frontRange.end) {
						isNewMostRelative = true;
					}
				}

				// Once a fully inside view has been found, partly visible ones can no longer
				// replace it.
				if (foundFullyInside) {
					if (fullyInside && isNewMostRelative) {
						foundFullyInside = true;
						frontView = view;
					}
				} else {
					if (fullyInside) {
						foundFullyInside = true;
						frontView = view;
					} else {
						if (isNewMostRelative) {
							frontView = view;
						}
					}
				}
			}
		}
		return frontView;
	}

	/**
	 * Handles keys children did not consume; only DPAD_UP, DPAD_DOWN and SPACE scroll, mapped to
	 * the active axis.
	 */
	public boolean handleKeyEvent(KeyEvent event) {
		tempRect.setEmpty();

		int forwardDirection = selectAxis(View.FOCUS_RIGHT, View.FOCUS_DOWN);
		int backwardDirection = selectAxis(View.FOCUS_LEFT, View.FOCUS_UP);

		// With nothing to scroll, a focused scroll view hands focus forward to the next focusable
		// child instead; BACK is left alone.
		if (!canScroll()) {
			if (isFocused() && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
				View currentFocused = findFocus();
				if (currentFocused == this) {
					currentFocused = null;
				}
				View nextFocused = FocusFinder.getInstance().findNextFocus(
						this, currentFocused, forwardDirection);

				return nextFocused != null
						&& nextFocused != this
						&& nextFocused.requestFocus(forwardDirection);
			}
			return false;
		}

		boolean handled = false;
		// Only key-down events scroll; ALT with an arrow jumps to the start or end via fullScroll.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP:
					handled = !event.isAltPressed()
							? arrowScroll(backwardDirection) : fullScroll(backwardDirection);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					handled = !event.isAltPressed()
							? arrowScroll(forwardDirection) : fullScroll(forwardDirection);
					break;
				case KeyEvent.KEYCODE_SPACE:
					// SPACE pages forward, or backward with SHIFT; the result of pageScroll is not
					// stored, so handled stays false for this key.
					pageScroll(!event.isShiftPressed() ? forwardDirection : backwardDirection);
					break;
			}
		}
		return handled;
	}

	/**
	 * True only when the child is larger than the viewport on the active axis.
	 */
	private boolean canScroll() {
		return horizontal ? getScrollRangeX() > 0 : getScrollRangeY() > 0;
	}

	/**
	 * Jumps to the start or end of the content and moves focus there; forward means right or down
	 * for the active axis.
	 */
	public boolean fullScroll(int direction) {
		int viewPortSize = selectAxis(getWidth(), getHeight());
		boolean forward = direction == selectAxis(View.FOCUS_RIGHT, View.FOCUS_DOWN);
		final int start;
		final int end;

		// Uses the first child's far edge as the content end; e.g. bottom 2000 and height 800
		// target the range 1200..2000.
		if (forward && getChildCount() > 0) {
			View lastChild = getChildAt(0);
			int lastChildSize = selectAxis(lastChild.getRight(), lastChild.getBottom());
			start = lastChildSize - viewPortSize;
			end = lastChildSize;
		} else {
			start = 0;
			end = viewPortSize;
		}
		return scrollToRangeAndFocus(direction, start, end);
	}

	/**
	 * Moves focus to the next view in the direction if it is within half a viewport, scrolling to
	 * show it; otherwise scrolls by up to half a viewport without moving focus there.
	 */
	public boolean arrowScroll(int direction) {
		View currentFocused = findFocus();
		if (currentFocused == this) {
			currentFocused = null;
		}

		View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
		// Half the view size on the active axis; also the margin within which a next focus target
		// counts as reachable.
		int maxJump = getMaxScrollAmount();
		// Fills tempRect in isViewWithinBounds first, then refills it below for the delta
		// calculation.
		if (nextFocused != null && isViewWithinBounds(nextFocused, maxJump)) {
			nextFocused.getDrawingRect(tempRect);
			offsetDescendantRectToMyCoords(nextFocused, tempRect);
			int scrollDelta = computeScrollDeltaForRect(tempRect);
			scrollByDelta(scrollDelta);
			nextFocused.requestFocus(direction);
		} else {
			// If no new view is found in direction then scroll by maximum distance
			// that can be travelled.
			int desiredScrollAmount = maxJump;
			int currentScrollAmount = selectAxis(getScrollX(), getScrollY());
			boolean forward = direction == selectAxis(View.FOCUS_RIGHT, View.FOCUS_DOWN);
			boolean backward = direction == selectAxis(View.FOCUS_LEFT, View.FOCUS_UP);
			// Example backward: height 800 gives maxJump 400; at scrollY 150 only 150 remains, so
			// the shift is -150.
			if (backward && currentScrollAmount < maxJump) {
				desiredScrollAmount = currentScrollAmount;
			} else if (forward && getChildCount() > 0) {
				View childView = getChildAt(0);
				int childViewSize = selectAxis(childView.getRight(), childView.getBottom());
				int viewPortSize = selectAxis(getWidth(), getHeight());
				// Example forward: child bottom 2000, scrollY 1000, height 800 leave 200 px, which
				// is less than 400, so only 200 is scrolled.
				int remainingTravel = (childViewSize - (currentScrollAmount + viewPortSize));
				if (remainingTravel < maxJump) {
					desiredScrollAmount = remainingTravel;
				}
			}

			// Returns false when already at the end in this direction, telling handleKeyEvent the
			// key was not handled.
			if (desiredScrollAmount == 0) {
				return false;
			}

			int shift = forward ? desiredScrollAmount : -desiredScrollAmount;
			scrollByDelta(shift);
		}

		// A focused child that scrolled fully out of view gives focus to this view so focus does
		// not stay on something invisible.
		if (currentFocused != null && currentFocused.isFocused()
				&& isOffScreen(currentFocused)) {
			// Take focus away from the previously focused view once it is off screen.
			int descendant = getDescendantFocusability();
			// Briefly letting this view take focus before its descendants makes requestFocus land
			// on the scroll view itself rather than a child; the old setting is restored right
			// after.
			setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
			requestFocus();
			setDescendantFocusability(descendant);
		}
		return true;
	}

	/**
	 * A margin of 0 means a view counts as on screen if any part overlaps the visible span.
	 */
	private boolean isOffScreen(View currentFocused) {
		return !isViewWithinBounds(currentFocused, 0);
	}

	/**
	 * Converts the view's drawing rect into this view's coordinates and tests it against the
	 * visible span widened by the margin; e.g. with margin 400 and scrollY 0, a view starting at
	 * 1100 in an 800 px tall view still counts.
	 */
	private boolean isViewWithinBounds(View currentFocused, int visibleErrorMargin) {
		currentFocused.getDrawingRect(tempRect);
		offsetDescendantRectToMyCoords(currentFocused, tempRect);
		boolean viewVisible;
		if (horizontal) {
			viewVisible = !(
					tempRect.right + visibleErrorMargin < getScrollX() ||
							tempRect.left - visibleErrorMargin > getScrollX() + getWidth());
		} else {
			viewVisible = !(
					tempRect.bottom + visibleErrorMargin < getScrollY() ||
							tempRect.top - visibleErrorMargin > getScrollY() + getHeight());
		}
		return viewVisible;
	}

	/**
	 * Scrolls immediately, without animation, by the minimal delta that brings the view into the
	 * viewport.
	 */
	private void scrollToView(View view) {
		view.getDrawingRect(tempRect);
		offsetDescendantRectToMyCoords(view, tempRect);
		int scrollDelta = computeScrollDeltaForRect(tempRect);
		if (scrollDelta != 0) {
			scrollByDelta(scrollDelta);
		}
	}

	/**
	 * Starts a fresh gesture: reuses an existing tracker after clearing old samples.
	 */
	private void resetVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else {
			velocityTracker.clear();
		}
	}

	private void ensureVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
	}

	/**
	 * Returns the tracker to the platform pool; touch code calls ensureVelocityTracker before
	 * using it again.
	 */
	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Lets a touch be recognised as a scroll before children show a pressed state.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return true;
	}

	/**
	 * Each addView overload enforces the single-child rule, since range and clamping code read
	 * only child 0.
	 */
	@Override
	public void addView(View child) {
		if (getChildCount() > 0) {
			throw new IllegalStateException(NO_ONE_CHILD);
		}
		super.addView(child);
	}

	@Override
	public void addView(View child, int index) {
		if (getChildCount() > 0) {
			throw new IllegalStateException(NO_ONE_CHILD);
		}
		super.addView(child, index);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (getChildCount() > 0) {
			throw new IllegalStateException(NO_ONE_CHILD);
		}
		super.addView(child, index, params);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (getChildCount() > 0) {
			throw new IllegalStateException(NO_ONE_CHILD);
		}
		super.addView(child, params);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Children get the key first; the scroll view only handles what they leave unconsumed.
		return super.dispatchKeyEvent(event) || handleKeyEvent(event);
	}

	@Override
	public void setOverScrollMode(int mode) {
		// Whatever mode is requested, over-scroll effects are turned off.
		super.setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * Measures the child UNSPECIFIED along the scroll axis so it can be larger than the viewport,
	 * while the cross axis follows the usual layout-params rules.
	 */
	@Override
	protected void measureChild(View childView, int parentWidthSpec, int parentHeightSpec) {
		ViewGroup.LayoutParams params = childView.getLayoutParams();
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int childWidthSpec;
		int childHeightSpec;

		if (horizontal) {
			int parentWidth = MeasureSpec.getSize(parentWidthSpec);
			int availableWidth = Math.max(0, parentWidth - horizontalPadding);
			// The available size is passed only as a hint; UNSPECIFIED lets the child choose any
			// width.
			childWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.UNSPECIFIED);
			childHeightSpec = getChildMeasureSpec(parentHeightSpec, verticalPadding, params.height);
		} else {
			childWidthSpec = getChildMeasureSpec(parentWidthSpec, horizontalPadding, params.width);
			int parentHeight = MeasureSpec.getSize(parentHeightSpec);
			int availableHeight = Math.max(0, parentHeight - verticalPadding);

			childHeightSpec = MeasureSpec.makeMeasureSpec(
					availableHeight, MeasureSpec.UNSPECIFIED);
		}
		childView.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Same as measureChild but also subtracts the child's margins and any space already used from
	 * both axes.
	 */
	@Override
	protected void measureChildWithMargins(View childView, int parentWidthSpec, int widthUsed,
			int parentHeightSpec, int heightUsed) {

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
				childView.getLayoutParams();
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int childWidthSpec;
		int childHeightSpec;

		if (horizontal) {
			childHeightSpec = getChildMeasureSpec(parentHeightSpec,
					verticalPadding + params.topMargin + params.bottomMargin + heightUsed,
					params.height);

			int parentWidth = MeasureSpec.getSize(parentWidthSpec);
			int availableWidth = parentWidth -
					(horizontalPadding + params.leftMargin + params.rightMargin + widthUsed);

			childWidthSpec = MeasureSpec.makeMeasureSpec(
					Math.max(0, availableWidth), MeasureSpec.UNSPECIFIED);
		} else {
			childWidthSpec = getChildMeasureSpec(parentWidthSpec,
					horizontalPadding + params.leftMargin + params.rightMargin + widthUsed,
					params.width);

			int parentHeight = MeasureSpec.getSize(parentHeightSpec);
			int availableHeight = parentHeight -
					(verticalPadding + params.topMargin + params.bottomMargin + heightUsed);
			childHeightSpec = MeasureSpec.makeMeasureSpec(
					Math.max(0, availableHeight), MeasureSpec.UNSPECIFIED);
		}
		childView.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Starts an animation back into 0..range if the current position is outside it and returns
	 * true in that case; callers then schedule a frame.
	 */
	private boolean springBackIfNeeded() {
		return scroller.springBack(getScrollX(), getScrollY(),
				0, getScrollRangeX(),
				0, getScrollRangeY());
	}

	/**
	 * Handles the scroll forward and backward actions by one viewport, clamped to 0..range, using
	 * an animated scroll.
	 */
	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		if (super.performAccessibilityAction(action, arguments)) {
			return true;
		}

		if (!isEnabled()) {
			return false;
		}

		boolean handled = false;
		int currentScrollAmount = selectAxis(getScrollX(), getScrollY());
		int maxScrollAmount = selectAxis(getScrollRangeX(), getScrollRangeY());
		int viewPortSize = selectAxis(getViewPortWidth(), getViewPortHeight());
		switch (action) {
			case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
				// Example: viewport 800, position 1000, range 1200 gives target 1200, so it
				// smoothly scrolls by 200; at 1200 already, nothing is done and false is returned.
				final int targetScrollAmount = Math.min(
						currentScrollAmount + viewPortSize, maxScrollAmount);
				if (targetScrollAmount != currentScrollAmount) {
					smoothScrollBy(targetScrollAmount - currentScrollAmount);
					handled = true;
				}
			} break;
			case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
				final int targetScrollAmount = Math.max(0, currentScrollAmount - viewPortSize);
				if (targetScrollAmount != currentScrollAmount) {
					smoothScrollBy(targetScrollAmount - currentScrollAmount);
					handled = true;
				}
			} break;
		}
		return handled;
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		int lastScrollPosition = selectAxis(getScrollRangeX(), getScrollRangeY());
		int scrollPosition = selectAxis(getScrollX(), getScrollY());

		// Advertises scroll actions only when the content is larger than the viewport, and each
		// direction only if movement that way is still possible.
		if (lastScrollPosition > 0) {
			info.setScrollable(true);
			if (isEnabled() && scrollPosition > 0) {
				info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
			}
			if (isEnabled() && scrollPosition < lastScrollPosition) {
				info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);

		// Scrollable reflects only the active axis, while both axes' positions and maxima are
		// reported.
		event.setScrollable(selectAxis(getScrollRangeX(), getScrollRangeY()) > 0);
		event.setScrollX(getScrollX());
		event.setScrollY(getScrollY());
		event.setMaxScrollX(getScrollRangeX());
		event.setMaxScrollY(getScrollRangeY());
	}

	/**
	 * Returns whether a scroll was needed; immediate moves jump, others animate via
	 * smoothScrollBy.
	 */
	private boolean scrollRectIntoView(Rect rect, boolean immediate) {
		int scrollDelta = computeScrollDeltaForRect(rect);
		boolean scroll = scrollDelta != 0;
		if (scroll) {
			if (immediate) {
				scrollByDelta(scrollDelta);
			} else {
				smoothScrollBy(scrollDelta);
			}
		}
		return scroll;
	}

	/**
	 * Scrolls the newly focused view into view before the base class records the focus change.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		if (focused != null) { // Scroll so the newly focused view is visible.
			scrollToView(focused);
		}
		super.requestChildFocus(child, focused);
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		// Convert the rectangle from the child's coordinates into ours
		rectangle.offset(child.getLeft() - child.getScrollX(), child.getTop() - child.getScrollY());
		// The passed rectangle is changed in place by the offset above before the delta is
		// computed.
		return scrollRectIntoView(rectangle, immediate);
	}

	/**
	 * Once a child forbids interception no drag will be tracked, so the tracker is freed early.
	 */
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		if (disallowIntercept) {
			recycleVelocityTracker(); // Never intercept event, we don't need velocity tracker.
		}
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	/**
	 * Called by the framework each frame; while the scroller runs, it applies the step through
	 * overScrollByAxis and schedules another frame.
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) { // Schedule scroll update if needed.
			int oldX = getScrollX();
			int oldY = getScrollY();
			int currentX = scroller.getCurrX();
			int currentY = scroller.getCurrY();

			if (oldX != currentX || oldY != currentY) {
				// Routes fling steps through overScrollBy so onOverScrolled can clamp them and
				// spring back at an edge.
				overScrollByAxis(currentX - oldX, currentY - oldY, false);
				onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
			}

			// Falls back to a plain redraw request when no scroll bar fade was started, keeping
			// the animation moving.
			if (!awakenScrollBars()) {
				postInvalidateOnAnimation();
			}
		}
	}

	/**
	 * Decides whether to take over the touch sequence from children; it records the down position
	 * and pointer, and claims the gesture once movement on the active axis passes touchSlop.
	 */
	private boolean isDragging(MotionEvent event, int action) {
		// Compares the raw action with ACTION_MOVE, so an ongoing drag short-circuits only for
		// plain move events.
		if (action == MotionEvent.ACTION_MOVE && isDragging) {
			return true;
		}
		// Gives the base class a chance to intercept before this view's own drag detection.
		if (super.onInterceptTouchEvent(event)) {
			return true;
		}
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE: {
			if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
				// Returns -1 if the tracked pointer is no longer in the event; such moves are
				// ignored.
				int pIndex = event.findPointerIndex(activePointerId);
				if (pIndex != -1) {
					int currentX = (int) event.getX(pIndex);
					int currentY = (int) event.getY(pIndex);
					currentPoint.set(currentX, currentY);
					int xDiff = lastPoint.x - currentPoint.x;
					int yDiff = lastPoint.y - currentPoint.y;
					int dragAmount = selectAxis(xDiff, yDiff);
					// Only movement along the active axis counts; e.g. a 30 px sideways swipe in
					// vertical mode does not start a drag.
					if (Math.abs(dragAmount) > touchSlop) {
						isDragging = true;
						// Resets the reference point to where the drag started, so onTouchEvent
						// measures from here rather than from the down position.
						lastPoint.set(currentPoint.x, currentPoint.y);
						ensureVelocityTracker();
						velocityTracker.addMovement(event);
						ViewParent parent = getParent();
						if (parent != null) {
							parent.requestDisallowInterceptTouchEvent(true);
						}
					}
				}
			}
		}
		break;
		case MotionEvent.ACTION_DOWN: {
			int currentX = (int) event.getX();
			int currentY = (int) event.getY();
			lastPoint.set(currentX, currentY);
			activePointerId = event.getPointerId(0);
			resetVelocityTracker();
			velocityTracker.addMovement(event);

			// If a fling is in progress then we need to pick up the child view
			// and drag it around.
			// If we didn't then the child would continue to scroll from the
			// fling since the next move event would scroll it.
			// By picking up the child we can stop it from continuing to fling
			// under a drag event.
			scroller.computeScrollOffset();
			// A fling still running at the down is caught at once, so the finger grabs the moving
			// content instead of letting it keep going.
			isDragging = !scroller.isFinished();
		}
		break;
		// Ending the gesture clears drag state and returns any over-scrolled position back into
		// range.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			isDragging = false;
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			recycleVelocityTracker();
			if (springBackIfNeeded()) {
				postInvalidateOnAnimation();
			}
		}
		break;
		case MotionEvent.ACTION_POINTER_UP:
			// The active pointer went up, reselect a new truly active one
			handlePointerUp(event);
			break;
		default:
			break;
		}
		return isDragging;
	}

	/**
	 * When the active pointer lifts, tracking moves to pointer index 1 if index 0 lifted,
	 * otherwise to index 0.
	 */
	private void handlePointerUp(MotionEvent event) {
		int index = event.getActionIndex();
		if (event.getPointerId(index) == activePointerId) {
			// The active pointer is going up, so we need to pick a new one and adjust for that
			int newIndex = index == 0 ? 1 : 0;
			// Restarting from the new pointer's position avoids a jump equal to the distance
			// between the two fingers.
			lastPoint.set((int) event.getX(newIndex), (int) event.getY(newIndex));
			activePointerId = event.getPointerId(newIndex);

			// Old samples belonged to the lifted finger and would skew a later fling.
			if (velocityTracker != null)
				velocityTracker.clear();
		}
	}

	/**
	 * Reads the view's left/right or top/bottom, which are relative to that view's own parent.
	 */
	private void fillChildBounds(View view, Range range) {
		if (horizontal) {
			range.start = view.getLeft();
			range.end = view.getRight();
		} else {
			range.start = view.getTop();
			range.end = view.getBottom();
		}
	}

	/**
	 * Intercepts once a drag on the active axis is detected, after which this view's onTouchEvent
	 * receives the rest of the gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();

		return isDragging(event, action);
	}

	// Brings focus down the hierarchy based on direction provided.
	@Override
	protected boolean onRequestFocusInDescendants(
			int direction, Rect previouslyFocusedRect) {
		// Forward and backward are translated to the active axis; a candidate that is off screen
		// is refused so focus is not placed on a hidden child.
		if (direction == FOCUS_FORWARD) {
			direction = selectAxis(FOCUS_RIGHT, FOCUS_DOWN);
		} else if (direction == FOCUS_BACKWARD) {
			direction = selectAxis(FOCUS_LEFT, FOCUS_UP);
		}
		View possibleTarget;
		if (previouslyFocusedRect == null) {
			possibleTarget = FocusFinder.getInstance().findNextFocus(this, null, direction);
		} else {
			possibleTarget = FocusFinder.getInstance().findNextFocusFromRect(this, previouslyFocusedRect, direction);
		}
		return possibleTarget != null && !isOffScreen(possibleTarget) && possibleTarget.requestFocus(direction, previouslyFocusedRect);
	}

	/**
	 * Over-scrolling before the start would give a negative offset; it is clamped to 0 for the
	 * scroll bar.
	 */
	@Override
	protected int computeHorizontalScrollOffset() {
		return Math.max(0, super.computeHorizontalScrollOffset());
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return Math.max(0, super.computeVerticalScrollOffset());
	}

	// Returns scrollable size in pixels to display child view
	@Override
	protected int computeHorizontalScrollRange() {
		// In horizontal mode, grows the range by any over-scroll so the scroll bar thumb shrinks
		// at the edges; e.g. right 2000, viewport 800, scrollX 1250 gives 2050.
		int count = getChildCount();
		int contentWidth = getViewPortWidth();
		if (!horizontal || count == 0) {
			return super.computeHorizontalScrollRange();
		}

		View child0 = getChildAt(0);
		int scrollRange = child0.getRight();
		int scrollX = getScrollX();
		int maxScrollX = Math.max(0, scrollRange - contentWidth);
		// A negative scrollX of -30 adds 30, giving 2030 for a 2000 px child.
		if (scrollX < 0) {
			scrollRange -= scrollX;
		} else if (scrollX > maxScrollX) {
			scrollRange += scrollX - maxScrollX;
		}

		return scrollRange;
	}

	/**
	 * Vertical counterpart of computeHorizontalScrollRange, used only in vertical mode; otherwise
	 * the base result is returned.
	 */
	@Override
	protected int computeVerticalScrollRange() {
		int count = getChildCount();
		int contentHeight = getViewPortHeight();

		if (horizontal || count == 0) {
			return super.computeVerticalScrollRange();
		}

		View child0 = getChildAt(0);
		int scrollRange = child0.getBottom();
		int scrollY = getScrollY();
		int maxScrollY = Math.max(0, scrollRange - contentHeight);
		if (scrollY < 0) {
			scrollRange -= scrollY;
		} else if (scrollY > maxScrollY) {
			scrollRange += scrollY - maxScrollY;
		}

		return scrollRange;
	}

	/**
	 * A new orientation can change the axis, so the layout dimensions are swapped again on the
	 * current params.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation();
		applyLayoutDimensions(getLayoutParams());
	}

	/**
	 * Receives results of overScrollBy from drags and flings.
	 */
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// While the scroller runs, the clamped scrollTo override keeps flings inside the content,
		// and hitting an edge starts a spring-back.
		if (!scroller.isFinished()) {
			scrollTo(scrollX, scrollY);
			if (horizontal ? clampedX : clampedY) {
				springBackIfNeeded();
			}
		} else {
			// During a finger drag the base scrollTo skips clamping, which allows up to the 100 px
			// over-scroll that springs back on release.
			super.scrollTo(scrollX, scrollY);
		}
	}

	/**
	 * Animates by the delta only if more than 250 ms passed since the previous call; faster
	 * repeats abort any animation and jump directly.
	 */
	public final void smoothScrollBy(int scrollDelta) {
		if (getChildCount() == 0) {
			return;
		}
		long duration = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
		if (duration > 250) {
			if (horizontal) {
				int scrollX = getScrollX();
				// Clamps the target into 0..range; e.g. scrollY 100 and delta -300 gives target 0,
				// so only -100 is animated.
				int delta = Math.max(0, Math.min(scrollX + scrollDelta, getScrollRangeX()))
						- scrollX;
				scroller.startScroll(getScrollX(), getScrollY(), delta, 0);
			} else {
				int scrollY = getScrollY();
				int delta = Math.max(0, Math.min(scrollY + scrollDelta, getScrollRangeY()))
						- scrollY;
				scroller.startScroll(getScrollX(), getScrollY(), 0, delta);
			}
			postInvalidateOnAnimation();
		} else {
			// Stops a running animation so it does not fight the immediate jump.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			scrollByDelta(scrollDelta);
		}
		// Recorded after both branches, so a series of calls within 250 ms of each other keeps
		// jumping.
		lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
	}

	/**
	 * Drives the drag and fling once this view owns the gesture; it returns true for every event
	 * so the sequence stays here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is fed to the tracker, including the down, so fling velocity covers the
		// whole gesture.
		ensureVelocityTracker();
		velocityTracker.addMovement(event);

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (getChildCount() == 0) {
				return false;
			}

			// A down during an unfinished fling counts as dragging straight away and stops the
			// parent from taking the gesture.
			isDragging = !scroller.isFinished();
			if (isDragging) { // Stop intercepting parent
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}

			if (!scroller.isFinished()) { // Stop the scroll immediately
				scroller.abortAnimation();
			}

			// Sets the reference point for move deltas and the pointer whose velocity decides the
			// fling.
			lastPoint.set((int) event.getX(), (int) event.getY());
			activePointerId = event.getPointerId(0);
		}

		int activeIndex;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				final VelocityTracker velocities = velocityTracker;
				// Velocity in pixels per second, capped at the platform maximum.
				velocities.computeCurrentVelocity(1000, maximumFlingVelocity);

				// Velocities are negated because moving the finger up or left should scroll the
				// content down or right.
				int initialVelocityX = -(int) velocities.getXVelocity(activePointerId);
				int initialVelocityY = -(int) velocities.getYVelocity(activePointerId);

				int initialVelocity = selectAxis(initialVelocityX, initialVelocityY);
				// Faster than the minimum flings within 0..range on both axes; slower releases
				// only spring back if over-scrolled.
				if (Math.abs(initialVelocity) > minimumFlingVelocity) {
					scroller.fling(getScrollX(), getScrollY(), initialVelocityX, initialVelocityY,
							0, getScrollRangeX(), 0, getScrollRangeY(),
							0, 0);
					postInvalidateOnAnimation();
				} else if (springBackIfNeeded()) {
					postInvalidateOnAnimation();
				}
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				isDragging = false;
				recycleVelocityTracker();
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			activeIndex = event.findPointerIndex(activePointerId);
			if (activeIndex != -1) {
				currentPoint.set((int) event.getX(activeIndex),
						(int) event.getY(activeIndex));

				int xDiff = lastPoint.x - currentPoint.x;
				int yDiff = lastPoint.y - currentPoint.y;
				int dragAmount = selectAxis(xDiff, yDiff);

				// The first move past touchSlop starts the drag; subtracting the slop keeps the
				// content from jumping, e.g. slop 8 and a 20 px move scroll 12 px.
				if (!isDragging && Math.abs(dragAmount) > touchSlop) {
					ViewParent p = getParent();
					if (p != null)
						p.requestDisallowInterceptTouchEvent(true);
					isDragging = true;
					if (dragAmount > 0) {
						dragAmount -= touchSlop;
					} else {
						dragAmount += touchSlop;
					}
				}

				if (isDragging) {
					lastPoint.set(currentPoint.x, currentPoint.y);
					int xShift = horizontal ? dragAmount : 0;
					int yShift = horizontal ? 0 : dragAmount;

					// overScrollBy returns true when the position was clamped at a range edge; the
					// tracker is cleared then so a later fling starts from fresh samples.
					if (overScrollByAxis(xShift, yShift, true /* isTouchEvent */)) {
						velocityTracker.clear();
					}
				}
			}
		}
		break;
		case MotionEvent.ACTION_POINTER_UP:
			handlePointerUp(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag gets no fling, only a spring-back to the range if it was
			// over-scrolled.
			if (isDragging && getChildCount() > 0) {
				if (springBackIfNeeded()) {
					postInvalidateOnAnimation();
				}
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				isDragging = false;
				recycleVelocityTracker();
			}
			break;
		}
		return true;
	}

	/**
	 * Half the view's size on the active axis; e.g. an 800 px tall vertical view gives 400.
	 */
	public int getMaxScrollAmount() {
		return (int) (0.5f * selectAxis(getWidth(), getHeight()));
	}

	// Scrolls by the given deltas, allowing up to 100px of over-scroll.
	private boolean overScrollByAxis(int dx, int dy, boolean isTouchEvent) {
		// Both axes get the same 100 px over-scroll limit; the range on the inactive axis is 0.
		return overScrollBy(dx, dy, getScrollX(), getScrollY(),
				getScrollRangeX(), getScrollRangeY(),
				100, 100, isTouchEvent);
	}

	// Scroll by the delta mentioned
	private void scrollByDelta(int delta) {
		// Moves only along the active axis; the overridden scrollTo then clamps the result.
		if (delta != 0) {
			scrollBy(selectAxis(delta, 0), selectAxis(0, delta));
		}
	}

	/**
	 * Handles mouse wheel and rotary input when no touch drag is active, clamping the step to
	 * 0..range.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_SCROLL:
			if (!isDragging) {
				float axisScroll;
				// Pointer devices use the scroll axis matching the active orientation; rotary
				// encoders use AXIS_SCROLL; other sources give 0, which falls through to the base
				// class.
				if (motionEvent.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
					int axis = selectAxis(MotionEvent.AXIS_HSCROLL, MotionEvent.AXIS_VSCROLL);
					axisScroll = motionEvent.getAxisValue(axis);
				}
				else if (motionEvent.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
					axisScroll = motionEvent.getAxisValue(MotionEvent.AXIS_SCROLL);
				}
				else {
					axisScroll = 0;
				}
				// Both deltas are computed but only the one for the active axis is used; e.g.
				// value 1.0 with a vertical factor of 64 gives deltaY -64.
				int deltaX = Math.round(axisScroll * horizontalScrollFactor);
				// A positive vertical wheel value scrolls up, towards the start.
				int deltaY = -Math.round(axisScroll * verticalScrollFactor);
				int deltaWithinBounds = selectAxis(deltaX, deltaY);
				if (deltaWithinBounds != 0) {
					// Get current scroll position and find possible range for position
					final int offset = selectAxis(getScrollX(), getScrollY());
					final int range = selectAxis(getScrollRangeX(), getScrollRangeY());
					int newOffset = offset + deltaWithinBounds;
					// Example: offset 20 and delta -64 give -44, clamped to 0, so only -20 is
					// scrolled and the event counts as consumed.
					if (newOffset < 0) {
						newOffset = 0;
					} else if (newOffset > range) {
						newOffset = range;
					}
					if (newOffset != offset) {
						scrollByDelta(newOffset - offset);
						return true;
					}
				}
			}
			break;
		default:
			break;
		}
		return super.onGenericMotionEvent(motionEvent);
	}

	/**
	 * Recomputes the axis from the current configuration; a mode other than 1 or 2 leaves the flag
	 * unchanged.
	 */
	private void updateOrientation() {
		boolean newHorizontal = horizontal;
		if (orientationMode == 1) {
			newHorizontal = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

		} else if (orientationMode == 2) {
			newHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}
		// Only a real axis change resets the position to the start and requests a new layout,
		// because offsets on the old axis mean nothing on the new one.
		if (horizontal != newHorizontal) {
			horizontal = newHorizontal;
			scrollTo(0, 0);
			requestLayout();
		}
	}

	/**
	 * In horizontal mode the two stored dimensions trade places, so a view declared tall and
	 * narrow becomes wide and short.
	 */
	private void applyLayoutDimensions(ViewGroup.LayoutParams layoutParams) {
		if (orientationMode != 0) {
			if (horizontal) {
				layoutParams.height = layoutWidth;
				layoutParams.width = layoutHeight;
			} else {
				layoutParams.width = layoutWidth;
				layoutParams.height = layoutHeight;
			}
		}
	}

	/**
	 * Every params object set on this view is adjusted to the current axis before the base class
	 * stores it.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		applyLayoutDimensions(layoutParams);
		super.setLayoutParams(layoutParams);
	}

	/**
	 * Clamps both axes to the child's size; with no child the call does nothing.
	 */
	@Override
	public void scrollTo(int scrollX, int scrollY) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// Each axis is clamped on its own, so the inactive axis ends at 0 whenever the child
			// fits the viewport there.
			int x = clampRange(scrollX, getViewPortWidth(), child.getWidth());
			int y = clampRange(scrollY, getViewPortHeight(), child.getHeight());
			super.scrollTo(x, y);
		}
	}

	/**
	 * Limits desiredValue to 0..contentSize-scrollSpace; e.g. space 400, content 1000 and desired
	 * 700 give 600.
	 */
	private static int clampRange(int desiredValue, int scrollSpace, int contentSize) {
		// Content no larger than the viewport has nothing to scroll, and negative requests go to
		// 0.
		if (scrollSpace >= contentSize || desiredValue < 0) {
			return 0;
		}
		if (scrollSpace + desiredValue > contentSize) {
			return contentSize - scrollSpace;
		}
		return desiredValue;
	}
}
