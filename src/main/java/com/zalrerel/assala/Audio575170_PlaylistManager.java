/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as an in-app local broadcast whose action starts with getActionPrefix(). onHandleIntent picks
 * the job from the intent action; load and expand replace the static current playlist, and expand
 * and save read it. Each step records a PlaylistStatus in a volatile field and also writes it to a
 * private preference file, so other components can query it through the static status helpers
 * without reaching the service. Cancelling is handled in onStartCommand, which sets the cancelled
 * flag and marks the live loader or expander; the worker checks these after each job.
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

public class Audio575170_PlaylistManager extends IntentService 
{
    /**
     * Shared by actions and broadcasts. For example, load becomes
     * "com.zalrerel.assala.Audio575170.PlaylistManager.action.LOAD" and its reply
     * "...PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() 
    {
        return "com.zalrerel.assala.Audio575170.PlaylistManager."; 
    }

    private static final String LOAD_PLAYLIST        = "LOAD";
    private static final String EXPAND_PLAYLIST      = "EXPAND";
    private static final String SAVE_PLAYLIST        = "SAVE";
    private static final String CANCEL               = "CANCEL";

    /**
     * Middle segments that keep requests apart from replies: an action always contains ".action."
     * and a broadcast ".broadcast.", so no action string equals a broadcast string.
     */
    private static final String ACTION_PREFIX        = "action";
    private static final String BROADCAST_PREFIX     = "broadcast";

    private static final String PLAYLIST_LOADED      = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED    = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED       = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR       = BROADCAST_PREFIX + ".ERROR";

    private static final String PLAYLIST_MANAGER     = "PlaylistManager";

    /**
     * Private preference file used here only for the STATUS key, so the status outlives this
     * service instance.
     */
    private static final String PREFERENCES_NAME     = "com.zalrerel.assala.Audio575170." + PLAYLIST_MANAGER;

    private static final String EXTRA_PREFIX         = "extra";

    // Extras use a prefix without the app name, unlike actions and broadcasts
    private static final String EXTRA_BASE           = "com.zalrerel.assala." + PLAYLIST_MANAGER + "." + EXTRA_PREFIX;

