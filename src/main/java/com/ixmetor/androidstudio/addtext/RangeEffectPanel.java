/*
 * Builds one time-limited video effect for an FFmpeg filter graph and reports it as the user
 * changes it. The user picks an effect card from effectAdapter, adjusts it in an anchored popup,
 * and moves the range seek bar's markers. onItemClick copies the card's filter parts into the
 * shared fields, popup listeners change them further, and every path ends in updateFilter.
 * updateFilter rebuilds tag from filterPrefix, filterChain, the effect settings and the marker
 * times. onDataChanged must run first: it registers the marker listener and selects the first
 * card, which builds the initial tag.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.CheckedImageAdapter;
import com.ixmetor.androidstudio.adapters.CheckedImageAdapter.OnItemClickListener;
import com.ixmetor.androidstudio.adapters.CheckedImageAdapter.StyledCardItem;
import com.ixmetor.androidstudio.customviews.LinearRecyclerView;
import com.ixmetor.androidstudio.customviews.VideoRangeSeekbar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.popup.AnchoredPopup;

/**
 * Panel of effects limited to the seek bar's start and end markers. Each change rebuilds an FFmpeg
 * filter string in tag and sends it to progressListener with timestamp and aspectRatio.
 */
public class RangeEffectPanel extends BaseMediaEditor<VideoRangeSeekbar> implements OnItemClickListener<StyledCardItem>, VideoRangeSeekbar.MarkerChangeListener
{
	/**
	 * All three are whole numbers of seconds, except oscillateAngle, which is in degrees. They
	 * keep their values across popups, so a reopened picker starts at the last choice.
	 */
	private int cycleDuration = 3, oscillateAngle = 30, oscillateDuration = 3;
	private CheckedImageAdapter<StyledCardItem> effectAdapter;
	/**
	 * filterPrefix holds the chosen item's filter name (e.g. "hue=", "crop=") and filterChain its
	 * arguments; updateFilter joins them.
	 */
	private String filterPrefix = "", filterChain = "";
	/**
	 * Set from the chosen card's variant. Only OSCILLATE takes the padded, rotating branch in
	 * updateFilter. Every other size-changer mode uses the half-scale crop branch.
	 */
	private EffectType.SizeMode sizeMode = EffectType.SizeMode.NONE;
	/**
	 * Recomputed on each fade rebuild from the marker positions. onDone reads them to refuse a
	 * fade that has neither part.
	 */
	private boolean fadeIn = false, fadeOut = false;

	/**
	 * Index 0 is the mirror type, 1 holds the horizontal side options and 2 the vertical ones. The
	 * array is only filled by showMirrorPopup, and mirrorListener indexes into it.
	 */
	private RadioGroup mirrorGroups[];

	/**
	 * The seek bar becomes leftView and the effect list lives in centerView. Both are inflated
	 * with their parents but not attached to them, so the caller must add them.
	 */
	public RangeEffectPanel(Activity activity, ViewGroup seekArea, final ViewGroup panel, int orientation)
	{
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		effectType = EffectType.EFFECTS;
		blendMode = SelectionType.VIDEO;
		timestamp = System.currentTimeMillis();
		screenOrientation = orientation;

		this.leftView = inflater.inflate(R.layout.double_seekbar, seekArea, false);

		centerView = inflater.inflate(R.layout.color_opt_layout, panel, false);

		seekBar = (VideoRangeSeekbar) this.leftView;

		effectAdapter = new CheckedImageAdapter<>(activity, this);

		// Item order matters: onDone treats position 2 as the fade item, and onDataChanged selects
		// position 0.
		effectAdapter.addItem(new StyledCardItem(R.drawable.ic_colordicso_144dp, R.string.opColorDance, EffectType.COLOR_DANCE, "hue=", ""));
		// Crops a half-size window whose x and y swing with sin(t*10) and sin(t*13). It follows
		// playback time, whereas the tremble card follows frame number n.
		effectAdapter.addItem(new StyledCardItem(R.drawable.ic_erratic_144dp, R.string.opErratic, EffectType.SIZE_CHANGER, "crop=", "in_w/2:in_h/2:(in_w-out_w)/2+((in_w-out_w)/2)*sin(t*10):(in_h-out_h)/2 +((in_h-out_h)/2)*sin(t*13)", EffectType.SizeMode.ERRATIC));
		effectAdapter.addItem(new StyledCardItem(R.drawable.ic_fade_144dp, R.string.eoFade, EffectType.FADE, "", ""));
		effectAdapter.addItem(new StyledCardItem(R.drawable.ic_mirror_144dp, R.string.eoMirror, EffectType.MIRROR, "null", ""));
		// The empty chain is filled in by updateFilter from oscillateAngle and oscillateDuration.
		effectAdapter.addItem(new StyledCardItem(R.drawable.ic_oscillate_144dp, R.string.opOscillate, EffectType.SIZE_CHANGER, "rotate=", "", EffectType.SizeMode.OSCILLATE));
		effectAdapter.addItem(new StyledCardItem(R.drawable.ic_tremble_144dp, R.string.opTremble, EffectType.SIZE_CHANGER, "crop=", "in_w/2:in_h/2:(in_w-out_w)/2+((in_w-out_w)/2)*sin(n/10):(in_h-out_h)/2 +((in_h-out_h)/2)*sin(n/7)", EffectType.SizeMode.TREMBLE));
		effectAdapter.addItem(new StyledCardItem(R.drawable.ic_vignette_144dp, R.string.opVignette, EffectType.VIGNETTE, "vignette=", ""));

		// The list shows the cards added above, in the same order as their positions.
		LinearRecyclerView effectList = (LinearRecyclerView) centerView.findViewById(R.id.itemList);
		effectList.setAdapter(effectAdapter);
	}

