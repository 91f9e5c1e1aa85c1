/*
 * Robolectric tests of the all-in-one editor. Before each test, ffmpeg makes a 2 s 160x120 clip, a
 * system font is copied into the app's font folder, and the clip is picked through home's file
 * browser so the editor opens on it. Filter chains are read from ShadowNativeEditor's last effect,
 * the chain the player last received. The helpers click an option, draw a frame so views finish
 * setting up, and press Done, and commit checks that the chain grew. Exports are checked by
 * reading the output of the finished FFmpegJobQueue task and sampling pixels. After each test,
 * Back is pressed until the editor finishes, it is destroyed, and the done list is cleared, so
 * index 0 is always the current test's export.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.ixmetor.androidstudio.MainOptionsActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;
import com.ixmetor.host.AppHost;
import com.ixmetor.host.ShadowNativeEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static com.ixmetor.androidstudio.filebrowsers.FileBrowsersTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixmetor.androidstudio.EffectsTest.pixel;
import static org.robolectric.Shadows.shadowOf;

/**
 * The all-in-one editor on a 2 s 160x120 clip; each option previews its filter through
 * the player, Done commits it to the chain, Back drops it, and Done in the default mode exports.
 */
@RunWith(RobolectricTestRunner.class)
public class AllInOneEditorTest {
    /**
     * The controller is kept so closeEditor can drive the editor through pause, stop and destroy.
     */
    private ActivityController<AllInOneVideoEditingActivity> controller;
    private Activity editor;

    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(20000, condition);
    }

    /**
     * The chain reads "[in] null [out]" when nothing is applied, as
     * backDropsTheEffectAndExportNeedsOneCommitted asserts.
     */
    private static String preview() {
        return ShadowNativeEditor.getLastEffect();
    }

    /** A clip made by ffmpeg, picked from home's all-in-one entry: the editor opens on it. */
    @Before
    public void openEditor() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "Clips/clip.mp4");
        clip.getParentFile().mkdirs();
        // The exit code must be 0; inheritIO sends ffmpeg's own error output to the test log.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-nostdin", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25:duration=2", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        Activity main = AppHost.launch(true);
        // a font in the app's font folder, as the fonts screen downloads one
        try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
            // The first .ttf found is used; Optional.get throws NoSuchElementException when the
            // machine has no such font.
            Path font = fonts.filter(f -> f.toString().endsWith(".ttf")).findFirst().get();
            // REPLACE_EXISTING lets a later test overwrite the Sans.ttf copied by an earlier one.
            Files.copy(font, Paths.get(StoragePath.FONTS.getPath(), "Sans.ttf"), StandardCopyOption.REPLACE_EXISTING);
        }
        main.findViewById(R.id.homeAllInOne).performClick();
        FileBrowserBaseActivity browser = AppHost.open(AppHost.nextStarted());
        // The browser is walked storage, then Clips, then clip.mp4, the layout created above.
        tap(browser, browser.getString(R.string.intstorage));
        tap(browser, "Clips");
        tap(browser, "clip.mp4");
        Intent intent = AppHost.nextStarted();
        // This checks that picking the clip launched the editor and not some other screen.
        assertEquals(AllInOneVideoEditingActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; the controller is stored so the same activity can
        // be destroyed afterwards.
        controller = Robolectric.buildActivity(AllInOneVideoEditingActivity.class, intent).setup();
        editor = controller.get();
        // The seek bar appearing marks the player UI as built.
        waitFor(() -> editor.findViewById(R.id.videoSeeker) != null);
    }

    /** Back out of the editor; the system then ends it, and with it the player. */
    @After
    public void closeEditor() {
        // A loop is needed because one Back may only leave an option mode and return to the
        // default mode; a later Back finishes the editor.
        while (!editor.isFinishing()) {
            editor.onBackPressed();
            AppHost.idle();
        }
        controller.pause().stop().destroy();
        // The done list outlives a test, so it is cleared here to keep get(0) in the export tests
        // pointing at their own job.
        FFmpegJobQueue.getDoneTasks().clear();
    }

    /** A frame of the screen, as the device draws it (views set themselves up in their first draw). */
    private void draw() {
        AppHost.idle();
        View decor = editor.getWindow().getDecorView();
        // A full software draw of the decor view, sized to its current width and height, runs the
        // views' first-draw setup.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void option(int id) {
        editor.findViewById(id).performClick();
        draw();
    }

    /** Done in the action bar; returns the preview once the editor is back in the default mode. */
    private String done() {
        // The menu click must be handled, or the assertion fails before the preview is read.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_done));
        draw();
        return preview();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // All three events share down time 0 and jump straight from the start point to the end
        // point in one move, so each drag is a single step.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Drags the crop box's corner handle so that the box covers the left half of the frame. */
    private void cropLeftHalf() {
        View box = editor.findViewById(R.id.blurAreaSelector);
        // The drag starts at the handle's centre, offset from 150 by half its intrinsic width, and
        // ends with that centre at half the box's width and its full height. After a 90° rotation
        // the frame is 120x160, so this yields crop=w=60:h=160:x=0:y=0.
        int handle = editor.getDrawable(R.drawable.ic_arrow_bottom_right_white_24dp).getIntrinsicWidth();
        float corner = 150 - handle / 2f;
        drag(box, corner, corner, box.getWidth() / 2f - handle / 2f, box.getHeight() - handle / 2f);
    }

    private void clickCard(int position) {
        // findViewHolderForAdapterPosition returns null for a card that is not laid out, so a card
        // beyond the first screen has to be scrolled to and drawn first, as
        // exportWritesNegateAndAFilledColourBox does for card 8.
        RecyclerView list = editor.findViewById(R.id.containerForEffectBaseOption).findViewById(R.id.itemList);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
    }

    /** Commits and checks that the chain now ends with the committed fragment. */
    private String commit(String chain, String fragment) {
        String committed = done();
        // The chain is the failure message. It must be longer than before, hold the new fragment,
        // and still end in " null [out]".
        assertTrue(committed, committed.length() > chain.length() && committed.contains(fragment) && committed.endsWith(" null [out]"));
        // The title returning to moAdvancedEditing shows that Done left the option mode.
        assertEquals(editor.getString(R.string.moAdvancedEditing), editor.getTitle());
        return committed;
    }

    @Test
    public void everyOptionPreviewsAndCommits() {
        // The chain starts empty, so the first commit only needs a non-empty result.
        String chain = "";

        option(R.id.optionEffects);
        // between(t,0.0,2.0) spans the whole 2 s clip.
        assertTrue(preview().contains("hue=enable='between(t,0.0,2.0)'"));
        // the colour dance turns once in its cycle's 3 seconds (the default)
        assertTrue(preview(), preview().contains("H=2*PI*t/3:s=sin(2*PI*t/3)+1"));
        chain = commit(chain, "hue=");

        option(R.id.optionRotateVideo);
        editor.findViewById(R.id.angleRoateNine).performClick();
        // Turning a 160x120 frame by 90° swaps its sides, hence ow=120:oh=160.
        assertTrue(preview().contains("rotate=90.0*PI/180:ow=120:oh=160"));
        chain = commit(chain, "rotate=90.0");

        option(R.id.optionBoxOverlay);
        drag(editor.findViewById(R.id.blurAreaSelector), 20, 20, 40, 30);
        assertTrue(preview(), preview().contains("avgblur="));
        chain = commit(chain, "avgblur=");

        option(R.id.optionCropVideo);
        cropLeftHalf();
        // The crop comes after the rotation, so its left half of the 120x160 frame is 60 wide and
        // 160 high.
        chain = commit(chain, "crop=w=60:h=160:x=0:y=0");

        option(R.id.optionAddText);
        editor.findViewById(R.id.textInput).performClick();
        Dialog textBox = ShadowDialog.getLatestDialog();
        ((EditText) textBox.findViewById(R.id.addTextInput)).setText("Hello");
        // Dismissing the dialog applies the text; the chain then draws it from a .txt file.
        textBox.dismiss();
        assertTrue(preview().contains("drawtext=") && preview().contains(".txt"));
        chain = commit(chain, "drawtext=");

        option(R.id.optionColorOptions);
        // Before any card is picked, the colour option previews edgedetect; card 1 switches the
        // chain to the color_negative curves preset.
        assertTrue(preview().contains("edgedetect="));
        clickCard(1);
        assertTrue(preview().contains("curves=enable='between(t,0.0,2.0)':preset=color_negative"));
        chain = commit(chain, "preset=color_negative");

        option(R.id.optionColorBalance);
        editor.findViewById(R.id.radioBrightness).performClick();
        SeekBar brightness = ShadowDialog.getLatestDialog().findViewById(R.id.colorBright);
        // One DPAD_RIGHT key press moves the brightness bar by one step, which the chain shows as
        // brightness=0.1.
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(preview(), preview().contains("eq=brightness=0.1:"));
        chain = commit(chain, "eq=brightness=0.1:");

        option(R.id.optionBlendFrame);
        // Blending starts in normal mode, and card 1 switches it to addition.
        assertTrue(preview().contains("tblend=all_mode=normal"));
        clickCard(1);
        assertTrue(preview().contains("tblend=all_mode=addition"));
        commit(chain, "tblend=all_mode=addition");
        // nothing was exported on the way
        assertTrue(FFmpegJobQueue.getTasks() == null || FFmpegJobQueue.getTasks().isEmpty());
    }

    @Test
    public void backDropsTheEffectAndExportNeedsOneCommitted() {
        option(R.id.optionRotateVideo);
        editor.findViewById(R.id.angleRoateNine).performClick();
        assertTrue(preview().contains("rotate=90.0"));

        editor.onBackPressed();
        AppHost.idle();
        // After Back the preview returns to the empty chain, so the rotation was dropped and not
        // committed.
        assertEquals("[in] null [out]", preview());
        assertEquals(editor.getString(R.string.moAdvancedEditing), editor.getTitle());

        // Done in the default mode with nothing committed shows noEffectAdded, queues no job and
        // leaves the editor open.
        done();
        assertEquals(editor.getString(R.string.noEffectAdded), ShadowToast.getTextOfLatestToast());
        assertTrue(FFmpegJobQueue.getTasks() == null || FFmpegJobQueue.getTasks().isEmpty());
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void exportWritesTheEditedVideo() throws Exception {
        // The left half of 160x120 is 80x120, and rotating it by 90° gives 120x80; this is the
        // size asserted on the output and the scale=120:80 in the shape preview.
        option(R.id.optionCropVideo);
        cropLeftHalf();
        done();
        option(R.id.optionRotateVideo);
        editor.findViewById(R.id.angleRoateNine).performClick();
        done();
        // a circle cut out of a black frame over the whole picture
        option(R.id.optionBoxOverlay);
        editor.findViewById(R.id.optionShapes).performClick();
        editor.findViewById(R.id.shapeShapePicker).performClick();
        // Item 2 of the shape list is the one whose preview uses circle_inv.png, as the next
        // assertion checks.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        assertTrue(preview(), preview().contains("circle_inv.png, lutrgb=r=0:g=0:b=0, scale=120:80"));
        done();

        // This second Done in the default mode is the export: it queues the job and opens the main
        // screen.
        done();
        Intent main = AppHost.nextStarted();
        assertEquals(MainOptionsActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is asked, with extra value 1, to show a different fragment; the default
        // of 0 would mean the extra was missing.
        assertEquals(1, main.getIntExtra("change-mainact-frag", 0));
        assertTrue(editor.isFinishing());
        // Up to 60 s is allowed for the queued FFmpeg job to run.
        assertTrue(AppHost.awaitServices(60000));

        List<TaskOptions> done = FFmpegJobQueue.getDoneTasks();
        assertEquals(1, done.size());
        MediaData out = new MediaData(done.get(0).outputFile, MediaType.VIDEO);
        out.setData(MediaDataExtractor.extractMetadata(out.fSrc));
        assertEquals(120, out.vWidth);
        assertEquals(80, out.vHeight);
        // The duration is in microseconds: 2 s within 0.1 s.
        assertEquals(2e6, out.duration, 1e5);
        // the frame's bottom left corner (blue in the clip) lies outside the circle: black
        byte[] corner = pixel(new File(out.fSrc), "0", "1:1:1:78:exact=1");
        // & 0xff turns each signed byte into 0..255; a sum under 60 over the three channels means
        // near black.
        assertTrue((corner[0] & 0xff) + (corner[1] & 0xff) + (corner[2] & 0xff) < 60);
    }

    /** Negate, then a filled colour box: the box shows its colour, the rest the clip's inverted pixels. */
    @Test
    public void exportWritesNegateAndAFilledColourBox() throws Exception {
        option(R.id.optionColorOptions);
        RecyclerView cards = editor.findViewById(R.id.containerForEffectBaseOption).findViewById(R.id.itemList);
        // Card 8 is off screen at first; scrolling and then drawing lays it out so clickCard can
        // find its view holder.
        cards.scrollToPosition(8);
        draw();
        clickCard(8);
        // The spaces around negate=1 make sure it is matched as a whole filter.
        assertTrue(preview(), preview().contains(" negate=1 "));
        done();
        option(R.id.optionBoxOverlay);
        editor.findViewById(R.id.optionColorBox).performClick();
        editor.findViewById(R.id.colorFill).performClick();
        drag(editor.findViewById(R.id.blurAreaSelector), 20, 20, 40, 30);
        // The box's x, y, w and h are captured from this preview, because later Done presses
        // change the chain; the groups stay readable after find succeeds.
        Matcher box = Pattern.compile(":x=(\\d+):y=(\\d+):w=(\\d+):h=(\\d+):color=0xf6ff00ff:t=max").matcher(preview());
        assertTrue(preview(), box.find());
        // The first Done commits the box, and the second exports.
        done();
        done();
        assertTrue(AppHost.awaitServices(60000));

        // Index 0 is this test's job, since closeEditor clears the done list after every test.
        File out = new File(FFmpegJobQueue.getDoneTasks().get(0).outputFile);
        File clip = new File(Environment.getExternalStorageDirectory(), "Clips/clip.mp4");
        // The sample point is the box's centre, for example x=20 and w=20 give 30.
        int x = Integer.parseInt(box.group(1)) + Integer.parseInt(box.group(3)) / 2;
        int y = Integer.parseInt(box.group(2)) + Integer.parseInt(box.group(4)) / 2;
        byte[] inside = pixel(out, "0", "1:1:" + x + ":" + y + ":exact=1");
        int[] yellow = {0xf6, 0xff, 0};
        // Each channel may differ by up to 30 after encoding.
        for (int c = 0; c < 3; c++) assertEquals(yellow[c], inside[c] & 0xff, 30);
        // (150,100) is far from the box dragged near (20..40, 20..30), so there the output must
        // equal the source's inverted value, 255 minus each channel.
        byte[] outside = pixel(out, "0", "1:1:150:100:exact=1"), source = pixel(clip, "0", "1:1:150:100:exact=1");
        for (int c = 0; c < 3; c++) assertEquals(255 - (source[c] & 0xff), outside[c] & 0xff, 30);
    }

    /** The colour box is chosen before the box is first drawn; after a drag a parent cancels, a touch beside the box moves nothing. */
    @Test
    public void colourBoxChosenBeforeTheFirstFrameAndACancelledDrag() {
        // No draw happens between opening the overlay and choosing the colour box, so the colour
        // box is chosen before the box's first frame.
        editor.findViewById(R.id.optionBoxOverlay).performClick();
        AppHost.idle();
        editor.findViewById(R.id.optionColorBox).performClick();
        draw();
        String placed = preview();
        View box = editor.findViewById(R.id.blurAreaSelector);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        // CANCEL follows the move, and the move before it must still have placed the box, changing
        // the chain.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 40, 30, 0));
        String moved = preview();
        assertTrue(moved, moved.contains("drawbox=") && !moved.equals(placed));
        // This drag starts near the bottom right of the view, beside the box, and must leave the
        // chain unchanged.
        drag(box, box.getWidth() - 10, box.getHeight() - 10, box.getWidth() - 5, box.getHeight() - 5);
        assertEquals(moved, preview());
    }

    @Test
    public void textSizeDialIgnoresItsCentreAndShowsItsUnit() {
        option(R.id.optionAddText);
        editor.findViewById(R.id.formatText).performClick();
        View dial = ShadowDialog.getLatestDialog().findViewById(R.id.cnpSelector);
        // The dialog needs a layout pass so the dial has a width to find its centre from.
        AppHost.idle();
        int centre = dial.getWidth() / 2;
        // no angle at the very centre: the size stays
        drag(dial, centre, centre, centre, centre);
        assertTrue(preview().contains("fontsize=100:"));
        // the top of the dial is a quarter turn from its start: 90 / 6 = 15 px more
        drag(dial, centre, 10, centre, 10);
        assertTrue(preview(), preview().contains("fontsize=115:"));
        Canvas canvas = new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888));
        // drawn straight onto this canvas (not through its software layer) to read what it drew
        dial.setLayerType(View.LAYER_TYPE_NONE, null);
        dial.draw(canvas);
        // The first text the dial draws is its size label, now 115 with the px unit.
        assertEquals("115px", shadowOf(canvas).getDrawnTextEvent(0).text);
    }
}
