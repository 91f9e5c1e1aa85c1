/*
 * Full-screen media player that drives the static NativeEditor and keeps the rendering surface and
 * two control bars in step with it. onCreate first requests audio focus; if focus is not granted
 * it shows an error and finishes without any setup. Otherwise it resets NativeEditor, registers
 * this activity, the listener and two Messengers, passes launch arguments built from the intent's
 * path, and binds the views. A message on nativeInitHandler then calls loadMedia, which fills
 * MediaData, sizes the surface for the current scale mode and creates the info and share helpers.
 * Surface, focus and lifecycle callbacks are forwarded to NativeEditor, and the bars hide 5
 * seconds after the last interaction.
 */
package com.ixmetor.androidstudio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetor.androidstudio.audioprocessing.AudioFocusHolder;
import com.ixmetor.androidstudio.callbacks.MediaInfoDialog;
import com.ixmetor.androidstudio.callbacks.MediaSharer;
import com.ixmetor.androidstudio.callbacks.VideoListener;
import com.ixmetor.androidstudio.customviews.ImageviewMultiState;
import com.ixmetor.androidstudio.customviews.SDLNewSurface;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.NativeEditor;
import com.ixmetor.androidstudio.util.ContentDescriptionToast;
import com.ixmetor.androidstudio.util.FileFormatUtils;
import com.ixmetor.androidstudio.util.LayoutSizeProperties;

/**
 * T only narrows the seek bar's type; it is assigned from findViewById and receives MediaData in
 * loadMedia.
 */
