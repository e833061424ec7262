/*
 * Runs an audio playlist screen. It builds or requests a playlist, binds to the audio playback
 * service and the audio cache service, and mirrors their state in a track list, a seek bar, play
 * and pause buttons and shuffle and repeat indicators. A playlist is either built in onCreate from
 * the track resource arrays or obtained from a playlist manager service that loads, expands and
 * saves it and reports back through local broadcasts. Playback changes arrive as local broadcasts,
 * while user actions go to the audio service as start-service intents after this screen's list has
 * been handed to it. A background CacheUpdateTask reconciles each row's cache record with stored
 * files and with the service's current track. Row context menus set sounds after the needed
 * permissions, manage cached downloads and open a track info dialog filled by stream-status or
 * tag-reading tasks.
 */
package com.zalrerel.assala;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as the click listener for its own transport and indicator buttons, and that
 * is given to PlaylistAdapter as both its row-click listener and its context-menu listener. Rows
 * therefore report taps and menu requests straight back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio575169 extends AndromoActivity
                        implements View.OnClickListener,
                                   PlaylistAdapter.ItemClickListener,
                                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so broadcasts are handled only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Vertical layout created in onCreate. refreshList scrolls it to the saved row and
     * saveListPosition reads the first fully visible row back from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The layout must supply this view: onCreate, the playback receiver, playTrack,
     * refreshPlaybackUi and onServiceConnected all dereference it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Found lazily. updatePlayPauseButtons shows exactly one of play and pause; pause is shown
     * only while the service plays this screen's playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached title view. playTrack and onStop set it to null so the next setTrackTitle looks it up
     * again, and refreshPlaybackUi treats null as a reason to rewrite the title from the service.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText. stopBlink and the blink timer only act on it once it
     * has been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reassigned on every refreshPlaybackUi call and cleared in onStop. Its maximum is the track
     * duration and its progress the position, both in the units the service reports and
     * TimeFormatter formats.
     */
    private SeekBar seekBar;
    /**
     * The list shown on screen. It is replaced by playlist manager broadcasts, by the list built
     * in onCreate, or by the service's own object when both are the same playlist. CacheUpdateTask
     * also reads it from a background thread.
     */
    private Playlist currentPlaylist;
    /**
     * Refresh menu item whose expanded action view shows expansion progress. It is null before the
     * options menu exists and when needRefresh is false; startRefreshProgress then only sets
     * progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
     * refresh item, and it survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays need expanding by the playlist manager. In that case the
     * list is loaded from the playlist file, saved on stop and refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a progress request made before refreshItem existed. onCreateOptionsMenu replays it
     * once the item is found.
     */
    private boolean progressPending;
    /**
     * Last text written to the title. Comparing it with R.string.no_track tells whether a real
     * title is showing; it is saved in the instance state and restored in onCreate.
     */
    private String statusText;
    
    /**
     * Shared by all instances. isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean retainingConfig;

    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1. It feeds the
     * fallback share text.
     */
    int appTitleId = -1;
        
    private static boolean enabled = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls it, so it
     * is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound request code, one of the STORAGE_PERMISSION_SET_SOUND_* values, paired with the row
     * index in pendingIndex while a permission decision is outstanding. Both go back to -1 once
     * the request is carried out, refused or cancelled.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;

    /**
     * Single Toast reused by showToast. A quick second toggle replaces the text of the toast
     * already showing instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and texts. applyThemeColor sets it and derives inactiveColor from
     * it.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColor starts it
     * equal to activeColor and lowers it through ThemeUtils.getInactiveColor when a toolbar theme
     * exists.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Background colour from onToolbarSwatchReady, which also paints the music controls bar with
     * it.
     */
    private int toolbarColor;
        
    /**
     * True from the moment showTrackInfo opens the info dialog until that dialog is dismissed with
     * OK or cancelled. It is saved across recreation so that onPrepareDialog refills a reopened
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose status fetch failed. A repeat request for it skips the fetch.
     */
    volatile String lastHtml;
    /**
     * Item whose info is being fetched. It is set when the progress dialog is requested and
     * cleared when a result arrives or the fetch is cancelled. It is saved as a Parcelable, so a
     * recreation during a fetch starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Texts for the sections of the info dialog, filled by showTrackInfo and read by
     * onPrepareDialog. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds whichever of the stream, asset or remote fetch tasks is running, so that cancelling
     * the progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Description scroll offset, restored after layout in onPrepareDialog. showTrackInfo resets it
     * to 0 for every new result.
     */
    int trackInfoScrollY;

    /**
     * True only for a non-null URL that differs from lastHtml. Example: after a failed status
     * fetch for stream X, isNewHtml(X) is false and isNewHtml(Y) is true, while a null URL is
     * never new.
     */
    private boolean isNewHtml (String url)
    {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Mirrors playback broadcasts into the controls. Every broadcast is dropped unless the service
     * holds this screen's playlist, so playback started from another screen never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;
            if (Audio575169.BC_STATE_CHANGED.equals(action))
            {
                String state = intent.getStringExtra(Audio575169.EXTRA_STATE);
                intent.getIntExtra(Audio575169.EXTRA_PLAYER_TYPE,0);
                // Enum.valueOf throws on a null or unknown name, so the sender must always include
                // a valid PlayerState name in this extra.
                switch (AudioService.PlayerState.valueOf(state))
                {
                // A new track is loading: show its title and the pause button, end any blink and
                // reset the position to 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // refreshPlaybackUi sets the duration and position and starts the one-second
                // progress updater while the service plays.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // While paused the current time blinks; stopBlink in the other states ends the
                // blink and leaves the time visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                // onStop clears seekBar, so it is looked up again here. The title is blanked only
                // when it shows something other than the no-track text.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                default:
                    break;
                }

                // After any state change the rows are redrawn and a new cache pass runs, because
                // the cache records carry each track's playing, paused or stopped state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                startCacheUpdate();
            }
            else if (Audio575169.BC_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // Position updates move the bar and the time text; they are ignored while
                    // seekBar is null, as after onStop.
                    int position = intent.getIntExtra(Audio575169.EXTRA_SEEK_POSITION,0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (Audio575169.BC_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // when the service is stopped and a real title is already shown, so a title
                // broadcast arriving after the stop does not bring the stopped track back.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else
                {// if the player has been stopped then ignore the title
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if (Audio575169.BC_TRACK_CHANGED.equals(action))
            {
            }
            else if (Audio575169.BC_ERROR.equals(action))
            {
                // Only a non-null message replaces the title; the control state is left as it was.
                String error = intent.getStringExtra(Audio575169.EXTRA_ERROR_MESSAGE);
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
                
            if (!BC_RINGTONE_SET.equals(action))
            {
                BC_RINGTONE_ERROR.equals(action);
            }
        }
    }
        
    /**
     * Installs the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored shuffle and repeat modes, NOT_LOADED falls back to expanding from
     * the resource arrays, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean reloadServicePlaylist;

            if (BC_PLAYLIST_LOADED.equals(action))
            {
                // Decided before currentPlaylist is replaced: the service receives the new list
                // below only if it has no list or holds the old version of this one, so a service
                // playing another screen's playlist keeps it.
                reloadServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager passes the result through getCurrentPlaylist rather than the
                // broadcast extras; null leaves the screen unchanged.
                Playlist playlist = Audio575169_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    // The modes stored in preferences override the ones read with the list, so the
                    // list agrees with the indicators.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and player state over into the new
                    // list before the list view shows it.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back through the manager; savePlaylistFile publishes
                    // currentPlaylist to the manager before starting it.
                    savePlaylistFile();
                    if (reloadServicePlaylist)
                    {
                        // Every place in this class that hands the service a playlist also sets
                        // startIndex to 0 right after. Keep the two statements together.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the seek bar, times and title now that the service may hold the new
                    // list.
                    refreshPlaybackUi();

                    // refreshPlaybackUi does not start the blink, so a paused service starts it
                    // here.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if (BC_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the track resource
                // arrays through the manager.
                expandPlaylist();
            }
            else if (BC_PLAYLIST_EXPANDED.equals(action))
            {
                // Same test as for a load, also taken before currentPlaylist changes.
                reloadServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio575169_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloadServicePlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh progress whether or not a playlist arrived.
                stopRefreshProgress();
            }
            else if (BC_PLAYLIST_SAVED.equals(action))
            {
            }
            else if (BC_PLAYLIST_ERROR.equals(action))
            {
                // The extra holds a PlaylistStatus name. Only an expansion error changes the
                // screen, by ending the refresh progress; load and save errors are ignored.
                String name = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (name != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
        
    /**
     * Background pass over currentPlaylist that brings the cache service's records in line with
     * the stored files and with playback, and then redraws the list on the main thread if any
     * record changed. It reads the activity's fields directly, so startCacheUpdate sets activity
     * before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
    {
        /** the activity that created this task. this field should not be null */
        Audio575169 activity;
                
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground (Object... params)
        {
            // Collects whether any record was rewritten; it is returned boxed for onPostExecute.
            boolean changed = false;
            Playlist playlist = activity.currentPlaylist;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (playlist != null && activity.audioCacheService != null)
            {
                int n;
                // Read once per pass. When keepCached is false, every downloaded record counts as
                // missing and is reset below.
                boolean keepCached = CacheSettings.keepFilesOnStorage();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean currentService;

                // With the audio service bound the pass also reconciles playing states; otherwise
                // the else branch checks only whether the stored files still exist.
                if (activity.audioService != null)
                {
                    // True only when the service holds this same playlist; current-item matching
                    // below depends on it.
                    currentService = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another playlist, so
                    // isSameItem never matches any row of this playlist.
                    final AudioItem currentItem = currentService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    n = playlist.size();
                    // The loop stops early once cancelled, as when a newer pass replaces this one
                    // or onStop cancels it.
                    for (int i=0; i < n && !isCancelled(); i++)
                    {
                        boolean exists;
                        AudioItem item = playlist.getItem(i);

                        if (item == null) continue;

                        String url = item.uri;
                        boolean currentItemService = item.isSameItem(currentItem);

                        // Only items that already have a cache record get their file, queue and
                        // playing states checked.
                        if (activity.audioCacheService.hasItem(url))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            
                            // A record flagged downloaded whose file is gone, or whose path is
                            // empty, is unflagged. Example: keepCached true, path set, file
                            // deleted: exists is false, so setDownloaded(url,false) runs and the
                            // row counts as changed.
                            if (cacheItem.downloaded)
                            {// the cached file may have been removed
                                exists = keepCached && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (!exists)
                                {
                                    activity.audioCacheService.setDownloaded(url,false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {// the cached file may have been removed
                                exists = keepCached && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (exists) activity.audioCacheService.setDownloaded(url,true);
                                else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With automatic downloading on, a queued record starts its download,
                            // but only for downloadable items that are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri);
                            }

                            // if the item is playing or streaming but is not the service's current item then it has stopped
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(currentService && currentItemService))
                            {
                                // Example: the service moved from track 2 to track 3; track 2's
                                // record still says PLAYING, and since it is no longer the current
                                // item it becomes STOPPED.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (currentService && currentItemService)
                        {// if the item is the current item in the service then we must ensure the cache service represents the correct state
                            // A playing service marks its current item STREAMING or PLAYING
                            // depending on how it plays, and a paused one marks it PAUSED. Both
                            // set changed even if the record already held that value, so a playing
                            // track redraws the list on every pass.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only the stored-file checks run, and playing states are
                    // left untouched.
                    currentService = false;
                    n = playlist.size();
                    for (int i=0; i < n && !isCancelled(); i++)
                    {
                        boolean exists;
                        final AudioItem item = playlist.getItem(i);

                        if (item == null) continue;

                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            
                            if (cacheItem.downloaded)
                            {// the cached file may have been removed
                                exists = keepCached && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (!exists)
                                {
                                    activity.audioCacheService.setDownloaded(url,false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {// the cached file may have been removed
                                exists = keepCached && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (exists) activity.audioCacheService.setDownloaded(url, true);
                                else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean)result;

            if (isCancelled()) return;

            // Only a pass that changed a record redraws the whole list, here on the main thread.
            if (changed && activity.recyclerView != null)
            {
                final RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for one item: the title, followed by whichever of artist, album and
     * year exist in parentheses, then the URI when the item has a shareable URL, all wrapped by
     * R.string.listening_to. Example: title "Song", artist "Ann", album "Live" gives "Song (Ann,
     * Live)". Without a title the URI alone is used, and a null item gives an empty argument.
     */
    private String getNowPlayingText (AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    // Parts are joined with ", " in the order artist, album, year. Example: with
                    // album "Live" and no artist or year the result is "Song (Live)".
                    if (hasArtist)
                    {
                        details = details + item.artist;
                        if (hasAlbum) details = details + ", " + item.album;
                        if (hasYear) details = details + ", " + item.year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear) details = details + item.year;
                    }
                    else
                    {
                        details = details + item.album;
                        if (hasYear) details = details + ", " + item.year;
                    }
                    title = details + ")";
                }
                // The URI follows after a space, and only for items whose URL can be shared.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Clears the task fields on the calling thread. The dialog work is posted to the UI handler.
     * A stream brings its status, a file its tags (null for a stream).
     */
    private void showTrackInfo (final AudioItem item, final StreamStatus trackInfo, final TrackInfo tags)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Closes the progress dialog first. removeDialog also drops it from the managed
                // dialogs, so the next request builds a new one.
                removeDialog(DLG_TRACK_INFO_PROGRESS);
                // StreamStatus.empty() is compared by identity and means no status, as null does.
                if (trackInfo != null && trackInfo != StreamStatus.empty())
                {
                    // Stream result: the item title, then a blank line and the current song when
                    // the status has one. The status block lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    String cr = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + cr + cr + trackInfo.getSongTitle();
                    else trackInfoTitle = item.title;
                    String status = (trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    trackInfoShoutcast = status+cr+
                                         getString(R.string.metadata_current_listeners,trackInfo.currentListeners,trackInfo.uniqueListeners)+cr+
                                         getString(R.string.metadata_peak_listeners,trackInfo.peakListeners)+cr+
                                         getString(R.string.metadata_max_listeners,trackInfo.maxListeners)+cr+
                                         getString(R.string.metadata_bitrate,trackInfo.bitrate);
                }
                else
                {
                    // File result: a non-empty tag title wins over the item title, and the status
                    // block stays empty.
                    trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year come from a file's tags. A stream has none, so those
                // dialog sections stay hidden.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = item.description;
                // Each result starts the description at the top. showDialog calls onPrepareDialog,
                // which fills the view from these fields.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DLG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /** Makes the service use the given playlist, keeping the service's current track where possible */
    private void syncServicePlaylist (Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Compares with currentPlaylist, so callers set currentPlaylist to the same list
                // first. When the orders differ, a different playlist leaves the service
                // untouched, while the same playlist in a new order gets its current index
                // reconciled below.
                if (!servicePlaylist.hasSameOrder(currentPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist)) return;
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by URI. Example: the service's index 4 holds another
                    // item while the playing one sits at row 7 of the new list, so row 7 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOf(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one out of range, leaves the new list's current index as
                    // it was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new list takes the service's player state, whether or not the orders
                // matched.
                playlist.playerState = audioService.getPlayerState();
            }
            // Reached when the service has no list or the check above allowed it; the service then
            // plays from the new object.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever its
     * player state. The controls and receivers gate their updates on it.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * SHUFFLE tints the button active. SEQUENTIAL and any other mode reset the icon and tint it
     * inactive.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, redraws the indicator, stores the
     * mode under PLAYLIST_MODE and shows message if it is non-empty.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders this list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when a local list exists and hasSameOrder
            // reports a different order; with no local list it is never shuffled here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(currentPlaylist != null ? servicePlaylist.hasSameOrder(currentPlaylist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE,shuffleMode.name());
                // commit stores the mode before returning; getShuffleMode reads it back from these
                // preferences.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active. The tint applied after the switch replaces the filter set inside the
     * ALL_TRACKS case.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttributeColor(this,R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to this list's field, then is stored
     * under REPEAT_MODE with the same commit as shuffle.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE,repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons use clickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; in every other
     * case play shows.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Blink phase flipped on each blink tick, making the current time alternately visible and
     * invisible.
     */
    private boolean blinkOn = false;

    private void setCurrentTimeText (String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTimeText (String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Names a RingtoneManager type for messages. Any other type throws IllegalArgumentException,
     * so callers pass only the three constants.
     */
    private String getSoundTypeName (int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
        default: throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    /**
     * statusText changes even when the view is missing, so later comparisons with the no-track
     * text still see the intended title.
     */
    private void setTrackTitle (String title)
    {
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Acts only once currentTimeView has been looked up. It stops the timer and leaves the time
     * visible, whichever blink phase it was in.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 (M) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis with it.
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylistFile (long maxAgeMillis)
    {
        Intent intent = new Intent("com.zalrerel.assala.Audio575169.PlaylistManager.action.LOAD",null,this,Audio575169_PlaylistManager.class);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME",FILENAME);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through setCurrentPlaylist rather than the intent, which carries only
     * the file name, so it is published before the service starts.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.zalrerel.assala.Audio575169.PlaylistManager.action.SAVE",null,this,Audio575169_PlaylistManager.class);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME",FILENAME);
        Audio575169_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. When the service holds
     * this playlist it reads the duration and position, installs the drag listener and starts the
     * one-second updater while playing; otherwise it disables the bar, zeroes both times and shows
     * the no-track title.
     */
    private void refreshPlaybackUi()
    {
        // Looked up afresh on every call, since onStop clears seekBar.
        seekBar =(SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title is set or it
                    // still says no track, so a title written by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the bar and the time fall back to
                    // zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the progress updater, which posts itself again every 1000 ms for as
                    // long as the service plays.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only when the service holds this
                        // playlist; setProgress calls from updates arrive with fromUser false and
                        // do nothing here.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The rows are redrawn for the state with no playlist playing.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            }
        }
    }
        
    /**
     * Attaches or updates the adapter with currentPlaylist, scrolls to the row saved by
     * saveListPosition, and then handles a pending auto-play once both the list and the service
     * exist.
     */
    private void refreshList()
    {
        // Without a list view nothing is shown and no auto-play is started.
        if (recyclerView == null) return;
        else if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this,this,this,currentPlaylist, R.layout.audio_list_row_audio575169));
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(currentPlaylist);
        }
        // get the saved place
        final SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
        if (saved != null)
        {
            // Defaults to row 0 when no position was saved.
            int stopIndex = 0;
            stopIndex = saved.getInt(PREF_STOP_INDEX,stopIndex);
            if (layoutManager != null) layoutManager.scrollToPosition(stopIndex);
        }
        
        if (currentPlaylist != null && audioService != null)
        {
            // A requested track starts only if the service is stopped, or paused on another
            // playlist; a service paused on this list stays paused. Either way the request is used
            // up.
            if (autoPlayTrack >= 0)
            {
                boolean compatible = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !compatible))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean compatible = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !compatible))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in a named preferences file, separate from the activity's own preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zalrerel.assala.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF when none is stored. Enum.valueOf throws on an
     * unknown stored name, and the fallbacks to the list and the service apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        else repeatMode = null;
        if (repeatMode == null)
        {
            if (currentPlaylist != null) return currentPlaylist.repeatMode;
            if (audioService != null) return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        else shuffleMode = null;
        if (shuffleMode == null)
        {
            if (currentPlaylist != null) return currentPlaylist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, with the list's player state and current index when a list exists. refreshList
     * scrolls back to that row.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            final SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
            if (saved != null)
            {
                final SharedPreferences.Editor editor = saved.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_STOP_INDEX, position);
                    if (currentPlaylist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes a playlist built with path, modes and owner, with no tracks added here, to the
     * manager, then asks the manager to fill it from the four track resource arrays. The reply
     * arrives as an EXPANDED or ERROR broadcast, and the refresh progress runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalrerel.assala.Audio575169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio575169_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        builder.path = STORAGE_KEY;
        builder.expandMode = expandMode;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = getClass().getName();
        Audio575169_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID",R.array.Audio575169_track_files);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio575169_track_titles);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio575169_track_descriptions);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio575169_track_types);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME",FILENAME);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        startService(intent);

        startRefreshProgress();
    }
        
    /**
     * Always yields "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Used when system settings cannot be written. It remembers the request and asks the user; OK
     * opens this package's write-settings screen with request code SETTINGS_PERMISSION_SET_SOUND,
     * and onActivityResult resumes from pendingRequest and pendingIndex. Cancel or a negative
     * answer drops the request.
     */
    private void setSoundWithSettingsPermission (int type, int index)
    {
        pendingRequest = type;
        pendingIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick (DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrerel.assala"));
                        startActivityForResult(intent,SETTINGS_PERMISSION_SET_SOUND);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Second permission step, for writing external storage. If it is already granted the sound is
     * set at once; otherwise it is requested with type as the request code, after an explanation
     * dialog when the platform advises one, and onRequestPermissionsResult completes the request.
     */
    private void setSoundWithPermission (final int type, final int index)
    {
        pendingRequest = type;
        pendingIndex = index;

        // request permission to write files if it has not already been granted
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {// explain to the user the need to write files
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick (DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest still equals type here, so the request code picks
                                // the sound type in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio575169.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequest = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else
            {// no explanation, request a permission
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Each of the three STORAGE_PERMISSION_SET_SOUND_* codes maps to its RingtoneManager
            // type; any other code does nothing.
            switch (type)
            {
            case STORAGE_PERMISSION_SET_SOUND_NOTIFICATION:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_PERMISSION_SET_SOUND_RINGTONE:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_PERMISSION_SET_SOUND_ALARM:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // The request is complete, so both pending values are cleared.
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks that external storage is mounted, that the index gives an item, that the item is not
     * a live stream and, for ringtones, that the device has a phone; each failure shows its own
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSound (int index, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)),Toast.LENGTH_LONG).show();
        else
        {
            final Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM",item);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE",type);
                        startService(intent);
                    }
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks index as current, hands this list to the service and starts its play action with that
     * index. The item comes from the adapter, so nothing is started for an index the adapter
     * cannot supply or while audioService is still null.
     */
    private void playTrack (int index)
    {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            // Resuming is switched off before every start from this screen.
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Cleared so that the next title update looks the view up again.
            titleView = null;
            // When not yet bound it binds with the same intent, and onServiceConnected then
            // refreshes the controls; when bound it refreshes at once.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }
    
    /** The definition of the audio service connection that we use to wait for the audio service to connect and recreate our ui*/
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are redrawn as soon as the service is known, and a paused service
            // starts the time blink.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                if (blinkTimer != null) blinkTimer.start();
            // With a list on both sides, the screen adopts the service's object when it is the
            // same playlist, so the highlighted row follows playback. A service with no list or an
            // empty one receives this list instead, and a different non-empty list on the service
            // is left alone.
            if (currentPlaylist != null && audioService != null)
            {// ensure current track index matches playing service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {// ensure current track compatible with playing service
                    if (currentPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                // A track named by the launching intent plays now that the service exists, without
                // the player-state test refreshList applies, and the request is used up.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True from onServiceConnected until a disconnect or onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart does not bind again before the connection arrives;
     * onStop clears it after unbinding.
     */
    private boolean serviceBindPending = false;
    /**
     * Switches for the context and options menu entries; no shown code changes them from true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Expanding the refresh item's action view shows the progress. Before the item exists the
     * request is deferred through progressPending.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else progressPending = true;
    }

    /**
     * Collapses the progress view if the item exists and clears any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /** A task to update the cache state of the items in the playlist and notify a refresh if any cached state has been reverted */
    private CacheUpdateTask cacheUpdateTask;

    /** Audio cache service provides access to audio cache functions */
    private AudioCacheService audioCacheService;

    /** The audio cache client */
    private AudioCacheClient audioCacheClient;

    /** The definition of the audio cache service connection that we use to wait for the audio cache service to connect */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // switchFile receives the shared CACHE_FILENAME, then mergeCache this screen's
            // PLAYLIST_CACHE_FILENAME, before the first reconciliation pass starts.
            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.mergeCache(PLAYLIST_CACHE_FILENAME);
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            cacheBound = false;
            audioCacheClient = null;
        }
    };
    /**
     * True while the cache service connection is up.
     */
    private boolean cacheBound;

    /** The track to play automatically once the playlist is ready, or -1 */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    // timer for blinking pause current time
    private BlinkTimer blinkTimer = new BlinkTimer(
        new java.lang.Runnable()
        {
            public void run()
            {
                // Each tick flips the current time's visibility, so the time blinks while playback
                // is paused.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

    /** The handler that we use to post track info updates */
    private final android.os.Handler handler = new android.os.Handler();

    /** An updater that we use to update the progress bar */
    private java.lang.Runnable
    progressUpdater = new java.lang.Runnable()
    {
        // Reads the position from the service; -1 shows 0:00. The runnable posts itself again
        // every second while the service plays, so a pause or stop ends the loop after one more
        // tick.
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // detect display rotation
    private int displayRotation = -1;

    /**
     * A colour of -1 means none was given: the primary text colour of the toolbar theme is used
     * when one exists, otherwise activeColor keeps its previous value. inactiveColor is then
     * derived from it, the transport buttons, title and times are tinted active, and shuffle and
     * repeat start inactive.
     */
    private void applyThemeColor (int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else activeColor = color;
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }

    /**
     * Supplies audio_main, which must contain the music_controls stub and the recycler list that
     * onCreate uses.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Candidate parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
        
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio575169_activity_title);
    }

    /**
     * Row tap: negative indices are ignored, and any other index plays that row.
     */
    @Override
    public final void onItemClick (int index)
    {
        if (index < 0) return;

        playTrack(index);
            
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * @param requestCode The request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Back from the write-settings screen: with the grant given, the saved request moves on to
        // the storage permission step; otherwise it is forgotten.
        case SETTINGS_PERMISSION_SET_SOUND:
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingRequest,pendingIndex); 
            }
            else
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case STORAGE_PERMISSION_SET_SOUND_NOTIFICATION:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            // permission was granted, write the file
                setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case STORAGE_PERMISSION_SET_SOUND_RINGTONE:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case STORAGE_PERMISSION_SET_SOUND_ALARM:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }
        
    /**
     * Reuses one Toast and only calls setText on it, so a quick second message replaces the first
     * instead of waiting behind it.
     */
    private void showToast (String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     * The ringtone menu entry and the ringtone setting depend on it.
     */
    private boolean isPhoneDevice()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick (View view)
    {
        if (view == null) return;
        // Play hands this list to the service and plays its current index, or 0 without a list.
        // Prev and next go through the service when it holds this list; otherwise they only move
        // this list's current index and redraw the rows.
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LOCAL);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles on the stored mode: SEQUENTIAL turns shuffle on and any other mode turns it
            // off, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            switch (getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // The group id carries the action and the item id carries the track index, as added in
        // onCreateItemContextMenu.
        if (item.getItemId() == -1) return super.onContextItemSelected(item);
        // Handled entries return true; unknown groups go to the base class.
        switch (item.getGroupId()) 
        {
        // Ringtone, notification and alarm first need settings write access and then storage
        // permission; whichever is missing starts its permission flow.
        case MENU_RINGTONE: if (ringtoneMenuEnabled)
                                if (canWriteSettings()) setSoundWithPermission(STORAGE_PERMISSION_SET_SOUND_RINGTONE, item.getItemId());
                                else setSoundWithSettingsPermission(STORAGE_PERMISSION_SET_SOUND_RINGTONE, item.getItemId());
                            break;
        case MENU_NOTIFICATION : if (notificationMenuEnabled)
                                    if (canWriteSettings()) setSoundWithPermission(STORAGE_PERMISSION_SET_SOUND_NOTIFICATION, item.getItemId());
                                    else setSoundWithSettingsPermission(STORAGE_PERMISSION_SET_SOUND_NOTIFICATION, item.getItemId());
                                 break;
        case MENU_ALARM: if (alarmMenuEnabled)
                            if (canWriteSettings()) setSoundWithPermission(STORAGE_PERMISSION_SET_SOUND_ALARM, item.getItemId());
                            else setSoundWithSettingsPermission(STORAGE_PERMISSION_SET_SOUND_ALARM, item.getItemId());
                         break;
        // Remembers the row and shows the progress dialog, whose onPrepareDialog starts the fetch.
        case MENU_TRACK_INFO: if (currentPlaylist != null)
                                  {
                                      final AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                                      if (audioItem != null)
                                      {
                                          audioItem.type.isLiveStream();
                                          trackInfoItem = audioItem;
                                          showDialog(DLG_TRACK_INFO_PROGRESS);
                                      }
                                  }
                              break;
        // Sends the row's now-playing text as plain text; a missing list or item shows a toast and
        // nothing is sent.
        case MENU_SHARE:  if (shareMenuEnabled)
                          {
                              Intent shareIntent = null;
                              if (currentPlaylist != null)
                              {
                                  AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                                  if (audioItem != null)
                                  {
                                      String nowPlayingText = getNowPlayingText(audioItem);
                                      String shareText = nowPlayingText.length() != 0 ? nowPlayingText : getString(R.string.listening_to, AppInfo.getAppName(this,appTitleId));
                                      shareIntent = new Intent(Intent.ACTION_SEND);
                                      shareIntent.setType("text/plain");
                                      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                  }
                                  else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                              }
                              else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                              if (shareIntent != null)
                              {
                                  startActivity(shareIntent);
                              }
                          }
                          break;
        // Builds a play intent for this row carrying the track index, playlist id, manager prefix,
        // title and a pending intent that reloads the list from FILENAME, then wraps it in an
        // immutable PendingIntent handed over with the download. Live streams and items that
        // cannot be downloaded are skipped.
        case MENU_DOWNLOAD_AND_PLAY:
            if (currentPlaylist != null)
            {
                final AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    final int autoPlayRequest = RequestCodes.next();
                    final Playlist playlist = currentPlaylist;
                    final String title = audioItem.title;
                    Intent audioIntent = new Intent("com.zalrerel.assala.audio.action.PLAY", null, this, AudioService.class);
                    audioIntent.putExtra(EXTRA_TRACK_INDEX, item.getItemId());
                    audioIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LOCAL);
                    if (playlist != null) audioIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    audioIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio575169_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) audioIntent.putExtra(EXTRA_TITLE, title);
                    Intent audioPlaylistIntent = Audio575169_PlaylistManager.createLoadIntent(Audio575169.this,FILENAME); 
                    audioIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(Audio575169.this, RequestCodes.next(), audioPlaylistIntent,PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent playIntent = PendingIntent.getService(Audio575169.this, autoPlayRequest, audioIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (playIntent == null)
                    {
                        Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                        return true;
                    }
                    else if (audioCacheService != null) audioCacheService.startDownload(audioItem.uri,false,true,playIntent);
                    else
                    {
                        boolean autoPlayAfterDownload = true;
                        final Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION,null,getApplicationContext(),AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI,audioItem.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY,autoPlayAfterDownload);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,playIntent);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        // Same path without autoplay or a play intent.
        case MENU_DOWNLOAD:
            if (currentPlaylist != null)
            {
                final AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null) audioCacheService.download(audioItem.uri);
                    else
                    {
                        final Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION,null,getApplicationContext(),AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI,audioItem.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY,false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        // Cancelling works only through a bound cache service; without it nothing happens.
        case MENU_CANCEL_DOWNLOAD:
            if (currentPlaylist != null)
            {
                if (audioCacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Deletion uses the bound service, or falls back to a DELETE intent when none is bound.
        case MENU_DELETE_DOWNLOAD:
            if (currentPlaylist != null)
            {
                AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.deleteCache(audioItem.uri);
                    else
                    {
                        final Intent deleteIntent = new Intent(AUDIO_CACHE_DELETE_ACTION,null,getApplicationContext(),AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI,audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        // If the row is the service's current track of this list, it seeks to 0 and clears the
        // stored progress when the cache service is bound; otherwise only the stored progress is
        // cleared, which needs the cache service. The list redraws only when something changed.
        case MENU_RESET: 
            if (audioService != null && currentPlaylist != null)
            {
                boolean changes = false;
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean sameIndex = sameList ? currentPlaylist.isCurrentIndex(item.getItemId()) : false;
                if (sameIndex)
                {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        String audioUrl = currentPlaylist.getUri(item.getItemId());
                        audioCacheService.setProgress2(audioUrl,0);
                    }
                    changes = true;
                }
                else if (audioCacheService != null)
                {
                    String audioUrl = currentPlaylist.getUri(item.getItemId());
                    audioCacheService.setProgress2(audioUrl,0);
                    changes = true;
                }
                if (changes)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        // Play and resume both start the row through playTrack.
        case MENU_PLAY:
        case MENU_RESUME: playTrack(item.getItemId());
                          break;
        // Acts only on the row the service is playing from this list; startIndex and resume are
        // cleared before the stop intent is sent.
        case MENU_STOP_AND_RESET: if (audioService != null && currentPlaylist != null)
                                      if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(item.getItemId()))
                                      {
                                          audioService.startIndex = 0;
                                          audioService.setResumePlayback(false);
                                          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                          startService(intent);
                                      }
                                  break;
        // Same test as stop and reset, sending the pause action instead.
        case MENU_PAUSE_AND_RESET:  if (audioService != null && currentPlaylist != null)
                                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(item.getItemId()))
                                        {
                                            audioService.startIndex = 0;
                                            audioService.setResumePlayback(false);
                                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                            startService(intent);
                                        }
                                    break;
        default: return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int itemIndex)
    {
        // Builds the menu only for a valid index: track info only when the item exists, ringtone
        // only on phones, then notification, alarm and share, followed by the adapter's cache and
        // player entries.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(itemIndex))
        {
            final AudioItem item = currentPlaylist.getItem(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled)
                if (isPhoneDevice()) menu.add(MENU_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            // The offline cache entries follow the row's cache record; the player's follow its state.
            PlaylistAdapter.addCacheEntries(menu, itemIndex, item, audioCacheService);
            PlaylistAdapter.addPlayerEntries(menu, itemIndex, audioService, currentPlaylist);
        }
    }

    /** Starts a CacheUpdateTask in place of one still running, so that one runs at a time. */
    private void startCacheUpdate()
    {
        if (cacheUpdateTask != null) cacheUpdateTask.cancel(true);
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads the activity through this field, so it is set before execute.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Sets up the views and listeners, restores the saved state, reads the auto-play track
        // from the launching intent and then obtains a playlist: an expandable one is loaded from
        // the playlist file, any other is built here from the resource arrays. If the manager is
        // already loading, only the refresh state is restored.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio575169_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout file.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleId == -1) appTitleId = AppInfo.getAppNameResId(this);

        boolean fromTrackInfo = false;
        if (savedInstanceState != null)
        {
            // fromTrackInfo becomes true when the info dialog was open or a fetch was under way
            // before recreation.
            fromTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SI_SHOWING_TRACK_INFO);
            // The failed stream URL survives recreation, so a repeat request after a rotation
            // still skips the fetch.
            lastHtml = savedInstanceState.getString(SI_LAST_BAD7HTML);
            trackInfoItem = savedInstanceState.getParcelable(SI_GETTING_TRACKINFO);
            if (trackInfoItem != null) fromTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SI_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SI_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SI_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SI_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SI_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SI_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SI_TRACKINFO_SCROLL_Y,0);
            statusText = savedInstanceState.getString(SI_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(SI_START_PROGRESS_WHEN_ACTIVE);
            needRefresh = savedInstanceState.getBoolean(SI_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SI_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK,-1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION,false);
        }
        autoPlayPending = false;
        if (!Audio575169_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio575169_track_types,R.array.Audio575169_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // An open or pending info dialog passes 0 as the maximum age; otherwise
                // PLAYLIST_MAX_AGE_MILLIS is passed.
                loadPlaylistFile((showingTrackInfo || fromTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLIS);
            }
            else
            {
                // Not expandable: the list is built here from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = STORAGE_KEY;
                builder = builder.addTracks(
                    this,
                    R.array.Audio575169_track_files,
                    R.array.Audio575169_track_titles,
                    R.array.Audio575169_track_descriptions,
                    R.array.Audio575169_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        }
        else
        {
            // Manager already busy: a fresh start recomputes the flags, a recreation keeps the
            // saved ones, and a running expansion restarts the progress.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio575169_track_types, R.array.Audio575169_track_files);
            if (Audio575169_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show the ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id)
    {
        // Builds the two managed dialogs: the info dialog, whose OK and cancel clear
        // showingTrackInfo, and an indeterminate progress dialog whose cancel stops the fetch.
        switch (id)
        {
        case DLG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
        case DLG_TRACK_INFO_PROGRESS:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    // Only a running task is cancelled. cancel(true) may interrupt its thread, and
                    // the dialog is removed so the next request builds a new one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DLG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        // Runs before each showing. The info dialog has each section filled or hidden; the
        // progress dialog starts the fetch that fits the item: stream status for live streams,
        // asset tags for packaged files and remote tags for anything else.
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section has a heading, a rule line and a text, which are shown or hidden
                // together; the album, year, status and description sections below follow the same
                // pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DLG_TRACK_INFO_PROGRESS)
        {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream's info is fetched only when its URL differs from lastHtml. A
                    // repeat request for a stream whose status page failed shows empty info
                    // without a network call.
                    if (isNewHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        StreamStatusTask.Listener listener = new StreamStatusTask.Listener()
                        {
                            @Override
                            public void onStreamStatus (StreamStatus trackInfo)
                            {
                                // A successful status opens the info dialog from the stream
                                // status, with no tags.
                                showTrackInfo(audioItem, trackInfo, null);
                            }

                            @Override
                            public void onError (String streamUrl, int code)
                            {
                                // Only codes -3 and -1 store the url in lastHtml. Other error codes are ignored.
                                if (code == -3 || code == -1) {
                                    lastHtml = streamUrl;
                                }
                            }
                        };
                        StreamStatusTask task = new StreamStatusTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamStatus.empty(), null);
                    return;
                }
                trackInfoItem = audioItem;
                // Files pass the empty status along with their tags, so the stream status block
                // stays hidden.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo (TrackInfo trackInfo)
                    {
                        showTrackInfo(audioItem, StreamStatus.empty(), trackInfo);
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String url = audioItem.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : new File(STORAGE_KEY).getParent();
                        // Asset paths are prefixed with the playlist folder when one is set. For
                        // example, folder "music" and file "a.mp3" give "music/a.mp3". Until the
                        // list arrives, as after a rotation, the folder is that of its path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException for a missing asset and for one stored
                        // compressed in the package; the info dialog then opens without tags.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException iox)
                    {
                        iox.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, StreamStatus.empty(), null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other file is read from its URI by RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch, as when the dialog comes back without a saved fetch: the progress
            // dialog is removed once this pass ends.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DLG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the service reference; the service connections
        // themselves are released in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        // Binds the audio and cache services once per start, registers the three broadcast
        // receivers and redraws the controls; onStop undoes each step.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending keeps a second bind from starting while the first connection is still
        // on its way.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            final Intent audioIntent = new Intent("com.zalrerel.assala.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra(Audio575169.EXTRA_PLAYER_TYPE,Audio575169.PLAYER_TYPE_LOCAL);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside the audio service, under the same flag.
            bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // connect to broadcasts service
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(Audio575169.BC_STATE_CHANGED);
            filter.addAction(Audio575169.BC_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(Audio575169.BC_POSITION_CHANGED);
            filter.addAction(Audio575169.BC_TRACK_CHANGED);
            filter.addAction(Audio575169.BC_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
        }
        // connect to set ringtone service
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BC_RINGTONE_SET);
            filter.addAction(BC_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver,filter);
        }
        // connect to broadcasts from playlist manager service
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BC_PLAYLIST_LOADED);
            filter.addAction(BC_PLAYLIST_NOT_LOADED);
            filter.addAction(BC_PLAYLIST_SAVED);
            filter.addAction(BC_PLAYLIST_EXPANDED);
            filter.addAction(BC_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver,filter);
        }
        // Draws the controls from the service if it is already bound; otherwise onServiceConnected
        // does it.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable list, returning to the screen refreshes it: an expanded list is
        // expanded again, and a saved one is reloaded with the one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio575169_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so refreshList can scroll back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the info texts, scroll offset and pending fetch item, so a recreation can reopen
        // the dialog or restart the fetch, along with the refresh flags and the title.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable(SI_GETTING_TRACKINFO,trackInfoItem);
        outState.putString(SI_LAST_BAD7HTML, lastHtml);
        outState.putBoolean(SI_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The offset is taken from the live view only while the dialog is showing;
                // otherwise none is saved and onCreate reads 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SI_TRACKINFO_SCROLL_Y,trackInfoScrollY);
            }
        }
        outState.putString(SI_TRACKINFO_TITLE,trackInfoTitle);
        outState.putString(SI_TRACKINFO_ALBUM,trackInfoAlbum);
        outState.putString(SI_TRACKINFO_ARTIST,trackInfoArtist);
        outState.putString(SI_TRACKINFO_YEAR,trackInfoYear);
        outState.putString(SI_TRACKINFO_SHOUTCAST,trackInfoShoutcast);
        outState.putString(SI_TRACKINFO_DESCRIPTION,trackInfoDescription);
        outState.putBoolean(SI_START_PROGRESS_WHEN_ACTIVE,progressPending);
        outState.putBoolean(SI_NEED_REFRESH_ACTION,needRefresh);
        outState.putBoolean(SI_IS_EXPANDABLE,playlistExpandable);
      
        outState.putString(SI_STATUS_TEXT,statusText);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Keeps the share action in the bar, and keeps the refresh item only when needRefresh is
        // set, replaying a deferred progress request once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
      
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Checks the shuffle and repeat submenu items that match the stored modes; an unrecognised
        // repeat mode checks the off item.
        MenuItem generalItem = menu.findItem(R.id.shuffle_mode);
        if (generalItem != null)
        {
            SubMenu specificSubItem = generalItem.getSubMenu();
            if (specificSubItem != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int infoId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem specificItem = specificSubItem.findItem(infoId);
                if (specificItem != null) specificItem.setChecked(true);
            }
        }
        generalItem = menu.findItem(R.id.repeat_mode);
        if (generalItem != null)
        {
            SubMenu specificSubItem = generalItem.getSubMenu();
            if (specificSubItem != null)
            {
                int infoId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                default:
                case OFF:        infoId = R.id.repeat_mode_off;
                                 break;
                case ONE_TRACK:  infoId = R.id.repeat_mode_single;
                                 break;
                case ALL_TRACKS: infoId = R.id.repeat_mode_all;
                                 break;
                }
                MenuItem specificItem = specificSubItem.findItem(infoId);
                if (specificItem != null) specificItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Items not marked handled go to the base class.
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track: Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                     handled = true;
                     break;
        // The list position is saved first so the rebuilt list can scroll back to it, then the
        // list is expanded again from the resources.
        case R.id.refresh: saveListPosition();
                       expandPlaylist();
                       getEventName();
                       getActivityTitleForAnalytics();
                       handled = true;
                       break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
            break;
        // Repeat items need a playlist; without one they are passed on to the base class.
        case R.id.repeat_mode_off:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF,null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // The share text prefers the service's loaded track, its title plus a shareable URL, then
        // this list's current item, then the app name.
        case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String trackTitle;
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,appTitleId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        default:
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int textColor)
    {
        // A background of -1 leaves the controls' background as it is; textColor, which may also
        // be -1, goes to applyThemeColor.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless a save is already running, cancels the cache pass,
        // unbinds, unregisters the receivers, clears the cached views and ends the refresh
        // progress.
        super.onStop();
        // save the playlist unless it is already being saved
        if (playlistExpandable && !Audio575169_PlaylistManager.isSaving(this))
            savePlaylistFile();
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Both services are unbound together, since onStart binds them together under the same
        // flags.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = serviceBindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so these views are looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Playlist path given to the builder; its parent directory is the asset folder used when no
     * playlist is loaded.
     */
    private final static String STORAGE_KEY = "Audio575169/playlist_1015795_869643_575169";

    /**
     * Keys in the activity's own preferences, written by saveListPosition and read by refreshList.
     */
    private final static String PREF_STOP_INDEX = "listIndex";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Keys written by onSaveInstanceState and read back in onCreate.
     */
    private final static String SI_LAST_BAD7HTML = "LastBad7Html";
    private final static String SI_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String SI_TRACKINFO_TITLE = "TrackInfoTitle";
    private final static String SI_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private final static String SI_TRACKINFO_ARTIST = "TrackInfoArtist";
    private final static String SI_TRACKINFO_YEAR = "TrackInfoYear";
    private final static String SI_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String SI_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SI_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SI_START_PROGRESS_WHEN_ACTIVE = "StartProgressWhenActionReady";
    private final static String SI_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String SI_GETTING_TRACKINFO = "GettingTrackInfo";
    private final static String SI_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SI_STATUS_TEXT = "StatusText";

    /**
     * Playlist file that the manager loads, expands into and saves.
     */
    private static final String FILENAME = "Audio575169_playlist.json";
    /**
     * Cache files handed to the cache service on connection: a shared one and this screen's own.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Audio575169_cache.dat";

    /** one day */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_TRACK_INFO_PROGRESS = 3;

    /**
     * Storage permission request codes, one per sound type; they are also kept in pendingRequest
     * to pick the type later.
     */
    private static final int STORAGE_PERMISSION_SET_SOUND_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_SET_SOUND_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_SET_SOUND_ALARM = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int SETTINGS_PERMISSION_SET_SOUND = 50;

    /**
     * Local broadcast actions matched by the filters registered in onStart.
     */
    private static final String BC_STATE_CHANGED = "com.zalrerel.assala.broadcast.STATE_CHANGED";
    private static final String BC_POSITION_CHANGED = "com.zalrerel.assala.broadcast.POSITION_CHANGED";
    private static final String BC_NOW_PLAYING_TEXT_CHANGED = "com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BC_TRACK_CHANGED = "com.zalrerel.assala.broadcast.TRACK_CHANGED";
    private static final String BC_ERROR = "com.zalrerel.assala.broadcast.ERROR";
    private static final String BC_RINGTONE_SET = "com.zalrerel.assala.SetRingtoneService.RINGTONE_SET";
    private static final String BC_RINGTONE_ERROR = "com.zalrerel.assala.SetRingtoneService.ERROR";
    private static final String BC_PLAYLIST_LOADED = "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_SAVED = "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BC_PLAYLIST_EXPANDED = "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_ERROR = "com.zalrerel.assala.Audio575169.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_STATUS = "com.zalrerel.assala.PlaylistManager.extra.STATUS";
    private static final String EXTRA_STATE = "com.zalrerel.assala.extra.STATE";
    private static final String EXTRA_ERROR_MESSAGE = "com.zalrerel.assala.extra.ERROR_MESSAGE";
    private static final String EXTRA_SEEK_POSITION = "com.zalrerel.assala.extra.SEEK_POSITION";
    private static final String EXTRA_TRACK_INDEX = "com.zalrerel.assala.extra.TRACK_INDEX";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.zalrerel.assala.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_PLAYER_TYPE = "com.zalrerel.assala.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrerel.assala.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.zalrerel.assala.extra.TITLE";
    private static final String EXTRA_FROM_URI = "com.zalrerel.assala.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.zalrerel.assala.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.zalrerel.assala.extra.AUTOPLAY_INTENT";
    private static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.zalrerel.assala.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_DELETE_ACTION = "com.zalrerel.assala.AudioCache.action.DELETE";
    /**
     * Player type value sent with the start and play intents.
     */
    private static final int PLAYER_TYPE_LOCAL = 0;
    /**
     * Launch-intent extras; AutoPlayTrack names the row to start once the list and the service are
     * ready.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys for the stored modes in the preferences from getPrefs.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
        
    /**
     * Context menu group ids that onContextItemSelected switches on; entries added by
     * PlaylistAdapter are handled only if their group ids match these values.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE_AND_RESET = 16;
    private static final int MENU_STOP_AND_RESET = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /** Track the type of player for this activity */
    private PlayerType playerType = PlayerType.STREAM;

    /** The audio service - required to handle length and position updates */
    private AudioService audioService;
}
