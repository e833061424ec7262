/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step writes a status string to shared preferences, so
 * other components can query it through readStatus and the is* helpers even when the service is
 * not running. A load reads a file through PlaylistLoader, rejects it as stale if it is older than
 * the given max age, and stores the result in the static current playlist. An expand builds a new
 * playlist from four string-array resources, keeps the source's id, name, shuffle and repeat
 * modes, and can then save it; a save writes the current playlist. Expand and save both read the
 * static current playlist, so a successful load or setCurrentPlaylist must come first. Cancel
 * requests are acted on in onStartCommand on the main thread while the worker may still be busy.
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

public class Audio575162_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names are built from this prefix, so senders and receivers must match
	 * these exact strings.
	 */
	private static final String PREFIX = "com.zalrerel.assala.Audio575162.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.zalrerel.assala.Audio575162.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must read them
	 * with exactly these strings.
	 */
	private static final String EXTRA_FILENAME = "com.zalrerel.assala.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast." + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast." + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast." + "ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.zalrerel.assala.PlaylistManager.extra.STATUS";

	/**
	 * setStatus stores the enum constant's name under this key, and readStatus turns it back with
	 * valueOf, so renaming a constant stops stored values from parsing.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last status written. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and once set it stays true for the rest of this service
	 * instance. Both the load and expand paths check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances. It is the input for expand and save, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile so that cancellation from the main thread, in onStartCommand or
	 * onDestroy, sees the loader or builder the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio575162_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	// Returns null when no usable playlist could be read from the file.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each ending sets the status (FRESH, STALE, NOT_FOUND or ERROR_LOADING), except a
		// cancelled or failed loader. That returns null and leaves the status at LOADING, as set
		// by onHandleIntent.
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			// The current time is taken before the read, so time spent loading is not added to the
			// file's age.
			long now = System.currentTimeMillis();
			PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
			try {
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return playlist;
				long age = now - this.loader.timestamp;
				// For example, with maxAgeMillis 1000 and a timestamp 5000 ms before now, the age
				// of 5000 is above 1000, so the result is STALE and null. A timestamp in the
				// future gives a negative age and is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent stores it as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			// This line is reached only after an exception. FileNotFoundException is caught first
			// because it is a subclass of IOException.
			setStatus(loadStatus);
		}
		return playlist;
	}

	public Audio575162_PlaylistManager() {
		super("Audio575162_PlaylistManager");
	}

	/**
	 * Reads the stored status rather than the instance field. It returns UNKNOWN if nothing was
	 * ever stored, and the last value stays in place after the service finishes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS))
			localStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return localStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both checks read the same stored value once, so they agree with each other.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when not saving, because savePlaylist reuses the same field
		// and a save in progress must finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status.
		if (this.expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked. A null or empty filename then
			// turns it into ERROR_LOADING and sends an error broadcast.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only to intents built without this extra; createLoadIntent
			// always puts 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation beats the result: even a playlist that loaded is dropped if the flag or
			// either worker was cancelled during the load.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only here, after a load that succeeded and was not
				// cancelled.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
			else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE or NOT_FOUND,
				// or LOADING when the loader reported failure.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is copied once, so a concurrent setCurrentPlaylist cannot change
			// the source partway through the expand.
			final Playlist source = currentPlaylist;
			Playlist playlist = null;
			boolean save = false;
			String playlistId = null;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = source.id;
			// A missing extra gives resource id 0, and getStringArray then throws
			// Resources.NotFoundException, so all four ids must be supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test too. If save is then requested, savePlaylist
			// rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder takes the source's id and name, so the expanded broadcast
					// carries the same playlist id as the source.
					this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Carries the modes over into the expanded playlist.
						this.expander.shuffleMode = source.shuffleMode;
						this.expander.repeatMode = source.repeatMode;
						playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The builder is checked after build because the main thread can cancel it while
			// addTracks or build runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current, so a later ACTION_SAVE writes this
					// version.
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// The save runs after the EXPANDED broadcast and overwrites the status with
				// SAVING, then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Whatever playlist is current at this moment is saved; a null one ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit writes synchronously, so readStatus in other components sees the new value before
		// the broadcast that follows.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name, so receivers can tell which step
	 * failed. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so cancellation takes effect while onHandleIntent is still
		// busy on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
