package com.mivorio.dev844351.app1016744;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import android.content.Context;
import com.bumptech.glide.Glide;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	// Required by GlideModule; the app registers no components of its own.
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