	/**
	 * Example: vignetteBackward and vignetteFlicker set, vignetteAspect clear gives
	 * "a=PI/4+random(1)*PI/50:mode=backward:eval=frame". eval=frame re-draws the random angle on
	 * every frame.
	 */
	private void buildVignetteFilter()
	{
		String more = "";

		if(vignetteBackward)
			more += ":mode=backward";

		String option = "";
		if(vignetteFlicker)
		{
			more += ":eval=frame";
			option = "a=PI/4+random(1)*PI/50";
		}
		else
			option += "a=PI/4";

		// The vignette's aspect option is taken from mediaData.sarValue.
		if(vignetteAspect)
			more += ":aspect=" + mediaData.sarValue;

		filterChain = option + more;

		updateFilter();
	}

	/**
	 * Two boxes are inverted: a checked circle clears vignetteAspect and a checked forward clears
	 * vignetteBackward. showVignettePopup must apply the same inversion.
	 */
	private CompoundButton.OnCheckedChangeListener vignetteListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			switch(BasicDetails.getViewId(buttonView))
			{
				case R.id.vigFlicker:
					vignetteFlicker = isChecked;
					break;

				case R.id.vigModeForward:
					vignetteBackward = !isChecked;
					break;

				case R.id.vigShapecircle:
					vignetteAspect = !isChecked;
					break;
			}

