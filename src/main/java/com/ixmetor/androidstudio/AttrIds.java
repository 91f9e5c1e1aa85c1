/*
 * Gathers the styleable attribute arrays of the custom views in one nested class, so view code can
 * pass AttrIds.Styleables entries to obtainStyledAttributes and read values by index. Each field
 * holds the same array object as its R.styleable counterpart, not a copy, and is fixed once the
 * class is loaded.
 */
package com.ixmetor.androidstudio;

/**
 * The styleable arrays the custom views read by index, made by aapt from res/values/attrs_allinone.xml
 * (each array is sorted by attribute id, which puts the entries in the index order the views use).
 */
public final class AttrIds {
    /**
     * A new view needs its styleable declared in the attributes resource first, since each field
     * only refers to an array aapt has generated.
     */
    public static final class Styleables {
        public static final int[] AdvLinearLayout = R.styleable.AdvLinearLayout;
        public static final int[] AvdScrollView = R.styleable.AvdScrollView;
        public static final int[] LinearRecyclerView = R.styleable.LinearRecyclerView;
        public static final int[] BlurAreaSelectorView = R.styleable.BlurAreaSelectorView;
        public static final int[] BlurMultiAreaSelector = R.styleable.BlurMultiAreaSelector;
        public static final int[] CircularNumberPicker = R.styleable.CircularNumberPicker;
        public static final int[] RotatorNewSlider = R.styleable.RotatorNewSlider;
        public static final int[] CustomShapeImageView = R.styleable.CustomShapeImageView;
        public static final int[] SelectableRoundedImageView = R.styleable.SelectableRoundedImageView;
        public static final int[] SquareImageView = R.styleable.SquareImageView;
        public static final int[] DisablableLinearLayout = R.styleable.DisablableLinearLayout;
        public static final int[] ListPrefCheck = R.styleable.ListPrefCheck;
    }
}
