/*
 * Builds FFmpeg filter-graph text for a box-shaped video effect and stores it in the inherited tag
 * field. The effect is one of six kinds: focus blur, Gaussian blur, delogo, coloured box, image
 * box or full-frame shape. The user draws the box on the BlurAreaSelector and sets the time span
 * on the VideoRangeSeekbar. Selector and seekbar callbacks, option clicks, colour choices and
 * picked images all funnel into applyCurrentFilter, which dispatches on selectedOption and reports
 * the new tag to progressListener. onDataChanged must run after mediaData is set, because it wires
 * every listener and makes the first selection.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.ShapeAdapter;
import com.ixmetor.androidstudio.audioprocessing.FfmpegFilterBuilder;
import com.ixmetor.androidstudio.colorpicker.ColorPickerDialog;
import com.ixmetor.androidstudio.customviews.AdvLinearLayout;
import com.ixmetor.androidstudio.customviews.BlurAreaSelector;
import com.ixmetor.androidstudio.customviews.CheckedImageView;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Implements three callback interfaces: click handling for the option and tool buttons, box
 * updates from the selector, and time-marker updates from the seekbar.
 */
public class VideoOverlayPanel extends BaseMediaEditor<VideoRangeSeekbar>
        implements
        View.OnClickListener, BlurAreaSelector.BoxListener, VideoRangeSeekbar.MarkerChangeListener {

    private BlurAreaSelector blurAreaSelector;
    private CheckedImageView focusInvertSwitch;
    private CheckedImageView gaussianInvertSwitch;
    private CheckedImageView invertSwitch;
    private ImageView colorPicker;
    private CheckedImageView colorFill;
    private ImageView imagePickerButton;
    private ImageView imageShapePicker;
    private ImageView shapeColorPicker;
    private ImageView shapeShapePicker;
    /**
     * Option rows in the same order as the selectedOption codes: 0 focus blur, 1 Gaussian blur, 2
     * delogo, 3 colour box, 4 image box, 5 shapes.
     */
    private View[] optionViews;
    /**
     * Blur radius fed to avgblur and gblur; onDataChanged resets it from the video size.
     */
    private int blurStrength = 10;
    /**
     * Index into optionViews of the active effect; -1 until the first option click, which onClick
     * treats as "no previous option to clear".
     */
    private int selectedOption = -1;
    /**
     * When true, the blur covers everything except the box instead of only the box; the same holds
     * for the two inverts below, for their own effects.
     */
    private boolean focusInvert = false;
    private boolean gaussianInvert = false;
    private boolean invert = false;
    private ColorPickerDialog colorDialog = null;
    /**
     * Row chosen in the shape popup while the image box is active; 0 is the first entry, which the
     * constructor treats as "None", so no mask is applied.
     */
    private int imageShapeIndex = 0;
    /**
     * Row chosen in the shape popup while shapes are active; 0 means nothing is chosen, and
     * applyCurrentFilter and onDone both refuse to build or finish in that case.
     */
    private int shapeListIndex = 0;
    private int shapeColor = Color.BLACK;
    /**
     * Where the camera is asked to write its photo; onPickResult checks this file for existence.
     */
    private String tempImagePath;
    private ListPopupWindow shapePopup;
    /**
     * Full paths of the shape images used as alpha masks for the image box, in the same order as
     * shapeInvFileNames.
     */
    private String[] shapeFileNames;
    private String[] shapeInvFileNames;
    private ShapeAdapter shapeAdapter;

    /**
     * Inflates the three panels into the given parents without attaching them, and looks up every
     * control. No listeners are set here; that waits for onDataChanged.
     */
    public VideoOverlayPanel(Activity activity, ViewGroup centerParent, ViewGroup rightParent, ViewGroup leftParent, int orientation) {
        super();

        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);

        effectType = EffectType.BOXOVERLAY;
        blendMode = SelectionType.VIDEO;
        // Creation time, appended to every filter label so that labels from several panels in one
        // graph do not collide.
        timestamp = System.currentTimeMillis();
        screenOrientation = orientation;

        centerView = inflater.inflate(R.layout.double_seekbar, centerParent, false);
        rightView = inflater.inflate(R.layout.blur_area_layout, rightParent, false);
        leftView = inflater.inflate(R.layout.box_overlay_layout, leftParent, false);

        blurAreaSelector = (BlurAreaSelector) rightView.findViewById(R.id.blurAreaSelector);
        seekBar = (VideoRangeSeekbar) centerView;

        focusInvertSwitch = (CheckedImageView) leftView.findViewById(R.id.focusInvertSwitch);
        gaussianInvertSwitch = (CheckedImageView) leftView.findViewById(R.id.guassianInvertSwitch);
        invertSwitch = (CheckedImageView) leftView.findViewById(R.id.invertSwitch);
        colorPicker = (ImageView) leftView.findViewById(R.id.colorPicker);
        colorFill = (CheckedImageView) leftView.findViewById(R.id.colorFill);
        // The fill toggle mirrors the inherited hasChanged flag, which buildColorBoxCommand reads
        // as "fill the box".
        colorFill.setChecked(hasChanged);
        imagePickerButton = (ImageView) leftView.findViewById(R.id.imagePickerButton);
        imageShapePicker = (ImageView) leftView.findViewById(R.id.imageShapePicker);
        shapeColorPicker = (ImageView) leftView.findViewById(R.id.shapeColorPicker);
        shapeShapePicker = (ImageView) leftView.findViewById(R.id.shapeShapePicker);

        optionViews = new View[6];
        optionViews[0] = leftView.findViewById(R.id.optionFocusBlur);
        optionViews[1] = leftView.findViewById(R.id.optionGuassianBlur);
        optionViews[2] = leftView.findViewById(R.id.optionBlurArea);
        optionViews[3] = leftView.findViewById(R.id.optionColorBox);
        optionViews[4] = leftView.findViewById(R.id.optionImageBox);
        optionViews[5] = leftView.findViewById(R.id.optionShapes);

        // Both arrays come from resources and must have the same length, since each index names
        // one shape in both lists.
        shapeFileNames = activity.getResources().getStringArray(R.array.shapeFileNames);
        shapeInvFileNames = activity.getResources().getStringArray(R.array.shapeInvFileNames);
        /*First one is None*/
        for (int i = 1; i < shapeFileNames.length; i++) {
            shapeFileNames[i] = StoragePath.SHAPES.getPath() + File.separator + shapeFileNames[i];
            shapeInvFileNames[i] = StoragePath.SHAPES.getPath() + File.separator + shapeInvFileNames[i];
        }
        shapeAdapter = new ShapeAdapter(activity, R.layout.shape_layout_list_item);

    }

    /**
     * Shows a menu item's icon inside its title. The title is padded with five spaces, and an
     * ImageSpan sized to menu_item_icon_size replaces the second character. The item's own icon is
     * then cleared so it is not drawn twice. An item with no icon gets a transparent drawable, so
     * its text lines up with the items that do have icons.
     */
    private static void addIconToMenuItem(Context context, MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            icon = new ColorDrawable(Color.TRANSPARENT);
        }

        int iconSize = context.getResources().getDimensionPixelSize(
                R.dimen.menu_item_icon_size);
        icon.setBounds(0, 0, iconSize, iconSize);

        ImageSpan image = new ImageSpan(icon);

        SpannableStringBuilder text = new SpannableStringBuilder("     " + item.getTitle());
        text.setSpan(image, 1, 2, 0);
        item.setTitle(text);
        item.setIcon(null);
    }

    /**
     * Rewrites titles only if at least one item has an icon; a menu without icons keeps its plain
     * titles.
     */
    private static void addIconsToMenu(Context context, PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        if (hasMenuIcons(menu)) {
            for (int i = 0; i < menu.size(); i++) {
                addIconToMenuItem(context, menu.getItem(i));
            }
        }
    }

    /**
     * Builds a new modal list popup on each call, anchored to the tapped button. Its size is 150
     * by 250 multiplied by the inherited speed factor. The popup is kept in shapePopup so the item
     * listener can dismiss it.
     */
    private void showShapePopup(View view) {
        shapePopup = new ListPopupWindow(activity);
        shapePopup.setAdapter(shapeAdapter);
        shapePopup.setAnchorView(view);
        shapePopup.setWidth((int) (150 * speed));
        shapePopup.setHeight((int) (250 * speed));
        shapePopup.setModal(true);
        shapePopup.setOnItemClickListener(shapeItemClickListener);
        shapePopup.show();
    }

    /**
     * The highlight for an option is the first child of the option's parent layout; it is made
     * visible or invisible rather than gone, so the row layout does not shift.
     */
    private void setOptionSelected(boolean selected, int pos) {
        AdvLinearLayout v = (AdvLinearLayout) ((AdvLinearLayout) optionViews[pos].getParent()).getChildAt(0);
        v.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    private static boolean hasMenuIcons(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getIcon() != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPress() {

    }

    /**
     * Keeps the selector's box coordinates in step with the new preview size.
     */
    @Override
    public void onResolutionChanged(int width, int height) {
        blurAreaSelector.rescale(width, height);
    }

    /**
     * Turns the image's EXIF orientation into a count of quarter turns: 90 gives 1, 180 gives 2,
     * 270 gives 3. Normal, mirrored or transposed tags, and any read failure, give 0.
     */
    private int getExifOrientation(String path) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int exifCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifCode) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    //transpose=1
                    orientation = 1;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    //vflip,hflip
                    orientation = 2;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    //transpose=2
                    orientation = 3;
                    break;
                }
            }
        } catch (IOException ignored) {
        }

        return orientation;
    }

    /**
     * Routes the image-source menu to the camera or the gallery; any other item returns false so
     * it is left unhandled.
     */
    private PopupMenu.OnMenuItemClickListener imageMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = true;
            switch (BasicDetails.getMenuItemId(activity, item)) {
                case R.id.captureFromCamera:
                    launchCamera();
                    break;
                case R.id.captureFromLibrary:
                    pickImageFromLibrary();
                    break;
                default:
                    handled = false;
            }
            return handled;
        }
    };
    /**
     * The same popup serves the image box (mask choice) and the shapes option (shape choice). The
     * position is stored for whichever option is active, and the filter is rebuilt at once.
     */
    private AdapterView.OnItemClickListener shapeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            if (selectedOption == 4) {
                imageShapeIndex = pos;
            } else if (selectedOption == 5) {
                shapeListIndex = pos;
            }
            shapePopup.dismiss();
            refreshFilter();
        }
    };

    /**
     * A new PopupMenu is inflated per tap, and icons are folded into titles before it is shown.
     */
    private void showImagePickerMenu(View view) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.setOnMenuItemClickListener(imageMenuItemClickListener);
        popup.inflate(R.menu.select_image_from_menu);
        addIconsToMenu(activity, popup);
        popup.show();
    }

    /**
     * Central dispatcher: builds the tag for the active option from the box corners and reports it
     * to progressListener together with the timestamp. Image box and shapes pass true as the flag,
     * the other options pass false. If the image box has no image, or no shape is chosen, tag
     * becomes the text "null", and that is reported with false instead.
     */
    private void applyCurrentFilter(Point start, Point end) {
        if (selectedOption == 0) {
            buildFocusBlurCommand(start, end);
            if (progressListener != null)
                progressListener.onDownloadStarted(tag, false, timestamp);
        } else if (selectedOption == 1) {
            buildGaussianBlurCommand(start, end);
            if (progressListener != null)
                progressListener.onDownloadStarted(tag, false, timestamp);
        } else if (selectedOption == 2) {
            buildDelogoCommand(start, end);
            if (progressListener != null)
                progressListener.onDownloadStarted(tag, false, timestamp);
        } else if (selectedOption == 3) {
            buildColorBoxCommand(start, end);
            if (progressListener != null)
                progressListener.onDownloadStarted(tag, false, timestamp);
        } else if (selectedOption == 4) {
            // unit holds the chosen image path; an empty value means no image has been picked yet.
            if (!unit.equals("")) {
                shapeAdapter.setBasePath(unit);
                buildImageBoxCommand(start, end);
                if (progressListener != null)
                    progressListener.onDownloadStarted(tag, true, timestamp);
            } else {
                if (progressListener != null) {
                    tag = "null";
                    progressListener.onDownloadStarted(tag, false, timestamp);
                }
            }
        } else if (selectedOption == 5) {
            // Shapes use no image, so the adapter's base path is cleared before the shape list is
            // shown again.
            shapeAdapter.setBasePath("");
            if (shapeListIndex > 0) {
                buildShapeCommand();
                if (progressListener != null)
                    progressListener.onDownloadStarted(tag, true, timestamp);
            } else {
                if (progressListener != null) {
                    tag = "null";
                    progressListener.onDownloadStarted(tag, false, timestamp);
                }
            }
        }
    }

    /**
     * Both branches split the stream and crop the box from one copy. Non-inverted: only the
     * cropped box is blurred and laid back over the frame. Inverted: the whole frame is blurred
     * during the span and the sharp crop is laid on top, so only the box stays clear. If the box
     * has zero or negative width or height, tag keeps its previous value.
     */
    private void buildFocusBlurCommand(Point start, Point end) {
        int width = end.x - start.x;
        int height = end.y - start.y;

        // Seekbar times are divided by one million to get seconds; for example 2500000 becomes
        // 2.5, used in between(t,start,end).
        float startSec = ((float) seekBar.getStartTime()) / 1E06F;
        float endSec = ((float) seekBar.getEndTime()) / 1E06F;

        if (width > 0 && height > 0) {
            tag = "split [split_bot" + timestamp + "][split_up" + timestamp + "]; [split_up" + timestamp + "] crop=w=" + width + ":h=" + height +
                    ":x=" + start.x + ":y=" + start.y + " [cropped" + timestamp + "]; ";
            // avgblur gets sizeX = strength*2 and sizeY = strength/2 with integer division;
            // strength 10 gives 20 and 5, strength 20 gives 40 and 10.
            tag += focusInvert ?
                    "[split_bot" + timestamp + "] avgblur=enable='between(t," + startSec + "," + endSec + ")':sizeX=" + blurStrength * 2 + ":sizeY=" + blurStrength / 2 + " [guass_bot" + timestamp + "]; " +
                            "[guass_bot" + timestamp + "][cropped" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y :
                    "[cropped" + timestamp + "] avgblur=sizeX=" + blurStrength * 2 + ":sizeY=" + blurStrength / 2 + " [guass_up" + timestamp + "]; " +
                            "[split_bot" + timestamp + "][guass_up" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y;
        }
    }

    /**
     * Same split, crop and overlay structure as the focus blur, but gblur with sigma equal to
     * blurStrength is used in place of avgblur.
     */
    private void buildGaussianBlurCommand(Point start, Point end) {
        int width = end.x - start.x;
        int height = end.y - start.y;

        float startSec = ((float) seekBar.getStartTime()) / 1E06F;
        float endSec = ((float) seekBar.getEndTime()) / 1E06F;

        if (width > 0 && height > 0) {
            tag = "split [split_bot" + timestamp + "][split_up" + timestamp + "]; [split_up" + timestamp + "] crop=w=" + width + ":h=" + height +
                    ":x=" + start.x + ":y=" + start.y + " [cropped" + timestamp + "]; ";
            tag += gaussianInvert ?
                    "[split_bot" + timestamp + "] gblur=enable='between(t," + startSec + "," + endSec + ")':sigma=" + blurStrength + " [guass_bot" + timestamp + "]; " +
                            "[guass_bot" + timestamp + "][cropped" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y :
                    "[cropped" + timestamp + "] gblur=sigma=" + blurStrength + " [guass_up" + timestamp + "]; " +
                            "[split_bot" + timestamp + "][guass_up" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y;
        }
    }

    /**
     * Clamps the box so that delogo stays at least one pixel inside the frame. For a 1920-wide
     * video, start.x 1800 and width 200, the sum 2000 reaches the edge, so width becomes
     * 1920-1-1800 = 119. A start of 0 or less becomes 1. The start Point passed in is changed in
     * place.
     */
    private void buildDelogoCommand(Point start, Point end) {
        int width = end.x - start.x;
        int height = end.y - start.y;

        if (start.x <= 0) start.x = 1;
        if (start.y <= 0) start.y = 1;

        if (start.x + width >= mediaData.vWidth) width = mediaData.vWidth - 1 - start.x;
        if (start.y + height >= mediaData.vHeight) height = mediaData.vHeight - 1 - start.y;

        float startSec = ((float) seekBar.getStartTime()) / 1E06F;
        float endSec = ((float) seekBar.getEndTime()) / 1E06F;

        // Inverted: delogo runs on the whole frame minus a one-pixel border, and the untouched
        // crop of the box is laid back over it, so everything except the box is cleaned. Not
        // inverted: a single delogo over the box.
        tag = invert ? "split [split_delogo" + timestamp + "][split_over" + timestamp + "]; " +
                "[split_delogo" + timestamp + "] delogo=enable='between(t," + startSec + "," + endSec + ")':x=1:y=1:w=" + (mediaData.vWidth - 2) + ":h=" + (mediaData.vHeight - 2) +
                " [delogoed" + timestamp + "]; [split_over" + timestamp + "] crop=w=" + width + ":h=" + height + ":x=" + start.x + ":y=" + start.y +
                " [cropped" + timestamp + "]; [delogoed" + timestamp + "][cropped" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y :
                "delogo=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y + ":w=" + width + ":h=" + height;
    }

    /**
     * Draws a box in the highlight colour over the span. With hasChanged set, t=max makes drawbox
     * fill it solid; otherwise only the outline is drawn.
     */
    private void buildColorBoxCommand(Point start, Point end) {
        int width = end.x - start.x;
        int height = end.y - start.y;

        float startSec = ((float) seekBar.getStartTime()) / 1E06F;
        float endSec = ((float) seekBar.getEndTime()) / 1E06F;

        tag = "drawbox=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y + ":w=" + width + ":h=" + height + ":color=" + colorToHex(highlightColor);
        tag += hasChanged ? ":t=max" : "";
    }

    /**
     * Loads the picked image with the movie source, rotates it to match the video, scales it to
     * the box, and overlays it onto the [effect<timestamp>] stream at the box corner during the
     * span.
     */
    private void buildImageBoxCommand(Point start, Point end) {
        int width = end.x - start.x;
        int height = end.y - start.y;

        float startSec = ((float) seekBar.getStartTime()) / 1E06F;
        float endSec = ((float) seekBar.getEndTime()) / 1E06F;

        // Rotation needed is the video's quarter-turn angle minus the image's own EXIF turns,
        // wrapped into 0..3. For portAngle 0 and EXIF 90 (code 1): 0-1 = -1, plus 4 gives 3, which
        // selects transpose=1.
        int val = mediaData.portAngle - getExifOrientation(unit);
        if (val < 0) val += 4;
        String v = "";
        if (val == 1) v = "transpose=2, ";
        else if (val == 2) v = "hflip, vflip, ";
        else if (val == 3) v = "transpose=1, ";

        // With a mask chosen, the alpha channel of the shape file is extracted, given the same
        // rotation and scale, and merged into the image, so only the shape's area of the image
        // shows.
        if (imageShapeIndex > 0) {
            tag = "movie=" + FfmpegFilterBuilder.escapePath(unit) + ", " + v + "scale=" + width + ":" + height + " [bg1" + timestamp + "]; movie=" + shapeFileNames[imageShapeIndex] + ", alphaextract, " + v + "scale=" +
                    width + ":" + height + " [alpha" + timestamp + "]; [bg1" + timestamp + "][alpha" + timestamp + "] alphamerge [bg2" + timestamp + "]; " +
                    "[effect" + timestamp + "][bg2" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y;
        } else {
            tag = "movie=" + FfmpegFilterBuilder.escapePath(unit) + ", " + v + "scale=" + width + ":" + height + " [bg1" + timestamp + "]; " +
                    "[effect" + timestamp + "][bg1" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=" + start.x + ":y=" + start.y;
        }
    }

    /**
     * Rebuilds the tag from the selector's current box; this is used after any change that does
     * not come with new box corners.
     */
    private void refreshFilter() {
        applyCurrentFilter(blurAreaSelector.getStart(), blurAreaSelector.getEnd());
    }

    /**
     * The dialog opens on the colour belonging to the active option: highlightColor for the colour
     * box, shapeColor for shapes, black otherwise. Its last argument is true only for the colour
     * box.
     */
    private void openColorPicker() {
        int color = Color.BLACK;
        if (selectedOption == 3) {
            color = highlightColor;
        } else if (selectedOption == 5) {
            color = shapeColor;
        }
        colorDialog = new ColorPickerDialog(activity, color, new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onCancelled(ColorPickerDialog dialog) {

            }

            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                // For the colour box, the selector's border also takes the new colour, so the
                // on-screen box matches what drawbox will render.
                if (selectedOption == 3) {
                    highlightColor = color;
                    blurAreaSelector.setBorderColor(highlightColor);
                } else if (selectedOption == 5) {
                    shapeColor = color;
                }
                refreshFilter();
            }

            @Override
            public void onDisable(ColorPickerDialog dialog) {

            }
        }, false, R.string.selColor, selectedOption == 3);
        colorDialog.show();
    }

    /**
     * Refuses to start if neither a back nor a front camera feature is present. The photo path is
     * named by timestamp, so repeated captures in one panel overwrite the same file.
     */
    private void launchCamera() {
        PackageManager pm = activity.getPackageManager();
        if (!(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))) {
            Toast.makeText(activity, R.string.noCameraFound, Toast.LENGTH_SHORT).show();
        } else {
            tempImagePath = StoragePath.TEMP.getPath() + File.separator + timestamp + ".jpg";
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(activity, "com.example.androidstudio.fileprovider",
                        new File(tempImagePath));
            } else {
                imageUri = Uri.fromFile(new File(tempImagePath));
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // The result comes back under VIDEORECORDREQUEST and is handled in onPickResult.
            activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.captureImage)), AppConfig.VIDEORECORDREQUEST());
        }
    }

    /**
     * The result returns under IMAGEFORIMAGEBOX with the picked path and is handled in
     * onPickResult.
     */
    private void pickImageFromLibrary() {
        Intent intent = new Intent();
        intent.setType(AppConfig.FILETYPEIMAGE());
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.selectImage)), AppConfig.IMAGEFORIMAGEBOX());
    }

    /**
     * Tints a full-frame shape by using lutrgb to set every pixel's red, green and blue to
     * shapeColor's components. It then rotates by the video's quarter-turn angle, scales to the
     * full video size and overlays at 0,0 during the span. This uses the inverse shape files, not
     * the mask files.
     */
    private void buildShapeCommand() {
        float startSec = ((float) seekBar.getStartTime()) / 1E06F;
        float endSec = ((float) seekBar.getEndTime()) / 1E06F;

        String v = "";
        // Unlike the image box, this rotation uses portAngle alone; 1, 2 and 3 map to transpose=2,
        // both flips, and transpose=1.
        if (mediaData.portAngle == 1) v = "transpose=2, ";
        else if (mediaData.portAngle == 2) v = "hflip, vflip, ";
        else if (mediaData.portAngle == 3) v = "transpose=1, ";
        tag = "movie=" + shapeInvFileNames[shapeListIndex] + ", lutrgb=r=" + Color.red(shapeColor) + ":g=" + Color.green(shapeColor) + ":b=" + Color.blue(shapeColor) + ", " + v + "scale=" +
                mediaData.vWidth + ":" + mediaData.vHeight + " [shp" + timestamp + "]; [effect" + timestamp + "][shp" + timestamp + "] overlay=enable='between(t," + startSec + "," + endSec + ")':x=0:y=0";
    }

    @Override
    public void onLayoutChanged(int orientation, int previewWidth, int previewHeight, float density) {
        super.onLayoutChanged(orientation, previewWidth, previewHeight, density);
        // An orientation change means the layout changed, so an open color dialog is dismissed
        // temporarily.
        if (orientation != screenOrientation) {
            screenOrientation = orientation;
            if (colorDialog != null) colorDialog.dismissTemporarily();
        }
    }

    /**
     * The type is guessed from the file name alone; an unknown extension gives null, which is
     * rejected and shown in the toast message.
     */
    @Override
    public void onPickResult(int requestCode, String val) {
        String mimeType = URLConnection.guessContentTypeFromName(val);
        if (mimeType == null || !mimeType.startsWith("image")) {
            Toast.makeText(activity, activity.getString(R.string.wrongTypeFileSelected, mimeType), Toast.LENGTH_SHORT).show();
        } else {
            if (requestCode == AppConfig.IMAGEFORIMAGEBOX()) {
                unit = val;
                refreshFilter();
            }

            // The camera result is accepted only if the photo file exists, since a cancelled
            // capture writes nothing there.
            if (requestCode == AppConfig.VIDEORECORDREQUEST() && new File(tempImagePath).exists()) {
                unit = tempImagePath;
                refreshFilter();
            }
        }
    }

    @Override
    public void onDragStart(Point start, Point end) {

    }

    @Override
    public void onRelease() {

    }

    /**
     * Only the colour box is rebuilt while the box is being dragged; the other effects wait for
     * onDragEnd.
     */
    @Override
    public void onDragMove(Point start, Point end) {
        if (selectedOption == 3) {
            applyCurrentFilter(start, end);
        }
    }

    @Override
    public void onMarkersChanged() {
        refreshFilter();
    }

    @Override
    public void onDragEnd(Point start, Point end) {
        applyCurrentFilter(start, end);
    }

    /**
     * Does nothing until the seekbar exists. Wires all listeners, picks the blur strength, hands
     * the video geometry to the selector, then selects focus blur as the first option.
     */
    @Override
    protected void onDataChanged() {
        if (seekBar != null) {

            seekBar.setOnMarkerChangeListener(this);

            // Strength is 10 only when both sides are under 1000 pixels; 1280x720 gives 20 because
            // its width is not under 1000.
            if (mediaData.vWidth < 1000 && mediaData.vHeight < 1000)
                blurStrength = 10;
            else
                blurStrength = 20;

            focusInvertSwitch.setOnClickListener(this);
            focusInvertSwitch.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            gaussianInvertSwitch.setOnClickListener(this);
            gaussianInvertSwitch.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            invertSwitch.setOnClickListener(this);
            invertSwitch.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            colorPicker.setOnClickListener(this);
            colorPicker.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            colorFill.setOnClickListener(this);
            colorFill.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            imagePickerButton.setOnClickListener(this);
            imagePickerButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            imageShapePicker.setOnClickListener(this);
            imageShapePicker.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            shapeColorPicker.setOnClickListener(this);
            shapeColorPicker.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            shapeShapePicker.setOnClickListener(this);
            shapeShapePicker.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);

            for (View v : optionViews) {
                v.setOnClickListener(this);
            }

            int portWidth, portHeight;
            portWidth = mediaData.portWidth;
            portHeight = mediaData.portHeight;
            blurAreaSelector.setSourceGeometry(portWidth, portHeight, mediaData.portAngle, mediaData.autorotate);
            // This runs onClick for option 0 before the box listener is attached, so selector
            // callbacks cannot fire while setup is still in progress.
            optionViews[0].performClick();
            blurAreaSelector.setOnBoxChangedListener(this);
            // Posted to the main thread's queue so it runs after the current setup pass. It marks
            // the selector as moving a box and feeds it a synthetic up event at 0,0.
            blurAreaSelector.post(new Runnable() {
                @Override
                public void run() {
                    blurAreaSelector.movingBox = true;
                    MotionEvent event = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP, 0.0f, 0.0f, 0
                    );
                    blurAreaSelector.dispatchTouchEvent(event);
                }
            });

        }
    }

    /**
     * Image box and shapes finish only with an image or a shape chosen; otherwise a toast is shown
     * and the listener is not told. The other options are reported with enabled set to false.
     * Every reported case sets the same [boxover<timestamp>] prefix.
     */
    @Override
    public void onDone() {
        if (selectedOption == 4) {
            if (!unit.equals("")) {
                enabled = true;
                prefix = " [boxover" + timestamp + "]; [boxover" + timestamp + "] ";
                stateListener.onMediaSelected(this);
            } else {
                Toast.makeText(activity, R.string.noImgImgBx, Toast.LENGTH_SHORT).show();
            }
        } else if (selectedOption == 5) {
            if (shapeListIndex > 0) {
                enabled = true;
                prefix = " [boxover" + timestamp + "]; [boxover" + timestamp + "] ";
                stateListener.onMediaSelected(this);
            } else {
                Toast.makeText(activity, R.string.selectShapes, Toast.LENGTH_SHORT).show();
            }
        } else {
            enabled = false;
            prefix = " [boxover" + timestamp + "]; [boxover" + timestamp + "] ";
            stateListener.onMediaSelected(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Controls that are not option rows keep the current option (or 0 before any is chosen),
        // so the selection marking below runs for every click.
        int index = selectedOption >= 0 ? selectedOption : 0;
        switch (BasicDetails.getViewId(v)) {
            case R.id.optionFocusBlur:
                index = 0;
                break;
            case R.id.optionGuassianBlur:
                index = 1;
                break;
            case R.id.optionBlurArea:
                index = 2;
                break;
            case R.id.optionColorBox:
                index = 3;
                break;
            case R.id.optionImageBox:
                index = 4;
                break;
            case R.id.optionShapes:
                index = 5;
                break;
            case R.id.focusInvertSwitch:
                focusInvertSwitch.toggle();
                focusInvert = focusInvertSwitch.isChecked();
                refreshFilter();
                break;
            case R.id.guassianInvertSwitch:
                gaussianInvertSwitch.toggle();
                gaussianInvert = gaussianInvertSwitch.isChecked();
                refreshFilter();
                break;
            case R.id.invertSwitch:
                invertSwitch.toggle();
                invert = invertSwitch.isChecked();
                refreshFilter();
                break;
            case R.id.colorPicker:
                openColorPicker();
                break;
            case R.id.shapeColorPicker:
                openColorPicker();
                break;
            case R.id.colorFill:
                colorFill.toggle();
                hasChanged = colorFill.isChecked();
                refreshFilter();
                break;
            case R.id.imagePickerButton:
                showImagePickerMenu(v);
                break;
            case R.id.imageShapePicker:
                showShapePopup(v);
                break;
            case R.id.shapeShapePicker:
                showShapePopup(v);
                break;
        }

        // The chosen option is marked on every click, but the old option is cleared and the filter
        // rebuilt only when the choice actually changes. Tool buttons therefore refresh on their
        // own in the cases above.
        optionViews[index].setSelected(true);
        setOptionSelected(true, index);
        if (selectedOption != index) {
            if (selectedOption >= 0) {
                setOptionSelected(false, selectedOption);
                optionViews[selectedOption].setSelected(false);
                // The border uses highlightColor for the colour box and a fixed colour for every
                // other option; on the very first selection this step is skipped.
                int color = index == 3 ? highlightColor : Color.parseColor("#fff6ff00");
                blurAreaSelector.setBorderColor(color);
            }
            selectedOption = index;

            // Shapes cover the whole frame, so the box selector is hidden while they are active.
            if (selectedOption == 5) {
                blurAreaSelector.setVisibility(View.INVISIBLE);
            } else {
                blurAreaSelector.setVisibility(View.VISIBLE);
            }
            refreshFilter();
        }

    }
}
