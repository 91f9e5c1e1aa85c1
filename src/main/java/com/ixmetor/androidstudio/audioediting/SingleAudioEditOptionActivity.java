/*
 * Shows a list of edit options for one audio file and turns each tap into a queued FFmpeg job or a
 * launch of another activity. The activity reads the file name and media-data JSON from its intent
 * and hands them to a preference fragment as arguments. The fragment rebuilds a MediaData from
 * them. The volume, earwax, wave-video and speed edits write editOpt and prNAme into that one
 * shared MediaData and queue a job through FFmpegJobQueue. The other options open the metadata
 * editor or an audio editing activity with an edit type code.
 */
package com.ixmetor.androidstudio.audioediting;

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
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixmetor.androidstudio.MetaDataEditorActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.audioprocessing.MediaFile;
import com.ixmetor.androidstudio.customviews.CircularNumberPicker;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.MediaMetaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;

import java.util.ArrayList;
import java.util.Locale;

public class SingleAudioEditOptionActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(R.string.selectOption);
        // Both extras come from the launching intent; the fragment gets them again through its
        // arguments, not through the intent.
        String fName=getIntent().getStringExtra(AppConfig.VIDEOEDITFILE());
        String mdJson=getIntent().getStringExtra(AppConfig.MEDIADATAJASON());

        // If either extra is empty, no fragment is added: an error toast shows and the activity
        // closes.
        if(mdJson.equals("") || fName.equals("")) {
            Toast.makeText(this, R.string.anErrorOccurred, Toast.LENGTH_SHORT).show();
            finish();
        } else {

            AudioEditOptionsFragment fragment=new AudioEditOptionsFragment();
            Bundle args=new Bundle();
            args.putString(AppConfig.VIDEOEDITFILE(),fName);
            args.putString(AppConfig.MEDIADATAJASON(),mdJson);
            fragment.setArguments(args);

            // The fragment replaces the root content view, so the preference list fills the whole
            // screen.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every preference click goes to onPreferenceClick, which chooses the edit by the clicked
     * preference's key.
     */
    public static class AudioEditOptionsFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener {

        /**
         * Rebuilt in onCreate from the file name and JSON. Each quick edit writes its labels into
         * this object before queueing, so it holds the labels of the last edit.
         */
        private MediaData mediaData;
        /**
         * Kept as received so it can be passed unchanged to the editors launched from the list.
         */
        private String mediaDataJson;

        /**
         * Each string's position here is its case number in onPreferenceClick, so this order and
         * the switch must change together. Each string must also be the key of a preference in
         * audio_editing_singles, because onCreate looks every one up.
         */
        private Integer optionIds[] ={R.string.asOptChangeinfo,R.string.eoIncreaseVolume,
                R.string.aeOptEarwax,R.string.aeOptDelMid, R.string.eoSplitAudio,R.string.aeOptTrim,
                R.string.aeOptWaveVideo,R.string.eoFade,R.string.eoChangeSpeed};

        /**
         * Set from MediaFile.isSupported on the input file: true opens AudioEditingActivity and
         * false opens AudioEditingSDLActivity.
         */
        private boolean useStandardEditor=false;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // The preferences must be loaded before findPreference runs in the loop below.
            addPreferencesFromResource(R.xml.audio_editing_singles);
            String inFileName=getArguments().getString(AppConfig.VIDEOEDITFILE());
            mediaDataJson=getArguments().getString(AppConfig.MEDIADATAJASON());
            mediaData=new MediaData(inFileName, MediaType.AUDIO);
            mediaData.setData(mediaDataJson);

            useStandardEditor=MediaFile.isSupported(inFileName);

            for(Integer id:optionIds) {

                Preference pref=findPreference(getString(id));
                pref.setOnPreferenceClickListener(this);
            }
        }

        /**
         * Queues a volume filter for a percentage from the picker (0 to 400). The value is divided
         * by 100, so 150 gives "volume=1.5" and 0 gives "volume=0.0". A value of 100 only shows a
         * toast and queues nothing.
         */
        private void applyVolume(int volume) {

            String volumeFilter;
            switch (volume) {
                case 100:
                    Toast.makeText(getActivity(),R.string.sameVolume, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    volumeFilter= "volume="+ (volume /100f);
                    mediaData.editOpt =getResources().getString(R.string.asIncreaseVolume);
                    mediaData.prNAme=getResources().getString(R.string.prIncreaseVolume);
                    FFmpegJobQueue.addAudioFilterJob(mediaData,volumeFilter);
                    Toast.makeText(getActivity(),R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

            }

        }

        /**
         * Queues an mp4 that shows the audio's waveform. asplit copies the input audio into [a],
         * which is mapped as the output audio, and into [spv]. showwaves draws [spv] at the given
         * size, mode and rate into [v], which is mapped as video and encoded with mpeg4. For
         * 640x480, line and 25 the graph reads "[0:a] asplit [a][spv]; [spv]
         * showwaves=s=640x480:mode=line:r=25 [v]".
         */
        private void applyWaveVideo(int fps, String size, String gMode) {

            String filter="asplit [a][spv]; [spv] showwaves=s="+size+":mode="+gMode+":r="+fps;

            ArrayList<String> commands=new ArrayList<>();

            commands.add("-filter_complex");
            commands.add("[0:a] "+filter+" [v]");
            commands.add("-map");
            commands.add("[a]");
            commands.add("-map");
            commands.add("[v]");

            commands.add("-vcodec");
            commands.add("mpeg4");

            // The audio bitrate is set only when the source rate is positive, and it is written in
            // kbit/s: 128 gives "-b:a 128k".
            if(mediaData.aRate>0) {
                commands.add("-b:a");
                commands.add(mediaData.aRate+"k");
            }

            mediaData.editOpt=getResources().getString(R.string.asWave);
            mediaData.prNAme=getResources().getString(R.string.prWave);

            FFmpegJobQueue.addOutputJob(mediaData,commands,".mp4",false,true,false);

            Toast.makeText(getActivity(),R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

        }
        /**
         * which is the speed picker's index: 0, 1, 2 and 3 stand for 0.5X, 1.0X, 2.0X and 4.0X.
         * Index 1 is no change, so it only shows a toast.
         */
        private void applySpeed(int which) {

            String speedFilter="";

            switch (which) {
                case 1:
                    Toast.makeText(getActivity(),R.string.sameSpeed, Toast.LENGTH_SHORT).show();
                    break;

                default:

                    // 4X is built by chaining two atempo=2.0 stages in one filter string.
                    speedFilter= (which == 0) ? "atempo=0.5":
                            (which == 2) ? "atempo=2.0":
                                    (which == 3) ? "atempo=2.0, atempo=2.0":"";
                    // The duration is scaled inversely to the speed before the job is queued. A 60
                    // s clip becomes 120 s at 0.5X and 15 s at 4X. The source's duration is put
                    // back once the job is queued, for the next edit of the same file.
                    double sourceDuration = mediaData.duration;
                    mediaData.duration= (which == 0) ? 2.0*mediaData.duration:
                            (which == 2) ? 0.5*mediaData.duration:
                                    (which == 3) ? 0.25*mediaData.duration: mediaData.duration;

                    mediaData.editOpt=getResources().getString(R.string.asChangeSpeed);
                    mediaData.prNAme=getResources().getString(R.string.prChangeSpeed);

                    FFmpegJobQueue.addAudioFilterJob(mediaData,speedFilter);
                    mediaData.duration=sourceDuration;
                    Toast.makeText(getActivity(),R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

            }
        }


        /**
         * Finds the clicked key's index in optionIds by a case-insensitive match and runs that
         * case. A key not in the array leaves opt at optionIds.length, so no case runs. The method
         * returns true in every path, which marks the click as handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {

            Intent intent;
            String key=preference.getKey();

            int opt;
            for(opt=0;opt<optionIds.length;opt++) {
                if(key.equalsIgnoreCase(getString(optionIds[opt]))) {
                    break;
                }
            }

            switch (opt) {

                case 0:

                    // The metadata editor gets a fresh MediaMetaData marked not stereo,
                    // VIDEOCHANGEINFO set to false, and the file and JSON.
                    MediaMetaData metaData =new MediaMetaData();
                    metaData.setStereo(false);
                    Intent intentMD = new Intent(getActivity(), MetaDataEditorActivity.class);
                    intentMD.putExtra(AppConfig.MEDIAMETADATA(), metaData);
                    intentMD.putExtra(AppConfig.VIDEOEDITFILE(),mediaData.fSrc);
                    intentMD.putExtra(AppConfig.MEDIADATAJASON(),mediaDataJson);
                    intentMD.putExtra(AppConfig.VIDEOCHANGEINFO(),false);
                    startActivity(intentMD);
                    break;

                case 1:

                    AlertDialog.Builder builderGainDialog=new AlertDialog.Builder(getActivity());
                    builderGainDialog.setCancelable(true);
                    builderGainDialog.setTitle(R.string.selVolumeChange);
                    // The circular picker spans 0 to 400 percent and starts at 100, which
                    // applyVolume treats as no change.
                    View viewPicker= LayoutInflater.from(getActivity()).inflate(R.layout.circular_number_picker_dialog,null,false);
                    final CircularNumberPicker volumePicker=(CircularNumberPicker)viewPicker.findViewById(R.id.cnpSelector);
                    volumePicker.setMin(0);volumePicker.setMax(400);volumePicker.
                        setStartProgress(100);volumePicker.setDisplayChar(" %");
                    builderGainDialog.setView(viewPicker);
                    builderGainDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The value is read only when OK is tapped; Cancel closes the dialog
                            // with no job.
                            int volume=volumePicker.getProgress();
                            applyVolume(volume);
                        }
                    });
                    builderGainDialog.setNegativeButton(android.R.string.cancel,null);
                    builderGainDialog.show();
                    break;

                case 2:

                    mediaData.editOpt=getResources().getString(R.string.asEarwax);
                    mediaData.prNAme=getResources().getString(R.string.prEarwax);
                    FFmpegJobQueue.addAudioFilterJob(mediaData,"earwax");
                    Toast.makeText(getActivity(),R.string.processAddedInQueue, Toast.LENGTH_SHORT).show();

                    break;
                case 3:

                    // the edit type code tells the editor activity which operation to open
                    Class target =useStandardEditor?AudioEditingActivity.class:AudioEditingSDLActivity.class;
                    intent=new Intent(getActivity(),target);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(),mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(),mediaDataJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(),7);
                    startActivity(intent);

                    break;
                case 4:
                    target =useStandardEditor?AudioEditingActivity.class:AudioEditingSDLActivity.class;
                    intent=new Intent(getActivity(),target);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(),mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(),mediaDataJson);
                    // This is the same launch as case 3; cases 3, 4, 5 and 7 differ only in the
                    // edit type code.
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(),25);
                    startActivity(intent);
                    break;

                case 5:
                    target =useStandardEditor?AudioEditingActivity.class:AudioEditingSDLActivity.class;
                    intent=new Intent(getActivity(),target);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(),mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(),mediaDataJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(),32);
                    startActivity(intent);

                    break;

                case 6:

                    AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
                    View viewFParams= LayoutInflater.from(getActivity()).
                            inflate(R.layout.wave_video_param_dialog,null,false);
                    final Spinner videoSizeSpinner=(Spinner)viewFParams.findViewById(R.id.vdoSize);
                    final Spinner waveModeSpinner=(Spinner)viewFParams.findViewById(R.id.waveMode);
                    final NumberPicker frameRatePicker=(NumberPicker)viewFParams.findViewById(R.id.frameRate);
                    // The frame rate can be picked from 1 to 30 and starts at 25.
                    frameRatePicker.setMinValue(1);frameRatePicker.setMaxValue(30);frameRatePicker.setValue(25);

                    b.setTitle(R.string.selOutputConfig);
                    // Not cancelable, so the back key and outside taps don't close it; only OK or
                    // Cancel does.
                    b.setCancelable(false);
                    b.setView(viewFParams);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int fps=frameRatePicker.getValue();
                            // Any colon in the size entry becomes x, the WxH form that showwaves'
                            // s option takes: 640:480 becomes 640x480.
                            String size=videoSizeSpinner.getSelectedItem().toString().replace(":","x");
                            // The English locale keeps lowercasing the same on every device, so
                            // the mode name matches showwaves' lowercase mode values.
                            String gMode=waveModeSpinner.getSelectedItem().toString().toLowerCase(Locale.ENGLISH);
                            applyWaveVideo(fps,size,gMode);
                        }
                    });b.setNegativeButton(android.R.string.cancel,null);
                    b.show();
                    break;

                case 7:
                    target =useStandardEditor?AudioEditingActivity.class:AudioEditingSDLActivity.class;
                    intent=new Intent(getActivity(),target);
                    intent.putExtra(AppConfig.VIDEOEDITFILE(),mediaData.fSrc);
                    intent.putExtra(AppConfig.MEDIADATAJASON(),mediaDataJson);
                    intent.putExtra(AppConfig.VIDEOEDITTYPE(),16);
                    startActivity(intent);

                    break;

                case 8:

                    AlertDialog.Builder builderSpeedDialog=new AlertDialog.Builder(getActivity());
                    builderSpeedDialog.setCancelable(true);
                    builderSpeedDialog.setTitle(R.string.selSpeed);
                    final NumberPicker speedPicker=new NumberPicker(getActivity());
                    // The labels stand for picker values 0 to 3. The start value of 1 is 1.0X, the
                    // no-change case in applySpeed.
                    String speedValues[]={"0.5X","1.0X","2.0X","4.0X"};
                    speedPicker.setDisplayedValues(speedValues);
                    speedPicker.setMinValue(0);speedPicker.setMaxValue(3);speedPicker.setValue(1);
                    builderSpeedDialog.setView(speedPicker);
                    builderSpeedDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index, not the label text, is passed on.
                            int progress=speedPicker.getValue();
                            applySpeed(progress);
                        }
                    });
                    builderSpeedDialog.setNegativeButton(android.R.string.cancel,null);
                    builderSpeedDialog.show();
                    break;
            }
            return true;
        }

    }
}
