/*
 * Loads, expands and saves a single shared playlist, one queued request at a time on the
 * IntentService worker thread. Each step's status is persisted in shared preferences and results
 * are reported through local broadcasts. A successful load or expansion stores the playlist in a
 * static field, which expand and save then read, and static helpers let other components read that
 * playlist and the persisted status. Load reads a file through Playlist.PlaylistLoader and can
 * reject it by age. Expand builds a new playlist from four string-array resources, keeping the
 * current playlist's id, name and modes, and can save it afterwards. Cancel requests skip the
 * queue in onStartCommand and flag the running loader or builder, and each handler checks those
 * flags once its work is done.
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

public class Audio575164_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, and getActionPrefix hands the
     * prefix out so receivers elsewhere can build or match these names.
     */
    private static final String ACTION_PREFIX = "com.zalrerel.assala.Audio575164.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.zalrerel.assala.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Key and file name of the preferences that hold the status, so readStatus can report it
     * without a reference to the running service.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.zalrerel.assala.Audio575164.PlaylistManager";
    /**
     * Static, so the playlist outlives one service instance: load and expand set it, save and
     * expand read it, and setCurrentPlaylist and getCurrentPlaylist give other classes access.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; nothing in this class sets it back to false once set.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The builder and loader of the request in progress are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status, which setStatus keeps in step with the persisted preference.
     */
    private volatile PlaylistStatus status;

    public Audio575164_PlaylistManager() {
        super("Audio575164_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
     * loads; without this extra, onHandleIntent would apply its 24-hour default.
     */
    static final Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio575164_PlaylistManager.ACTION_LOAD, null, context, Audio575164_PlaylistManager.class);
        intent.putExtra(Audio575164_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio575164_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            final long msecs = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed loader returns null without touching the status, so it stays
            // LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            final long age = msecs - this.loader.timestamp;
            // Age runs from the loader's timestamp to the time taken before loading. With maxAge
            // 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge and the result is
            // STALE. A timestamp later than that time gives a negative age, which is also STALE.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // This runs before onHandleIntent checks for cancellation, so AudioService gets the
            // playlist even when the request is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException, which is not caught here.
     */
    static final PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(Audio575164_PlaylistManager.PREFS_NAME, 0);
        if (prefs == null) {
            return status;
        }
        if (!prefs.contains(Audio575164_PlaylistManager.PREF_STATUS)) {
            return status;
        }
        status = PlaylistStatus.valueOf(prefs.getString(Audio575164_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return Audio575164_PlaylistManager.ACTION_PREFIX;
    }

    static final void setCurrentPlaylist(final Playlist loadedPlaylist) {
        Audio575164_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast carrying the filename. Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio575164_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(Audio575164_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the persisted status is updated before
     * the next step runs; mode 0 keeps the preferences private to the app.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio575164_PlaylistManager.PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio575164_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio575164_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audio575164_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio575164_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio575164_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static final Playlist getCurrentPlaylist() {
        return Audio575164_PlaylistManager.loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper without
     * reaching the service instance.
     */
    static final boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static final boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static final boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so destroying the service leaves an
        // in-progress save alone; loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Audio575164_PlaylistManager.ACTION_LOAD.equals(action)) {
            // Status becomes LOADING before the filename is checked, so even a bad filename passes
            // through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio575164_PlaylistManager.EXTRA_FILENAME);
            // 86400000 ms is 24 hours; createLoadIntent always puts 0, so this default applies
            // only to intents built without the extra.
            final long maxAge = intent.getLongExtra(Audio575164_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Checking after the load means a CANCEL that arrives mid-load, or a builder already
            // cancelled, turns the result into CANCELLED_LOADING even when a playlist was read.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The NOT_LOADED reply carries whatever status loadPlaylist left: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader failed without throwing.
            if (playlist == null) {
                final Intent replyIntent = new Intent();
                replyIntent.setAction(Audio575164_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                replyIntent.addCategory("android.intent.category.DEFAULT");
                replyIntent.putExtra(Audio575164_PlaylistManager.EXTRA_STATUS, this.status.name());
                replyIntent.putExtra(Audio575164_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(replyIntent);
                return;
            }
            if (playlist != null) {
                final Intent replyIntent = new Intent();
                replyIntent.setAction(Audio575164_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                replyIntent.addCategory("android.intent.category.DEFAULT");
                // Only a successful load replaces the shared playlist; a failed load keeps the
                // previous one.
                Audio575164_PlaylistManager.loadedPlaylist = playlist;
                replyIntent.putExtra(Audio575164_PlaylistManager.EXTRA_FILENAME, filename);
                replyIntent.putExtra(Audio575164_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(replyIntent);
            }
        } else if (Audio575164_PlaylistManager.ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = Audio575164_PlaylistManager.loadedPlaylist;
            // Expansion needs the shared playlist, so a load or setCurrentPlaylist must come
            // first; otherwise the error broadcast carries neither filename nor id.
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // A missing resource-id extra defaults to 0, and getStringArray(0) throws
            // Resources.NotFoundException, which this method does not catch.
            final int filesResId = intent.getIntExtra(Audio575164_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Audio575164_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Audio575164_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Audio575164_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audio575164_PlaylistManager.EXTRA_FILENAME);
            // A null filename makes the first test true, so saveAfter follows the extra alone;
            // savePlaylist then rejects the null name and reports ERROR_SAVING after the EXPANDED
            // broadcast.
            final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(Audio575164_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else {
                final Resources res = this.getResources();
                if (res != null) {
                    // The builder goes into the field before the arrays are read, so
                    // onStartCommand can cancel it while addTracks runs.
                    this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (this.expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder expander = this.expander;
                        // Copying the modes keeps repeat and shuffle in the expanded playlist.
                        expander.repeatMode = playlist.repeatMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // This is checked before expandedPlaylist, so a cancelled build reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            // The player receives the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                final Intent replyIntent = new Intent();
                replyIntent.setAction(Audio575164_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                replyIntent.addCategory("android.intent.category.DEFAULT");
                // The expanded playlist replaces the shared one, so a later SAVE writes the
                // expanded tracks.
                Audio575164_PlaylistManager.loadedPlaylist = expandedPlaylist;
                replyIntent.putExtra(Audio575164_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(replyIntent);
            }
            // Saving after the EXPANDED broadcast moves the persisted status on to SAVING and then
            // to SAVED or ERROR_SAVING.
            if (saveAfter) {
                this.savePlaylist(expandedPlaylist, filename);
            }
        } else if (Audio575164_PlaylistManager.ACTION_SAVE.equals(action)) {
            // If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING with
            // the filename.
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Audio575164_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(Audio575164_PlaylistManager.loadedPlaylist, filename);
        } else if (Audio575164_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a request already running on the worker thread instead of waiting behind it.
        if (intent != null && Audio575164_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
