/*
 * Runs a single video editing screen in which a native player draws the video into an SDL surface
 * and the user adds effects one at a time. The native side reports media data through
 * messageHandler, which sizes the preview and opens the editor for editMode. Each panel previews
 * its effect through the download callbacks and commits it through onMediaSelected, which appends
 * to filterChain and effectList. exportAndReturn queues the committed chain as an FFmpeg job.
 * Every editor switch goes through clearEditorViews and then openEditor. Preview sizing depends on
 * the measured layout, so it is recomputed on rotation, after layout transitions and whenever the
 * aspect ratio changes.
 */
package com.ixmetor.androidstudio.videoediting;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixmetor.androidstudio.MainOptionsActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.addtext.AddTextEffect;
import com.ixmetor.androidstudio.addtext.BlendController;
import com.ixmetor.androidstudio.addtext.ColorBalanceController;
import com.ixmetor.androidstudio.addtext.ColorEffectPanel;
import com.ixmetor.androidstudio.addtext.CropPanel;
import com.ixmetor.androidstudio.addtext.RangeEffectPanel;
import com.ixmetor.androidstudio.addtext.RotatePanel;
import com.ixmetor.androidstudio.addtext.SeekbarPanel;
import com.ixmetor.androidstudio.addtext.VideoOverlayPanel;
import com.ixmetor.androidstudio.audioprocessing.AudioFocusHolder;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.callbacks.DownloadListener;
import com.ixmetor.androidstudio.callbacks.MediaSelectionListener;
import com.ixmetor.androidstudio.callbacks.PlaybackListener;
import com.ixmetor.androidstudio.callbacks.VideoListener;
import com.ixmetor.androidstudio.customviews.ImageviewMultiState;
import com.ixmetor.androidstudio.customviews.SDLNewSurface;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseMediaEditor;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.EditMode;
import com.ixmetor.androidstudio.enums.EffectType;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.SelectionType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.NativeEditor;
import com.ixmetor.androidstudio.util.LayoutSizeProperties;
import com.ixmetor.androidstudio.util.MediaPathResolver;

import java.io.File;
import java.util.ArrayList;

/**
 * A screen showing all editing options and respective editor
 */
