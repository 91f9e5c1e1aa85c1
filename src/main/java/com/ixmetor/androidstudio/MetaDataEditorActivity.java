package com.ixmetor.androidstudio;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.audioprocessing.MediaInfoTask;
import com.ixmetor.androidstudio.audioprocessing.SingleFileTask;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.MediaMetaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.AdHelper;
import com.ixmetor.androidstudio.util.FileUtils;

import java.io.File;

public class MetaDataEditorActivity extends Activity {
    /**
     * Stays true until CacheLoadTask has created the cache; loadCache sets it to false while
     * holding cacheLock.
     */
    boolean cacheLoading = true;
    /**
     * Disk cache created in the background by CacheLoadTask and null until then, so code that
     * needs it has to coordinate through cacheLock and cacheLoading.
     */
    FileUtils cache;
    /**
     * Monitor guarding cache and cacheLoading; loadCache holds it while assigning both and then
     * calls notifyAll so any thread waiting on it can continue.
     */
    final Object cacheLock = new Object();
    /**
     * Created in loadVideoIcons only after the cache task has finished, so it is null before that
     * point.
     */
    public SingleFileTask thumbnailTask = null;

    /**
     * Replaced in onCreate by the intent extra; an empty value makes onCreate finish the activity
     * without binding anything.
     */
    String videoPath = "";
    /**
     * The model that populateFields reads from and collectFields writes back to; it is also the
     * object handed to the job queue.
     */
    MediaMetaData mediaMetaData;
    /**
     * Also used as the default for the boolean extra, so a missing extra treats the file as video;
     * it selects the MediaType of mediaData and is passed to MediaInfoTask.
     */
    private boolean isVideo = true;

    ImageView thumbnailView;
    TextView nameView;
    private ScrollView scrollView;

    private LinearLayout containerLayout;
    private EditText titleEdit, artistEdit, albumArtistEdit, albumEdit, genreEdit,
            publisherEdit, composerEdit, discNumEdit, trackEdit;
    private EditText languageEdit, commentsEdit, copyrightEdit;

    /**
     * Built in onCreate only when the intent data are present; it carries the data string and the
     * operation labels set when the user taps done.
     */
    private MediaData mediaData;

    /**
     * Removes existing child views before adding the new banner, so repeated calls from onCreate
     * and each configuration change never stack banners. If AdHelper returns null, the placeholder
     * keeps whatever it already showed.
     */
    private void showAds() {
        FrameLayout adsPlacer = (FrameLayout) findViewById(R.id.adsPlacer);
        AdView adView = AdHelper.createBannerAd(this);
        if (adView != null) {
            adsPlacer.removeAllViews();
            adsPlacer.addView(adView);
            adView.loadAd(AdHelper.createAdRequest());
        }
    }

    /**
     * Pins the layout height to the measured wrap-content height, so a field that already holds
     * text is shown open; empty fields keep their layout height, which dataBtnClick later tests
     * for zero.
     */
    private void fitHeightToContent(View v) {
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v.getLayoutParams().height = v.getMeasuredHeight();
        v.requestLayout();
    }


