package com.zalrerel.assala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread. Progress can be monitored from these
 * messages:
 * <UL>
 * <LI>{@link #BROADCAST_PLAYLIST_LOADED}
 * <LI>{@link #BROADCAST_PLAYLIST_NOT_LOADED}
 * <LI>{@link #BROADCAST_PLAYLIST_EXPANDED}
 * <LI>{@link #BROADCAST_PLAYLIST_SAVED}
 * <LI>{@link #BROADCAST_ERROR}
 * </UL>
 * 
 */
public class Audio575167_PlaylistManager extends IntentService
{

	// /////////////
	// Constants //
	// /////////////
	// Prefix of actions and broadcasts.
	private static final String ACTION_PREFIX =
		"com.zalrerel.assala.Audio575167.PlaylistManager.";
	// Prefix of extras.
	private static final String EXTRA_PREFIX =
		"com.zalrerel.assala.PlaylistManager.";
	// Name of the preferences file holding the status.
	private static final String PREFS_NAME =
		"com.zalrerel.assala.Audio575167.PlaylistManager";

	// Keys used to store preferences.
	private static final String KEY_STATUS = 
		"STATUS";
	
	// Actions.
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	// Extras.
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Broadcasts.
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// ///////////////////
	// Member Variables //
	// ///////////////////
	// The status of the playlist manager. Persisted so that UI components can
	// read it even after the manager has been destroyed by the OS.
	private volatile PlaylistStatus		status		= 
		PlaylistStatus.UNKNOWN;
	/**
	 * These three are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile	Playlist.PlaylistLoader	loader;
	private volatile	Playlist.PlaylistBuilder	expander;
	private volatile	boolean						cancelled;
	private LocalBroadcastManager			broadcaster;

	// The most recent playlist loaded.
	private static Playlist	loadedPlaylist;

	// /////////////////
	// Constructors //
	// /////////////////
	/**
	 * Constructs a new Audio575167_PlaylistManager.
	 */
	public Audio575167_PlaylistManager( )
	{
		// The name is given to the IntentService worker thread, which handles queued intents one
		// at a time, in arrival order.
		super("Audio575167_PlaylistManager");
	}

	// /////////////////////////
	// Intent Builder Methods //
	// /////////////////////////
	/**
	 * Creates an Intent to load a playlist.
	 * 
	 * @param ctx
	 *            The Context to be used to create the Intent.
	 * @param filename
	 *            The name of the file containing the playlist.
	 * @return The created Intent.
	 */
	static Intent createLoadIntent( Context ctx, String filename )
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, 
			Audio575167_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so this intent loads a playlist however
		// old it is. The one-day default in onHandleIntent applies only when the extra is absent.
		intent.putExtra(Audio575167_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	// ///////////////////////
	// IntentService Overrides //
	// ///////////////////////
	@Override 
	protected void onHandleIntent( Intent intent )
	{
		if (intent != null)
		{
			final String action = intent.getAction( );
			if (ACTION_LOAD.equals(action))
			{
				// Load a saved playlist.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is used only
				// when the extra is missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000L * 60L * 60L * 24L);
				// Check filename.
				if (null == filename || "".equals(filename))
				{
					// Bad filename.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					// Load the playlist and send a LOADED or NOT_LOADED
					// broadcast.
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// A cancelled load is reported as an error.
					if ((cancelled)
							|| ((null != loader) && (loader.isCancelled())) 
							|| ((null != expander) && (expander.isCancelled())))
					{
						// Cancellation is tested before the null result because a cancelled load
						// also returns null. It must end as CANCELLED_LOADING with an ERROR
						// broadcast, not as NOT_LOADED.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename,null);
					}
					else if (null == playlist)
					{
						// Not loaded for some reason.
						Intent playlistNotLoadedIntent = new Intent( );
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name( ));
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
					else
					{
						// Send a PLAYLIST_LOADED broadcast.
						Intent playlistLoadedIntent = new Intent( );
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The field is static, so the playlist outlives this service instance and
						// later EXPAND and SAVE intents work on it.
						loadedPlaylist = playlist;						
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						this.broadcaster.sendBroadcast(playlistLoadedIntent);						
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// The most recently loaded playlist is the one being expanded.
				Playlist currentPlaylist = loadedPlaylist;
				if (null == currentPlaylist)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String existingPlaylistId = currentPlaylist.id;
				// Each resource ID defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four extras are required.
				int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get the filename for convenience.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Determine if the expanded playlist should be saved.
				boolean shouldSaveExpandedPlaylist = false;
				// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
				// and an ERROR broadcast.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false))
				{
					shouldSaveExpandedPlaylist = true;
				}

				// Expand the media and send an EXPANDED or ERROR
				// broadcast.
				Playlist newPlaylist = null;
				// This flag is set by a CANCEL handled in onStartCommand before this intent
				// started.
				if (cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					final Resources res = this.getResources( );
					if (null != res)
					{
						this.expander =
								new Playlist.PlaylistBuilder(
										currentPlaylist.id,
										currentPlaylist.name);
						if (null != this.expander)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = this.expander;
							// Metadata is copied from the current playlist; only the tracks come
							// from the resource arrays.
							builder.path = currentPlaylist.name;
							builder.author = currentPlaylist.author;
							builder.description = currentPlaylist.description;
							builder.category = currentPlaylist.category;
							newPlaylist =
									builder.addTracks(files, titles, descriptions, trackTypes)
											.build( );
						}
					}
				}

				// Some checks to split error handling from updating related
				// status.
				boolean cancellationRequested = 
					(null != this.expander && this.expander.isCancelled());
				boolean hasNewPlaylist = (null != newPlaylist);
				if (cancellationRequested)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, existingPlaylistId);
				}
				else if (hasNewPlaylist)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);

					// Inform UI components that the playlist was expanded.
					if (null != newPlaylist)
					{
						Intent playlistExpandedIntent = new Intent( );
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before saving, so later
						// SAVE and EXPAND intents use the expanded version.
						loadedPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								(null == loadedPlaylist ? null
								: loadedPlaylist.id));
						this.broadcaster.sendBroadcast(
								playlistExpandedIntent);
					}

					// Save the expanded playlist only if requested.
					if (shouldSaveExpandedPlaylist)
					{
						this.savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, existingPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever was last loaded, expanded or passed to setLoadedPlaylist. If
				// that is null, the result is ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (null != intent)
		{
			final String action = intent.getAction( );
			// Cancelling happens here on the main thread because onHandleIntent would not reach a
			// queued CANCEL until the running load or expand had finished.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (null != this.loader)
				{
					this.loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != this.expander)
				{
					this.expander.cancel( );
				}
				this.stopSelf( );
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the saved file as a Playlist.
	 * 
	 * @param filename the saved Playlist's filename.
	 * @param maxAgeMillis The max age in milliseconds for the loaded playlist.
	 * @return The loaded Playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist( 
			String filename, long maxAgeMillis )
	{
		// Set this up now to provide a handler to cancel out of the loading.
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader( );
		if (null != this.loader)
		{
			try
			{
				// Determine the playlist's age.
				long nowMillis = System.currentTimeMillis( );
				// nowMillis is captured before loading, so time spent loading does not count
				// toward the age.
				this.loader.load(this, filename);

				// Use the result only if loading was neither cancelled nor
				// failed.
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// A negative age means the saved time lies in the future, and it is treated as
					// stale too. Example: with a max age of 86,400,000 and an age of 90,000,000,
					// the result is STALE. A max age of 0 skips the check entirely.
					long ageMillis = nowMillis - this.loader.timestamp;
					// Don't use stale or expired playlists.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 
								|| ageMillis > maxAgeMillis))
					{
						this.setStatus(PlaylistStatus.STALE);
					} 
					else
					{
						// Playlist not too old.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException so that a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace( );
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// ////////////////////
	// Private Methods //
	// ////////////////////
	/**
	 * Saves the provided Playlist.
	 * 
	 * @param playlist The Playlist to save.
	 * @param filename The full filename to save it as.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if (null == playlist || null == filename || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field so that onStartCommand and onDestroy can reach it
			// while saving.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null != this.loader)
			{
				// Capture any unexpected error in the process.
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);

					// Send a message indicating which playlist was saved.
					Intent savedIntent = new Intent( );
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace( );

					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename,
							null);
				}
			}
		}
	}

	/**
	 * @return The {@link PlaylistStatus} value representing the persisted
	 *         status of the Audio575167_PlaylistManager.
	 */
	static PlaylistStatus readStatus( ContextWrapper ctx )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the persisted status.
		SharedPreferences sp =
			ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sp && sp.contains(
				KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException for a name not in PlaylistStatus, so
			// renaming a constant breaks reading a status persisted earlier.
			status =
				PlaylistStatus.valueOf(sp.getString(
							KEY_STATUS,
							PlaylistStatus.UNKNOWN.name( )));
		}
		return status;
	}

	/**
	 * Sets the playlist that is expanded or saved next.
	 * 
	 * @param playlist
	 *            The Playlist.
	 */
	static void setLoadedPlaylist( Playlist playlist )
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Sets the Audio575167_PlaylistManager's status.
	 * 
	 * @param status
	 *            The {@link PlaylistStatus} value.
	 */
	private void setStatus( PlaylistStatus status )
	{
		// Make it immediately accessible.
		this.status = status;

		// Persist it because this Audio575167_PlaylistManager may be destroyed before its
		// state can be retrieved by UI components.
		SharedPreferences sp =
			this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sp)
		{
			SharedPreferences.Editor editor = sp.edit( );
			if (null != editor)
			{
				editor.putString(KEY_STATUS,
						status.name( ));
				// commit() writes synchronously, which is acceptable because setStatus is called
				// from the worker thread.
				editor.commit( );
			}
		}
	}

	/**
	 * Broadcasts an ERROR broadcast.
	 * 
	 * @param filename
	 *            The filename of the playlist, if any.
	 * @param playlistId
	 *            The ID of a playlist, if any.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent errorIntent = new Intent( );
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status, so callers must call setStatus before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name( ));
		if (null != filename)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(errorIntent);
	}


	/**
	 * @return The Playlist that was last loaded or expanded.
	 */
	static Playlist getLoadedPlaylist( )
	{
		return loadedPlaylist;
	}

	/**
	 * @return true if a playlist is being expanded.
	 */
	static boolean isExpanding( ContextWrapper ctx )
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if a playlist is being loaded or expanded.
	 */
	static boolean isBusyLoading( ContextWrapper ctx )
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if a playlist is being saved or expanded.
	 */
	static boolean isSaving( ContextWrapper ctx )
	{
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts here because an expansion can be followed by saving its result.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate( )
	{
		super.onCreate( );
		// onCreate runs before any intent is delivered, so broadcaster is set before
		// onHandleIntent uses it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy( )
	{
		if (this.status != PlaylistStatus.SAVING && null != this.loader)
		{
			// Do nothing if trying to save an existing loaded Playlist, else
			// cancel.
			if (loader.isPending() || loader.isRunning())
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != this.expander 
				&& (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel( );
		}
		super.onDestroy( );
	}

	/**
	 * Gets the action prefix for intents sent by this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
