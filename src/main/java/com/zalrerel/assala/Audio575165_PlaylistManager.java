/*
 * Runs playlist work on the single worker thread of an IntentService: load intents read a saved
 * playlist and check its age, expand intents build a fuller playlist from four string-array
 * resources, and save intents write the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in a private preferences file, so the static query
 * methods can report progress from any ContextWrapper. A loaded or expanded playlist is kept in a
 * static field shared with callers and handed to AudioService, and results go out as local
 * broadcasts. Cancel intents are caught on the main thread before they are queued, so they can
 * stop a loader or builder that is already running.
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

public class Audio575165_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name starts with this prefix, and the preferences file reuses it as
   * its name.
   */
  private final static String ACTION_PREFIX           = "com.zalrerel.assala.Audio575165.PlaylistManager";
  /**
   * Extra keys use this shorter prefix, so they do not start with the value of getActionPrefix().
   */
  private final static String EXTRA_PREFIX            = "com.zalrerel.assala.PlaylistManager";
  private final static String PREF_FILE_NAME          = ACTION_PREFIX;
  private final static String ACTION_LOAD             = ACTION_PREFIX + ".action.LOAD";
  private final static String ACTION_EXPAND           = ACTION_PREFIX + ".action.EXPAND";
  private final static String ACTION_CANCEL           = ACTION_PREFIX + ".action.CANCEL";
  private final static String ACTION_SAVE             = ACTION_PREFIX + ".action.SAVE";
  /**
   * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
   * registered with the local manager in this process get it.
   */
  private final static String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_ERROR               = ACTION_PREFIX + ".broadcast.ERROR";
  private final static String EXTRA_FILENAME          = EXTRA_PREFIX + ".extra.FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + ".extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  private final static String EXTRA_STATUS            = EXTRA_PREFIX + ".extra.STATUS";

  /**
   * Key under which setStatus stores the enum name; getStatus parses it back with valueOf.
   */
  private final static String STATUS_KEY = "STATUS";

  /**
   * Shared by all instances and callers: set after a successful load or expand, read as the input
   * to expand and save, and replaceable from outside through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
   * onDestroy read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander = null;

  /**
   * Mirrors the value last written by setStatus; broadcasts report it through EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audio575165_PlaylistManager()
  {
    super("Audio575165_PlaylistManager");
  }

  /**
   * Returned with a trailing dot, so it matches the start of each action and broadcast name but
   * not the extra keys.
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX + ".";
  }

  /**
   * These checks read the persisted status rather than the field, so they work from any component
   * without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when the key is absent; otherwise the stored name must be one of the
   * PlaylistStatus constants, as valueOf throws IllegalArgumentException for anything else.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if(prefs != null)
    {
      if(prefs.contains(STATUS_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The explicit max age of 0 turns off the staleness check in loadPlaylist; an intent without
   * this extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio575165_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any intent is handled, because every result path sends a broadcast
    // through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      // Handled here so that a running load or expand can be stopped right away.
      if(ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        // The loader is cancelled by writing its state and the builder through cancel();
        // onHandleIntent checks both again once the work returns.
        if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still handed to super and queued, but onHandleIntent has no branch for
    // ACTION_CANCEL, so it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      String filename;

      if(ACTION_LOAD.equals(action))
      {
        // LOADING is written first; loadPlaylist then replaces it with FRESH, STALE, NOT_FOUND or
        // ERROR_LOADING depending on the outcome.
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the intent carries no max
        // age; a value of 0 disables the check.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if(filename != null && !"".equals(filename))
        {
          Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
          // The expander test also catches a builder left from an earlier expand in this instance
          // that a cancel intent has stopped.
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(loaded != null)
          {
            if(loaded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the shared current playlist before receivers are told,
              // so a receiver calling getCurrentPlaylist on receipt sees it.
              currentPlaylist = loaded;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            // Reached when loadPlaylist returned null without cancellation; the status extra lets
            // receivers tell STALE apart from NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the shared current playlist, so a load or setCurrentPlaylist must
        // come first; without one the intent ends as ERROR_EXPANDING.
        Playlist playlistToExpand = currentPlaylist;
        if(playlistToExpand == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = null;
        Playlist expanded = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        filename = "";
        boolean saveAfterExpanding = false;
        if(playlistToExpand != null)
        {
          playlistId = playlistToExpand.id;
          // Resource IDs default to 0 when absent; expandPlaylist passes each one to
          // getStringArray, which throws Resources.NotFoundException for an ID that names no
          // array.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: a null filename is not equal to "", so the flag is still read, and
          // savePlaylist then rejects the null name as ERROR_SAVING.
          if(!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        if(cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if(resources != null)
          {
            // The builder is stored in the field before building so that a cancel arriving
            // meanwhile can reach it; expandPlaylist also reads it from that field, so this
            // assignment must come first.
            expander = initializeExpander(playlistToExpand);
            if(expander != null) expanded = expandPlaylist(resources, playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
          }
        }
        if(expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else
        {
          if(expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist.
            AudioService.onPlaylistExpanded(expanded);
            if(expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast, and a
              // following save writes this same object.
              currentPlaylist = expanded;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // Saving moves the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
            // with its own broadcast.
            if(saveAfterExpanding) savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  /**
   * Returns the playlist only when loading finished without being cancelled or failing and the
   * stored timestamp is within the age limit; otherwise it returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        // The current time is taken before loading, so the time spent reading the file does not
        // count toward the playlist's age.
        final long nowMilliSecs = System.currentTimeMillis();
        loader.load(this, filename);

        if(!loader.isCancelled() && !loader.hasFailed())
        {
          long loadedAgeMilliSecs = nowMilliSecs - loader.timestamp;
          // Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE; a
          // timestamp in the future gives a negative age, also STALE; a max age of 0 skips both
          // tests.
          if(maxAgeMillisecs > 0 && (loadedAgeMilliSecs < 0 || loadedAgeMilliSecs > maxAgeMillisecs))
          {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch(FileNotFoundException e)
      {
        // A missing file is told apart from other read errors; FileNotFoundException must be
        // caught before IOException, its superclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        playlist = null;
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reports through status and broadcasts rather than a return value: SAVED with the filename on
   * success, and ERROR_SAVING for a null playlist, a null or empty filename, or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success = false;
    if(playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is replaced with one wrapping this playlist, which is why onDestroy
      // leaves the loader alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null)
      {
        try
        {
          loader.save(this, filename);
          success = true;
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    if(success)
    {
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled on destroy, while a pending or running load and any
    // unfinished expansion are.
    if(status != PlaylistStatus.SAVING)
    {
      if(loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(STATUS_KEY, status.name());
        // commit writes synchronously, so the status is on disk before the broadcast that follows,
        // and getStatus called in a receiver sees it.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra carries the value set just before the call, which tells receivers which
    // operation failed or was cancelled.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  private Playlist.PlaylistBuilder initializeExpander(Playlist playlist)
  {
    // The builder starts from the source playlist's id and name; expandPlaylist fills in the other
    // properties and the tracks.
    return new Playlist.PlaylistBuilder(playlist.id, playlist.name);
  }

  private Playlist expandPlaylist(Resources resources, Playlist playlist,  int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
  {
    // All four arrays are read before the builder is touched and are passed together to addTracks.
    String[] files = resources.getStringArray(filesResId);
    String[] titles = resources.getStringArray(titlesResId);
    String[] descriptions = resources.getStringArray(descriptionsResId);
    String[] trackTypes = resources.getStringArray(trackTypesResId);
    Playlist.PlaylistBuilder builder = expander;
    // Carry the source playlist's properties over to the expanded one.
    builder.category = playlist.category;
    builder.author = playlist.author;
    builder.description = playlist.description;
    builder.imageUrl = playlist.imageUrl;
    return builder.addTracks(files, titles, descriptions, trackTypes).build();
  }

}