			buildVignetteFilter();
		}
	};

	private void showOscillatePopup(View v)
	{
		AnchoredPopup oscillatePopup = new AnchoredPopup(v, R.layout.oscillate_pop_layout);

		// Limits the swing angle to 1 through 179 degrees.
		NumberPicker npAngle = (NumberPicker) oscillatePopup.findView(R.id.oscAngle);
		npAngle.setMinValue(1);
		npAngle.setMaxValue(179);
		npAngle.setValue(oscillateAngle);
		npAngle.setOnValueChangedListener(pickerListener);

		NumberPicker npDur = (NumberPicker) oscillatePopup.findView(R.id.oscDur);
		npDur.setMinValue(1);
		// Duration is in microseconds, so the maximum is the clip's whole seconds, truncated. For
		// example, 12.5 s allows up to 12.
		npDur.setMaxValue((int) (mediaData.duration / 1000000d));
		npDur.setValue(oscillateDuration);
		npDur.setOnValueChangedListener(pickerListener);

		oscillatePopup.show();
	}

	private RadioGroup.OnCheckedChangeListener mirrorListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch(BasicDetails.getViewId(group))
			{
				case R.id.mirrorHoriOpt:
					if(checkedId == R.id.mirHoriRght)
						applyMirror(true, true);
					else
						applyMirror(true, false);
					break;

				// Switching the type shows only the matching option group and reapplies the mirror
				// using that group's current choice. If no button is checked,
				// getCheckedRadioButtonId returns -1, so flipInFirst is false.
				case R.id.mirrorType:
					if(checkedId == R.id.mirrorHori)
					{
						mirrorGroups[1].setVisibility(View.VISIBLE);
						mirrorGroups[2].setVisibility(View.GONE);
						applyMirror(true, mirrorGroups[1].getCheckedRadioButtonId() == R.id.mirHoriRght);
					}
					else
					{
						mirrorGroups[1].setVisibility(View.GONE);
						mirrorGroups[2].setVisibility(View.VISIBLE);
						applyMirror(false, mirrorGroups[2].getCheckedRadioButtonId() == R.id.mirVertiBot);
					}
					break;

				case R.id.mirrorVertiOpt:
					if(checkedId == R.id.mirVertiBot)
						applyMirror(false, true);
					else
						applyMirror(false, false);
					break;
			}
		}
	};
	private NumberPicker.OnValueChangeListener pickerListener = new NumberPicker.OnValueChangeListener()
	{
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal)
		{
			switch(BasicDetails.getViewId(picker))
			{
				// Hue turns one full circle every cycleDuration seconds, while saturation swings
				// between 0 and 2. For example, 3 gives "H=2*PI*t/3:s=sin(2*PI*t/3)+1".
				case R.id.durNP:
					cycleDuration = newVal;
					filterChain = "H=2*PI*t/" + cycleDuration + ":s=sin(2*PI*t/" + cycleDuration + ")+1";
					break;

				// Oscillate values are only stored here; updateFilter turns them into filterChain.
				case R.id.oscAngle:
					oscillateAngle = newVal;
					break;

				case R.id.oscDur:
					oscillateDuration = newVal;
					break;
			}

			updateFilter();
		}
	};

	// Crops half of the frame and stacks it beside its flipped copy
	private void applyMirror(boolean isHorizontal, boolean flipInFirst)
	{
		// True when the source's portrait flag differs from the requested direction. For a
		// landscape clip mirrored horizontally, it is true: the crop keeps a half-width strip and
		// the pieces are joined with hstack. Otherwise a half-height strip is joined with vstack.
		boolean portAngle = mediaData.portrait != isHorizontal;

		// Stream labels end in timestamp so that each panel instance gets its own label names in
		// the combined graph.
		String mirror = "crop=w=" + (portAngle ? "iw/2" : "iw") + ":h=" + (portAngle ? "ih" : "ih/2") + ":x=" + (portAngle ? (flipInFirst ? "0" : ("iw/2")) : 0) + ":y=" + (portAngle ? "0" : (flipInFirst ? "0" : "ih/2")) + ", split [sp1" + timestamp + "][sp2" + timestamp + "]; ";

		// With flipInFirst, the crop keeps the first half (x=0 or y=0) and places its flipped copy
		// second. For example, a landscape horizontal mirror keeps the left half and shows it
		// mirrored on the right.
		if(portAngle)
			if(flipInFirst)
				filterChain = mirror + "[sp2" + timestamp + "] hflip [right" + timestamp + "]; [sp1" + timestamp + "][right" + timestamp + "] hstack";
			else
				filterChain = mirror + "[sp1" + timestamp + "] hflip [left" + timestamp + "]; [left" + timestamp + "][sp2" + timestamp + "] hstack";
		else if(flipInFirst)
			filterChain = mirror + "[sp2" + timestamp + "] vflip [bot" + timestamp + "]; [sp1" + timestamp + "][bot" + timestamp + "] vstack";
		else
			filterChain = mirror + "[sp1" + timestamp + "] vflip [top" + timestamp + "]; [top" + timestamp + "][sp2" + timestamp + "] vstack";

		updateFilter();
	}

	private void updateFilter()
	{
		// Marker times arrive in microseconds and are converted to seconds for between(t,st,en).
		float st = (float) (seekBar.getStartTime() / 1000000d), en = (float) (seekBar.getEndTime() / 1000000d);

		// Only size-changing effects report a new aspect ratio; 0 is sent for all others.
		aspectRatio = 0;

		if(EffectType.SIZE_CHANGER.equals(effectType))
		{
			if(EffectType.SizeMode.OSCILLATE.equals(sizeMode))
			{
				// Output size must hold the frame at its widest swing; past these angles the diagonal is the bound
				double angleOfZeroOsci = Math.atan2(mediaData.vHeight, mediaData.vWidth), angleOfZeroOsciAngle = Math.atan2(mediaData.vWidth, mediaData.vHeight);

				int ow;
				// Example for 1920x1080: atan2(1080,1920) is about 29.4°, so the default 30° uses
				// the diagonal, 2202, for the width. The height limit is about 60.6°, so oh =
				// 1920*sin30 + 1080*cos30, which is 1895.
				if(oscillateAngle > Math.toDegrees(angleOfZeroOsci))
					ow = (int) (Math.abs(Math.hypot(mediaData.vHeight, mediaData.vWidth)));
				else
					ow = (int) (Math.abs(mediaData.vWidth * Math.cos(Math.toRadians(oscillateAngle))) + Math.abs(mediaData.vHeight * Math.sin(Math.toRadians(oscillateAngle))));

				int oh;
				if(oscillateAngle > Math.toDegrees(angleOfZeroOsciAngle))
					oh = (int) (Math.abs(Math.hypot(mediaData.vHeight, mediaData.vWidth)));
				else
					oh = (int) (Math.abs(mediaData.vWidth * Math.sin(Math.toRadians(oscillateAngle))) + Math.abs(mediaData.vHeight * Math.cos(Math.toRadians(oscillateAngle))));

				// aspectRatio is height/width for portrait and width/height otherwise, taken from the
				// enlarged size.
				outputWidth = ow;
				outputHeight = oh;
				if(mediaData.portrait)
					aspectRatio = (outputHeight * 1f / outputWidth);
				else
					aspectRatio = (outputWidth * 1f / outputHeight);

				// The rotation angle is oscillateAngle*sin(2*PI*t/oscillateDuration) in radians,
				// swinging between plus and minus the chosen angle once per oscillateDuration
				// seconds.
				filterChain = oscillateAngle + "*PI/180*sin(2*PI/" + oscillateDuration + "*t):ow=" + outputWidth + ":oh=" + outputHeight;
				// The main copy is padded to ow by oh and centred. The rotated copy is overlaid at
				// 0,0 only while t lies between the markers.
				tag = "split [split_main" + timestamp + "][split_colopt" + timestamp + "]; [split_main" + timestamp + "] pad=" + outputWidth + ":" + outputHeight + ":(ow-iw)/2:(oh-ih)/2 [paded" + timestamp + "]; [split_colopt" + timestamp + "] " + filterPrefix + filterChain + " [colopted" + timestamp + "]; [paded" + timestamp + "][colopted" + timestamp + "] overlay=enable='between(t," + st + "," + en + ")':x=0:y=0";
			}
			else
			{
				// The crop expressions give in_w/2 by in_h/2 frames, so the main copy is scaled to
				// the same half size for the overlay to cover it exactly.
				outputWidth = mediaData.vWidth / 2;
				outputHeight = mediaData.vHeight / 2;

				if(mediaData.portrait)
					aspectRatio = outputHeight * 1f / outputWidth;
				else
					aspectRatio = outputWidth * 1f / outputHeight;

				tag = "split [split_main" + timestamp + "][split_colopt" + timestamp + "]; [split_main" + timestamp + "] scale=w=iw/2:h=ih/2 [scaled" + timestamp + "]; [split_colopt" + timestamp + "] " + filterPrefix + filterChain + " [colopted" + timestamp + "]; [scaled" + timestamp + "][colopted" + timestamp + "] overlay=enable='between(t," + st + "," + en + ")':x=0:y=0";
			}
		}
		else if(EffectType.FADE.equals(effectType))
		{
			// Example: 10 s clip, markers at 2 and 7 give "fade=in:st=0:d=2.0,
			// fade=out:st=7.0:d=3.0". Markers at both ends leave "null", which onDone refuses.
			fadeIn = fadeOut = false;

			// Needed in seconds, to test whether the end marker sits before the clip's end.
			float totalDur = (float) (mediaData.duration / 1000000d);

			if(st > 0)
				fadeIn = true;
			if(en < totalDur)
				fadeOut = true;

			tag = "null";
			if(fadeIn || fadeOut)
			{
				tag = "";

				if(fadeIn)
					tag += "fade=in:st=0:d=" + st;

				if(fadeOut)
				{
					// The fade-out runs from the end marker to the clip's end.
					float dur = totalDur - en;
					if(fadeIn)
						tag += ", ";

					tag += "fade=out:st=" + en + ":d=" + dur;
				}
			}
		}
		else if(EffectType.MIRROR.equals(effectType))
		{
			// Empty only before applyMirror has set a chain; filterPrefix ("null") then passes frames
			// through.
			if(filterChain.equals(""))
				tag = filterPrefix;
			else
				tag = "split [split_main" + timestamp + "][split_colopt" + timestamp + "]; [split_colopt" + timestamp + "] " + filterChain + " [colopted" + timestamp + "]; [split_main" + timestamp + "][colopted" + timestamp + "] overlay=enable='between(t," + st + "," + en + ")':x=0:y=0";
		}
		else
			tag = filterPrefix + "enable='between(t," + st + "," + en + ")':" + filterChain;

		// The callback receives the rebuilt tag along with enabled, timestamp and aspectRatio.
		if(progressListener != null)
			progressListener.onDownloadProgress(tag, enabled, timestamp, aspectRatio);
	}

	private void showCycleDurPopup(View v)
	{
		AnchoredPopup cycleDurPopup = new AnchoredPopup(v, R.layout.cycle_dur_pop_layout);

		NumberPicker np = (NumberPicker) cycleDurPopup.findView(R.id.durNP);
		np.setMinValue(1);
		// Same whole-second limit as the oscillate duration picker.
		np.setMaxValue((int) (mediaData.duration / 1000000d));
		np.setValue(cycleDuration);
		np.setOnValueChangedListener(pickerListener);

		cycleDurPopup.show();
	}

	private void showVignettePopup(View v)
	{
		AnchoredPopup vignettePopup = new AnchoredPopup(v, R.layout.vignette_pop_layout);

		CheckBox checks[] = {(CheckBox) vignettePopup.findView(R.id.vigShapecircle),
							 (CheckBox) vignettePopup.findView(R.id.vigModeForward),
							 (CheckBox) vignettePopup.findView(R.id.vigFlicker)};

		// The inverted boxes are set before the listener is attached, so loading the popup's
		// initial state triggers no rebuild.
		checks[0].setChecked(!vignetteAspect);
		checks[1].setChecked(!vignetteBackward);
		checks[2].setChecked(vignetteFlicker);

		for(CheckBox check : checks)
			check.setOnCheckedChangeListener(vignetteListener);

		vignettePopup.show();
	}

	private void showMirrorPopup(View v)
	{
		AnchoredPopup mirrorPopup = new AnchoredPopup(v, R.layout.mirror_popup_layout);

		// A fresh array is made for each popup, so mirrorListener always works on the groups that
		// are showing.
		mirrorGroups = new RadioGroup[3];
		mirrorGroups[0] = (RadioGroup) mirrorPopup.findView(R.id.mirrorType);
		mirrorGroups[1] = (RadioGroup) mirrorPopup.findView(R.id.mirrorHoriOpt);
		mirrorGroups[2] = (RadioGroup) mirrorPopup.findView(R.id.mirrorVertiOpt);

		for(RadioGroup opt : mirrorGroups)
			opt.setOnCheckedChangeListener(mirrorListener);

		mirrorPopup.show();
	}

	@Override
	public void onItemClick(StyledCardItem data, int pos, View view)
	{
		// Starts from the card's own filter parts. Vignette, color dance and mirror then replace
		// filterChain with their current settings.
		effectType = data.kind;
		filterPrefix = data.filterPrefix;
		filterChain = data.filterOptions;
		sizeMode = data.variant;

		if(EffectType.VIGNETTE.equals(effectType))
		{
			showVignettePopup(view);
			// Builds the vignette from the flags as they stand, since opening the popup changes
			// none of them.
			buildVignetteFilter();
		}
		else if(EffectType.COLOR_DANCE.equals(effectType))
		{
			filterChain = "H=2*PI*t/" + cycleDuration + ":s=sin(2*PI*t/" + cycleDuration + ")+1";
			// The popup needs an anchor view; without one, the chain is still set from the current
			// cycleDuration.
			if(view != null)
				showCycleDurPopup(view);
		}
		else if(EffectType.SIZE_CHANGER.equals(effectType) && EffectType.SizeMode.OSCILLATE.equals(sizeMode))
			showOscillatePopup(view);
		else if(EffectType.MIRROR.equals(effectType))
		{
			showMirrorPopup(view);
			// Before any radio choice, the mirror defaults to horizontal with the first half kept.
			applyMirror(true, true);
		}

		effectAdapter.setSelectedPosition(pos);

		// Runs for every card. For vignette and mirror it repeats the rebuild already done above.
		updateFilter();
	}

	@Override
	public void onMarkersChanged()
	{
		// Moving either marker changes the between(t,...) times or the fade lengths, so the tag is
		// rebuilt.
		updateFilter();
	}

	@Override
	protected void onDataChanged()
	{
		if(seekBar != null)
		{
			isAnimating = true;

			seekBar.setOnMarkerChangeListener(this);
			// Selecting card 0 runs onItemClick, which sets up color dance and sends the first
			// tag.
			effectAdapter.notifyItemClicked(0);
		}
	}

	@Override
	public void onDone()
	{
		// Position 2 is the fade card. It can only be confirmed when the markers leave room for a
		// fade-in or a fade-out.
		if(effectAdapter.getSelectedPosition() == 2)
		{
			if(!(fadeIn || fadeOut))
				Toast.makeText(activity, R.string.selAtleatFadeinOrFadeout, Toast.LENGTH_SHORT).show();
			else
			{
				// The label ties this panel's output into the next part of the graph.
				prefix = " [moeff" + timestamp + "]; [moeff" + timestamp + "] ";
				stateListener.onMediaSelected(this);
			}
		}
		else
		{
			prefix = " [moeff" + timestamp + "]; [moeff" + timestamp + "] ";
			stateListener.onMediaSelected(this);
		}
	}
}
