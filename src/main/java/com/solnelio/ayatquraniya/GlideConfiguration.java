package com.solnelio.ayatquraniya;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder glideBuilder) {
		glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
