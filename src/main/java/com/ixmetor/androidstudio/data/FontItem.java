/*
 * Holds one font's typeface, name, path and custom flag; toString yields the name alone, null if
 * unset.
 */
package com.ixmetor.androidstudio.data;

import android.graphics.Typeface;

public class FontItem {
    public Typeface typeface;
    public String name, path;
    public boolean isCustom;

    @Override
    public String toString(){
        return name;
    }
}
