/*
 * Exposes app-wide string, int and boolean settings whose values come from a native library rather
 * than from Java fields. The library is named by BasicDetails and loaded once when the class
 * initializes. So the first use of any member triggers the load, and later calls go straight to
 * native code. The class is final and keeps no state of its own.
 */
package com.ixmetor.androidstudio.defaults;

import android.content.Context;

import com.ixmetor.androidstudio.nativesupport.BasicDetails;

/**
 * Lint cannot see the native implementations, so its missing-JNI-function check is silenced here.
 */
@SuppressWarnings ({"JniMissingFunction", "unused"})
public final class AppConfig {
    public static final String nativeLibName = BasicDetails.getLibraryName ();

    static {
        // Runs before any native method here can be called. If loading fails, UnsatisfiedLinkError
        // aborts class initialization, and every later use of AppConfig throws
        // NoClassDefFoundError.
        System.loadLibrary (nativeLibName);
    }

    public native static String GALLERYREQUESTFOLDER();
    public native static String IMAGEAARAYLIST();
    public native static String SELECTEDFOLDER();
    public native static String CREATEFOLDERTYPE();

    public native static String FILETYPEIMAGE();
    public native static String FILETYPEVIDEO();
    public native static String FILETYPEAUDIO();

    public native static String AUDIOSELECTEDSRC();


    public native static String PROGRESSHANDLER();
    public native static String OVERLAYVIDEOSRC();
    public native static int AUDIORECORDREQUEST();
    public native static int TIMEREQUESTCODE();
    public native static String SELECTEDTIME();
    public native static boolean SHOWLOG();


    // These int getters return runtime values, not compile-time constants, so they cannot serve as
    // switch case labels; compare them with if statements instead.
    public native static int SELECTIMAGEFOLDER();
    public native static int SELECTVIDEOFOLDER();
    public native static int SELECTAUDIOFOLDER();
    public native static int VIDEOALLINONE();
    public native static int IMAGEFORIMAGEBOX();
    public native static int VIDEOMULTIPLESELECT();
    public native static int MULTIAUDIOSELECT();
    public native static int MULTIIMAGESELECT();
    public native static int RCREQUEST();
    public native static String MULTIFILEVIDEOEDITOR();
    public native static int VIDEOSELECTFILE();
    public native static int VIDEOSINGLEEDIT();
    public native static int VIDEOMULTIPLEEDIT();
    public native static int BITRATEVIDEOMP4();
    public native static int VIDEOGREENSCREEN();
    public native static int VIDEOBACKGROUNDMEDIA();

    public native static String STARTTIME();


    public native static int VIDEOSPEFFECT();
    public native static int ARIARYIMAGEEDIT();
    public native static int VIDEORECORDREQUEST();
    public native static String VIDEOEDITFILE();
    public native static String VIDEOEDITTYPE();
    public native static String EFFECTCODE();
    public native static String CHROMAKEYREQUEST();
    public native static String VIDEONATIVEINIT();
    public native static String VIDEONATIVEPROGRESS();
    public native static String VIDEONATIVEPLAYSTATUS();
    public native static String VIDEOCHANGEINFO();

    public native static String MULTIIPLEMAGESELECT();
    public native static String MEDIAMETADATA();
    public native static String MEDIADATAJASON();


    public native static String CREATEVIDEORATE();
    public native static String FONTAPIKEY();
    public native static String EXTRAWHITELABEL();

    public native static String ADMOBADUNITID();
    public native static String ADMOBAPPID();

    // Hands an Android Context to the native side and returns the int that the native code
    // produces.
    public native static int setContextDefault(final Context context);
}