public class AllInOneVideoEditingActivity extends Activity implements AudioManager.OnAudioFocusChangeListener,
		ImageviewMultiState.OnStateChangedListener, DownloadListener, MediaSelectionListener,
		VideoListener {

	/**
	 * Holds the grid of effect choices; it is visible only in NONE mode and hidden again by
	 * clearEditorViews.
	 */
	private FrameLayout defaultOptionLayout = null;
	private SDLNewSurface surfaceView;
	/**
	 * effectEditArea is resized to match the preview so that overlays line up with the video;
	 * effectOptionContainer moves between bottomLayout in portrait and surfaceSeekLayout in
	 * landscape.
	 */
	private FrameLayout effectEditArea, effectOptionContainer, baseOptionContainer, surfaceHolderFrame;
	private LinearLayout bottomLayout, rootLayout, surfaceSeekLayout;
	private MediaData mediaData;
	/**
	 * previewWidth/Height is the space free for video, outputWidth/Height is the aspect-fitted
	 * size inside it, and orientation is the last orientation whose layout was applied.
	 */
	private int previewWidth, previewHeight, outputWidth, outputHeight, orientation, actionBarHeight;
	/**
	 * savedSar is the aspect ratio of the last committed state; it is restored on cancel and when
	 * a progress report carries a sar of 0.
	 */
	private float density, savedSar;
	/**
	 * filterChain holds only committed effects and is never sent unterminated; every native update
	 * appends a final filter and " [out]" to a copy. tempDir is this session's scratch folder.
	 */
	private String inputPath = null, filterChain = "[in] ", tempDir = "";
	/**
	 * Anything other than NONE means an editor is open, so back cancels it instead of leaving the
	 * screen.
	 */
	private EffectType editMode = EffectType.NONE;
	/**
	 * Editors whose effect was committed; exportAndReturn refuses to export while this is empty.
	 */
	private ArrayList<BaseMediaEditor> effectList;
	/**
	 * Set by openEditor and cleared by clearEditorViews; callers check it for null because it is
	 * empty between those two steps.
	 */
	private PlaybackListener currentEditor = null;
	private AudioManager audioManager;
	private MenuItem doneMenuItem = null;
	/**
	 * Remembered separately because openEditor can run before the menu exists; onCreateOptionsMenu
	 * applies it later.
	 */
	private boolean doneVisible = true;

	private void applyOrientation(int orientation) {
		// Bounds must be recomputed first because updatePreviewSize fits the video into
		// previewWidth and previewHeight.
		updatePreviewBounds(orientation);
		// updating surface view width for new orientation
		updatePreviewSize();
	}


	/**
	 * The native side sends one init message whose bundle holds the media data string under
	 * AppConfig.VIDEONATIVEINIT(); handling it on this handler puts the view work on the thread
	 * that created the activity.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			loadMediaData(msg.getData().getString(AppConfig.VIDEONATIVEINIT()));
			return true;
		}
	});


	/**
	 * The surface grows or shrinks over 200 ms. setAutoCancel stops a running animation on the
	 * same property, so rapid resizes don't fight each other.
	 */
	private void animatePreviewSize(int width, int height) {
		ObjectAnimator objectAnimator1 = ObjectAnimator.ofInt(surfaceView, LayoutSizeProperties.widthProperty, width);
		objectAnimator1.setAutoCancel(true);
		ObjectAnimator objectAnimator2 = ObjectAnimator.ofInt(surfaceView, LayoutSizeProperties.heightProperty, height);
		objectAnimator2.setAutoCancel(true);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(objectAnimator1, objectAnimator2);
		animatorSet.setDuration(200);
		animatorSet.start();
		// The edit area jumps straight to the final size at the top-left corner rather than
		// animating, so editors lay out against the target size.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) effectEditArea.getLayoutParams();
		layoutParams.topMargin = 0;
		layoutParams.leftMargin = 0;
		layoutParams.width = width;
		layoutParams.height = height;
		effectEditArea.requestLayout();
		if (currentEditor != null) {
			// notify editor for size change
			currentEditor.onResolutionChanged(width, height);
		}
	}

	/**
	 * Replaces the intent-supplied values with what the native player reports and takes its aspect
	 * ratio as the committed baseline that cancel restores.
	 */
	private void loadMediaData(String data) {
		mediaData.setData(data);
		savedSar = mediaData.sarValue;
		// initializing views
		updatePreviewSize();
		// open registered editor
		openEditor();
	}

	/**
	 * method get size of edit area and calculate dimensions to play
	 * video current state.
	 */
	private void updatePreviewBounds(int orientation) {
		// getting screen dimensions
		Display display = getWindowManager().getDefaultDisplay();
		// Portrait example: display 1080x1920, action bar 168 and bottom layout 600 high give a
		// 1080x1152 preview. Landscape example: display 1920x1080, bottom layout 700 wide and
		// option container 150 high give 1220x762. Any other orientation value leaves the previous
		// bounds unchanged.
		Point outSize = new Point();
		display.getSize(outSize);
		// calculation edit area dimensions from display size of smart phone
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			int height = bottomLayout.getHeight();
			previewWidth = outSize.x;
			previewHeight = outSize.y - actionBarHeight - height;
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int height = effectOptionContainer.getHeight();
			int width = bottomLayout.getWidth();
			previewWidth = outSize.x - width;
			previewHeight = outSize.y - actionBarHeight - height;
		}
		// Editors are told about the new bounds here, before the size is animated, so they can
		// rebuild their own layouts.
		if (currentEditor != null) {
			currentEditor.onLayoutChanged(orientation, previewWidth, previewHeight, density);
		}
	}

	/**
	 * Registered on rootLayout and effectOptionContainer. Measured sizes are final only when an
	 * animated layout change ends, so the preview is resized at that point rather than when the
	 * rotation is first handled.
	 */
	private LayoutTransition.TransitionListener layoutTransitionListener = new LayoutTransition.TransitionListener() {
		@Override
		public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
		}

		@Override
		public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
			applyOrientation(getResources().getConfiguration().orientation);
		}
	};

	/**
	 * adjust view visibility and lay out parameter according to portrait mode
	 */
	private void switchToPortraitLayout() {
		// seting linear layout orientation
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// Stacks the video above the controls; effectOptionContainer is moved to index 0 of
		// bottomLayout so it sits above the base options.
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		// remove common option layout from wrapper
		surfaceSeekLayout.removeView(effectOptionContainer);
		// Parent-hierarchy animation is off in portrait and on in landscape, matching the
		// container's new parent.
		effectOptionContainer.getLayoutTransition().setAnimateParentHierarchy(false);
		// adding common view again
		bottomLayout.addView(effectOptionContainer, 0);
		// A weight of 1 lets the surface-and-seek area take whatever height bottomLayout leaves.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		surfaceSeekLayout.setLayoutParams(params);
		surfaceSeekLayout.requestLayout();
		// resized surface view container to fill parent
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		surfaceHolderFrame.setLayoutParams(lp);
		surfaceHolderFrame.requestLayout();
		// updating layout weight and height
		lp =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomLayout.setLayoutParams(lp);
		bottomLayout.requestLayout();
		// updating base editor view as per orientation
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		baseOptionContainer.setLayoutParams(lp);
		baseOptionContainer.requestLayout();
	}

	/**
	 * adjust view visibility and lay out parameter according to landscape mode
	 */
	private void switchToLandscapeLayout() {
		// updating linear layout orientation
		rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Places the controls beside the video and moves effectOptionContainer to the end of
		// surfaceSeekLayout, under the surface.
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		// removing common option layout from layout at the bottom
		bottomLayout.removeView(effectOptionContainer);
		// add common view to wrapper
		effectOptionContainer.getLayoutTransition().setAnimateParentHierarchy(true);
		surfaceSeekLayout.addView(effectOptionContainer, surfaceSeekLayout.getChildCount());

		// A weight of 1 gives the video column the width that bottomLayout does not use.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		surfaceSeekLayout.setLayoutParams(params);
		surfaceSeekLayout.requestLayout();
		// increase size ofsurface view container
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		surfaceHolderFrame.setLayoutParams(lp);
		surfaceHolderFrame.requestLayout();
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		bottomLayout.setLayoutParams(lp);
		bottomLayout.requestLayout();
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		baseOptionContainer.setLayoutParams(lp);
		baseOptionContainer.requestLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On a real rotation only the layout is switched here, and the new bounds come from
		// layoutTransitionListener once the animation ends. Other configuration changes keep the
		// layout and recompute the size directly.
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				switchToLandscapeLayout();
			} else {
				switchToPortraitLayout();
			}
		} else {
			applyOrientation(newConfig.orientation);
		}
	}

	/**
	 * Shown when BasicDetails.ensureAppActive fails; the OK button has no listener, so it only
	 * dismisses the dialog.
	 */
	private void showFreeAppDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(R.string.freeAppTit);
		// set dialog message
		alertDialogBuilder
				.setMessage(R.string.freeAppMsg)
				// positive button click
				.setPositiveButton(android.R.string.ok, null);
		// show it
		alertDialogBuilder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_in_one_video_new);
		// Setup happens only if audio focus is granted; otherwise the screen shows an error, gives
		// focus back and closes.
		int result;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// API 26 and up need an AudioFocusRequest, which is kept in AudioFocusHolder so exitEditor
		// can abandon the same request object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Request audio focus for playback
			AudioFocusHolder.audioFocusRequest =
					new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
							.setAudioAttributes(new AudioAttributes.Builder()
									.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
									.setUsage(AudioAttributes.USAGE_MEDIA)
									.build())
							.setOnAudioFocusChangeListener(this)
							.build();
			result = audioManager.requestAudioFocus(AudioFocusHolder.audioFocusRequest);
		} else {
			// Request audio focus for playback
			result = audioManager.requestAudioFocus(this,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN);
		}
		// Native state is reset before the context and messengers are registered, so no old
		// messenger receives the next init message.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// resetting native state to default
			NativeEditor.resetState();
			// set Activity Context for the native player
			NativeEditor.setContext(this);
			// handler receiving data from native side
			NativeEditor.setInitMessenger(new Messenger(messageHandler));
			// listener to notify when any change in scale mode is required
			NativeEditor.setScaleModeListener(this);
			// mediaData must be built before buildFfmpegArgs, which reads its duration and
			// inputPath.
			inputPath = getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
			String data = getIntent().getStringExtra(AppConfig.MEDIADATAJASON());
			mediaData = new MediaData(inputPath, MediaType.VIDEO);
			mediaData.setData(data);
			// passing initial playback arguments to native player
			NativeEditor.setLaunchArgs(buildFfmpegArgs());
			// creating list to keep track of all performed operation on video
			effectList = new ArrayList<>();
			// screen density passed to editors
			density = getResources().getDisplayMetrics().density;
			// temp directory for this editing session
			createTempDir();
			// linear layout to change orientation on screen rotation
			rootLayout = findViewById(R.id.rootLayout);
			// second level linear layout to change orientation
			surfaceSeekLayout = findViewById(R.id.surfaceNSeek);
			surfaceHolderFrame = findViewById(R.id.surfaceHolderFrame);
			// animate view changes for orientation
			LayoutTransition transition = rootLayout.getLayoutTransition();
			transition.addTransitionListener(layoutTransitionListener);
			transition.enableTransitionType(LayoutTransition.CHANGING);
			transition.setAnimateParentHierarchy(false);
			// video surface view
			surfaceView = findViewById(R.id.mySDLView);
			// view to add directly over video player(crop, overlay selection)
			effectEditArea = findViewById(R.id.effectEditArea);
			// slide left view and seek bar
			effectOptionContainer = findViewById(R.id.containerForEffectOptionView);
			// holds child option layout(at bottom)
			bottomLayout = findViewById(R.id.botLayoutForHeight);
			// slide right view for each slide left option
			baseOptionContainer = findViewById(R.id.containerForEffectBaseOption);
			// layout to hold default options
			defaultOptionLayout = findViewById(R.id.layForDefOpt);
			// current screen orientation state
			orientation = getResources().getConfiguration().orientation;
			// The same listener here catches the end of animations when editor views are added to
			// or removed from the option container.
			effectOptionContainer.getLayoutTransition().addTransitionListener(layoutTransitionListener);
			effectOptionContainer.getLayoutTransition().setAnimateParentHierarchy(false);
			effectOptionContainer.getLayoutTransition().setAnimateParentHierarchy(false);
			baseOptionContainer.getLayoutTransition().setAnimateParentHierarchy(false);
			defaultOptionLayout.getLayoutTransition().setAnimateParentHierarchy(false);
			// initial actionBar height to manage height for initial configuration
			TypedValue tv = new TypedValue();
			// The action bar height is resolved from the theme because updatePreviewBounds
			// subtracts it from the display height.
			getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
			actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
			// initial view setup for 'current' screen orientation
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				switchToLandscapeLayout();
			}
			// This activity receives surface callbacks, which forward the surface and its size to
			// the native player.
			surfaceView.setSurfaceListener(this);
			// runs once the bottom layout has been laid out
			bottomLayout.post(new Runnable() {
				@Override
				public void run() {
					orientation = getResources().getConfiguration().orientation;
					updatePreviewBounds(orientation);
				}
			});
			// The free version warns the user at launch and, per onMediaSelected, exports after a
			// single effect.
			if (!BasicDetails.ensureAppActive(this)) {
				showFreeAppDialog();
			}
		} else {
			// Same focus release as exitEditor, needed here because setup never ran.
			Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				audioManager.abandonAudioFocusRequest(AudioFocusHolder.audioFocusRequest);
			} else {
				audioManager.abandonAudioFocus(this);
			}
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
		// The item is treated as the done button only when the menu holds exactly one entry.
		if (menu.size() == 1) {
			doneMenuItem = menu.getItem(0);
			doneMenuItem.setVisible(doneVisible);
		}
		return true;
	}

	/**
	 * A change of scale mode is picked up through NativeEditor.scaleMode, which updatePreviewSize
	 * reads.
	 */
	@Override
	public void onStateChanged(ImageviewMultiState.State state) {
		// updating surface view size for new state
		updatePreviewSize();
	}

	/**
	 * Builds a preview graph from the committed chain plus the pending effect without changing
	 * filterChain. Example: chain "[in] ", param "P", time 7 with blend gives "[in] null
	 * [effect7]; P [out]"; without blend it gives "[in] P [out]".
	 */
	@Override
	public void onDownloadStarted(String effectParam, boolean blend, long time) {
		// get effect param for current edit holder
		NativeEditor.nativeVideoEffectChange(blend ? filterChain + "null" + " [effect" + time + "]; " + effectParam + " [out]" :
				filterChain + effectParam + " [out]");
	}

	@Override
	public void onDownloadProgress(String effectParam, boolean blend, long time, float sar) {
		// A sar of 0 means the pending effect keeps the size, so the committed ratio is put back.
		if (sar != 0) {
			mediaData.sarValue = sar;
		} else {
			mediaData.sarValue = savedSar;
		}
		// Resize first so the preview frame matches the new aspect before the native graph
		// changes.
		updatePreviewSize();
		onDownloadStarted(effectParam, blend, time);
	}

	/**
	 * Commits an editor's result. A blendMode of NONE instead signals a request to finish, which
	 * exports the effects committed so far.
	 */
	@Override
	public void onMediaSelected(BaseMediaEditor baseMediaEditor) {
		// gather media data forprocessing in native
		if (baseMediaEditor.blendMode != SelectionType.NONE) {
			effectList.add(baseMediaEditor);
			// if any size change
			if (baseMediaEditor.aspectRatio != 0) {
				mediaData.sarValue = baseMediaEditor.aspectRatio;
				savedSar = baseMediaEditor.aspectRatio;
				if (mediaData.portrait) {
					mediaData.vWidth = baseMediaEditor.outputWidth;
					mediaData.vHeight = baseMediaEditor.outputHeight;
					mediaData.portWidth = baseMediaEditor.outputHeight;
					mediaData.portHeight = baseMediaEditor.outputWidth;
				} else {
					mediaData.vWidth = baseMediaEditor.outputWidth;
					mediaData.vHeight = baseMediaEditor.outputHeight;
					mediaData.portWidth = baseMediaEditor.outputWidth;
					mediaData.portHeight = baseMediaEditor.outputHeight;
				}
				updatePreviewSize();
			}
			// effect needs blend
			if (baseMediaEditor.enabled) {
				// if any blend effect is required
				filterChain += "null [effect" + baseMediaEditor.timestamp + "]; ";
			}
			// The chain stays open after the tag and prefix; only the copy sent to the native
			// player is closed with "null [out]".
			filterChain += baseMediaEditor.getTag();
			filterChain += baseMediaEditor.getPrefix();
			NativeEditor.nativeVideoEffectChange(filterChain + "null [out]");
			// After a commit the screen returns to the default options.
			editMode = EffectType.NONE;
			openEditor();
			if (!BasicDetails.ensureAppActive(this)) {
				// The export job needs the session folder, so it is set before each
				// exportAndReturn call.
				mediaData.tmpFolder = tempDir;
				// free version exports right after one effect
				exportAndReturn();
			}
		} else {
			mediaData.tmpFolder = tempDir;
			exportAndReturn();
		}
	}

	@Override
	public void onDownloadFailed() {
	}

	/**
	 * A transient loss pauses playback, ducking drops the volume to 0.1, a regained focus resumes
	 * at full volume, and a permanent loss pauses.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Called when the audio focus of the system is updated.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			NativeEditor.pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			NativeEditor.setVolume(0.1f);
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			NativeEditor.resume();
			NativeEditor.setVolume(1f);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// pause if stop playing
			NativeEditor.pause();
		}
	}

	@Override
	public void onDownloadComplete() {
	}

	/**
	 * Discards the pending effect by resending the committed chain and restoring the committed
	 * aspect ratio, then returns to the default options. The editor is paused first so it stops
	 * driving the preview.
	 */
	public void cancelEffect() {
		// when back key pressed
		if (currentEditor != null) {
			currentEditor.onPause();
		}
		// restoring data
		mediaData.sarValue = savedSar;
		updatePreviewSize();
		NativeEditor.nativeVideoEffectChange(filterChain + "null [out]");
		editMode = EffectType.NONE;
		openEditor();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open editor first and leaves the screen only from the default options.
		if (editMode != EffectType.NONE) {
			cancelEffect();
		} else {
			exitEditor();
		}
	}

	public void onDefaultOptionClick(View v) {
		// Maps a default option's view id to its edit mode and opens that editor; ids not listed
		// here do nothing.
		switch (BasicDetails.getViewId(v)) {
			case R.id.optionEffects:
				editMode = EffectType.EFFECTS;
				openEditor();
				break;
			case R.id.optionRotateVideo:
				editMode = EffectType.ROTATE_VIDEO;
				openEditor();
				break;
			case R.id.optionBoxOverlay:
				editMode = EffectType.BOXOVERLAY;
				openEditor();
				break;
			case R.id.optionCropVideo:
				editMode = EffectType.CROP;
				openEditor();
				break;
			case R.id.optionAddText:
				editMode = EffectType.ADD_TEXT;
				openEditor();
				break;
			case R.id.optionColorOptions:
				editMode = EffectType.COLOROPTIONS;
				openEditor();
				break;
			case R.id.optionColorBalance:
				editMode = EffectType.COLORBALANCE;
				openEditor();
				break;
			case R.id.optionBlendFrame:
				editMode = EffectType.BLEND_FRAME;
				openEditor();
				break;
		}
	}

	private void updatePreviewSize() {
		// fitting video into the preview area keeping its aspect ratio
		outputHeight = previewHeight;
		outputWidth = (int) (outputHeight * mediaData.sarValue);
		if (outputWidth > previewWidth) {
			outputWidth = previewWidth;
			outputHeight = (int) (outputWidth / mediaData.sarValue);
		}
		switch (NativeEditor.scaleMode) {
			case FULLSCREEN:
				animatePreviewSize(previewWidth, previewHeight);
				break;
			case ASPECT_RATIO:
				animatePreviewSize(outputWidth, outputHeight);
				break;
			case ORIGINAL:
				// ORIGINAL shows the video at its display size unless that size does not fit the
				// preview in either dimension, in which case it falls back to the aspect fit.
				if (mediaData.portWidth > previewWidth || mediaData.portHeight > previewHeight) {
					animatePreviewSize(outputWidth, outputHeight);
				} else {
					// getting original width of video in case screen is bigger
					animatePreviewSize(mediaData.portWidth, mediaData.portHeight);
				}
				break;
		}
	}

	private String[] buildFfmpegArgs() {
		// Plays from 0 for the clip's whole duration through an identity graph, so playback starts
		// without effects.
		return new String[]{
				"-ss", "0.0", "-t", VideoSeekBar.formatTimeEnglish(mediaData.duration),
				"-i", inputPath, "-vf", "[in] null [out]"
		};
	}

	/**
	 * shows the editor for the current edit mode
	 */
	private void openEditor() {
		// Each case follows the same pattern: build the panel on the shared containers, load it
		// with mediaData and the preview bounds, register this activity as its listener, make it
		// currentEditor and attach whichever of its views exist. Each panel puts its left, center
		// and right views in different containers.
		clearEditorViews();
		// Editors show the done button by default; only the NONE case hides it.
		doneVisible = true;
		switch (editMode) {
			case NONE:
				setTitle(R.string.moAdvancedEditing);
				// NONE mode shows only the seek bar and the default option grid, with no up button
				// and no done action.
				SeekbarPanel seekbarPanel = new SeekbarPanel(this, effectOptionContainer);
				seekbarPanel.setStateListener(this);
				seekbarPanel.load(mediaData, previewWidth, previewHeight);
				currentEditor = seekbarPanel;
				if (seekbarPanel.getLeftView() != null) {
					effectOptionContainer.addView(seekbarPanel.getLeftView());
				}
				doneVisible = false;
				getActionBar().setDisplayHomeAsUpEnabled(false);
				showDefaultOptions();
				break;
			case COLORBALANCE:
				setTitle(R.string.opColorBalance);
				// Color balance, add text and crop draw over the video, so the edit area is made
				// visible for them.
				effectEditArea.setVisibility(View.VISIBLE);
				ColorBalanceController colorBalanceController = new ColorBalanceController(this, effectOptionContainer,
						baseOptionContainer, orientation);
				colorBalanceController.load(mediaData, previewWidth, previewHeight);
				colorBalanceController.setStateListener(this);
				colorBalanceController.setProgressListener(this);
				currentEditor = colorBalanceController;
				View crntView = colorBalanceController.getCenterView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				crntView = colorBalanceController.getLeftView();
				if (crntView != null) {
					baseOptionContainer.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			case COLOROPTIONS:
				setTitle(R.string.opColorOpt);
				ColorEffectPanel colorEffectPanel = new ColorEffectPanel(this, effectOptionContainer, baseOptionContainer, orientation);
				colorEffectPanel.setProgressListener(this);
				colorEffectPanel.setSpeed(density);
				colorEffectPanel.load(mediaData, previewWidth, previewHeight);
				colorEffectPanel.setStateListener(this);
				currentEditor = colorEffectPanel;
				crntView = colorEffectPanel.getLeftView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				crntView = colorEffectPanel.getCenterView();
				if (crntView != null) {
					baseOptionContainer.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			case ADD_TEXT:
				setTitle(R.string.opAddText);
				// showing text editing area
				effectEditArea.setVisibility(View.VISIBLE);
				// Add text is the only editor given the temp folder, and the only one that fills
				// all three containers.
				AddTextEffect addTextEffect = new AddTextEffect(this, effectOptionContainer, baseOptionContainer, effectEditArea, orientation);
				addTextEffect.setTempFolder(tempDir);
				addTextEffect.setProgressListener(this);
				addTextEffect.setSpeed(density);
				addTextEffect.load(mediaData, previewWidth, previewHeight);
				addTextEffect.setStateListener(this);
				currentEditor = addTextEffect;
				crntView = addTextEffect.getLeftView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				crntView = addTextEffect.getCenterView();
				if (crntView != null) {
					baseOptionContainer.addView(crntView);
				}
				crntView = addTextEffect.getRightView();
				if (crntView != null) {
					effectEditArea.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			case BLEND_FRAME:
				setTitle(R.string.opBlendFrame);
				BlendController blendController = new BlendController(this, effectOptionContainer, baseOptionContainer, orientation);
				blendController.setProgressListener(this);
				blendController.load(mediaData, previewWidth, previewHeight);
				blendController.setStateListener(this);
				currentEditor = blendController;
				crntView = blendController.getLeftView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				crntView = blendController.getCenterView();
				if (crntView != null) {
					baseOptionContainer.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			case BOXOVERLAY:
				setTitle(R.string.opBoxOverlay);
				VideoOverlayPanel videoOverlayPanel = new VideoOverlayPanel(this, effectOptionContainer, effectEditArea,
						baseOptionContainer, orientation);
				videoOverlayPanel.setProgressListener(this);
				videoOverlayPanel.setStateListener(this);
				videoOverlayPanel.setSpeed(density);
				videoOverlayPanel.load(mediaData, previewWidth, previewHeight);
				currentEditor = videoOverlayPanel;
				crntView = videoOverlayPanel.getCenterView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				crntView = videoOverlayPanel.getRightView();
				if (crntView != null) {
					effectEditArea.addView(crntView);
				}
				crntView = videoOverlayPanel.getLeftView();
				if (crntView != null) {
					baseOptionContainer.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			case ROTATE_VIDEO:
				setTitle(R.string.rotateVideoActivity);
				RotatePanel rotatePanel = new RotatePanel(this, effectOptionContainer, orientation);
				rotatePanel.setProgressListener(this);
				rotatePanel.setStateListener(this);
				rotatePanel.setSpeed(density);
				rotatePanel.load(mediaData, previewWidth, previewHeight);
				currentEditor = rotatePanel;
				crntView = rotatePanel.getLeftView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			case CROP:
				setTitle(R.string.cropAreaActivity);
				effectEditArea.setVisibility(View.VISIBLE);
				CropPanel cropPanel = new CropPanel(this, effectOptionContainer, effectEditArea);
				cropPanel.setProgressListener(this);
				cropPanel.setStateListener(this);
				cropPanel.setSpeed(density);
				cropPanel.load(mediaData, previewWidth, previewHeight);
				currentEditor = cropPanel;
				crntView = cropPanel.getCenterView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				crntView = cropPanel.getRightView();
				if (crntView != null) {
					effectEditArea.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			case EFFECTS:
				setTitle(R.string.menu_effects);
				RangeEffectPanel rangeEffectPanel = new RangeEffectPanel(this, effectOptionContainer, baseOptionContainer, orientation);
				rangeEffectPanel.setProgressListener(this);
				rangeEffectPanel.setSpeed(density);
				rangeEffectPanel.load(mediaData, previewWidth, previewHeight);
				rangeEffectPanel.setStateListener(this);
				currentEditor = rangeEffectPanel;
				crntView = rangeEffectPanel.getLeftView();
				if (crntView != null) {
					effectOptionContainer.addView(crntView);
				}
				crntView = rangeEffectPanel.getCenterView();
				if (crntView != null) {
					baseOptionContainer.addView(crntView);
				}
				getActionBar().setDisplayHomeAsUpEnabled(true);
				break;
		}
		// Runs on every switch so the done icon follows doneVisible.
		updateDoneIcon();
	}

	/**
	 * show default options so the user can select an effect
	 */
	private void showDefaultOptions() {
		// Called only from the NONE case, after clearEditorViews has hidden this layout.
		defaultOptionLayout.setVisibility(View.VISIBLE);
	}

	private void createTempDir() {
		// The folder is named after the current time in milliseconds under the app's temp storage
		// path; mkdirs also creates any missing parent folders.
		String dirName = System.currentTimeMillis() + "";
		File dir = new File(StoragePath.TEMP.getPath() + File.separator + dirName);
		if (!dir.exists()) {
			// create file directory
			dir.mkdirs();
		}
		tempDir = dir.getAbsolutePath();
	}

	/**
	 * replaces the content of the base option container with the given view
	 */
	public void botOptionsViewChanges(View v) {
		// Lets a panel swap in a new option view; only one view is kept in the container at a
		// time.
		baseOptionContainer.removeAllViews();
		baseOptionContainer.addView(v);
	}

	/**
	 * pauses playback, releases audio focus and closes the screen
	 */
	private void exitEditor() {
		// Pauses the native player before giving up audio focus and closing; the same focus
		// release as the failure path in onCreate.
		NativeEditor.pause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioManager.abandonAudioFocusRequest(AudioFocusHolder.audioFocusRequest);
		} else {
			audioManager.abandonAudioFocus(this);
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so the native player plays only while the screen is in the
		// foreground.
		NativeEditor.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NativeEditor.resume();
	}

	@Override
	protected void onDestroy() {
		// The native editor is shut down before the base class tears the activity down.
		NativeEditor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Requests a Java garbage collection and then asks the native side to free memory as well.
		System.gc();
		NativeEditor.nativeLowMemory();
	}

	private MediaPathResolver.PathCallback imageBoxListener = new MediaPathResolver.PathCallback() {
		@Override
		public void onFileReady(String file) {
			// A resolved picture is handed to the open editor under the image-box request code; if
			// no editor is open, it is dropped.
			if (currentEditor != null) {
				currentEditor.onPickResult(AppConfig.IMAGEFORIMAGEBOX(), file);
			}
		}

		@Override
		public void onFileFailed() {
			Toast.makeText(getApplicationContext(), R.string.renameFile, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onWrongFileType() {
			Toast.makeText(getApplicationContext(), R.string.wrongFile, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == AppConfig.IMAGEFORIMAGEBOX()) {
				// The picked image is resolved to a file inside tempDir, and the outcome arrives
				// through imageBoxListener.
				MediaPathResolver.setCallback(imageBoxListener, tempDir, 4);
				MediaPathResolver.scanUri(intent.getData(), this);
			}
			// A recording result goes straight to the open editor with a fixed file name instead
			// of the returned data.
			if (requestCode == AppConfig.VIDEORECORDREQUEST()) {
				if (currentEditor != null) {
					currentEditor.onPickResult(AppConfig.VIDEORECORDREQUEST(), "abc.jpg");
				}
			}
		}
	}

	private void exportAndReturn() {
		// The committed chain is queued as a background FFmpeg job with the media data, and the
		// main screen is opened at fragment index 1 before this screen closes.
		if (effectList.size() > 0) {
			// queue the filter chain for processing
			FFmpegJobQueue.addFilterJob(mediaData, filterChain, EditMode.ALL_IN_ONE);
			Intent main = new Intent(AllInOneVideoEditingActivity.this, MainOptionsActivity.class);
			// to open given fragment index
			main.putExtra("change-mainact-frag", 1);
			startActivity(main);
			exitEditor();
		} else {
			Toast.makeText(this, R.string.noEffectAdded, Toast.LENGTH_SHORT).show();
		}
	}

	private void updateDoneIcon() {
		// With the app active the icon animates between the check and publish drawables; in the
		// free version the menu is rebuilt so onCreateOptionsMenu applies doneVisible.
		if (BasicDetails.ensureAppActive(this)) {
			// The native init message can open the editor before the menu is inflated.
			if (doneMenuItem == null)
				return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AnimatedVectorDrawable avd1 = (AnimatedVectorDrawable) getDrawable(R.drawable.ic_check_to_publish_white_24dp);
				AnimatedVectorDrawable avd2 = (AnimatedVectorDrawable) getDrawable(R.drawable.ic_publish_to_check_white_24dp);
				// doneVisible true picks the publish-to-check animation, so an open editor shows
				// the check; false animates back to publish.
				AnimatedVectorDrawable drawable = doneVisible ? avd2 : avd1;
				doneMenuItem.setIcon(drawable);
				drawable.start();
			} else {
				int id = doneVisible ? R.drawable.ic_check_white_24dp : R.drawable.ic_publish_white_24dp;
				doneMenuItem.setIcon(id);
			}
		} else if (doneMenuItem != null) {
			invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like back; done asks the open editor to finish its own work.
		switch (BasicDetails.getMenuItemId(this, item)) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_done:
				if (currentEditor != null) {
					currentEditor.onDone();
				}
				break;
		}
		return true;
	}

	/**
	 * Clearing the progress and state messengers stops the native player from reporting to the
	 * editor being removed.
	 */
	private void clearEditorViews() {
		// clear all editor views on every editor open or close
		defaultOptionLayout.setVisibility(View.GONE);
		NativeEditor.setProgressMessenger(null);
		NativeEditor.setVideoStateMessenger(null);
		currentEditor = null;
		effectOptionContainer.removeAllViews();
		baseOptionContainer.removeAllViews();
		effectEditArea.removeAllViews();
	}

	@Override
	public void onPlayStateChanged(boolean playing) {
		// The play state is mirrored into NativeEditor.sdlInitialized, and playback resumes only
		// when the state becomes playing.
		NativeEditor.sdlInitialized = playing;
		if (playing) {
			NativeEditor.resume();
		}
	}

	@Override
	public void onSurfaceDestroyed() {
		// Playback pauses and audio is marked not ready before the native side is told the surface
		// is gone, and only then is the surface reference dropped.
		NativeEditor.pause();
		NativeEditor.audioReady = false;
		NativeEditor.onNativeSurfaceDestroyed();
		NativeEditor.setSurface(null);
	}

	@Override
	public void onSurfaceChanged(int width, int height, int videoFormat, float refreshRate) {
		// The surface must be attached before the resize and change notifications, since the
		// native side renders into it once updateState runs.
		NativeEditor.setSurface(surfaceView);
		NativeEditor.onNativeResize(width, height, videoFormat, refreshRate);
		NativeEditor.audioReady = true;
		NativeEditor.onNativeSurfaceChanged();
		NativeEditor.updateState();
	}
}
