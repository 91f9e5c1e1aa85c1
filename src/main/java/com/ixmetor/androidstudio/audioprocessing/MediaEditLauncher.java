package com.ixmetor.androidstudio.audioprocessing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixmetor.androidstudio.MultiMediaSorterActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioediting.SingleAudioEditOptionActivity;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.defaults.MediaItem;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;

import java.util.ArrayList;

/**
 * This class takes list of media and prepares the list to run them through the editors. The user may have selected multiple files to process together, then this class
 * receives these multiple files and process the media to prepare list of files.
 */
public class MediaEditLauncher {
    /**
     * launchMode decides both what is extracted in the background and what happens when extraction
     * ends.
     */
    private final Activity activity;
    private final boolean finishWhenDone;
    private int launchMode;
    private VideoEditLauncher.LoadingCallback progressListener;
    private ArrayList<String> videoEditPaths;
    private ArrayList<String> mediaDataJson;

    public MediaEditLauncher (int launchMode, Activity activity, boolean finishWhenDone, VideoEditLauncher.LoadingCallback progressListener) {
        //It just remembers the arguments.
        this.launchMode = launchMode;
        this.activity = activity;
        this.finishWhenDone = finishWhenDone;
        this.progressListener = progressListener;
    }

    /**
     * Used in VIDEOMULTIPLESELECT mode. The two lists are parallel: entry i of the paths matches
     * entry i of the metadata.
     */
    private void returnResults (){
        //If results were selected, this method is called to pass the results.
        Intent returnData = new Intent();
        returnData.putExtra(AppConfig.VIDEOEDITFILE(), videoEditPaths);
        returnData.putExtra(AppConfig.MEDIADATAJASON(), mediaDataJson);
        activity.setResult(Activity.RESULT_OK, returnData);
        finishIfRequested();
    }

    private void openSingleAudioEditor (String dataJson, String path){
        //It opens the editor for single file.
        Intent openSingleEditor = new Intent(activity, SingleAudioEditOptionActivity.class);
        openSingleEditor.putExtra(AppConfig.VIDEOEDITFILE(), path);
        openSingleEditor.putExtra(AppConfig.MEDIADATAJASON(), dataJson);
        activity.startActivity(openSingleEditor);
        finishIfRequested();
    }

    private void openMultiFileEditor () {
        //It opens the editor for the files
        Intent openMultiEditor = new Intent(activity, MultiMediaSorterActivity.class);
        openMultiEditor.putExtra(AppConfig.MULTIFILEVIDEOEDITOR(), false);
        openMultiEditor.putExtra(AppConfig.VIDEOEDITFILE(), videoEditPaths);
        openMultiEditor.putExtra(AppConfig.MEDIADATAJASON(), mediaDataJson);
        activity.startActivity(openMultiEditor);
        finishIfRequested();
    }

    private void finishIfRequested (){
        //It finishes the provided activity if requested at the time of initialization.
        if(finishWhenDone){
            activity.finish();
        }
    }

    /**
     * In single-edit mode only the first source is read. The path is also kept in the task so the
     * editor can be opened with it afterwards.
     */
    public void processSingleItem (MediaItem mediaItem) {
        //It does the procession for single media item.
        MediaExtractTask task = new MediaExtractTask(mediaItem.path);
        // The pool executor lets this task run alongside other AsyncTasks instead of waiting in
        // the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mediaItem.path});
    }

    /**
     * New lists are made on every call so an earlier selection is not carried over. An empty
     * selection gives empty lists.
     */
    public void processSelection (ArrayList<String> selection) {
        //It does the procession for multiple media item.
        videoEditPaths = new ArrayList<String>();
        mediaDataJson = new ArrayList<String>();
        String[] inputPaths = selection.toArray(new String[selection.size()]);
        // The per-file paths go into videoEditPaths, so no single source path is needed here.
        MediaExtractTask task = new MediaExtractTask("");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputPaths);
    }

    private class MediaExtractTask extends AsyncTask <String,Void,String> {
        //It extends AsyncTask class. This class takes a source file location and does the background processing to prepare resulted media file for further processing.
        private String sourcePath;
        private MediaData mediaData;
        private PleaseWaitDialog progressDialog = null;

        private MediaExtractTask (String sourcePath) {
            //It just remembers the source path.
            this.sourcePath = sourcePath;
            // hasAudio becomes meaningful only after setData is called with the extracted
            // metadata.
            mediaData = new MediaData(this.sourcePath, MediaType.AUDIO);
        }

        protected String extractMediaData (String... sources){
            // The multi-file modes return this placeholder. Only single-edit mode passes real
            // metadata on.
            String jsonResult = "done";
            //If it was only a single file selection for processing, we prepare the single file.
            if (launchMode == AppConfig.VIDEOSINGLEEDIT()) {
                jsonResult = MediaDataExtractor.extractMetadata(sources[0]);
            } else if (launchMode == AppConfig.VIDEOMULTIPLEEDIT() || launchMode == AppConfig.VIDEOMULTIPLESELECT()) {
                //If multiple files were selected, each of them is properly extracted and added to the list for further processing.
                for (String sourcePath : sources) {
                    //We add the path to list
                    videoEditPaths.add(sourcePath);
                    //We extract the media data.
                    String jsonData = MediaDataExtractor.extractMetadata(sourcePath);
                    //We add the data to the list.
                    mediaDataJson.add(jsonData);
                }
            }
            return jsonResult;
        }

        /**
         * The dialog is dismissed and the listener called before any activity is opened. true
         * pairs with the false sent from onPreExecute.
         */
        protected void handleExtractionResult(String result) {
            //Once the background processing completes, this method starts.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if(progressListener != null){
                progressListener.onLoadingChanged(true);
            }
            // Any other launchMode only ends the loading state.
            if (launchMode == AppConfig.VIDEOMULTIPLESELECT()) {
                //If is was a multiple file selection, it returns the list
                returnResults();
            } else if (launchMode == AppConfig.VIDEOMULTIPLEEDIT()) {
                //If it was multiple file selection process, it opens the multiple file editor.
                openMultiFileEditor();
            } else if (launchMode == AppConfig.VIDEOSINGLEEDIT()) {
                //If it was single file process selection, it opens the single file editor.
                mediaData.setData(result);
                //If it has no audio, it informs the user.
                if(mediaData.hasAudio) {
                    // The launching activity is finished only on this path. When there is no audio
                    // stream, it stays open behind the toast.
                    openSingleAudioEditor(result, sourcePath);
                }else{
                    Toast.makeText(activity, R.string.noStream, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected String doInBackground(String... sources) {
            //Task running in background
            return extractMediaData(sources);
        }

        @Override
        protected void onPostExecute(String result) {
            //Task finished.
            handleExtractionResult(result);
        }

        @Override
        protected void onPreExecute () {
            //Informs the listener that they can start now.
            if (progressListener != null) {
                progressListener.onLoadingChanged(false);
            }
            //Informs the user by showing a message
            progressDialog = PleaseWaitDialog.show(activity, "", "", true, false, null);
        }
    }
}
