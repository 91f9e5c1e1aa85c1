/*
 * Offers a list of colour effects for a video and turns the chosen effect and the seekbar's time
 * range into a filter string stored in tag. Picking an item copies that item's filter prefix and
 * options into the panel, and each marker move rebuilds the string through applyFilter. The
 * remove-colour effect opens a popup of red, green and blue toggles whose state lives in
 * visibleFlags and is turned into lutrgb options. onDone sets the stream label prefix and hands
 * the panel to the state listener.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.CheckedImageAdapter;
import com.ixmetor.androidstudio.adapters.CheckedImageAdapter.OnItemClickListener;
import com.ixmetor.androidstudio.adapters.CheckedImageAdapter.StyledCardItem;
import com.ixmetor.androidstudio.customviews.CheckedImageView;
import com.ixmetor.androidstudio.customviews.LinearRecyclerView;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.popup.AnchoredPopup;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;

/*******************************************************************************
 * A panel class to facilitate applying colorize effects to input videos
 ******************************************************************************/
public class ColorEffectPanel extends BaseMediaEditor<VideoRangeSeekbar>
        implements OnItemClickListener<StyledCardItem>, VideoRangeSeekbar.MarkerChangeListener {

    /**
     * The adapter holds the effect cards in the order they are added, so position 0 is the cartoon
     * entry.
     */
    private CheckedImageAdapter<StyledCardItem> effectAdapter;
    /**
     * Filter name and arguments of the current effect; applyFilter joins them, and the prefix
     * "null" marks a remove-colour choice with no channel checked.
     */
    private String filterPrefix = "", filterOptions = "";

    /*******************************************************************************
     * Parametrized constructor containing controls needed for colorize effects
     ******************************************************************************/
    public ColorEffectPanel(Activity activity, ViewGroup seekarea, ViewGroup panel, int orientation) {
        // Sets the inherited activity field and builds the inflater from it in one expression.
        inflater = LayoutInflater.from(this.activity = activity);
        // effectType holds the selected effect type, and applyFilter uses it to choose how the
        // filter text is shaped.
        effectType = EffectType.COLOROPTIONS;
        blendMode = SelectionType.VIDEO;
        // The creation time is added to every stream label this panel emits, so two panels made in
        // different milliseconds get distinct labels.
        timestamp = System.currentTimeMillis();
        screenOrientation = orientation;

        //Preparing seekbar view...
        leftView = inflater.inflate(R.layout.double_seekbar, seekarea, false);
        //Preparing effect list view
        centerView = inflater.inflate(R.layout.color_opt_layout, panel, false);
        // The root of double_seekbar must be a VideoRangeSeekbar, or this cast throws.
        seekBar = (VideoRangeSeekbar) leftView;
        // Each marker move then reaches onMarkersChanged and rebuilds the filter for the new
        // range.
        seekBar.setOnMarkerChangeListener(this);

        //Adding all available effects to the Adapter
        effectAdapter = new CheckedImageAdapter<>(activity, this);
        // Each card carries icon, label, effect kind, filter prefix and filter options;
        // applyFilter writes prefix directly before options.
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_cartoon_144dp, R.string.opCartoon, EffectType.CARTOON,
                "edgedetect=", "mode=colormix:high=0"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_colornegate_144dp, R.string.opColorNegate, EffectType.COLOR_NEGATE,
                "curves=", "preset=color_negative"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_edgedetect_144dp, R.string.opEdgeDetect, EffectType.EDGEDETECT,
                "edgedetect=", "high=0"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_edge_neon_144dp, R.string.opEdgeNeon, EffectType.EDGE_NEON, "convolution=",
                "'5 -2 -1 -2 5 -3 -1 -3 2:5 -2 -1 -2 5 -3 -1 -3 2:5 -2 -1 -2 5 -3 -1 -3 2:5 -2 -1 -2 5 -3 -1 -3 2:5:5:5:1:0:128:128:128'"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_embosseffect_144dp, R.string.blEmboss, EffectType.EMBOSS,
                "convolution=", "'-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2:-2 -1 0 -1 1 1 0 1 2'"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_greyscale_144dp, R.string.opGreyScale, EffectType.GREYSCALE,
                "lutyuv=", "u=128:v=128"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_lumaburn_144dp, R.string.opLumaBurn, EffectType.LUMA_BURN,
                "lutyuv=", "y=2*val"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_lumanegate_144dp, R.string.opLumaNegate, EffectType.LUMA_NEGATE,
                "lutyuv=", "y=negval"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_negate_144dp, R.string.opNegate, EffectType.NEGATE,
                "negate=", "1"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_posterize_144dp, R.string.opPosterize, EffectType.POSTERIZE,
                "elbg=", "codebook_length=4"));
        // Options stay empty here because rebuildFilterString fills them from the channel toggles.
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_remcolor_144dp, R.string.opRemoveColor, EffectType.REMOVECOLOR,
                "lutrgb=", ""));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_sepia_144dp, R.string.opSepia, EffectType.SEPIA,
                "colorchannelmixer=", "'.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131'"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_swapuv_144dp, R.string.opSwapUV, EffectType.SWAPUV,
                "swapuv=", ""));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_technicolor_144dp, R.string.opTechniColor, EffectType.TECHNICOLOR,
                "lutyuv=", "u=(val-maxval/2)*2+maxval/2:v=(val-maxval/2)*2+maxval/2"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_vintage_144dp, R.string.opVintage, EffectType.VINTAGE,
                "curves=", "preset=vintage"));
        effectAdapter.addItem(new StyledCardItem(R.drawable.ic_xross_144dp, R.string.opXross, EffectType.XROSS,
                "curves=", "preset=cross_process"));
        ((LinearRecyclerView) centerView.findViewById(R.id.itemList)).setAdapter(effectAdapter);
    }

    /*******************************************************************************
     * A synthesis function to check which color channels are removed and rebuild
     * the final filter string for the currently selected effect.
     ******************************************************************************/
    private void rebuildFilterString() {
        // Starts from empty so a channel unchecked since the last call is dropped.
        filterOptions = "";
        if (visibleFlags[0]) filterOptions += "r=0:";
        if (visibleFlags[1]) filterOptions += "g=0:";
        if (visibleFlags[2]) filterOptions += "b=0:";
        // Cuts the trailing colon; with red and blue checked, "r=0:b=0:" becomes "r=0:b=0".
        filterOptions = (filterOptions.equals("") ? filterOptions : filterOptions.substring(0, filterOptions.length() - 1));
        // With no channel checked, the prefix becomes "null" and applyFilter emits just "null"
        // with no time window.
        if (!visibleFlags[0] && !visibleFlags[1] && !visibleFlags[2]) filterPrefix = "null";
        else filterPrefix = "lutrgb=";
        applyFilter();
    }

    /*******************************************************************************
     * click listener to toggle the removal of a particular color channel
     ******************************************************************************/
    private View.OnClickListener channelToggleListener = new View.OnClickListener() {
        // Shared by all three popup toggles; the view id chooses which flag changes.
        @Override
        public void onClick(View v) {
            CheckedImageView img = (CheckedImageView) v;
            // Toggles before reading isChecked, so the flag gets the new state.
            img.toggle();
            switch (BasicDetails.getViewId(v)) {
                case R.id.removeRed:
                    visibleFlags[0] = img.isChecked();
                    break;
                case R.id.removeGreen:
                    visibleFlags[1] = img.isChecked();
                    break;
                case R.id.removeBlue:
                    visibleFlags[2] = img.isChecked();
                    break;
            }
            // Rebuilds on every click, including clicks from an id that matches no case, which
            // keep the flags as they were.
            rebuildFilterString();
        }
    };

    /*******************************************************************************
     * method to display popup window containing remove color checkbox
     ******************************************************************************/
    private void showChannelPopup(View v) {
        // A new popup is built on each call, so the check marks are restored from visibleFlags
        // below.
        AnchoredPopup channelPopup = new AnchoredPopup(v, R.layout.remove_color_pop_layout);
        // Order is red, green, blue to match indices 0 to 2 of visibleFlags.
        CheckedImageView[] textViews = {(CheckedImageView) channelPopup.findView(R.id.removeRed),
                (CheckedImageView) channelPopup.findView(R.id.removeGreen), (CheckedImageView) channelPopup.findView(R.id.removeBlue)};
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setChecked(visibleFlags[i]);
            textViews[i].setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
            textViews[i].setOnClickListener(channelToggleListener);
        }
        channelPopup.show();
    }

    /*******************************************************************************
     * method to build the filter string with correct syntax for applying effect to
     * media area specified by current seekbar thumbs
     ******************************************************************************/
    private void applyFilter() {
        // Divides the seekbar value by one million; a start of 2500000 becomes 2.5.
        float startTime = ((float) seekBar.getStartTime()) / 1E06F;
        float endTime = ((float) seekBar.getEndTime()) / 1E06F;
        // These six effects run on a split copy overlaid on the main stream at 0,0 only while t is
        // between start and end; all others put the time window in the filter's own enable option.
        if (EffectType.EDGE_NEON.equals(effectType) || EffectType.EMBOSS.equals(effectType)
                || EffectType.NEGATE.equals(effectType) || EffectType.POSTERIZE.equals(effectType)
                || EffectType.SEPIA.equals(effectType) || EffectType.EDGEDETECT.equals(effectType))
            tag = "split [split_main" + timestamp + "][split_colopt" + timestamp + "]; [split_colopt" +
                    timestamp + "] " + filterPrefix + filterOptions + " [colopted" +
                    timestamp + "]; [split_main" + timestamp + "][colopted" + timestamp + "] overlay=enable="
                    + "'between(t," + startTime + "," + endTime + ")':x=0:y=0";
        else
            tag = filterPrefix.equals("null") ? filterPrefix : filterPrefix
                    + "enable='between(t," + startTime + "," + endTime + ")':" + filterOptions;
        // Skipped when no listener is set, but tag is still stored for onDone.
        if (progressListener != null) progressListener.onDownloadStarted(tag, enabled, timestamp);
    }

    /*******************************************************************************
     * Callbacks for effect selection, marker changes and panel lifecycle
     ******************************************************************************/
    @Override
    public void onItemClick(StyledCardItem item, int position, View v) {
        // Copies the card's parts so later marker moves rebuild the same effect without the card.
        effectType = item.kind;
        filterPrefix = item.filterPrefix;
        filterOptions = item.filterOptions;
        // For remove colour, the empty card options are replaced by the ones the current channel
        // flags give, so an earlier channel choice is kept.
        if (EffectType.REMOVECOLOR.equals(effectType)) {
            showChannelPopup(v);
            rebuildFilterString();
        }
        effectAdapter.setSelectedPosition(position);
        // Runs for every effect; for remove colour, applyFilter has already run inside
        // rebuildFilterString.
        applyFilter();
    }

    @Override
    public void onMarkersChanged() {
        // Keeps the effect and only recomputes the time window.
        applyFilter();
    }

    @Override
    protected void onDataChanged() {
        // Acts only once the seekbar exists, then asks the adapter to treat position 0, the
        // cartoon card, as clicked.
        if (seekBar != null) {
            isAnimating = true;
            effectAdapter.notifyItemClicked(0);
        }
    }

    @Override
    public void onDone() {
        // Label written before the filter when this panel's output is chained; it uses the same
        // timestamp suffix as the split labels.
        prefix = " [clopt" + timestamp + "]; [clopt" + timestamp + "] ";
        // Hands this panel, with its current tag and prefix, to the state listener.
        stateListener.onMediaSelected(this);
    }
}
