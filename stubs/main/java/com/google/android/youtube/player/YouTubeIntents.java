package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API's upload-intent helper (not served by any
 * registry): an upload is a send of the video's content Uri to the YouTube app.
 */
public final class YouTubeIntents {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    public static boolean canResolveUploadIntent(Context context) {
        Intent probe = new Intent(Intent.ACTION_SEND).setType("video/*").setPackage(YOUTUBE_PACKAGE);
        return !context.getPackageManager().queryIntentActivities(probe, 0).isEmpty();
    }

    public static Intent createUploadIntent(Context context, Uri videoUri) {
        return new Intent(Intent.ACTION_SEND).setType("video/*").setPackage(YOUTUBE_PACKAGE)
                .putExtra(Intent.EXTRA_STREAM, videoUri);
    }
}