public class MSMediaPlayerActivity<T extends VideoSeekBar> extends Activity
        implements VideoListener, ImageviewMultiState.OnStateChangedListener,
        AudioManager.OnAudioFocusChangeListener {

    private View decorView;

    /**
     * These are measured by computeScreenSize and are the bounds for every size that
     * applyDisplayMode picks.
     */
    private int screenWidth, screenHeight;
    private T seekBar;
    private Animation hideTopAnim, hideBottomAnim;
    private TextView displayToggle;
    private SDLNewSurface surface;
    private String[] displayModes;
    private LinearLayout topBar = null, bottomBar = null;
    private String mediaPath = null;
    /**
     * Created on the main thread along with the activity, so the hide task posted here runs on the
     * UI thread and may touch the bars.
     */
    private Handler handler = new Handler();
    private MediaInfoDialog mediaInfoHelper = null;
    private MediaSharer mediaShareHelper = null;
    /**
     * -1 means that no play-status message has arrived yet, so onCreate leaves the toggle label
     * unset.
     */
    private int displayModeIndex = -1;
    private MediaData mediaData;
    private AudioManager audioManager;

    private Handler.Callback nativeInitCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The bundle's string under the VIDEONATIVEINIT key is used as the media path for
            // loadMedia.
            loadMedia(msg.getData().getString(AppConfig.VIDEONATIVEINIT()));
            return true;
        }
    };

    /**
     * Bound to the main thread's looper, so loadMedia runs on the UI thread even when a message is
     * sent from another thread through the Messenger.
     */
    private Handler nativeInitHandler = new Handler(nativeInitCallback);

    //region functional_runnables

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Posted by scheduleHide 5000 ms after the last interaction. The bars end up GONE, so
            // the next interaction shows them again through showControls.
            topBar.startAnimation(hideTopAnim);
            topBar.setVisibility(View.GONE);
            bottomBar.startAnimation(hideBottomAnim);
            bottomBar.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener toggleDisplayClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The label is not changed here; it changes only when a play-status message delivers a
            // new index.
            NativeEditor.nativePlayerToggleDisplay();
        }
    };

    private Handler.Callback playStatusCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The integer under the VIDEONATIVEPLAYSTATUS key indexes the displayModes string
            // array, and is kept so onCreate can restore the label.
            displayModeIndex = msg.getData().getInt(AppConfig.VIDEONATIVEPLAYSTATUS());
            if (displayToggle != null) {
                displayToggle.setText(displayModes[displayModeIndex]);
            }
            return true;
        }
    };

    private Handler playStatusHandler = new Handler(playStatusCallback);

    //endregion functional_runnables

    private void animateSize(int width, int height) {
        // Width and height animate together over 200 ms. With auto-cancel, a new call cancels any
        // running animator on the same surface property, so quick mode changes do not fight each
        // other.
        ObjectAnimator animW = ObjectAnimator.ofInt(surface, LayoutSizeProperties.widthProperty, width);
        animW.setAutoCancel(true);
        ObjectAnimator animH = ObjectAnimator.ofInt(surface, LayoutSizeProperties.heightProperty, height);
        animH.setAutoCancel(true);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animW, animH);
        set.setDuration(200);
        set.start();
    }

    private void loadMedia(String path) {
        // setData runs first because the seek bar and applyDisplayMode both read this MediaData.
        mediaData.setData(path);
        if (seekBar != null)
            seekBar.setMediaData(mediaData);
        applyDisplayMode();
        findViewById(R.id.mediaInfo).setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        findViewById(R.id.mediaShare).setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
        mediaInfoHelper = new MediaInfoDialog(this, mediaData);
        mediaShareHelper = new MediaSharer(this, mediaData);
    }

    //region props

    private void refreshLayout() {
        // The size is measured before the mode is applied, because applyDisplayMode reads
        // screenWidth and screenHeight.
        computeScreenSize();
        applyDisplayMode();
    }

    private void computeScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // From KitKat the real metrics include the area of the system bars, which matches the
        // immersive window set in onWindowFocusChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            display.getRealMetrics(metrics);
        else
            display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    private void applyDisplayMode() {
        // fit the screen height, or the screen width when the height-fitted width overflows
        int fitHeight = screenHeight;
        int fitWidth = (int) (fitHeight * mediaData.sarValue);
        // On a 1920x1080 screen, a ratio of 2.4 gives 2592, which is too wide, so the size becomes
        // 1920x800. A ratio of 1.5 gives 1620x1080, which is kept.
        if (fitWidth > screenWidth) {
            fitWidth = screenWidth;
            fitHeight = (int) (fitWidth / mediaData.sarValue);
        }
        switch (NativeEditor.scaleMode) {
            case ASPECT_RATIO:
                animateSize(fitWidth, fitHeight);
                break;
            case FULLSCREEN:
                animateSize(screenWidth, screenHeight);
                break;
            case ORIGINAL:
                // ORIGINAL uses the media's own size only when both dimensions are known (above
                // zero) and both fit the screen. For example, 640x360 stays 640x360 on a 1920x1080
                // screen, while 2560x1440 falls back to the fitted size.
                if (mediaData.portWidth > 0 && mediaData.portHeight > 0) {
                    if (mediaData.portWidth <= screenWidth && mediaData.portHeight <= screenHeight) {
                        animateSize(mediaData.portWidth, mediaData.portHeight);
                    } else {
                        animateSize(fitWidth, fitHeight);
                    }
                } else {
                    animateSize(fitWidth, fitHeight);
                }
                break;
        }
    }

    //region native
    private String[] nativeArgs() {
        // The input option followed by the media path, handed to NativeEditor as launch arguments.
        return new String[]{"-i", mediaPath};
    }

    //endregion native

    //region VideoListener

    @Override
    public void onSurfaceDestroyed() {
        // Playback is paused and audio marked not ready before NativeEditor is told about the
        // loss, and the surface reference is cleared last.
        NativeEditor.pause();
        NativeEditor.audioReady = false;
        NativeEditor.onNativeSurfaceDestroyed();
        NativeEditor.setSurface(null);
    }

    //endregion VideoListener

    //region scale_mode_listener_stuff

    @Override
    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int videoFormat, float refreshRate) {
        // The reverse of onSurfaceDestroyed: the surface and its new size are handed over before
        // audio is marked ready and the state is refreshed.
        NativeEditor.setSurface(surface);
        NativeEditor.onNativeResize(surfaceWidth, surfaceHeight, videoFormat, refreshRate);
        NativeEditor.audioReady = true;
        NativeEditor.onNativeSurfaceChanged();
        NativeEditor.updateState();
    }

    @Override
    public void onStateChanged(ImageviewMultiState.State state) {
        // Every state change re-applies whatever NativeEditor.scaleMode currently is.
        applyDisplayMode();
    }

    //endregion scale_mode_listener_stuff

    @Override
    public void onPlayStateChanged(boolean playing) {
        // The flag follows the reported state. A true value also resumes playback; a false value
        // does not pause anything here.
        NativeEditor.sdlInitialized = playing;
        if (playing)
            NativeEditor.resume();
    }

    public void scheduleHide() {
        // showControls and onUserInteraction remove any pending hide before calling this, so the
        // timer restarts rather than stacking.
        handler.postDelayed(hideControlsTask, 5000);
    }

    public void buttonClick(View v) {
        // The helpers exist only once loadMedia has run; a tap before that does nothing.
        switch (BasicDetails.getViewId(v)) {
            case R.id.mediaInfo:
                if (mediaInfoHelper != null)
                    mediaInfoHelper.show();
                break;
            case R.id.mediaShare:
                if (mediaShareHelper != null)
                    mediaShareHelper.shareMedia();
                break;
        }
    }

    public void showControls() {
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideControlsTask);
        scheduleHide();
    }

    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses and ducking drops the volume to 0.1. Regaining focus resumes at
        // full volume, and a permanent loss pauses. Any other value is ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            NativeEditor.pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            NativeEditor.setVolume(0.1f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            NativeEditor.resume();
            NativeEditor.setVolume(1f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            NativeEditor.pause();
        }
    }

    //region life_cycle

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Audio focus is released on back.
        releaseAudioFocus();
    }

    /** Gives up audio focus, from API 26 through the same request object that obtained it. */
    private void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            audioManager.abandonAudioFocusRequest(AudioFocusHolder.audioFocusRequest);
        else
            audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size changes on rotation, so it is measured again and the surface is resized.
        refreshLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        setContentView(R.layout.msmedia_player_layout);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Starts as 0, which is the failed result, so a null audio manager before API 26 leads to
        // the error path.
        int safeToStart = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is kept in AudioFocusHolder so that releaseAudioFocus abandons focus
            // with this same object.
            AudioFocusHolder.audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .setUsage(AudioAttributes.USAGE_MEDIA).build())
                            .setOnAudioFocusChangeListener(this)
                            .build();
            safeToStart = audioManager.requestAudioFocus(AudioFocusHolder.audioFocusRequest);
        } else {
            if (audioManager != null)
                safeToStart = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
        }
        // On this path the view fields stay null; onUserInteraction checks the bars for null for
        // that reason.
        if (safeToStart != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
            releaseAudioFocus();
            finish();
        } else {
            // NativeEditor is reset before the new context, listener and messengers are
            // registered, so none of them is cleared by the reset.
            NativeEditor.resetState();
            NativeEditor.setContext(this);
            NativeEditor.setInitMessenger(new Messenger(nativeInitHandler));
            NativeEditor.setScaleModeListener(this);
            NativeEditor.setPlayStatusMessenger(new Messenger(playStatusHandler));
            // MSPlayerHelper starts this activity with a file URI, so the path is a file system
            // path.
            mediaPath = getIntent().getData().getPath();
            // The media counts as video when FileFormatUtils.isFileOfType(mediaPath, 1) is true,
            // and as audio otherwise.
            mediaData = new MediaData(mediaPath, FileFormatUtils.isFileOfType(mediaPath, 1)
                    ? MediaType.VIDEO: MediaType.AUDIO);
            NativeEditor.setLaunchArgs(nativeArgs());
            // The screen size is measured before loadMedia can run applyDisplayMode.
            computeScreenSize();
            surface = findViewById(R.id.sDLSurface);
            topBar = findViewById(R.id.playerTop);
            bottomBar = findViewById(R.id.playerBot);
            displayToggle = findViewById(R.id.toggleDisplay);
            seekBar = findViewById(R.id.video_seekbar);
            displayModes = getResources().getStringArray(R.array.displayModes);
            hideBottomAnim = AnimationUtils.loadAnimation(this, R.anim.hide_bottom_options);
            hideTopAnim = AnimationUtils.loadAnimation(this, R.anim.hide_top_menu);
            // From here the surface's callbacks reach onSurfaceChanged and onSurfaceDestroyed.
            surface.setSurfaceListener(this);
            displayToggle.setOnClickListener(toggleDisplayClick);
            displayToggle.setOnLongClickListener(ContentDescriptionToast.toastOnLongClick);
            if (displayModeIndex >= 0)
                displayToggle.setText(displayModes[displayModeIndex]);
            scheduleHide();
        }
    }

    //endregion life_cycle

    @Override
    protected void onDestroy() {
        // The native player is shut down before the activity is torn down. Audio focus is released
        // here too, so that every way the activity ends gives it up (after back, a second release
        // of the same request does nothing).
        NativeEditor.shutdown();
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Requests a garbage collection and then lets the native side react to the low-memory
        // signal.
        System.gc();
        NativeEditor.nativeLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback follows the activity's visibility: it pauses here and resumes in onResume.
        NativeEditor.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeEditor.resume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (topBar != null && bottomBar != null) {
            // Any running hide animation is stopped first. Visible bars only get a fresh 5-second
            // timer, while hidden bars are shown again.
            hideTopAnim.cancel();
            hideBottomAnim.cancel();
            if (bottomBar.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(hideControlsTask);
                scheduleHide();
            } else {
                showControls();
            }
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // These flags are set again each time focus returns. From KitKat, sticky immersive mode
        // lets the bars appear briefly on a swipe; earlier versions hide them without immersive
        // mode.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(flags);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    //endregion props
}
