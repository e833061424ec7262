/*
 * Loads, expands and saves a playlist on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. Each step writes its PlaylistStatus to a field and to shared
 * preferences, so other components can poll it through the static isLoading, isExpanding, isSaving
 * and readStatus helpers. Results go out as local broadcasts carrying filename, playlist id and
 * status extras. The loaded or expanded playlist is kept in a static field. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the current loader and builder so that the
 * worker reports a cancelled status.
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

public class Audio575161_PlaylistManager extends IntentService {
  /**
   * One day in milliseconds (24 × 60 × 60 × 1000). It is used only when a LOAD intent carries no
   * max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
  
  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getSharedPlaylist and setSharedPlaylist; EXPAND and SAVE read it.
   */
  private static Playlist sharedPlaylist;
  
  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Builder for the current expansion; CANCEL and onDestroy call cancel on it.
   */
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Last status set on this instance, mirrored to preferences by setStatus and sent in the STATUS
   * extra of broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set by CANCEL; LOAD checks it after loading, and EXPAND checks it before building.
   */
  private volatile boolean cancelRequested;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
   * accepted.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.zalrerel.assala.Audio575161.PlaylistManager.action.LOAD", null, context, Audio575161_PlaylistManager.class);
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * True while the persisted status says a load or an expansion is in progress.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) { return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); }
  
  /**
   * Returns true for EXPANDING as well as for SAVING.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Reads the value persisted by setStatus. A missing key gives UNKNOWN, while a stored name that
   * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zalrerel.assala.Audio575161.PlaylistManager", 0);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  /**
   * Prefix shared by the action and broadcast names. Extra keys use a different prefix without
   * Audio575161, so this prefix does not match them.
   */
  public static String getActionPrefix() { return "com.zalrerel.assala.Audio575161.PlaylistManager."; }
  
  /**
   * The name passed to IntentService is used to name its worker thread.
   */
  public Audio575161_PlaylistManager() { super("Audio575161_PlaylistManager"); }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here because onHandleIntent runs requests one at a time, so a queued CANCEL would
    // only be seen after the work it should stop.
    if (intent != null && "com.zalrerel.assala.Audio575161.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelRequested = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    // super still queues the CANCEL intent; its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // A loader is not marked cancelled while status is SAVING, so tearing the service down leaves
    // a save in progress alone.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return; 
    String action = intent.getAction();
    if ("com.zalrerel.assala.Audio575161.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is persisted first, so isLoading reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME");
      // A missing extra falls back to one day; buildLoadIntent sends 0, which disables the age
      // check.
      long maxAgeMillis = intent.getLongExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
      if (filename != null && !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over any result: even a loaded playlist is discarded, and an error is
        // broadcast with CANCELLED_LOADING.
        if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } 
        if (playlist != null) {
          broadcastLoaded(filename, playlist);
        } else {
          // The broadcast status is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
          // or still LOADING when the loader was cancelled or failed without an exception.
          broadcastNotLoaded(filename);
        } 
      } else {
        // Reached for a null or empty filename.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } 
    } else if ("com.zalrerel.assala.Audio575161.PlaylistManager.action.EXPAND".equals(action)) {
      // EXPANDING makes both isLoading and isSaving return true.
      setStatus(PlaylistStatus.EXPANDING);
      // Expands whichever playlist a load, an earlier expansion or setSharedPlaylist stored last.
      Playlist playlist = sharedPlaylist;
      if (playlist != null) {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // The four array resource ids default to 0, so callers must pass real ids for
        // getStringArray to look up.
        int filesResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME");
        // A null filename also passes this test; savePlaylist then reports ERROR_SAVING.
        if (!"".equals(filename) && intent.getBooleanExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
          saveAfterExpanding = true; 
        Playlist expandedPlaylist = null;
        // Checked before building, so a CANCEL received while this intent waited in the queue
        // skips the work.
        if (this.cancelRequested) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Only id, name and these four fields carry over from the source playlist; its
              // existing tracks are not passed to the builder.
              Playlist.PlaylistBuilder builder = this.expander;
              builder.description = playlist.description;
              builder.source = playlist.source;
              builder.category = playlist.category;
              builder.language = playlist.language;
              expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        // A cancel during addTracks or build is caught here and reported with the playlist id
        // captured before expansion.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          // Status is set first, then AudioService is notified, then the broadcast replaces
          // sharedPlaylist with the expanded one before the optional save.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastExpanded(expandedPlaylist);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
            return;
          } 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } 
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } 
    } else if ("com.zalrerel.assala.Audio575161.PlaylistManager.action.SAVE".equals(action)) {
      // Saves sharedPlaylist as it stands. If nothing has been loaded or expanded, it is null and
      // savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = sharedPlaylist;
      String filename = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    } else if ("com.zalrerel.assala.Audio575161.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    } 
  }
  
  /**
   * Returns the playlist only when the file loads and is fresh enough. Every other path returns
   * null with the reason left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return playlist; 
    try {
      // Holds the current time first and becomes the file's age after the load. Example: with max
      // age 86400000 and a timestamp 90000000 ms ago, the age 90000000 exceeds the max and gives
      // STALE.
      long age = System.currentTimeMillis();
      this.loader.load(this, filename);
      if (this.loader.isCancelled() || this.loader.hasFailed())
        return null; 
      age -= this.loader.timestamp;
      // A negative age, meaning a timestamp later than now, is also treated as stale.
      if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      } 
      playlist = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told before onHandleIntent sends the LOADED broadcast.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException fileNotFoundException) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
    return playlist;
  }
  
  /**
   * Replaces the loader field with one that wraps the playlist, so a later CANCEL marks this
   * save's loader.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
    // Set again because EXPAND calls this method directly after setting EXPANDED.
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return; 
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } 
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.zalrerel.assala.Audio575161.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction("com.zalrerel.assala.Audio575161.PlaylistManager.broadcast.PLAYLIST_LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    // Stored before sending, so receivers that call getSharedPlaylist get this playlist;
    // LocalBroadcastManager delivers later on the main thread.
    sharedPlaylist = playlist;
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.zalrerel.assala.Audio575161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    // Receivers can use the status name to tell NOT_FOUND, STALE and other failures apart.
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS", this.status.name());
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction("com.zalrerel.assala.Audio575161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    intent.addCategory("android.intent.category.DEFAULT");
    // A null playlist still sends the broadcast, with no id and sharedPlaylist left unchanged.
    if (playlist != null) {
      sharedPlaylist = playlist;
      intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    } 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.zalrerel.assala.Audio575161.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS", this.status.name());
    // Filename and id are added only when they are non-null, so receivers must handle either one
    // being absent.
    if (filename != null)
      intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist() { return sharedPlaylist; }
  
  static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
  
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    // Mode 0 is MODE_PRIVATE. commit writes synchronously, so readStatus in another component sees
    // the new value as soon as this returns.
    SharedPreferences sharedPreferences = getSharedPreferences("com.zalrerel.assala.Audio575161.PlaylistManager", 0);
    if (sharedPreferences == null)
      return; 
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor != null) {
      editor.putString("STATUS", playlistStatus.name());
      editor.commit();
    } 
  }
}
