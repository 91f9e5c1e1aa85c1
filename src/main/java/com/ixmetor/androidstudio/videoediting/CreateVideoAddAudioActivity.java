/*
 * Builds a video from a list of images plus user-chosen audio tracks and queues the encoding job.
 * The launching Intent supplies the image paths, an edit type and a rate. The user adds audio
 * files to a reorderable list, then picks an output size and format. ImageToVideoTask renders each
 * image as a numbered JPEG in a fresh temp folder, then queueVideoCreation hands that folder, the
 * audio list and the timing to FFmpegJobQueue and closes the activity. The tempDir field ties
 * these steps together: createVideo sets it, and the frame task and the job read it afterwards.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixmetor.androidstudio.AudioVideoFileSelectActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.adapters.MediaAdapter;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.customviews.CircularNumberPicker;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.customviews.SortableListView;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class CreateVideoAddAudioActivity extends Activity implements
		MediaAdapter.MediaActionListener {
	/**
	 * Holds the audio MediaData rows in on-screen order; that order is copied into the queued job.
	 */
	private MediaAdapter adapter;
	/**
	 * 0 means frameRate is images per second; any other value makes it seconds per image (see
	 * queueVideoCreation). Stays 0 if the Intent omits it.
	 */
	private int editType = 0;
	private static String logTag = "CreateVideoAddAudioActivity";
	private int frameRate = 1;
	private ArrayList<String> imagePaths = null;
	private Spinner formatSpinner;

	/**
	 * Parallel to the format spinner's entries and indexed by its selected position.
	 */
	private String[] formatValues;
	private SortableListView sortableList;
	private Spinner sizeSpinner;
	/**
	 * Rebuilt on each createVideo call and read later by the frame task and queueVideoCreation.
	 */
	private String tempDir;
	private CheckBox stretchCheckBox;

	private void copyItem(int position) {
		adapter.duplicateItem(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every call makes a new time-stamped folder, so frames from an earlier attempt are never
	 * mixed in. The task runs on the thread pool and receives the stretch choice as it stands at
	 * this moment.
	 */
	private void createVideo(int videoWidth, int videoHeight) {
		tempDir = buildTempDirPath();
		File tempDirFile = new File(tempDir);
		if (!tempDirFile.exists()) {
			tempDirFile.mkdir();
		}
		new ImageToVideoTask(this, videoWidth, videoHeight,
				stretchCheckBox.isChecked())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempDir);
	}

	/**
	 * The list becomes varargs for AddAudioTask, which extracts metadata for each file off the UI
	 * thread.
	 */
	private void addAudioFiles(ArrayList<String> paths) {
		String[] inPaths = paths.toArray(new String[paths.size()]);
		new AddAudioTask(this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inPaths);
	}

	/**
	 * Reassigns the spinner fields each time the dialog opens, so outputConfigListener reads the
	 * spinners of the dialog currently shown.
	 */
	private View createOutputConfigView() {
		View v = LayoutInflater.from(this).inflate(
				R.layout.multi_video_confi, null, false);
		sizeSpinner = (Spinner) v.findViewById(R.id.vdoSizes);
		formatSpinner = (Spinner) v.findViewById(R.id.vdoFormat);
		return v;
	}

	/**
	 * Ignores positions past the end of the list. The picker spans 0 to 400 percent and starts at
	 * the row's stored volume. Cancel leaves the value unchanged.
	 */
	private void editVolume(final int position) {
		if (position < adapter.getCount()) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setCancelable(true);
			ab.setTitle(R.string.selVolumeChange);
			View v = LayoutInflater.from(this).inflate(
					R.layout.circular_number_picker_dialog, null, false);
			final CircularNumberPicker picker = (CircularNumberPicker) v
					.findViewById(R.id.cnpSelector);
			picker.setMin(0);
			picker.setMax(400);
			picker.setStartProgress(adapter.getItem(position).volumeParam);
			picker.setDisplayChar(" %");
			ab.setView(v);
			ab.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int volume = picker.getProgress();
							// Exactly 100 % is the original level: it is stored and a toast
							// says so.
							switch (volume) {
							case 100:
								Toast.makeText(getApplicationContext(),
										R.string.sameVolume, Toast.LENGTH_SHORT)
										.show();
								adapter.getItem(position).volumeParam = volume;
								break;
							default:
								adapter.getItem(position).volumeParam = volume;
								break;
							}
						}
					});
			ab.setNegativeButton(android.R.string.cancel, null);
			ab.show();
		}
	}

	/**
	 * Must run after the frames exist in tempDir. The job gets a snapshot of the adapter rows in
	 * display order and the format value at the spinner's index.
	 */
	private void queueVideoCreation() {
		int imageCount = imagePaths.size();

		/** estimate duration */
		float duration;

		/** calculate video duration from image count and rate */
		if (editType == 0) {
			// Float division keeps fractions: 9 images at rate 2 give 4.5 s. In the else branch, 9
			// images at 2 s each give 18 s.
			duration = (imageCount / (frameRate * 1.0f));
		} else {
			duration = (imageCount * frameRate);
		}
		int spinnerIndex = formatSpinner.getSelectedItemPosition();
		ArrayList<MediaData> mData = new ArrayList<MediaData>();
		for (int i = 0; i < adapter.getCount(); i++) {
			mData.add(adapter.getItem(i));
		}
		FFmpegJobQueue.addImageSequenceJob(tempDir, mData, editType, frameRate,
				duration, formatValues[spinnerIndex], spinnerIndex);
		Toast.makeText(this, R.string.processAddedInQueue, Toast.LENGTH_SHORT)
				.show();
		// The activity closes once the job is queued; the encoding itself happens in the queue.
		finish();
	}

	/**
	 * A millisecond timestamp between fixed text keeps each folder name distinct for calls made in
	 * different milliseconds.
	 */
	private String buildTempDirPath() {
		long timeTag = System.currentTimeMillis();
		return StoragePath.TEMP.getPath() + File.separator + "temp"
				+ Long.toString(timeTag) + "createvdo";
	}

	/**
	 * Only the add-audio view reacts. Its result comes back through onActivityResult under the
	 * MULTIAUDIOSELECT request code.
	 */
	public void addAudFilesClick(View view) {
		int id = BasicDetails.getViewId(view);
		switch (id) {
		case R.id.addAudioClick:
			startActivityForResult(new Intent(this,
					AudioVideoFileSelectActivity.class),
					AppConfig.MULTIAUDIOSELECT());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or unrelated results are ignored. The selected paths come back as a string
		// list under the AUDIOSELECTEDSRC key.
		if (resultCode == RESULT_OK) {
			if (requestCode == AppConfig.MULTIAUDIOSELECT()) {
				addAudioFiles(data
						.getStringArrayListExtra(AppConfig.AUDIOSELECTEDSRC()));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCopyClick(View v) {
		// Maps the clicked button back to its list row; a view no longer in the list gives
		// INVALID_POSITION and is skipped.
		int position = sortableList.getPositionForView(v);
		if (position != AdapterView.INVALID_POSITION) {
			copyItem(position);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_video_add_audio);
		setTitle(R.string.createVideoAddAudio);
		// getExtras() is dereferenced directly, so the launching Intent must carry extras. Edit
		// type and rate fall back to the field defaults when their keys are absent.
		imagePaths = getIntent().getExtras().getStringArrayList(
				AppConfig.IMAGEAARAYLIST());
		editType = getIntent().getExtras().getInt(AppConfig.VIDEOEDITTYPE(),
				editType);
		frameRate = getIntent().getExtras().getInt(AppConfig.CREATEVIDEORATE(),
				frameRate);

		stretchCheckBox = (CheckBox) findViewById(R.id.stretchImages);

		sortableList = (SortableListView) findViewById(R.id.sortableList);
		// Drag, drop and swipe-remove go through the listener fields declared below, which edit
		// the adapter directly.
		sortableList.setDropListener(dropListener);
		sortableList.setRemoveListener(removeListener);
		sortableList.setDragScrollProfile(dragScrollProfile);
		formatValues = getResources().getStringArray(R.array.vdo_format_value);

		/** list item resource is specified to the adapter */
		adapter = new MediaAdapter(this, R.layout.add_audio_list_item_new);
		adapter.setListener(this);
		sortableList.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.all_in_one_video_menu, menu);
		return true;
	}

	@Override
	public void onVolumeClick(View v) {
		int position = sortableList.getPositionForView(v);
		if (position != AdapterView.INVALID_POSITION) {
			editVolume(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Only the done action does anything, but every item reports as handled. Done opens the
		// size and format dialog, and its OK leads to createVideo.
		switch (BasicDetails.getMenuItemId(this, menuItem)) {
		case R.id.action_done:
			/** ask for video size and format selection */
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setCancelable(true);
			ab.setTitle(R.string.selOutputConfig);
			ab.setView(createOutputConfigView());
			ab.setPositiveButton(android.R.string.ok, outputConfigListener);
			ab.setNegativeButton(android.R.string.cancel, null);
			ab.show();
			break;
		}
		return true;
	}

	private SortableListView.DragScrollProfile dragScrollProfile = new SortableListView.DragScrollProfile() {
		@Override
		public float getSpeed(float x, long dt) {
			// Near the edge (x above 0.8) the speed is the item count times 1000, e.g. 3 rows give
			// 3000. Otherwise it grows linearly, e.g. x = 0.5 gives 5.
			return x > 0.8f ? adapter.getCount() / 0.001f : 10.0f * x;
		}
	};

	private SortableListView.RemoveListener removeListener = new SortableListView.RemoveListener() {
		@Override
		public void remove(int position) {
			// Looks up the row's object first, because the adapter removes by object rather than
			// by index.
			adapter.remove(adapter.getItem(position));
			adapter.notifyDataSetChanged();
		}
	};

	private SortableListView.DropListener dropListener = new SortableListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Removes first and then inserts at the target index, so the item ends up at index to
			// among the remaining rows.
			MediaData draggedItem = adapter.getItem(from);
			adapter.remove(draggedItem);
			adapter.notifyDataSetChanged();
			adapter.insert(draggedItem, to);
			adapter.notifyDataSetChanged();
		}
	};

	private DialogInterface.OnClickListener outputConfigListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			/** get video config */
			String[] sizeSplit = sizeSpinner.getSelectedItem().toString()
					.split(":");
			int width = Integer.parseInt(sizeSplit[0]);
			int height = Integer.parseInt(sizeSplit[1]);
			createVideo(width, height);
		}
	};

	/**
	 * create video frames
	 */
	private class ImageToVideoTask extends AsyncTask<String, Integer, String> {
		/**
		 * Created in onPreExecute and dismissed in onFramesCreated, both on the UI thread.
		 */
		private ProgressDialog progressDialog;
		private CreateVideoAddAudioActivity activity;
		private int targetWidth;
		private int targetHeight;
		/**
		 * True stretches every frame to the exact target size; false keeps the aspect ratio and
		 * pads.
		 */
		private boolean scaleImages;
		private String progressTitle;

		private ImageToVideoTask(CreateVideoAddAudioActivity activity,
				int width, int height, boolean stretchImages) {
			this.activity = activity;
			this.targetWidth = width;
			this.targetHeight = height;
			this.scaleImages = stretchImages;
			// The dialog title is chosen once, from the stretch flag.
			progressTitle = this.scaleImages ? getResources().getString(
					R.string.scalingImages) : getResources().getString(
					R.string.paddingImages);
		}

		/**
		 * Uses only the bounds from the first decode. It divides the longer side by its target and
		 * truncates. For example, a 4000x3000 image at a 1280 target width gives 3. A result of 0,
		 * or no oversize at all, becomes 1.
		 */
		private int calculateSampleSize(BitmapFactory.Options options) {
			int height = options.outHeight;
			int width = options.outWidth;
			int reqWidth = targetWidth;
			int reqHeight = targetHeight;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				if (width < height) {
					inSampleSize = (int) ((float) height / reqHeight);
				} else {
					inSampleSize = (int) ((float) width / reqWidth);
				}
			}
			return (inSampleSize < 1) ? 1 : inSampleSize;
		}

		/** scale to fit and center on a blank background */
		private Bitmap centerOnCanvas(Bitmap sourceBitmap) {
			Bitmap bitmap = scaleToFit(sourceBitmap);
			Bitmap blankBackground = Bitmap.createBitmap(targetWidth,
					targetHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(blankBackground);
			canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
			canvas.drawBitmap(
					bitmap,
					((targetWidth / 2) - (bitmap.getWidth() / 2)),
					((targetHeight / 2) - (bitmap.getHeight() / 2)),
					null);
			return blankBackground;
		}

		/**
		 * Returns a new filtered bitmap; the source is left as it is.
		 */
		private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		/** rotate bitmap based on exif info */
		private Bitmap correctOrientation(Bitmap bitmap, String filePath)
				throws IOException {
			ExifInterface exifInterface = new ExifInterface(filePath);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = rotateBitmap(bitmap, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = rotateBitmap(bitmap, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = rotateBitmap(bitmap, 270);
				break;
			}
			return bitmap;
		}

		/** scale to fit */
		private Bitmap scaleToFit(Bitmap sourceBitmap) {

			// Get current dimensions
			int width = sourceBitmap.getWidth();
			int height = sourceBitmap.getHeight();
			float aspectRatio = sourceBitmap.getWidth() * 1.0f / sourceBitmap.getHeight();

			// Fit to the target height, or to the target width if that is too wide
			int bounding_height = targetHeight;
			int bounding_width = (int) (bounding_height * aspectRatio);
			if (bounding_width > targetWidth) {
				bounding_width = targetWidth;
				bounding_height = (int) (bounding_width / aspectRatio);
			}
			float xScale = ((float) bounding_width) / width;
			float yScale = ((float) bounding_height) / height;

			// Create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			matrix.postScale(xScale, yScale);

			return Bitmap.createBitmap(sourceBitmap, 0, 0, width, height,
					matrix, true);
		}

		/** check if the image is rotated by 90 or 270 degrees */
		private boolean needsRotation(String filePath) {
			try {
				ExifInterface exifInterface = new ExifInterface(filePath);
				int orientation = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_ROTATE_270:
					return true;
				default:
					return false;
				}
			} catch (IOException e) {
				Logger.logVerbose(logTag, e.toString());
			}

			return false;
		}

		/** stretch to fill */
		private Bitmap stretchToFill(Bitmap sourceBitmap) {
			// Get current dimensions AND the desired bounding box
			int width = sourceBitmap.getWidth();
			int height = sourceBitmap.getHeight();
			int bounding_width = targetWidth;
			int bounding_height = targetHeight;

			// Scale each axis independently to fill the bounding box
			float xScale = ((float) bounding_width) / width;
			float yScale = ((float) bounding_height) / height;

			// Create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			matrix.postScale(xScale, yScale);

			return Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix,
					true);
		}

		/**
		 * create image frames and return the folder path
		 */
		protected String createImageFrames(String... params) {
			String dirPath = tempDir;
			boolean allRotated = true;
			int imageCounter = 0;

			for (int i = 0; i < imagePaths.size(); i++) {
				// Stops at the first image not tagged 90 or 270. With an empty list the flag stays
				// true.
				if (!needsRotation(imagePaths.get(i))) {
					allRotated = false;
					break;
				}
			}

			/** swap target dimensions when every image is rotated by 90 or 270 degrees */
			if (allRotated) {
				int tempValue = targetWidth;
				targetWidth = targetHeight;
				targetHeight = tempValue;
			}

			for (int i = 0; i < imagePaths.size(); i++) {
				try {
					/** calculate sample size */
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePaths.get(i), options);
					// Reading the bounds first lets the real decode shrink large photos before
					// they are loaded into memory.
					options.inSampleSize = calculateSampleSize(options);
					options.inJustDecodeBounds = false;
					Bitmap sourceBitmap = BitmapFactory.decodeFile(
							imagePaths.get(i), options);
					// A file that does not decode as an image is skipped like a failed frame.
					if (sourceBitmap == null)
						continue;
					// Rotation happens before scaling, so the fit uses the upright width and
					// height.
					sourceBitmap = correctOrientation(sourceBitmap,
							imagePaths.get(i));
					Bitmap finalBitmap = null;
					if (scaleImages) {
						finalBitmap = stretchToFill(sourceBitmap);
					} else {
						finalBitmap = centerOnCanvas(sourceBitmap);
					}
					// Names use a counter of written frames, not the input index, so skipped files
					// leave no gap: image0001.jpeg, image0002.jpeg and so on. Locale.ENGLISH keeps
					// the digits ASCII.
					String writeTo = "image"
							+ String.format(Locale.ENGLISH, "%04d", imageCounter + 1) + ".jpeg";
					File file = new File(dirPath, writeTo);
					try (FileOutputStream fOut = new FileOutputStream(file)) {
						finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
						fOut.flush();
					}
					// Each frame's bitmap is recycled and a GC requested so the next large decode
					// has room.
					finalBitmap.recycle();
					Runtime.getRuntime().gc();
					imageCounter++;
					/** publish progress */
					publishProgress(i + 1);
				} catch (FileNotFoundException e) {
					Logger.logVerbose(logTag, e.toString());
				} catch (IOException e) {
					Logger.logVerbose(logTag, e.toString());
				} catch (OutOfMemoryError e) {
					Runtime.getRuntime().gc();
					Logger.logVerbose(logTag, e.toString());
				}
			}
			return dirPath;
		}

		/**
		 * Runs on the UI thread after all frames are written, so the dialog can be closed before
		 * the job is queued.
		 */
		protected void onFramesCreated(String dirPath) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			queueVideoCreation();
		}

		protected void updateProgress(Integer... progress) {
			// Only the first value is used, since createImageFrames publishes one index per call.
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected String doInBackground(String... params) {
			return createImageFrames(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onFramesCreated(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(progressTitle);
			// Not cancelable, so the user cannot leave while frames are being written.
			progressDialog.setCancelable(false);
			progressDialog.setMax(imagePaths.size());
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
	}

	/**
	 * get audio details & add to list
	 */
	private class AddAudioTask extends AsyncTask<String, MediaData, Boolean> {
		private PleaseWaitDialog progressDialog;
		private CreateVideoAddAudioActivity activity;
		/**
		 * Set by the first file without audio. From then on, file names are appended to message
		 * instead of rows being added.
		 */
		private boolean hasNoAudio = false;
		private String message;

		private AddAudioTask(CreateVideoAddAudioActivity activity) {
			this.activity = activity;
			this.message = activity.getResources().getString(R.string.file);
		}

		/**
		 * Each path is published as soon as its metadata is read, so rows appear one by one on the
		 * UI thread. It returns true whatever the outcome.
		 */
		protected Boolean extractAudioInfo(String... paths) {
			for (String s : paths) {
				MediaData mData = new MediaData(s, MediaType.AUDIO);
				mData.setData(MediaDataExtractor.extractMetadata(s));
				publishProgress(mData);
			}
			return true;
		}

		/**
		 * Shows a toast only if some file had no audio. The text is the file label, then the
		 * names, then the no-audio suffix.
		 */
		protected void showResult(Boolean b) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (hasNoAudio) {
				message = message + getResources().getString(R.string.noAudio);
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		}

		protected void addAudioItem(MediaData... values) {
			// Files with audio are appended at the end of the list. For example, a.mp4 and b.mp4
			// without audio build the label followed by "a.mp4, b.mp4".
			if (values[0].hasAudio) {
				adapter.insert(values[0], adapter.getCount());
				adapter.notifyDataSetChanged();
			} else {
				if (hasNoAudio) {
					message = message + ", " + values[0].fName;
				} else {
					hasNoAudio = true;
					message = message + values[0].fName;
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return extractAudioInfo(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = PleaseWaitDialog.show(activity, "", "", true, false);
		}

		@Override
		protected void onProgressUpdate(MediaData... values) {
			addAudioItem(values);
		}
	}
}
