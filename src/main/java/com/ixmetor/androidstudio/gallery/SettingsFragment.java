package com.ixmetor.androidstudio.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.MainApp;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.filebrowsers.FolderSelecterActivity;
import com.ixmetor.androidstudio.util.AdHelper;

import java.io.File;

/**
 * This class represents the setting screen fragment. It asks the user for several settings and stores them. It also shows an ad.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Index into codecSummaries. codec_value and pref_codec_summary must have the same order and
     * length, because one index is used for both arrays.
     */
    private int codecIndex = 0;
    private String[] codecValues = new String[2];
    private String[] codecSummaries = new String[2];
    private SharedPreferences sharedPreferences; //This is used to store the setting
    private Preference audioFolderPreference, videoFolderPreference, imageFolderPreference; // These variable stores the reference to the setting for storage folder

    private void updateFolderSummaries (){
        //This method updates the setting folders.
        audioFolderPreference.setSummary(StoragePath.AUDIO.getPath());
        videoFolderPreference.setSummary(StoragePath.VIDEO.getPath());
        imageFolderPreference.setSummary(StoragePath.IMAGES.getPath());
    }

    @Override
    public void onCreate (Bundle savedInstanceState) { //On creation of this page, this is called
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.pref_app_setting);
        //Reading the list of codec value choices
        codecValues = getResources().getStringArray(R.array.codec_value);
        //Reading the list of codec summary
        codecSummaries = getResources().getStringArray(R.array.pref_codec_summary);

        //We create the preference screen
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        // Defaults were written to the shared preferences just above, so the inflated screen shows
        // stored or default values. Passing false writes them only the first time, so existing
        // user choices are kept.
        addPreferencesFromResource(R.xml.preferences);

        //We create the codec list
        final ListPreference codecPref = (ListPreference) findPreference("pref_codec");
        // A null value means nothing is stored yet. Storing the first entry here keeps the
        // equals() call below from running on null.
        if (codecPref.getValue() == null) {
            codecPref.setValueIndex(0); // Default value;
        }
        //We decide the summary to use for current choice.
        codecIndex = 0;
        // If the stored value matches no entry, the summary falls back to the first one.
        for (int i = 0; i < codecValues.length; i++) {
            if (codecPref.getValue().equals(codecValues[i])) {
                codecIndex = i;
                break;
            }
        }
        //We set summary
        codecPref.setSummary(codecSummaries[codecIndex]);
        //We update summary when value changes
        codecPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the entry value chosen in the list. If it matches no entry,
                // codecIndex keeps its previous value.
                for (int i = 0; i < codecValues.length; i++) {
                    if (newValue.toString().equals(codecValues[i])) {
                        codecIndex = i;
                        break;
                    }
                }
                //We set summary
                preference.setSummary(codecSummaries[codecIndex]);
                // Returning true lets the preference store the new value.
                return true;
            }
        });

        //Folder related setting:
        //We assign reference to setting
        audioFolderPreference = findPreference("pref_audio_folder");
        videoFolderPreference = findPreference("pref_video_folder");
        imageFolderPreference = findPreference("pref_image_folder");
        // These keys must exist in the preferences XML. Otherwise findPreference returns null and
        // setting the listeners below throws.
        Preference resetFolderPreference = findPreference("pref_reset_folder");
        Preference sendLogPreference = findPreference("pref_log_crash_report"); // This is log sending preference
        //We show current setting
        updateFolderSummaries();
        //We set listeners
        //We setup share log
        sendLogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendCrashReport();
                return true;
            }
        });

        //We setup audio folder change setting
        audioFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each folder uses its own request code so onActivityResult can tell which path to
                // update.
                openFolderPicker(R.string.audio, AppConfig.SELECTAUDIOFOLDER());
                return true;
            }
        });
        //We setup video folder change setting
        videoFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFolderPicker(R.string.video, AppConfig.SELECTVIDEOFOLDER());
                return true;
            }
        });
        //We setup image folder change setting
        imageFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFolderPicker(R.string.image, AppConfig.SELECTIMAGEFOLDER());
                return true;
            }
        });

        //We setup reset folder setting
        resetFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //If user presses on this setting, we do the reset
                MainApp.resetFolders();
                // MainApp.resetFolders changes the StoragePath values, so the summaries have to be
                // read again.
                updateFolderSummaries();
                return true;
            }
        });
    }

    private void openFolderPicker (int message, int requestCode){
        //This method opens folder picker activity to select folder.
        Intent intent = new Intent(getActivity(), FolderSelecterActivity.class);
        intent.putExtra(AppConfig.CREATEFOLDERTYPE(), message);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    private void sendCrashReport (){
        //This method share log file over email.
        File toAttach = Logger.getLogFile();
        // A null file means there is no log. The user is told and nothing is shared.
        if (toAttach == null){
            Toast.makeText(getActivity(), R.string.logDoesntExist, Toast.LENGTH_SHORT).show();
        }else{
            String title = getResources().getString(R.string.reportViaMail);
            Uri u;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                //For more api recent we post file from private folder is a private manner
                u = FileProvider.getUriForFile(getActivity(), "com.example.androidstudio.fileprovider", toAttach);
            }
            else{
                u = Uri.fromFile(toAttach);
            }
            Intent i = new Intent(Intent.ACTION_SEND);   // Create the message
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {"crash-reports@support.example"});  // Who to send it to
            i.putExtra(Intent.EXTRA_SUBJECT, "Media Studio Crash Report."); // Define subject
            // The rfc822 type narrows the chooser to email-capable apps.
            i.setType("message/rfc822"); // Set type to "email"
            i.putExtra(Intent.EXTRA_TEXT, "A recent crash, please solve this issue.");
            i.putExtra(Intent.EXTRA_STREAM, u);
            // Without these flags the receiving app cannot open the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(i, title));  // Show the chooser

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //We process folder picker result.
        if(resultCode == Activity.RESULT_OK){
            //If resuest code is of folder selection time
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // data is read only for RESULT_OK. An unknown request code still refreshes the
            // summaries, which then stay the same.
            if(requestCode == AppConfig.SELECTAUDIOFOLDER()){
                //Get the seletced folder
                String selectedFolder = data.getExtras().getString(AppConfig.SELECTEDFOLDER());
                //Set it as selected folder
                StoragePath.AUDIO.setPath(selectedFolder);
                //Edit shared preference
                sharedPreferences.edit().putString("pref_audio_folder_new", selectedFolder).apply();
            }
            else if(requestCode == AppConfig.SELECTVIDEOFOLDER()){
                //Get the seletced folder
                String selectedFolder = data.getExtras().getString(AppConfig.SELECTEDFOLDER());
                //Set it as selected folder
                StoragePath.VIDEO.setPath(selectedFolder);
                //Edit shared preference
                sharedPreferences.edit().putString("pref_video_folder_new", selectedFolder).apply();
            }
            else if(requestCode == AppConfig.SELECTIMAGEFOLDER()){
                //Get the seletced folder
                String selectedFolder = data.getExtras().getString(AppConfig.SELECTEDFOLDER());
                //Set it as selected folder
                StoragePath.IMAGES.setPath(selectedFolder);
                //Edit shared preference
                sharedPreferences.edit().putString("pref_image_folder_new", selectedFolder).apply();
            }
            //Update the summary
            updateFolderSummaries();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Settings screen shows an ad. We prepare this ad and put it to the settings screen if one is available.
        //We inlate the layout.
        View rootView = inflater.inflate(R.layout.settings_layout, container, false);
        // settings_layout must contain the adsPlacer FrameLayout, or the cast or addView fails.
        FrameLayout layout =(FrameLayout)rootView.findViewById(R.id.adsPlacer);
        AdView adsView = AdHelper.createBannerAd(getActivity());
        //We add the ad and load the ad
        if(adsView  != null){
            layout.addView(adsView);
            adsView.loadAd(AdHelper.createAdRequest());
        }
        return rootView;
    }
}
