/*
 * Builds FFmpeg command lines for audio, video and image jobs, wraps each one in a TaskOptions
 * record, appends it to a static pending queue and then asks MyEncoderService to start. Every add
 * method follows the same order: create state lazily through initState, assemble the argument list
 * starting with the binary name, fill in the display fields, enqueue, and call
 * startEncoderService. getTasks and completeFirstTask expose and advance the queue, and
 * completeFirstTask moves the head into doneTasks. Progress arrives through a Messenger that wraps
 * progressHandler, which forwards every message to the single registered JobListener. The shared
 * video codec is reloaded from the pref_codec preference whenever initState runs.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.MediaMetaData;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.EditMode;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.gallery.JobListener;
import com.ixmetor.androidstudio.nativesupport.FFmpegController;
import com.ixmetor.androidstudio.service.MyEncoderService;
import com.ixmetor.androidstudio.util.FileNames;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * This class is responsible for queueing jobs.
 * It also decides FFmpeg parameters based on required task specification
 * */

public final class FFmpegJobQueue
{
	/**
	 * tasks is the pending FIFO queue and doneTasks holds finished entries. Both stay null until
	 * initState runs, which is why each public entry point checks for null first.
	 */
	private static ArrayList<TaskOptions> tasks = null , doneTasks = null;
	private static JobListener listener = null;
	private static Calendar calendar;
	/**
	 * codec starts as mpeg4 but initState overwrites it with the stored preference. ffmpegBinary
	 * becomes the first element of every argument list, in the argv[0] position.
	 */
	private static String codec = "mpeg4", audioCodec = "aac", ffmpegBinary = "ffmpeg";
	private static SimpleDateFormat dateFormat = null;
	/**
	 * While this flag is set, startEncoderService returns without starting anything, so jobs added
	 * during a run are only queued.
	 */
	private static boolean serviceRunning = false;
	/**
	 * Cached once on first use, so later calls skip the PreferenceManager lookup.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Returns the preferred video encoder and uses the current codec field as the default when
	 * nothing is stored. A stored libx264 is replaced by libopenh264 both in the return value and
	 * in the preferences, so the replacement is persisted and happens only once.
	 */
	public static String readCodecPreference()
	{
		if (prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		}
		String result = prefs.getString("pref_codec", codec);

		if (result.equals("libx264"))
		{
			result = "libopenh264";
			if (prefs != null)
			{
				prefs.edit().putString("pref_codec", "libopenh264").apply();
			}
		}
		return result;
	}

	/**
	 * Euclid's algorithm by recursion. For example, gcd(1920, 1080) goes to gcd(1080, 840), then
	 * gcd(840, 240), then gcd(240, 120), then gcd(120, 0), and returns 120.
	 */
	private static int gcd(int p, int q)
	{
		if (q == 0)
		{
			return p;
		}
		else
		{
			return gcd(q, p % q);
		}
	}

	/**
	 * Maps an edit mode to its localized description prefix. Any mode not listed yields an empty
	 * string, so the description then starts with a space.
	 */
	private static String titleFor(EditMode mode)
	{
		String cTask = "";
		switch (mode)
		{
			case ALL_IN_ONE:
				cTask = getContext().getResources().getString(R.string.vdoProAllInOne);
				break;
			case SINGLE_VIDEO_EDIT:
				cTask = getContext().getResources().getString(R.string.vdoProSingVideo);
				break;
			case MULTIPLE_VIDEO_EDIT:
				cTask = getContext().getResources().getString(R.string.vdoProMultiVideo);
				break;
			case SINGLE_AUDIO_EDIT:
				cTask = getContext().getResources().getString(R.string.vdoProSingleAudio);
				break;
			case MULTIPLE_AUDIO_EDIT:
				cTask = getContext().getResources().getString(R.string.vdoProMultiAudio);
				break;
			default:
				break;
		}

		return cTask;
	}

	/**
	 * Produces an extensionless path under the audio storage folder: title, then edit info, then a
	 * timestamp in the _dd_MM_yyyy_HH_mm_ss pattern. Callers append the extension themselves.
	 */
	private static String buildOutputPath(String sTitle, String sEditInfo)
	{
		// A fresh Calendar is taken on every call, so each job gets the current time, even though
		// the instance is kept in a shared static field.
		calendar = Calendar.getInstance();
		if (dateFormat == null)
		{
			initState();
		}
		String timestamp = dateFormat.format(calendar.getTime());
		return StoragePath.AUDIO.getPath() + File.separator + sTitle + sEditInfo + timestamp;
	}

	/**
	 * Reduces a "W:H" size string to a setdar ratio. For example, "1920:1080" has a gcd of 120 and
	 * gives 16/9, or 9/16 when reversed for portrait output.
	 */
	private static String aspectRatio(String size, boolean reversed)
	{
		String aspect;
		// The size must be two integers separated by a colon. Text without a colon fails with an
		// index error, and non-numeric parts throw NumberFormatException.
		String[] parts = size.split(":");
		int actualWidth = Integer.parseInt(parts[0]), actualHeight = Integer.parseInt(parts[1]);
		int gcd = FFmpegJobQueue.gcd(actualWidth, actualHeight);
		if (reversed)
		{
			actualWidth = actualWidth / gcd;
			actualHeight = actualHeight / gcd;
			aspect = "" + actualHeight + "/" + actualWidth;
		}
		else
		{
			actualWidth = actualWidth / gcd;
			actualHeight = actualHeight / gcd;
			aspect = "" + actualWidth + "/" + actualHeight;
		}

		return aspect;
	}

	/**
	 * Copies the width and height from a "W:H" string into the supplied Point. It has the same
	 * parsing rules and failures as aspectRatio.
	 */
	private static void parseSizeInto(Point area, String size)
	{
		String[] parts = size.split(":");
		int actualWidth = Integer.parseInt(parts[0]), actualHeight = Integer.parseInt(parts[1]);
		area.x = actualWidth;
		area.y = actualHeight;
	}

