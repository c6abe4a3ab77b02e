/*
 * A track's uri, display text, tag fields and source, with tests on its uri and source type. Two
 * items are the same track when their uris are equal, whatever their other fields.
 */
package net.mivorio.dev260045.app459998;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable
{
	private static final AudioItem EMPTY = new AudioItem(null, null, null, AudioItemType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public AudioItemType source;

	public AudioItem(String uri, String title, String description, AudioItemType source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return source == AudioItemType.ASSET;
	}

	/** A track at a web address, which a share can name. */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file at a web address; a live stream has no end to download. */
	public boolean isDownloadable()
	{
		// A live stream at an https address is remote but not downloadable.
		return isRemote() && !source.isLiveStream();
	}

	/** The same track: the same uri. */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same, and a null never matches a non-null item.
		return a == b || a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match createFromParcel: uri, title, description and source name
		// first, then artist, album and year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The source travels by its enum name and is read back with valueOf, not by resourceName.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				AudioItemType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
