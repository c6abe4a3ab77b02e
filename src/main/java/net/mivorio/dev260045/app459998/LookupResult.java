/*
 * Holds the numbers and song title parsed from one status page, plus one shared empty instance
 * that stands for a lookup that gave nothing.
 */
package net.mivorio.dev260045.app459998;

/**
 * What a live stream's SHOUTcast status page tells: the listener counts, whether the source is
 * on the air (status 1, 0 = offline), the bitrate in kbps and the song on the air.
 */
public class LookupResult
{
	// The result of a lookup that gave nothing; callers compare with it by reference.
	private static final LookupResult EMPTY = new LookupResult();

	/**
	 * All counts start at 0 and songTitle at "", which is exactly what the empty instance carries.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private so the parser in this package can set it directly; readers go through
	 * getSongTitle.
	 */
	String songTitle = "";

	public static LookupResult empty()
	{
		return EMPTY;
	}

	/** The song on the air, "" when none. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
