/*
 * Shortcut entry point that opens the shared file browser screen, adding nothing to the inherited
 * startup.
 */
package com.ixmetor.androidstudio.shortcuts;

import android.os.Bundle;

import com.ixmetor.androidstudio.baseactivity.FileBrowserBaseActivity;

public class ShortutFileBrowserActivity extends FileBrowserBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

}
