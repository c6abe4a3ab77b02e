/*
 * Turns the stations' resource words into source types, leniently enough that bad input still
 * yields a type.
 */
package net.mivorio.dev260045.app459998;

/**
 * Where a track's audio comes from, as the stations' RadioNNNNN_track_types arrays name it:
 * "stream" (a live stream), "file" (an audio file at a URL) or "asset" (a file in the app's
 * assets).
 */
public enum AudioItemType
{
	LIVE_STREAM("stream"), FILE("file"), ASSET("asset");

	final String resourceName;

	AudioItemType(String resourceName)
	{
		this.resourceName = resourceName;
	}

	public boolean isLiveStream()
	{
		return this == LIVE_STREAM;
	}

	/** An unknown or missing name counts as a file. */
	static AudioItemType fromString(String name)
	{
		for (AudioItemType type : values())
		{
			// Example: " Stream " is trimmed and matched case-insensitively to LIVE_STREAM, while
			// "video" or null matches nothing and becomes FILE.
			if (type.resourceName.equalsIgnoreCase(name == null ? "" : name.trim()))
				return type;
		}
		return FILE;
	}
}
