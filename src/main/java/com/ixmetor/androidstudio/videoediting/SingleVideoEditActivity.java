/*
 * Hosts a single edit operation on one video, chosen by an integer edit type taken from the
 * launching intent. onCreate requests audio focus and reads the video path and metadata JSON. It
 * then configures the static NativeEditor with launch arguments, a messenger and listeners, and
 * measures the space available for the video. The native player later posts an init message whose
 * metadata completes MediaData; the surface is then resized and the matching effect panel is built
 * into the bottom and overlay frames. When the panel reports completion, the activity returns a
 * result, opens a file browser or queues FFmpeg jobs, then stops playback, gives up audio focus
 * and finishes. Layout transitions and configuration changes recompute the available size and
 * animate the SDL surface to it.
 */
package com.ixmetor.androidstudio.videoediting;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.AudioFocusHolder;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.callbacks.DownloadListener;
import com.ixmetor.androidstudio.callbacks.MediaLoadListener;
import com.ixmetor.androidstudio.callbacks.PlaybackListener;
import com.ixmetor.androidstudio.callbacks.VideoListener;
import com.ixmetor.androidstudio.customviews.ImageviewMultiState;
import com.ixmetor.androidstudio.customviews.SDLNewSurface;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;
import com.ixmetor.androidstudio.data.BaseEffectPanel;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.editor.panels.EffectPanel;
import com.ixmetor.androidstudio.editor.panels.GreenScreenEffect;
import com.ixmetor.androidstudio.editor.panels.RangeTrimEffect;
import com.ixmetor.androidstudio.editor.panels.SeekRangeEffect;
import com.ixmetor.androidstudio.editor.panels.VideoOverlayPanel;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.filebrowsers.VideoFileBrowserActivity;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.NativeEditor;
import com.ixmetor.androidstudio.util.LayoutSizeProperties;

import java.io.File;
import java.util.ArrayList;

/**
 * The one instance serves as the surface listener, scale mode listener, panel result and progress
 * listener, and audio focus listener, so callbacks from all of these arrive here on the activity's
 * state.
 */
