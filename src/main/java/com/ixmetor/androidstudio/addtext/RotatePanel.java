/*
 * Rotates and flips the whole video and reports the result as an FFmpeg rotate filter. Button
 * clicks and slider moves update the rotation and flip fields, then updateRotation rebuilds tag,
 * the output size and aspectRatio and sends them to progressListener. onDataChanged attaches the
 * listeners, and onDone rebuilds once more before handing the panel to stateListener. onPause and
 * the reset button clear the state.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.RotatorNewSlider;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;

public class RotatePanel extends BaseMediaEditor implements View.OnClickListener, RotatorNewSlider.OnRotatorSliderTouchListener
{
	private ToggleButton flipVerticalButton, flipHorizontalButton;

	private ImageButton resetButton, ninetyDegreeButton;
	private RotatorNewSlider rotatorSlider;
	/**
	 * rotation grows by 90 with each press of the ninety-degree button; sliderAngle holds the
	 * slider's latest angle. Both are in degrees and are added together.
	 */
	private float rotation = 0, sliderAngle = 0;
	private boolean flipHorizontal = false, flipVertical = false;

	public RotatePanel(Activity activity, ViewGroup rotateView, int orientation)
	{
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		effectType = EffectType.ROTATE_VIDEO;
		blendMode = SelectionType.VIDEO;
		timestamp = System.currentTimeMillis();
		screenOrientation = orientation;

		// The seek bar sits inside the rotate layout rather than being the whole layout.
		leftView = inflater.inflate(R.layout.rotate_video_layout, rotateView, false);

		flipVerticalButton = (ToggleButton) leftView.findViewById(R.id.optionFlipVertical);
		resetButton = (ImageButton) leftView.findViewById(R.id.angleReset);
		rotatorSlider = (RotatorNewSlider) leftView.findViewById(R.id.rotateSlider);
		ninetyDegreeButton = (ImageButton) leftView.findViewById(R.id.angleRoateNine);
		flipHorizontalButton = (ToggleButton) leftView.findViewById(R.id.optionFlipHoriZontal);
		seekBar = (VideoSeekBar) leftView.findViewById(R.id.video_seekbar);
	}

	private void updateRotation()
	{
		// The remainder keeps the sign of the sum, so negative angles stay negative. Example:
		// rotation 360 plus slider 10 gives 10.
		float angle = (rotation + sliderAngle) % 360;

		// Bounding box of the rotated frame
		int ow = (int) (Math.abs(mediaData.vWidth * Math.cos(Math.toRadians(angle))) + Math.abs(mediaData.vHeight * Math.sin(Math.toRadians(angle))));
		int oh = (int) (Math.abs(mediaData.vWidth * Math.sin(Math.toRadians(angle))) + Math.abs(mediaData.vHeight * Math.cos(Math.toRadians(angle))));

		outputWidth = ow;
		outputHeight = oh;

		if(mediaData.portrait)
			aspectRatio = (oh * 1f / ow);
		else
			aspectRatio = (ow * 1f / oh);

		tag = "";

		if(flipHorizontal)
		{
			// When portAngle is 1 or 3, the axes are swapped, so the horizontal toggle emits vflip
			// and the vertical toggle emits hflip.
			if(mediaData.portAngle == 1 || mediaData.portAngle == 3)
				tag += "vflip, ";
			else
				tag += "hflip, ";
		}
		if(flipVertical)
		{
			if(mediaData.portAngle == 1 || mediaData.portAngle == 3)
				tag += "hflip, ";
			else
				tag += "vflip, ";
		}

		// Flips come before the rotation, for example "hflip, rotate=90.0*PI/180:ow=1080:oh=1920".
		tag += "rotate=" + angle + "*PI/180:ow=" + ow + ":oh=" + oh;

		if(progressListener != null)
			progressListener.onDownloadProgress(tag, enabled, timestamp, aspectRatio);
	}

	@Override
	public void onPressed()
	{
	}

	@Override
	public void onProgressChanged(int angle)
	{
		sliderAngle = angle;
		updateRotation();
	}

	@Override
	public void onReleased()
	{
	}

	@Override
	protected void onDataChanged()
	{
		// Listeners are attached only here, after media data is set, because every handler path
		// reaches updateRotation, which reads mediaData.
		flipVerticalButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		ninetyDegreeButton.setOnClickListener(this);
		flipHorizontalButton.setOnClickListener(this);

		rotatorSlider.setOnRotatorSliderTouchListener(this);

		flipVerticalButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
		resetButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
		ninetyDegreeButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
		flipHorizontalButton.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
	}

	@Override
	public void onDone()
	{
		// Rebuilds first, so the tag reflects the current state even if no control was touched.
		updateRotation();

		prefix = " [rotot" + timestamp + "]; [rotot" + timestamp + "] ";

		stateListener.onMediaSelected(this);
	}

	@Override
	public void onPause()
	{
		// Clears the controls and state without sending a new tag; the next change or onDone
		// rebuilds it.
		rotation = 0;
		flipVerticalButton.setChecked(false);
		flipHorizontalButton.setChecked(false);
		flipVertical = false;
		flipHorizontal = false;
		rotatorSlider.resetPosition();
	}

	@Override
	public void onClick(View view)
	{
		switch(BasicDetails.getViewId(view))
		{
			case R.id.optionFlipHoriZontal:
				flipHorizontal = flipHorizontalButton.isChecked();
				updateRotation();
				break;

			case R.id.optionFlipVertical:
				flipVertical = flipVerticalButton.isChecked();
				updateRotation();
				break;

			case R.id.angleRoateNine:
				rotation += 90;
				updateRotation();
				break;

			// Unlike the other cases, reset does not call updateRotation itself.
			case R.id.angleReset:
				rotation = 0;
				flipVerticalButton.setChecked(false);
				flipHorizontalButton.setChecked(false);
				flipVertical = false;
				flipHorizontal = false;
				rotatorSlider.resetPosition();
				break;
		}
	}
}
