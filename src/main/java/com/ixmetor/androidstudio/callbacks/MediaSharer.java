/*
 * Opens a share chooser for one audio or video item, aimed at every app that handles a send of the
 * item's MIME type. shareMedia asks the package manager for those activities and builds one
 * targeted intent per activity. The last intent becomes the chooser's main intent and the rest are
 * passed as initial intents. The chooser is built on the first call and kept in chooserIntent, so
 * later calls reuse it without querying again; any exception is logged and no chooser starts.
 */
package com.ixmetor.androidstudio.callbacks;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import com.google.android.youtube.player.YouTubeIntents;
import com.ixmetor.androidstudio.MSMediaPlayerActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.util.AudioUriResolver;
import com.ixmetor.androidstudio.util.VideoUriResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaSharer {

    private String videoShareText = "";
    private String audioShareText = "";

    private MSMediaPlayerActivity activity = null;
    private MediaData media = null;
    /**
     * Built once and never reset here, so apps installed after the first share are not offered.
     */
    private Intent chooserIntent = null;

    public MediaSharer(MSMediaPlayerActivity context, MediaData media) {
        activity = context;

        videoShareText = activity.getResources().getString(R.string.shareVideoVia);
        audioShareText = activity.getResources().getString(R.string.shareAudioVia);
        this.media = media;
    }

    public final void shareMedia()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            String text = "";

            // Only VIDEO and AUDIO are shared; any other type returns before the query.
            if (media.type == MediaType.VIDEO) {
                intent.setType(AppConfig.FILETYPEVIDEO());
                text = videoShareText;
            }
            else if (media.type == MediaType.AUDIO) {
                intent.setType(AppConfig.FILETYPEAUDIO());
                text = audioShareText;
            }
            else
                return;

            if (chooserIntent == null) {
                List<ResolveInfo> intentInfoList;
                // The base intent, with only its type set, serves to find matching activities and
                // is never started itself.
                intentInfoList = activity.getPackageManager().queryIntentActivities(intent, 0);

                List<Intent> targetShareIntents = new ArrayList<>();
                // One intent is built per resolved activity, so a package offering two send
                // activities gets two entries.
                for (int i = 0; i < intentInfoList.size(); i++) {
                    String packageName = intentInfoList.get(i).activityInfo.packageName;

                    // Packages whose name contains "youtube" get an intent built from a content
                    // Uri. It is added only when YouTubeIntents.canResolveUploadIntent(activity) returns true.
                    if (packageName.contains("youtube")) {

                        if(YouTubeIntents.canResolveUploadIntent(activity)) {

                            Uri uri = null;
                            if (media.type == MediaType.VIDEO) {
                                VideoUriResolver uriResolver = new VideoUriResolver();
                                uri = uriResolver.resolveUri(VideoUriResolver.UriSource.CONTENT, activity.getContentResolver(), media.fSrc);
                            } else if (media.type == MediaType.AUDIO) {
                                AudioUriResolver uriResolver = new AudioUriResolver();
                                uri = uriResolver.resolveUri(AudioUriResolver.UriType.CONTENT, activity.getContentResolver(), media.fSrc);
                            }
                            // A null content Uri leaves this package out of the list.
                            if (uri != null) {
                                Intent youtubeIntent = YouTubeIntents.createUploadIntent(activity, uri);
                                youtubeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                targetShareIntents.add(youtubeIntent);
                            }
                        }
                    }
                    else {
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(activity, "com.example.androidstudio.fileprovider", new File(media.fSrc));
                        }
                        else {
                            uri = Uri.fromFile(new File(media.fSrc));
                        }

                        Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
                        if (media.type == MediaType.VIDEO)
                            targetShareIntent.setType(AppConfig.FILETYPEVIDEO());
                        else if (media.type == MediaType.AUDIO)
                            targetShareIntent.setType(AppConfig.FILETYPEAUDIO());

                        targetShareIntent.putExtra(Intent.EXTRA_TITLE, "Media Studio");
                        targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Media Studio");
                        targetShareIntent.putExtra(Intent.EXTRA_TEXT, "Media Studio");
                        targetShareIntent.putExtra(Intent.CATEGORY_DEFAULT, "Media Studio");

                        targetShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // These flags grant the receiving app access to the stream Uri through
                        // this intent.
                        targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetShareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        targetShareIntent.setPackage(packageName);
                        targetShareIntents.add(targetShareIntent);
                    }
                }

                // The last intent becomes the chooser's main target and the rest are shown beside
                // it. With no matching activities, remove(-1) throws IndexOutOfBoundsException,
                // which is caught and logged, so nothing opens.
                chooserIntent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size() - 1), text);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
            }
            activity.startActivity(chooserIntent);
        }
        catch (Exception e)
        {
            Logger.logVerbose("ShareVideo", e.toString());
        }
    }
}
