/*
 * Describes one media file, built from a path that yields the base name and lowercase extension.
 * setData then fills it from JSON containing "mediaStudio": stream properties, default rates,
 * portrait-aware display size, and a sample aspect ratio turned into a display ratio. Instances
 * also round-trip through Gson.
 */
package com.ixmetor.androidstudio.data;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.ixmetor.androidstudio.enums.MediaType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaData {
    public String fName;
    public String fSrc;
    public String fExt;
    public String vCodec;
    public String aCodec;
    public String dar, sar;
    public String jSonStrData;
    public String tmpFolder;
    public String editOpt;
    public String prNAme;
    public double duration;
    public float frameRate, sarValue;
    public int bitRate, vRate, aRate;
    public int vWidth, vHeight, outWid, outHt;
    public int portAngle = 0;
    public int portWidth, portHeight;
    public boolean hasAudio = false;
    public boolean hasVideo = false;
    public boolean revAudio = false;
    public boolean portrait = false;
    public boolean autorotate = true;
    public boolean bypassVRate = false;
    public int volumeParam = 100;
    public Bitmap sampImg = null;
    public MediaType type;
    private static String Tag = "MediaData";

    public MediaData(String src, MediaType type) {
        this.fName = getFileName(src);
        this.fSrc = src;
        this.type = type;
        this.fExt = getFileType(src);
        this.vCodec = "";
        this.aCodec = "";
        this.dar = "";
        this.sar = "";
        this.jSonStrData = "";
        this.tmpFolder = "";
        this.editOpt = "";
        this.prNAme = "";
        this.duration = 0;
        this.frameRate = 0;
        this.sarValue = 1;
        this.bitRate = 0;
        this.vRate = 0;
        this.aRate = 0;
        this.vWidth = 0;
        this.vHeight = 0;
        this.outWid = 0;
        this.outHt = 0;
        this.portAngle = 0;
        this.portWidth = 0;
        this.portHeight = 0;
        this.hasAudio = false;
        this.hasVideo = false;
        this.revAudio = false;
        this.portrait = false;
        this.autorotate = true;
        this.bypassVRate = false;
    }

    /**
     * Gson cannot run the constructor here, as the class has no no-argument one, so fields absent
     * from the JSON keep Java defaults such as null, 0 and false (autorotate false, sarValue 0).
     */
    public static MediaData fromjSon(String jSonData) {
        return new Gson().fromJson(jSonData, MediaData.class);
    }

    //find the file name of given file
    private String getFileName(String src) {
        // Takes the text after the last slash and joins every dot-separated part but the last,
        // dropping the dots: "/sdcard/my.clip.mp4" gives "myclip", while a name with no dot gives
        // "".
        String[] str = src.split("\\/");
        str = str[str.length - 1].split("\\.");
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < str.length - 1; i++) {
            strBuilder.append(str[i]);
        }
        return strBuilder.toString();
    }

    //extract only file extension
    private String getFileType(String src) {
        String extn = null;
        try {
            // Splits the whole path, so the result is everything after its last dot, lowercased:
            // "/a/B.MP4" gives "mp4".
            String[] str = src.split("\\.");
            extn = str[str.length - 1].toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            Logger.logVerbose(Tag, e.toString());
        }
        return extn;
    }

    //set json data and extract parameters
    public void setData(String jData) {
        this.jSonStrData = jData;
        if (jSonStrData.contains("mediaStudio")) {
            try {
                JSONObject object = new JSONObject(jSonStrData);
                // Keys are read in this order; a missing or mistyped key throws, leaving it and
                // all later fields with their earlier values, which the fallbacks below partly
                // cover.
                duration = object.getDouble("duration");
                // framerate arrives multiplied by 100: 2997 gives 29.97; zero or less becomes -1,
                // which the video fallback then replaces with 24.
                frameRate = object.getInt("framerate") > 0 ? object.getInt("framerate") / 100f : -1;
                bitRate = object.getInt("bitrate");
                vRate = object.getInt("videorate") > 0 ? object.getInt("videorate") : -1;
                aRate = object.getInt("audiorate") > 0 ? object.getInt("audiorate") : -1;
                vWidth = object.getInt("width");
                vHeight = object.getInt("height");
                sar = object.getString("sar");
                dar = object.getString("dar");
                hasVideo = object.getBoolean("containvideo");
                hasAudio = object.getBoolean("containaudio");
                vCodec = object.getString("videocodec");
                aCodec = object.getString("audiocodec");
                portrait = object.getBoolean("portrait");
                portAngle = object.getInt("portangle");
            } catch (JSONException e) {
                Logger.logVerbose(Tag, e.toString());
            }

            //assign fallback values
            if (hasVideo) {
                if (frameRate <= 0) frameRate = 24;
                if (vRate <= 0) vRate = 1024;
                // type is only inferred while still NONE; video is checked first, so a file with
                // both streams becomes VIDEO.
                if (this.type == MediaType.NONE)
                    this.type = MediaType.VIDEO;
            }
            if (hasAudio) {
                if (aRate <= 0) aRate = 128;
                if (!hasVideo) if (this.type == MediaType.NONE)
                    this.type = MediaType.AUDIO;
            }
            outWid = vWidth;
            outHt = vHeight;
            // With autorotate on, portrait media swap dimensions: a stored 1920x1080 frame flagged
            // portrait gives portWidth 1080 and portHeight 1920, while outWid and outHt keep
            // 1920x1080.
            if (portrait && autorotate) {
                portWidth = vHeight;
                portHeight = vWidth;
            } else {
                portWidth = vWidth;
                portHeight = vHeight;
            }

            //reevaluate SAR of media
            if (!sar.equals("")) {
                // sar must have the form "num/den" with integer parts; a zero denominator leaves
                // sarValue as it was, and a non-positive result becomes 1.
                String ratio[] = sar.split("\\/");
                int dividend = Integer.parseInt(ratio[0]);
                int divisor = Integer.parseInt(ratio[1]);
                if (divisor != 0) {
                    sarValue = (float) dividend / (float) divisor;
                    sarValue = sarValue <= 0 ? 1 : sarValue;
                }
            }
            // The stored ratio becomes SAR times frame aspect: SAR 1/1 at 1920x1080 gives about
            // 1.78. Media without a frame size (audio only) keeps the SAR.
            if (portHeight > 0) sarValue *= (1f * portWidth / portHeight);
            // A "1/1" ratio string is replaced by the computed decimal, such as "1.7777778" for
            // 1920x1080; other ratio strings are kept.
            if (sar.equals("1/1")) sar = "" + sarValue;
            if (dar.equals("1/1")) dar = "" + sarValue;
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
