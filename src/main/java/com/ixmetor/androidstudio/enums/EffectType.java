/*
 * Plain enums with no fields or behaviour. Moving constants changes their ordinal() values, and
 * renaming them changes name(), so anything that stores or compares those would see different
 * values.
 */
package com.ixmetor.androidstudio.enums;

/**
 * Editor modes of the all-in-one screen, and the effects its panels offer.
 */
public enum EffectType {
    NONE,
    EFFECTS,
    ROTATE_VIDEO,
    BOXOVERLAY,
    CROP,
    ADD_TEXT,
    COLOROPTIONS,
    COLORBALANCE,
    BLEND_FRAME,
    CARTOON,
    COLOR_DANCE,
    COLOR_NEGATE,
    EDGEDETECT,
    EDGE_NEON,
    EMBOSS,
    FADE,
    GREYSCALE,
    LUMA_BURN,
    LUMA_NEGATE,
    MIRROR,
    NEGATE,
    POSTERIZE,
    REMOVECOLOR,
    SEPIA,
    SIZE_CHANGER,
    SWAPUV,
    TECHNICOLOR,
    VIGNETTE,
    VINTAGE,
    XROSS;

    /**
     * How a SIZE_CHANGER effect moves the frame.
     */
    public enum SizeMode {
        NONE,
        ERRATIC,
        OSCILLATE,
        TREMBLE
    }
}
