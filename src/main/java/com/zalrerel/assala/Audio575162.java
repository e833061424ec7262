/*
 * Shows a fixed set of audio tracks as a list and drives their playback through a bound
 * AudioService, while a bound AudioCacheService keeps each row's download state. Buttons, the
 * options menu and each row's context menu become calls or Intents to those services. The services
 * answer through local broadcasts, which the inner receivers turn into player UI updates. The
 * activity's playlist field and the service's playlist are compared with isSamePlaylist, and most
 * playback controls act on the service only when the two match. Services are bound and receivers
 * registered in onStart and released in onStop, so every service field is null-checked before use.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

public class Audio575162 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter
    .ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that makes each row's cache record agree with the files on storage and, when
     * an audio service is bound, with the track the service is on. It returns Boolean true when
     * any record was rewritten, so onPostExecute redraws the list only when something changed. It
     * reads the activity's fields directly, so the activity field must be set before execute;
     * startCacheTask does that.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Owning activity. It is assigned by startCacheTask between construction and execute, and
         * it is read on the background thread throughout the pass.
         */
        Audio575162 activity;

        /**
         * True only when the cache service is bound, the given string is non-empty and a file
         * exists at the path getFilePath returns for it. Both call sites pass the record's
         * filePath. A null or empty string, or an unbound cache service, counts as no file, so
         * callers treat the download as gone.
         */
        private boolean isFileAvailable(String uri) {
            if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                return (new File(activity.audioCacheService.getFilePath(uri))).exists();
            }
            return false;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set whenever a record is rewritten. The returned flag decides whether onPostExecute
            // tells the adapter to redraw every row.
            boolean changed = false;
            String uri = null;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // When files are not kept on storage, available below is always false, so every
                // record marked downloaded is reset and every DOWNLOADED state falls back to NONE.
                boolean manageFiles = CacheSettings.keepFilesOnStorage();
                // Gates the automatic start of QUEUED downloads in the bound-service pass. The
                // pass without a service never starts downloads.
                boolean manageQueue = CacheSettings.isAutoDownloadEnabled();
                // Both branches run the same file checks. Only with a bound audio service does the
                // pass also correct playing and streaming states and start queued downloads.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // When the service plays some other playlist, an empty item stands in for the
                    // playing item, so matches is false for every row and no row keeps a playing
                    // state.
                    if (samePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // Checking isCancelled on each row lets startCacheTask and onStop end a pass
                    // early. A cancelled task's result goes to onCancelled, which does nothing, so
                    // a partial pass never redraws the list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean matches = audioItem.isSameItem(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone loses the flag.
                                // For example, with manageFiles false, available is false and
                                // setDownloaded(uri, false) runs for every downloaded row.
                                if (cacheItem.downloaded) {
                                    boolean available = manageFiles && isFileAvailable(cacheItem.filePath);
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = manageFiles && isFileAvailable(cacheItem.filePath);
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is started only when auto-download is on and the
                                // item is downloadable and not a live stream, so live rows stay
                                // queued.
                                if (cacheState == CacheItem.CacheState.QUEUED && manageQueue) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !matches) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The matching row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // row's record as the checks above left it.
                            if (samePlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the file checks run. Playback states and
                    // the queue are left untouched until a later pass with the service.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean available = manageFiles && isFileAvailable(cacheItem.filePath);
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = manageFiles && isFileAvailable(cacheItem.filePath);
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result is declared as Object. onPostExecute casts it back
            // to Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread after a pass that was not cancelled. The list is redrawn
            // only when changed is true and the RecyclerView has an adapter.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's result broadcasts. A loaded or expanded playlist replaces the
     * playlist field and is pushed to the list and the indicators. It reaches the audio service
     * when the service has no playlist or already plays this screen's one. A failed load falls
     * back to expanding, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Decided before the playlist field is replaced, because the check compares the
                // service's playlist with the old field. For example, if the service is playing
                // another screen's playlist, changePlayback is false and the new startIndex is not
                // forced on it.
                boolean changePlayback = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changePlayback = false;
                }
                // The modes come from preferences, so a reload that builds a fresh Playlist object
                // keeps the user's shuffle and repeat choice.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands its result over through this static slot. A null slot means
                // there is nothing to apply, and the branch leaves the screen as it was.
                Playlist p = Audio575162_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (playlist != null) {
                        // Carries the service's current track and player state into the new
                        // playlist. It returns early only when the service holds some other
                        // playlist with a different order.
                        showSavedPlaylist(playlist);
                    }
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the merged playlist is saved back through the manager, so the
                    // modes applied above are written to the saved copy.
                    savePlaylist();
                    if (changePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi stops nothing here, but if the service is paused on this
                    // playlist the blink timer is restarted so the paused time keeps blinking
                    // after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A load that produced nothing falls back to expanding from the resource arrays.
                // That also starts the refresh animation, which the EXPANDED or ERROR answer later
                // stops.
                expandPlaylist();
            } else if ("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same steps as the loaded branch, without the explicit save and the player
                // refresh, since expandPlaylist already asks the manager to save after expanding.
                // The refresh animation stops whether or not a playlist arrived.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean changePlayback = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changePlayback = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist p = Audio575162_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (playlist != null) {
                        showSavedPlaylist(playlist);
                    }
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                && "com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusStr = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name the enum lacks. Of the
                    // statuses, only an expand error needs handling here, to stop the animation
                    // that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.zalrerel.assala.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into player UI updates. Every broadcast is
     * dropped unless the service is playing this screen's playlist, so another playlist's position
     * or title never reaches this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalrerel.assala.broadcast.STATE_CHANGED".equals(intentAction)) {
                // stateStr must be a PlayerState name. valueOf throws on a null or unknown name,
                // and that would end the receiver.
                String stateStr = intent.getStringExtra("com.zalrerel.assala.extra.STATE");
                intent.getIntExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        // refreshPlayerUi also restarts the one-second position updater, which
                        // only reposts itself while the service reports playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();    // Blink the current time whilst the audio is paused
                        }
                        break;

                    // A new track is loading. The title comes from the service, the pause button
                    // is shown so loading can be interrupted, and the position resets to 0:00
                    // before real progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar can be null here because onStop clears it, so it is looked up
                        // again before being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only if it does not already show the no-track text,
                        // so that message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change every row is redrawn and a new cache pass runs, so each
                // row's playing or paused marker follows the service. recyclerView is expected to
                // exist once onCreate has run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheTask();
            } else if ("com.zalrerel.assala.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The same value feeds the bar and, formatted, the time text. refreshPlayerUi
                    // sets the bar maximum from getDuration, so position and maximum are in the
                    // unit the service reports.
                    int seekPosition = intent.getIntExtra("com.zalrerel.assala.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText =
                    intent.getStringExtra("com.zalrerel.assala.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no-track, which matches the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zalrerel.assala.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.zalrerel.assala.broadcast.ERROR".equals(intentAction)) {
                // The service's error message takes the title slot. A missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created in onCreate. Several methods call getAdapter on it without a null check, so it must
     * exist before any receiver or click runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached view lookups. Each setter finds its view again when the field is null, and onStop
     * nulls trackTitleView and seekBar so they are looked up fresh after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The options menu's refresh action, kept only when needRefreshAction is set. While it is
     * null, a requested refresh animation is remembered in progressPending instead.
     */
    private MenuItem refreshItem;

    private View trackInfoView;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in cacheConnection and used by the cache pass and the context menu. When it is null,
     * download and delete requests go out as service Intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The running cache pass, if any. startCacheTask cancels it before starting another, and
     * onStop cancels it and clears the field.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * -1 means the app name resource is not yet resolved. onCreate fills it once, and share text
     * falls back to that name.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Placeholder tint until applyThemeColors, called from onCreate and onToolbarSwatchReady,
     * works out the theme's active and inactive colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Track info dialog state, written by showTrackInfo, read by onPrepareDialog and kept across
     * recreation through onSaveInstanceState and onCreate. showingTrackInfo stays true from
     * showTrackInfo until the dialog is dismissed or cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched while progress dialog 3 is up. If it is non-null
     * when state is saved, the recreated activity knows a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for pendingTrackItem. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * The detail from the last stream status error with code -1 or -3. A stream whose uri equals
     * it is not queried again, and empty stream status is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors the text last given to the title view. It is saved with instance state and compared
     * against the no-track string to decide when to overwrite the title.
     */
    private String statusText;

    private boolean retainingInstance;
    /**
     * The refresh animation was requested before the menu item existed. onCreateOptionsMenu starts
     * it when this is set, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * When true, track 0 is played once the service and playlist are both ready. onCreate clears
     * it, and each consumer resets it after one use.
     */
    private boolean resumePending;
    /**
     * True when the track list must be expanded by the playlist manager rather than built straight
     * from the resource arrays. It controls saving on stop and refreshing on restart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. It is only set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Feature switches for the context menu entries and for placing share in the action bar. The
     * context handlers check them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * The ringtone request waiting for a permission answer, with -1 meaning none. Request codes 1,
     * 2 and 3 stand for ringtone, notification and alarm, and every exit path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private int displayRotation = -1;
    /**
     * Row to play on open, taken from the launching Intent's AutoPlayTrack extra. It is consumed
     * once, by onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested stops onStart and
     * playTrack from binding again while a bind is already under way, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Visibility to apply on the blink timer's next tick. Each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast reused by showToast, so quick repeated messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as dialog
     * changes from task listeners, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private static boolean enabledByDefault = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * On connect it takes the service from the binder, refreshes the UI and reconciles playlists.
     * A non-empty service copy of the same playlist replaces ours, so both share one object. A
     * service with no playlist, or an empty one, is given ours. Any pending autoplay or resume
     * then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The result of get() is stored as is and may be null, which is why every use below
            // checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps its current index and shuffle order, so
                    // the list highlights the track that is really playing and later mode changes
                    // affect both at once.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                // autoPlayTrack takes priority over resumePending. Both are consumed here, so a
                // later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // switchFile and then mergeCache prepare the cache records before the first pass reads
            // them, which is why startCacheTask comes last.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio575162_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    // Toggles the current time view to make it blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it. stopBlink forces the view back to
        // visible, so stopping never leaves the time hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the listening-to text from the title, then a bracket of the present artist, album and
     * year joined by commas, then the uri when it is shareable. For example, title Song, artist A,
     * album B and no year give "Song (A, B)". With no title the uri alone is used, and with no uri
     * either, an empty argument.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = getString(R.string.listening_to, "");
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                shareText = getString(R.string.listening_to, title);
            } else {
                String text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    shareText = getString(R.string.listening_to, "");
                } else {
                    shareText = getString(R.string.listening_to, audioItem.uri);
                }
            }
        }
        return shareText;
    }

    /**
     * Stores the request so the dialog and permission callbacks can finish it. It then asks for
     * WRITE_EXTERNAL_STORAGE, with a rationale dialog first when the platform asks for one, or
     * sets the sound at once if permission is already held. Request code 1, 2 or 3 becomes type 1,
     * 2 or 4, the same mapping onRequestPermissionsResult uses.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
            .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The listener runs later, so it reads pendingRequestCode
                                    // rather than the parameter. That code comes back in
                                    // onRequestPermissionsResult to choose the sound type.
                                    ActivityCompat.requestPermissions(Audio575162.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request, so a stray permission
                                    // result cannot set a sound.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new
                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int number;
            switch (requestCode) {
                case 1:
                    // Type numbers follow getRingtoneTypeName: 1 is the ringtone, 2 the
                    // notification sound and 4 the alarm sound, so request code 3 maps to 4.
                    number = 1;
                    setAsRingtone(itemIndex, number);
                    break;

                case 2:
                    number = 2;
                    setAsRingtone(itemIndex, number);
                    break;

                case 3:
                    number = 4;
                    setAsRingtone(itemIndex, number);
                    break;

                default:
                    break;
            }
            // The sound was set directly, so nothing is left pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON, passing maxAge in milliseconds as
     * an extra. Its answer is handled by PlaylistManagerReceiver: a loaded playlist is applied,
     * and a miss triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.zalrerel.assala.Audio575162.PlaylistManager.action.LOAD", null, this,
            Audio575162_PlaylistManager.class);
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575162_playlist.json");
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Called from a track-info task's listener. The dialog work is posted to the handler so it
     * runs on the main thread. The pending task and item are cleared first, so a later cancel of
     * dialog 3 has nothing to cancel. A stream gives its status and no tags; a file gives the
     * empty status and its tags.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus info, final TrackInfo tags) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {

                    @Override
                    public final void run() {
                        // The progress dialog is removed before the info dialog opens, so the two
                        // never show together.
                        removeDialog(3);
                        String title;
                        String artist;
                        String album;
                        String year;
                        String shoutcast = "";
                        String livestream = "";
                        // StreamStatus.empty() is compared by identity and serves as the "no details"
                        // marker. In that case the item's title is shown, or a file's tagged title.
                        if (info != null && info != StreamStatus.empty()) {
                            // Stream branch. When the stream reports a song, it is put under the
                            // item title after a blank line. For example, item Radio and song S
                            // give "Radio", an empty line, then "S".
                            String lineSeparator = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                            } else {
                                title = item.title;
                            }
                            // A non-zero online field selects the online text. The listener
                            // counts, peak, maximum and bitrate follow on their own lines.
                            if (info.online != 0) {
                                livestream = getString(R.string.metadata_status_online);
                            } else {
                                livestream = getString(R.string.metadata_status_offline);
                            }
                            livestream += lineSeparator;
                            livestream += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                            livestream += lineSeparator;
                            livestream += getString(R.string.metadata_peak_listeners, info.peakListeners);
                            livestream += lineSeparator;
                            livestream += getString(R.string.metadata_max_listeners, info.maxListeners);
                            livestream += lineSeparator;
                            livestream += getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            // A file's tagged title wins when it is non-empty. Otherwise the
                            // playlist item's title is shown.
                            title = tags != null && tags.title.length() > 0 ? tags.title : item.title;
                            livestream = "";
                        }
                        // Artist, album and year come from a file's tags; a stream has none, so
                        // onPrepareDialog hides those rows and only the title, stream details and
                        // description appear.
                        artist = tags != null ? tags.artist : "";
                        album = tags != null ? tags.album : "";
                        year = tags != null ? tags.year : "";
                        // These fields are what onPrepareDialog reads for dialog 2, so they must
                        // be set before showDialog. The scroll offset is reset so a new dialog
                        // opens at the top.
                        shoutcast = livestream;
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = shoutcast;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isDifferentFromLastHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service and carries over the track the service
     * is on. Callers set the playlist field first, so the order check compares the service with
     * the new list. If the orders differ and the service is on some other playlist, it returns
     * without touching the service. Otherwise it keeps the service's index, or finds the playing
     * item in newPlaylist by item and then by uri.
     */
    private void showSavedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at its current item.
                    // For example, if index 3 holds another item, newPlaylist is searched, and a
                    // found position such as 5 becomes current. An index that is not valid in
                    // newPlaylist is ignored.
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist, so the rows show the
                // right playing or paused marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set. Every other mode restores
     * the shuffle icon with the inactive tint. A null mode would make the switch throw.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, and reshuffles on
     * SHUFFLE. The service copy is reshuffled only when its order already differs from ours, so a
     * shared object, as set up in onServiceConnected, is not shuffled twice. The mode is committed
     * to preferences, where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call, for example from
                // onPrepareOptionsMenu, already sees the new mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
     * by inactive versus active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator and commits
     * REPEAT_MODE, which getRepeatMode reads back. A null or empty toastMessage shows nothing, as
     * the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons go to okListener, which tells them apart by the which argument. A back
        // press or outside touch goes to cancelListener instead.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when playing and the service
        // is on this screen's playlist, so another playlist's playback still shows play here.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that is not the last failing detail. A null uri gives false, and
     * onPrepareDialog then shows empty stream status without a query.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues to the storage step if permission was given. Cancelling
     * or declining clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalrerel.assala"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Null or empty messages are ignored. Reusing one Toast means a quick second message replaces
     * the first instead of waiting behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the toolbar theme's primary text color as the active color. Any
     * other value is used directly. The inactive color is derived from the active one through the
     * toolbar theme, and the controls are tinted with them. Shuffle and repeat start inactive, and
     * the update indicator methods tint them active when a mode is on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for type 1, that the device has a phone. It then hands the
     * item, folder and type to SetRingtoneService. Each failure shows a long toast.
     * getRingtoneTypeName throws for types other than 1, 2 and 4.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        boolean externalMediaAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (externalMediaAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Finds the total time view once and keeps it. A missing view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the position current, then uses the adapter's item at that position to check that the
     * row exists. It then points the service at this playlist and starts its play action with
     * TRACK_INDEX. Nothing is sent without a service. When not yet bound, it binds with the same
     * Intent, and onServiceConnected then refreshes the UI. trackTitleView is cleared so the title
     * view is looked up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps type 1, 2 or 4 to its display name. Any other value throws IllegalArgumentException, so
     * callers must pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String statusStr) {
        // Stored even when the view is missing, so saved state and the no-track comparisons
        // elsewhere still see the latest text.
        statusText = statusStr;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusStr);
        }
    }

    /**
     * Puts a playlist with no tracks, carrying path, modes and owner, into the manager's static
     * slot. It then asks the manager to expand it from the four resource arrays and save the JSON
     * afterwards. PlaylistManagerReceiver handles EXPANDED and ERROR, and the refresh animation
     * runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
            "com.zalrerel.assala.Audio575162.PlaylistManager.action.EXPAND"
            , null, this.getApplicationContext(), Audio575162_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio575162/playlist_1015795_869643_575162";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio575162_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio575162_track_files);
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio575162_track_titles);
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio575162_track_descriptions);
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio575162_track_types);
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575162_playlist.json");
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It scrolls to the
     * saved listIndex. A pending autoplay or resume is played only when the service is stopped, or
     * paused on another playlist, so a track of this playlist already paused is not restarted.
     * Either flag is consumed even when nothing plays. For example, autoPlayTrack 2 with the
     * service paused on this playlist plays nothing and resets to -1.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio575162);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped()
                            || (audioService.isPaused() && samePlaylist == false)
                            ) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        resumePending = false;
                    } else if (resumePending) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped()
                            || (audioService.isPaused() && samePlaylist == false)
                            ) {
                            playTrack(0);
                        }
                        resumePending = false;
                    }
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file apart from getPreferences, which holds the list position. It holds
        // REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.zalrerel.assala.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when none is stored. valueOf throws IllegalArgumentException
     * for an unknown stored name. The playlist and service fallbacks run only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. An unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, for
     * refreshAdapter to scroll back to. The player state and current track are added when a
     * playlist exists. Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist. Most controls use this to decide between acting on the service and acting locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needed no runtime grant, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no telephony, so ringtone entries are
     * hidden and ringtone setting is refused. A missing TelephonyManager is treated as having a
     * phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view now if the item exists. Otherwise progressPending
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        boolean needToStart = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needToStart = false;
        }
        progressPending = needToStart;
    }

    /**
     * Collapses the item if present and always clears progressPending, so a recreated menu does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Always finds the seek bar again. With the service on this playlist it enables the bar, sets
     * the maximum from the duration and the position from the service (-1 shows 0:00), restores a
     * missing title, starts the one-second updater while playing and attaches a seek listener.
     * Otherwise it resets the bar, times and title to the no-track state and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is empty or no-track, so an error message shown there
                    // survives.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    String timeStr = "0:00";
                    if (totalTime != -1) {
                        timeStr = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only user drags seek. Programmatic setProgress calls from the
                            // updater arrive with fromUser false, so they never feed back into
                            // seekTo. A drag on another playlist only updates the time text.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the playlist in the manager's static slot and asks the manager to write the JSON file.
     * The slot must hold the playlist when the service handles the request.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.zalrerel.assala.Audio575162.PlaylistManager.action.SAVE", null, this,
            Audio575162_PlaylistManager.class);
        i.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575162_playlist.json");
        Audio575162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void stopBlink() {
        // Forces the time visible after stopping, since the timer may have left it hidden
        // mid-blink. It does nothing until currentTimeView has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing. Once playback stops the
     * chain ends, and refreshPlayerUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) return;
        playTrack(position);
        String EVENT = getAnalyticsEventName();
        String ACTIVITY = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, and its group id selects the action in
     * onContextItemSelected: 6 info, 1 ringtone (only with a phone), 2 notification, 3 alarm, 4
     * share. A null item gets a generic header and no info entry, but the sound and share entries
     * are still added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string
                        .audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // The cache entries follow the row's cache record; the player's follow its state.
                PlaylistAdapter.addCacheEntries(menu, position, item, audioCacheService);
                PlaylistAdapter.addPlayerEntries(menu, position, audioService, playlist);
            }
        }
    }

    /**
     * Starts a PlaylistCacheTask in place of one still running, so that one runs at a time.
     */
    private void startCacheTask() {
        // cancel(true) may interrupt the old pass, and its loop also stops at the next isCancelled
        // check, so two passes do not write records at once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now held and a
     * request is pending, it continues to the storage step, which clears the request when done.
     * Otherwise the request is dropped. super still runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingItemIndex != -1) {
                            requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                            break;
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play points the service at this playlist and plays its current index, or 0 with no playlist.
     * Prev and next go to the service when it plays this playlist. Otherwise they only move this
     * playlist's cursor and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                        .getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String EVENT = getAnalyticsEventName();
                    final String ACTIVITY = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                        .getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is passed as the reason for advancing, the same reason a user skip
                    // carries.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                        .audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
                        .audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                            .repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                            .repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
                            .repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built, and -1 marks an entry that
        // has no row.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        if (item.getGroupId() != 6) {
            AudioItem playlistItem;
            Intent intent;
            String EVENT;
            String ACTIVITY;
            switch (item.getGroupId()) {
                case 1:
                    // Each sound entry first makes sure the app may write system settings, then
                    // storage. For example, without write-settings permission the flow goes
                    // through the settings screen and onActivityResult before reaching
                    // requestStoragePermissionAndSet.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (!shareEnabled) {
                        break;
                    }
                    intent = null;
                    if (playlist != null) {
                        String shareText = null;
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            shareText = buildShareText(playlistItem);
                            // With an empty text the app name stands in. An ACTION_SEND Intent is
                            // started only when an item was found.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    break;

                // Download then play. It builds a PLAY Intent for AudioService with the track
                // index, playlist id, manager prefix and title, plus a pending load Intent so the
                // player can reload this playlist. It wraps it in an immutable PendingIntent for
                // the cache service to fire once the download finishes. Fresh RequestCodes values
                // keep these PendingIntents from matching earlier ones with equal Intents.
                case 11:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.type.isLiveStream()) {
                                    int pendingRequestId = RequestCodes.next();
                                    Playlist playlist = this.playlist;
                                    String userTitle = playlistItem.title;
                                    Intent playIntent = new Intent("com.zalrerel.assala.audio.action.PLAY",
                                        null, this, AudioService.class);
                                    playIntent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_ID",
                                            playlist.id);
                                    }
                                    playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio575162_PlaylistManager.getPrefix());
                                    if (userTitle != null && !userTitle.isEmpty()) {
                                        playIntent.putExtra("com.zalrerel.assala.extra.TITLE",
                                            userTitle);
                                    }
                                    Intent playlistLoadIntent = Audio575162_PlaylistManager.createLoadIntent(this,
                                        "Audio575162_playlist.json");
                                    PendingIntent pendingLoadIntent = PendingIntent.getService
                                        (this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
                                    playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadIntent);
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                        pendingRequestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                    // Without a bound cache service the same request goes out as a
                                    // DOWNLOAD Intent that carries the autoplay PendingIntent.
                                    if (autoPlayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(
                                                playlistItem.uri, false, true,
                                                autoPlayIntent);
                                        } else {
                                            intent = new Intent(
                                                "com.zalrerel.assala.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI",
                                                playlistItem.uri);
                                            intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY",
                                                true);
                                            intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                            startService(intent);
                                        }
                                        EVENT = getAnalyticsEventName();
                                        ACTIVITY = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string
                                                .error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Plain download for downloadable, non-live rows: called directly when the cache
                // service is bound, otherwise sent as an Intent with AUTOPLAY false.
                case 12:
                    intent = null;
                    if (playlist != null) {
                        playlistItem = this.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrerel.assala.extra.FROM_URI",
                                        playlistItem.uri);
                                    intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service. Without it the menu falls
                // through and returns true without acting.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        playlistItem = this.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(trackIndex);
                    EVENT = getAnalyticsEventName();
                    ACTIVITY = getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when this row is the service's current track on this
                // playlist. For example, pausing row 4 while row 2 plays does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean active = true;
                        if (!playlist.isSamePlaylist(p) || !playlist.isCurrentIndex(trackIndex)) {
                            active = false;
                        }
                        if (active) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean active = true;
                        if (!playlist.isSamePlaylist(p) || !playlist.isCurrentIndex(trackIndex)) {
                            active = false;
                        }
                        if (active) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Rewind to the start. The active row seeks to 0 and clears its stored progress.
                // Any other row only has its stored progress cleared, which needs the cache
                // service. Rows are then redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean active = true;
                        if (!playlist.isSamePlaylist(p) || !playlist.isCurrentIndex(trackIndex)) {
                            active = false;
                        }
                        boolean updatePlayers = false;
                        if (active) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            updatePlayers = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            updatePlayers = true;
                        }
                        if (updatePlayers) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;

                // Deletes the row's cached file, directly when bound, otherwise through a DELETE
                // Intent to the cache service.
                case 19:
                    intent = null;
                    if (playlist != null) {
                        playlistItem = this.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(playlistItem.uri);
                                return true;
                            }
                            intent = new Intent("com.zalrerel.assala.AudioCache.action.DELETE", null, this
                                .getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else if (playlist != null) {
            AudioItem metadataItem = playlist.getItem(trackIndex);
            if (metadataItem != null) {
                boolean isUrl = metadataItem.type.isLiveStream();
                pendingTrackItem = metadataItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores any saved
     * dialog and status state. It then reads the autoplay row from the launching Intent. Unless
     * the manager is already busy, it loads or builds the playlist. While the manager is loading
     * or expanding, its broadcast delivers the playlist instead. Theme colors are applied last,
     * once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio575162_activity_title);
        boolean trackInfoPending = false;
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking a new one.
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable
                ("GettingTrackInfo");
            // A saved pending item means a track info fetch was cut off by recreation.
            trackInfoPending = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        if (!Audio575162_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio575162_track_types, R.array.Audio575162_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;    // 24 hours
                // When track info was showing or being fetched, 0 is passed as maxAge in place of
                // the 24 hours.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio575162/playlist_1015795_869643_575162";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio575162_track_files
                    , R.array.Audio575162_track_titles
                    , R.array.Audio575162_track_descriptions
                    , R.array.Audio575162_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy and its broadcast will bring the playlist. The flags are
            // computed only on a fresh start, since restored state already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio575162_track_types, R.array.Audio575162_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio575162_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is built once with its view kept in trackInfoView, so onPrepareDialog can fill it
     * each time and onSaveInstanceState can read its scroll. OK and cancel both clear
     * showingTrackInfo, so the dialog is not restored after recreation. Dialog 3 is the fetch
     * progress, and cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // The cancel is acted on only while a fetch is running. removeDialog
                            // discards the dialog so the next request builds a fresh one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share becomes an always-shown action when shareInActionBar is set and is removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and an animation requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its listener from posting a dialog after the activity is
        // gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands again. Share uses the service's now-playing text
     * and shareable uri when a track is loaded, or else the playlist's current item. Shuffle items
     * apply the mode but stay unhandled, so the superclass also sees them. Repeat items count as
     * handled only when a playlist exists. An unhandled item returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String EVENT = getAnalyticsEventName();
                String ACTIVITY = getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // An empty now-playing text, or the no-track string, shares nothing of its
                    // own, so only the uri or the app-name fallback below is used.
                    if (nowPlaying == null || nowPlaying.length() == 0
                        || nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                    shareText = nowPlaying;
                } else if (playlist != null) {
                    // With no service track loaded, the playlist's current item is shared. If that
                    // gives nothing, the app name is used.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildShareText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
                itemHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                itemHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                itemHandled = false;
                break;

        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause so refreshAdapter can restore it when the list
        // is shown again.
        savePlaybackState();
        retainingInstance = false;

    }

    /**
     * For dialog 3 the fetch is chosen by kind. A stream not matching lastBadHtml gets a
     * StreamStatusTask. An asset is opened from the playlist folder for an AssetInfoTask. Anything
     * else gets a RemoteInfoTask. Each listener ends in showTrackInfo. Failures and a missing item
     * post the dialog's removal and a toast through the handler, so they run after this prepare
     * call returns.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamStatusTask.Listener shoutcastListener = new StreamStatusTask.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                    showTrackInfo(trackItem, status, null);
                                }

                                @Override
                                public void onError(String detail, int errorCode) {
                                    // Only codes -1 and -3 record the detail, so later requests
                                    // for that stream skip the query. Other errors leave the
                                    // progress dialog for the user to cancel.
                                    if (errorCode == -3 || errorCode == -1)
                                        lastBadHtml = detail;
                                }
                            };
                            StreamStatusTask task = new StreamStatusTask(shoutcastListener);
                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            // A stream already known to fail goes straight to the info dialog with
                            // empty status, so only its title and description appear.
                            showTrackInfo(trackItem, StreamStatus.empty(), null);
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    showTrackInfo(trackItem, StreamStatus.empty(), trackInfo);
                                }
                            };
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String subdir = null;
                                String fileName = trackItem.uri;
                                // Relies on the playlist field being set. For example, folder
                                // music and uri a.mp3 open music/a.mp3, while a null or empty
                                // folder opens the uri alone.
                                subdir = playlist.folder;
                                String folderName = subdir;
                                if (folderName != null && !"" .equals(folderName)) {
                                    fileName = subdir + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Audio575162.this.showToast(getString(R.string.unable_to_get_track_info));
                                            }
                                        });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Audio575162.this.showToast(getString(R.string.unable_to_get_track_info));
                                }
                            });
                    }
                }
                break;

            case 2:
                // Title falls back to the no-title string. Artist, album, year, stream status and
                // description each show their text, heading and separator only when non-empty, and
                // are hidden otherwise. Nothing is filled unless showingTrackInfo is set and the
                // view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String txt = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(txt);
                    }
                    View tvHeading = null;
                    View viewSeparator = null;
                    TextView tvFirst = null;
                    tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                    viewSeparator = trackInfoView.findViewById(R.id.artist_line);
                    tvFirst = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tvFirst != null) {
                            tvFirst.setText(trackInfoArtist);
                            tvFirst.setVisibility(View.VISIBLE);
                        }
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.GONE);
                        }
                        if (tvFirst != null) {
                            tvFirst.setVisibility(View.GONE);
                        }
                    }
                    tvHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewSeparator = trackInfoView.findViewById(R.id.album_line);
                    tvFirst = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tvFirst != null) {
                            tvFirst.setText(trackInfoAlbum);
                            tvFirst.setVisibility(View.VISIBLE);
                        }
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.GONE);
                        }
                        if (tvFirst != null) {
                            tvFirst.setVisibility(View.GONE);
                        }
                    }
                    tvHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewSeparator = trackInfoView.findViewById(R.id.year_line);
                    tvFirst = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tvFirst != null) {
                            tvFirst.setText(trackInfoYear);
                            tvFirst.setVisibility(View.VISIBLE);
                        }
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.GONE);
                        }
                        if (tvFirst != null) {
                            tvFirst.setVisibility(View.GONE);
                        }
                    }
                    tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    tvFirst = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tvFirst != null) {
                            tvFirst.setText(trackInfoShoutcast);
                            tvFirst.setVisibility(View.VISIBLE);
                        }
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.GONE);
                        }
                        if (tvFirst != null) {
                            tvFirst.setVisibility(View.GONE);
                        }
                    }
                    tvHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewSeparator = trackInfoView.findViewById(R.id.description_line);
                    tvFirst = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.VISIBLE);
                        }
                        if (tvFirst != null) {
                            tvFirst.setText(trackInfoDescription);
                            tvFirst.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
                                .id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the
                                // description text has been laid out.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.GONE);
                        }
                        if (viewSeparator != null) {
                            viewSeparator.setVisibility(View.GONE);
                        }
                        if (tvFirst != null) {
                            tvFirst.setVisibility(View.GONE);
                        }
                    }
                }
        }
    }

    /**
     * Checks the submenu entries that match the current modes, read through getShuffleMode and
     * getRepeatMode so they agree with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(menuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                }


                MenuItem repeatModeItem = repeatSubMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the same code-to-type mapping as requestStoragePermissionAndSet, with the row saved in
     * pendingItemIndex. A denial or empty result sets nothing. The pending request is cleared for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    int number = 1;
                    setAsRingtone(pendingItemIndex, number);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    int number = 2;
                    setAsRingtone(pendingItemIndex, number);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    int number = 4;
                    setAsRingtone(pendingItemIndex, number);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Expandable playlists are refreshed from the manager's last status: EXPANDED expands again,
     * and SAVED loads the saved copy with a 24-hour maxAge. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio575162_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;    // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores, under the same keys. The dialog's scroll offset is
     * read from the live view only while the info dialog is showing. Otherwise the last stored
     * offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start and registers the three receivers with the local
     * broadcast manager. It then refreshes the player UI, which shows the no-track state until the
     * audio service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache service is bound inside the same guard, so both connections are requested
        // together and onStop releases them together.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalrerel.assala.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrerel.assala.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrerel.assala.Audio575162.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services, unregisters the receivers, drops the cached
     * views and collapses the refresh animation, so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio575162_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, and the controls keep their default background.
        // textColor goes to applyThemeColors, where -1 means use the theme's color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
