/*
 * Shows a menu of editing options for one video, given by intent extras holding a source path and
 * a JSON description. The activity checks both extras and hosts a preference fragment that
 * rebuilds a MediaData from them. Each preference click is matched by its key to a position in a
 * fixed list of string ids, and that position picks a branch. Some branches open another activity
 * with the path, the JSON and a numeric edit type; others build FFmpeg filter strings or argument
 * lists here, set labels on the shared MediaData and queue a job with FFmpegJobQueue. A banner ad
 * is loaded into a placeholder in the fragment's layout and reloaded on configuration change.
 */
package com.ixmetor.androidstudio.videoediting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.MetaDataEditorActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.customviews.CircularNumberPicker;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.MediaMetaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.enums.EditMode;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.util.AdHelper;

import java.io.File;
import java.util.ArrayList;

public class SingleVideoEditOptionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.selectOption);
        final String file = getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
        final String mediaDataJson = getIntent().getStringExtra(AppConfig.MEDIADATAJASON());
        // Both values must be non-empty; if either is empty the user sees an error toast and the
        // activity closes without adding the fragment.
        if(mediaDataJson.equals("") || file.equals("")) {
            Toast.makeText(SingleVideoEditOptionActivity.this, R.string.anErrorOccurred,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            final VideoEditOptionFragment fragment = new VideoEditOptionFragment();
            // Both values reach the fragment only through its arguments bundle, which the fragment
            // reads in its own onCreate.
            final Bundle arguments = new Bundle();
            arguments.putString(AppConfig.VIDEOEDITFILE(), file);
            arguments.putString(AppConfig.MEDIADATAJASON(), mediaDataJson);
            fragment.setArguments(arguments);
            // Replacing into android.R.id.content makes the fragment the whole screen of this
            // activity.
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Preference screen whose entries are the edit options; the fragment is its own click listener
     * for every entry.
     */
    public static class VideoEditOptionFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        /**
         * Kept as the raw string so it can be forwarded unchanged to the activities that the
         * options open.
         */
        private String mediaJson;
        /**
         * Built once in onCreate and then changed by the branches (editOpt, prNAme, outWid, outHt,
         * bypassVRate) just before each job is queued, so the same object is handed to every queue
         * call.
         */
        private MediaData mediaData;
        /**
         * A field rather than a local so the compress dialog's OK handler reads the maximum chosen
         * when that dialog was built.
         */
        private int maxQuality;
        /**
         * The position of an id here is the case number in onPreferenceClick, so inserting or
         * reordering entries shifts every branch. Each id's string must also be the key of a
         * preference in video_editing_singles, or findPreference returns null in onCreate.
         */
        private Integer optionStringIds[] = {R.string.asOptChangeinfo, R.string.eoCompress, R.string.opAddAudio,
                R.string.eoIncreaseVolume, R.string.eoExtractAudio, R.string.eoExtractVideo,
                R.string.eoPngSequence, R.string.aeOptDelMid, R.string.eoSplitVideo, R.string.eoTrimVideo,
                R.string.opOverlay, R.string.eoSpecialEffect, R.string.eoChangeSpeed, R.string.eoKaleidoscopeEffect,
                R.string.moReverseVideo
        };
        /**
         * Assigned in onCreateView, so refreshAd can only run after the view exists.
         */
        private FrameLayout adContainer;

        /**
         * Swaps whatever the container holds for a new banner and starts loading it; when the
         * helper returns null the container is left as it was.
         */
        private void refreshAd() {
            AdView adView = AdHelper.createBannerAd(getActivity());
            if(adView != null) {
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adView.loadAd(AdHelper.createAdRequest());
            }
        }

        /**
         * Queues a reversal of the whole video, cut into parts that are written below a fresh temp
         * directory.
         */
        private void queueReverseJob(boolean reverseAudio) {
            String destPath = createTempPath();
            new File(destPath, "video").mkdirs();
            // The duration is divided by 1e6 and then by 5, rounded up: a duration of 12,000,000
            // gives 12 / 5 = 2.4, so 3 parts; a zero duration gives 0 parts.
            int nParts = (int) Math.ceil ((mediaData.duration / 1e6) / 5);
            String scale = "";
            // A rotation is prefixed only when there is more than one part, chosen by portAngle: 1
            // gives transpose=1, 2 flips both ways, 3 gives transpose=2; any other value leaves
            // the prefix empty.
            if(nParts > 1) {
                if(mediaData.portAngle == 1)
                    scale = "transpose=1, ";
                else if(mediaData.portAngle == 2)
                    scale = "hflip, vflip, ";
                else if(mediaData.portAngle == 3)
                    scale = "transpose=2, ";
            }
            // For example portAngle 1 with 3 parts gives "transpose=1, reverse"; a single part
            // always gives just "reverse".
            String filter = scale + "reverse";
            // The labels are set on the shared MediaData before queueing so the job carries them.
            mediaData.editOpt = getResources().getString(R.string.asReverse);
            mediaData.prNAme = getResources().getString(R.string.reverse);
            FFmpegJobQueue.addReverseJob(mediaData, reverseAudio, destPath, nParts, filter);
            Toast.makeText(getActivity(), R.string.processAddedInQueue , Toast.LENGTH_SHORT).show();
        }

        /**
         * Builds a directory name under the TEMP storage path from the current time in
         * milliseconds, e.g. time 1000 gives TEMP/temp1000reverse.
         */
        private String createTempPath() {
            long time = System.currentTimeMillis();
            String path = "temp" + Long.toString(time) + "reverse";
            path = StoragePath.TEMP.getPath() + File.separator + path;
            return path;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Rebuilds the banner after each configuration change through refreshAd.
            refreshAd();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference XML must be loaded first, because the loop below looks up its
            // entries.
            addPreferencesFromResource(R.xml.video_editing_singles);
            final String srcPath = getArguments().getString(AppConfig.VIDEOEDITFILE());
            mediaJson = getArguments().getString(AppConfig.MEDIADATAJASON());
            // Restores the video's details from the JSON passed in, tied to the source path.
            mediaData = new MediaData(srcPath, MediaType.VIDEO);
            mediaData.setData(mediaJson);
            for(final Integer optionId : optionStringIds)
                findPreference(getString(optionId)).setOnPreferenceClickListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // settings_layout must contain the adsPlacer view, since refreshAd uses it without a
            // null check.
            View view = inflater.inflate(R.layout.settings_layout, container, false);
            adContainer = (FrameLayout) view.findViewById(R.id.adsPlacer);
            refreshAd(); // Load a banner ad into the placeholder
            return view;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The key is compared case-insensitively with each option string; idx ends at that
            // option's position, or at the list length (15) when nothing matches, which falls
            // through the switch and does nothing.
            final String stringSelected = preference.getKey();
            int idx = 0;
            while(idx < optionStringIds.length &&
                    !stringSelected.equalsIgnoreCase(getString(optionStringIds[idx]))) {
                idx++;
            }
            switch (idx) {
                case 0: { //Option 0 - Change Info
                    // A fresh metadata object flagged as stereo is sent together with the path,
                    // the JSON and the change-info flag.
                    MediaMetaData metaData = new MediaMetaData();
                    metaData.setStereo(true);
                    Intent intent = new Intent(getActivity(), MetaDataEditorActivity.class);
                    intent.putExtra(AppConfig.MEDIAMETADATA(), metaData);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOCHANGEINFO(), true);
                    startActivity(intent);
                    break;
                }
                case 1: { //Option 1 - Compress
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.selVideoQuality);
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View view = inflater.inflate(R.layout.compress_quality, null, false);
                    final SeekBar seekBar = (SeekBar) view.findViewById(R.id.quality);
                    final String codec = FFmpegJobQueue.readCodecPreference();
                    // With mpeg4 the bar spans FFmpeg's q:v scale of 0 to 31; with any other codec
                    // it spans 0 to the video's vRate, which is then used as a bitrate in kbit/s.
                    maxQuality = 0;
                    if(codec.equals("mpeg4")) // mpeg4 uses a quality scale, other codecs a bitrate
                        maxQuality = 31;
                    else
                        maxQuality = mediaData.vRate;
                    seekBar.setMax(maxQuality);
                    builder.setView(view);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The bar is inverted so that moving right means better quality:
                            // progress 0 gives 32, clamped to 31; progress 10 gives 22; progress
                            // 31 gives 1.
                            int quality = maxQuality + 1 - seekBar.getProgress();
                            quality = (quality > maxQuality)?maxQuality:quality;
                            final ArrayList<String> args = new ArrayList<String>();
                            if(codec.equals("mpeg4")) {
                                args.add("-q:v");
                                args.add(quality + "");
                            }
                            else {
                                args.add("-b:v");
                                // The bitrate branch discards the inverted value and uses the bar
                                // directly, with a floor of 1: progress 800 gives "800k", progress
                                // 0 gives "1k".
                                quality = seekBar.getProgress();
                                if(quality <= 0)
                                    quality = 1;
                                args.add(quality + "k");
                                // bypassVRate is set only around this queue call and cleared right
                                // after, so later jobs built from the same MediaData do not carry
                                // it.
                                mediaData.bypassVRate = true;
                            }
                            mediaData.editOpt = getResources().getString(R.string.asCompress);
                            mediaData.prNAme = getResources().getString(R.string.prCompress);
                            FFmpegJobQueue.addOutputJob(mediaData, args);
                            mediaData.bypassVRate = false;
                            Toast.makeText(getActivity(), R.string.processAddedInQueue , Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                    break;
                }
                case 2: { //Option 2 - Add Audio
                    Intent intent = new Intent(getActivity(), AddAudioActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    startActivity(intent);
                    break;
                }
                case 3: { //Option 3 - Increase Volume
                    // Without an audio stream no dialog is shown, only a toast.
                    if(mediaData.hasAudio) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(true);
                        builder.setTitle(R.string.selVolumeChange);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View view = inflater.inflate(R.layout.circular_number_picker_dialog, null, false);
                        final CircularNumberPicker picker = (CircularNumberPicker) view.findViewById(R.id.cnpSelector);
                        // The picker runs from 0 to 400 percent and starts at 100, the unchanged
                        // level.
                        picker.setMin(0);
                        picker.setMax(400);
                        picker.setStartProgress(100);
                        picker.setDisplayChar(" %");
                        builder.setView(view);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                float volume = picker.getProgress();
                                // 100 percent would change nothing, so only a toast is shown and
                                // no job is queued.
                                switch ((int) volume) {
                                    case 100:
                                        Toast.makeText(getActivity(), R.string.sameVolume, Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        // The percent becomes a factor: 250 gives "volume=2.5", 0
                                        // gives "volume=0.0".
                                        volume /= 100;
                                        String filter = "volume=" + volume;
                                        mediaData.editOpt = getResources().getString(R.string.asIncreaseVolume);
                                        mediaData.prNAme = getResources().getString(R.string.prIncreaseVolume);
                                        FFmpegJobQueue.addFilterJob(mediaData, filter, EditMode.SINGLE_VIDEO_EDIT, false);
                                        Toast.makeText(getActivity(), R.string.processAddedInQueue , Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                    else
                        Toast.makeText(getActivity(), R.string.containNoAudio, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 4: { //Option 4 - Extract Audio
                    // Extracting audio is offered only when the video has audio; otherwise a toast
                    // explains why nothing happens.
                    if(mediaData.hasAudio) {
                        Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                        intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                        intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                        // The numeric edit type is the only extra that differs among these
                        // forwarding branches; the numbers do not follow list order (8, 9, 20, 7,
                        // 25, 32, 19, 24, 4).
                        intent.putExtra(AppConfig.VIDEOEDITTYPE(), 8);
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(getActivity(), R.string.containNoAudio, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 5: { //Option 5 - Extract Video
                    // Same forwarding pattern as extract audio, but with no audio check.
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 9);
                    startActivity(intent);
                    break;
                }
                case 6: { //Option 6 - PNG Sequence
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 20);
                    startActivity(intent);
                    break;
                }
                case 7: { //Option 7 - Delete Middle Part
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 7);
                    startActivity(intent);
                    break;
                }
                case 8: { //Option 8 - Split Video
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 25);
                    startActivity(intent);
                    break;
                }
                case 9: { //Option 9 - Trim Video
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 32);
                    startActivity(intent);
                    break;
                }
                case 10: { //Menu 10 - Add Overlay
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 19);
                    startActivity(intent);
                    break;
                }
                case 11: { //Menu 11 - Add Special Effect
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 24);
                    startActivity(intent);
                    break;
                }
                case 12: { //Menu 12 - Change Speed
                    Intent intent = new Intent(getActivity(), SingleVideoEditActivity.class);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(), mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(), mediaJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(), 4);
                    startActivity(intent);
                    break;
                }
                case 13: { //Menu 13 - Kaleidoscope Effect
                    String scale = "";
                    int outVdoW_Orig = mediaData.vWidth;
                    int outVdoH_Orig = mediaData.vHeight;
                    // A portrait frame is rotated by transpose=2 and its width and height swapped,
                    // so the rest of the math always sees width at least height.
                    if(outVdoH_Orig > outVdoW_Orig) {
                        scale = "transpose=2, ";
                        outVdoW_Orig = mediaData.vHeight;
                        outVdoH_Orig = mediaData.vWidth;
                    }
                    // The square canvas side is twice the height, or the width when that is
                    // larger: 1280x720 gives 1440, while 1920x800 gives 1920.
                    int padWH = outVdoH_Orig * 2;
                    padWH = (padWH - outVdoW_Orig < 0)?outVdoW_Orig:padWH;
                    // xOffset is half the canvas minus the height: 0 for 1280x720, 160 for
                    // 1920x800.
                    int xOffset = (padWH/2) - outVdoH_Orig;
                    int orgPadWidthHeight = outVdoH_Orig * 2;
                    // The north copy is centred horizontally on the canvas and moved down by
                    // xOffset: 1280x720 gives "1440:1440:x=80:y=0".
                    String padSize = padWH + ":" + padWH + ":x=" + ((padWH - outVdoW_Orig)/2) + ":y=" + xOffset;
                    // The alpha of mask.png, scaled to the frame, masks two copies of the frame
                    // that are rotated a quarter turn each way (east and west); a third copy is
                    // turned upside down (south); the fourth is padded onto the square canvas
                    // (north) and the other three are overlaid on it. The string ends with the
                    // label of the last stage and a space.
                    String filter = "movie=" + StoragePath.SHAPES.getPath() +
                            File.separator + "mask.png:loop=0, " +
                            "alphaextract, scale="+ outVdoW_Orig + ":" + outVdoH_Orig + ", split [a1][a2]; " +
                            "[in] "+ scale + "split=4 [sp1][sp2][sp3][sp4]; " +
                            "[sp1][a1] alphamerge, transpose=1 [e]; " +
                            "[sp2][a2] alphamerge, transpose=2 [w]; " +
                            "[sp3] vflip, hflip [s]; " +
                            "[sp4] pad=" + padSize + " [n]; " +
                            "[n][s] overlay=W/2-w/2:W/2 [bg]; " +
                            "[bg][e] overlay=W/2:H/2-h/2 [bg2]; " +
                            "[bg2][w] overlay=" + xOffset + ":H/2-h/2 [kdot]; " +
                            "[kdot] ";
                    // Cropping happens only when the width was more than twice the height; for
                    // 1920x800 the 1920 square is cut to 1600 at offset 160,160.
                    if(xOffset > 0) {
                        filter += "crop=w=" + orgPadWidthHeight + ":h=" + orgPadWidthHeight +
                                ":x=" + xOffset + ":y=" + xOffset + " [kdcrp]; " +
                                "[kdcrp] ";
                    }

                    // In both cases the output is a square of twice the (post-rotation) height:
                    // without a crop the canvas already has that side, and with a crop the crop
                    // has it.
                    mediaData.outWid = mediaData.outHt = orgPadWidthHeight;
                    mediaData.editOpt = getResources().getString(R.string.asKaleidoscopeEffects);
                    mediaData.prNAme = getResources().getString(R.string.prKaleidoscopeEffects);
                    FFmpegJobQueue.addFilterJob(mediaData, filter, EditMode.SINGLE_VIDEO_EDIT);
                    Toast.makeText(getActivity(), R.string.processAddedInQueue , Toast.LENGTH_SHORT).show();
                    break;
                }
                case 14: { //Option 14 - Reverse Video
                    // When the video has audio the user picks whether to reverse it too: Yes
                    // passes true, the neutral No passes false, and cancelling the dialog queues
                    // nothing.
                    if(mediaData.hasAudio) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(true);
                        builder.setTitle(R.string.moReverseAudio);
                        builder.setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                queueReverseJob(true);
                            }
                        });
                        builder.setNeutralButton(R.string.strNo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                queueReverseJob(false);
                            }
                        });
                        builder.show();
                    }
                    else
                        queueReverseJob(false);
                    break;
                }
            }

            // Every click is reported as handled, including keys that matched no option.
            return true;
        }
    }
}
