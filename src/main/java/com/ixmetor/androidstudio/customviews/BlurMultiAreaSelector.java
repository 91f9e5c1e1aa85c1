/*
 * Lets the user place one or more same-sized rectangles over a view and reports each one's corners
 * in source-image pixels. The box list holds a primary box at index 0, inside which onDraw paints
 * the preview bitmap or a label, plus up to six extra boxes added by addBox; all of them share
 * boxWidth and boxHeight. Sizing is fixed lazily on the first onDraw, and touches do nothing until
 * then. onTouchEvent picks a box with findBoxAt and moves or resizes it, updateBox and
 * updateBoxPositions keep boxes inside the view and refresh their coordinates, and notifyListener
 * turns those into source and rotated corners before calling OnBoxChangedListener.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.AttrIds;

import java.util.ArrayList;
import java.util.Iterator;

public class BlurMultiAreaSelector extends View {

    /**
     * Receives drag and box callbacks; when it is null every notification is skipped.
     */
    protected OnBoxChangedListener onBoxChangedListener = null;
    /**
     * Distance in pixels a finger may travel before a tap on an extra box's handle stops counting
     * as a removal tap.
     */
    private int touchSlop;

    // Bounding box
    private ArrayList<Box> boxes;

    // Bounding box size
    private float boxWidth;
    /**
     * Width and height are shared by every box, so resizing the primary box resizes all of them;
     * both are in view pixels.
     */
    private float boxHeight;

    // Bounding box buffer
    private Rect boxRect;
    /**
     * When true and rotation is positive, notifyListener fills startRotated and endRotated with
     * rotated corners; otherwise they copy the unrotated corners.
     */
    private boolean rotateWithImage = false;

    private Paint fillPaint;
    private Paint textPaint;

    private boolean flipped=false;
    private boolean showLabel=false;
    /**
     * Set by the first onDraw once measured sizes are known; onTouchEvent and rescaleBoxes do
     * nothing before that.
     */
    private boolean initialized;
    /**
     * Read by notifyListener: 1 and 2 select their own mappings, any other positive value a third
     * one, and 0 or less means no rotation.
     */
    private int rotation=0;
    /**
     * Index of the box under the current touch, or -1 when none; meaningful only between
     * ACTION_DOWN and ACTION_UP.
     */
    private int selectedIndex=0;

    /**
     * Source image size from setImageInfo; together with viewWidth and viewHeight it gives the
     * view-to-source scale.
     */
    private float originalWidth;
    private float originalHeight;

    /**
     * View size at the time coordinates were last scaled; set on the first draw and again by
     * rescaleBoxes.
     */
    private double viewWidth;
    private double viewHeight;

    private Bitmap image = null;
    private int labelResId=R.string.blurAreaNoMedia;
    private TextView labelView;
    /**
     * An empty string keeps the label from being drawn over the image.
     */
    private String displayTime ="";

    /**
     * Touch point relative to the selected box's top-left corner, kept so the box does not jump
     * under the finger while it moves.
     */
    private int dragOffsetX=0;
    private int dragOffsetY=0;
    /**
     * Touch point relative to the top-left of the selected box's handle, used the same way while
     * resizing.
     */
    private int imageOffsetX=0;
    private int imageOffsetY=0;

    /**
     * One color per box index; its length also caps how many boxes addBox allows, because
     * createBox indexes this array by the current box count.
     */
    private int[] boxColors = new int[]{
            Color.parseColor("#fff6ff00"),Color.parseColor("#ffff5a00"),Color.parseColor("#ffaeff00"),
            Color.parseColor("#ffff0000"),Color.parseColor("#ff00fff6"),Color.parseColor("#ffd200ff"),
            Color.parseColor("#ffff0090")};

    /**
     * Where a tap on an extra box's handle began; removeOnRelease stays true only while the finger
     * stays within touchSlop of this point, and in that case ACTION_UP deletes the box.
     */
    private float touchDownX=-1;
    private float touchDownY=-1;
    private boolean removeOnRelease=false;


    public BlurMultiAreaSelector(Context context) {
        this(context, null);
    }
    public BlurMultiAreaSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurMultiAreaSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setFocusable(true);

        readAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BlurMultiAreaSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setFocusable(true);

        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Attribute index 1 gives the box width and index 0 the height, each defaulting to 150
        // pixels.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AttrIds.Styleables.BlurMultiAreaSelector, defStyleAttr, defStyleRes);

        // Retrieve XML attributes
        boxWidth = typedArray.getDimension(1, 150);
        boxHeight = typedArray.getDimension(0, 150);

        // Initialize bounding box
        this.boxes = new ArrayList<>();
        // The primary box is created here, before any view size is known; onDraw later fits it to
        // the view.
        this.boxes.add(createBox(0));
        this.initialized = false;

        // Initialize remaining variables
        this.originalWidth = 0;
        this.originalHeight = 0;

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        typedArray.recycle();
    }

    /**
     * Only stores the values; existing boxes are not recomputed, so the new size and rotation take
     * effect on the next touch, rescale or notification.
     */
    public void setImageInfo(int width, int height, int rotation, boolean rotateWithImage) {
        originalWidth = width;
        originalHeight = height;
        this.rotation = rotation;
        this.rotateWithImage=rotateWithImage;
    }

    public void setBoxImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    public void setMirrored(boolean flipped) {
        this.flipped = flipped;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Initialization waits for the first draw because the measured width and height are only
        // known after layout.
        if (!this.initialized) {

            this.viewWidth = getMeasuredWidth();
            this.viewHeight = getMeasuredHeight();

            // The handle width is used for both dimension checks
            int handleWidth=boxes.get(0).handle.getWidth();

            // Check to ensure the bounding box is drawn within view bounds
            if (this.boxWidth >= this.viewWidth) {
                // If the handle fits, the box shrinks to the midpoint of handle and view size: a
                // 400 px view with a 48 px handle and a 500 px box gives (48 + 400) / 2 = 224.
                // Otherwise the box takes the full view width.
                if (handleWidth <= this.viewWidth) {
                    this.boxWidth = (float) ((handleWidth + this.viewWidth) / 2d);
                } else this.boxWidth = (float) this.viewWidth;

                // A width that had to shrink also sets the height to the same value, so the box is
                // square before the height check below.
                this.boxHeight = this.boxWidth;
            }

            if (this.boxHeight >= this.viewHeight) {
                // Same rule for the height, leaving the width as it is.
                if (handleWidth <= this.viewHeight) {
                    this.boxHeight = (float) ((handleWidth + this.viewHeight) / 2d);
                } else this.boxHeight = (float) this.viewHeight;
            }
            // Scales the fitted size from view pixels to source pixels to give the primary box's
            // end corner.
            this.boxes.get(0).endOriginal.x = (int) (boxWidth * originalWidth / viewWidth);
            this.boxes.get(0).endOriginal.y = (int) (boxHeight * originalHeight / viewHeight);

            Point point = new Point();
            point.x = (int) (this.boxes.get(0).position.x + boxWidth);
            point.y = (int) (this.boxes.get(0).position.y + boxHeight);

            // The handle sits inside the box's bottom-right corner, inset by its own width and
            // height.
            int x=point.x - this.boxes.get(0).handle.getWidth();
            int y=point.y - this.boxes.get(0).handle.getHeight();

            this.boxes.get(0).handle.setOffsetX(x);
            this.boxes.get(0).handle.setOffsetY(y);
            setLayerType(View.LAYER_TYPE_SOFTWARE,this.boxes.get(0).borderPaint);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#CC000000"));

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.BLACK);

            this.boxRect = new Rect();
            // Because this label is built here, one created earlier by setDisplayTime is replaced,
            // so display-time text appears only when setDisplayTime runs after the first draw.
            labelView = new TextView(getContext());
            labelView.setText(this.labelResId);
            labelView.setTextColor(Color.WHITE);
            labelView.setTextSize(18);
            labelView.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);

            this.initialized = true;
        }

        // Draw the image or the label inside the first box
        this.boxRect.set(this.boxes.get(0).position.x, this.boxes.get(0).position.y,
                (int) (this.boxes.get(0).position.x + boxWidth), (int) (this.boxes.get(0).position.y + boxHeight));

        if(this.image!=null)
        {
            // Scaling x by -1 and then shifting by 2x + w maps a point p to 2x + w - p: with box
            // left 100 and width 200, 100 lands on 300 and 300 on 100, so the bitmap flips inside
            // its own rectangle.
            if(this.flipped)
            {
                canvas.save();
                canvas.scale(-1.0f, 1.0f);
                canvas.translate( (boxes.get(0).position.x*2 + boxWidth) * -1.0f, 0);
                canvas.drawBitmap(this.image, null, this.boxRect, null);
                canvas.restore();
            }
            else {
                canvas.drawBitmap(this.image, null, this.boxRect, null);
            }

            // Over an image the label is drawn only when a display time has been set.
            if(!displayTime.equals(""))
            {
                // The detached TextView is measured exactly to the box, laid out at the origin,
                // and its drawing-cache bitmap is painted at the box's top-left corner; the cache
                // is switched off again after each use.
                labelView.setDrawingCacheEnabled(true);
                labelView.measure(View.MeasureSpec.makeMeasureSpec(this.boxRect.width(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(this.boxRect.height(), View.MeasureSpec.EXACTLY));
                labelView.layout(0, 0, labelView.getMeasuredWidth(), labelView.getMeasuredHeight());
                canvas.drawBitmap(labelView.getDrawingCache(), this.boxRect.left, this.boxRect.top, textPaint);
                labelView.setDrawingCacheEnabled(false);
            }
        }
        else if(showLabel) {
            // With no image, the label sits on a filled rectangle covering the primary box.
            canvas.drawRect(this.boxRect,fillPaint);

            labelView.setDrawingCacheEnabled(true);
            labelView.measure(View.MeasureSpec.makeMeasureSpec(this.boxRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(this.boxRect.height(), View.MeasureSpec.EXACTLY));
            labelView.layout(0, 0, labelView.getMeasuredWidth(), labelView.getMeasuredHeight());
            canvas.drawBitmap(labelView.getDrawingCache(), this.boxRect.left, this.boxRect.top, textPaint);
            labelView.setDrawingCacheEnabled(false);
        }

        // Boxes are drawn after the image so their borders and handles stay on top of it.
        drawBoxes(canvas);
    }

    private void drawBoxes(Canvas canvas) {
        Box box;
        // Counting down from the last index draws the primary box last, on top of the others.
        for (int i = this.boxes.size() - 1; i >= 0; --i) {
            box = this.boxes.get(i);
            Rect rect = new Rect();
            rect.set(box.position.x, box.position.y,
                    (int) (box.position.x + boxWidth), (int) (box.position.y + boxHeight));
            canvas.drawRect(rect,box.borderPaint);
            // Extra boxes only show their handle when more than one extra box exists
            if (box.index == 0) {
                this.drawBox(canvas, box);
            } else if (this.boxes.size() > 2) {
                this.drawBox(canvas, box);
            }
        }
    }

    /**
     * Draws only the handle bitmap at its stored offset; the caller has already drawn the border.
     */
    private void drawBox(Canvas canvas, Box box) {
        canvas.drawBitmap(box.handle.getBitmap(),
                box.handle.getOffsetX(),
                box.handle.getOffsetY(),
                null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (this.initialized) {

            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();
            // These scale view pixels to source pixels. For example, a 1920 px source shown 960 px
            // wide gives xMultiplier = 2.
            double xMultiplier = this.originalWidth / this.viewWidth;
            double yMultiplier = this.originalHeight / this.viewHeight;

            switch(action) {

                // If the user presses down inside one of the bounding boxes, it is selected
                case MotionEvent.ACTION_DOWN:
                    // Drag start is reported on every down event, even one that misses every box.
                    notifyDragStart();
                    // findBoxAt also marks the hit box as moving or resizing and highlights its
                    // border; -1 means no box was hit.
                    this.selectedIndex = this.findBoxAt(x, y);

                    if (this.selectedIndex >= 0) {

                        Box box = this.boxes.get(this.selectedIndex);

                        // A down event on the handle of an extra box only arms removal: no move or
                        // resize starts, and the following events decide between deleting and
                        // cancelling.
                        if (this.selectedIndex > 0 && box.resizing) {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            removeOnRelease = true;
                            break;
                        }

                        // Both offsets are kept so later moves place the box, or its handle, at
                        // the same distance from the finger.
                        dragOffsetX = x - box.position.x;
                        dragOffsetY = y - box.position.y;

                        imageOffsetX = x - box.handle.getOffsetX();
                        imageOffsetY = y - box.handle.getOffsetY();

                        // Refreshes the selected box's source corners; updateBoxPositions then
                        // clamps and refreshes every extra box, so the start callback sees current
                        // values.
                        box.startOriginal.x = (int) (xMultiplier * box.position.x);
                        box.startOriginal.y = (int) (yMultiplier * box.position.y);
                        box.endOriginal.x = (int) (xMultiplier * (box.position.x + boxWidth));
                        box.endOriginal.y = (int) (yMultiplier * (box.position.y + boxHeight));

                        updateBoxPositions(xMultiplier, yMultiplier);

                        notifyListener(0);
                    }

                    break;

                // If the user drags a selected bounding box, the box(es) are moved
                case MotionEvent.ACTION_MOVE:
                    if (this.selectedIndex >= 0 && !removeOnRelease) {
                        Box box = this.boxes.get(this.selectedIndex);

                        if (box.resizing) {

                            // The handle may not pass left of or above the box's own origin, so
                            // the box never gets smaller than its handle, and the handle's far
                            // edge may not pass the view edge.
                            if (x < box.position.x + imageOffsetX) {
                                x = box.position.x + imageOffsetX;
                            }

                            if (y < box.position.y + imageOffsetY) {
                                y = box.position.y + imageOffsetY;
                            }

                            if (x > viewWidth - (box.handle.getWidth() - imageOffsetX)) {
                                x = (int) (viewWidth - (box.handle.getWidth() - imageOffsetX));
                            }

                            if (y > viewHeight - (box.handle.getHeight() - imageOffsetY)) {
                                y = (int) (viewHeight - (box.handle.getHeight() - imageOffsetY));
                            }

                            box.handle.setOffsetX(x - imageOffsetX);
                            box.handle.setOffsetY(y - imageOffsetY);

                            // Size runs from the box origin to the handle's far edge: box at x
                            // 100, a 40 px handle grabbed 10 px in, finger at 300 gives handle
                            // offset 290 and width 300 + 30 - 100 = 230.
                            boxWidth = (x + (box.handle.getWidth() - imageOffsetX)) - box.position.x;
                            boxHeight = (y + (box.handle.getHeight() - imageOffsetY)) - box.position.y;

                        } else if (box.moving) {

                            // Keeping x between dragOffsetX and viewWidth - (boxWidth -
                            // dragOffsetX) keeps the whole box inside the view: a 200 px box
                            // grabbed 50 px in on an 800 px view keeps x within 50 to 650, so its
                            // left edge stays within 0 to 600.
                            if (x < dragOffsetX) {
                                x = dragOffsetX;
                            }
                            if (x > viewWidth - (boxWidth - dragOffsetX)) {
                                x = (int) (viewWidth - (boxWidth - dragOffsetX));
                            }

                            if (y < dragOffsetY) {
                                y = dragOffsetY;
                            }
                            if (y > viewHeight - (boxHeight - dragOffsetY)) {
                                y = (int) (viewHeight - (boxHeight - dragOffsetY));
                            }

                            // When the box is larger than the view the upper clamp drops x below
                            // dragOffsetX, and this floor keeps the position at 0 instead of
                            // negative.
                            box.position.x = (x - dragOffsetX) > 0 ? (x - dragOffsetX) : 0;
                            box.position.y = (y - dragOffsetY) > 0 ? (y - dragOffsetY) : 0;
                        }

                        // After a resize the other boxes may overflow the view, so
                        // updateBoxPositions pulls them back in before listeners see the change.
                        if (box.resizing || box.moving) {
                            updateBox(box, xMultiplier, yMultiplier);
                            updateBoxPositions(xMultiplier, yMultiplier);
                            notifyListener(1);
                        }

                    }else if (removeOnRelease) {

                        Box box = boxes.get(selectedIndex);
                        float touchX = event.getX();
                        float touchY = event.getY();

                        float moveX = touchX - touchDownX;
                        float moveY = touchY - touchDownY;

                        // Moving beyond touchSlop on either axis cancels the removal tap: the
                        // border color is restored, and with selectedIndex at -1 the rest of the
                        // gesture is ignored.
                        if (((Math.abs(moveX) > touchSlop) || ((Math.abs(moveY) > touchSlop)))) {
                            box.resizing = false;
                            box.borderPaint.setColor(box.color);
                            selectedIndex = -1;
                            removeOnRelease = false;
                        }
                    }

                    break;

                // If the user lifts their finger, the selected bounding box is unselected,
                // or removed when the handle of an extra box was only tapped
                case MotionEvent.ACTION_UP:
                    // Drag end is reported on every up event, matching drag start.
                    notifyDragEnd();
                        // A normal release clears the box's flags and restores its color, then
                        // sends the end callback with the final coordinates.
                        if (this.selectedIndex >= 0 && !removeOnRelease) {
                            Box box = this.boxes.get(this.selectedIndex);

                            box.resizing = false;
                            box.moving = false;
                            box.borderPaint.setColor(box.color);

                            this.updateBox(box, xMultiplier, yMultiplier);
                            this.updateBoxPositions(xMultiplier, yMultiplier);
                            notifyListener(2);
                        } else if (this.selectedIndex >= 0 && removeOnRelease) {
                            // A tap that stayed within touchSlop deletes that extra box; removeBox
                            // renumbers the rest and sends the end callback itself.
                            removeBox(selectedIndex);
                        }

                    // Gesture state is reset on every up event so the next down starts with no
                    // selection.
                    touchDownX = -1;
                    touchDownY = -1;
                    removeOnRelease=false;
                    this.selectedIndex = -1;
                    // Calling performClick lets click listeners and accessibility services see the
                    // gesture.
                    performClick();
                    break;
            }
        }

        // Redraws after every event, including those that arrive before initialization.
        invalidate();

        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * If the view resolution changes due to view resizing, call this
     * function to update the bounding box dimensions.
     * @param newWidth  The new view width
     * @param newHeight The new view height
     */
    public void rescaleBoxes(int newWidth, int newHeight) {

        if (this.initialized && this.boxes.get(0).handle != null) {

            // Positions and the shared size scale by the ratio of new to old view size, then
            // source corners are recomputed with the new view-to-source multipliers; going from
            // 800 to 400 px wide halves every x position and boxWidth.
            float wScale = (float) ((newWidth * 1.0f) / this.viewWidth);
            float hScale = (float) ((newHeight * 1.0f) / this.viewHeight);

            boxWidth *= wScale;
            boxHeight *= hScale;

            double sx = this.originalWidth / newWidth;
            double sy = this.originalHeight / newHeight;

            for (Box box : this.boxes) {
                box.position.x = (int) (box.position.x * wScale);
                box.position.y = (int) (box.position.y * hScale);

                this.updateBox(box, sx, sy);
            }

            // The new size is stored last because the scale factors above divide by the old one.
            this.viewWidth = newWidth;
            this.viewHeight = newHeight;

            invalidate();
        }
    }

    /**
     * Returns the primary box's own Point object, so callers see later updates and any writes
     * change the box.
     */
    public Point getStartOriginal() {
        return this.boxes.get(0).startOriginal;
    }

    public Point getEndOriginal() {
        return this.boxes.get(0).endOriginal;
    }

    /**
     * The returned list is the view's own list, not a copy.
     */
    public ArrayList<Box> getBoxes() {
        return this.boxes;
    }

    /**
     * The new TextView replaces the label used in both drawing branches, so with no image and
     * showLabel set it also shows the time instead of the resource text.
     */
    public void setDisplayTime(String displayTime) {
        this.labelView = new TextView(getContext());
        this.displayTime = displayTime;
        this.labelView.setText(this.displayTime);
        this.labelView.setTextColor(Color.WHITE);
        this.labelView.setShadowLayer(5.0f, 2.0f, 2.0f, Color.BLACK);
        this.labelView.setTextSize(18);
        this.labelView.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
    }

    public void setOnBoxChangedListener(OnBoxChangedListener listener) {
        this.onBoxChangedListener = listener;
    }

    /**
     * Affects only the primary box; this color is also what the border returns to when a selection
     * ends.
     */
    public void setBorderColor(int color) {
        this.boxes.get(0).color = color;
        this.boxes.get(0).borderPaint.setColor(this.boxes.get(0).color);
        invalidate();
    }

    /**
     * Before the first draw labelView is still null, so only labelResId is stored and onDraw uses
     * it when it builds the label.
     */
    public void setLabel(boolean isVisible,int labelResId) {
        this.showLabel = isVisible;
        this.labelResId = labelResId;
        if(this.labelView!=null) {
            this.labelView.setText(labelResId);
        }
        invalidate();
    }

    public void setLabelVisible(boolean isVisible) {
        this.showLabel = isVisible;
        invalidate();
    }

    public void addBox(){

        // With seven colors, at most seven boxes can exist. Action -1 matches no callback, so
        // notifyListener only refreshes the rotated coordinates.
        if(this.boxes.size() < boxColors.length) {
            this.boxes.add(createBox(1));
            notifyListener(-1);
            invalidate();
        }
    }

    /**
     * Removing from the end down to index 1 keeps the primary box, and the remaining indices need
     * no renumbering; listeners are not notified.
     */
    public void removeExtraBoxes(){
        for (int i = this.boxes.size() - 1; i >= 1; i--) {
            this.boxes.remove(i);
        }
        invalidate();
    }

    /**
     * Recomputes startRotated and endRotated for every box from its source corners, then maps
     * action 0, 1 and 2 to the start, changed and end callbacks; any other action refreshes
     * coordinates only.
     */
    private void notifyListener(int action) {
        for (Box box : this.boxes) {

            if (this.rotation > 0 && this.rotateWithImage) {
                // Rotation 1 maps (x, y) to (y, originalWidth - x), taking the opposite corner for
                // the flipped axis so start stays the smaller one: with originalWidth 1000 and
                // corners (100, 50) to (300, 150), the result runs from (50, 700) to (150, 900).
                if (this.rotation == 1) {
                    box.startRotated.x = box.startOriginal.y;
                    box.startRotated.y = (int) (this.originalWidth - box.endOriginal.x);
                    box.endRotated.x = box.endOriginal.y;
                    box.endRotated.y = (int) (this.originalWidth - box.startOriginal.x);
                } else if (this.rotation == 2) {
                    // Rotation 2 mirrors both axes: (x, y) becomes (originalWidth - x,
                    // originalHeight - y), again swapping corners.
                    box.startRotated.x = (int) (this.originalWidth - box.endOriginal.x);
                    box.startRotated.y = (int) (this.originalHeight - box.endOriginal.y);
                    box.endRotated.x = (int) (this.originalWidth - box.startOriginal.x);
                    box.endRotated.y = (int) (this.originalHeight - box.startOriginal.y);
                } else {
                    // Other positive values map (x, y) to (originalHeight - y, x).
                    box.startRotated.x = (int) (this.originalHeight - box.endOriginal.y);
                    box.startRotated.y = box.startOriginal.x;
                    box.endRotated.x = (int) (this.originalHeight - box.startOriginal.y);
                    box.endRotated.y = box.endOriginal.x;
                }
            } else {
                box.startRotated.x = box.startOriginal.x;
                box.startRotated.y = box.startOriginal.y;
                box.endRotated.x = box.endOriginal.x;
                box.endRotated.y = box.endOriginal.y;
            }
        }

        if (this.onBoxChangedListener != null) {
            if (action == 0) {
                this.onBoxChangedListener.onBoxesStart(this.boxes);
            } else if (action == 1) {
                this.onBoxChangedListener.onBoxesChanged(this.boxes);
            } else if (action == 2) {
                this.onBoxChangedListener.onBoxesEnd(this.boxes);
            }
        }
    }

    private void notifyDragStart() {
        if (this.onBoxChangedListener != null) {
            this.onBoxChangedListener.onDragStart();
        }
    }

    private void notifyDragEnd() {
        if (this.onBoxChangedListener != null) {
            this.onBoxChangedListener.onDragEnd();
        }
    }

    private void updateBoxPositions(double xMultiplier, double yMultiplier) {
        // Only extra boxes are clamped here; a box whose far edge would pass the right or bottom
        // view edge is pushed back so that edge meets it.
        for (int i = 1; i < this.boxes.size(); ++i) {
            if (this.boxes.get(i).position.x + boxWidth > this.viewWidth) {
                this.boxes.get(i).position.x = (int) (viewWidth - boxWidth);
            }

            if (this.boxes.get(i).position.y + boxHeight > this.viewHeight) {
                this.boxes.get(i).position.y = (int) (viewHeight - boxHeight);
            }

            updateBox(this.boxes.get(i), xMultiplier, yMultiplier);
        }
    }

    /**
     * Derives a box's source corners and handle offset from its view position and the shared size,
     * so it must follow any change to either: x 100, width 200 and multiplier 2 give source x 200
     * to 600.
     */
    private void updateBox(Box box, double xMultiplier, double yMultiplier) {
        box.startOriginal.x = (int) (box.position.x * xMultiplier);
        box.startOriginal.y = (int) (box.position.y * yMultiplier);
        box.endOriginal.x = (int) ((box.position.x + boxWidth) * xMultiplier);
        box.endOriginal.y = (int) ((box.position.y + boxHeight) * yMultiplier);
        box.handle.setOffsetX((int) (box.position.x + boxWidth - box.handle.getWidth()));
        box.handle.setOffsetY((int) (box.position.y + boxHeight - box.handle.getHeight()));
    }

    /**
     * Boxes are checked in list order and the first hit wins; within each box the handle is tested
     * before the body. A handle hit means resizing, except when exactly one extra box exists,
     * whose handle area then moves it; a body hit means moving.
     */
    private int findBoxAt(int x, int y) {
        Iterator<Box> iterator = this.boxes.iterator();

        Box box;
        int result = -1;
        while (iterator.hasNext()) {
            box = iterator.next();
            if (x >= box.handle.getOffsetX() && x <= box.handle.getOffsetX() + box.handle.getWidth() &&
                    y >= box.handle.getOffsetY() && y <= box.handle.getOffsetY() + box.handle.getHeight()) {

                box.borderPaint.setColor(Color.parseColor("#ff00ffe1"));

                if(this.boxes.size()==2 && box.index==1){
                    box.moving = true;
                }else {
                    box.resizing = true;
                }

                // Returns the stored index rather than a loop count; the two agree because
                // removeBox renumbers after every removal.
                return box.index;
            }

            else if (x >= box.position.x && x <= box.position.x + boxWidth &&
                    y >= box.position.y && y <= box.position.y + boxHeight) {

                box.borderPaint.setColor(Color.parseColor("#ff00ffe1"));

                box.moving = true;

                result = box.index;

                return result;
            }
        }
        return result;
    }

    /**
     * Removal shifts later boxes down, so indices and colors are reassigned to match their new
     * positions.
     */
    private void removeBox(int position){
        boxes.remove(position);
        for(int i=0;i<boxes.size();i++)
        {
            boxes.get(i).index=i;
            boxes.get(i).setColor(boxColors[i]);
        }
        notifyListener(2);
    }

    private Box createBox(int pos) {
        // Index and color both come from the current list size, matching the slot the box will
        // take when appended.
        Box box = new Box(this.getContext(), boxColors[this.boxes.size()], this.boxes.size());

        box.endOriginal.x = (int) (boxWidth * originalWidth / viewWidth);
        box.endOriginal.y = (int) (boxHeight * originalHeight / viewHeight);

        Point point = new Point();
        point.x = (int) (box.position.x + boxWidth);
        point.y = (int) (box.position.y + boxHeight);

        int x=point.x - box.handle.getWidth();
        int y=point.y - box.handle.getHeight();

        box.handle.setOffsetX(x);
        box.handle.setOffsetY(y);

        // Boxes added after the first draw start in the view's bottom-right corner, with handle
        // and source corners updated to match.
        if (this.initialized && pos>0) {
            box.position.x = (int) (this.viewWidth - boxWidth);
            box.position.y = (int) (this.viewHeight - boxHeight);

            point.x = (int) (box.position.x + boxWidth);
            point.y = (int) (box.position.y + boxHeight);

            x=point.x - box.handle.getWidth();
            y=point.y - box.handle.getHeight();

            box.handle.setOffsetX(x);
            box.handle.setOffsetY(y);

            this.updateBox(box, originalWidth / this.viewWidth, originalHeight / this.viewHeight);
        }
        return box;
    }

    /**
     * onDragStart and onDragEnd fire on every down and up event; the other three callbacks receive
     * the view's own box list.
     */
    public interface OnBoxChangedListener {
        void onDragStart();

        void onBoxesStart(ArrayList<Box> boxes);

        void onDragEnd();

        void onBoxesChanged(ArrayList<Box> boxes);

        void onBoxesEnd(ArrayList<Box> boxes);
    }
}
