/*
 * Mutable record for one media entry; every field starts with a non-null default except thumbnail,
 * which starts null.
 */
package com.ixmetor.androidstudio.defaults;

import android.graphics.Bitmap;

import com.ixmetor.androidstudio.enums.MediaType;

public class MediaItem {
    public Bitmap thumbnail = null;
    public String name = "";
    public String path = "";
    public MediaType mediaType = MediaType.NONE;
    public String subtitle = "";
    public int count = 0;
    public int type = 0;
}
