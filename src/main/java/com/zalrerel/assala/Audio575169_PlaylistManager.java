/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local broadcast receivers. Each request's progress is written
 * through setStatus into a private SharedPreferences entry, which the static isLoading, isSaving,
 * isExpanding and getStatus read back from any ContextWrapper. The result of a load or expand is
 * kept in the static currentPlaylist, which a later EXPAND or SAVE request works on. An
 * ACTION_CANCEL intent is acted on in onStartCommand on the main thread, before it reaches the
 * worker queue, by flagging the running loader and expander.
 */
package com.zalrerel.assala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrerel.assala.Playlist.PlaylistBuilder;
import com.zalrerel.assala.Playlist.PlaylistLoader;
import com.zalrerel.assala.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio575169_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, which runs before any onStartCommand or onHandleIntent call that sends
     * broadcasts through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by an ACTION_CANCEL intent and read on the worker thread; volatile
     * makes the write visible there. Nothing resets it, so every later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and can be read or replaced through the static
     * accessors. A successful LOAD or EXPAND sets it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistLoader loader;
    /**
     * Holds the last value passed to setStatus, and this is the value broadcastError and the
     * not-loaded broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio575169_PlaylistManager() {
        super(Audio575169_PlaylistManager.class.getSimpleName());
    }

    /**
     * Create an Intent for the service to load a playlist from a file.
     *
     * @param context      The Context in which the intent will be used.
     * @param playlistFile The filename of the file to load.
     * @return The created Intent.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(context, Audio575169_PlaylistManager.class);
        intent.setAction(Audio575169_PlaylistManager.ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load regardless of the playlist's age.

        return intent;
    }

    /**
     * Returns the loaded playlist only when the load succeeded and the file is fresh enough. In
     * every other case it returns null and leaves the reason in status. A maxAgeMillis of 0 turns
     * the age check off.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        PlaylistStatus status = null;
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFile);
                // If the loader reports cancelled or failed, the local status stays null and
                // setStatus is skipped. The stored status then remains LOADING, and onHandleIntent
                // decides what to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before now gives an age of 90,000,000 and is STALE. A timestamp later than
                    // now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // runs its cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING plus an
     * error broadcast. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on an
     * IOException. Only a successful save sends ACTION_PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFile, null);
                }
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so a caller polling this stays blocked while an expand
     * runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. setStatus stores the enum's name(),
     * which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(CURRENT_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(CURRENT_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field first, so a broadcast sent right after carries the new value. commit()
     * writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(CURRENT_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before this. The filename
     * and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFile != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked cancelled unless a save is under way, which lets a save
        // finish while the service is destroyed. A pending or running expander is cancelled either
        // way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still handed to IntentService and queued; onHandleIntent then does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);

                // A null or empty filename ends the request as ERROR_LOADING without creating a
                // loader.
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);

                    return;
                }

                // The cancellation check runs only after the load has finished, so it catches a
                // cancel that arrived during the load as well as one flagged earlier.
                Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);

                // Abort if cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);

                    return;
                }

                // The reported status names the reason: STALE, NOT_FOUND or ERROR_LOADING. It
                // stays LOADING if the loader failed without throwing.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the input for later EXPAND and SAVE requests.
                    // Receivers get only its id and the filename.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first.
                // Without a current playlist the request ends as ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each ID defaults to 0 when its extra is missing. All four must name
                    // string-array resources, because each one is passed to getStringArray.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a filename that is not empty and the boolean extra set to true.
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFile)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled by an ACTION_CANCEL request; nothing is expanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The builder starts from the current playlist's id and name, and
                                // these lines copy over its remaining metadata. Only the track
                                // list comes from the resource arrays.
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.language = playlist.language;

                                // The four arrays are passed in the same order as their extras and
                                // describe the tracks in parallel.
                                expandedPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Abort if cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    // EXPANDED is stored before the optional save, which then moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Neither a filename nor an id is sent, because there is no current playlist
                    // to name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand().
            }
        }
    }

    /**
     * The SharedPreferences file name and the key under which setStatus and getStatus share the
     * status name.
     */
    private static final String
            SHARED_PREFERENCES_FILE_KEY =
            "com.zalrerel.assala.Audio575169.PlaylistManager",
            CURRENT_STATUS_KEY = "STATUS";

    /**
     * The action and broadcast constants below begin with this prefix; the extra names use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.zalrerel.assala.Audio575169.PlaylistManager.";
    }

    /**
     * Use when calling context.startService() to load a playlist.
     */
    private static final String
            ACTION_LOAD = "com.zalrerel.assala.Audio575169.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.zalrerel.assala.Audio575169.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.zalrerel.assala.Audio575169.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.zalrerel.assala.Audio575169.PlaylistManager.action.CANCEL";

    private static final String
            ACTION_PLAYLIST_LOADED =
            "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_EXPANDED =
                    "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_NOT_LOADED =
                    "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_SAVED =
                    "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_SAVED",
            ACTION_ERROR = "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.ERROR";

    private static final String
            EXTRA_FILENAME = "com.zalrerel.assala.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    "com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.zalrerel.assala.PlaylistManager.extra.STATUS";

    /**
     * Used when a LOAD intent has no max-age extra. The product is computed in int and fits well
     * below Integer.MAX_VALUE.
     */
    private static final long
            DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS =
            24 * 60 * 60 * 1000; // One day (24 * 60 * 60 seconds) or 86,400,000 milliseconds.
}
