/*
 * Lets the user order, duplicate, remove and add media files, then queues them for conversion or
 * joining and closes. The starting files come in as two parallel intent lists (paths and raw data)
 * and fill a MediaAdapter bound to a drag-sortable list; this activity listens for drops,
 * removals, copy clicks and drag-scroll speed. Added files come back from a file browser through
 * onActivityResult. In video mode a ThumbnailTask opens a disk cache on a background thread and
 * fills missing thumbnails, with cacheLock coordinating cache access. The Convert or Join button
 * picks convertMode, a dialog picks output settings, and OK hands the list to FFmpegJobQueue
 * before finishing.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixmetor.androidstudio.adapters.MediaAdapter;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.customviews.SortableListView;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.filebrowsers.AudioFileBrowserActivity;
import com.ixmetor.androidstudio.filebrowsers.VideoFileBrowserActivity;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class MultiMediaSorterActivity extends Activity
		implements MediaAdapter.MediaActionListener,
		SortableListView.DragScrollProfile,
		SortableListView.DropListener,
		SortableListView.RemoveListener {
	private MediaAdapter mediaAdapter;
	private SortableListView sortableList;
	private Button joinButton;
	/**
	 * Read from the intent in onCreate; it decides the item type, whether thumbnails and the
	 * stretch option appear, and which output dialog opens.
	 */
	private boolean videoMode = true;
	/**
	 * Set by optionBtnClick and read by the dialog OK handlers: true queues all items for
	 * conversion, false queues one join of the whole list.
	 */
	private boolean convertMode = true;
	/**
	 * Output format values from a resource array, indexed by the format spinner's selected
	 * position.
	 */
	private String[] formatValues;
	private Spinner sizeSpinner, formatSpinner;
	private CheckBox stretchCheckBox;
	private FileUtils thumbCache;
	/**
	 * Guards thumbCache and cacheNotReady; readers wait on it until the background task has
	 * created the cache and cleared the flag.
	 */
	private final Object cacheLock = new Object();
	private boolean cacheNotReady = true;
	/**
	 * Audio output format chosen in the single-choice dialog; -1 means nothing is chosen yet, and
	 * OK does not queue anything in that state.
	 */
	private int outputFormatIndex = -1;

	/**
	 * Each call starts a new task that copies the adapter's current items, so calling it again
	 * after adding files also covers the new rows.
	 */
	private void startThumbnailLoading() {
		File videoIcons = FileUtils.getCacheDirectory("videoIcons");
		(new ThumbnailTask(this)).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, videoIcons);
	}

	/**
	 * A fresh layout is inflated for each dialog and the spinner fields are repointed to it, so
	 * confirmListener reads the spinners of the dialog shown last.
	 */
	private View createConfigView() {
		View configView = LayoutInflater.from(this)
				.inflate(R.layout.multi_video_confi, null, false);
		sizeSpinner = (Spinner) configView.findViewById(R.id.vdoSizes);
		formatSpinner = (Spinner) configView.findViewById(R.id.vdoFormat);
		return configView;
	}

	private void duplicateItem(int pos) {
		mediaAdapter.duplicateItem(pos);
		mediaAdapter.notifyDataSetChanged();
		// Joining needs at least two rows, so a copy that brings the count to two reveals the Join
		// button.
		if (mediaAdapter.getCount() > 1) {
			joinButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Audio counterpart of confirmListener. In convert mode every item gets the convert labels and
	 * the whole list goes to the extract queue. In join mode only the first item carries the join
	 * labels and the list is passed in its on-screen order. Both branches finish the activity.
	 */
	private void processQueue() {
		if (convertMode) {
			ArrayList<MediaData> queuedAudio =
					new ArrayList<>();
			for (int i = 0; i < mediaAdapter.getCount(); i++) {
				mediaAdapter.getItem(i).editOpt
						= getResources().getString(R.string.asConvert);
				mediaAdapter.getItem(i).prNAme
						= getResources().getString(R.string.prConvert);
				queuedAudio.add(mediaAdapter.getItem(i));
			}
			FFmpegJobQueue.addAudioExtractJobs(queuedAudio, outputFormatIndex);
			finishWithQueued();
		} else {
			mediaAdapter.getItem(0).editOpt
					= getResources().getString(R.string.asJoin);
			mediaAdapter.getItem(0).prNAme
					= getResources().getString(R.string.prJoin);
			ArrayList<MediaData> queuedAudio =
					new ArrayList<>();
			for (int i = 0; i < mediaAdapter.getCount(); i++) {
				queuedAudio.add(mediaAdapter.getItem(i));
			}
			FFmpegJobQueue.addConcatAudioJob(queuedAudio, outputFormatIndex);
			finishWithQueued();
		}
	}

	private void finishWithQueued() {
		Toast.makeText(getApplicationContext(), R.string.processAddedInQueue,
				Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public float getSpeed(float absPos, long time) {
		// Drag-scroll speed: near the edge (absPos above 0.8) it becomes the item count divided by
		// 0.001, e.g. 5 items give 5000; otherwise it grows linearly, e.g. absPos 0.5 gives 5.
		if (absPos > 0.8f) {
			return mediaAdapter.getCount() / 0.001f;
		} else {
			return 10.0f * absPos;
		}
	}

	@Override
	public void remove(int which) {
		mediaAdapter.remove(mediaAdapter.getItem(which));
		mediaAdapter.notifyDataSetChanged();
		// Once one row or none is left there is nothing to join, so the Join button is hidden.
		if (mediaAdapter.getCount() <= 1) {
			joinButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void drop(int from, int to) {
		// A move is a removal then an insertion at the target index, e.g. dragging from 0 to 2 in
		// [A, B, C] gives [B, C, A].
		MediaData item = mediaAdapter.getItem(from);
		mediaAdapter.remove(item);
		mediaAdapter.notifyDataSetChanged();
		mediaAdapter.insert(item, to);
		mediaAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK &&
				requestCode == AppConfig.RCREQUEST()) {
			// The two extras are parallel: entry i of the raw data belongs to path i, and rawData
			// must have at least as many entries as filePaths.
			ArrayList<String> filePaths = data.getStringArrayListExtra
					(AppConfig.VIDEOEDITFILE());
			ArrayList<String> rawData = data.getStringArrayListExtra
					(AppConfig.MEDIADATAJASON());
			for (int i = 0; i < filePaths.size(); i++) {
				MediaData mediaItem = new MediaData(filePaths.get(i),
						videoMode ? MediaType.VIDEO : MediaType.AUDIO);
				mediaItem.setData(rawData.get(i));
				mediaAdapter.add(mediaItem);
			}
			mediaAdapter.notifyDataSetChanged();
			// Visibility is recomputed from the new count, because rows may have been removed
			// before the files were added.
			if (mediaAdapter.getCount() > 1) {
				joinButton.setVisibility(View.VISIBLE);
			} else {
				joinButton.setVisibility(View.GONE);
			}
			if (videoMode) {
				startThumbnailLoading();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCopyClick(View v) {
		// Turns the tapped copy button into its row index; a view outside the list yields
		// INVALID_POSITION and is ignored.
		int which = sortableList.getPositionForView(v);
		if (which != ListView.INVALID_POSITION) {
			duplicateItem(which);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_video_sorter);
		setTitle(R.string.selectOption);
		// Defaults to video mode when the extra is missing.
		videoMode = getIntent().getBooleanExtra(AppConfig.MULTIFILEVIDEOEDITOR(), true);
		ArrayList<String> filePaths = getIntent().getStringArrayListExtra
				(AppConfig.VIDEOEDITFILE());
		ArrayList<String> rawData = getIntent().getStringArrayListExtra
				(AppConfig.MEDIADATAJASON());
		if (videoMode) {
			findViewById(R.id.strtchVdoOpt).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.strtchVdoOpt).setVisibility(View.GONE);
		}
		stretchCheckBox = (CheckBox) findViewById(R.id.stretchVideos);
		sortableList = (SortableListView) findViewById(R.id.sortableList);
		sortableList.setDropListener(this);
		sortableList.setRemoveListener(this);
		sortableList.setDragScrollProfile(this);
		mediaAdapter = new MediaAdapter(this, R.layout.multi_video_sorter_item);
		mediaAdapter.setListener(this);
		mediaAdapter.setShowThumbnails(videoMode);
		// Same parallel-list rule as onActivityResult: rawData.get(i) supplies the data for
		// filePaths.get(i).
		for (int i = 0; i < filePaths.size(); i++) {
			MediaData mediaItem = new MediaData(filePaths.get(i),
					videoMode ? MediaType.VIDEO : MediaType.AUDIO);
			mediaItem.setData(rawData.get(i));
			mediaAdapter.add(mediaItem);
		}
		joinButton = (Button) findViewById(R.id.mediaJoin);
		if (mediaAdapter.getCount() <= 1) {
			joinButton.setVisibility(View.GONE);
		}
		formatValues = getResources().getStringArray(R.array.vdo_format_value);
		// Thumbnail loading starts only after the adapter is attached, so published progress
		// refreshes a list that is already on screen.
		sortableList.setAdapter(mediaAdapter);
		if (videoMode) {
			startThumbnailLoading();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.multi_media_sorter_menu, menu);
		return true;
	}

	@Override
	public void onVolumeClick(View v) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both branches open a browser in multi-select mode under RCREQUEST, so the chosen files
		// come back through onActivityResult. The method returns true for every menu item.
		switch (BasicDetails.getMenuItemId(this,item)) {
			case R.id.action_add_media:
				if (videoMode) {
					Intent intent = new Intent(this,
							VideoFileBrowserActivity.class);
					intent.putExtra(AppConfig.VIDEOEDITTYPE(), AppConfig.VIDEOMULTIPLESELECT());
					startActivityForResult(intent, AppConfig.RCREQUEST());
				} else {
					Intent intent = new Intent(this, AudioFileBrowserActivity.class);
					intent.putExtra(AppConfig.VIDEOEDITTYPE(), AppConfig.VIDEOMULTIPLESELECT());
					startActivityForResult(intent, AppConfig.RCREQUEST());
				}
				break;
			default:
				break;
		}
		return true;
	}

	public void optionBtnClick(View v) {
		// An unknown button id leaves convertMode as it was.
		switch (BasicDetails.getViewId(v)) {
			case R.id.mediaJoin:
				convertMode = false;
				break;
			case R.id.media_Convert:
				convertMode = true;
				break;
			default:
				break;
		}
		// An empty list opens no dialog.
		if (mediaAdapter.getCount() >= 1) {
			if(videoMode) {
				AlertDialog.Builder alertBuilder =
						new AlertDialog.Builder(this);
				alertBuilder.setCancelable(true);
				alertBuilder.setTitle(R.string.selOutputConfig);
				alertBuilder.setView(createConfigView());
				alertBuilder.setPositiveButton(android.R.string.ok,
						confirmListener);
				alertBuilder.setNegativeButton(android.R.string.cancel, null);
				alertBuilder.show();
			}else{
				AlertDialog.Builder alertBuilder =
						new AlertDialog.Builder(this);
				alertBuilder.setCancelable(true);
				alertBuilder.setTitle(R.string.selOutputFormat);
				String [] formatsNames={getResources().getString(R.string.mp3Audio),
						getResources().getString(R.string.amrAudio),
						getResources().getString(R.string.m4aAudio),
						getResources().getString(R.string.wavAudio)};
				// The checked entry starts at outputFormatIndex, so an earlier choice is
				// preselected and -1 shows nothing checked.
				alertBuilder.setSingleChoiceItems(formatsNames, outputFormatIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								outputFormatIndex = which;
							}
						});
				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK with no format chosen closes the dialog without queuing.
						if(outputFormatIndex>-1) {
							processQueue();
						}
					}
				});
				alertBuilder.setNegativeButton(android.R.string.cancel,
						null);
				alertBuilder.show();
			}
		}
	}

	/**
	 * Video OK handler: takes the size text and format position from the spinners of the latest
	 * config view and maps the position through formatValues, passing both the value and the
	 * index. Convert and join then split as in processQueue.
	 */
	private DialogInterface.OnClickListener confirmListener
			= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dInterface, int which) {
			String selSize = sizeSpinner.getSelectedItem().toString();
			int selFormatIndex = formatSpinner.getSelectedItemPosition();
			if (convertMode) {
				ArrayList<MediaData> queuedVideos =
						new ArrayList<>();
				for (int i = 0; i < mediaAdapter.getCount(); i++) {
					mediaAdapter.getItem(i).editOpt
							= getResources().getString(R.string.asConvert);
					mediaAdapter.getItem(i).prNAme
							= getResources().getString(R.string.prConvert);
					queuedVideos.add(mediaAdapter.getItem(i));
				}
				FFmpegJobQueue.addTranscodeJobs(queuedVideos, selSize,
						formatValues[selFormatIndex], selFormatIndex,
						stretchCheckBox.isChecked());
				finishWithQueued();
			} else {
				mediaAdapter.getItem(0).editOpt
						= getResources().getString(R.string.asJoin);
				mediaAdapter.getItem(0).prNAme
						= getResources().getString(R.string.prJoin);
				ArrayList<MediaData> queuedVideos =
						new ArrayList<>();
				for (int i = 0; i < mediaAdapter.getCount(); i++) {
					queuedVideos.add(mediaAdapter.getItem(i));
				}
				FFmpegJobQueue.addConcatVideoJob(queuedVideos, selSize,
						formatValues[selFormatIndex], selFormatIndex,
						stretchCheckBox.isChecked());
				finishWithQueued();
			}
		}
	};

	/**
	 * Opens the thumbnail disk cache on a background thread, then, for each video item without a
	 * sample image, takes the bitmap from the cache or makes a micro thumbnail, caches it and
	 * stores it on the item. After each such item it publishes progress so the list redraws.
	 */
	private class ThumbnailTask extends AsyncTask<File, Void, Boolean> {
		private MultiMediaSorterActivity activity;
		/**
		 * The list's items when the task is made on the UI thread. The background loop reads this
		 * copy, so removing or dragging rows meanwhile cannot shift it.
		 */
		private final ArrayList<MediaData> items = new ArrayList<>();

		private ThumbnailTask(MultiMediaSorterActivity a) {
			activity = a;
			for (int i = 0; i < a.mediaAdapter.getCount(); i++)
				items.add(a.mediaAdapter.getItem(i));
		}

		/**
		 * Blocks until generateThumbnails has created the cache; an interruption is ignored and
		 * the loop checks the flag again. Returns null when the cache could not be created.
		 */
		private Bitmap getCachedThumbnail(String key) {
			Bitmap bitmap;
			synchronized (cacheLock) {
				// Block until the disk cache has been opened
				while (cacheNotReady) {
					try {
						cacheLock.wait();
					} catch (InterruptedException e) {
						// Empty
					}
				}
				bitmap = thumbCache != null ? thumbCache.getBitmap(key) :
						null;
			}
			return bitmap;
		}

		private void cacheThumbnail(String key, Bitmap bitmap) {
			synchronized (cacheLock) {
				// Only stores a key that is not yet cached, so an existing bitmap is kept.
				if (thumbCache != null &&
						thumbCache.getBitmap(key) == null) {
					thumbCache.addBitmap(key, bitmap);
				}
			}
		}

		protected Boolean generateThumbnails(File... params) {
			synchronized (cacheLock) {
				File cacheDir = params[0];
				// 5242880 bytes is 5 × 1024 × 1024, a 5 MiB cache.
				long size = 5242880L;
				thumbCache = FileUtils.createCache(cacheDir, size);
				// The flag is cleared and notifyAll is called while holding the lock, so any
				// thread waiting in getCachedThumbnail wakes and sees a set thumbCache.
				cacheNotReady = false;
				cacheLock.notifyAll();
			}
			if (!cacheNotReady) {
				for (int i = 0; i < items.size(); i++) {
					MediaData item = items.get(i);
					if (item.type == MediaType.VIDEO) {
						if (item.sampImg == null) {
							// The thumbnail cache is keyed on the file source string.
							String key = String.valueOf(item.fSrc);
							try {
								Bitmap bitmap = getCachedThumbnail(key);
								// Thumbnails are no longer made or stored after the task is
								// cancelled.
								if (bitmap == null && !isCancelled()) {
									bitmap = ThumbnailUtils.createVideoThumbnail(item.fSrc,
											MediaStore.Images.Thumbnails.MICRO_KIND);
								}
								if (bitmap != null && !isCancelled()) {
									cacheThumbnail(key, bitmap);
								} else if (!isCancelled()) {
									bitmap = null;
								}
								if (!isCancelled()) {
									item.sampImg = bitmap;
								}
							} catch (OutOfMemoryError e) {
								System.gc();
								Runtime.getRuntime().gc();
							}
							// Runs for every video item that lacked a thumbnail, even when none
							// was produced, and triggers onProgressUpdate on the UI thread.
							publishProgress();
						}
					}
				}
			}
			return true;
		}

		/**
		 * Called on the UI thread through onProgressUpdate; it refreshes the adapter so newly set
		 * sampImg bitmaps appear.
		 */
		protected void updateProgress(Void... values) {
			activity.mediaAdapter.notifyDataSetChanged();
		}

		@Override
		protected Boolean doInBackground(File... params) {
			return generateThumbnails(params);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}
	}
}
