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
 * Manages playlists (load, expand, save) in a background thread via this IntentService.
 * 
 * The status of the current playlist is persisted in SharedPreferences and reported
 * to listeners through local broadcasts.
 * 
 * Expanding builds a new playlist from the current one plus the tracks defined in the
 * string array resources passed with the intent.
 */
public class Audio575163_PlaylistManager extends IntentService {
	
	// Accessed both by the worker thread and by the thread that delivers start commands.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Each instance starts at UNKNOWN. readStatus returns the persisted value instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	
	public Audio575163_PlaylistManager() {
		super("Audio575163_PlaylistManager");
	}

    // Action to broadcast error status.
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.ERROR";

	// Action to broadcast playlist loaded status.
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Action to broadcast playlist not loaded status.
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Action to broadcast playlist expanded status.
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Action to broadcast playlist saved status.
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Action to load a playlist from a file and store that playlist as the current playlist.
	// Expects EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS
	private static final String ACTION_LOAD = "com.zalrerel.assala.Audio575163.PlaylistManager.action.LOAD";
	
	// Action to expand the current playlist using string array resources.
	// Expects EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID,
	// EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING. 
	private static final String ACTION_EXPAND = "com.zalrerel.assala.Audio575163.PlaylistManager.action.EXPAND";
	
	// Action to save the current playlist to a file.
	// Expects EXTRA_FILENAME
	private static final String ACTION_SAVE = "com.zalrerel.assala.Audio575163.PlaylistManager.action.SAVE";
	
	// Action to cancel any load, expand, or save operation.
	private static final String ACTION_CANCEL = "com.zalrerel.assala.Audio575163.PlaylistManager.action.CANCEL";

	// Extra containing a playlist's ID.
	protected static final String EXTRA_PLAYLIST_ID = "com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID";
	
	// Extra containing the status of the current playlist.
	protected static final String EXTRA_STATUS = "com.zalrerel.assala.PlaylistManager.extra.STATUS";
	
	// Extra containing the location of a file to either write a playlist to or read a playlist from.
	private static final String EXTRA_FILENAME = "com.zalrerel.assala.PlaylistManager.extra.FILENAME";
	
	// Maximum allowed age of the playlist in milliseconds.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Extra containing the ID of the string array resource that defines file locations for each track of the playlist
	private static final String EXTRA_FILES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID";
	
	// Extra containing the ID of the string array resource that defines titles for each track of the playlist
	private static final String EXTRA_TITLES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID";
	
	// Extra containing the ID of the string array resource that defines descriptions for each track of the playlist
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Extra containing the ID of the string array resource that defines track types for each track of the playlist
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Extra used to determine whether playlist should be saved after expanding.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Name of the SharedPreferences file used to persist the state of the playlist.
	private static final String PREFERENCES_NAME = "com.zalrerel.assala.Audio575163.PlaylistManager";

	// Key used to persist state in the shared preferences file.
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Creates an intent that loads the playlist from the specified file regardless of its age.
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit component intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio575163_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Called when this Service is first created.
	 * 
	 * (Non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when this Service is destroyed.
	 * 
	 * Cancels loading and expanding.
	 * 
	 * (Non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// This checks this instance's status field, not the persisted one.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader (unless performing raw save)
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Setting the state is how the loader is cancelled. loadPlaylist checks
				// isCancelled() after load().
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel the expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Called when this Service becomes started and is delivered an Intent.
	 * 
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		 // IntentService queues intents and hands them to onHandleIntent one at a time on its
		 // worker thread, so a CANCEL queued behind a running load or expand would only be seen
		 // after that work ends. Handling it here, on the thread that delivers start commands,
		 // lets it reach the work in progress.
		 if (intent != null) {
			 final String action = intent.getAction();
			 
			 // If it is a cancel action, cancel loading, expanding and saving activities.
			 if (ACTION_CANCEL.equals(action)) {
				 // Nothing in this class resets the flag, so any LOAD or EXPAND this instance
				 // handles afterwards reports a cancelled status.
				 cancelled = true;
				 
				 if (loader != null) {
					 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				 }
				 
				 if (expander != null) {
					 expander.cancel();
				 }
				 
				 // Stop this service
				 stopSelf();
			 }
		 }		
		
		 // The CANCEL intent is still queued, and it does nothing when it reaches onHandleIntent.
		 return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename
	 * @param maxAge
	 * @return
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		
		// Load a playlist from the specified file
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
				
		if (loader != null) {
			try {
				// Get current time
				long currentTime = System.currentTimeMillis();
			
				// Try to load the playlist from the file
				loader.load(this, filename);
				
				// Return without loading if loading is cancelled or failed.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null here without changing the status, which stays LOADING.
					return playlist;
				}
				
				// Make sure file was not modified more than max age (in millisecs) ago.
				final long age = currentTime - loader.timestamp;
				// The age check applies only when maxAge > 0. A negative age means the file time
				// is ahead of the clock, and it counts as stale too. Example: maxAge 86,400,000
				// and a file written 90,000,000 ms ago gives STALE and null.
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} 
				}			
				
				// Return the playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Store the playlist
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException fnfe) {
				// No broadcast is sent here. The caller sends NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves the specified playlist to the specified file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// A null or empty filename is rejected before a loader is created. broadcastError leaves
		// out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set status to saving
		setStatus(PlaylistStatus.SAVING);
		
		// Create a new loader with the current playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			// Try to save playlist to the specified file.			
			loader.save(this, filename);
			
			// Set status to saved
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast message that the playlist has been saved,
			// passing the filename as an extra.
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			// The SAVED broadcast carries only the filename, not a playlist ID.
			broadcaster.sendBroadcast(broadcast);
			
			return;
			
		} catch (IOException ioe) {
			
			// Print to log
			ioe.printStackTrace();
			
		}

