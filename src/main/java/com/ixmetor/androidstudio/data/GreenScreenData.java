/*
 * Green-screen settings (media, tolerance, screen colour) that round-trip through JSON with Gson,
 * fromjSon parsing what toJson writes.
 */
package com.ixmetor.androidstudio.data;

import com.google.gson.Gson;

public class GreenScreenData {
    public MediaData mMediaData;
    public int mTolerenceVal;
    public int mScreenColorVal;

    public static GreenScreenData fromjSon(String jSonData) {
        return new Gson().fromJson(jSonData, GreenScreenData.class);
    }

    public String toJson(){
        return new Gson().toJson(this);
    }
}
