package com.ixmetor.androidstudio.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixmetor.androidstudio.R;

/**
 * Builds notifications for two channels. The channel IDs used by the builders must equal the ones
 * created in createChannels.
 */
public class NotificationHelper extends ContextWrapper {
    private NotificationManager nm;
    private final String runningTitle, finishedTitle;

    public NotificationHelper(Context base) {
        super(base);
        runningTitle = getResources().getString(R.string.onRunningTask);
        finishedTitle = getResources().getString(R.string.onFinishedTask);

        // Channels exist only on O and above. Once created, a channel's importance is kept by the
        // system, and recreating it does not change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            createChannels();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannels() {
        // These IDs are repeated in ongoingNotification and finishedNotification and must stay
        // identical.
        final String Ongoing = "com.ixmetor.androidstudio.ONGOING";
        final String Done = "com.ixmetor.androidstudio.FINISHED";

        // create android channel
        NotificationChannel ongoingChannel = new NotificationChannel(Ongoing,
                runningTitle, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        ongoingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The ongoing channel is high importance, does not vibrate and shows no badge; the
        // finished channel is default importance, vibrates and shows a badge.
        ongoingChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        ongoingChannel.enableVibration(false);
        ongoingChannel.setShowBadge(false);

        getManager().createNotificationChannel(ongoingChannel);

        // Create a android channel
        NotificationChannel finishedChannel = new NotificationChannel(Done,
                finishedTitle, NotificationManager.IMPORTANCE_DEFAULT);
        // Sets whether notifications posted to this channel should display notification lights
        finishedChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        finishedChannel.enableVibration(true);
        // Sets whether notifications posted to this channel show a badge
        finishedChannel.setShowBadge(true);
        finishedChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(finishedChannel);
    }

    /**
     * Looked up on first use and then cached.
     */
    private NotificationManager getManager() {
        if (nm == null)
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return nm;
    }

    private int getSmallIcon() {
        return R.drawable.ic_noti_white_24dp;
    }

    /**
     * Returns a builder on the ongoing channel. Nothing is posted until the caller passes the
     * built notification to postNotification or postTaggedNotification.
     */
    public NotificationCompat.Builder ongoingNotification(String title, String body) {
        final String Ongoing = "com.ixmetor.androidstudio.ONGOING";

        NotificationCompat.Builder noti;

        noti = new NotificationCompat.Builder(this, Ongoing);
        noti.setContentTitle(title);
        noti.setContentText(body);
        noti.setSmallIcon(getSmallIcon());
        noti.setTicker(getResources().getString(R.string.msNotiTicker));
        noti.setOngoing(true);
        noti.setOnlyAlertOnce(true);
        // The same colour is used for the finished notification.
        noti.setColor(Color.parseColor("#7CB342"));
        return noti;
    }

    public NotificationCompat.Builder finishedNotification(String title, String body, PendingIntent pi) {
        final String Done = "com.ixmetor.androidstudio.FINISHED";

        NotificationCompat.Builder noti;

        noti = new NotificationCompat.Builder(this, Done);
        noti.setContentTitle(title);
        noti.setContentText(body);
        noti.setContentIntent(pi);
        noti.setAutoCancel(true);
        noti.setSmallIcon(getSmallIcon());
        noti.setColor(Color.parseColor("#7CB342"));
        noti.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        noti.setDefaults(21);
        return noti;
    }

    public void postNotification(int id, Notification notification) {
        getManager().notify(id, notification);
    }

    /**
     * A notification is identified by tag and id together, so the same id with another tag is a
     * separate notification.
     */
    public void postTaggedNotification(String tag, int id, Notification notification) {
        getManager().notify(tag, id, notification);
    }
}
