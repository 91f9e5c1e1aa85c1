/*
 * Hosts an audio edit session: onCreate requests audio focus, reads the file path, media JSON and
 * edit type from the launch intent, and configures the static NativeEditor with a messenger,
 * listeners and launch arguments before sizing the screen. When the native side posts its media
 * data through messageHandler, applyMediaData sizes the SDL surface and builds the panel chosen by
 * editType inside the bottom options container. The panel reports its result to
 * onStateChanged(BaseEffectPanel), which queues FFmpeg output jobs and then ends the activity
 * through releaseAndFinish, which pauses playback and gives up audio focus. Orientation and
 * layout-transition events recompute the free area and resize the surface.
 */
package com.ixmetor.androidstudio.audioediting;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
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

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.AudioFocusHolder;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.callbacks.MediaLoadListener;
import com.ixmetor.androidstudio.callbacks.PlaybackListener;
import com.ixmetor.androidstudio.callbacks.VideoListener;
import com.ixmetor.androidstudio.customviews.ImageviewMultiState;
import com.ixmetor.androidstudio.customviews.SDLNewSurface;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.editor.panels.SeekRangeEffect;
import com.ixmetor.androidstudio.effectpanels.AudioEditor;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.NativeEditor;
import com.ixmetor.androidstudio.util.LayoutSizeProperties;

import java.util.ArrayList;

//This is the activity of the audio editor that handles the UI and the java-native interaction
//On sdl initialization, mediadata's are received here first and the sdl layout parameters are updated.
//After the initialization is complete, the editor for the selected edit type is instantiated.
//The AudioManager is set up here to handle audio interruptions