    /**
     * Chains two thread-pool tasks: CacheLoadTask creates the cache in the "videoIcons" directory,
     * and its onPostExecute, which runs on the UI thread, then starts a SingleFileTask for
     * videoPath. This order means the thumbnail task is only built after loadCache has assigned
     * cache.
     */
    private void loadVideoIcons() {
        File dir = FileUtils.getCacheDirectory("videoIcons");
        new CacheLoadTask() {
            // The Boolean from loadCache is ignored; the thumbnail task starts whatever it is.
            protected void startThumbnailTask(Boolean result) {
                File file = new File(videoPath);
                thumbnailTask = new SingleFileTask(file, cache, cacheLock, cacheLoading) {
                    // Shows the loaded bitmap if there is one, and otherwise a movie or music-note
                    // icon chosen by media type. A null item leaves the image unchanged, but the
                    // file name is set in every case.
                    protected void showThumbnail(MediaItem mediaItem) {
                        if (mediaItem != null) {
                            if (mediaItem.thumbnail != null) {
                                thumbnailView.setImageBitmap(mediaItem.thumbnail);
                            } else {
                                if (mediaItem.mediaType == MediaType.VIDEO) {
                                    thumbnailView.setImageResource(R.drawable.ic_movie_white_24dp);
                                } else {
                                    thumbnailView.setImageResource(R.drawable.ic_music_note_white_24dp);
                                }
                            }
                        }
                        nameView.setText(file.getName());
                    }

                    @Override
                    protected void onPostExecute(MediaItem result) {
                        showThumbnail(result);
                    }
                };
                // Runs on the thread pool so it does not wait behind other AsyncTasks on the
                // default serial executor.
                thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread after doInBackground has returned, so the views touched by
                // the thumbnail task are safe to use.
                startThumbnailTask((Boolean) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{dir});
    }

    // Animates the view's height from 0 up to its measured height.
    private void expandView(final View view) {
        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The target is measured once before the animation starts, and each frame scales the
        // height from 0 toward it; for example, a target of 120 px at interpolatedTime 0.5 gives a
        // height of 60.
        final int targetHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            // Set in initialize rather than in the constructor, so they are in place before the
            // first applyTransformation call.
            int endHeight, startHeight, distance;

            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                endHeight = targetHeight;
                startHeight = 0;
                distance = (endHeight - startHeight);
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = startHeight + (int) (distance * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that this animation changes layout bounds, because it
                // rewrites the height layout parameter on every frame.
                return true;
            }
        };

        // The animation lasts 200 ms, and the fill settings keep the final frame's state after it
        // ends instead of reverting.
        a.setDuration(200);
        a.setFillEnabled(true);
        a.setFillAfter(true);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets the exact target height at the end so the final size does not depend on the
                // last interpolated frame, then focuses the field so the user can type at once.
                view.getLayoutParams().height = targetHeight;
                view.requestLayout();
                view.requestFocus();
            }
        });
        view.startAnimation(a);
        a.reset();
    }

    /**
     * Starts thumbnail loading and then looks up the twelve edit fields. It must run before
     * populateFields, clearAllFocus or dataBtnClick, because all of them dereference these fields.
     */
    private void bindViews() {
        loadVideoIcons();
        titleEdit = (EditText) findViewById(R.id.titleTxt);
        artistEdit = (EditText) findViewById(R.id.artistTxt);
        albumArtistEdit = (EditText) findViewById(R.id.albumArtistTxt);
        albumEdit = (EditText) findViewById(R.id.albumTxt);
        genreEdit = (EditText) findViewById(R.id.genreTxt);
        publisherEdit = (EditText) findViewById(R.id.publisherTxt);
        composerEdit = (EditText) findViewById(R.id.composerTxt);
        discNumEdit = (EditText) findViewById(R.id.discNumTxt);
        trackEdit = (EditText) findViewById(R.id.trackTxt);
        languageEdit = (EditText) findViewById(R.id.languageTxt);
        commentsEdit = (EditText) findViewById(R.id.commentsTxt);
        copyrightEdit = (EditText) findViewById(R.id.copyrightTxt);

        // Any touch on the scroll area moves focus to the container and clears it from every
        // field; returning false lets the ScrollView still handle the touch and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                containerLayout.requestFocus();
                clearAllFocus();
                return false;
            }
        });
    }

    /**
     * Called on scroll-area touches and when the hardware keyboard is reported hidden.
     */
    private void clearAllFocus() {
        titleEdit.clearFocus();
        artistEdit.clearFocus();
        albumArtistEdit.clearFocus();
        albumEdit.clearFocus();
        genreEdit.clearFocus();
        publisherEdit.clearFocus();
        composerEdit.clearFocus();
        discNumEdit.clearFocus();
        trackEdit.clearFocus();
        languageEdit.clearFocus();
        commentsEdit.clearFocus();
        copyrightEdit.clearFocus();
    }

    /**
     * Copies the twelve values into their fields, then opens to content height each field whose
     * text is non-empty. Empty fields keep their layout height and can be opened later through
     * dataBtnClick.
     */
    final void populateFields() {
        titleEdit.setText(mediaMetaData.getTitle());
        artistEdit.setText(mediaMetaData.getArtist());
        albumArtistEdit.setText(mediaMetaData.getAlbumArtist());
        albumEdit.setText(mediaMetaData.getAlbum());
        genreEdit.setText(mediaMetaData.getGenre());
        publisherEdit.setText(mediaMetaData.getPublisher());
        composerEdit.setText(mediaMetaData.getComposer());
        discNumEdit.setText(mediaMetaData.getDisc());
        trackEdit.setText(mediaMetaData.getTrack());
        languageEdit.setText(mediaMetaData.getLanguage());
        commentsEdit.setText(mediaMetaData.getComment());
        copyrightEdit.setText(mediaMetaData.getCopyright());

        if (!titleEdit.getText().toString().equals(""))
            fitHeightToContent(titleEdit);
        if (!artistEdit.getText().toString().equals(""))
            fitHeightToContent(artistEdit);
        if (!albumArtistEdit.getText().toString().equals(""))
            fitHeightToContent(albumArtistEdit);
        if (!albumEdit.getText().toString().equals(""))
            fitHeightToContent(albumEdit);
        if (!genreEdit.getText().toString().equals(""))
            fitHeightToContent(genreEdit);
        if (!publisherEdit.getText().toString().equals(""))
            fitHeightToContent(publisherEdit);
        if (!composerEdit.getText().toString().equals(""))
            fitHeightToContent(composerEdit);
        if (!discNumEdit.getText().toString().equals(""))
            fitHeightToContent(discNumEdit);
        if (!trackEdit.getText().toString().equals(""))
            fitHeightToContent(trackEdit);
        if (!languageEdit.getText().toString().equals(""))
            fitHeightToContent(languageEdit);
        if (!commentsEdit.getText().toString().equals(""))
            fitHeightToContent(commentsEdit);
        if (!copyrightEdit.getText().toString().equals(""))
            fitHeightToContent(copyrightEdit);
    }

    /**
     * The reverse of populateFields; a field left empty is stored as an empty string, not skipped.
     */
    private void collectFields() {
        mediaMetaData.setTitle(titleEdit.getText().toString());
        mediaMetaData.setArtist(artistEdit.getText().toString());
        mediaMetaData.setAlbumArtist(albumArtistEdit.getText().toString());
        mediaMetaData.setAlbum(albumEdit.getText().toString());
        mediaMetaData.setGenre(genreEdit.getText().toString());
        mediaMetaData.setPublisher(publisherEdit.getText().toString());
        mediaMetaData.setComposer(composerEdit.getText().toString());
        mediaMetaData.setDisc(discNumEdit.getText().toString());
        mediaMetaData.setTrack(trackEdit.getText().toString());
        mediaMetaData.setLanguage(languageEdit.getText().toString());
        mediaMetaData.setComment(commentsEdit.getText().toString());
        mediaMetaData.setCopyright(copyrightEdit.getText().toString());
    }

    /**
     * Maps each button id to its field and animates the field open only when it is both empty and
     * still at height zero, so a filled or already opened field is never animated again. Unknown
     * ids do nothing.
     */
    public void dataBtnClick(View v) {
        switch (BasicDetails.getViewId(v)) {
            case R.id.titleBtn:
                if (titleEdit.getText().toString().equals(""))
                    if (titleEdit.getLayoutParams().height == 0) {
                        expandView(titleEdit);
                    }
                break;
            case R.id.artistBtn:
                if (artistEdit.getText().toString().equals(""))
                    if (artistEdit.getLayoutParams().height == 0) {
                        expandView(artistEdit);
                    }
                break;
            case R.id.albumArtistBtn:
                if (albumArtistEdit.getText().toString().equals(""))
                    if (albumArtistEdit.getLayoutParams().height == 0) {
                        expandView(albumArtistEdit);
                    }
                break;
            case R.id.albumBtn:
                if (albumEdit.getText().toString().equals(""))
                    if (albumEdit.getLayoutParams().height == 0) {
                        expandView(albumEdit);
                    }
                break;
            case R.id.genreBtn:
                if (genreEdit.getText().toString().equals(""))
                    if (genreEdit.getLayoutParams().height == 0) {
                        expandView(genreEdit);
                    }
                break;
            case R.id.publisherBtn:
                if (publisherEdit.getText().toString().equals(""))
                    if (publisherEdit.getLayoutParams().height == 0) {
                        expandView(publisherEdit);
                    }
                break;
            case R.id.composerBtn:
                if (composerEdit.getText().toString().equals(""))
                    if (composerEdit.getLayoutParams().height == 0) {
                        expandView(composerEdit);
                    }
                break;
            case R.id.discNumBtn:
                if (discNumEdit.getText().toString().equals(""))
                    if (discNumEdit.getLayoutParams().height == 0) {
                        expandView(discNumEdit);
                    }
                break;
            case R.id.trackBtn:
                if (trackEdit.getText().toString().equals(""))
                    if (trackEdit.getLayoutParams().height == 0) {
                        expandView(trackEdit);
                    }
                break;
            case R.id.languageBtn:
                if (languageEdit.getText().toString().equals(""))
                    if (languageEdit.getLayoutParams().height == 0) {
                        expandView(languageEdit);
                    }
                break;
            case R.id.commentsBtn:
                if (commentsEdit.getText().toString().equals(""))
                    if (commentsEdit.getLayoutParams().height == 0) {
                        expandView(commentsEdit);
                    }
                break;
            case R.id.copyrightBtn:
                if (copyrightEdit.getText().toString().equals(""))
                    if (copyrightEdit.getLayoutParams().height == 0) {
                        expandView(copyrightEdit);
                    }
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the hidden-keyboard case clears field focus, while the banner is rebuilt on every
        // configuration change.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            clearAllFocus();
        }
        showAds();
    }

    /**
     * Created only when mediaMetaData is not trimmed; the anonymous subclass reads the tag fields
     * of this instance after loading.
     */
    MediaInfoTask metaDataLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_metadata_editor_new);
        setTitle(R.string.asOptChangeinfo);
        // All four values come from intent extras whose keys are supplied by AppConfig.
        mediaMetaData = getIntent().getParcelableExtra(AppConfig.MEDIAMETADATA());
        videoPath = getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
        String mDataString = getIntent().getStringExtra(AppConfig.MEDIADATAJASON());
        isVideo = getIntent().getBooleanExtra(AppConfig.VIDEOCHANGEINFO(), isVideo);

        thumbnailView = (ImageView) findViewById(R.id.videoIcon);
        nameView = (TextView) findViewById(R.id.videoName);

        scrollView = (ScrollView) findViewById(R.id.myContainer);
        containerLayout = (LinearLayout) findViewById(R.id.myLin);
        // Either empty value ends the screen with a toast, and nothing is bound in that case.
        if (mDataString.equals("") || videoPath.equals("")) {
            Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            mediaData = new MediaData(videoPath, isVideo ? MediaType.VIDEO : MediaType.AUDIO);
            mediaData.setData(mDataString);
            bindViews();
            // Metadata is read from the file only when mediaMetaData is not trimmed. Otherwise
            // the fields show the values passed in mediaMetaData.
            if (!mediaMetaData.isTrimmed()) {
                // The loaded tags are copied in applyLoadedData, which is called from
                // onProgressUpdate on the UI thread, so populateFields may touch the views there.
                // Each progress update copies all twelve values again and refreshes the fields.
                metaDataLoader = new MediaInfoTask(this, videoPath, isVideo) {
                    protected void applyLoadedData(Boolean... values) {
                        mediaMetaData.setTitle(metaDataLoader.title);
                        mediaMetaData.setArtist(metaDataLoader.artist);
                        mediaMetaData.setAlbumArtist(metaDataLoader.albumArtist);
                        mediaMetaData.setAlbum(metaDataLoader.album);
                        mediaMetaData.setGenre(metaDataLoader.genre);
                        mediaMetaData.setPublisher(metaDataLoader.publisher);
                        mediaMetaData.setComposer(metaDataLoader.composer);
                        mediaMetaData.setDisc(metaDataLoader.disc);
                        mediaMetaData.setTrack(metaDataLoader.track);
                        mediaMetaData.setLanguage(metaDataLoader.language);
                        mediaMetaData.setComment(metaDataLoader.comment);
                        mediaMetaData.setCopyright(metaDataLoader.copyright);
                        populateFields();
                    }

                    @Override
                    protected void onProgressUpdate(Object[] values) {
                        // The raw AsyncTask passes Object[], so the array is cast to the Boolean[]
                        // that applyLoadedData expects.
                        applyLoadedData((Boolean[]) values);
                    }
                };
                metaDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                populateFields();
            }
            // Ads are loaded only on the success path, after the fields and background tasks are
            // set up.
            showAds();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (BasicDetails.getMenuItemId(this, item)) {
            case R.id.action_done:
                // Collecting first means the queued job receives the edited values rather than the
                // loaded ones.
                collectFields();
                mediaData.editOpt = getResources().getString(R.string.asChangeInfo);
                mediaData.prNAme = getResources().getString(R.string.prChangeInfo);
                // Both branches queue the same job and differ only in the boolean argument, which
                // passes on mediaMetaData's stereo flag.
                if (mediaMetaData.isStereo()) {
                    FFmpegJobQueue.addStreamCopyJob(mediaData, mediaMetaData, true);
                } else {
                    FFmpegJobQueue.addStreamCopyJob(mediaData, mediaMetaData, false);
                }
                Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
                // The screen closes right after queuing, and the work continues through
                // FFmpegJobQueue.
                this.finish();
                break;
            default:
                break;
        }
        // Returns true for every item, including unknown ids, so all menu selections are treated
        // as consumed.
        return true;
    }

    /**
     * Raw AsyncTask whose background step creates the cache; loadVideoIcons subclasses it to
     * continue on the UI thread once the cache exists.
     */
    class CacheLoadTask extends AsyncTask {
        protected Boolean loadCache(File... params) {
            synchronized (cacheLock) {
                File cacheDir = params[0];
                // The cap is 1024 * 1024 * 5 = 5,242,880 bytes.
                cache = FileUtils.createCache(cacheDir, 1024 * 1024 * 5); // 5MB cap
                cacheLoading = false;
                cacheLock.notifyAll(); // Notify cache loading is finished
            }
            return true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] must be the cache directory; loadVideoIcons passes exactly one File.
            return loadCache((File[]) params);
        }
    }

}
