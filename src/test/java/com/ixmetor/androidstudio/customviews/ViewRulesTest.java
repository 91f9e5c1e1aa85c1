/*
 * Checks custom views built directly in a bare Robolectric Activity, apart from the app's screens:
 * wheel and space-key scrolling in AvdScrollView, and the square primary box of
 * BlurMultiAreaSelector. It also covers SvgPathParser with repeated and relative commands,
 * SelectableRoundedImageView wrapping each layer of a LayerDrawable, and BlurAreaSelector drawing
 * the same pixels whether or not it was drawn before its time was set. The layout helper gives
 * each view an exact size, so no window is involved.
 */
package com.ixmetor.androidstudio.customviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixmetor.androidstudio.R;
import com.syvilor.SvgPathParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    private static void layout(View view, int width, int height) {
        // Both specs are EXACTLY, so the view takes the given size whatever its content, and is
        // then placed at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void wheelUpScrollsAVerticalScrollViewTowardsItsStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AvdScrollView scroll = new AvdScrollView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.orientationMode, "verticalInPortrait").build());
        View content = new View(activity);
        content.setMinimumHeight(2000);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        layout(scroll, 200, 300);
        // Content 2000 px tall in a 300 px view leaves room to scroll both ways from 500.
        scroll.scrollTo(0, 500);

        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // A positive vertical-scroll axis value is the wheel turned up, which must move toward the
        // top.
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
        // A mouse-sourced ACTION_SCROLL with one pointer that carries only the scroll axis.
        MotionEvent wheelUp = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);

        // The view must consume the event, and scrollY must drop below 500.
        assertTrue(scroll.onGenericMotionEvent(wheelUp));
        assertTrue(scroll.getScrollY() < 500);
    }

    @Test
    public void primaryBoxShrunkToASmallViewKeepsItsSquareCorners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlurMultiAreaSelector selector = new BlurMultiAreaSelector(activity, null);
        selector.setImageInfo(100, 100, 0, false);
        layout(selector, 100, 100);
        // The box is read only after one draw, so the size checked is the one the view holds after
        // drawing.
        selector.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        Box box = selector.getBoxes().get(0);
        int width = box.endOriginal.x - box.startOriginal.x;
        assertTrue(width < 100);
        // In original-image coordinates the box must be narrower than the 100 px view and as tall
        // as it is wide.
        assertEquals(width, box.endOriginal.y - box.startOriginal.y);
    }

    /** Numbers after H or V repeat it; a relative move starts its subpath where it lands, so z returns there. */
    @Test
    public void svgPathRepeatsCommandsAndClosesToTheRelativeMovesPoint() {
        RectF bounds = new RectF();
        Path path = new Path();
        SvgPathParser.parsePath("M10 10 H20 30 V40 50", path);
        path.computeBounds(bounds, true);
        // H20 30 takes x to 20 then 30, and V40 50 takes y to 40 then 50, so the bounds run from
        // (10, 10) to (30, 50).
        assertEquals(new RectF(10, 10, 30, 50), bounds);

        path = new Path();
        SvgPathParser.parsePath("M0 0 L20 0 m0 10 l5 0 z l30 0", path);
        path.computeBounds(bounds, true);
        // L20 0 ends at (20, 0); m0 10 moves to (20, 10), the new subpath start; l5 0 reaches (25,
        // 10); z returns to (20, 10); l30 0 ends at (50, 10). If z went back to (0, 0), the bounds
        // would stop at x 30.
        assertEquals(new RectF(0, 0, 50, 10), bounds);
    }

    @Test
    public void roundedImageTakesALayerListAndRoundsEachLayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectableRoundedImageView image = new SelectableRoundedImageView(activity);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)});
        image.setImageDrawable(layers);

        for (int i = 0; i < 2; i++) {
            // The same LayerDrawable object is inspected afterwards, so setImageDrawable must
            // replace the layers inside it.
            assertTrue(layers.getDrawable(i) instanceof SelectableRoundedImageView.RoundedDrawable);
        }
    }

    /** The time given before the box is first drawn shows as it does when given after. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boxShowsATimeGivenBeforeItsFirstDraw() {
        // NATIVE graphics mode renders real pixels, which sameAs needs in order to compare the two
        // frames.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap[] frames = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            BlurAreaSelector box = new BlurAreaSelector(activity);
            layout(box, 300, 300);
            // Only the second box is drawn once before the time and image are given; the first
            // receives them before any draw.
            if (i == 1) box.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
            frames[i] = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            box.setDisplayTime("00:02");
            box.setBoxImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            box.draw(new Canvas(frames[i]));
        }
        // Both orders must produce identical pixels.
        assertTrue(frames[0].sameAs(frames[1]));
    }

    @Test
    public void spaceScrollsAPageAndFocusesAViewOnIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AvdScrollView scroll = new AvdScrollView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.orientationMode, "verticalInPortrait").build());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Twenty focusable 100 px rows make 2000 px of content.
        for (int i = 0; i < 20; i++) {
            View item = new View(activity);
            item.setFocusable(true);
            content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        }
        scroll.addView(content);
        activity.setContentView(scroll);
        // Idling the main looper lets layout run, so getHeight returns the page size.
        shadowOf(activity.getMainLooper()).idle();
        content.getChildAt(0).requestFocus();
        int page = scroll.getHeight();

        scroll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertEquals(page, scroll.getScrollY());
        View focused = scroll.findFocus();
        // Space scrolls by exactly one view height, and focus must move to a row lying wholly
        // inside the new page.
        assertTrue(focused.getTop() >= page && focused.getBottom() <= 2 * page);
    }
}
