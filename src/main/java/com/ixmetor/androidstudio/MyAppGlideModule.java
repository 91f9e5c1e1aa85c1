/*
 * Sets app-wide Glide defaults for every request that does not override them: a loading
 * placeholder, null_image for failed and null loads, no disk caching, and the memory cache left
 * on.
 */
package com.ixmetor.androidstudio;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		builder.setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.loading_image).error(R.drawable.null_image).fallback(R.drawable.null_image).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false));
	}
}
