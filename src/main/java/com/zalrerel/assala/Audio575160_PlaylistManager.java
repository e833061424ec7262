/*
 * IntentService that loads, expands and saves playlists one request at a time and reports results
 * through local broadcasts. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so the static helpers can report progress to other components. LOAD reads a
 * file into the static currentPlaylist, EXPAND rebuilds currentPlaylist from string-array
 * resources and can then save it, and SAVE writes currentPlaylist to a file. CANCEL is handled in
 * onStartCommand, ahead of the queue.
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

public class Audio575160_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every caller in the process. It is set by successful LOAD and EXPAND runs and by
   * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * CANCEL sets this on the main thread and the worker thread reads it, hence volatile. The same
   * holds for loader and expander, which onStartCommand and onDestroy cancel from outside the
   * worker.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio575160_PlaylistManager()
  {
    super("Audio575160_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness check. When the extra
   * is absent, onHandleIntent uses 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.zalrerel.assala.Audio575160.PlaylistManager.action.LOAD", null, context, Audio575160_PlaylistManager.class);
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist or null. A cancelled or failed load returns null and leaves the
   * status as the caller set it. A missing file gives NOT_FOUND, and other I/O errors give
   * ERROR_LOADING. On success it sets FRESH and notifies AudioService before returning.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          return playlist;
        }
        // A positive maxAge rejects files older than that (or dated in the future)
        long age = now - this.loader.timestamp;
        // For example, maxAge 86400000 with a file stamped two days earlier gives an age of
        // 172800000, so the status becomes STALE and the result is null.
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  public static String getPrefix()
  {
    return "com.zalrerel.assala.Audio575160.PlaylistManager.";
  }
  
  /**
   * Reads the status that setStatus stored, or UNKNOWN if none was stored. valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zalrerel.assala.Audio575160.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename. Otherwise, or if save throws IOException,
   * the status ends as ERROR_SAVING and an error broadcast carries the filename. On success it
   * sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so a getStatus call made after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.zalrerel.assala.Audio575160.PlaylistManager", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status name, so receivers can tell which step failed.
   * Filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String id)
  {
    Intent intent = new Intent();
    intent.setAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running load is cancelled unless the status is SAVING, which leaves a save in
    // progress to finish. A pending or running expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the IntentService worker thread for each queued intent in turn. A null intent or an
   * unknown action does nothing, and CANCEL does nothing here because onStartCommand already acted
   * on it.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
	  if (intent != null) {
      String action = intent.getAction();
      Intent resultIntent;
      if ("com.zalrerel.assala.Audio575160.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        // A cancel that arrived during the load overrides its result, even when a playlist was
        // read, and the status becomes CANCELLED_LOADING.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            resultIntent = new Intent();
            resultIntent.setAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            resultIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            resultIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
            resultIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(resultIntent);
          }
          return;
        }
        resultIntent = new Intent();
        resultIntent.setAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS", this.status.name());
        resultIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(resultIntent);
        return;
      }
      if ("com.zalrerel.assala.Audio575160.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must
        // come first. Without one, the status becomes ERROR_EXPANDING.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String id = sourcePlaylist.id;
        // Each resource id defaults to 0 when its extra is missing, and getStringArray then throws
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME");
        boolean savePlaylist = false;
        // A null filename also passes the emptiness test. With the flag set, savePlaylist then
        // runs and ends in ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          savePlaylist = true;
        }
        Playlist playlist = null;
        Resources resources;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if ((resources = getResources()) != null)
        {
          // The builder keeps the source id and name, copies description, author, image URL and
          // category, and then adds tracks from the four string arrays.
          this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = sourcePlaylist.description;
            this.expander.author = sourcePlaylist.author;
            this.expander.imageUrl = sourcePlaylist.imageUrl;
            this.expander.category = sourcePlaylist.category;
            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        // A cancel during building discards the built playlist and reports CANCELLED_EXPANDING
        // with the source id.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (playlist != null)
        {
          // AudioService is told before currentPlaylist is replaced and PLAYLIST_EXPANDED is sent.
          // The optional save follows and writes the expanded playlist under the request's
          // filename.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null)
          {
            resultIntent = new Intent();
            resultIntent.setAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            resultIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            resultIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            this.broadcastManager.sendBroadcast(resultIntent);
          }
          if (savePlaylist) {
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
        return;
      }
      if ("com.zalrerel.assala.Audio575160.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves currentPlaylist as it is now. savePlaylist sets SAVING again and reports an error
        // if currentPlaylist is null.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.zalrerel.assala.Audio575160.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL can stop the load or
   * expansion in progress instead of waiting behind it. The intent is still passed to super and
   * later reaches onHandleIntent, where CANCEL does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.zalrerel.assala.Audio575160.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
