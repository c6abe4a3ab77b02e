/*
 * Reads a stream to its end while keeping only the last 128 bytes, and parses them as an ID3v1 tag
 * when they start with TAG. Only artist, album and year are filled; the title bytes are never
 * read.
 */
package net.mivorio.dev260045.app459998;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The tags of an audio file, read from its ID3v1 tag: the last 128 bytes of the file,
 * "TAG" + title (30) + artist (30) + album (30) + year (4) + comment and genre.
 */
public class TrackInfo
{
	private static final int TAG_SIZE = 128;

	public String artist;
	public String album;
	public String year;

	/** Reads the stream to its end; the tag in its last 128 bytes, or null when it has none. */
	static TrackInfo readId3v1(InputStream in) throws IOException
	{
		// A ring of the last 128 bytes read.
		byte[] ring = new byte[TAG_SIZE];
		long total = 0;
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			for (int i = 0; i < count; i++)
			{
				// total counts every byte, so byte n lands in slot n % 128 and each slot ends up
				// holding the newest byte for its position.
				ring[(int) (total++ % TAG_SIZE)] = buffer[i];
			}
		}
		// A stream shorter than 128 bytes cannot hold a tag.
		if (total < TAG_SIZE)
			return null;
		byte[] tag = new byte[TAG_SIZE];
		for (int i = 0; i < TAG_SIZE; i++)
		{
			// The oldest kept byte sits at total % 128. For 300 bytes, byte 172 is in slot 44, so
			// tag[0] = ring[44] and tag[127] = ring[43], which is byte 299.
			tag[i] = ring[(int) ((total + i) % TAG_SIZE)];
		}
		if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
			return null;
		TrackInfo info = new TrackInfo();
		// Three bytes of TAG plus 30 of title put artist at 33, album at 63 and year at 93.
		info.artist = text(tag, 33, 30);
		info.album = text(tag, 63, 30);
		info.year = text(tag, 93, 4);
		return info;
	}

	// A Latin-1 field, padded with NULs or spaces.
	private static String text(byte[] tag, int offset, int length)
	{
		int end = offset;
		// The field ends at its first NUL or at its length; trim then removes space padding.
		while (end < offset + length && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
