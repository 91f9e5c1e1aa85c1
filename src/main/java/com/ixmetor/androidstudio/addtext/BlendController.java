/*
 * Provides a frame-blending editor. A range seekbar picks a time window, and a list of blend-mode
 * cards sets one mode for all channels or a separate mode for each colour channel. A card click or
 * a marker move writes into blendModes and calls applyBlend, which rebuilds the filtergraph string
 * in tag and hands it to progressListener. The lock toggle switches between all-channel and
 * per-channel mode, swapping the visible panel and reselecting the stored card. The toggle,
 * channel buttons and markers respond only after onDataChanged attaches their listeners. onDone
 * sets the output label prefix and reports the editor to stateListener.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.CheckedImageAdapter;
import com.ixmetor.androidstudio.customviews.CheckedImageView;
import com.ixmetor.androidstudio.customviews.LinearRecyclerView;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;

public class BlendController extends BaseMediaEditor<VideoRangeSeekbar> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        CheckedImageAdapter.OnItemClickListener, VideoRangeSeekbar.MarkerChangeListener {

    /**
     * True when one blend mode applies to every channel, read from slot 0 of blendModes. False
     * when each channel keeps its own mode in slots 1 to 3. The lock toggle's checked state
     * mirrors this flag.
     */
    private boolean allMode = true;
    // index 0: mode for all channels, 1..3: per-channel modes
    private int[] blendModes;
    /**
     * Red, green and blue buttons. The index equals selectedChannel, and channel i reads and
     * writes blendModes[i + 1].
     */
    private CheckedImageView[] channelButtons;
    private CheckedImageAdapter optionAdapter;
    /**
     * Mode names from R.array.blendOptions. An adapter position is used directly as an index into
     * this array, so the card order added in the constructor must match the array's order.
     */
    private String[] blendOptionNames;
    private View blendEnableView;
    private LinearLayout blendAllLayout;
    private int selectedChannel = 0;
    private ToggleButton lockToggle;

    /**
     * The range seekbar is inflated as leftView and the options panel as centerView, and every
     * slot of blendModes starts at 0, the first card. The timestamp taken here goes into every pad
     * label and every progress callback for the editor's lifetime. setupViews needs centerView and
     * optionAdapter, so it runs last.
     */
    public BlendController(Activity activity, ViewGroup seekBarParent, ViewGroup options, int orientation) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        effectType = EffectType.BLEND_FRAME;
        blendMode = SelectionType.VIDEO;
        timestamp = System.currentTimeMillis();
        screenOrientation = orientation;
        leftView = inflater.inflate(R.layout.double_seekbar, seekBarParent, false);
        centerView = inflater.inflate(R.layout.blend_opt_layout, options, false);
        blendOptionNames = this.activity.getResources().getStringArray(R.array.blendOptions);
        blendModes = new int[4];
        blendModes[0] = 0;
        blendModes[1] = 0;
        blendModes[2] = 0;
        blendModes[3] = 0;
        seekBar = (VideoRangeSeekbar) leftView;
        channelButtons = new CheckedImageView[3];
        optionAdapter = new CheckedImageAdapter<>(this.activity, this);
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_normal_144dp, R.string.blNormal));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_addition_144dp, R.string.blAddition));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_grainmerge_144dp, R.string.blGrainmerge));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_addall_144dp, R.string.blAddall));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_average_144dp, R.string.blAverage));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_burn_144dp, R.string.blburn));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_darken_144dp, R.string.blDarken));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_difference_144dp, R.string.blDifference));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_emboss_144dp, R.string.blEmboss));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_divide_144dp, R.string.blDivide));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_dodge_144dp, R.string.blDodge));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_freeze_144dp, R.string.blFreeze));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_exclude_144dp, R.string.blExclude));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_extreme_144dp, R.string.blExtreme));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_glow_144dp, R.string.blGlow));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_hardlight_144dp, R.string.blHardlight));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_hardmix_144dp, R.string.blHardmix));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_heat_144dp, R.string.blHeat));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_lighten_144dp, R.string.blLighten));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_linearlight_144dp, R.string.blLinearlight));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_multiply_144dp, R.string.blMultiply));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_move_144dp, R.string.blMove));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_negation_144dp, R.string.blNegation));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_either_144dp, R.string.blEither));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_overlay_144dp, R.string.blOverlay));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_phoenix_144dp, R.string.blPheonix));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_pinlight_144dp, R.string.blPinlight));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_reflection_144dp, R.string.blReflection));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_screen_144dp, R.string.blScreen));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_softlight_144dp, R.string.blSoftlight));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_subtract_144dp, R.string.blSubstract));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_vividlight_144dp, R.string.blVividlight));
        optionAdapter.addItem(new CheckedImageAdapter.CardItem(R.drawable.ic_addeither_144dp, R.string.blAddeither));
        setupViews();
    }

    /**
     * Shows the panel that matches allMode. It unchecks all channel buttons and then checks only
     * selectedChannel, so exactly one starts checked. A long press on a channel button shows its
     * content description as a toast.
     */
    private void setupViews() {
        blendEnableView = centerView.findViewById(R.id.blendEnableCompo);
        lockToggle = (ToggleButton) centerView.findViewById(R.id.lockUnlockBtn);
        blendAllLayout = (LinearLayout) centerView.findViewById(R.id.blendAllCompo);
        if (allMode) {
            blendEnableView.setVisibility(View.VISIBLE);
            blendAllLayout.setVisibility(View.GONE);
        } else {
            blendEnableView.setVisibility(View.GONE);
            blendAllLayout.setVisibility(View.VISIBLE);
        }
        channelButtons[0] = (CheckedImageView) centerView.findViewById(R.id.optionRedCompo);
        channelButtons[1] = (CheckedImageView) centerView.findViewById(R.id.optionGreenCompo);
        channelButtons[2] = (CheckedImageView) centerView.findViewById(R.id.optionBlueCompo);
        for (CheckedImageView channelButton : channelButtons) {
            channelButton.setChecked(false);
            channelButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        }
        channelButtons[selectedChannel].setChecked(true);
        lockToggle.setChecked(allMode);
        LinearRecyclerView listView = (LinearRecyclerView) centerView.findViewById(R.id.itemList);
        listView.setAdapter(optionAdapter);
    }

    // Builds a filtergraph that blends consecutive frames and overlays the result only between the selected markers.
    private void applyBlend() {
        // Marker values are divided by 1e6 before going into between(t,...). For example, 2500000
        // becomes 2.5.
        float startTime = (float) seekBar.getStartTime() / 1e6f;
        float endTime = (float) seekBar.getEndTime() / 1e6f;
        if (allMode) {
            tag = "tblend=all_mode=" + blendOptionNames[blendModes[0]];
        } else {
            // Per-channel form: c0 to c2 take the modes in slots 1 to 3, and c3 always takes
            // blendOptionNames[0]. For example, with green set to card 4, slot 2 holds 4 and
            // c1_mode gets blendOptionNames[4].
            tag = "tblend=c0_mode=" + blendOptionNames[blendModes[1]] + ":c1_mode=" + blendOptionNames[blendModes[2]] + ":c2_mode="
                    + blendOptionNames[blendModes[3]] + ":c3_mode=" + blendOptionNames[0];
        }
        // The input is split in two. One copy is blended and then overlaid at 0,0 on the untouched
        // copy only while t lies between the markers, so frames outside the range pass through
        // unchanged. Each label includes timestamp, which keeps it distinct from labels of editors
        // created at a different millisecond.
        tag = "split [split_main" + timestamp + "][split_blend" + timestamp + "]; [split_blend" + timestamp + "] " + tag + " [blended" + timestamp + "]; " +
                "[split_main" + timestamp + "][blended" + timestamp + "] overlay=enable='between(t," + startTime + "," + endTime + ")':x=0:y=0";
        // Without a listener, the rebuilt tag is only kept in the field.
        if (progressListener != null)
            progressListener.onDownloadStarted(tag, enabled, timestamp);
    }

    @Override
    public void onLayoutChanged(int orientation, int previewWidth, int previewHeight, float density) {
        super.onLayoutChanged(orientation, previewWidth, previewHeight, density);
        // After the base class handles the update, the stored orientation is replaced with the
        // reported one.
        screenOrientation = orientation;
    }

    /**
     * Stores the card position in slot 0 in all-channel mode, or in slot selectedChannel + 1
     * otherwise; for example, blue (channel 2) writes slot 3. It then marks the card and rebuilds
     * the graph at once, so each tap updates the output.
     */
    @Override
    public void onItemClick(CheckedImageAdapter.CardItem item, int pos, View view) {
        if (allMode)
            blendModes[0] = pos;
        else
            blendModes[selectedChannel + 1] = pos;
        optionAdapter.setSelectedPosition(pos);
        applyBlend();
    }

    /**
     * Moving either marker changes the overlay window, so the graph is rebuilt with the current
     * modes.
     */
    @Override
    public void onMarkersChanged() {
        applyBlend();
    }

    /**
     * Does nothing until the seekbar exists. It then attaches the marker, toggle and channel
     * listeners and highlights the stored card for the active slot.
     */
    @Override
    protected void onDataChanged() {
        if (seekBar != null) {
            isAnimating = true;
            seekBar.setOnMarkerChangeListener(this);
            lockToggle.setOnCheckedChangeListener(this);
            for (CheckedImageView channelButton : channelButtons)
                channelButton.setOnClickListener(this);
            if (allMode)
                optionAdapter.notifyItemClicked(blendModes[0]);
            else
                optionAdapter.notifyItemClicked(blendModes[selectedChannel + 1]);
        }
    }

    /**
     * The prefix label uses the same timestamp as the graph labels. It is set before
     * onMediaSelected receives the editor.
     */
    @Override
    public void onDone() {
        prefix = " [blendopt" + timestamp + "]; [blendopt" + timestamp + "] ";
        stateListener.onMediaSelected(this);
    }

    /**
     * Acts only when the new state differs from allMode, so a repeated callback with the same
     * value does nothing. Switching swaps the visible panel and highlights the card for the now
     * active slot. blendModes keeps its values, and the graph is not rebuilt here.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (allMode != b) {
            allMode = b;
            if (allMode) {
                blendEnableView.setVisibility(View.VISIBLE);
                blendAllLayout.setVisibility(View.GONE);
                optionAdapter.notifyItemClicked(blendModes[0]);
            } else {
                blendEnableView.setVisibility(View.GONE);
                blendAllLayout.setVisibility(View.VISIBLE);
                optionAdapter.notifyItemClicked(blendModes[selectedChannel + 1]);
            }
        }
    }

    /**
     * Unchecks the previously selected channel, checks the pressed one and highlights that
     * channel's stored card. Pressing the already selected button leaves it checked.
     */
    @Override
    public void onClick(View view) {
        switch (BasicDetails.getViewId(view)) {
            case R.id.optionRedCompo:
                if (selectedChannel != 0)
                    channelButtons[selectedChannel].setChecked(false);
                selectedChannel = 0;
                channelButtons[selectedChannel].setChecked(true);
                optionAdapter.setSelectedPosition(blendModes[selectedChannel + 1]);
                optionAdapter.notifyItemClicked(blendModes[selectedChannel + 1]);
                break;
            case R.id.optionGreenCompo:
                if (selectedChannel != 1)
                    channelButtons[selectedChannel].setChecked(false);
                selectedChannel = 1;
                channelButtons[selectedChannel].setChecked(true);
                optionAdapter.notifyItemClicked(blendModes[selectedChannel + 1]);
                break;
            case R.id.optionBlueCompo:
                if (selectedChannel != 2)
                    channelButtons[selectedChannel].setChecked(false);
                selectedChannel = 2;
                channelButtons[selectedChannel].setChecked(true);
                optionAdapter.notifyItemClicked(blendModes[selectedChannel + 1]);
                break;
        }
    }
}
