/*
 * Builds a drawtext video filter string, in ffmpeg filter syntax, that overlays user-entered text
 * on a clip for the time range picked on a range seek bar. The user edits text, font, size,
 * colours, shadow offset, box, scrolling and blinking through bottom dialogs and colour pickers.
 * Each edit writes into fields inherited from BaseMediaEditor, and applyChanges then rebuilds the
 * tag string and pushes it to progressListener. Typed text is kept in a temporary UTF-8 file that
 * the filter reads through textfile. onDataChanged must run before the filter is built, because it
 * loads fonts and sets fontItem; onDone selects the effect only once a text file exists.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.TypefaceAdapter;
import com.ixmetor.androidstudio.colorpicker.ColorPickerDialog;
import com.ixmetor.androidstudio.customviews.CircularNumberPicker;
import com.ixmetor.androidstudio.customviews.TextPositionSelector;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.data.FontItem;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.popup.BottomDialog;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Acts as the click handler for the four tool buttons, the drag listener of the text position
 * selector and the marker listener of the range seek bar, so each of these feeds into
 * applyChanges.
 */
public class AddTextEffect extends BaseMediaEditor<VideoRangeSeekbar> implements View.OnClickListener, TextPositionSelector.TouchChangedListener, VideoRangeSeekbar.MarkerChangeListener {

    /**
     * Text last written to or read from the text file; the input dialog is prefilled with it.
     */
    private String savedText = "";
    /**
     * Text measured for the drag bounds and used inline by the filter when no text file exists; it
     * falls back to the writeText placeholder.
     */
    private String displayText = "";
    private ColorPickerDialog colorPicker = null;
    private TypefaceAdapter fontList;
    private TextPositionSelector positionSelector;
    private Paint paint;
    /**
     * Reused rectangle that getTextBounds overwrites on each measurement.
     */
    private Rect textBounds;

