/*
 * A Glide module that asks Glide to prefer ARGB_8888 when decoding bitmaps.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide registers no extra components here.
	 */
	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
	}
}