    public  static final String EXTRA_FILENAME       = EXTRA_BASE + ".FILENAME";
    public  static final String EXTRA_STATUS         = EXTRA_BASE + ".STATUS";
    public  static final String EXTRA_FILES_RES_ID   = EXTRA_BASE + ".FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID  = EXTRA_BASE + ".TITLES_RES_ID";
    public  static final String EXTRA_DESCRS_RES_ID  = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACKTYPES_RES_ID
                                                     = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    /**
     * Private, so within this class only createLoadIntent sets it, and it sets 0, which turns the
     * age check off; a load intent lacking it falls back to 86400000 ms, one day, in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
                                                     = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    public  static final String EXTRA_PLAYLIST_ID    = EXTRA_BASE + ".PLAYLIST_ID";

    public  static final String EXTRA_SAVE_AFTER_EXPANDING 
                                                     = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD_PLAYLIST
            = getActionPrefix() + ACTION_PREFIX + "." + LOAD_PLAYLIST;

    private static final String ACTION_EXPAND_PLAYLIST
            = getActionPrefix() + ACTION_PREFIX + "." + EXPAND_PLAYLIST;

    private static final String ACTION_SAVE_PLAYLIST
            = getActionPrefix() + ACTION_PREFIX + "." + SAVE_PLAYLIST;

    private static final String ACTION_CANCEL
            = getActionPrefix() + ACTION_PREFIX + "." + CANCEL;

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + PLAYLIST_LOADED;

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + PLAYLIST_NOT_LOADED;

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + PLAYLIST_EXPANDED;

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + PLAYLIST_SAVED;

    private static final String ACTION_BROADCAST_PLAYLIST_ERROR
            = getActionPrefix() + PLAYLIST_ERROR;

    /**
     * Assigned in onCreate, before any intent is handled, so every send below can rely on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile; cancelled is only ever set to true.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private static final String STATUS = "STATUS";

    /**
     * Last value passed to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates the field, then writes the enum name with commit rather than apply, so the value is
     * on disk before the next step runs and a getStatus call elsewhere sees it.
     */
    private void setStatus(PlaylistStatus status) 
    {
        this.status = status;

        SharedPreferences preferences 
            = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) 
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) 
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored name, not the field, so it works with no running service and returns
     * UNKNOWN until setStatus has run once; the stored text always comes from name(), which
     * valueOf parses back.
     */
    static PlaylistStatus getStatus(ContextWrapper c) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences 
            = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) 
        {
            if (preferences.contains(STATUS)) 
            {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Lets callers tell whether a job that replaces the current playlist is under way before
     * queuing another.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) 
    {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) 
    {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) 
    {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it outlives each service instance within the process; set after a successful load
     * or expand, read by expand and save.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate(); 

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone during a save, because then it is the object writing the file; a
     * pending or running load or expansion is cancelled.
     */
    @Override
    public void onDestroy() 
    {
        if (status != PlaylistStatus.SAVING && loader != null) 
        {
            if (loader.isPending() || loader.isRunning()) 
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) 
        {
            if (expander.isPending() || expander.isRunning()) 
            {
                expander.cancel();
            }
        }

        super.onDestroy(); 
    }

    /**
     * Every category on an intent must appear in a receiver's filter, so receivers need
     * Intent.CATEGORY_DEFAULT in theirs to get these.
     */
    private Intent getPlaylistBroadcastIntent(String actionName) 
    {
        Intent intent = new Intent();

        intent.setAction(actionName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * The status extra tells receivers which step ended badly, for example ERROR_SAVING versus
     * CANCELLED_LOADING; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) 
    {
        Intent intent = getPlaylistBroadcastIntent(ACTION_BROADCAST_PLAYLIST_ERROR);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) 
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) 
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * error stays true unless save completes, so a null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING followed by an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) 
        {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it; the SAVING status set just above stops
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) 
            {
               return;
            }

            try 
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                error = false;

                Intent intent = getPlaylistBroadcastIntent(ACTION_BROADCAST_PLAYLIST_SAVED);

                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            }
            catch (IOException e) 
            {
                e.printStackTrace(); 
            }
        }

        if (error) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on not-found, I/O error, cancellation, failure or staleness; for the last three
     * kinds the status set here (or LOADING, when cancelled or failed) tells callers which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
        Playlist playlist = null;
        boolean cancelledOrFailed = false;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) 
        {
            try 
            {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                cancelledOrFailed = (loader.isCancelled() || loader.hasFailed());

                if (!cancelledOrFailed) 
                {
                    long ageMillis = currentTime - loader.timestamp;

                    // A maxAgeMillis of 0 or less disables the check. With 86400000 and a
                    // timestamp 90000000 ms old, age exceeds the limit and the result is STALE
                    // with null returned; a timestamp in the future gives a negative age and is
                    // also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) 
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else 
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) 
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    } 

    public Audio575170_PlaylistManager() 
    {
        super("Audio575170_" + PLAYLIST_MANAGER);
    }

    /**
     * Sets max age 0, so a playlist loaded this way is never rejected as stale.
     */
    static Intent createLoadIntent(Context c, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio575170_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Runs on the worker thread, one intent at a time in order of arrival, so a load, expand and
     * save queued together run one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent == null) 
        {
            return;
        }

        final String action = intent.getAction();
        String filename = null;

        if (ACTION_LOAD_PLAYLIST.equals(action)) 
        {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);

            if (filename == null || "".equals(filename)) 
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else 
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading returns: the cancelled flag, the loader marked cancelled,
                // or an expander from an earlier expansion in this instance that was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else 
                {
                    // Not cancelled but null: the status extra carries STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader reported failure.
                    if (playlist == null) 
                    {
                        Intent broadcastIntent = getPlaylistBroadcastIntent(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else 
                    {
                        Intent broadcastIntent = getPlaylistBroadcastIntent(ACTION_BROADCAST_PLAYLIST_LOADED);

                        Audio575170_PlaylistManager.setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } 
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
        {
            // Builds a new playlist with the current playlist's id, name and metadata and tracks
            // from four string-array resources given by id in the intent.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist basePlaylist = Audio575170_PlaylistManager.getCurrentPlaylist();
            Playlist expandedPlaylist = null;

            if (basePlaylist != null) 
            {
                final String basePlaylistId = basePlaylist.id;

                // Callers must supply all four ids: a missing one defaults to 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
                final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // !"".equals(null) is true, so a null filename with the flag set still passes here
                // and the later savePlaylist call ends in ERROR_SAVING.
                boolean saveAfterExpanding = 
                        (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before building, so a cancel that arrived while an earlier job ran skips
                // the resource reads entirely.
                if (cancelled) 
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null) 
                {
                    final Resources resources = getResources();

                    if (resources != null) 
                    {
                        expander = new Playlist.PlaylistBuilder(
                                basePlaylist.id, basePlaylist.name);

                        if (expander != null) 
                        {
                            String[] filePaths = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                            expander.description = basePlaylist.description;
                            expander.author      = basePlaylist.author;
                            expander.imageUrl    = basePlaylist.imageUrl;
                            expander.version     = basePlaylist.version;

                            expandedPlaylist = expander
                                    .addTracks(filePaths, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after build, since cancel may have reached the builder while tracks were
                // added.
                if (expander != null && expander.isCancelled()) 
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                else if (expandedPlaylist != null) 
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before the current playlist is replaced and before
                    // the expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = getPlaylistBroadcastIntent(ACTION_BROADCAST_PLAYLIST_EXPANDED);

                    Audio575170_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);

                    // Saving after the expanded broadcast means receivers hear of the expansion
                    // first; the save then moves status to SAVING and on to SAVED or ERROR_SAVING,
                    // each with its own broadcast.
                    if (saveAfterExpanding) 
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else 
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } 
        else if (ACTION_SAVE_PLAYLIST.equals(action)) 
        {
            // Saves whatever is current; with nothing loaded or expanded yet, savePlaylist gets
            // null and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    Audio575170_PlaylistManager.getCurrentPlaylist(), 
                    intent.getStringExtra(EXTRA_FILENAME));
        } 
        else if (ACTION_CANCEL.equals(action)) 
        {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader or expander while a job is still running instead of waiting behind it. The CANCEL
     * intent is still passed to super and queued, where onHandleIntent ignores it; stopSelf asks
     * the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) 
            {
                cancelled = true;

                if (loader != null) 
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) 
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
