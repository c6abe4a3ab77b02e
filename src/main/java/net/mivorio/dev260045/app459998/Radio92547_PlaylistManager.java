/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile field and also in SharedPreferences under "STATUS", so the static helpers can read
 * progress from other components without a service instance. A successful load or expand replaces
 * the static currentPlaylist, and later expand and save requests work on it, so one of those must
 * happen first. Cancel intents are caught in onStartCommand on the main thread, where they flag
 * the running loader or expander instead of waiting behind it in the queue.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio92547_PlaylistManager extends IntentService
{

	public Radio92547_PlaylistManager()
	{
		// The name given to super becomes the name of the IntentService worker thread.
		super( "Radio92547_PlaylistManager" );
	}

	/**
	 * Static, so it is shared by every instance of the service and outlives a stopped service
	 * while the process lives; a successful load or expand sets it, and so does
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; the
	 * shown code only ever sets it to true, never back.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send this
	 * value, so callers must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader so that onStartCommand and onDestroy can cancel it; the same
	 * holds for expander below.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Passing a max age of 0 turns off the staleness check in loadPlaylist, which only applies
	 * when the age is above 0; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent( Context context, String fileName )
	{
		Intent intent = new Intent( context, Radio92547_PlaylistManager.class );
		intent.setAction( ACTION_LOAD );
		intent.putExtra( EXTRA_FILENAME, fileName );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return(intent);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is not
	 * stale; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or keeps
	 * the LOADING status on a quiet failure or a cancel.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillisecs )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the data's age.
				long now = System.currentTimeMillis();
				loader.load( this, fileName );
				if( !(loader.isCancelled() || loader.hasFailed()) )
				{
					long delta = now - loader.timestamp;
					// Example: timestamp two days old and max age one day gives a delta of
					// 172800000 ms, which is above 86400000, so the result is STALE and null; a
					// negative delta, meaning a timestamp in the future, is also treated as stale.
					if( maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// Called before onHandleIntent replaces currentPlaylist and sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return(playlist);
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when no status has been written yet; a stored
	 * name that is not in the enum makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( android.content.ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( prefs != null )
		{
			if( prefs.contains( "STATUS" ) )
			{
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return(status);
	}

	/**
	 * Null file names and ids are left out of the intent, so receivers must check whether each
	 * extra is present.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if( fileName != null )
		{
			broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
		}
		if( playlistId != null )
		{
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING plus an error
	 * broadcast; an IOException from save ends the same way after its stack trace is printed.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
		boolean ok = false;
		if( playlist != null && fileName != null && !"".equals( fileName ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Replaces the field with a saving loader; because of the SAVING status, onDestroy
			// leaves it running.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader != null )
			{
				try
				{
					loader.save( this, fileName );
					setStatus( PlaylistStatus.SAVED );
					ok = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
					broadcastManager.sendBroadcast( broadcastIntent );
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		if( !ok )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}

	/**
	 * commit() writes synchronously, so getStatus called from anywhere sees the new value once
	 * this returns.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	/**
	 * These helpers read the persisted status, so they report the last state written even after
	 * the service has stopped; if the process ends mid-load, LOADING stays stored until the next
	 * setStatus.
	 */
	static boolean isExpanding( android.content.ContextWrapper context )
	{
		return(getStatus( context ) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding( android.content.ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding( android.content.ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set here, before any onHandleIntent call, because every broadcast uses it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader is only marked cancelled when no save is in progress, so a half-written save is
		// not flagged; the expander is cancelled whenever it is still active.
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander != null && (expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
				if( fileName != null && !"".equals( fileName ) )
				{
					Playlist playlist = loadPlaylist( fileName, maxAgeMillisecs );
					// Cancellation is checked first, so a cancel that arrives after a good load
					// still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						// The status sent here is the one loadPlaylist left, for example STALE or
						// NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// Expansion always builds on the current playlist; with none, the else branch
				// reports ERROR_EXPANDING with neither a file name nor an id.
				final Playlist basedOn = getCurrentPlaylist();
				if( basedOn != null )
				{
					final String playlistId = basedOn.id;
					// All four array resource ids are read without a fallback and default to 0
					// when missing.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String fileName = intent.getStringExtra( EXTRA_FILENAME );
					// An empty name turns saving off, but a null name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals( fileName )) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ));
					// A cancel that arrived before expansion starts returns early, without
					// building anything.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, basedOn.id );
						playlist = null;
						return;
					}
					else if( basedOn != null )
					{
						Resources resources = getResources();
						if( resources != null )
						{
							expander = new Playlist.PlaylistExpander( basedOn.id, basedOn.name );
							if( expander != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								// The expanded playlist keeps the metadata of the playlist it was
								// based on, and the four resource arrays supply the new tracks.
								expander.name = basedOn.name;
								expander.category = basedOn.category;
								expander.description = basedOn.description;
								expander.extra = basedOn.extra;
								playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// A cancel during expand wins over a built playlist, so the result is thrown
					// away.
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// Receives the expanded playlist, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded( playlist );
						if( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING; the playlist saved is the newly expanded one.
						if( saveAfterExpanding )
						{
							savePlaylist( playlist, fileName );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// With no current playlist, savePlaylist goes straight to ERROR_SAVING and an
				// error broadcast.
				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, which
		// lets the cancel reach the running task; the intent is still passed to super, so it also
		// reaches onHandleIntent, where it does nothing.
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return(super.onStartCommand( intent, flags, startId ));
	}

	/**
	 * Public, so other components can build the same action strings.
	 */
	public static String getActionPrefix()
	{
		return("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.");
	}

	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";

	/**
	 * Public broadcast actions that receivers register for through LocalBroadcastManager.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Shared by setStatus and getStatus, so both use the same preferences file.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app459998.Radio92547.PlaylistManager";

}
