/*
 * Holds a title and path plus display flags read by the adapter. section marks header rows,
 * deletable shows the delete button on highlighted rows, and a typeface, when set, styles
 * highlighted titles.
 */
package com.ixmetor.androidstudio.listing;

import android.graphics.Typeface;

public class ListItem {
	private String title;
	private String path;
	private boolean highlighted = false;
	private Typeface typeface = null;
	public boolean section = false;
	public boolean deletable = false;

	public ListItem(String title, String path) {
		this.title = title;
		this.path = path;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