    /**
     * Inflates the three panels without attaching them to their parents. The double_seekbar root
     * is cast to VideoRangeSeekbar, so that layout's root must be that type. timestamp makes the
     * text file name and the filter labels unique per instance. Fonts are not loaded here, so
     * fontItem stays unset until onDataChanged.
     */
    public AddTextEffect(Activity activity, ViewGroup fBtns, ViewGroup fTools, ViewGroup fPlay, int orientation) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        effectType = EffectType.ADD_TEXT;
        blendMode = SelectionType.VIDEO;
        timestamp = System.currentTimeMillis();
        screenOrientation = orientation;
        leftView = inflater.inflate(R.layout.double_seekbar, fBtns, false);
        centerView = inflater.inflate(R.layout.add_text_horizontal_layout, fTools, false);
        rightView = inflater.inflate(R.layout.text_position_select_layout, fPlay, false);
        positionSelector = (TextPositionSelector) rightView.findViewById(R.id.textPositionSelector);
        seekBar = (VideoRangeSeekbar) leftView;
        paint = new Paint();
        textBounds = new Rect();
        displayText = activity.getResources().getString(R.string.writeText);
    }

    /**
     * Does nothing unless isAnimating is true; onDataChanged sets it just before calling this.
     */
    private void bindClickListeners() {
        if (isAnimating) {
            centerView.findViewById(R.id.textInput).setOnClickListener(this);
            centerView.findViewById(R.id.formatText).setOnClickListener(this);
            centerView.findViewById(R.id.shadowSetting).setOnClickListener(this);
            centerView.findViewById(R.id.textEffects).setOnClickListener(this);
        }
    }

    /**
     * Maps a 0..200 bar onto an offset of -100..100 px, where progress = offset + 100. For
     * example, an offset of 5 shows as progress 105, and dragging to 40 stores -60. The listener
     * is attached after setProgress, so setting the initial position does not trigger a rebuild.
     */
    private void setupSeekBar(final SeekBar seekBar, final TextView value, final int index) {
        seekBar.setMax(200);
        seekBar.setProgress(position[index] + 100);
        value.setText(String.format(Locale.getDefault(), "%dpx", position[index]));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                position[index] = progress - 100;
                value.setText(String.format(Locale.getDefault(), "%dpx", position[index]));
                applyChanges();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Creates the text file path lazily, made unique by timestamp, and overwrites the file with
     * the full text each time. On any failure, clearText removes the file and clears outputPath.
     * savedText is updated even when the write fails.
     */
    private boolean saveTextToFile(String text) {
        if (outputPath == null) {
            outputPath = this.tempFolder + File.separator + "addText" + timestamp + ".txt";
        }
        boolean result = true;
        try (BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"), 8192)) {
            bWriter.write(text);
            bWriter.flush();
        } catch (UnsupportedEncodingException e) {
            // clearText also resets displayText to the placeholder, so after a failed write the
            // filter falls back to drawing the placeholder inline.
            clearText();
            Logger.logVerbose("EffectAddText", e.toString());
            result = false;
        } catch (FileNotFoundException e) {
            clearText();
            Logger.logVerbose("EffectAddText", e.toString());
            result = false;
        } catch (IOException e) {
            clearText();
            Logger.logVerbose("EffectAddText", e.toString());
            result = false;
        }
        savedText = text;
        return result;
    }

    /**
     * Keeps only the part after the last '/', splits it on dots and joins every piece but the last
     * without the dots. For example, "My.Font.ttf" becomes "MyFont", and a name with no dot
     * becomes an empty string.
     */
    private String stripExtension(String filepath) {
        String[] filename = filepath.split("\\/");
        String[] name = filename[filename.length - 1].split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length - 1; i++) {
            builder.append(name[i]);
        }
        return builder.toString();
    }

    /**
     * Rebuilds the font adapter on each call, app fonts first and then system fonts. A zero-length
     * .ttf file in the app folder is deleted, while an empty system one is only skipped.
     */
    private void loadFonts() {
        fontList = new TypefaceAdapter(activity);
        File sdcard = new File(StoragePath.FONTS.getPath());
        TtfFilter filter = new TtfFilter();
        FontItem item;
        Typeface tf;
        for (File font : sdcard.listFiles(filter)) {
            if (font.length() > 0) {
                tf = Typeface.createFromFile(font.getAbsolutePath());
                item = new FontItem();
                item.typeface = tf;
                item.name = stripExtension(font.getName());
                item.path = font.getAbsolutePath();
                // A font whose stripped name is "Achafexp" is flagged custom and becomes the
                // adapter's selected entry.
                item.isCustom = item.name.equals("Achafexp");
                fontList.add(item);
                if (item.isCustom)
                    fontList.setSelectedPosition(fontList.getCount() - 1);
            } else
                font.delete();
        }
        // A host without a system font folder lists none there.
        File[] systemFonts = new File("/system/fonts").listFiles(filter);
        if (systemFonts != null) for (File font : systemFonts) {
            if (font.length() > 0) {
                tf = Typeface.createFromFile(font.getAbsolutePath());
                item = new FontItem();
                item.typeface = tf;
                item.name = stripExtension(font.getName());
                item.path = font.getAbsolutePath();
                item.isCustom = false;
                fontList.add(item);
            }
        }
        // A font chosen earlier is kept across reloads; only the first load takes the adapter's
        // selected entry. updateTextPaint needs fontItem, so it must run after this.
        if (fontItem == null)
            fontItem = fontList.getItem(fontList.getSelectedPosition());
        updateTextPaint();
    }

    /**
     * Seek bar times are divided by 1,000,000, the same scale used for mediaData.duration, to give
     * seconds in the filter's t. Without scrolling, the text sits at the dragged padding.
     */
    private String buildPositionExpr() {
        String expression;
        float startTime = (float) (seekBar.getStartTime() / 1000000D);
        if (!enabledChannels[1]) {
            expression = ":x=" + paddingLeft + ":y=" + paddingTop;
        } else
            // Scrolling text: the offset is shifted so the motion starts at the range start
            switch (selectedIndex) {
                // selectedIndex 0..3 comes from scroll spinner positions 1..4. Case 0 with a start
                // of 2 s gives x = w+50 at t = 2, just past the right edge, and x then drops 50 px
                // per second.
                case 0:
                    expression = ":y=" + paddingTop + ":x=w-50*t+50+50*" + startTime;
                    break;
                // At the range start x = -text_w-50, just off the left edge, and the text moves
                // right at 50 px per second.
                case 1:
                    expression = ":y=" + paddingTop + ":x=50*t-text_w-50-50*" + startTime;
                    break;
                // At the range start y = -text_h-20, above the frame, and the text moves down at
                // 20 px per second.
                case 2:
                    expression = ":y=20*t-text_h-20-20*" + startTime + ":x=" + paddingLeft;
                    break;
                // At the range start y = h+20, below the frame, and the text moves up at 20 px per
                // second.
                case 3:
                    expression = ":y=h-20*t+20+20*" + startTime + ":x=" + paddingLeft;
                    break;
                // An unknown index adds no x or y option at all.
                default:
                    expression = "";
            }
        return expression;
    }

    /**
     * The range test and the blink test are multiplied, so the text shows only when both hold.
     * With zoomX = 2 and zoomY = 3 the cycle is 5 s and the text shows for the first 2 s of each
     * cycle. The cycle is counted from t = 0, not from the range start.
     */
    private String buildEnableExpr() {
        float startTime = (float) (seekBar.getStartTime() / 1000000D);
        float endTime = (float) (seekBar.getEndTime() / 1000000D);
        if (enabledChannels[2])
            return ":enable='between(t," + startTime + "," + endTime + ")*lt(mod(t," + (zoomX + zoomY) + ")," + zoomX + ")'";
        else
            return ":enable='between(t," + startTime + "," + endTime + ")'";
    }

    /**
     * Only size and typeface change the measured bounds; the selector uses them to size its
     * draggable box so it matches the drawn text.
     */
    private void updateTextPaint() {
        paint.setTextSize(fontSize);
        paint.setColor(fontColor);
        paint.setTypeface(fontItem.typeface);
        paint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        positionSelector.setViewBounds(textBounds);
    }

    /**
     * Output has the form [rotation, ]drawtext=...[, inverse rotation]. For example, portAngle 1
     * gives "transpose=1, drawtext=...:enable='...', transpose=2", so the text is drawn upright
     * for the display orientation and the frame is then turned back. Any other angle adds no
     * rotation.
     */
    private void rebuildFilterString() {
        String tagPrefix = "";
        String tagPostfix = "";
        // Rotate into the display orientation before drawing and back afterwards
        if (mediaData.portAngle == 1) {
            tagPrefix = tagPrefix + "transpose=1, ";
            tagPostfix = ", transpose=2";
        } else if (mediaData.portAngle == 2) {
            tagPrefix = tagPrefix + "hflip, vflip, ";
            tagPostfix = ", hflip, vflip";
        } else if (mediaData.portAngle == 3) {
            tagPrefix = tagPrefix + "transpose=2, ";
            tagPostfix = ", transpose=1";
        }

        // fontSize is in px, the same value updateTextPaint measures with.
        tagPrefix = tagPrefix + "drawtext=fontsize=" + fontSize;
        // The path of the selected font file goes into the filter, so fontItem must be set before
        // this runs.
        tagPrefix = tagPrefix + ":fontfile=" + fontItem.path;
        tagPrefix = tagPrefix + ":fontcolor=" + colorToHex(fontColor);
        tagPrefix = tagPrefix + ":shadowcolor=" + colorToHex(shadowColor);
        // position[0] and position[1] are the shadow offsets set by the shadow dialog's two bars.
        tagPrefix = tagPrefix + ":shadowx=" + position[0];
        tagPrefix = tagPrefix + ":shadowy=" + position[1];
        // A text file, when present, takes the place of inline text; the inline text is then the
        // placeholder.
        if (outputPath != null)
            tagPrefix = tagPrefix + ":textfile=" + outputPath;
        else
            tagPrefix = tagPrefix + ":text=" + displayText;
        tagPrefix = tagPrefix + buildPositionExpr();
        if (enabledChannels[0])
            tagPrefix = tagPrefix + ":box=1:boxcolor=" + colorToHex(boxColor);
        tagPrefix = tagPrefix + buildEnableExpr();
        // tag is the inherited field that applyChanges hands to progressListener.
        tag = tagPrefix + tagPostfix;
    }

    private void setupColors(final BottomDialog dialog) {
        dialog.findViewById(R.id.textColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The format dialog is dismissed before the colour picker opens, so only one of
                // them is on screen at a time.
                dialog.dismiss();
                showTextColorPicker();
            }
        });
        final Spinner fontSpinner = (Spinner) dialog.findViewById(R.id.fontSpinner);
        fontSpinner.setAdapter(fontList);
        fontSpinner.setSelection(fontList.getSelectedPosition());
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fontList.setSelectedPosition(position);
                // The adapter selection and fontItem are both updated, so the spinner reopens on
                // the same font next time.
                fontItem = fontList.getItem(position);
                applyChanges();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The text size picker covers 0..1000 px and writes into fontSize.
        CircularNumberPicker textSizeValue = (CircularNumberPicker) dialog.findViewById(R.id.cnpSelector);
        textSizeValue.setMin(0);
        textSizeValue.setMax(1000);
        textSizeValue.setStartProgress(fontSize);
        textSizeValue.setDisplayChar("px");
        textSizeValue.setOnCircularNumberPickerValueChangeListener(new CircularNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChanged(CircularNumberPicker picker, int value) {
                fontSize = value;
                // The text is measured again before the rebuild so the drag bounds follow the new
                // size.
                updateTextPaint();
                applyChanges();
            }
        });
        dialog.show();
    }

    /**
     * A new dialog is built each time; setupColors wires it up and shows it.
     */
    private void showFormatDialog() {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setContentView(R.layout.add_text_format_options);
        dialog.setTitle(R.string.text_format);
        setupColors(dialog);
    }

    private void setupShadow(final BottomDialog dialog) {
        dialog.findViewById(R.id.shadowColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showShadowColorPicker();
            }
        });
        SeekBar offsetX = (SeekBar) dialog.findViewById(R.id.offsetXRange);
        SeekBar offsetY = (SeekBar) dialog.findViewById(R.id.offsetYRange);
        TextView pxX = (TextView) dialog.findViewById(R.id.valueOffsetX);
        TextView pxY = (TextView) dialog.findViewById(R.id.valueOffsetY);
        // Index 0 feeds shadowx and index 1 feeds shadowy in the filter string.
        setupSeekBar(offsetX, pxX, 0);
        setupSeekBar(offsetY, pxY, 1);
        dialog.show();
    }

    private void showShadowDialog() {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setContentView(R.layout.add_text_shadow_options);
        dialog.setTitle(R.string.shadow_setting);
        setupShadow(dialog);
    }

    private void showShadowColorPicker() {
        // The picker starts from the current shadow colour; the disable and cancel callbacks leave
        // all state unchanged.
        colorPicker = new ColorPickerDialog(activity, shadowColor, new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                shadowColor = color;
                applyChanges();
            }

            @Override
            public void onDisable(ColorPickerDialog dialog) {

            }

            @Override
            public void onCancelled(ColorPickerDialog dialog) {

            }
        });
        colorPicker.show();
    }

    /**
     * enabledChannels[0] turns on the box, [1] turns on scrolling with selectedIndex as its
     * direction, and [2] turns on blinking with zoomX and zoomY as its timing.
     */
    private void showEffectsDialog() {
        final BottomDialog dialog = new BottomDialog(activity);
        dialog.setTitle(R.string.menu_effects);
        dialog.setContentView(R.layout.add_text_effects_options);
        CheckBox boxChk = (CheckBox) dialog.findViewById(R.id.chk_box_color);
        boxChk.setChecked(enabledChannels[0]);
        boxChk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                enabledChannels[0] = value;
                applyChanges();
            }
        });
        dialog.findViewById(R.id.boxColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is turned on before the picker opens, so it stays on even if the picker
                // is cancelled.
                enabledChannels[0] = true;
                applyChanges();
                dialog.dismiss();
                showBoxColorPicker();
            }
        });
        Spinner scrollSpinner = (Spinner) dialog.findViewById(R.id.scrollOptions);
        // Spinner position 0 means no scrolling, and positions 1..4 map to selectedIndex 0..3.
        if (enabledChannels[1])
            scrollSpinner.setSelection(selectedIndex + 1);
        else
            scrollSpinner.setSelection(0);
        scrollSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    enabledChannels[1] = false;
                else {
                    enabledChannels[1] = true;
                    selectedIndex = position - 1;
                }
                applyChanges();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        CheckBox blinkChk = (CheckBox) dialog.findViewById(R.id.chk_blink);
        blinkChk.setChecked(enabledChannels[2]);
        final View blinkOptions = dialog.findViewById(R.id.blinkOptions);
        blinkOptions.setVisibility(enabledChannels[2] ? View.VISIBLE : View.GONE);
        blinkChk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                enabledChannels[2] = value;
                blinkOptions.setVisibility(enabledChannels[2] ? View.VISIBLE : View.GONE);
                applyChanges();
            }
        });
        NumberPicker showSpinner = (NumberPicker) dialog.findViewById(R.id.blinkShowFor);
        NumberPicker hideSpinner = (NumberPicker) dialog.findViewById(R.id.blinkShowEvery);
        // One entry per whole second of the clip; for example, a duration of 7,800,000 gives 7
        // entries, labelled 1 to 7 plus the sec string.
        String[] units = new String[(int) (mediaData.duration / 1000000D)];
        for (int i = 1; i <= units.length; i++)
            units[i - 1] = i + activity.getResources().getString(R.string.sec);
        showSpinner.setMinValue(0);
        showSpinner.setMaxValue(units.length - 1);
        showSpinner.setDisplayedValues(units);
        showSpinner.setValue(zoomX - 1);
        showSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Picker value v means v+1 seconds, so value 0 stores zoomX = 1; setValue(zoomX -
                // 1) reverses this mapping.
                zoomX = (newVal + 1);
                applyChanges();
            }
        });
        hideSpinner.setMinValue(0);
        hideSpinner.setMaxValue(units.length - 1);
        hideSpinner.setDisplayedValues(units);
        hideSpinner.setValue(zoomY - 1);
        hideSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // zoomY is the hidden part of each blink cycle, since the enable expression uses
                // zoomX + zoomY as the period.
                zoomY = (newVal + 1);
                applyChanges();
            }
        });
        dialog.show();
    }

    private void showBoxColorPicker() {
        // Picking a colour also turns the box on.
        colorPicker = new ColorPickerDialog(activity, boxColor, new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                boxColor = color;
                enabledChannels[0] = true;
                applyChanges();
            }

            @Override
            public void onDisable(ColorPickerDialog dialog) {

            }

            @Override
            public void onCancelled(ColorPickerDialog dialog) {

            }
        }, false, R.string.box_color);
        colorPicker.show();
    }

    private void showTextColorPicker() {
        colorPicker = new ColorPickerDialog(activity, fontColor, new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
                fontColor = color;
                applyChanges();
            }

            @Override
            public void onDisable(ColorPickerDialog dialog) {

            }

            @Override
            public void onCancelled(ColorPickerDialog dialog) {

            }
        });
        colorPicker.show();
    }

    private void showTextInputDialog() {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setTitle(R.string.enterText);
        dialog.setContentView(R.layout.addtext_textbox);
        final EditText textBox = (EditText) dialog.findViewById(R.id.addTextInput);
        // The prefill happens before the watcher is attached, so it does not write the file or
        // rebuild the filter.
        textBox.setText(savedText);
        // Simulate a tap so the field gets focus and the keyboard opens
        textBox.post(new Runnable() {
            @Override
            public void run() {
                // Uses an empty meta state and coordinates (0, 0); the events are posted so they
                // run after the field has been laid out.
                textBox.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                textBox.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        });
        textBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rewrites the whole file with the full text. Clearing the field
                // deletes the file, shows the placeholder inline, and makes onDone refuse with a
                // toast.
                if (s.length() > 0) {
                    displayText = s.toString();
                    // A failed save has already cleared outputPath through clearText; it is set to
                    // null again here.
                    if (!saveTextToFile(displayText))
                        outputPath = null;
                    updateTextPaint();
                    applyChanges();
                } else {
                    clearText();
                    updateTextPaint();
                    applyChanges();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        dialog.show();
    }

    /**
     * Matches names ending in .ttf in any letter case. Lower-casing with Locale.ENGLISH keeps the
     * test independent of the device locale.
     */
    private class TtfFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase(Locale.ENGLISH).endsWith(".ttf");
        }
    }

    @Override
    public void onTouchStart() {
        // The start of a drag is reported as onDownloadComplete, and its end as onDownloadFailed
        // in onTouchEnd.
        if (progressListener != null)
            progressListener.onDownloadComplete();
    }

    @Override
    public void onResolutionChanged(int newWidth, int newHeight) {
        // Keeps the selector's view size in step with the preview resolution.
        positionSelector.setViewSize(newWidth, newHeight);
    }

    @Override
    public void onLayoutChanged(int orientation, int previewWidth, int previewHeight, float density) {
        // The base class handles the layout change first; the local work runs only when the
        // orientation actually changes.
        super.onLayoutChanged(orientation, previewWidth, previewHeight, density);
        if (screenOrientation != orientation) {
            // The colour picker is kept in a field so it can be hidden temporarily when the
            // orientation changes.
            screenOrientation = orientation;
            if (colorPicker != null)
                colorPicker.dismissTemporarily();
        }
    }

    @Override
    public void onPositionChanged(Point position) {
        // When not scrolling, both paddings are used; when scrolling, cases 0 and 1 use only
        // paddingTop and cases 2 and 3 use only paddingLeft.
        paddingLeft = position.x;
        paddingTop = position.y;
        applyChanges();
    }

    @Override
    public void onTouchEnd() {
        if (progressListener != null)
            progressListener.onDownloadFailed();
    }

    @Override
    public void onMarkersChanged() {
        // Moving a marker changes the start and end times read by both the position and enable
        // expressions, so the whole filter is rebuilt.
        applyChanges();
    }

    @Override
    protected void onDataChanged() {
        // The order matters: isAnimating is set before bindClickListeners checks it, and fonts are
        // loaded before applyChanges reads fontItem.path. An existing text file is read back so
        // the input dialog shows its text.
        if (seekBar != null) {
            isAnimating = true;
            seekBar.setOnMarkerChangeListener(this);
            loadFonts();
            bindClickListeners();
            positionSelector.setContentSize(mediaData.portWidth, mediaData.portHeight);
            positionSelector.setOnTouchChangedListener(this);
            if (outputPath != null) {
                loadTextFromFile();
            }
            applyChanges();
        }
    }

    @Override
    public void onDone() {
        if (outputPath != null) {
            // The label pair carries the timestamp, so several text effects get distinct labels;
            // for example, timestamp 1700 gives " [adtxt1700]; [adtxt1700] ".
            prefix = " [adtxt" + timestamp + "]; [adtxt" + timestamp + "] ";
            stateListener.onMediaSelected(AddTextEffect.this);
        } else {
            Toast.makeText(activity, R.string.noTextAdTxt, Toast.LENGTH_SHORT).show();
        }
    }

    private void applyChanges() {
        rebuildFilterString();
        if (progressListener != null) {
            // Sends the rebuilt tag together with the enabled flag and timestamp, which is the
            // same value used in the file name and labels.
            progressListener.onDownloadStarted(tag, enabled, timestamp);
        }
    }

    @Override
    public void onPause() {
        // Deletes the text file, so a later onDone shows the toast until new text is typed.
        clearText();
    }

    private void clearText() {
        savedText = "";
        displayText = activity.getResources().getString(R.string.writeText);
        // A file is deleted only when a path has been assigned; the path is cleared either way so
        // the filter falls back to inline text.
        if (outputPath != null) {
            File file = new File(outputPath);
            if (file.exists())
                file.delete();
            outputPath = null;
        }
    }

    private boolean loadTextFromFile() {
        StringBuilder builder = new StringBuilder();
        boolean result = true;
        // On failure outputPath is cleared, so the filter falls back to the inline displayText.
        try (BufferedReader bReader = new BufferedReader(new InputStreamReader(new FileInputStream(outputPath), "UTF-8"), 8192)) {
            String nextLine;
            while ((nextLine = bReader.readLine()) != null) {
                // A newline is appended after every line, including the last, so savedText ends with
                // '\n'.
                builder.append(nextLine);
                builder.append('\n');
            }
            savedText = builder.toString();
        } catch (FileNotFoundException e) {
            outputPath = null;
            Logger.logVerbose("EffectAddText", e.toString());
            result = false;
        } catch (IOException e) {
            outputPath = null;
            Logger.logVerbose("EffectAddText", e.toString());
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Each of the four bound tool buttons opens its own dialog; any other id is ignored.
        int id = BasicDetails.getViewId(view);
        switch (id) {
            case R.id.formatText:
                showFormatDialog();
                break;
            case R.id.shadowSetting:
                showShadowDialog();
                break;
            case R.id.textEffects:
                showEffectsDialog();
                break;
            case R.id.textInput:
                showTextInputDialog();
                break;
        }
    }
}
