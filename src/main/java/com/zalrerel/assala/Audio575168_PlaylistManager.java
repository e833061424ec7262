/*
 * Runs playlist loading, expansion and saving as an IntentService, so each load, expand or save
 * intent is handled one at a time on a worker thread. Each step writes its status to
 * SharedPreferences, where the static helpers let other components read it, and reports its
 * outcome as a local broadcast whose action begins with ACTION_PREFIX. The static currentPlaylist
 * carries state between intents: a load sets it, an expand reads it and replaces it with the built
 * result, and a save writes it to a file. A cancel intent is acted on in onStartCommand on the
 * main thread, which flags the loader and expander that the worker checks.
 */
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

/*
 * Handles all of the Playlist loading and building on a worker thread.  
 * Its state is stored in SharedPreferences.
 * 
 */
public class Audio575168_PlaylistManager extends IntentService {

	/**
	 * Broadcasts are sent as ACTION_PREFIX plus one of the BROADCAST_* suffixes, so receivers must
	 * filter on the joined string, e.g. ACTION_PREFIX + "broadcast.ERROR".
	 */
	private static final String ACTION_PREFIX = "com.zalrerel.assala.Audio575168.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are used both in incoming intents and in
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.zalrerel.assala.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zalrerel.assala.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS = "com.zalrerel.assala.Audio575168.PlaylistManager";
	/**
	 * The status is stored as the enum's name() string and is turned back into the enum with
	 * valueOf in getStatus.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; load, expand and setCurrentPlaylist assign
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in fields so that a cancel arriving on the main thread can reach the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent; it is checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	public Audio575168_PlaylistManager() {
		super("Audio575168_PlaylistManager");
	}

	// helper factory method for loading a playlist
	static Intent createLoadIntent(Context _context, String _filename) {
		// A max age of 0 accepts a playlist of any age and overrides the one-day default in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, _context, Audio575168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, _filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finishes and passes the age check, and then sets
	 * FRESH and notifies AudioService. If the load is cancelled or fails, it returns null and
	 * leaves the status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String _filename, long _maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// Assigned to the field before load() so that onStartCommand can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, _filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
					// elapsed is larger than the max, so the result is STALE. A timestamp in the
					// future gives a negative elapsed and is also STALE.
					long elapsed = now - loader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if (_maxAgeMillis > 0) {
						if (elapsed < 0 || elapsed > _maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException e) { errorStatus = PlaylistStatus.NOT_FOUND; }
			catch (IOException e) { e.printStackTrace(); errorStatus = PlaylistStatus.ERROR_LOADING; }
			// Reached only after an exception, because both paths through the try block return.
			setStatus(errorStatus);			
		}
		return playlist;
	}
	
	// static helper functions for checking status when other classes need to know where things are at
	static PlaylistStatus getStatus(ContextWrapper _context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = _context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if
			// the stored string is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE intent will work on.
	 */
	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}
	
	private void savePlaylist(Playlist _playlist, String _filename) {
		boolean success = false;
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING, and the error
		// broadcast carries the filename as given.
		if (_playlist == null || _filename == null || "".equals(_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);			
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist. onDestroy leaves this
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(_playlist);
			if (loader != null) {
				try {
					loader.save(this, _filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent _intent = new Intent();
					_intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
					_intent.addCategory(Intent.CATEGORY_DEFAULT);
					_intent.putExtra(EXTRA_FILENAME, _filename);
					broadcaster.sendBroadcast(_intent);						
				}
				catch (IOException e) { 
					e.printStackTrace(); 
				}
			}
			// success stays false when save() throws, so the IOException is turned into
			// ERROR_SAVING and an error broadcast.
			if (!success) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(_filename, null);
			}
		}
	}

	// set the status in SharedPreferences for the PlaylistManager
	private void setStatus(PlaylistStatus _status) {
		// The field is set first, and broadcastError and the not-loaded broadcast read it
		// afterwards. commit() writes synchronously, so the static getters see the new value as
		// soon as this returns.
		status = _status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String _filename, String _playlistId) {
		Intent _intent = new Intent();
		_intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure happened. Filename and playlist ID are
		// added only when they are non-null.
		_intent.putExtra(EXTRA_STATUS, status.name());		
		if (_filename != null) _intent.putExtra(EXTRA_FILENAME, _filename);
		if (_playlistId != null) _intent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
		broadcaster.sendBroadcast(_intent);
		
	}

	// getter for the currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// overridden Lifecycle methods start here
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// make sure the loader and the expander are notified to cancel and clean up
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent != null) {
			final String action = _intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// kick off the loading of the Playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = _intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);		
					// This is checked after the load returns, so a cancel wins even if a playlist
					// was loaded, and the result is not published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status sent with the broadcast tells STALE, NOT_FOUND or
						// ERROR_LOADING apart, and stays LOADING when the loader failed.
						if (playlist == null) {
							Intent _intent2 = new Intent();
							_intent2.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
							_intent2.addCategory(Intent.CATEGORY_DEFAULT);
							_intent2.putExtra(EXTRA_STATUS, status.name());		
							_intent2.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(_intent2);
						}
						else {
							if (playlist != null) {
								Intent _intent2 = new Intent();
								_intent2.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
								_intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								_intent2.putExtra(EXTRA_FILENAME, filename);
								_intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(_intent2);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// kick off the expanding of the Playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field. A null snapshot ends in ERROR_EXPANDING
				// with neither a filename nor an ID.
				Playlist workPlaylist = currentPlaylist;
				if (workPlaylist != null) {
					String playlistId = workPlaylist.id;
					Playlist newPlaylist = null;
					
					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// would throw Resources.NotFoundException.
					final int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = _intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check because "".equals(null) is false.
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && 
													   _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workPlaylist.id);
						return;
					}
					else if (workPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the original id and name, and the metadata is
							// copied below, so only the track list differs. The four arrays are
							// passed to addTracks together.
							expander = new Playlist.PlaylistBuilder(workPlaylist.id, workPlaylist.name);	
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = workPlaylist.author;
								expander.imageUrl = workPlaylist.imageUrl;
								expander.description = workPlaylist.description;
								expander.category = workPlaylist.category;

								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}				
					// If the builder was cancelled, the original ID is reported with
					// CANCELLED_EXPANDING and no playlist is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {					
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist before currentPlaylist
							// is replaced and the broadcast is sent.
							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (newPlaylist != null) {
								Intent _intent2 = new Intent();
								_intent2.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
								_intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								_intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(_intent2);
							}

							// Runs in the same intent, so the status moves EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename); 
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// kick off the saving of the Playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = _intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled, which may be
				// null.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent _intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel acts at once instead of
		// waiting behind queued work.
		if (_intent != null && ACTION_CANCEL.equals(_intent.getAction())) {
			cancelled = true;
			// make sure the loader and the expander are notified to cancel and clean up
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(_intent, flags, startId);
	}
}