public class SingleVideoEditActivity extends Activity implements    AudioManager.OnAudioFocusChangeListener,
                                                                    ImageviewMultiState.OnStateChangedListener,
                                                                    DownloadListener,
                                                                    MediaLoadListener,
                                                                    VideoListener{

    private String videoFilePath;//Path of video
    private MediaData mediaData;//Metadata info for current video
    /**
     * Replaced in onCreate by the intent extra when one is present. The same value picks the panel
     * in initEditor and the job in onStateChanged(BaseEffectPanel); a value with no matching case
     * leaves currentEditor null.
     */
    private int editType = 1;// default edit type
    private FrameLayout screenEditor;//Frame layout that holds the editor panel's content view over the video
    private FrameLayout bottomOptions; //Frame layout below the video that holds the editor panel's controls
    private SDLNewSurface surfaceView; //SDL Surface to draw video
    /**
     * Set in updateEditorSize to the display width, and to the display height minus the action bar
     * and bottom panel heights; panels receive these values in load and onLayoutChanged.
     */
    private int screenWidth, screenHeight;//Width and height available for the video
    private AudioManager audioManager;//Audio manager of device
    /**
     * Used only by edit type 1, where it is read from the intent extras and converted into a
     * native seek position.
     */
    private long startTime = 0;// Start time of edit operation
    private float density;// Device screen density
    private int actionBarHeight;//Action bar height of screen
    /**
     * Stays empty unless createTempDir runs, which only edit type 257 does.
     */
    private String tempDirPath = "";//Temporary folder for the chroma key editor
    /**
     * Null until initEditor builds a panel after the native init message, so every use below
     * checks for null first.
     */
    private PlaybackListener currentEditor = null;// The active editor instance

    /*
    * Receives the native player's init message carrying the video's metadata json.
    * */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The Handler is created while the activity is constructed, so it uses that thread's
            // looper, the main thread, and the native metadata is applied where views may be
            // touched.
            onNativeInitialized(msg.getData().getString(AppConfig.VIDEONATIVEINIT()));
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    });

    /*
    * Resizes the editor once a layout transition has ended
    * */
    private LayoutTransition.TransitionListener transitionListener = new LayoutTransition.TransitionListener() {
        @Override
        public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {

        }
        @Override
        public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
            // The listener receives no configuration, so the current orientation is read from
            // resources.
            handleOrientation(getResources().getConfiguration().orientation);
        }
    };

    /*
    * Recomputes the editor area and resizes the SDL Surface for the given orientation
    * */
    private void handleOrientation(int orientation){
        // The order matters: updateEditorSize refreshes screenWidth and screenHeight, which
        // updateLayoutSize then fits the video into.
        updateEditorSize(orientation);
        updateLayoutSize();
    }

    /**
     * Animates the surface's width and height together over 200 ms. Auto-cancel lets a newer
     * animator on the same properties stop a running one, so fast successive resizes do not fight.
     * The overlay frame and the panel are then given the final size at once.
     */
    private void animateToSize(int toWidth, int toHeight){
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(surfaceView,LayoutSizeProperties.widthProperty, toWidth);
        objectAnimator.setAutoCancel(true);

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofInt(surfaceView,LayoutSizeProperties.heightProperty, toHeight);
        objectAnimator2.setAutoCancel(true);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator,objectAnimator2);
        animatorSet.setDuration(200);
        animatorSet.start();

            /*The editor overlay is resized at once, without animation*/

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)screenEditor.getLayoutParams();
        // Zero margins anchor the overlay at its parent's top-left corner at the same size as the
        // surface target.
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.width = toWidth;
        layoutParams.height = toHeight;
        screenEditor.requestLayout();

        // Before native init no panel exists, so early resizes only move the views.
        if(currentEditor!=null){
            currentEditor.onResolutionChanged(toWidth, toHeight);
        }
    }


    //Creates the editor panel for the current edit type
    private void initEditor(Bundle bundle) {
        switch (editType) {
            case 25:
                setTitle(R.string.eoSplitVideo);

                SeekRangeEffect seekRangeEffect = new SeekRangeEffect(this, bottomOptions);
                seekRangeEffect.mode = 25;
                seekRangeEffect.setSpeed(density);
                seekRangeEffect.load(mediaData, screenWidth, screenHeight);
                seekRangeEffect.setResultListener(this);
                currentEditor = seekRangeEffect;

                bottomOptions.addView(seekRangeEffect.getRootView());

                break;
            case 257:
                setTitle(R.string.chromeKeyer);
                // Runs before setTempFolder so the panel receives a freshly created, non-empty
                // folder path.
                createTempDir();

                GreenScreenEffect greenScreenEffect = new GreenScreenEffect(this, bottomOptions);
                greenScreenEffect.mode = 257;
                greenScreenEffect.setTempFolder(tempDirPath);
                greenScreenEffect.setSpeed(density);
                greenScreenEffect.load(mediaData, screenWidth, screenHeight);
                greenScreenEffect.setResultListener(this);
                greenScreenEffect.setProgressListener(this);

                currentEditor = greenScreenEffect;
                bottomOptions.addView(greenScreenEffect.getRootView());

                break;
            case 1:
                // Falls back to the field's current value, 0, when the extra is absent.
                startTime = bundle.getLong(AppConfig.STARTTIME(), startTime);
                // The seek position is expressed in ten-thousandths of the duration: startTime
                // 5,000,000 with duration 20,000,000 gives 0.25 × 10000 = 2500.
                NativeEditor.nativePlayerSeek((int) ((startTime / mediaData.duration) * 10000.0));
                setTitle(R.string.audioStartTimeTitle);

                SeekRangeEffect seekRangeEffect1 = new SeekRangeEffect(this, bottomOptions);
                seekRangeEffect1.mode = 1;
                seekRangeEffect1.setSpeed(density);
                seekRangeEffect1.load(mediaData, screenWidth, screenHeight);
                seekRangeEffect1.setResultListener(this);

                currentEditor = seekRangeEffect1;
                bottomOptions.addView(seekRangeEffect1.getRootView());

                break;
            case 32:
                setTitle(R.string.eoTrimVideo);
                RangeTrimEffect trimRangeEffect = new RangeTrimEffect(this, bottomOptions);
                trimRangeEffect.mode = 32;
                trimRangeEffect.setSpeed(density);
                trimRangeEffect.load(mediaData, screenWidth, screenHeight);
                trimRangeEffect.setResultListener(this);
                currentEditor = trimRangeEffect;

                bottomOptions.addView(trimRangeEffect.getRootView());

                break;
            case 24:
                setTitle(R.string.eoSpecialEffect);

                EffectPanel effectPanel = new EffectPanel(this, bottomOptions, screenEditor);
                effectPanel.mode = 24;
                effectPanel.setSpeed(density);
                effectPanel.load(mediaData, screenWidth, screenHeight);
                effectPanel.setResultListener(this);
                effectPanel.setProgressListener(this);
                currentEditor = effectPanel;

                bottomOptions.addView(effectPanel.getRootView());
                screenEditor.addView(effectPanel.getContentView());

                break;
            case 20:
                setTitle(R.string.eoPngSequence);

                RangeTrimEffect trimEffect = new RangeTrimEffect(this, bottomOptions);
                trimEffect.mode = 20;
                trimEffect.setSpeed(density);
                trimEffect.load(mediaData, screenWidth, screenHeight);
                trimEffect.setResultListener(this);
                currentEditor = trimEffect;

                bottomOptions.addView(trimEffect.getRootView());

                break;
            case 4:
                setTitle(R.string.eoChangeSpeed);

                RangeTrimEffect changeSpeedEffect = new RangeTrimEffect(this, bottomOptions);
                changeSpeedEffect.mode = 4;
                changeSpeedEffect.setSpeed(density);
                changeSpeedEffect.load(mediaData, screenWidth, screenHeight);
                changeSpeedEffect.setResultListener(this);
                currentEditor = changeSpeedEffect;

                bottomOptions.addView(changeSpeedEffect.getRootView());

                break;
            case 8:
                setTitle(R.string.eoExtractAudio);

                RangeTrimEffect extractAudEffect = new RangeTrimEffect(this, bottomOptions);
                extractAudEffect.mode = 8;
                extractAudEffect.setSpeed(density);
                extractAudEffect.load(mediaData, screenWidth, screenHeight);
                extractAudEffect.setResultListener(this);
                currentEditor = extractAudEffect;

                bottomOptions.addView(extractAudEffect.getRootView());

                break;
            case 9:
                setTitle(R.string.eoExtractVideo);
                RangeTrimEffect extractRangeEffect = new RangeTrimEffect(this, bottomOptions);
                extractRangeEffect.mode = 9;
                extractRangeEffect.setSpeed(density);
                extractRangeEffect.load(mediaData, screenWidth, screenHeight);
                extractRangeEffect.setResultListener(this);
                currentEditor = extractRangeEffect;

                bottomOptions.addView(extractRangeEffect.getRootView());

                break;
            case 19:
                setTitle(R.string.opOverlay);

                VideoOverlayPanel videoOverlayPanel = new VideoOverlayPanel(this, bottomOptions, screenEditor, 19);
                videoOverlayPanel.setSpeed(density);
                videoOverlayPanel.load(mediaData, screenWidth, screenHeight);
                videoOverlayPanel.setResultListener(this);
                videoOverlayPanel.setProgressListener(this);
                currentEditor = videoOverlayPanel;

                bottomOptions.addView(videoOverlayPanel.getRootView());
                screenEditor.addView(videoOverlayPanel.getContentView());

                break;
            case 7:
                setTitle(R.string.aeOptDelMid);

                RangeTrimEffect delMidRangeEffect = new RangeTrimEffect(this, bottomOptions);
                delMidRangeEffect.mode = 7;
                delMidRangeEffect.setSpeed(density);
                delMidRangeEffect.load(mediaData, screenWidth, screenHeight);
                delMidRangeEffect.setResultListener(this);
                currentEditor = delMidRangeEffect;

                bottomOptions.addView(delMidRangeEffect.getRootView());

                break;
            case 258://Request for further processing background video for green screen effect

                // Read under the same key that case 257 uses when it starts the file browser with
                // the panel's screen data JSON.
                String chromaKeyFile = bundle.getString(AppConfig.CHROMAKEYREQUEST());
                setTitle(R.string.greenScrnVideo);

                VideoOverlayPanel greenScrnVidPanel = new VideoOverlayPanel(this, bottomOptions, screenEditor, 258);
                greenScrnVidPanel.setSpeed(density);
                // The screen data is handed over before load is called.
                greenScrnVidPanel.setScreenDataJson(chromaKeyFile);
                greenScrnVidPanel.load(mediaData, screenWidth, screenHeight);
                greenScrnVidPanel.setResultListener(this);
                greenScrnVidPanel.setProgressListener(this);
                currentEditor = greenScrnVidPanel;

                bottomOptions.addView(greenScrnVidPanel.getRootView());
                screenEditor.addView(greenScrnVidPanel.getContentView());

                break;
            default:
                break;
        }
    }

    /**
     * The only caller of initEditor, so no panel exists until the native player sends its init
     * message. The native metadata is applied to mediaData first, so the surface resize and the
     * panel both use its aspect ratio and sizes.
     */
    private void onNativeInitialized(String args) {
        mediaData.setData(args);
        updateLayoutSize();
        Bundle bundle = getIntent().getExtras();
        initEditor(bundle);
    }

    /**
     * Before the first layout pass bottomOptions reports height 0, so the first call in onCreate
     * gives the video everything below the action bar. Later calls after layout transitions
     * subtract the panel's real height. Example: a 1080×1920 display, a 168 px action bar and a
     * 400 px panel give 1080×1352.
     */
    private void updateEditorSize(int orientation) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int bottomHeight = bottomOptions.getHeight();
        screenWidth = size.x;
        screenHeight = (size.y) - actionBarHeight - bottomHeight;

        if(currentEditor!=null){
            currentEditor.onLayoutChanged(orientation, screenWidth, screenHeight, density);
        }
    }

    /*
    * Creates a new temporary directory for the chroma key editor
    * */
    private void createTempDir() {
        // The current time in milliseconds names the folder, so each call normally gets a new
        // directory; the result of mkdirs is not checked.
        String tempID = "" + System.currentTimeMillis();
        File tempDir = new File(StoragePath.TEMP.getPath() + File.separator + tempID);
        if (!tempDir.exists()) tempDir.mkdirs();

        tempDirPath = tempDir.getAbsolutePath();
    }

    /*
    * Resizes the surface view according to the video's aspect ratio,
    * the available screen size and the native scale mode.
    * */
    private void updateLayoutSize() {
        // Fits the video inside the screen area using sarValue as width over height. With
        // 1080×1352 and a ratio of 1.777, the width 1352×1.777 ≈ 2402 exceeds 1080, so the size
        // becomes 1080×607. With a ratio of 0.5625 the width is 760 and the size stays 760×1352.
        int tempHeight = screenHeight;
        int tempWidth = (int) (tempHeight * mediaData.sarValue);
        if(tempWidth > screenWidth) {
            tempWidth = screenWidth;
            tempHeight = (int) (tempWidth / mediaData.sarValue);
        }

        // FULLSCREEN stretches to the whole area. ORIGINAL keeps the native port size only when it
        // fits both dimensions and otherwise uses the fitted size. Any other mode leaves the
        // surface unchanged.
        switch (NativeEditor.scaleMode) {
            case FULLSCREEN:
                animateToSize(screenWidth, screenHeight);
                break;
            case ASPECT_RATIO:
                animateToSize(tempWidth, tempHeight);
                break;
            case ORIGINAL:
                if(mediaData.portWidth <= screenWidth && mediaData.portHeight <= screenHeight) {
                    animateToSize(mediaData.portWidth, mediaData.portHeight);
                } else {
                    animateToSize(tempWidth, tempHeight);
                }
                break;
            default:
                break;
        }
    }

    /*
    * Builds the launch arguments for the native player
    * */
    private String[] buildCommandArgs() {
        // FFmpeg-style arguments: start at 0, play for the whole duration, read the video file,
        // and apply the null video filter, which passes frames through unchanged. Because
        // mediaData.duration is read here, mediaData must be loaded before this is called.
        String[] args = new String[8];
        args[0] = "-ss";
        args[1] = "0.0";
        args[2] = "-t";
        args[3] = VideoSeekBar.formatTimeEnglish(mediaData.duration);
        args[4] = "-i";
        args[5] = videoFilePath;
        args[6] = "-vf";
        args[7] = "[in] null [out]";

        return args;
    }

    /**
     * Abandons focus the same way onCreate requested it: through the stored AudioFocusRequest on
     * Android O and later, and through this listener before that. Also used on onCreate's error
     * path.
     */
    private void releaseAndFinish(){
        NativeEditor.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(AudioFocusHolder.audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(SingleVideoEditActivity.this);
        }
        finish();
    }

    /**
     * Playback is paused and audio marked not ready before the native side is told of the
     * destruction and the surface reference is cleared.
     */
    @Override
    public void onSurfaceDestroyed() {
        NativeEditor.pause();
        NativeEditor.audioReady = false;
        NativeEditor.onNativeSurfaceDestroyed();
        NativeEditor.setSurface(null);
    }

    /**
     * Reverses onSurfaceDestroyed: the surface is attached and sized before audio is marked ready and
     * the change is reported.
     */
    @Override
    public void onSurfaceChanged(int width, int height, int videoFormat, float refreshRate) {
        // Attach the surface to the native player and pass on its new size
        NativeEditor.setSurface(surfaceView);
        NativeEditor.onNativeResize(width, height, videoFormat, refreshRate);

        // Audio is marked ready only after the new surface and its size have reached the native
        // player.
        NativeEditor.audioReady = true;
        NativeEditor.onNativeSurfaceChanged();

        NativeEditor.updateState();
    }

    /*
    * Resizes the surface when the view's state changes
    * */
    @Override
    public void onStateChanged(ImageviewMultiState.State state) {
        // This overload handles a view state change. The overload taking BaseEffectPanel handles
        // panel completion.
        updateLayoutSize();
    }

    /*
    * Called when the editor panel has finished: the matching job is
    * queued (or a result is returned) and the screen is closed.
    * */
    @Override
    public void onStateChanged(BaseEffectPanel editor) {
        switch (editType){
            // The chosen time comes from getDurationMs and is returned under SELECTEDTIME;
            // releaseAndFinish below then delivers it to the caller.
            case 1:
                Intent returnIntent = new Intent();
                returnIntent.putExtra(AppConfig.SELECTEDTIME(), editor.getDurationMs());
                setResult(Activity.RESULT_OK,returnIntent);
                break;
            case 257:
                // Opens the background video browser, passing the panel's screen data as JSON;
                // this activity still finishes afterwards.
                Intent intent = new Intent(this, VideoFileBrowserActivity.class);
                intent.putExtra(AppConfig.VIDEOEDITTYPE(), AppConfig.VIDEOBACKGROUNDMEDIA());
                intent.putExtra(AppConfig.CHROMAKEYREQUEST(),editor.screenData.toJson());
                startActivity(intent);

                break;
            case 25:
                // Times are divided by 1,000,000 to give seconds, so these values are in
                // microseconds. Example: position 30,000,000 and duration 12,000,000 give part A
                // from 0 s to 12 s and part B starting at 12 s and lasting 18 s.
                float splitDuration = (editor.getPositionMs() - editor.getDurationMs()) / 1000000f;

                // First part: from the beginning up to the split point
                ArrayList<String> cmdListPartA = new ArrayList<>();
                cmdListPartA.add("-ss");
                cmdListPartA.add("0");
                cmdListPartA.add("-t");
                cmdListPartA.add("" + editor.getDurationMs() / 1000000f);
                cmdListPartA.add("-vcodec");
                // Stream copy avoids re-encoding. The audio copy flags are added only when the
                // source has audio.
                cmdListPartA.add("copy");
                if (mediaData.hasAudio) {
                    cmdListPartA.add("-acodec");
                    cmdListPartA.add("copy");
                }
                // Duration, editOpt and prNAme are set to part A's values before its job is queued
                // and then reset for part B.
                mediaData.duration = editor.getDurationMs();
                mediaData.editOpt = getResources().getString(R.string.asSplit) + "_A";
                mediaData.prNAme = getResources().getString(R.string.prSplitA);
                FFmpegJobQueue.addOutputJob(mediaData, cmdListPartA, "." + mediaData.fExt, false, true);

                // Second part: from the split point on
                ArrayList<String> cmdListPartB = new ArrayList<>();
                cmdListPartB.add("-ss");
                cmdListPartB.add("" + editor.getDurationMs() / 1000000f);
                cmdListPartB.add("-t");
                cmdListPartB.add("" + splitDuration);
                cmdListPartB.add("-vcodec");
                cmdListPartB.add("copy");
                if (mediaData.hasAudio) {
                    cmdListPartB.add("-acodec");
                    cmdListPartB.add("copy");
                }
                // Converts part B's length back to microseconds: 18 s becomes 18,000,000.
                mediaData.duration = splitDuration * 1000000f;
                mediaData.editOpt = getResources().getString(R.string.asSplit) + "_B";
                mediaData.prNAme = getResources().getString(R.string.prSplitB);
                FFmpegJobQueue.addOutputJob(mediaData, cmdListPartB, "." + mediaData.fExt, false, true);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                break;
            case 32:
                editor.mediaData.editOpt = getResources().getString(R.string.asTrim);
                editor.mediaData.prNAme = getResources().getString(R.string.prTrim);
                // The panel supplies both the argument list, through labels, and the media data,
                // and the output keeps the source's extension.
                FFmpegJobQueue.addOutputJob(editor.mediaData, editor.labels,
                        "." + editor.mediaData.fExt, false, true);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

                break;
            case 24:
                editor.mediaData.editOpt = getResources().getString(R.string.asSpecialEffect);
                editor.mediaData.prNAme = getResources().getString(R.string.prSpecialEffect);

                // Filter-complex jobs take their filter text from the panel's title field.
                FFmpegJobQueue.addFilterComplexJob(editor.mediaData, editor.title);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                break;
            case 20:
                editor.mediaData.prNAme = getResources().getString(R.string.eoPngSequence);
                // Start is getDurationMs in seconds and length is the panel's duration in seconds.
                // The frame rate is truncated to an int, so 29.97 becomes 29.
                FFmpegJobQueue.addImageExtractionJob(editor.mediaData, editor.getDurationMs() / 1000000f,
                        (float) (editor.mediaData.duration / 1000000f), (int) editor.mediaData.frameRate);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                editor.mediaData.editOpt = getResources().getString(R.string.asChangeSpeed);
                editor.mediaData.prNAme = getResources().getString(R.string.prChangeSpeed);
                FFmpegJobQueue.addFilterComplexJob(editor.mediaData, editor.title);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

                break;
            case 8:
                editor.mediaData.editOpt = getResources().getString(R.string.asAudio);
                editor.mediaData.prNAme = getResources().getString(R.string.prAudio);
                // Unlike the other output jobs, the extension comes from the panel's description
                // and the last flag is false.
                FFmpegJobQueue.addOutputJob(editor.mediaData, editor.labels,
                        editor.description, false, false);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

                break;
            case 9:
                editor.mediaData.editOpt = getResources().getString(R.string.asVideo);
                editor.mediaData.prNAme = getResources().getString(R.string.prVideo);
                FFmpegJobQueue.addOutputJob(editor.mediaData, editor.labels,
                        "." + editor.mediaData.fExt, false, true);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

                break;
            case 19:
                editor.mediaData.editOpt = getResources().getString(R.string.asOverlay);
                editor.mediaData.prNAme = getResources().getString(R.string.prOverlay);
                FFmpegJobQueue.addFilterComplexJob(editor.mediaData, editor.title);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

                break;
            case 7:
                editor.mediaData.editOpt = getResources().getString(R.string.asRemoveClip);
                editor.mediaData.prNAme = getResources().getString(R.string.prRemoveClip);
                FFmpegJobQueue.addFilterComplexJob(editor.mediaData, editor.title);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

                break;
            case 258:
                mediaData.editOpt = getResources().getString(R.string.asGrnScrn);
                mediaData.prNAme = getResources().getString(R.string.moGreenScreen);
                mediaData.tmpFolder = editor.screenData.mMediaData.tmpFolder;
                // The job is queued with the panel's mediaData and title.
                FFmpegJobQueue.addFilterComplexJob(editor.mediaData, editor.title);
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        //Stop the preview and close this screen
        releaseAndFinish();
    }

    @Override
    public void onDownloadStarted(String assetsPathName, boolean fromAssets, long jobID) {
        // The native preview switches to the downloaded effect asset as soon as its download
        // starts. The other download callbacks do nothing.
        NativeEditor.nativeVideoEffectChange(assetsPathName);
    }

    @Override
    public void onDownloadProgress(String filePath, boolean fromAssets, long jobID, float progress) {

    }
    @Override
    public void onDownloadComplete() {
    }

    @Override
    public void onDownloadFailed() {

    }
    /*
    * Updates the native play flag and resumes playback when it is set
    * */
    @Override
    public void onPlayStateChanged(boolean play) {
        // The flag mirrors the requested state. Only true triggers a resume; false does not pause
        // here.
        NativeEditor.sdlInitialized = play;
        if(play){
            NativeEditor.resume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK for VIDEORECORDREQUEST is forwarded, as the overlay video path, and only
        // when a panel exists. Every other result is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == AppConfig.VIDEORECORDREQUEST()) {
                    if (currentEditor != null) {
                        currentEditor.onPickResult(AppConfig.VIDEORECORDREQUEST(),
                                data.getStringExtra(AppConfig.OVERLAYVIDEOSRC()));
                    }
                }
                break;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses, a duckable loss drops the volume to 0.1, and a gain resumes at
        // full volume. A permanent loss pauses without abandoning focus here.
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
            NativeEditor.pause();
        } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
            NativeEditor.setVolume(0.1f);
        } else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
            NativeEditor.resume();
            NativeEditor.setVolume(1.0f);
        } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
            NativeEditor.pause();
        }
    }

    /*
    * Stops the preview and closes the screen without queuing a job
    * */
    @Override
    public void onBackPressed() {
        // The panel pauses first. setResult is never called on this path, so the caller receives
        // RESULT_CANCELED.
        if(currentEditor!=null){
            currentEditor.onPause();
        }
        releaseAndFinish();
    }


    /*
    *
    * Activity lifecycle methods
    *
    * */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the new configuration's orientation, because resources may not yet reflect it.
        handleOrientation(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_video_edit_layout);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Stays 0 when no AudioManager is available before O. That is not
        // AUDIOFOCUS_REQUEST_GRANTED, so the error path below runs.
        int res = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            // The request is kept in the static holder so releaseAndFinish can abandon the same
            // object.
            AudioFocusHolder.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setOnAudioFocusChangeListener(this).build();
            res = audioManager.requestAudioFocus(AudioFocusHolder.audioFocusRequest);
        } else if(audioManager!=null){
            res = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }


        videoFilePath = getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
        String jsonMeta = getIntent().getStringExtra(AppConfig.MEDIADATAJASON());

        editType = getIntent().getIntExtra(AppConfig.VIDEOEDITTYPE(), editType);

        // On failure, mediaData stays null, NativeEditor is not configured and no views are looked
        // up; the screen only shows a toast and closes.
        if(videoFilePath.equals("") || res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
            releaseAndFinish();
        } else {
            mediaData = new MediaData(videoFilePath, MediaType.VIDEO);
            // This intent metadata is provisional; onNativeInitialized later applies the native
            // player's JSON over it.
            mediaData.setData(jsonMeta);

            // The native state is reset before the context, init messenger, listener and launch
            // arguments are set, so nothing from a previous session is left over.
            NativeEditor.resetState();
            NativeEditor.setContext(this);
            NativeEditor.setInitMessenger(new Messenger(messageHandler));
            NativeEditor.setScaleModeListener(this);
            NativeEditor.setLaunchArgs(buildCommandArgs());

            density = getResources().getDisplayMetrics().density;

            LinearLayout rootLayout = (LinearLayout)findViewById(R.id.rootLayout);
            surfaceView = (SDLNewSurface) findViewById(R.id.sDLSurface);
            screenEditor = (FrameLayout) findViewById(R.id.screenEditor);
            bottomOptions = (FrameLayout) findViewById(R.id.botOptions);

            LayoutTransition layoutTransition = rootLayout.getLayoutTransition();
            // Any layout change of rootLayout, such as the panel being added to bottomOptions,
            // ends in handleOrientation, which recomputes the available size.
            layoutTransition.addTransitionListener(transitionListener);

            // Size changes of children are animated. Parent animation is disabled so only this
            // layout runs the transition.
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.setAnimateParentHierarchy(false);

            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue,true);
            // The action bar height is resolved from the theme attribute and converted to pixels
            // for updateEditorSize.
            actionBarHeight =  getResources().getDimensionPixelSize(typedValue.resourceId);

            // Surface creation, change and destruction arrive at onSurfaceChanged and
            // onSurfaceDestroyed.
            surfaceView.setSurfaceListener(this);

            //Setting screen size
            int orientation = getResources().getConfiguration().orientation;
            // No panel exists yet, so this only sets screenWidth and screenHeight.
            updateEditorSize(orientation);
            //The editor panel is created in onNativeInitialized()
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int res = R.menu.all_in_one_video_menu;
        // The chroma key editor uses a menu with a next item, and every other type uses the done
        // menu; both reach onOptionsItemSelected.
        if(editType == 257) res = R.menu.multi_level_next_menu;
        menuInflater.inflate(res, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Native playback is shut down with the activity, including after the error path in
        // onCreate.
        NativeEditor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Java garbage collection is requested before the native side is told to free memory.
        System.gc();
        NativeEditor.nativeLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item ID comes through the BasicDetails helper rather than directly from
        // item.getItemId().
        int id = BasicDetails.getMenuItemId(this, item);

        switch (id){
            // Both actions hand off to the panel's onDone. Only action_done first toggles the
            // native state when it is resumed.
            case R.id.action_done:
                if(NativeEditor.isResumed()){
                    NativeEditor.toggleState();
                }
                if(currentEditor!=null){
                    currentEditor.onDone();
                }
                break;
            case R.id.next:
                if(currentEditor!=null){
                    currentEditor.onDone();
                }
                break;
        }
        // Returns true for every item, including unmatched ones, so no selection is passed on.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Native playback pauses whenever the activity leaves the foreground.
        NativeEditor.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, before the native init message has built a panel.
        NativeEditor.resume();
    }
}
