/*
 * A Glide module that sets the builder's preferred decode format to ARGB_8888 and registers no
 * extra components.
 */
package com.mivorio.dev230101.app214410;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

@SuppressWarnings("unused")
public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions (Context context, GlideBuilder builder)
	{
		// Prefer ARGB_8888 when decoding images.
		builder.setDecodeFormat (DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public final void registerComponents (Context context, Glide glide)
	{
	}
}