public class AudioEditingSDLActivity extends Activity implements AudioManager.OnAudioFocusChangeListener,
        ImageviewMultiState.OnStateChangedListener,
        MediaLoadListener, VideoListener{

    private String mediaFilePath;
    private SDLNewSurface surface;
    /**
     * Edit type codes handled here are 7, 16, 25 and 32; the intent value overrides this default
     * in onCreate, and any other code leaves currentEditor null so the Done action does nothing.
     */
    private int editType = 32; //By default trim
    private FrameLayout screenEditorLayout;
    private int screenWidth;
    /**
     * Screen height left for the surface after subtracting the action bar and the options
     * container height; written only by computeScreenSize.
     */
    private int availableHeight;
    private int actionBarHeight;
    private FrameLayout optionsContainer;
    private AudioManager audioManager;
    /**
     * Panel built by initEditor; it stays null until the native media data has arrived, and the
     * Done action checks for that.
     */
    private PlaybackListener currentEditor = null;
    private MediaData mediaData;
    /**
     * Display density from onCreate, handed to each panel through setSpeed.
     */
    private float density;
    /**
     * Created while the activity is constructed, so it uses the main thread's looper and native
     * messages sent through the Messenger given to NativeEditor are handled where views may be
     * touched.
     */
    private Handler messageHandler = new Handler(
            new Handler.Callback() {
                @Override
                public boolean handleMessage (Message msg){
                //Receive android media data here
                String result = msg.getData().getString(AppConfig.VIDEONATIVEINIT());
                applyMediaData(result);
                return true;
                }
                }
            );

    //LayoutTransition listener to handle orientation changes
    private LayoutTransition.TransitionListener transitionListener = new LayoutTransition.TransitionListener() {
        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        }
        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            // Runs after each animated layout change of the root layout, so computeScreenSize
            // reads the options container height once it has settled.
            handleOrientation(getResources().getConfiguration().orientation);
        }
    };

    /**
     * Order matters: the sizes must be recomputed before updateLayout reads screenWidth and
     * availableHeight.
     */
    private void handleOrientation(int newOrientation){
        computeScreenSize(newOrientation);
        updateLayout();
    }

    //Updates the sdl layout when size changes
    private void resizeEditorArea(int frameWidth, int frameHeight) {
        // Width and height animate together over 200 ms; auto-cancel stops an earlier size
        // animation on the same surface property when a new resize starts, so quick successive
        // resizes do not overlap.
        ObjectAnimator anim = ObjectAnimator.ofInt(surface,
                LayoutSizeProperties.widthProperty, frameWidth);
        anim.setAutoCancel(true);
        ObjectAnimator anim1 = ObjectAnimator.ofInt(surface,
                LayoutSizeProperties.heightProperty, frameHeight);
        anim1.setAutoCancel(true);
        AnimatorSet as = new AnimatorSet();
        as.playTogether(anim, anim1);
        as.setDuration(200);
        as.start();

        // The editor frame itself is resized at once, without animation, and pinned to the
        // top-left corner; the cast requires its parent to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) screenEditorLayout.getLayoutParams();
        params.topMargin = 0;
        params.leftMargin = 0;
        params.width = frameWidth;
        params.height = frameHeight;
        screenEditorLayout.requestLayout();
    }

    /**
     * Initialize the selected editor with the mediadata and the available width, height
     * @param savedInstanceState launch extras, not used
     */
    private void initEditor(Bundle savedInstanceState) {
        // Each case sets the title, builds the panel, hands it the media and free area, registers
        // this activity for its result and adds its view; 7, 16 and 32 differ only in title and
        // mode, while 25 uses SeekRangeEffect with mode fixed at 25.
        switch (editType) {
            case 7:
                //Delete section
                setTitle(R.string.aeOptDelMid);
                AudioEditor audioEditor = new AudioEditor(this, optionsContainer);
                audioEditor.mode = editType;
                audioEditor.setSpeed(density);
                audioEditor.load(mediaData, screenWidth, availableHeight);
                audioEditor.setResultListener(this);
                currentEditor = audioEditor;
                optionsContainer.addView(audioEditor.getRootView());
                break;
            case 16:
                //Fade
                setTitle(R.string.eoFade);
                audioEditor = new AudioEditor(this, optionsContainer);
                audioEditor.mode = editType;
                audioEditor.setSpeed(density);
                audioEditor.load(mediaData, screenWidth, availableHeight);
                audioEditor.setResultListener(this);
                currentEditor = audioEditor;
                optionsContainer.addView(audioEditor.getRootView());
                break;
            case 25:
                //SPlit Audio
                setTitle(R.string.eoSplitAudio);
                SeekRangeEffect seekRangeEffect = new SeekRangeEffect(this, optionsContainer);
                seekRangeEffect.mode = 25;
                seekRangeEffect.setSpeed(density);
                seekRangeEffect.load(mediaData, screenWidth, availableHeight);
                seekRangeEffect.setResultListener(this);
                currentEditor = seekRangeEffect;
                optionsContainer.addView(seekRangeEffect.getRootView());
                break;
            case 32:
                //AUDIO TRIM
                setTitle(R.string.aeOptTrim);
                audioEditor = new AudioEditor(this, optionsContainer);
                audioEditor.mode = editType;
                audioEditor.setSpeed(density);
                audioEditor.load(mediaData, screenWidth, availableHeight);
                audioEditor.setResultListener(this);
                currentEditor = audioEditor;
                optionsContainer.addView(audioEditor.getRootView());
                break;
        }
    }

    //Applies the media data received from the native side and starts the editor
    private void applyMediaData(String result) {
        // The native string is applied after the JSON loaded in onCreate and must come before
        // updateLayout, which reads sarValue and the port size from mediaData.
        mediaData.setData(result);
        updateLayout();
        //mediaadata received, begin initializing editors
        initEditor(getIntent().getExtras());
    }

    private void updateLayout(){
        // Fits the media aspect (width over height in sarValue) into the free area: start from
        // full height and fall back to full width if too wide. For example availableHeight 1000,
        // sarValue 1.5 and screenWidth 1080 give width 1500, which exceeds 1080, so width becomes
        // 1080 and height 720.
        int videoHeight = availableHeight;
        int videoWidth = (int) (videoHeight * mediaData.sarValue);
        if (videoWidth > screenWidth) {
            videoWidth = screenWidth;
            videoHeight = (int) (videoWidth / mediaData.sarValue);
        }
        // Scale mode is static state on NativeEditor; ORIGINAL uses the port size only when both
        // sides are positive and fit inside the free area, otherwise the aspect-fitted size from
        // above.
        switch (NativeEditor.scaleMode) {
            case ASPECT_RATIO:
                //Scale normally, usually video matched with the scaled width and height
                resizeEditorArea(videoWidth, videoHeight);
                break;
            case FULLSCREEN:
                //Scale up or down to fullscreen
                resizeEditorArea(screenWidth, availableHeight);
                break;
            case ORIGINAL:
                //Use the original size when it fits
                if (mediaData.portWidth > 0 && mediaData.portHeight > 0) {
                    if (mediaData.portWidth <= screenWidth &&
                            mediaData.portHeight <= availableHeight) {
                        resizeEditorArea(mediaData.portWidth, mediaData.portHeight);
                    } else {
                        resizeEditorArea(videoWidth, videoHeight);
                    }
                } else {
                    resizeEditorArea(videoWidth, videoHeight);
                }
                break;
        }
    }

    /**
     * Uses the full display size, so availableHeight is display height minus action bar minus the
     * options container's current height; a container not yet laid out reports a height of 0.
     */
    private void computeScreenSize(int newOrientation){
        Display display = getWindowManager().
                getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int bottomHeight = optionsContainer.getHeight();
        screenWidth = size.x;
        availableHeight = size.y - actionBarHeight - bottomHeight;
    }

    //When chance occurs to finish the activity and return, the following
    // operations are always to be done
    private void releaseAndFinish(){
        //release the audio focus as the editing session ends
        NativeEditor.pause();
        // On API 26 and up focus is abandoned with the same AudioFocusRequest object stored in
        // AudioFocusHolder by onCreate; older versions abandon by listener.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            audioManager.abandonAudioFocusRequest(AudioFocusHolder.audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }
        finish();
    }

    //Returns the launch arguments of the native player to auto launch a file
    private String[] buildNativeArgs(){
        // Launch arguments play the file from 0 for its whole duration with a pass-through audio
        // filter; mediaData must already hold the duration, which onCreate ensures by loading the
        // JSON first.
        String duration = VideoSeekBar.formatTimeEnglish(mediaData.duration);
        String startingTime = "0.0";
        return new String[]{"-ss", startingTime, "-t", duration, "-i", mediaFilePath,
                "-af", "anull", "-showmode", "1"};
    }

    @Override
    public void onSurfaceDestroyed() {
        //native player says its termination
        NativeEditor.pause();
        // Playback is paused and audioReady cleared before the native side is told the surface is
        // gone, and the surface reference is dropped last.
        NativeEditor.audioReady = false;
        NativeEditor.onNativeSurfaceDestroyed();
        NativeEditor.setSurface(null);
    }

    @Override
    public void onSurfaceChanged(final int width, final int height, final int videoFormat,
                           final float refreshRate) {
        // Mirror of onSurfaceDestroyed: the surface and its size reach the native side before
        // audioReady is set and the state is refreshed.
        NativeEditor.setSurface(surface);
        NativeEditor.onNativeResize(width, height, videoFormat, refreshRate);
        NativeEditor.audioReady = true;
        NativeEditor.onNativeSurfaceChanged();
        NativeEditor.updateState();
    }

    @Override
    public void onStateChanged(ImageviewMultiState.State state) {
        // Any multi-state image view change reruns updateLayout so the surface follows the current
        // NativeEditor.scaleMode.
        updateLayout();
    }

    @Override
    public void onStateChanged(BaseEffectPanel param) {
        // Each case names the output and queues FFmpeg jobs; after the switch the activity always
        // shows the queued toast and finishes, even for an edit type no case handles.
        switch (editType){
            //*************EFFECTS SECTION********************
            case 7:
                param.mediaData.editOpt = getResources().getString(R.string.asRemoveClip);
                param.mediaData.prNAme = getResources().getString(R.string.prRemoveClip);
                // Delete and fade pass the panel's own labels as job arguments and always write
                // .mp3, while trim keeps the input's extension.
                FFmpegJobQueue.addOutputJob(param.mediaData,param.labels,".mp3",false,false,false);
                break;
            case 16:
                param.mediaData.editOpt = getResources().getString(R.string.asFade);
                param.mediaData.prNAme = getResources().getString(R.string.prFade);
                FFmpegJobQueue.addOutputJob(param.mediaData,param.labels,".mp3",false,false,false);
                break;
            case 25:
                //split audio
                float duration = (param.getPositionMs() - param.getDurationMs()) / 1000000f;
                ArrayList<String> start_a = new ArrayList<>();
                start_a.add("-ss");
                start_a.add("0");
                start_a.add("-t");
                start_a.add(param.getDurationMs()/1000000f+"");
                start_a.add("-codec");
                start_a.add("copy");
                // duration, editOpt and prNAme are rewritten just before each addOutputJob, so
                // each call sees the values of its own part.
                mediaData.duration = param.getDurationMs();
                mediaData.editOpt = getResources().getString(R.string.asSplit)+"_A";
                mediaData.prNAme = getResources().getString(R.string.prSplitA);
                FFmpegJobQueue.addOutputJob(mediaData, start_a,
                        "."+mediaData.fExt,false,false,false);
                ArrayList<String> start_b = new ArrayList<>();
                start_b.add("-ss");
                start_b.add(param.getDurationMs()/1000000f+"");
                start_b.add("-t");
                start_b.add(duration+"");
                start_b.add("-codec");
                start_b.add("copy");
                // Scaled back up by 1,000,000 to the unit getDurationMs uses, matching how part A
                // set its duration.
                mediaData.duration = duration * 1000000f;
                mediaData.editOpt = getResources().getString(R.string.asSplit)+"_B";
                mediaData.prNAme = getResources().getString(R.string.prSplitB);
                FFmpegJobQueue.addOutputJob(mediaData, start_b,
                        "."+mediaData.fExt,false,false,false);
                break;
            case 32:
                param.mediaData.editOpt = getResources().getString(R.string.asTrim);
                param.mediaData.prNAme = getResources().getString(R.string.prTrim);
                FFmpegJobQueue.addOutputJob(param.mediaData,param.labels,
                                "."+param.mediaData.fExt,false,false,false);
                break;
            }
        Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
        releaseAndFinish();
    }

    @Override
    public void onPlayStateChanged(boolean state) {
        // Records whether the native player is running and resumes it as soon as it starts.
        NativeEditor.sdlInitialized = state;
        if (state){
            NativeEditor.resume();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient loss pauses, duckable loss lowers volume to 10 percent, regaining focus
        // resumes at full volume, and permanent loss only pauses, keeping the focus registration
        // until releaseAndFinish.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            //TEMPORARY LOSS BY AN INTERRUPT
            NativeEditor.pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            //TEMPORARY LOSS BUT CAN DUCK VALUE
            NativeEditor.setVolume(0.1f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Volume is restored to 1 here because a duck may have left it at 0.1.
            NativeEditor.resume();
            NativeEditor.setVolume(1f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            //pause or stop the audio track here
            NativeEditor.pause();
        }
    }

    @Override
    public void onBackPressed(){
        // Back leaves without asking the panel for a result, so no job is queued.
        releaseAndFinish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //one more path for orientation change invoking
        super.onConfigurationChanged(newConfig);
        // Recomputes sizes at once; the transition listener runs the same step again after any
        // layout animation ends.
        handleOrientation(newConfig.orientation);
    }

    //Triggered when the editor is launching by the user for the first time
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_video_edit_layout);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int audioAcquisition;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            // Requested as full gain with media usage, with this activity as listener, so
            // interruptions reach onAudioFocusChange.
            AudioFocusHolder.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttr)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            audioAcquisition = audioManager.requestAudioFocus(AudioFocusHolder.audioFocusRequest);
        } else {
            //Starting from 26, methods corresponding to audio focus acquisition are deprecated
            audioAcquisition = audioManager != null ? audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) : AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        mediaFilePath = getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
        String jsonData = getIntent().getStringExtra(AppConfig.MEDIADATAJASON());
        editType = getIntent().getIntExtra(AppConfig.VIDEOEDITTYPE(), editType);
        // Without a path or granted focus the activity finishes at once, leaving mediaData, the
        // views and the native setup unset.
        if (mediaFilePath.equals("") || (audioAcquisition != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)) {
            Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
            releaseAndFinish();
        } else {
            mediaData = new MediaData(mediaFilePath, MediaType.AUDIO);
            mediaData.setData(jsonData);
            // NativeEditor keeps static state, so it is reset and pointed at this activity, its
            // messenger and listener before any surface callback; the launch arguments rely on
            // mediaData set from the JSON just above.
            NativeEditor.resetState(); //reset all flags before editing
            NativeEditor.setContext(this);
            NativeEditor.setInitMessenger(new Messenger(messageHandler));
            NativeEditor.setScaleModeListener(this);
            NativeEditor.setLaunchArgs(buildNativeArgs());
            density = getResources().getDisplayMetrics().density;
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
            surface = (SDLNewSurface) findViewById(R.id.sDLSurface);
            screenEditorLayout = (FrameLayout) findViewById(R.id.screenEditor);
            optionsContainer = (FrameLayout) findViewById(R.id.botOptions);
            // Enabling CHANGING transitions on the root layout is what makes transitionListener
            // fire after size changes; parent hierarchy animation is turned off.
            LayoutTransition layoutTransition = rootLayout.getLayoutTransition();
            layoutTransition.addTransitionListener(transitionListener);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.setAnimateParentHierarchy(false);
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            // Action bar height in pixels, resolved from the theme attribute, later subtracted
            // from the display height.
            actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
            surface.setSurfaceListener(this);
            // Initial sizing runs before the first layout pass, so the options container height is
            // whatever getHeight reports now; later orientation and transition events recompute
            // it.
            computeScreenSize(getResources().getConfiguration().orientation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Shuts the native player down; the next onCreate resets NativeEditor again before use.
        NativeEditor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Requests garbage collection on the Java side before telling the native side memory is
        // low.
        System.gc();
        NativeEditor.nativeLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Done pauses playback first if it is running, then asks the panel to finish, which
        // reports back to the result listener set in initEditor.
        switch (BasicDetails.getMenuItemId(this, item)) {
            case R.id.action_done:
                if (NativeEditor.isResumed()){
                    //pause video first
                    NativeEditor.toggleState();
                }
                if (currentEditor != null){
                    currentEditor.onDone();
                }
                break;
        }
        return true;
    }

    /**
     * Called when the activity is losing focus or being terminated by the system.
     * Immediately pause any playing audio/video
     *
     */
    @Override
    protected void onPause() {
        super.onPause();
        NativeEditor.pause();
    }

    /**
     * Called when the activity or fragment starts interacting with the user. Resume
     * the playing audio/video
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the native player on every return to the front, including the first start,
        // pairing with the pause in onPause.
        NativeEditor.resume();
    }
}