		// Set status to error saving and broadcast error message
		setStatus(PlaylistStatus.ERROR_SAVING);
		// This is reached only when save() threw an IOException.
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of this PlaylistManager and persists this to persistent storage.
	 * 
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		
		// set the current status of the loader
		this.status = status;
		
		// Get reference to the (application specific) shared preferences file
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			
			// Get reference to a new editor
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				
				// Overwrite that variable with the current playlist status.
				editor.putString(KEY_STATUS, status.name());
				// commit() writes before returning, so readStatus callers in other components see
				// the new status right away. The blocking write happens on the caller's thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts that there was an error (such as saving, loading or expanding) performing some activity.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename , final String playlistId) {
		
		// Broadcast message that there was an error
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Broadcast playlist status
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		// Add associated filename, if any
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		// Add associated playlistId, if any
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast message
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the action prefix.
	 * 
	 * @return
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and broadcast action string here, but not the EXTRA_
		// keys, which use a different prefix.
		return "com.zalrerel.assala.Audio575163.PlaylistManager.";
	}
	
	/**
	 * Returns the current playlist (that was last loaded or expanded).
	 *
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives this service instance for as long as the process runs.
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status of the playlist from the shared preferences file.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		
		// Assume no status exists
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			
			// Check whether the stored preferences contains a variable with the playlist status.
			if (sharedPreferences.contains(KEY_STATUS)) {

				// Overwrite default playlist status with a status retrieved from the shared preferences file.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Utility method to quickly check if the playlist is currently expanding.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// These helpers read the persisted status, not an instance field, so they work from any
		// context without a running service instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Utility method to quickly check if the playlist is currently loading or expanding.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Utility method to quickly check if the playlist is currently saving or expanding.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	
	/**
	 * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		// Get action of the intent
		final String action = intent.getAction();
		
		// LOAD
		if (ACTION_LOAD.equals(action)) {
			
			// Set status to loading
			setStatus(PlaylistStatus.LOADING);
			
			// Get filename and max age of saved playlist, if any
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, 86400000 ms applies (24 × 60 × 60 × 1000, one day).
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// Validate filename
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Try to load the playlist from file
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even when a playlist came back, and currentPlaylist is left
			// unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {

				// This is reached for STALE, NOT_FOUND and ERROR_LOADING, and also when the loader
				// returned early with the status still LOADING. Receivers tell these apart by
				// EXTRA_STATUS.
				Intent broadcast = new Intent();
				broadcast.setAction(Audio575163_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// Broadcast playlist status
				broadcast.putExtra(EXTRA_STATUS, status.name());
				
				// Broadcast filename
				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcast);

			} else {
				
				if (playlist != null) {
					// currentPlaylist is set before sending, so receivers that call
					// getCurrentPlaylist get this playlist.
					Intent broadcast = new Intent();
					broadcast.setAction(Audio575163_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Store the loaded playlist as the current playlist
					currentPlaylist = playlist;
					
					// Broadcast playlist filename
					broadcast.putExtra(EXTRA_FILENAME, filename);

					// Broadcast playlist ID
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(broadcast);
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			// Set status to expanding
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get reference to the android resources and current playlist
			Playlist playlistToExpand = null;

			// Get reference to the IDs of the files, titles, descriptions and track types to be bundled
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Get reference to the current playlist
			playlistToExpand = getCurrentPlaylist();
			// EXPAND needs a current playlist, set by an earlier LOAD or by setCurrentPlaylist.
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;

			// Get filename to persist playlist to, if any
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			Playlist playlist = null;
			Resources resources = null;
			boolean saveAfterExpanding = false;
			
			// If no filename provided then don't save after expanding
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			// Do not expand if cancelled.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if ((resources = getResources()) != null) {

				// Expand the playlist using the string resources passed to this method.
				expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);	
				if (expander != null) {					
					// Load the string array resources to bundles
					final String[] filesForBundling = resources.getStringArray(filesResId);
					// A resource ID left at 0 because its extra is missing makes getStringArray
					// throw Resources.NotFoundException.
					final String[] titlesForBundling = resources.getStringArray(titlesResId);
					final String[] descriptionsForBundling = resources.getStringArray(descriptionsResId);
					final String[] trackTypesForBundling = resources.getStringArray(trackTypesResId);
					
					// Carry the current playlist's settings over to the expanded playlist
					final Playlist.PlaylistBuilder builder = expander;
					builder.shuffleMode = playlistToExpand.shuffleMode;
					builder.repeatMode = playlistToExpand.repeatMode;
					playlist = builder.addTracks(filesForBundling, titlesForBundling, descriptionsForBundling, trackTypesForBundling).build();
				}
			}
			
			// Cancellation is checked after the build, so an expand cancelled mid-build reports
			// CANCELLED_EXPANDING and does not replace currentPlaylist.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Notify the audio service that the playlist has been expanded.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast message
				if (playlist != null) {
					// currentPlaylist is replaced before the broadcast is sent, so receivers that
					// call getCurrentPlaylist see the expanded playlist.
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Store the expanded playlist
					currentPlaylist = playlist;

					// Broadcast the playlist ID
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(broadcast);
				}

				// Save the playlist to the specified file.
				if (saveAfterExpanding) {
					// Saving runs after the EXPANDED broadcast, so the status then goes on to
					// SAVING, and after that to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
				
			} else {
				// This is reached when getResources returned null and nothing was built.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			// Set status to saving
			setStatus(PlaylistStatus.SAVING);	
			
			// Get the playlist associated with this Service.
			Playlist playlist = currentPlaylist;
			
			// Get filename to persist playlist to
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// currentPlaylist may be null, and savePlaylist then reports ERROR_SAVING.
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
}
