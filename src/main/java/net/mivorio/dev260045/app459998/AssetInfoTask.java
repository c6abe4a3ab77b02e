/*
 * Reads the last 128 bytes of an asset, where an ID3v1 tag sits, and lets TrackInfo parse them.
 * doInBackground does the reading, and onPostExecute passes the result to the listener.
 */
package net.mivorio.dev260045.app459998;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v1 tag of an asset; the listener gets null when the asset cannot be read or has
 * no tag.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		try
		{
			InputStream in = files[0].createInputStream();
			try
			{
				// Straight to the tag when the length is known.
				long toSkip = files[0].getLength() - 128;
				long skipped;
				// skip can skip fewer bytes than asked, so it loops until a zero return. An
				// unknown (negative) length or an asset under 128 bytes gives toSkip ≤ 0, so
				// nothing is skipped.
				while (toSkip > 0 && (skipped = in.skip(toSkip)) > 0)
				{
					toSkip -= skipped;
				}
				return TrackInfo.readId3v1(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
