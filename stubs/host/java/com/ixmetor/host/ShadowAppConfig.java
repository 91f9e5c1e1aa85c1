package com.ixmetor.host;

import android.content.Context;

import com.ixmetor.androidstudio.defaults.AppConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library MediaShop_2, AppConfig part: every String is a distinct key
 * (the method's own name; the three FILETYPE* values are MIME types, which intents need), every request code or mode a distinct positive number, the MP4 video
 * bitrate in kbit/s, and logging to the log file rather than Logcat. These are stand-in values,
 * not the library's own.
 */
@Implements(AppConfig.class)
public class ShadowAppConfig {
    @Implementation
    protected static String GALLERYREQUESTFOLDER() {
        return "GALLERYREQUESTFOLDER";
    }

    @Implementation
    protected static String IMAGEAARAYLIST() {
        return "IMAGEAARAYLIST";
    }

    @Implementation
    protected static String SELECTEDFOLDER() {
        return "SELECTEDFOLDER";
    }

    @Implementation
    protected static String CREATEFOLDERTYPE() {
        return "CREATEFOLDERTYPE";
    }

    @Implementation
    protected static String FILETYPEIMAGE() {
        return "image/*";
    }

    @Implementation
    protected static String FILETYPEVIDEO() {
        return "video/*";
    }

    @Implementation
    protected static String FILETYPEAUDIO() {
        return "audio/*";
    }

    @Implementation
    protected static String AUDIOSELECTEDSRC() {
        return "AUDIOSELECTEDSRC";
    }

    @Implementation
    protected static String PROGRESSHANDLER() {
        return "PROGRESSHANDLER";
    }

    @Implementation
    protected static String OVERLAYVIDEOSRC() {
        return "OVERLAYVIDEOSRC";
    }

    @Implementation
    protected static int AUDIORECORDREQUEST() {
        return 1001;
    }

    @Implementation
    protected static int TIMEREQUESTCODE() {
        return 1002;
    }

    @Implementation
    protected static String SELECTEDTIME() {
        return "SELECTEDTIME";
    }

    @Implementation
    protected static boolean SHOWLOG() {
        return false;
    }

    @Implementation
    protected static int SELECTIMAGEFOLDER() {
        return 1003;
    }

    @Implementation
    protected static int SELECTVIDEOFOLDER() {
        return 1004;
    }

    @Implementation
    protected static int SELECTAUDIOFOLDER() {
        return 1005;
    }

    @Implementation
    protected static int VIDEOALLINONE() {
        return 1006;
    }

    @Implementation
    protected static int IMAGEFORIMAGEBOX() {
        return 1007;
    }

    @Implementation
    protected static int VIDEOMULTIPLESELECT() {
        return 1008;
    }

    @Implementation
    protected static int MULTIAUDIOSELECT() {
        return 1009;
    }

    @Implementation
    protected static int MULTIIMAGESELECT() {
        return 1010;
    }

    @Implementation
    protected static int RCREQUEST() {
        return 1011;
    }

    @Implementation
    protected static String MULTIFILEVIDEOEDITOR() {
        return "MULTIFILEVIDEOEDITOR";
    }

    @Implementation
    protected static int VIDEOSELECTFILE() {
        return 1012;
    }

    @Implementation
    protected static int VIDEOSINGLEEDIT() {
        return 1013;
    }

    @Implementation
    protected static int VIDEOMULTIPLEEDIT() {
        return 1014;
    }

    @Implementation
    protected static int BITRATEVIDEOMP4() {
        return 2000;
    }

    @Implementation
    protected static int VIDEOGREENSCREEN() {
        return 1015;
    }

    @Implementation
    protected static int VIDEOBACKGROUNDMEDIA() {
        return 1016;
    }

    @Implementation
    protected static String STARTTIME() {
        return "STARTTIME";
    }

    @Implementation
    protected static int VIDEOSPEFFECT() {
        return 1017;
    }

    @Implementation
    protected static int ARIARYIMAGEEDIT() {
        return 1018;
    }

    @Implementation
    protected static int VIDEORECORDREQUEST() {
        return 1019;
    }

    @Implementation
    protected static String VIDEOEDITFILE() {
        return "VIDEOEDITFILE";
    }

    @Implementation
    protected static String VIDEOEDITTYPE() {
        return "VIDEOEDITTYPE";
    }

    @Implementation
    protected static String EFFECTCODE() {
        return "EFFECTCODE";
    }

    @Implementation
    protected static String CHROMAKEYREQUEST() {
        return "CHROMAKEYREQUEST";
    }

    @Implementation
    protected static String VIDEONATIVEINIT() {
        return "VIDEONATIVEINIT";
    }

    @Implementation
    protected static String VIDEONATIVEPROGRESS() {
        return "VIDEONATIVEPROGRESS";
    }

    @Implementation
    protected static String VIDEONATIVEPLAYSTATUS() {
        return "VIDEONATIVEPLAYSTATUS";
    }

    @Implementation
    protected static String VIDEOCHANGEINFO() {
        return "VIDEOCHANGEINFO";
    }

    @Implementation
    protected static String MULTIIPLEMAGESELECT() {
        return "MULTIIPLEMAGESELECT";
    }

    @Implementation
    protected static String MEDIAMETADATA() {
        return "MEDIAMETADATA";
    }

    @Implementation
    protected static String MEDIADATAJASON() {
        return "MEDIADATAJASON";
    }

    @Implementation
    protected static String CREATEVIDEORATE() {
        return "CREATEVIDEORATE";
    }

    @Implementation
    protected static String FONTAPIKEY() {
        return "FONTAPIKEY";
    }

    @Implementation
    protected static String EXTRAWHITELABEL() {
        return "EXTRAWHITELABEL";
    }

    @Implementation
    protected static String ADMOBADUNITID() {
        return "ADMOBADUNITID";
    }

    @Implementation
    protected static String ADMOBAPPID() {
        return "ADMOBAPPID";
    }

    @Implementation
    protected static int setContextDefault(Context context) {
        return 0;
    }
}