	/**
	 * Queues a job that dumps frames from one clip as numbered PNG images into a folder named
	 * after the file. srate sets the output frame rate and duration limits how many seconds are
	 * read.
	 */
	public static void addImageExtractionJob(MediaData file, float startTime, float duration, int srate)
	{
		if (tasks == null)
		{
			initState();
		}

		TaskOptions opts = new TaskOptions();

		// The base name is used both as the folder for the images and as the recorded output of
		// the task.
		String baseName = FileNames.createImageFileName(file.fName, file.editOpt);

		opts.columns = new ArrayList<String>();

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-ss");
		// Writes "0" rather than "0.0", which is what string concatenation of a zero float would
		// give.
		if (startTime == 0)
		{
			opts.columns.add("0");
		}
		else
		{
			opts.columns.add("" + startTime);
		}
		opts.columns.add("-i");
		opts.columns.add(file.fSrc);
		opts.columns.add("-r");
		opts.columns.add("" + srate);
		opts.columns.add("-t");
		opts.columns.add("" + duration);
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add("-y");
		// The -y flag lets FFmpeg overwrite frames already in the folder.
		opts.columns.add(baseName + File.separator + "image-%8d.png");

		// mkdir creates only the last path element, so the parent folders must already exist.
		File imageFolder = new File(baseName);
		if (!imageFolder.exists())
		{
			imageFolder.mkdir();
		}

		// Each task gets its own EditText, created on the application context and seeded with "0".
		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = titleFor(EditMode.SINGLE_VIDEO_EDIT) + " " + file.prNAme;
		opts.outputFile = baseName;
		opts.duration = file.duration;
		// Only this job type sets a media type. The other add methods leave that field as
		// TaskOptions initializes it.
		opts.mediaType = MediaType.IMAGE;
		tasks.add(opts);
		startEncoderService();
	}

	/**
	 * Queues a remux that copies every stream without re-encoding and adds only the metadata
	 * arguments. isVideo selects both the naming helper and the description title.
	 */
	public static void addStreamCopyJob(MediaData file, MediaMetaData metadata, boolean isVideo)
	{
		if (tasks == null)
		{
			initState();
		}

		TaskOptions opts = new TaskOptions();
		opts.columns = new ArrayList<String>();
		String baseName = isVideo ? FileNames.createVideoFileName(file.fName, file.editOpt, "." + file.fExt)
				: FileNames.createAudioFileName(file.fName, file.editOpt, "." + file.fExt);
		// The extension is appended after the name is built, even though the naming helper also
		// receives it.
		baseName = baseName + "." + file.fExt;

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-i");
		opts.columns.add(file.fSrc);
		// Because of "-codec copy", no encoder or bitrate options are added, and the output keeps
		// the source extension.
		opts.columns.add("-codec");
		opts.columns.add("copy");
		opts.columns.addAll(metadata.toFfmpegArgs());

		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(baseName);

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = titleFor(isVideo ? EditMode.SINGLE_VIDEO_EDIT : EditMode.SINGLE_AUDIO_EDIT) + " " + file.prNAme;
		opts.outputFile = baseName;
		opts.duration = file.duration;
		tasks.add(opts);
		startEncoderService();
	}

	/**
	 * Queues an audio-only filter run whose output is MP3, written under the audio storage path
	 * through buildOutputPath.
	 */
	public static void addAudioFilterJob(MediaData file, String filterparams)
	{
		if (tasks == null)
		{
			initState();
		}

		TaskOptions opts = new TaskOptions();
		String baseName = FFmpegJobQueue.buildOutputPath(file.fName, file.editOpt);
		opts.columns = new ArrayList<String>();

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-i");
		opts.columns.add(file.fSrc);
		opts.columns.add("-af");
		opts.columns.add(filterparams);
		opts.columns.add("-acodec");
		opts.columns.add("libmp3lame");
		// The audio bitrate is given only when the source reported a positive rate. Otherwise the
		// encoder default applies.
		if (file.aRate > 0)
		{
			opts.columns.add("-b:a");
			opts.columns.add("" + file.aRate + "k");
		}
		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(baseName + ".mp3");

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = titleFor(EditMode.SINGLE_AUDIO_EDIT) + " " + file.prNAme;
		opts.outputFile = baseName + ".mp3";
		opts.duration = file.duration;
		tasks.add(opts);
		startEncoderService();
	}

	/**
	 * Convenience overload that always applies the filter to video.
	 */
	public static void addFilterJob(MediaData file, String filterparams, EditMode mode)
	{
		addFilterJob(file, filterparams, mode, true);
	}

