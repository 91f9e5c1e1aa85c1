/*
 * Draws a box over the view that the user drags to move or pulls by its corner handle to resize,
 * optionally filling it with an image and a text label. It reports the box to a listener in source
 * coordinates. Geometry and paints are set up lazily in the first onDraw, and touches do nothing
 * until then. Each touch step converts the box from view pixels to source pixels, using the
 * sourceWidth/viewWidth and sourceHeight/viewHeight ratios, into startOriginal/endOriginal. The
 * notify methods then rotate those into the shared start/end points that go to the listener and
 * are returned by getStart/getEnd.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixmetor.androidstudio.AttrIds;
import com.ixmetor.androidstudio.R;

public class BlurAreaSelector extends View {
  /**
   * Callbacks fire in touch order: onPress on every down, and onDragStart only when the down lands
   * on the box or handle. onDragMove fires on each move, then onRelease and onDragEnd on up or
   * cancel.
   */
  public interface BoxListener {
    void onPress();

    void onDragStart(Point start, Point end);

    void onRelease();

    void onDragMove(Point start, Point end);

    void onDragEnd(Point start, Point end);
  }

  private Paint borderPaint;
  private Paint maskPaint;
  private Paint textPaint;
  /**
   * Top-left corner of the box in view pixels; boxWidth and boxHeight give its extent.
   */
  private Point origin;
  /**
   * Box corners in source pixels, before any rotation is applied.
   */
  private Point startOriginal;
  private Point endOriginal;
  /**
   * Box corners after the rotation mapping; each notify call rewrites them and hands them to the
   * listener.
   */
  private Point start;
  private Point end;
  private Rect boxRect;
  private Bitmap boxImage;

  //current source geometry
  private float sourceWidth;
  private float sourceHeight;

  //view geometry
  private double viewWidth;
  private double viewHeight;

  //current dimensions in pixels 
  private float boxWidth;
  private float boxHeight;

  private boolean initialized;
  private boolean resizing;
  /**
   * True while the whole box is being dragged; resizing plays the same role for the handle.
   */
  public boolean movingBox;
  private boolean mirrored = false;
  private boolean rotated = false;

  /**
   * Where the finger sat relative to the box origin (grab) and to the handle corner (handle) at
   * the down event, so the box and handle keep that offset instead of jumping under the finger.
   */
  private int grabOffsetY = 0;
  private int grabOffsetX = 0;
  private int handleOffsetX = 0;
  private int handleOffsetY = 0;
  private int labelRes = R.string.blurAreaNoMedia;
  private int borderColor = Color.parseColor("#fff6ff00");
  /**
   * Number of rotation steps used by the notify methods; it is applied only when rotated is true.
   */
  private int rotation = 0;

  private DrawableBitmap handle = null;

  private boolean showLabel = false;
  private String label = "";
  private TextView timeView;

  protected BoxListener listener = null;

  private void notifyPress() {
    if (listener != null) {
      listener.onPress();
    }
  }

  private void initAttributes(Context context, AttributeSet attrs,
      int defStyle, int defStyleRes) {
    final TypedArray a = context.obtainStyledAttributes(attrs,
        AttrIds.Styleables.BlurAreaSelectorView, defStyle, defStyleRes);

    // Index 1 is the box width and index 0 its height, both defaulting to 150 pixels; the first
    // draw shrinks them if they reach the view size.
    boxWidth = a.getDimension(1, 150.0f);
    boxHeight = a.getDimension(0, 150.0f);

    origin = new Point();
    startOriginal = new Point();
    endOriginal = new Point();
    start = new Point();
    end = new Point();

    initialized = false;
    resizing = false;
    movingBox = false;

    sourceWidth = 0;
    sourceHeight = 0;
    a.recycle();
  }

  public BlurAreaSelector(Context context) {
    this(context, null);
  }

  public BlurAreaSelector(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BlurAreaSelector(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setFocusable(true);
    initAttributes(context, attrs, defStyle, 0);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public BlurAreaSelector(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setFocusable(true);
    initAttributes(context, attrs, defStyleAttr, defStyleRes);
  }

  private void notifyDragEnd(Point start, Point end) {
    // Rotation 1 moves source y into x and flips x against sourceWidth into y. Example: with
    // sourceWidth 100, box (10,20)-(30,50) gives start (20,70) and end (50,90), so start stays the
    // smaller corner.
    if (rotation > 0 && rotated) {
      if (rotation == 1) {
        this.start.x = start.y;
        this.start.y = (int) (sourceWidth - end.x);
        this.end.x = end.y;
        this.end.y = (int) (sourceWidth - start.x);
      } else if (rotation == 2) {
        this.start.x = (int) (sourceWidth - end.x);
        this.start.y = (int) (sourceHeight - end.y);
        this.end.x = (int) (sourceWidth - start.x);
        this.end.y = (int) (sourceHeight - start.y);
      } else {
        this.start.x = (int) (sourceHeight - end.y);
        this.start.y = start.x;
        this.end.x = (int) (sourceHeight - start.y);
        this.end.y = end.x;
      }
    } else {
      this.start.x = start.x;
      this.start.y = start.y;
      this.end.x = end.x;
      this.end.y = end.y;
    }

    if (listener != null) {
      listener.onDragEnd(this.start, this.end);
    }
  }

  private void notifyRelease() {
    if (listener != null) {
      listener.onRelease();
    }
  }

  private void notifyDragStart(Point start, Point end) {
    // Uses the same mapping as notifyDragEnd and notifyDragMove; the three must stay in step, or
    // the listener would see the box jump between callbacks.
    if (rotation > 0 && rotated) {
      if (rotation == 1) {
        this.start.x = start.y;
        this.start.y = (int) (sourceWidth - end.x);
        this.end.x = end.y;
        this.end.y = (int) (sourceWidth - start.x);
      } else if (rotation == 2) {
        this.start.x = (int) (sourceWidth - end.x);
        this.start.y = (int) (sourceHeight - end.y);
        this.end.x = (int) (sourceWidth - start.x);
        this.end.y = (int) (sourceHeight - start.y);
      } else {
        this.start.x = (int) (sourceHeight - end.y);
        this.start.y = start.x;
        this.end.x = (int) (sourceHeight - start.y);
        this.end.y = end.x;
      }
    } else {
      this.start.x = start.x;
      this.start.y = start.y;
      this.end.x = end.x;
      this.end.y = end.y;
    }

    if (listener != null) {
      listener.onDragStart(this.start, this.end);
    }
  }

  private void notifyDragMove(Point start, Point end) {
    if (rotation > 0 && rotated) {
      if (rotation == 1) {
        this.start.x = start.y;
        this.start.y = (int) (sourceWidth - end.x);
        this.end.x = end.y;
        this.end.y = (int) (sourceWidth - start.x);
      } else if (rotation == 2) {
        this.start.x = (int) (sourceWidth - end.x);
        this.start.y = (int) (sourceHeight - end.y);
        this.end.x = (int) (sourceWidth - start.x);
        this.end.y = (int) (sourceHeight - start.y);
      } else {
        this.start.x = (int) (sourceHeight - end.y);
        this.start.y = start.x;
        this.end.x = (int) (sourceHeight - start.y);
        this.end.y = end.x;
      }
    } else {
      this.start.x = start.x;
      this.start.y = start.y;
      this.end.x = end.x;
      this.end.y = end.y;
    }

    if (listener != null) {
      listener.onDragMove(this.start, this.end);
    }
  }

  /**
   * Does nothing before the first draw, because handle is created there. Position and size scale
   * by the ratio of new to old view size. Example: going from 200 to 400 wide turns origin.x 50
   * into 100 and boxWidth 60 into 120. The compound assignment truncates origin back to int.
   */
  public void rescale(int newWidth, int newHeight) {
    if (handle != null) {
      final float scaleWidth = (float) ( newWidth * 1.0f / viewWidth);
      final float scaleHeight = (float) (newHeight * 1.0f / viewHeight);

      origin.x *= scaleWidth;
      origin.y *= scaleHeight;
      boxWidth *= scaleWidth;
      boxHeight *= scaleHeight;

      // Source corners are recomputed against the new size so they match the scaled box.
      startOriginal.x = (int) (origin.x * sourceWidth / newWidth);
      startOriginal.y = (int) (origin.y * sourceHeight / newHeight);
      endOriginal.x = (int) ((origin.x + boxWidth) * sourceWidth / newWidth);
      endOriginal.y = (int) ((origin.y + boxHeight) * sourceHeight / newHeight);

      // half * 2 equals the handle width when that width is even, which places the handle in the
      // box's bottom-right corner.
      final int half = handle.getWidth() / 2;
      handle.setOffsetX((int) (origin.x + boxWidth - (half * 2)));
      handle.setOffsetY((int) (origin.y + boxHeight - (half * 2)));

      // The stored view size is updated only after scaling, because the ratios above need the old
      // size.
      viewWidth = newWidth;
      viewHeight = newHeight;
      invalidate();
    }
  }

  public void setSourceGeometry(int srcWidth, int srcHeight, int rotationCount,
      boolean rotateMode) {
    // Nothing is redrawn here; the new values take effect in the ratios of the next touch or
    // rescale.
    sourceWidth = srcWidth;
    sourceHeight = srcHeight;
    rotation = rotationCount;
    rotated = rotateMode;
  }

  public void setMirrored(boolean mirrorMode) {
    mirrored = mirrorMode;
    invalidate();
  }

  /**
   * If the label view does not exist yet, the first draw creates it with labelRes.
   */
  public void setLabel(boolean show, int labelRes) {
    showLabel = show;
    this.labelRes = labelRes;
    if (timeView != null) {
      timeView.setText(labelRes);
    }
    invalidate();
  }

  public void setShowLabel(boolean show) {
    showLabel = show;
    invalidate();
  }

  /**
   * These getters return the live points, which later touches overwrite in place.
   */
  public Point getEnd() {
    return end;
  }

  public Point getEndOriginal() {
    return endOriginal;
  }

  public Point getStart() {
    return start;
  }

  public Point getStartOriginal() {
    return startOriginal;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Runs once, on the first draw, because the measured size is known by then.
    if (!initialized) {
      //define initial dimensions
      initialized = true;
      viewWidth = getMeasuredWidth();
      viewHeight = getMeasuredHeight();
      origin.x = 0;
      origin.y = 0;
      startOriginal.x = 0;
      startOriginal.y = 0;
      handle = new DrawableBitmap(getContext(),
         R.drawable.ic_arrow_bottom_right_white_24dp);

      int handleWidth = handle.getWidth();

      // A box at least as wide as the view shrinks to halfway between the handle width and the
      // view width, and its height follows. Example: handle 48 and view 100 give 74. If the handle
      // is wider than the view, the box takes the view width.
      if (boxWidth >= viewWidth) {
        if (handleWidth <= viewWidth) {
          boxWidth = (float) ((handleWidth + viewWidth) / 2.0);
        } else {
          boxWidth = (float) viewWidth;
        }
        boxHeight = boxWidth;
      }

      // The height gets the same clamp against the view height, still using the handle width.
      if (boxHeight >= viewHeight) {
        if (handleWidth <= viewHeight) {
          boxHeight = (float) ((handleWidth + viewHeight) / 2.0);
        } else {
          boxHeight = (float) viewHeight;
        }
      }

      // origin is 0,0 here, so only the end corner needs the view-to-source ratio.
      endOriginal.x = (int) (boxWidth * sourceWidth / viewWidth);
      endOriginal.y = (int) (boxHeight * sourceHeight / viewHeight);

      Point pos = new Point();
      pos.x = (int) (origin.x + boxWidth);
      pos.y = (int) (origin.y + boxHeight);

      // The handle sits inside the box's bottom-right corner.
      final int offx = pos.x - handle.getWidth();
      final int offy = pos.y - handle.getHeight();

      handle.setOffsetX(offx);
      handle.setOffsetY(offy);

      borderPaint = new Paint();
      borderPaint.setStyle(Style.STROKE);
      borderPaint.setColor(borderColor);
      borderPaint.setStrokeWidth(4.0f);
      borderPaint.setShadowLayer(10.0f, 2.0f, 2.0f, 0xff000000);
      // The software layer lets the border paint draw its shadow layer around the box.
      setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);

      maskPaint = new Paint();
      maskPaint.setStyle(Style.FILL);
      maskPaint.setColor(Color.parseColor("#CC000000"));

      textPaint = new Paint();
      textPaint.setColor(0xFFFFFFFF);
      textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, 0xff000000);

      boxRect = new Rect();

      // A time set through setDisplayTime before this draw keeps its own view.
      if (timeView == null) {
        timeView = new TextView(this.getContext());
        timeView.setText(labelRes);
        timeView.setTextColor(0xFFFFFFFF);
        timeView.setTextSize(18.0f);
        timeView.setGravity(Gravity.CENTER);
      }

    }

    // The rectangle is rebuilt from origin and size on each draw, truncating the float size to
    // whole pixels.
    boxRect.set(origin.x, origin.y, (int) (origin.x + boxWidth),
        (int) (origin.y + boxHeight));

    if (boxImage != null) {

      // To mirror, the canvas is flipped horizontally and shifted by -(2·origin.x + boxWidth).
      // That maps origin.x to origin.x + boxWidth and the reverse, so the flipped image lands in
      // the same rectangle.
      if (mirrored) {
        canvas.save();
        canvas.scale(-1.0f, 1.0f);
        canvas.translate(-1 * ((origin.x * 2) + boxWidth), 0);
        canvas.drawBitmap(boxImage, null, boxRect, null);
        canvas.restore();
      } else {
        canvas.drawBitmap(boxImage, null, boxRect, null);
      }

      // A non-empty label from setDisplayTime is laid out at the box size and drawn from its
      // drawing cache at the box corner, over the image.
      if (!label.equals("")) {
        timeView.setDrawingCacheEnabled(true);

        timeView.measure(MeasureSpec.makeMeasureSpec(boxRect.width(),
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            boxRect.height(), MeasureSpec.EXACTLY));

        timeView.layout(0, 0, timeView.getMeasuredWidth(),
            timeView.getMeasuredHeight());

        canvas.drawBitmap(timeView.getDrawingCache(), boxRect.left,
            boxRect.top, textPaint);
        timeView.setDrawingCacheEnabled(false);
      }
    } else {
      // Without an image, the label shows only when showLabel is set, over a dark fill of the box.
      if (showLabel) {
        canvas.drawRect(boxRect, maskPaint);
        timeView.setDrawingCacheEnabled(true);
        timeView.measure(MeasureSpec.makeMeasureSpec(boxRect.width(),
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            boxRect.height(), MeasureSpec.EXACTLY));

        timeView.layout(0, 0, timeView.getMeasuredWidth(),
            timeView.getMeasuredHeight());

        canvas.drawBitmap(timeView.getDrawingCache(), boxRect.left,
            boxRect.top, textPaint);
        timeView.setDrawingCacheEnabled(false);
      }
    }

    // Border and handle are drawn last so they stay on top of the image and label.
    canvas.drawRect(boxRect, borderPaint);
    canvas.drawBitmap(handle.getBitmap(), handle.getOffsetX(),
        handle.getOffsetY(), null);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int x = 0;
    int y = 0;
    int action = 0;

    // Touches before the first draw only cause a redraw. The method still returns true, so the
    // rest of the gesture keeps arriving here.
    if (initialized) {
      action = event.getAction();
      x = (int) event.getX();
      y = (int) event.getY();

      // Ratios that turn view pixels into source pixels; for example, a source 1000 wide in a view
      // 500 wide gives 2.
      double xMultiplier = sourceWidth / viewWidth;
      double yMultiplier = sourceHeight / viewHeight;

      switch (action) {
      case MotionEvent.ACTION_DOWN:
        notifyPress();
        // The handle is tested first: it lies inside the box, so a press there resizes rather than
        // moves.
        if ((x >= handle.getOffsetX() && x <= (handle.getOffsetX() + handle
            .getWidth()))
            && (y >= handle.getOffsetY() && y <= (handle.getOffsetY() + handle
                .getHeight()))) {
          borderPaint.setColor(Color.parseColor("#ff00ffe1"));
          resizing = true;
        } else { 
          if ((x >= origin.x && x <= (origin.x + boxWidth))
              && (y >= origin.y && y <= (origin.y + boxHeight))) {
            borderPaint.setColor(Color.parseColor("#ff00ffe1"));
            movingBox = true;
          }
        }

        // A press outside both box and handle starts no drag, so later moves change nothing.
        if (resizing || movingBox) {
          grabOffsetX = (x - origin.x);
          grabOffsetY = (y - origin.y);
          handleOffsetX = (x - handle.getOffsetX());
          handleOffsetY = (y - handle.getOffsetY());
          startOriginal.x = (int) (origin.x * xMultiplier);
          startOriginal.y = (int) (origin.y * yMultiplier);
          endOriginal.x = (int) ((origin.x + boxWidth) * xMultiplier);
          endOriginal.y = (int) ((origin.y + boxHeight) * yMultiplier);
          notifyDragStart(startOriginal, endOriginal);
        }
        break;

      case MotionEvent.ACTION_MOVE:

        if (resizing) {

          // The first two clamps keep the handle from passing the box origin, so the box is never
          // smaller than the handle; the last two keep the handle inside the view.
          if (x < origin.x + handleOffsetX) {
            x = origin.x + handleOffsetX;
          }

          if (y < origin.y + handleOffsetY) {
            y = origin.y + handleOffsetY;
          }

          if (x > viewWidth - (handle.getWidth() - handleOffsetX)) {
            x = (int) (viewWidth - (handle.getWidth() - handleOffsetX));
          }

          if (y > viewHeight - (handle.getHeight() - handleOffsetY)) {
            y = (int) (viewHeight - (handle.getHeight() - handleOffsetY));
          }

          handle.setOffsetX(x - handleOffsetX);
          handle.setOffsetY(y - handleOffsetY);
          // The box now ends at the handle's far edge, measured from the unchanged origin.
          boxWidth = (x + (handle.getWidth() - handleOffsetX)) - (origin.x);
          boxHeight = (handle.getHeight() - handleOffsetY + y) - (origin.y);
        } else if (movingBox) {

          // The clamps keep the whole box inside the view. Example: in a view 500 wide, a box 100
          // wide grabbed at 30 limits x to 30..430 and so origin.x to 0..400.
          if (x < grabOffsetX) {
            x = grabOffsetX;
          }
          if (x > (viewWidth - (boxWidth - grabOffsetX))) {
            x = (int) (viewWidth - (boxWidth - grabOffsetX));
          }
          if (y < grabOffsetY) {
            y = grabOffsetY;
          }
          if (y > (viewHeight - (boxHeight - grabOffsetY))) {
            y = (int) (viewHeight - (boxHeight - grabOffsetY));
          }

          // Negative results are held at 0.
          origin.x = (x - grabOffsetX) > 0 ? x - grabOffsetX : 0;
          origin.y = (y - grabOffsetY) > 0 ? y - grabOffsetY : 0;
          handle.setOffsetX((int) ((origin.x + boxWidth) - handle.getWidth()));
          handle.setOffsetY((int) ((origin.y + boxHeight) - handle.getHeight()));

        }
        // Source corners are redone on every move, so the listener tracks the box as it changes.
        if (resizing || movingBox) {
          startOriginal.x = (int) (origin.x * xMultiplier);
          startOriginal.y = (int) (origin.y * yMultiplier);
          endOriginal.x = (int) ((origin.x + boxWidth) * xMultiplier);
          endOriginal.y = (int) ((origin.y + boxHeight) * yMultiplier);
          notifyDragMove(startOriginal, endOriginal);
        }
        break;

      case MotionEvent.ACTION_UP:
        notifyRelease();
        if (resizing || movingBox) {
          startOriginal.x = (int) (origin.x * xMultiplier);
          startOriginal.y = (int) (origin.y * yMultiplier);
          endOriginal.x = (int) ((origin.x + boxWidth) * xMultiplier);
          endOriginal.y = (int) ((origin.y + boxHeight) * yMultiplier);
          notifyDragEnd(startOriginal, endOriginal);
        }
        // Clearing both flags ends the gesture, and the border returns to the color from
        // setBorderColor.
        resizing = movingBox = false;
        borderPaint.setColor(borderColor);
        // The release is reported as a click so that click handling and accessibility see the tap.
        performClick();
        break;
      case MotionEvent.ACTION_CANCEL:
        // A parent took the gesture: it ends with the box where the drag left it, without a click.
        notifyRelease();
        if (resizing || movingBox) {
          notifyDragEnd(startOriginal, endOriginal);
        }
        resizing = movingBox = false;
        borderPaint.setColor(borderColor);
        break;
      default:
        //no-op
        break;
      }
    }
    invalidate();
    return true;
  }

  /**
   * Returns true whatever the click listener did.
   */
  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  public void setBorderColor(int color) {
    borderColor = color;
    // Before the first draw there is no paint yet; that draw takes borderColor.
    if (borderPaint != null) {
      borderPaint.setColor(borderColor);
    }
    invalidate();
  }

  /**
   * The whole bitmap is stretched into the box on draw; null brings back the label or the empty
   * box.
   */
  public void setBoxImage(Bitmap image) {
    boxImage = image;
    invalidate();
  }

  /**
   * Each call builds a new label view with bottom-centred, shadowed text; an empty time hides the
   * label over an image.
   */
  public void setDisplayTime(String time) {
    timeView = new TextView(this.getContext());
    label = time;
    timeView.setText(label);
    timeView.setTextColor(0xFFFFFFFF);
    timeView.setShadowLayer(5.0f, 2.0f, 2.0f, 0xff000000);
    timeView.setTextSize(18.0f);
    timeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
  }

  /**
   * Only one listener is held: a new one replaces the old, and null stops callbacks.
   */
  public void setOnBoxChangedListener(BoxListener l) {
    listener = l;
  }

}
