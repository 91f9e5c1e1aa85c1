/*
 * Shows a plain video seek bar with no effect attached. effectType and blendMode are NONE, and
 * onDone only passes the panel to stateListener without setting a tag or prefix.
 */
package com.ixmetor.androidstudio.addtext;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.SelectionType;

public class SeekbarPanel extends BaseMediaEditor
{
	public SeekbarPanel(Activity activity, ViewGroup viewGroup1)
	{
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		effectType = EffectType.NONE;
		blendMode = SelectionType.NONE;

		leftView = inflater.inflate(R.layout.video_seekbar, viewGroup1, false);

		// The inflated layout is itself the seek bar.
		seekBar = (VideoSeekBar) leftView;
	}

	@Override
	protected void onDataChanged()
	{
	}

	@Override
	public void onDone()
	{
		stateListener.onMediaSelected(this);
	}
}
