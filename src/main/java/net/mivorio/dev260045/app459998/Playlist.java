/*
 * Holds an ordered list of AudioItems with a current index, where -1 means no current track, and
 * moves that index for next and previous according to the shuffle and repeat modes.
 * PlaylistExpander collects tracks from string arrays and builds a new Playlist, deriving its
 * asset folder from the path or the id. PlaylistLoader writes a Playlist as a JSON object through
 * a temporary file and reads such a file back into a new Playlist. It tracks its progress in a
 * volatile state that other threads may read. Both helpers expose running, pending and cancelled
 * checks, so a caller can tell where a build, load or save stands.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current track and its shuffle and repeat modes. The
 * activity, its PlaylistManager and AudioService share it. PlaylistExpander builds one from the
 * station's resource arrays; PlaylistLoader saves it to and loads it from a JSON file in the
 * app's files folder.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a user's next; AUTOMATIC follows the end of a track, where ONE_TRACK repeats it. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * One generator shared by all playlists for shuffle picks.
	 */
	private static final Random random = new Random();

	/** The owning station's class name. */
	public String id;
	public String name;
	public String description;
	public String category;
	public String extra;
	/** The asset folder of the station's ASSET tracks. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Saved and restored by PlaylistLoader along with the rest of the playlist.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Filled only by PlaylistExpander.build and PlaylistLoader.createPlaylist; this class has no
	 * method to add or remove tracks.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Stays -1 until a track is chosen, and setCurrentIndex cannot bring it back to -1.
	 */
	private int currentIndex = -1;

	/** Called before the service's list is compared with a loaded one; nothing to prepare. */
	public static void prepare()
	{
	}

	/** Resource tracks are expanded by the PlaylistManager: true when the arrays hold tracks. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] files = res.getStringArray(filesResId);
		// Titles and descriptions are not checked. Only a non-empty files array with a types array
		// of the same length counts, so 3 files with 2 types gives false.
		return files.length > 0 && res.getStringArray(typesResId).length == files.length;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		// Any index outside 0..size-1, including -1, gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public boolean isCurrentIndex(int index)
	{
		// Guards -1 so that "no current track" is never reported as current.
		return index != -1 && index == currentIndex;
	}

	/** An index outside the list is ignored. */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Items with a null uri are skipped, and a null argument never matches, so either case
			// gives -1.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** The same station's list, which may be another object. */
	public boolean isSameAs(Playlist other)
	{
		// Compares ids only. Two playlists with the same id match even if their tracks differ, and
		// a null id never matches, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean matches(Object other)
	{
		return other == this;
	}

	/**
	 * Moves to the next track and returns false when there is none (the end of the list with
	 * repeat OFF). Shuffle picks another track at random.
	 */
	public boolean advance(AdvanceMode mode)
	{
		if (items.isEmpty())
			return false;
		// With ONE_TRACK an automatic advance keeps the same index and returns true, while a
		// MANUAL advance still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1)
		{
			// nextInt(size - 1) leaves out one slot and the shift steps over the current index, so
			// shuffle never picks the same track twice in a row. With 5 tracks and index 2, draws
			// 0..3 map to 0, 1, 3 and 4. Shuffle never returns false, whatever the repeat mode.
			int next = random.nextInt(items.size() - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
			return true;
		}
		// Sequential play; from -1 this moves to the first track.
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
			return true;
		}
		// Past the last track, OFF stops. ALL_TRACKS, and ONE_TRACK on a manual advance, wrap to
		// 0.
		if (repeatMode == RepeatMode.OFF)
			return false;
		currentIndex = 0;
		return true;
	}

	/** Moves to the track before; the first track goes to the last only when repeating. */
	public void previous()
	{
		// From index 0 or -1 with repeat OFF, the index stays where it is.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode != RepeatMode.OFF && !items.isEmpty())
			currentIndex = items.size() - 1;
	}

	/**
	 * Builds a playlist. An activity sets id, path and the modes (its tracks come from
	 * fromResources); a PlaylistManager gives id and name, copies the metadata and adds the
	 * tracks with expand.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String name;
		public String description;
		public String category;
		public String extra;
		/** "Folder/name": the folder is the station's asset folder. */
		public String path;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Accumulates across expand calls. Each build copies all of them into a new playlist,
		 * which shares the same AudioItem objects.
		 */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile because another thread may poll running, cancelled and pending while expand
		 * runs.
		 */
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean pending;

		/**
		 * Leaves id and name null, so build has only path to name the folder from.
		 */
		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds a track for each file; a missing title, description or type is left empty. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			running = true;
			// cancel is checked before each track. A cancelled expansion keeps the tracks already
			// added and does not become pending.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				// files decides the count. A shorter titles or descriptions array gives "", and a
				// shorter types array passes null to AudioItemType.fromString.
				tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "",
					AudioItemType.fromString(i < types.length ? types[i] : null)));
			}
			running = false;
			pending = !cancelled;
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.category = category;
			playlist.extra = extra;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Without a path the folder is named after the owning class, as the path's is.
			String source = path != null ? path : id != null ? id.substring(id.lastIndexOf('.') + 1) + "/" : "";
			playlist.folder = source.indexOf('/') != -1 ? source.substring(0, source.indexOf('/')) : "";
			playlist.items.addAll(tracks);
			if (!tracks.isEmpty())
				playlist.currentIndex = 0;
			// Clears pending even when expand was never run.
			pending = false;
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		/** Expanded, but not built yet. */
		public boolean isPending()
		{
			return pending;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files folder. timestamp is
	 * the loaded file's modification time.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Public and volatile so another thread can read progress or set CANCELLED. load moves
		 * only LOADING to LOADED, so a state changed during the read is kept.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/**
		 * Milliseconds since the epoch, from File.lastModified. It is set before parsing, so a
		 * file with bad JSON still updates it.
		 */
		public long timestamp;

		private Playlist playlist;
		/**
		 * Set by load and read by createPlaylist, so createPlaylist needs a successful load first.
		 */
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			File file = new File(context.getFilesDir(), filename);
			// A missing path and a directory both fail here.
			if (!file.isFile())
			{
				state = LoaderState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
			try
			{
				// Reads the whole file into memory and decodes it as UTF-8; a read error
				// propagates as IOException.
				json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			if (state == LoaderState.LOADING)
				state = LoaderState.LOADED;
		}

		/** The loaded playlist; a file that misses a field gives null. */
		public Playlist createPlaylist(Context context)
		{
			try
			{
				Playlist result = new Playlist();
				// getString throws for a missing key, which the catch turns into null. The opt
				// calls fall back instead, so only id, the three mode names, items, each item's
				// uri and source, and currentIndex are required.
				result.id = json.getString("id");
				result.name = json.optString("name", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.extra = json.optString("extra", null);
				result.folder = json.optString("folder", "");
				// valueOf throws IllegalArgumentException for a name no constant has, and that is
				// caught too.
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject object = array.getJSONObject(i);
					// A missing title or description loads as "", since optString without a
					// fallback gives the empty string.
					AudioItem item = new AudioItem(object.getString("uri"), object.optString("title"),
						object.optString("description"), AudioItemType.valueOf(object.getString("source")));
					item.artist = object.optString("artist", null);
					item.album = object.optString("album", null);
					item.year = object.optString("year", null);
					result.items.add(item);
				}
				// An index that does not fit the loaded items is ignored and stays -1; a list
				// saved with -1 loads the same way.
				result.setCurrentIndex(json.getInt("currentIndex"));
				// Success returns to IDLE rather than LOADED, so isPending turns false once the
				// playlist exists.
				state = LoaderState.IDLE;
				return result;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				return null;
			}
		}

		/** Writes to a temporary file first, so a failed save leaves the old file whole. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			try
			{
				JSONObject object = new JSONObject();
				// Android's JSONObject.put removes the key for a null value. Null name,
				// description and the like are therefore absent from the file and load back
				// through their fallbacks.
				object.put("id", playlist.id);
				object.put("name", playlist.name);
				object.put("description", playlist.description);
				object.put("category", playlist.category);
				object.put("extra", playlist.extra);
				object.put("folder", playlist.folder);
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("playerState", playlist.playerState.name());
				// May be -1, which createPlaylist then ignores.
				object.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// source must not be null, since its name is written. Null artist, album or
					// year are left out in the same way as the playlist's null fields.
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("source", item.source.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				object.put("items", array);
				File file = new File(context.getFilesDir(), filename);
				// The .tmp file sits next to the target, so renameTo only moves it within one
				// folder, replacing the old file.
				File temp = new File(file.getPath() + ".tmp");
				try (FileOutputStream out = new FileOutputStream(temp))
				{
					out.write(object.toString().getBytes(StandardCharsets.UTF_8));
				}
				// A false from renameTo becomes an IOException.
				if (!temp.renameTo(file))
					throw new IOException("Cannot write " + file);
				state = LoaderState.SAVED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/** Loaded, but the playlist is not created yet. */
		public boolean isPending()
		{
			return state == LoaderState.LOADED;
		}

		public boolean isRunning()
		{
			// Only the two active states count; LOADED and SAVED mean the work is finished.
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}
	}
}
