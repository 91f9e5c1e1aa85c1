/*
 * Runs queued FFmpeg jobs in the foreground on the IntentService worker thread, taking them one at
 * a time from the head of FFmpegJobQueue. For each head task it updates the ongoing notification,
 * signals the caller's Messenger and runs one FFmpeg command, or up to one per row for looping
 * tasks. Listener callbacks turn JSON progress into a percentage shown in the notification and the
 * task's view. finishTask then records the result, cleans up files, posts a completion
 * notification and calls completeFirstTask. The fields exitCode, lastProgress and duration are
 * shared between the loop and those callbacks and are reset for each task.
 */
package com.ixmetor.androidstudio.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import com.ixmetor.androidstudio.MSPlayerHelper;
import com.ixmetor.androidstudio.MainOptionsActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.callbacks.ItemChangeListener;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.nativesupport.FFmpegController;
import com.ixmetor.androidstudio.util.FileNames;
import com.ixmetor.androidstudio.util.NotificationHelper;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyEncoderService extends IntentService {

    private static String TAG = "MyEncoderService";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationHelper notifier;
    /**
     * -1 while the current task runs; set to the exit value when FFmpeg ends, after which progress
     * messages are ignored.
     */
    private int exitCode = -1;
    /**
     * Last percentage shown, so identical values do not repost the notification.
     */
    private int lastProgress = 0;
    /**
     * Total length used as the denominator for progress, taken from the task before each run.
     */
    private double duration = 0;

    /**
     * The name argument is ignored; both constructors give the worker the same fixed name.
     */
    public MyEncoderService(String name) {
        super("Media Studio Encoder");
    }

    public MyEncoderService() {
        super("Media Studio Encoder");
    }

    private void finishTask(int exitValue){
        // Every step here reads the queue head; completeFirstTask is called only at the end, after
        // all of them.
        FFmpegJobQueue.getTasks().get(0).isCancelled = true;

        if(FFmpegJobQueue.getTasks().get(0).isSaved) {
            deleteIfExists(FFmpegJobQueue.getTasks().get(0).notes);
        }

        lastProgress = 0;
        // Switches the ongoing notification to an indeterminate bar until the next task sets a
        // real one.
        notificationBuilder.setProgress(0, 0, true);
        notifier.postNotification(1, notificationBuilder.build());

        if(0 == exitValue){
            //show output here
            Intent intent;
            if(FFmpegJobQueue.getTasks().get(0).mediaType == MediaType.IMAGE) {
                intent = new Intent(this, MainOptionsActivity.class);

                // For image output, outputFile is a folder of frames named image-00000001.png,
                // image-00000002.png and so on. The first name is scanned unconditionally, then
                // scanning continues while the next numbered file exists. Example: with frames 1
                // to 3 present, files 1, 2 and 3 are scanned and the loop stops when
                // image-00000004.png is missing.
                int i = 1;
                String currentImagePath = FFmpegJobQueue.getTasks().get(0).outputFile + File.separator + "image-" + String.format(Locale.ENGLISH, "%08d", i) + ".png";
                do{
                    try {
                        //force android to scan the images will be useless if images already gone
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanIntent.setData(Uri.fromFile(new File(currentImagePath)));
                        this.sendBroadcast(scanIntent);
                    }catch (Exception e){
                        Logger.logVerbose(TAG, e.toString());
                    }
                    i++;
                    currentImagePath = FFmpegJobQueue.getTasks().get(0).outputFile + File.separator + "image-" + String.format(Locale.ENGLISH, "%08d", i) + ".png";
                }while(new File(currentImagePath).exists());

                // The notification opens MainOptionsActivity with fragment value 2 and the output
                // folder.
                String filePath = FFmpegJobQueue.getTasks().get(0).outputFile;
                intent.putExtra("change-mainact-frag", 2);
                intent.putExtra(AppConfig.GALLERYREQUESTFOLDER(), filePath);
            }else{
                try {
                    //force android to scan the audio\video file will be useless if file already gone
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(new File(FFmpegJobQueue.getTasks().get(0).outputFile)));
                    this.sendBroadcast(scanIntent);
                }catch (Exception e){
                    Logger.logVerbose(TAG, e.toString());
                }

                String filePath = FFmpegJobQueue.getTasks().get(0).outputFile;
                // Audio or video output opens in MSPlayerHelper with the file's URI.
                intent = new Intent(this, MSPlayerHelper.class);
                intent.setData(Uri.fromFile(new File(filePath)));
            }

            // The time-based request code keeps each finished task's PendingIntent separate, so a
            // later completion does not overwrite an earlier one's target; FLAG_IMMUTABLE is
            // required by Android when targeting API 31 or later.
            PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            FFmpegJobQueue.getTasks().get(0).inputView.setText(String.format(Locale.ENGLISH, "%d", 100));

            //NotificationCompat.Builder
            NotificationCompat.Builder finishNotificationBuilder = notifier.finishedNotification(FFmpegJobQueue.getTasks().get(0).title, FFmpegJobQueue.getTasks().get(0).description, pIntent);
            // Tagged by the output path with a time-based id, which keeps it separate from the
            // ongoing notification with id 1.
            notifier.postTaggedNotification(FFmpegJobQueue.getTasks().get(0).outputFile, (int)System.currentTimeMillis(), finishNotificationBuilder.build());
        }else{
            FFmpegJobQueue.getTasks().get(0).isReady = true;
            FFmpegJobQueue.getTasks().get(0).inputView.setText(String.format(Locale.ENGLISH, "%d", 100));

            //delete the files left behind by the failed task
            deleteIfExists(FFmpegJobQueue.getTasks().get(0).notes);
            // On failure both the notes path and the output at outputFile are removed.
            deleteIfExists(FFmpegJobQueue.getTasks().get(0).outputFile);
            // Exit value 9 gets the cancelled text and no notification; any other non-zero value
            // gets the error text and a notification that opens MainOptionsActivity with fragment
            // value 1.
            if(9 == exitValue){
                FFmpegJobQueue.getTasks().get(0).description = getResources().getString(R.string.cancelledByUser);
            }else{
                FFmpegJobQueue.getTasks().get(0).description = getResources().getString(R.string.anErrorOccurred);
            }

            if(exitValue != 9) {
                Intent intent = new Intent(this, MainOptionsActivity.class);
                intent.putExtra("change-mainact-frag", 1);
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                //NotificationCompat.Builder
                NotificationCompat.Builder finishNotificationBuilder = notifier.finishedNotification(FFmpegJobQueue.getTasks().get(0).title, FFmpegJobQueue.getTasks().get(0).description, pIntent);
                notifier.postTaggedNotification(FFmpegJobQueue.getTasks().get(0).outputFile, (int) System.currentTimeMillis(), finishNotificationBuilder.build());
            }
        }

        FFmpegJobQueue.completeFirstTask();
    }

    /**
     * Recursive because an image task's outputFile is a folder.
     */
    private void deleteIfExists(String filePath){
        File f = new File(filePath);
        if(f.exists()){
            FileNames.deleteRecursive(f);
        }
    }

    /**
     * Adds the part's offset to the reported time before dividing. Example: with duration
     * 20,000,000, a time of 1,000,000 in part 1 (offset 5,000,000) gives 6,000,000 / 20,000,000 =
     * 30%. Unparseable messages are dropped.
     */
    private void updateProgressWithOffset(String progressStr, float offset){
        try {
            JSONObject progressJson = new JSONObject(progressStr);
            double curProg = offset + progressJson.getDouble("time");
            long progress = Math.round(curProg / duration * 100);

            setProgress((int)progress);
        }catch (JSONException e) {
        }
    }

    /**
     * A NullPointerException, such as from a missing view, is swallowed; lastProgress has already
     * changed, so the same value is not retried.
     */
    private void setProgress(int newProg){
        if(newProg != lastProgress) {

            lastProgress = newProg;

            try {
                FFmpegJobQueue.getTasks().get(0).inputView.setText(String.format(Locale.ENGLISH, "%d", newProg));
                notificationBuilder.setProgress(100, newProg, false);
                notifier.postNotification(1, notificationBuilder.build());
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Example: {"time": 45} with duration 90 gives Math.round(50.0) = 50; messages that are not
     * JSON with a numeric time are dropped.
     */
    private void updateProgressFromJson(String progressStr){
        try {
            JSONObject progressJson = new JSONObject(progressStr);
            long progress = Math.round(progressJson.getDouble("time") / duration * 100);
            setProgress((int)progress);
        }catch (JSONException e) {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Marks the queue as served before any task starts; the flag is cleared after the loop
        // ends.
        FFmpegJobQueue.setServiceRunning(true);
        notifier = new NotificationHelper(this);
        notificationBuilder = notifier.ongoingNotification(getResources().getString(R.string.app_name), getResources().getString(R.string.onRunningTask));

        Intent iNotify = new Intent(this, MainOptionsActivity.class);
        iNotify.putExtra("change-mainact-frag", 1);
        PendingIntent pi = PendingIntent.getActivity(this, 0, iNotify, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pi);

        // Keeps the service in the foreground with notification id 1, which progress updates
        // repost.
        startForeground(1, notificationBuilder.build());

        Bundle extras = intent.getExtras();
        // The caller's Messenger receives empty-Bundle messages as bare signals: when a task
        // starts, before it runs, and when the queue is done; send failures are ignored.
        Messenger messenger = (Messenger) extras.get(AppConfig.PROGRESSHANDLER());

        // The head is only started while its isVisible flag is false; otherwise the loop re-reads
        // the queue until it empties.
        while(FFmpegJobQueue.getTasks().size() > 0) {
            final TaskOptions taskInfo = FFmpegJobQueue.getTasks().get(0);
            if(!taskInfo.isVisible) {
                FFmpegJobQueue.getTasks().get(0).isVisible = true;
                taskInfo.isVisible = true;

                notificationBuilder.setContentTitle(taskInfo.title);
                notificationBuilder.setContentText(taskInfo.description);
                notificationBuilder.setProgress(100, 0, false);

                notifier.postNotification(1, notificationBuilder.build());
                Message m = Message.obtain();
                m.setData(new Bundle());
                try {
                    messenger.send(m);
                } catch (Exception e) {}

                //a non-zero exitCode is handled as the task's exit value
                if(taskInfo.exitCode != 0){
                    finishTask(taskInfo.exitCode);
                    continue;
                }

                // Resets the shared state so progress from this task is accepted and starts from
                // zero.
                exitCode = -1;

                duration = taskInfo.duration;
                lastProgress = 0;
                m = Message.obtain();
                m.setData(new Bundle());
                try {
                    messenger.send(m);
                } catch (Exception e) {}

                // Each row is a separate ffmpeg run. Once an earlier part stores a nonzero value
                // in the head's exitCode, later parts are not started, and the last iteration
                // finishes the task with that value.
                if(taskInfo.isLooping){
                    final int count = taskInfo.rows.size();
                    for(int i = 0; i < count; i++){
                        if(FFmpegJobQueue.getTasks().get(0).exitCode == 0){
                            final int index = i;
                            FFmpegController.runFFmpeg(taskInfo.rows.get(i), new ItemChangeListener() {

                                //time offset added to the progress reported by this part
                                float offset = (index * 5 * 1000000f);

                                @Override
                                public void onExit(int exitValue) {
                                    Logger.logVerbose(TAG, "ExitValue : " + exitValue);

                                    // Only the last part's exit finishes the task; an earlier part
                                    // only records a failure in the head's exitCode for the check
                                    // before the next part.
                                    if(index == count - 1){
                                        exitCode = exitValue;
                                        finishTask(exitCode);
                                    }else{
                                        if(exitValue != 0){
                                            FFmpegJobQueue.getTasks().get(0).exitCode = exitValue;
                                        }
                                    }
                                }

                                @Override
                                public void onLogMessage(String message) {
                                    Logger.logVerbose(TAG, message);
                                }

                                @Override
                                public void onProgress(String msg) {
                                    if(exitCode < 0) {
                                        // Every part but the last adds its own offset, which grows
                                        // by 5,000,000 per part; the last adds half the duration.
                                        // Example: with count 3 and duration 40,000,000, part 0
                                        // adds 0, part 1 adds 5,000,000 and part 2 adds
                                        // 20,000,000.
                                        updateProgressWithOffset(msg, ((index <= (count - 2)) ? offset : (int)(duration / 2)));
                                    }
                                }
                            }, getApplicationContext());
                        }else{
                            // When a part is skipped, the task is still finished once, at the last
                            // index, with the stored failure value.
                            if(i == count - 1){
                                exitCode = FFmpegJobQueue.getTasks().get(0).exitCode;
                                finishTask(exitCode);
                            }
                        }
                    }
                }else {
                    // A non-looping task runs once with its columns; its exit finishes the task
                    // directly.
                    FFmpegController.runFFmpeg(taskInfo.columns, new ItemChangeListener() {
                        @Override
                        public void onExit(int exitValue) {
                            Logger.logVerbose(TAG, "ExitValue : " + exitValue);

                            exitCode = exitValue;
                            finishTask(exitCode);
                        }

                        @Override
                        public void onLogMessage(String message) {
                            Logger.logVerbose(TAG, message);
                        }

                        @Override
                        public void onProgress(String msg) {
                            if(exitCode < 0) {
                                updateProgressFromJson(msg);
                            }
                        }
                    }, getApplicationContext());
                }
            }
        }

        // Runs once the queue is empty: clears the running flag, signals the caller a last time,
        // and removes the foreground notification.
        FFmpegJobQueue.setServiceRunning(false);
        Message m = Message.obtain();
        m.setData(new Bundle());
        try {
            messenger.send(m);
        } catch (Exception e) {}

        FFmpegJobQueue.clearTasks();
        stopForeground(true);
    }
}
