/*
 * Shows a single image, taken from the intent's data Uri, in immersive full screen with a top menu
 * that hides itself. The menu hides 5 seconds after it was last shown or touched. Any interaction
 * while it is hidden shows it again, and while it is visible restarts the timer. The menu's
 * buttons show media info through MediaSaver or share the file with another app.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.support.v4.content.FileProvider;

import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.MediaType;
import com.ixmetor.androidstudio.media.MediaSaver;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;

import java.io.File;

public class GifDisplayerActivity extends Activity {

	private LinearLayout topMenu = null;
	private Handler handler = new Handler();
	private String filePath;
	private Animation hideAnimation;
	private MediaSaver mediaSaver = null;
	private View decorView;
	/**
	 * Posted on handler by scheduleHide and removed before each reschedule, so only one hide is
	 * pending at a time.
	 */
	private Runnable hideMenuTask = new Runnable() {
		@Override
		public void run() {
			topMenu.startAnimation(hideAnimation);
			topMenu.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		decorView = getWindow().getDecorView();
		setContentView(R.layout.activity_gif_displayer);
		Uri path = getIntent().getData();
		// filePath is the Uri's path component, used for MediaSaver and for sharing as a local
		// file.
		filePath = path.getPath();
		ImageView imageView = findViewById(R.id.gifViewer);
		topMenu = findViewById(R.id.playerTop);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_top_menu);
		ImageLoader.withActivity(GifDisplayerActivity.this).load(path).into(imageView);
		mediaSaver = new MediaSaver(GifDisplayerActivity.this, filePath, MediaType.IMAGE);
		scheduleHide();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags are applied again whenever focus returns, since the system can clear them;
		// IMMERSIVE_STICKY exists only from KitKat, so older versions get the other flags.
		if (hasFocus) {
            int uiOptions;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else {
				uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (topMenu != null) {
			// Cancels a running hide animation before either showing the menu or restarting its
			// timer.
			hideAnimation.cancel();
			if (topMenu.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(hideMenuTask);
				scheduleHide();
			} else {
				showMenu();
			}
		}
	}

	public void scheduleHide() {
		final int delay = 5000;
		handler.postDelayed(hideMenuTask, delay);
	}

	public void showMenu() {
		topMenu.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideMenuTask);
		scheduleHide();
	}

	public void buttonClick(View view) {
		int id = BasicDetails.getViewId(view);
		switch (id) {
		case R.id.mediaInfo:
			mediaSaver.showMediaInfo();
			break;
		case R.id.mediaShare:
			Uri fileUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(GifDisplayerActivity.this, "com.example.androidstudio.fileprovider", new File(filePath));
			} else {
				fileUri = Uri.fromFile(new File(filePath));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType(AppConfig.FILETYPEIMAGE());
			share.putExtra(Intent.EXTRA_TITLE, "Media Studio");
			share.putExtra(Intent.EXTRA_SUBJECT, "Media Studio");
			share.putExtra(Intent.EXTRA_TEXT, "Media Studio");
			share.putExtra(Intent.CATEGORY_DEFAULT, "Media Studio");
			share.putExtra(Intent.EXTRA_STREAM, fileUri);
			// Lets the receiving app open the content Uri.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivity(Intent.createChooser(share, getResources().getString(R.string.shareImageVia)));
			break;
		default:
			break;
		}
	}
}
