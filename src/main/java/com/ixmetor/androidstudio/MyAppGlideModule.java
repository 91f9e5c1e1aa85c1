package com.ixmetor.androidstudio;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

public final class MyAppGlideModule extends AppGlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// These options apply to every Glide request in the app unless a request sets its own.
		builder.setDefaultRequestOptions(new RequestOptions().a(R.drawable.loading_image).b(R.drawable.null_image).c(R.drawable.null_image).diskCacheStrategy(DiskCacheStrategy.b).b(false));
	}
}
