/*
 * Screen that adds audio clips to a video's soundtrack and queues the FFmpeg job. The user picks
 * audio files, which are loaded off the UI thread into a draggable list where each clip can be
 * reordered, duplicated, removed or given its own volume. A separate screen picks the start time,
 * which comes back through onActivityResult. On "done", applyAudio puts a lead segment (silence,
 * or the original audio up to the start time) before the clips, joins them into one concat filter,
 * and mixes that with the original track if the switch is on. It then queues the filter with
 * mediaData and closes. onCreate must fill mediaData, adapter and the views before the other
 * callbacks use them.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.AudioVideoFileSelectActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.MediaAdapter;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.audioprocessing.FfmpegFilterBuilder;
import com.ixmetor.androidstudio.customviews.CircularNumberPicker;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.customviews.SortableListView;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;
import com.ixmetor.androidstudio.util.AdHelper;

import java.util.ArrayList;
import java.util.Locale;

public class AddAudioActivity extends Activity implements MediaAdapter.MediaActionListener, SortableListView.DragScrollProfile, SortableListView.DropListener, SortableListView.RemoveListener {
    /**
     * Start offset in microseconds; each use divides it by 1,000,000 to get seconds.
     */
    private long startTime = 0;
    private Switch audioSwitch;
    private TextView timeText;
    private SortableListView sortableListView;
    private MediaAdapter adapter;
    private String videoPath;
    /**
     * Metadata of the video being edited, built from the JSON extra in onCreate; it is also the
     * job object passed to the queue.
     */
    private MediaData mediaData;

    /**
     * Splits the offset into hours, minutes and seconds, e.g. 3,725,500,000 µs gives 3725.5 s,
     * 125.5 s left after hours, and prints "01:02:5.50". The seconds field has width 2, so values
     * under 10 get no leading zero.
     */
    private void updateTimeText() {
        float time = startTime / 1000000f;
        float timeLeft = time % 3600;
        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02.2f", (int) (time / 3600), (int) (timeLeft / 60), timeLeft % 60));
    }

    private void loadAudioFiles(ArrayList<String> audioFiles) {
        // Paths go to the thread-pool executor as a varargs array, so metadata extraction runs off
        // the UI thread.
        new LoadAudioTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioFiles.toArray(new String[audioFiles.size()]));
    }

    /**
     * Example with a 2 s offset, the switch on, and clips at volumes 150 and 100:
     * "aevalsrc=0:d=2.0 [aoss]; amovie=A, volume=1.5 [incvol0]; amovie=B, anull [incvol1]; [aoss]
     * [incvol0] [incvol1] concat=n=3:v=0:a=1 [acon]; [0:a] [acon] amix=...". With the switch off,
     * the concat output is labelled [a] directly and no amix follows.
     */
    private void applyAudio() {
        boolean concatOnly = !audioSwitch.isChecked();
        ArrayList<String> reqFiles = new ArrayList<>();
        /* silent audio up to the start time, replaced by the trimmed original audio when only concatenating */
        StringBuilder audTrimFilter = new StringBuilder("aevalsrc=" + 0 + ":" + "d=" + startTime / 1000000f + " [aoss]; ");
        // A video without audio keeps the silent lead and is forced into concat-only mode, since
        // amix would have no [0:a] to read.
        if (mediaData.hasAudio) {
            if (concatOnly) {
                audTrimFilter = new StringBuilder("[0:a] atrim=" + 0 + ":" + startTime / 1000000f + " [aoss]; ");
            }
        } else {
            /* the video has no audio to mix with */
            concatOnly = true;
        }
        StringBuilder audConcat = new StringBuilder("[aoss] ");
        // Starts at 1 because the [aoss] lead segment is the first concat input.
        int audioCount = 1;
        for (int at = 0; at < adapter.getCount(); at++) {
            MediaData item = adapter.getItem(at);
            // At exactly 100 the clip passes through anull, so each clip still produces its own
            // [incvolN] label for the concat list.
            if (item.volumeParam != 100) {
                audTrimFilter.append("amovie=").append(FfmpegFilterBuilder.escapePath(item.fSrc)).append(", volume=").append(item.volumeParam / 100f).append(" [incvol").append(at).append("]; ");
            } else {
                audTrimFilter.append("amovie=").append(FfmpegFilterBuilder.escapePath(item.fSrc)).append(", anull [incvol").append(at).append("]; ");
            }
            audConcat.append("[incvol").append(at).append("] ");
            audioCount++;
        }
        String audMix;
        if (!concatOnly) {
            audMix = "";
            // In mix mode, duration=first cuts the result to the length of the video's own audio.
            audConcat.append("concat=n=").append(audioCount).append(":v=0:a=1 [acon];");
            audConcat.insert(0, audTrimFilter);
            audMix += " [0:a] [acon] amix=inputs=2:duration=first:dropout_transition=2 [a]";
        } else {
            audConcat.append("concat=n=").append(audioCount).append(":v=0:a=1 [a]");
            audConcat.insert(0, audTrimFilter);
            audMix = "";
        }
        audConcat.append(audMix);
        mediaData.editOpt = getResources().getString(R.string.asAddAudio);
        mediaData.prNAme = getResources().getString(R.string.prAddAudio);
        // reqFiles is passed still empty; the clip paths are already inside the filter as amovie
        // sources.
        FFmpegJobQueue.addComplexFilterJob(mediaData, audConcat.toString(), reqFiles);
        Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Inner class, so it reads and writes the outer adapter directly. Items are published one at a
     * time, so the list fills while the wait dialog is showing.
     */
    private class LoadAudioTask extends AsyncTask<String, MediaData, Boolean> {
        private PleaseWaitDialog progressDialog;
        private boolean hasMissingAudio = false;
        private AddAudioActivity owner;
        /**
         * Starts as a resource prefix; names of clips without audio are appended to it, and the
         * noAudio text is added at the end.
         */
        private String fileNames;

        private LoadAudioTask(AddAudioActivity own) {
            owner = own;
            fileNames = getResources().getString(R.string.file);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a worker thread. Only extraction happens here; adapter changes wait for
            // onProgressUpdate on the UI thread.
            for (String selectedSrc : params) {
                MediaData tempMedia = new MediaData(selectedSrc, MediaType.AUDIO);
                tempMedia.setData(MediaDataExtractor.extractMetadata(selectedSrc));
                publishProgress(tempMedia);
            }
            // Always true; the result reaches finishLoading but does not change what it does.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            finishLoading(o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = PleaseWaitDialog.show(owner, "", "", true, false);
        }

        @Override
        protected void onProgressUpdate(MediaData... values) {
            addLoadedItem(values);
        }

        /**
         * Dismisses the dialog first. The toast appears only if at least one selected file was
         * skipped.
         */
        protected void finishLoading(Boolean res) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (hasMissingAudio) {
                fileNames += getResources().getString(R.string.noAudio);
                Toast.makeText(owner, fileNames, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Each call carries a single item, so only values[0] is read. Clips without audio never
         * enter the list, and the first skipped name is appended without a comma.
         */
        protected void addLoadedItem(MediaData... values) {
            if (values[0].hasAudio) {
                adapter.add(values[0]);
                adapter.notifyDataSetChanged();
            } else {
                if (hasMissingAudio) {
                    fileNames += ", " + values[0].fName;
                } else {
                    hasMissingAudio = true;
                    fileNames += values[0].fName;
                }
            }
        }
    }

    /* duplicate the item specified by position */
    private void duplicateItem(int position) {
        // When this check fails, the list cannot grow past its current size, and the toast is
        // shown instead.
        if (BasicDetails.ensureAppActive(this)) {
            adapter.duplicateItem(position);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, R.string.noMoreAudio, Toast.LENGTH_SHORT).show();
        }
    }

    /* let the user pick audio files */
    private void launchFileSelect() {
        Intent audSelIntent = new Intent(this, AudioVideoFileSelectActivity.class);
        // The request code tells onActivityResult to treat the result as a list of selected audio
        // paths.
        startActivityForResult(audSelIntent, AppConfig.MULTIAUDIOSELECT());
    }

    private void editVolume(int position) {
        showVolumeDialog(position);
    }

    /* refresh banner advertisement */
    private void refreshAd() {
        FrameLayout adPlacer = (FrameLayout) findViewById(R.id.adsPlacer);
        AdView mAdView = AdHelper.createBannerAd(this);
        // The placer's old views are cleared only when a new banner was created, so a null result
        // leaves the current one in place.
        if (mAdView != null) {
            adPlacer.removeAllViews();
            adPlacer.addView(mAdView);
            mAdView.loadAd(AdHelper.createAdRequest());
        }
    }

    private void showVolumeDialog(final int position) {

        // Ignores positions outside the list, e.g. when the row was removed while the dialog was
        // being opened.
        if (position < adapter.getCount() && position != AdapterView.INVALID_POSITION) {
            AlertDialog.Builder settings = new AlertDialog.Builder(this);
            settings.setCancelable(true);
            settings.setTitle(R.string.selVolumeChange);
            View contentView = LayoutInflater.from(this).inflate(R.layout.circular_number_picker_dialog, null, false);
            final CircularNumberPicker picker = (CircularNumberPicker) contentView.findViewById(R.id.cnpSelector);
            picker.setMin(0);
            // Volume is a percentage from 0 to 400. applyAudio divides it by 100, so 400 becomes
            // volume=4.0.
            picker.setMax(400);
            picker.setStartProgress(adapter.getItem(position).volumeParam);
            picker.setDisplayChar(" %");
            settings.setView(contentView);
            settings.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The value is written only when OK is pressed; Cancel leaves
                            // volumeParam unchanged.
                            int selection = picker.getProgress();
                            // Choosing 100 (the original level) also shows a toast. The value
                            // takes effect on the next applyAudio.
                            switch (selection) {
                                case 100:
                                    Toast.makeText(getApplicationContext(), R.string.sameVolume, Toast.LENGTH_SHORT).show();
                                    adapter.getItem(position).volumeParam = selection;
                                    break;
                                default:
                                    adapter.getItem(position).volumeParam = selection;
                                    break;
                            }
                        }
                    });
            settings.setNegativeButton(android.R.string.cancel, null);
            settings.show();
        }
    }

    @Override
    public void onVolumeClick(View v) {
        // Maps the tapped button back to its row, because the adapter reports the view and not the
        // index.
        int position = sortableListView.getPositionForView(v);
        if (position != AdapterView.INVALID_POSITION) {
            editVolume(position);
        }
    }

    @Override
    public float getSpeed(float relativeDistanceScrolled, long delay) {
        // Beyond 80% of the scroll zone the speed jumps to count × 1000 (5 items gives 5000).
        // Below that it is linear, so 0.5 gives 5.
        return relativeDistanceScrolled > 0.8f ? adapter.getCount() / 0.001f : 10.0f * relativeDistanceScrolled;
    }

    @Override
    public void remove(int position) {
        adapter.remove(adapter.getItem(position));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void drop(int origPos, int newPos) {
        // The item is removed before it is inserted, so newPos is an index into the list without
        // the dragged item.
        MediaData draggedItem = adapter.getItem(origPos);
        adapter.remove(draggedItem);
        adapter.notifyDataSetChanged();
        adapter.insert(draggedItem, newPos);
        adapter.notifyDataSetChanged();
    }

    public void addAudFilesClick(View v) {
        switch (BasicDetails.getViewId(v)) {
            case R.id.addAudioClick:
                // When the check fails, files can still be picked while the list is empty, which
                // limits the list to one clip.
                if (BasicDetails.ensureAppActive(this)) {
                    launchFileSelect();
                } else {
                    if (adapter.getCount() < 1) {
                        launchFileSelect();
                    } else {
                        Toast.makeText(this, R.string.noMoreAudio, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.AudioStTimStr:
                Intent pickTimeIntent = new Intent(this, SingleVideoEditActivity.class);
                pickTimeIntent.putExtra(AppConfig.STARTTIME(), startTime);
                pickTimeIntent.putExtra(AppConfig.VIDEOEDITFILE(), videoPath);
                pickTimeIntent.putExtra(AppConfig.MEDIADATAJASON(), mediaData.jSonStrData);
                // Type 1 plus the current offset, path and metadata tell the editor screen to
                // return a chosen time for TIMEREQUESTCODE.
                pickTimeIntent.putExtra(AppConfig.VIDEOEDITTYPE(), 1);
                startActivityForResult(pickTimeIntent, AppConfig.TIMEREQUESTCODE());
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the list and offset stay unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConfig.MULTIAUDIOSELECT()) {
                loadAudioFiles(data.getStringArrayListExtra(AppConfig.AUDIOSELECTEDSRC()));
            } else if (requestCode == AppConfig.TIMEREQUESTCODE()) {
                // A missing extra resets the offset to 0, which applyAudio turns into a
                // zero-length lead segment.
                startTime = data.getLongExtra(AppConfig.SELECTEDTIME(), 0);
                updateTimeText();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner is rebuilt on rotation or other configuration changes, because the activity
        // is not recreated.
        refreshAd();
    }

    @Override
    public void onCopyClick(View v) {
        int position = sortableListView.getPositionForView(v);
        if (position != AdapterView.INVALID_POSITION) {
            duplicateItem(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_audio);
        setTitle(R.string.addAudioActivity);
        videoPath = getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
        String jSonStrData = getIntent().getStringExtra(AppConfig.MEDIADATAJASON());
        // On an empty path or empty metadata the screen closes before any field is set, so none of
        // the other handlers may run.
        if (jSonStrData.equals("") || videoPath.equals("")) {
            Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mediaData = new MediaData(videoPath, MediaType.VIDEO);
            mediaData.setData(jSonStrData);
            audioSwitch = (Switch) findViewById(R.id.audOption);
            timeText = (TextView) findViewById(R.id.AudioStTimStr);
            sortableListView = (SortableListView) findViewById(R.id.sortableList);
            // The list reports drops, swipe removals and scroll speed back to this activity, and
            // the adapter reports button taps, so all list edits pass through the methods above.
            sortableListView.setDropListener(this);
            sortableListView.setRemoveListener(this);
            sortableListView.setDragScrollProfile(this);
            updateTimeText();
            adapter = new MediaAdapter(this, R.layout.add_audio_list_item_new);
            adapter.setListener(this);
            sortableListView.setAdapter(adapter);
            refreshAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (BasicDetails.getMenuItemId(this, item)) {
            case R.id.action_done:
                // At least one clip is required; without one, concat would have only the lead
                // segment.
                if (adapter.getCount() >= 1) {
                    applyAudio();
                } else {
                    Toast.makeText(this, R.string.pleaseSelectAudio, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Returns true for every menu item, including ones this switch does not handle.
        return true;
    }
}