	/**
	 * When retainvsync is true, filterparams is a video filter chain passed with -vf, and "null
	 * [out]" is appended to it directly, with no separator. When it is false, filterparams goes
	 * unchanged to -af. Either way the video and audio encoding options come from
	 * appendConditionalArgs.
	 */
	public static void addFilterJob(MediaData file, String filterparams, EditMode mode, boolean retainvsync)
	{
		if (tasks == null)
		{
			initState();
		}

		TaskOptions opts = new TaskOptions();
		String baseName = FileNames.createVideoFileName(file.fName, file.editOpt, ".mp4");
		opts.columns = new ArrayList<String>();

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-i");
		opts.columns.add(file.fSrc);
		FFmpegJobQueue.appendConditionalArgs(opts.columns, file);
		if (retainvsync)
		{
			opts.columns.add(retainvsync ? "-vf" : "-af");
			opts.columns.add(filterparams + FFmpegJobQueue.nullFilterLabel(true));
		}
		else
		{
			// On this branch the filter text is treated as an audio filter, and the video is only
			// re-encoded with the default options.
			opts.columns.add("-af");
			opts.columns.add(filterparams);
		}
		// "-vsync 2" selects FFmpeg's variable frame rate mode, and "-strict -2" allows
		// experimental encoders. Every job here ends with this same tail before the output path.
		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(baseName + ".mp4");

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = FFmpegJobQueue.titleFor(mode) + " " + file.prNAme;
		opts.outputFile = baseName + ".mp4";
		opts.duration = file.duration;
		opts.isSaved = true;
		// The temporary folder of the source is kept in notes next to isSaved, so it travels with
		// the task record.
		opts.notes = file.tmpFolder;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * Queues a complex filter job in which video 0 passes through unchanged as [v], and
	 * filterparams must define an [a] output for the second -map.
	 */
	public static void addComplexFilterJob(MediaData file, String filterparams, ArrayList<String> attachedfiles)
	{
		if (tasks == null)
		{
			initState();
		}

		TaskOptions opts = new TaskOptions();
		String baseName = FileNames.createVideoFileName(file.fName, file.editOpt, ".mp4");
		opts.columns = new ArrayList<String>();

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-i");
		opts.columns.add(file.fSrc);
		// The extra strings are inserted verbatim right after the first input, so they can carry
		// further -i pairs whose streams filterparams refers to.
		opts.columns.addAll(attachedfiles);
		FFmpegJobQueue.appendBaseArgs(opts.columns, file);
		opts.columns.add("-filter_complex");
		// The prefix "[0:v] null [v]; " forwards the first video stream untouched under the label
		// that -map expects.
		opts.columns.add("[0:v] null [v]; " + filterparams);
		opts.columns.add("-map");
		opts.columns.add("[v]");
		opts.columns.add("-map");
		opts.columns.add("[a]");
		opts.columns.add("-t");
		// duration is in microseconds, and dividing by 1,000,000 gives the seconds for -t. For
		// example, 7,500,000 becomes 7.5.
		opts.columns.add("" + (file.duration / 1000000.0));
		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(baseName + ".mp4");

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = FFmpegJobQueue.titleFor(EditMode.SINGLE_VIDEO_EDIT) + " " + file.prNAme;
		opts.outputFile = baseName + ".mp4";
		opts.duration = file.duration;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * Shortest overload. The output is an MP4 video with the default encoding options and a video
	 * description.
	 */
	public static void addOutputJob(MediaData file, ArrayList<String> params)
	{
		addOutputJob(file, params, ".mp4", true, true);
	}

	/**
	 * Same as the full overload, with the description always using the single-video title.
	 */
	public static void addOutputJob(MediaData file, ArrayList<String> outputParams, String ext, boolean addDefaultParams, boolean isVideo)
	{
		addOutputJob(file, outputParams, ext, addDefaultParams, isVideo, true);
	}

	/**
	 * Queues a job with caller-supplied output options. addDefaultParams decides whether
	 * appendConditionalArgs adds codec and bitrate options before outputParams. isVideo picks the
	 * naming helper, and videoTitle picks the description.
	 */
	public static void addOutputJob(MediaData file, ArrayList<String> outputParams, String ext, boolean addDefaultParams, boolean isVideo, boolean videoTitle)
	{
		if (tasks == null)
		{
			initState();
		}

		TaskOptions opts = new TaskOptions();
		String vidOutputName;
		if (isVideo)
		{
			vidOutputName = FileNames.createVideoFileName(file.fName, file.editOpt, ext);
		}
		else
		{
			vidOutputName = FileNames.createAudioFileName(file.fName, file.editOpt, ext);
		}

		opts.columns = new ArrayList<String>();

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-i");
		opts.columns.add(file.fSrc);
		// When default parameters are skipped, outputParams alone must supply any codec choices.
		if (addDefaultParams)
		{
			FFmpegJobQueue.appendConditionalArgs(opts.columns, file);
		}
		opts.columns.addAll(outputParams);
		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		// The extension is appended to the generated name here and again for outputFile, so both
		// values stay identical.
		opts.columns.add(vidOutputName + ext);

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = FFmpegJobQueue.titleFor(videoTitle ? EditMode.SINGLE_VIDEO_EDIT : EditMode.SINGLE_AUDIO_EDIT) + " " + file.prNAme;
		opts.outputFile = vidOutputName + ext;
		opts.duration = file.duration;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * Splits the source into 5-second pieces, runs vfRequest on each piece, and then concatenates
	 * the pieces in reverse order. Each command is stored as its own row of opts.rows, and columns
	 * is not set. A non-empty multipleVideoContent reverses the audio with areverse, while false
	 * passes it through with anull.
	 */
	public static void addReverseJob(MediaData file, boolean multipleVideoContent, String baseFolder, int segmentCount, String vfRequest)
	{
		if (tasks == null)
		{
			initState();
		}

		// The piece files are written into a "video" subfolder of baseFolder, which is also kept
		// in notes.
		File baseDir = new File(baseFolder, "video");
		String baseName = FileNames.createVideoFileName(file.fName, file.editOpt, ".mp4");
		// The length of the last piece in seconds is the total minus the full 5-second pieces. For
		// example, 12 seconds with segmentCount 3 gives 12 - 10 = 2.
		float fraction = (float) (file.duration / 1000000.0 - ((segmentCount - 1) * 5));
		TaskOptions opts = new TaskOptions();
		opts.rows = new ArrayList<ArrayList<String>>();

		// This loop produces every piece except the last, so with segmentCount 1 it adds nothing.
		for (int i = 1; i < segmentCount; i++)
		{
			ArrayList<String> splitParams = new ArrayList<String>();

			splitParams.add(ffmpegBinary);
			splitParams.add("-ss");
			// Piece i starts at (i-1)*5 seconds. With segmentCount 3, i=1 reads 0 to 5 s and i=2
			// reads 5 to 10 s.
			splitParams.add("" + ((i - 1) * 5));
			splitParams.add("-t");
			splitParams.add("5");
			splitParams.add("-i");
			splitParams.add(file.fSrc);
			FFmpegJobQueue.appendConditionalArgs(splitParams, file);
			splitParams.add("-vf");
			splitParams.add(vfRequest);
			// An audio filter is added only when the source has audio. Otherwise the default
			// arguments already include -an.
			if (file.hasAudio)
			{
				splitParams.add("-af");
				if (multipleVideoContent)
				{
					splitParams.add("areverse");
				}
				else
				{
					splitParams.add("anull");
				}
			}
			splitParams.add("-vsync");
			splitParams.add("2");
			splitParams.add("-strict");
			splitParams.add("-2");
			// The file numbers count down. With segmentCount 3, the piece from 0 s is written as
			// vid3 and the piece from 5 s as vid2, so the earliest footage ends up last when the
			// files are concatenated in ascending order.
			splitParams.add(baseDir.getAbsolutePath() + "/vid" + (segmentCount - (i - 1)) + ".mp4");

			opts.rows.add(splitParams);
		}

		// The final, shorter piece starts at (segmentCount-1)*5 seconds and runs for the fraction
		// computed above. In the example it reads 10 to 12 s into vid1.
		ArrayList<String> splitParams = new ArrayList<String>();
		splitParams.add(ffmpegBinary);
		splitParams.add("-ss");
		splitParams.add("" + ((segmentCount - 1) * 5));
		splitParams.add("-t");
		splitParams.add("" + fraction);
		splitParams.add("-i");
		splitParams.add(file.fSrc);
		FFmpegJobQueue.appendConditionalArgs(splitParams, file);

		splitParams.add("-vf");
		splitParams.add(vfRequest);
		if (file.hasAudio)
		{
			splitParams.add("-af");
			if (multipleVideoContent)
			{
				splitParams.add("areverse");
			}
			else
			{
				splitParams.add("anull");
			}
		}
		splitParams.add("-vsync");
		splitParams.add("2");
		splitParams.add("-strict");
		splitParams.add("-2");
		// With a single segment there is nothing to join, so this command writes the finished
		// output directly.
		splitParams.add(segmentCount > 1 ? baseDir.getAbsolutePath() + "/vid1.mp4" : (baseName + ".mp4"));
		opts.rows.add(splitParams);

		// Adds the join command only when several pieces exist.
		if (segmentCount > 1)
		{
			String inputPrompt = "";

			// Builds the concat input labels in order. With segmentCount 2 and audio this gives
			// "[0:v] [0:a] [1:v] [1:a] ", which is the interleaved order that concat requires.
			for (int i = 1; i <= segmentCount; i++)
			{
				inputPrompt += ("[" + (i - 1) + ":v] ");
				if (file.hasAudio)
				{
					inputPrompt += ("[" + (i - 1) + ":a] ");
				}
			}

			String defaultCmd = null;
			if (file.hasAudio)
			{
				defaultCmd = inputPrompt + "concat=n=" + segmentCount + ":v=1:a=1 [v] [a]";
			}
			else
			{
				defaultCmd = inputPrompt + "concat=n=" + segmentCount + ":v=1:a=0 [v]";
			}

			splitParams = new ArrayList<String>();

			splitParams.add(ffmpegBinary);
			// The inputs are vid1 to vidN in ascending order, so the concat input indexes match
			// the labels built above.
			for (int i = 1; i <= segmentCount; i++)
			{
				splitParams.add("-i");
				splitParams.add(baseDir.getAbsolutePath() + "/vid" + i + ".mp4");
			}

			FFmpegJobQueue.appendConditionalArgs(splitParams, file);
			splitParams.add("-filter_complex");
			splitParams.add(defaultCmd);
			splitParams.add("-map");
			splitParams.add("[v]");
			if (file.hasAudio)
			{
				splitParams.add("-map");
				splitParams.add("[a]");
			}
			splitParams.add("-vsync");
			splitParams.add("2");
			splitParams.add("-strict");
			splitParams.add("-2");
			splitParams.add(baseName + ".mp4");

			opts.rows.add(splitParams);
		}

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = getContext().getResources().getString(R.string.reverse);
		opts.outputFile = baseName + ".mp4";
		// The recorded duration is doubled because the source is encoded once as pieces and then
		// again in the join.
		opts.duration = (file.duration * 2.0);
		opts.isLooping = true;
		opts.isSaved = true;
		opts.notes = baseFolder;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	public static void setListener(JobListener _listener)
	{
		listener = _listener;
	}

	/**
	 * Turns numbered JPEGs into a video, with optional audio from audData. convertMode 0 treats
	 * audFrameRate as frames per second, and any other mode treats it as seconds per image.
	 * duration is in seconds. codecType 0 uses the preferred codec, while 1 and other values use
	 * libopenh264 and force the container named by vidConfig.
	 */
	public static void addImageSequenceJob(String imageFolder, ArrayList<MediaData> audData, int convertMode, int audFrameRate, float duration, String vidConfig, int codecType)
	{
		if (tasks == null)
		{
			initState();
		}

		// An empty list disables every audio option further down and adds -an instead.
		boolean hasAudio = audData.size() > 0;

		TaskOptions opts = new TaskOptions();
		opts.columns = new ArrayList<String>();
		String vidOutputName = FileNames.createVideoFileName(getContext().getString(R.string.asCreateVideo), "", "." + vidConfig);

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-f");
		opts.columns.add("image2");
		opts.columns.add("-r");
		// Any other mode produces the rational rate "1/N". For example, an audFrameRate of 3 gives
		// 1/3, so each image is shown for 3 seconds.
		opts.columns.add((convertMode == 0 ? ("" + audFrameRate) : "1/" + audFrameRate));
		opts.columns.add("-i");
		// The input pattern expects four-digit zero-padded names such as image0001.jpeg.
		opts.columns.add(imageFolder + "/image%04d.jpeg");

		if (hasAudio)
		{
			String defaultCmd = "";
			String inputPrompt = "", audstream = "";
			// Audio files are loaded inside the filter graph with amovie, so they need no -i
			// inputs. Their paths are run through escapePath before being embedded in the filter
			// text.
			if (audData.size() == 1)
			{
				if (audData.get(0).volumeParam != 100)
				{
					// volumeParam is a percentage. A value of 50 becomes volume=0.5, and exactly
					// 100 skips the volume filter in favour of anull.
					inputPrompt = " amovie=" + FfmpegFilterBuilder.escapePath(audData.get(0).fSrc) + ", volume=" + (audData.get(0).volumeParam / 100.0f) + " [a]; ";
				}
				else
				{
					inputPrompt = " amovie=" + FfmpegFilterBuilder.escapePath(audData.get(0).fSrc) + ", anull [a]; ";
				}
			}
			else
			{
				// With several files, each one is labelled incvolsm<i> and all of them are joined
				// in list order into [a].
				int total = 0;
				for (int i = 0; i < audData.size(); i++)
				{
					if (audData.get(i).volumeParam != 100)
					{
						inputPrompt += (" amovie=" + FfmpegFilterBuilder.escapePath(audData.get(i).fSrc) + ", volume=" + (audData.get(i).volumeParam / 100.0f) + " [incvolsm" + i + "];");
					}
					else
					{
						inputPrompt += (" amovie=" + FfmpegFilterBuilder.escapePath(audData.get(i).fSrc) + ", anull [incvolsm" + i + "];");
					}
					audstream += (" [incvolsm" + i + "]");
					total++;
				}
				// The collected labels are appended right away and then cleared, so the later
				// concatenation at the defaultCmd line adds nothing for this case. The single-file
				// case never fills audstream.
				inputPrompt += audstream;
				audstream = "";
				inputPrompt += (" concat=n=" + total + ":v=0:a=1 [a]; ");
			}

			// The image stream is resampled to 30 fps as [crvidv] and renamed [v] for -map. The
			// audio chain has to come before it, because it ends with "; ".
			defaultCmd = "[0:v] fps=30 [crvidv];" + inputPrompt + audstream + "[crvidv] " + FFmpegJobQueue.nullFilterLabel(false);
			opts.columns.add("-filter_complex");
			opts.columns.add(defaultCmd);
			opts.columns.add("-map");
			opts.columns.add("[v]");
			opts.columns.add("-map");
			opts.columns.add("[a]");
		}
		else
		{
			// Without audio, a simple -vf graph is used, and its final label must be [out], which
			// nullFilterLabel(true) supplies.
			String defaultCmd = "[in] fps=30 [crvidv]; [crvidv] " + FFmpegJobQueue.nullFilterLabel(true);
			opts.columns.add("-vf");
			opts.columns.add(defaultCmd);
		}

		opts.columns.add("-vcodec");
		// codecType 0 uses the preferred codec, and every other value uses libopenh264.
		opts.columns.add(codecType == 0 ? codec : "libopenh264");
		opts.columns.add("-b:v");
		opts.columns.add(AppConfig.BITRATEVIDEOMP4() + "k");

		if (hasAudio)
		{
			opts.columns.add("-acodec");
			// MP3 audio is used only for codecType 2. Every other type uses the audioCodec field.
			opts.columns.add(codecType == 2 ? "libmp3lame" : audioCodec);
			opts.columns.add("-b:a");
			opts.columns.add("" + 128 + "k");
			opts.columns.add("-ar");
			opts.columns.add("44100");
		}
		else
		{
			opts.columns.add("-an");
		}

		// fCode is only a localized label for the description. For codecType 1 and any higher
		// value, -f also forces the container named by vidConfig.
		String fCode = "";
		if (codecType == 0)
		{
			fCode = MainApp.getAppContext().getResources().getString(R.string.ffpbMp4Format);
		}
		else if (codecType == 1)
		{
			fCode = MainApp.getAppContext().getResources().getString(R.string.ffpb3gpFormat);
			opts.columns.add("-f");
			opts.columns.add(vidConfig);
		}
		else
		{
			fCode = MainApp.getAppContext().getResources().getString(R.string.ffpbFlvFormat);
			opts.columns.add("-f");
			opts.columns.add(vidConfig);
		}

		opts.columns.add("-t");
		opts.columns.add("" + duration);
		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(vidOutputName + "." + vidConfig);

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = getContext().getString(R.string.asCreateVideo);
		opts.description = getContext().getString(R.string.asCreateVideo) + " " + fCode;
		opts.outputFile = vidOutputName + "." + vidConfig;
		opts.isSaved = true;
		opts.notes = imageFolder;
		// The duration is converted from seconds to microseconds, so it uses the same unit that
		// the other jobs copy from MediaData.
		opts.duration = duration * 1000000;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * Queues one audio extraction task per file, each with its own timestamped output path, and
	 * starts the service once after the loop. An empty list still calls the service start.
	 */
	public static void addAudioExtractJobs(ArrayList<MediaData> files, int type)
	{
		if (tasks == null)
		{
			initState();
		}

		for (MediaData file : files)
		{
			TaskOptions opts = new TaskOptions();
			opts.columns = new ArrayList<String>();
			String audOutputPath = FFmpegJobQueue.buildOutputPath(file.fName, file.editOpt);

			String ext = "";
			String fCode = "";

			opts.columns.add(ffmpegBinary);
			opts.columns.add("-i");
			opts.columns.add(file.fSrc);

			// Types 0 to 3 select the MP3, AMR-NB, M4A and WAV presets. Any other value adds no
			// codec options and leaves the extension empty.
			switch (type)
			{
				case 0:
					opts.columns.add("-acodec");
					opts.columns.add("libmp3lame");
					opts.columns.add("-ab");
					opts.columns.add("128k");
					opts.columns.add("-ac");
					opts.columns.add("2");
					opts.columns.add("-ar");
					opts.columns.add("44100");
					ext = ".mp3";
					fCode = getContext().getResources().getString(R.string.ffpbMp3Format);
					break;
				case 1:
					opts.columns.add("-acodec");
					opts.columns.add("libopencore_amrnb");
					opts.columns.add("-ab");
					opts.columns.add("12.2k");
					opts.columns.add("-ac");
					opts.columns.add("1");
					opts.columns.add("-ar");
					opts.columns.add("8000");
					ext = ".amr";
					fCode = getContext().getResources().getString(R.string.ffpbAMRFormat);
					break;
				case 2:
					opts.columns.add("-acodec");
					opts.columns.add("aac");
					opts.columns.add("-b:a");
					opts.columns.add("128k");
					opts.columns.add("-ac");
					opts.columns.add("2");
					opts.columns.add("-ar");
					opts.columns.add("44100");
					ext = ".m4a";
					fCode = getContext().getResources().getString(R.string.ffpbM4AFormat);
					break;
				case 3:
					opts.columns.add("-acodec");
					opts.columns.add("pcm_s16le");
					opts.columns.add("-b:a");
					opts.columns.add("128k");
					opts.columns.add("-ac");
					opts.columns.add("2");
					opts.columns.add("-ar");
					opts.columns.add("44100");
					ext = ".wav";
					fCode = getContext().getResources().getString(R.string.ffpbWAVFormat);
					break;
				default:
					break;
			}

			// -vn drops any video stream, so only the encoded audio is written.
			opts.columns.add("-vn");
			opts.columns.add("-vsync");
			opts.columns.add("2");
			opts.columns.add("-strict");
			opts.columns.add("-2");
			opts.columns.add(audOutputPath + ext);

			opts.inputView = new EditText(getContext());
			opts.inputView.setText("0");
			opts.title = file.fName;
			opts.description = titleFor(EditMode.MULTIPLE_AUDIO_EDIT) + " " + file.prNAme + " " + fCode;
			opts.outputFile = audOutputPath + ext;
			opts.duration = file.duration;
			tasks.add(opts);
		}
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * Adds codec, bitrate, channel, sample rate and frame rate options without checking for audio.
	 * The audio bitrate is the source rate capped at 128k, and 128k is also used when no positive
	 * rate is known. For example, 96 gives 96k and 192 gives 128k.
	 */
	private static void appendBaseArgs(ArrayList<String> options, MediaData file)
	{
		options.add("-vcodec");
		options.add(codec);
		options.add("-b:v");
		options.add("" + AppConfig.BITRATEVIDEOMP4() + "k");
		options.add("-acodec");
		options.add(audioCodec);
		options.add("-b:a");
		if (file.aRate > 0)
		{
			if (file.aRate > 128)
			{
				options.add("" + 128 + "k");
			}
			else
			{
				options.add("" + file.aRate + "k");
			}
		}
		else
		{
			options.add("" + 128 + "k");
		}

		options.add("-ac");
		options.add("2");
		options.add("-ar");
		options.add("44100");
		// Frame rates are truncated to integers. For example, 29.97 becomes 29.
		if (file.frameRate > 0)
		{
			options.add("-r");
			options.add("" + ((int) file.frameRate));
		}
	}

	/**
	 * Queues one resize-and-re-encode task per file at the target "W:H" size in vidConfig. When
	 * vbr is true, each frame is scaled to the exact size. When it is false, the frame is fitted
	 * inside the size and letterboxed.
	 */
	public static void addTranscodeJobs(ArrayList<MediaData> files, String vidConfig, String vidExt, int codecType, boolean vbr)
	{
		if (tasks == null)
		{
			initState();
		}

		for (MediaData file : files)
		{
			TaskOptions opts = new TaskOptions();
			opts.columns = new ArrayList<String>();
			Point area = new Point();
			// The size is parsed again for each file because the portrait swap below changes area
			// in place.
			parseSizeInto(area, vidConfig);

			// A square source counts as portrait, because only a strictly wider source is treated
			// as landscape.
			boolean portrait = file.portWidth > file.portHeight ? false : true;

			if (portrait)
			{
				int temp = area.x;
				area.x = area.y;
				area.y = temp;
			}

			String rotationCmd = "";
			// portAngle selects a rotation filter: 1 and 3 transpose in opposite directions, 2
			// turns the image by flipping both axes, and any other value leaves the frame as it
			// is.
			if (file.portAngle == 1)
			{
				rotationCmd = "transpose=1, ";
			}
			else if (file.portAngle == 2)
			{
				rotationCmd = "hflip, vflip, ";
			}
			else if (file.portAngle == 3)
			{
				rotationCmd = "transpose=2, ";
			}

			String vidOutputName = FileNames.createVideoFileName(file.fName, file.editOpt, "." + vidExt);
			String defaultCmd = null;

			if (vbr)
			{
				defaultCmd = "[0:v] " + rotationCmd + "scale=" + area.x + ":" + area.y + ", setdar=" + aspectRatio(vidConfig, portrait) + " [conv]; ";
			}
			else
			{
				// The scale factor is min(W/iw, H/ih). For example, 1280x720 into 640:480 gives
				// min(0.5, 0.667) = 0.5, so the frame becomes 640x360, padded by (480-360)/2 = 60
				// rows at the top and bottom.
				defaultCmd = "[0:v] " + rotationCmd + "scale='iw*min(" + area.x + "/iw," + area.y + "/ih)" + ":ih*min(" + area.x + "/iw," + area.y + "/ih)', pad=" + area.x + ":" + area.y
						+ ":(" + area.x + "-iw)/2:(" + area.y + "-ih)/2, setdar=" + aspectRatio(vidConfig, portrait) + " [conv]; ";
			}

			// An aRate of -1 or lower means the source has no audio, so a silent track as long as
			// the source, in seconds, is generated to satisfy the [a] map.
			if (file.aRate > -1)
			{
				defaultCmd += ("[0:a] anull [a]; [conv] ");
			}
			else
			{
				defaultCmd += ("aevalsrc=0:d=" + (file.duration / 1000000.0) + " [a]; [conv] ");
			}

			opts.columns.add(ffmpegBinary);
			opts.columns.add("-i");
			opts.columns.add(file.fSrc);
			opts.columns.add("-filter_complex");
			// "null [v]" closes the [conv] chain under the label used by -map.
			opts.columns.add(defaultCmd + nullFilterLabel(false));
			opts.columns.add("-map");
			opts.columns.add("[v]");

			opts.columns.add("-map");
			opts.columns.add("[a]");

			opts.columns.add("-vcodec");
			opts.columns.add(codecType == 0 ? codec : "libopenh264");
			opts.columns.add("-b:v");
			opts.columns.add(AppConfig.BITRATEVIDEOMP4() + "k");

			if (file.frameRate > 0)
			{
				opts.columns.add("-r");
				opts.columns.add("" + ((int) file.frameRate));
			}

			if (file.aRate > -1)
			{
				opts.columns.add("-acodec");
				opts.columns.add(codecType == 2 ? "libmp3lame" : audioCodec);
				opts.columns.add("-b:a");
				// The audio bitrate is capped at 128k. Otherwise the source rate is used
				// unchanged.
				if (file.aRate > 128)
				{
					opts.columns.add("" + 128 + "k");
				}
				else
				{
					opts.columns.add("" + file.aRate + "k");
				}
				opts.columns.add("-ar");
				opts.columns.add("44100");
			}
			else
			{
				opts.columns.add("-an");
			}

			String fCode = "";
			// codecType 0 keeps the default container. Type 1 and higher force the format named by
			// vidExt.
			if (codecType == 0)
			{
				fCode = getContext().getResources().getString(R.string.ffpbMp4Format);
			}
			else if (codecType == 1)
			{
				fCode = getContext().getResources().getString(R.string.ffpb3gpFormat);
				opts.columns.add("-f");
				opts.columns.add(vidExt);
			}
			else
			{
				fCode = getContext().getResources().getString(R.string.ffpbFlvFormat);
				opts.columns.add("-f");
				opts.columns.add(vidExt);
			}

			opts.columns.add("-vsync");
			opts.columns.add("2");
			opts.columns.add("-strict");
			opts.columns.add("-2");
			opts.columns.add(vidOutputName + "." + vidExt);

			opts.inputView = new EditText(getContext());
			opts.inputView.setText("0");
			opts.title = file.fName;
			opts.description = titleFor(EditMode.MULTIPLE_VIDEO_EDIT) + " " + file.prNAme + " " + fCode;
			opts.outputFile = vidOutputName + "." + vidExt;
			opts.duration = file.duration;
			tasks.add(opts);
		}
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * When cancelled is true, every queued task gets exitCode 9. In both cases the running FFmpeg
	 * invocation is cancelled through FFmpegController.
	 */
	public static void stopEncoding(boolean cancelled)
	{
		if (cancelled && tasks != null)
		{
			for (int i = tasks.size() - 1; i >= 0; i--)
			{
				tasks.get(i).exitCode = 9;
			}
		}
		FFmpegController.cancel();
	}

	/**
	 * Empties and drops the pending queue, so the next add or getTasks goes through initState
	 * again, which also rereads the codec preference.
	 */
	public static void clearTasks()
	{
		tasks.clear();
		tasks = null;
	}

	/**
	 * Like addFilterJob, but the caller's graph goes to -filter_complex with "null [v]" appended
	 * directly. The graph must therefore also produce the [a] label that is mapped.
	 */
	public static void addFilterComplexJob(MediaData file, String filterparams)
	{
		if (tasks == null)
		{
			initState();
		}

		TaskOptions opts = new TaskOptions();
		String baseName = FileNames.createVideoFileName(file.fName, file.editOpt, ".mp4");
		opts.columns = new ArrayList<String>();

		opts.columns.add(ffmpegBinary);
		opts.columns.add("-i");
		opts.columns.add(file.fSrc);
		FFmpegJobQueue.appendConditionalArgs(opts.columns, file);
		opts.columns.add("-filter_complex");
		opts.columns.add(filterparams + FFmpegJobQueue.nullFilterLabel(false));
		opts.columns.add("-map");
		opts.columns.add("[v]");

		opts.columns.add("-map");
		opts.columns.add("[a]");

		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(baseName + ".mp4");

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = file.fName;
		opts.description = FFmpegJobQueue.titleFor(EditMode.SINGLE_VIDEO_EDIT) + " " + file.prNAme;
		opts.outputFile = baseName + ".mp4";
		opts.duration = file.duration;
		opts.notes = file.tmpFolder;
		opts.isSaved = true;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * Joins all the files into one audio track encoded with the relCodec preset, which uses the
	 * same 0 to 3 mapping as addAudioExtractJobs. The output is named after the first file, so an
	 * empty list throws an index error.
	 */
	public static void addConcatAudioJob(ArrayList<MediaData> files, int relCodec)
	{
		if (tasks == null)
		{
			initState();
		}

		String defaultCmd = "";
		int srate = 128;

		TaskOptions opts = new TaskOptions();
		opts.columns = new ArrayList<String>();
		String audOutputPath = FFmpegJobQueue.buildOutputPath(files.get(0).fName, files.get(0).editOpt);

		String ext = "";

		String inputPrompt = "", audstream = "";

		opts.columns.add(ffmpegBinary);
		opts.duration = 0.0;
		int counter = 0;
		// Each file becomes input number counter. Silent generators are declared in inputPrompt,
		// and the concat inputs collect in audstream, both in file order.
		for (MediaData data : files)
		{
			opts.columns.add("-i");
			opts.columns.add(data.fSrc);

			// For example, a first file with audio and a 3-second second file without audio give
			// "aevalsrc=0:d=3.0 [ba1]; [0:a] [ba1] concat=n=2:v=0:a=1 [a]".
			if (data.aRate > -1)
			{
				if (srate > data.aRate)
				{
					srate = data.aRate;
				}
				audstream += ("[" + counter + ":a] ");
			}
			else
			{
				// inputs without audio get a silent track of the same length
				inputPrompt += ("aevalsrc=0:d=" + (data.duration / 1000000.0) + " [ba" + counter + "]; ");
				audstream += ("[ba" + counter + "] ");
			}
			// The total duration is the sum of the durations of all inputs, in the same
			// microsecond unit.
			opts.duration += data.duration;
			counter++;
		}

		defaultCmd = inputPrompt + audstream + "concat=n=" + counter + ":v=0:a=1 [a]";

		opts.columns.add("-filter_complex");
		opts.columns.add(defaultCmd);
		opts.columns.add("-map");
		opts.columns.add("[a]");

		switch (relCodec)
		{
			case 0:
				opts.columns.add("-acodec");
				opts.columns.add("libmp3lame");
				opts.columns.add("-ab");
				opts.columns.add("128k");
				opts.columns.add("-ac");
				opts.columns.add("2");
				opts.columns.add("-ar");
				opts.columns.add("44100");
				ext = ".mp3";
				break;
			case 1:
				opts.columns.add("-acodec");
				opts.columns.add("libopencore_amrnb");
				opts.columns.add("-b:a");
				opts.columns.add("12.2k");
				opts.columns.add("-ac");
				opts.columns.add("1");
				opts.columns.add("-ar");
				opts.columns.add("8000");
				ext = ".amr";
				break;
			case 2:
				opts.columns.add("-acodec");
				opts.columns.add("aac");
				opts.columns.add("-b:a");
				opts.columns.add("128k");
				opts.columns.add("-ac");
				opts.columns.add("2");
				opts.columns.add("-ar");
				opts.columns.add("44100");
				ext = ".m4a";
				break;
			case 3:
				opts.columns.add("-acodec");
				opts.columns.add("pcm_s16le");
				opts.columns.add("-b:a");
				opts.columns.add("128k");
				opts.columns.add("-ac");
				opts.columns.add("2");
				opts.columns.add("-ar");
				opts.columns.add("44100");

				ext = ".wav";
				break;
			default:
				break;
		}

		opts.columns.add("-vn");
		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(audOutputPath + ext);

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = files.get(0).fName;
		opts.description = titleFor(EditMode.MULTIPLE_AUDIO_EDIT) + " " + files.get(0).prNAme;
		opts.outputFile = audOutputPath + ext;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * Adds video codec options, plus audio options or -an, from the file's flags. bypassVRate
	 * leaves the video bitrate to the encoder. An audio rate above 128 or not positive falls back
	 * to 128k.
	 */
	private static void appendConditionalArgs(ArrayList<String> options, MediaData file)
	{
		options.add("-vcodec");
		options.add(codec);
		if (!file.bypassVRate)
		{
			options.add("-b:v");
			options.add("" + AppConfig.BITRATEVIDEOMP4() + "k");
		}

		if (file.hasAudio)
		{
			options.add("-acodec");
			options.add(audioCodec);
			options.add("-b:a");
			if (file.aRate > 128 || file.aRate <= 0)
			{
				options.add("" + 128 + "k");
			}
			else
			{
				options.add("" + file.aRate + "k");
			}
			options.add("-ar");
			options.add("44100");
		}
		else
		{
			options.add("-an");
		}

		if (file.frameRate > 0)
		{
			options.add("-r");
			options.add("" + ((int) file.frameRate));
		}
	}

	/**
	 * Joins several clips into one video at a common "W:H" size. Each input is rotated and scaled
	 * like in addTranscodeJobs, a silent track is added where audio is missing, and the concat
	 * result is encoded with a shared frame rate and audio bitrate.
	 */
	public static void addConcatVideoJob(ArrayList<MediaData> files, String vidConfig, String vidExt, int codecType, boolean vbr)
	{
		if (tasks == null)
		{
			initState();
		}

		int srate = 128;

		TaskOptions opts = new TaskOptions();
		opts.columns = new ArrayList<String>();
		Point area = new Point();
		// The target size is parsed once and shared by every input, because all concat segments
		// must match in size.
		parseSizeInto(area, vidConfig);

		// swap to portrait only when no input is landscape
		boolean portrait = true;
		for (MediaData media : files)
		{
			if (media.portWidth > media.portHeight)
			{
				portrait = false;
				break;
			}
		}

		if (portrait)
		{
			int temp = area.x;
			area.x = area.y;
			area.y = temp;
		}

		String vidOutputName = FileNames.createVideoFileName(files.get(0).fName, files.get(0).editOpt, "." + vidExt);
		String defaultCmd = null;

		String inputPrompt = "", vidstream = "", audstream = "";

		opts.columns.add(ffmpegBinary);
		opts.duration = 0.0;
		// cFps starts at 20 and rises to the highest integer input frame rate. For example, inputs
		// at 15 and 30 fps give 30.
		int counter = 0, cFps = 20;
		for (MediaData data : files)
		{
			opts.columns.add("-i");
			opts.columns.add(data.fSrc);

			String rotationCmd = "";
			if (data.portAngle == 1)
			{
				rotationCmd = "transpose=1, ";
			}
			else if (data.portAngle == 2)
			{
				rotationCmd = "hflip, vflip, ";
			}
			else if (data.portAngle == 3)
			{
				rotationCmd = "transpose=2, ";
			}

			if (vbr)
			{
				// Every scaled input is labelled bv<n>, which the concat list below refers to.
				inputPrompt += ("[" + counter + ":v] " + rotationCmd + "scale=" + area.x + ":" + area.y + ", setdar=" + aspectRatio(vidConfig, portrait) + " [bv" + counter + "]; ");
			}
			else
			{
				inputPrompt += ("[" + counter + ":v] " + rotationCmd + "scale='iw*min(" + area.x + "/iw," + area.y + "/ih)" + ":ih*min(" + area.x + "/iw," + area.y + "/ih)', pad=" + area.x
						+ ":" + area.y + ":(" + area.x + "-iw)/2:(" + area.y + "-ih)/2, setdar=" + aspectRatio(vidConfig, portrait) + " [bv" + counter + "]; ");
			}

			if (data.frameRate > cFps)
			{
				cFps = (int) data.frameRate;
			}

			// srate becomes the lowest audio rate among the inputs that have audio, capped at 128.
			// For example, rates of 96 and 192 give 96k.
			if (data.aRate > -1)
			{
				if (srate > data.aRate)
				{
					srate = data.aRate;
				}

				vidstream += ("[bv" + counter + "] [" + counter + ":a] ");
			}
			else
			{
				// Silent sources are collected separately so that their declarations come before
				// the concat input list.
				audstream += ("aevalsrc=0:d=" + (data.duration / 1000000.0) + " [ba" + counter + "]; ");
				vidstream += ("[bv" + counter + "] [ba" + counter + "] ");
			}
			opts.duration += data.duration;
			counter++;
		}

		// The pieces are joined in this order: scaled chains, silent generators, then the
		// interleaved [bv<n>] and audio labels. For two inputs this reads "... [bv0] [0:a] [bv1]
		// [ba1] concat=n=2:v=1:a=1 [concv] [a]; [concv] null [v]".
		defaultCmd = inputPrompt + audstream + vidstream + "concat=n=" + counter + ":v=1:a=1 [concv] [a]; [concv] " + nullFilterLabel(false);
		opts.columns.add("-filter_complex");
		opts.columns.add(defaultCmd);
		opts.columns.add("-map");
		opts.columns.add("[v]");

		opts.columns.add("-map");
		opts.columns.add("[a]");

		opts.columns.add("-vcodec");
		opts.columns.add(codecType == 0 ? codec : "libopenh264");
		opts.columns.add("-b:v");
		opts.columns.add(AppConfig.BITRATEVIDEOMP4() + "k");

		opts.columns.add("-acodec");
		opts.columns.add(codecType == 2 ? "libmp3lame" : audioCodec);
		opts.columns.add("-b:a");
		opts.columns.add("" + srate + "k");
		opts.columns.add("-ar");
		opts.columns.add("44100");
		opts.columns.add("-r");
		opts.columns.add("" + cFps);

		// Any codecType other than 0 forces the container named by vidExt.
		if (codecType != 0)
		{
			opts.columns.add("-f");
			opts.columns.add(vidExt);
		}

		opts.columns.add("-vsync");
		opts.columns.add("2");
		opts.columns.add("-strict");
		opts.columns.add("-2");
		opts.columns.add(vidOutputName + "." + vidExt);

		opts.inputView = new EditText(getContext());
		opts.inputView.setText("0");
		opts.title = files.get(0).fName;
		opts.description = titleFor(EditMode.MULTIPLE_VIDEO_EDIT) + " " + files.get(0).prNAme;
		opts.outputFile = vidOutputName + "." + vidExt;
		tasks.add(opts);
		FFmpegJobQueue.startEncoderService();
	}

	/**
	 * While the service runs, jobs are still queued but no further service start is made for them.
	 */
	public static void setServiceRunning(boolean serviceRunning)
	{
		FFmpegJobQueue.serviceRunning = serviceRunning;
	}

	/**
	 * true gives the [out] terminal label that simple -vf graphs use. false gives [v], which the
	 * -filter_complex jobs map with -map.
	 */
	private static String nullFilterLabel(boolean isVideo)
	{
		return isVideo ? "null [out]" : "null [v]";
	}

	/**
	 * Moves the head of the pending queue into doneTasks, keeping the FIFO order. It does nothing
	 * if the queue is null or empty.
	 */
	public static void completeFirstTask()
	{
		if (tasks != null && tasks.size() > 0)
		{
			if (doneTasks == null)
			{
				doneTasks = new ArrayList<TaskOptions>();
			}
			doneTasks.add(tasks.get(0));
			tasks.remove(0);
		}
	}

	/**
	 * Never returns null, because the lists are created on demand. Callers receive the live list,
	 * not a copy.
	 */
	public static ArrayList<TaskOptions> getTasks()
	{
		if (tasks == null)
		{
			initState();
		}
		return tasks;
	}

	/**
	 * Calls initState when doneTasks is null, so this can also create the pending queue and reload
	 * the codec preference.
	 */
	public static ArrayList<TaskOptions> getDoneTasks()
	{
		if (doneTasks == null)
		{
			initState();
		}
		return doneTasks;
	}

	/**
	 * True if anything is pending or finished. It never creates the lists.
	 */
	public static boolean hasTasks()
	{
		return (tasks != null && tasks.size() > 0) || (doneTasks != null && doneTasks.size() > 0);
	}

	public static void clearListener()
	{
		listener = null;
	}

	/**
	 * Starts MyEncoderService with a Messenger wrapping progressHandler, stored under the
	 * AppConfig.PROGRESSHANDLER() key. It is skipped while serviceRunning is set.
	 */
	private static void startEncoderService()
	{
		if (serviceRunning)
		{
			return;
		}

		Intent serviceIntent = new Intent(getContext(), MyEncoderService.class);
		serviceIntent.putExtra(AppConfig.PROGRESSHANDLER(), new Messenger(FFmpegJobQueue.progressHandler));
		getContext().startService(serviceIntent);
	}

	private static Context getContext()
	{
		return MainApp.getAppContext();
	}

	/**
	 * Creates any missing list and the timestamp format, then reloads the codec, so it is safe to
	 * call more than once.
	 */
	private static void initState()
	{
		if (tasks == null)
		{
			tasks = new ArrayList<TaskOptions>();
		}

		if (doneTasks == null)
		{
			doneTasks = new ArrayList<TaskOptions>();
		}

		if (dateFormat == null)
		{
			// Locale.ENGLISH keeps the digits in output file names the same whatever the device
			// locale.
			dateFormat = new SimpleDateFormat("_dd_MM_yyyy_HH_mm_ss", Locale.ENGLISH);
		}

		codec = readCodecPreference();
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that first initializes this class. Any message, whatever its content, triggers a listener
	 * update.
	 */
	private static Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			notifyListener();
		}
	};

	/**
	 * Calls onProgressUpdate on the current listener, and does nothing after clearListener has run
	 * or before setListener is called.
	 */
	private static void notifyListener()
	{
		if (listener != null)
		{
			listener.onProgressUpdate();
		}
	}
}
