/*
 * Runs an audio playlist screen: a list of tracks over a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar. onStart binds AudioService for playback and
 * AudioCacheService for downloads and registers three local broadcast receivers, and onStop undoes
 * both. The activity's Playlist stays in step with the service's through isSamePlaylist. It comes
 * either from resource arrays or from Audio575163_PlaylistManager, whose load, expand and save
 * results arrive as broadcasts. Context menu groups set sounds, share, fetch track info into
 * managed dialogs and drive caching, which CacheSyncTask reconciles in the background.
 */
package com.zalrerel.assala;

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

/**
 * The activity is its own click listener for the control bar and also the adapter's row click and
 * context menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio575163
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Values 1 to 3 play three roles at once: the context menu group id of a sound entry, the
     * runtime permission request code, and the pendingRequestCode kept during the permission
     * detour. That lets onRequestPermissionsResult map a code straight back to a RingtoneManager
     * type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume or
     * drop the parked sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Managed dialog ids for showDialog: 2 shows the collected track info, and 3 is the progress
     * dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_LIVE_AUDIO_STATUS = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the app-wide preference file from getAppPreferences; their values are enum constant
     * names, read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Background reconciliation task; at most one is held here, replaced by startCacheSync and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView currentTrackView;
    /**
     * Receivers are registered with this LocalBroadcastManager in onStart and unregistered in
     * onStop; a non-null receiver field marks a live registration.
     */
    private LocalBroadcastManager localBroadcasts;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown by the list. It may be swapped for the service's instance when both describe
     * the same playlist, or for the manager's after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Sound request parked while a permission is asked for: the request type (1 to 3) and the
     * track position. A value of -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Static, so one checker serves every instance of this screen when isParentReachable asks
     * about the parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text put in the track title. It is kept even when the view cannot be found and is saved
     * across recreation so the title can be restored.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Set when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts the animation once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True when the playlist is built by the playlist manager rather than directly from resource
     * arrays. It controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are ready; onCreate
     * clears it on every creation.
     */
    private boolean playFirstOnRefresh;
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * serviceBinding is set when binding starts and is cleared with serviceBound in onStop, so
     * onStart does not issue a second bind while the first is still pending.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Tints for the control bar. Both start equal, and applyThemeColors derives them from the
     * toolbar theme or a swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = activeColor;
    /**
     * Set from the cache service's binder in cacheConnection and null until that connection
     * completes. Callers check it and, where they can, start the service with an intent instead.
     */
    private AudioCacheService audioCacheService = null;
    private AudioCacheClient cacheStatus = null;
    private boolean cacheBound = false;
    /**
     * Feature switches for the context menu entries and the share action. Each one is checked both
     * when entries are added and again when they are chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private int toolbarColor;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up. It is saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog; a null or empty value hides that field's heading,
     * rule and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog shows. It is saved as a
     * Parcelable so the fetch can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's url by hasNewHtml to decide whether to query the stream status
     * again. Being volatile, a write from any thread is visible to the next read.
     */
    volatile String lastHtml;
    private boolean titleVisible = false;
    /**
     * Built during activity construction on the main thread, so runnables posted from task
     * callbacks run there, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the current time view between visible and invisible on each tick, so the time blinks
     * while paused. titleVisible starts false, so the first tick hides the view and flips the
     * flag.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }});
    private int screenRotation = -1;
    private MenuItem refreshItem;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is played once
     * the playlist and the service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * String resource id of the app name used in the fallback share text; -1 means not yet looked
     * up.
     */
    int defaultTitleId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the service's position into the seek bar and time text, then reposts itself after
     * 1000 ms only while the service is playing. The loop therefore ends by itself on pause or
     * stop, and updatePlayerControls starts it again. It also ends once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means none is known, and the time text then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private static String getEventName() {
        // Lowercases the literal, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static ParentChecker decides reachability of a parent screen under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If settings may now be written and
        // requestWriteSettingsPermission parked a request, the flow continues to the storage
        // permission step; otherwise the parked request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play, pause and stop send an action intent to the service's class with startService
            // rather than calling it, and do nothing until playerConnection has set audioService.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and starts at the playlist's current index,
                    // or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
               }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves the track. Otherwise
                // only the local playlist's current index moves and the list is redrawn to show
                // it, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes as read from preferences and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. For example, a tap while
                // ONE_TRACK is set switches to ALL_TRACKS and toasts the repeating-all message.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries built in onCreateItemContextMenu carry the row position as item id and the
        // action as group id. An id of -1 marks an item not made that way, which is passed to the
        // superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are the sound entries. Each needs write-settings access first and then
        // storage access, either of which may be asked for through a dialog; the position travels
        // along in pendingTrackIndex.
        switch (item.getGroupId()) {
            case SET_RINGTONE_PERMISSION_REQUEST:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                }
            }
            break;

            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                }
            }
            break;

            case SET_ALARM_SOUND_PERMISSION_REQUEST:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                } else {
                    requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                }
            }
            break;

            case 4:
            // Share sends the row's listening text with an ACTION_SEND intent. A missing playlist
            // or item shows a toast and sends nothing.
            if (shareEnabled) {
                Intent i = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String text = buildListeningText(audioItem);

                        if (text.length() == 0) {
                            text = getString(
                                R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                        }

                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (i != null) {
                    startActivity(i);
                }
            }
            break;

            case 6: {
                // Track info stores the row's item and shows the progress dialog. The fetch itself
                // starts in onPrepareDialog, where live streams and other tracks take different
                // paths.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: // Download, then play
            {
                // Download then play: the play request is wrapped in an immutable PendingIntent
                // for AudioService and handed to the cache service as the autoplay action. It
                // carries the track index, playlist id, manager prefix, title and a PendingIntent
                // for the manager's load intent. Live streams and non-downloadable items are
                // skipped silently.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next keep the two
                        // PendingIntents apart, since PendingIntents that differ only in extras
                        // are otherwise matched as the same one.
                        int rid = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.zalrerel.assala.audio.action.PLAY",
                                                   null,
                                                   this,
                                                   AudioService.class);
                        intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", position);
                        intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.zalrerel.assala.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                        }
                        intent.putExtra("com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio575163_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.zalrerel.assala.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio575163_PlaylistManager.createLoadIntent(
                            this, "Audio575163_playlist.json");
                        intent.putExtra("com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, rid, intent, PendingIntent.FLAG_IMMUTABLE);
                        // A bound cache service takes the request directly. Otherwise the service
                        // is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                    audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadAudioIntent = new Intent(
                                    "com.zalrerel.assala.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadAudioIntent.putExtra(
                                    "com.zalrerel.assala.extra.FROM_URI", audioItem.uri);
                                downloadAudioIntent.putExtra(
                                    "com.zalrerel.assala.extra.AUTOPLAY", true);
                                downloadAudioIntent.putExtra(
                                    "com.zalrerel.assala.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadAudioIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: // Download
            {
                // Plain download uses the same two routes as above, with AUTOPLAY false and no
                // play request.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: // Cancel download
            {
                // Cancel works only through the bound cache service; without the binding this
                // entry does nothing.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop (groups 16 and 17) act only when the service is on this playlist
                // and this row is its current track. Resume playback is switched off before the
                // action is sent.
                if (audioService != null && this.playlist != null) {
                    boolean isPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && this.playlist != null) {
                    boolean isPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                // Restart from the beginning. For the current track the player seeks to 0 and the
                // cache's saved progress is zeroed; for any other row only the saved progress is
                // zeroed. The list is redrawn only if something changed.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = this.playlist.getUri(position);
                            audioCacheService.setProgress2(uri, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        String uri = this.playlist.getUri(position);
                        audioCacheService.setProgress2(uri, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // Delete from cache
            {
                // Delete from cache uses the bound service, or starts the service with a DELETE
                // intent when it is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zalrerel.assala.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item consumed, including ones whose checks failed
        // and did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        boolean restoreTrackInfo = false;

        setToolbarTitle(R.string.Audio575163_activity_title);

        // The control bar comes from a ViewStub inflated here. NO_ID keeps whatever id the
        // music_controls layout gives its root, and the stub is hidden if inflation yields no
        // view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached from an earlier lookup. Each control found gets this
        // activity as its click listener, and missing ones are skipped.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            // The app name's resource id is resolved once; -1 marks it unset.
            defaultTitleId = AppInfo.getAppNameResId(this);
        }

        // Restore state (if any) before expanding the playlist.
        //
        if (savedInstanceState != null) {
            // Track info survives recreation either as a shown dialog or as a fetch in progress
            // held in pendingTrackInfoItem. Either one sets restoreTrackInfo, which below chooses
            // a load age of 0 instead of one day.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is written back at once so the control bar shows it before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch did not ask for a specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnRefresh = false;
        // If the manager is neither loading nor expanding, this instance starts the work.
        // Otherwise the running job's broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Audio575163_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio575163_track_types,
                                      R.array.Audio575163_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // 86400000 ms is one day (24 × 60 × 60 × 1000). The saved playlist is loaded with
                // that age limit, or with 0 while track info is shown or being restored.
                long maxAgeMillis = !showingTrackInfo && !restoreTrackInfo ?
                                    86400000L : 0L;
                loadPlaylistFromService(maxAgeMillis);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio575163/playlist_1015795_869643_575163";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.addTracks(this,
                                          R.array.Audio575163_track_files,
                                          R.array.Audio575163_track_titles,
                                          R.array.Audio575163_track_descriptions,
                                          R.array.Audio575163_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out here; after
            // recreation they already came from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Audio575163_track_types,
                                          R.array.Audio575163_track_files);
                needsRefresh = playlistExpandable;
            }

            // Shows the refresh animation for an expansion already under way;
            // startRefreshAnimation defers it if the menu is not built yet.
            if (Audio575163_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded now; onDelayedAdLoad repeats the same call for ads that were
        // held back.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

    	// -1 selects colors from the toolbar theme rather than from a swatch.
    	applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LIVE_AUDIO_STATUS: {
                // The inflated view is kept in trackInfoView, and onPrepareDialog fills it on
                // every showDialog. OK and cancel both clear showingTrackInfo, so a recreated
                // activity does not reopen the dialog.
                trackInfoView = LayoutInflater.from(Audio575163.this).inflate(
                    R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog. Cancelling it cancels the fetch task, forgets the
                // pending item and removes the dialog, so the next request builds a fresh one and
                // prepares it again.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be refreshed. Its reference lets
        // the refresh animation expand and collapse it, and a start that was deferred earlier is
        // carried out now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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

        // Load any ads that were deferred.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops an in-flight track info fetch and drops the service reference; the binding itself
        // is released in onStop while bound.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // This entry only ever shows the no-current-track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh stores the list position and playback state before asking the manager to
            // expand the playlist again.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text: with a track loaded in the service, the now-playing text wrapped in the
            // listening-to string, followed by the item's url when shareable. Otherwise the
            // playlist's current item is used, and the app name when both are empty. Example:
            // now-playing "Song" with a shareable url u gives the listening-to text for Song, a
            // space, then u.
            String trackTitle = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, trackTitle);
                } else {
                    trackTitle = "";
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                trackTitle = buildListeningText(currentItem);
            }

            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_all) {
            // Repeat entries count as handled only when a playlist is loaded.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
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

        // Saves on every pause so refreshPlaylistView can scroll back after recreation or a
        // reload.
        savePlaybackState();

        retainingInstance = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // With no fully visible row the call returns -1, which is stored as 0 so the restore
            // scrolls to the top.
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            // getPreferences is private to this activity, separate from the app-wide file that
            // holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog of the info dialog. Each field's heading, rule and text show
        // together when the value is non-empty and are set to GONE otherwise, so the layout closes
        // up around missing fields.
        if (id == DIALOG_LIVE_AUDIO_STATUS) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the no-title string instead of hiding the row.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content. trackInfoScrollY is 0 for a new dialog and the saved offset
                        // after recreation.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. Managed dialogs are prepared again
            // when the activity restores them, so a fetch cut short by recreation restarts here
            // from the restored pendingTrackInfoItem.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                final boolean isLive = audioItem.type.isLiveStream();
                if (isLive) {
                    // Live stream: the status is queried only when hasNewHtml says the url differs
                    // from lastHtml. Otherwise the dialog opens straight away with an empty
                    // status, which leaves out the status lines.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        // A fetch error arrives as StreamStatus.empty(), shown without a status.
                        StreamStatusTask.Listener htmlListener = new StreamStatusTask.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                showLiveTrackInfo(audioItem, status);
                            }

                            @Override
                            public void onError(String html, int responseCode) {
                                // Only codes -1 and -3 keep the url in lastHtml; every other code drops it.
                                if (responseCode == -3 || responseCode == -1) {
                                    lastHtml = html;
                                }
                            }
                        };

                        // Kept in trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        StreamStatusTask htmlTask = new StreamStatusTask(htmlListener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                    } else {
                        showLiveTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    // File and remote tracks share one listener. Both callbacks clear the task and
                    // the pending item first, then post the dialog work to the handler.
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onFetchError(final String errorMessage) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        String msg;
                                        if (errorMessage != null && errorMessage.length() > 0) {
                                            msg = Audio575163.this.getString(R.string.error_parsing_track_info_data_with_error, errorMessage);
                                        } else {
                                            msg = Audio575163.this.getString(R.string.error_parsing_track_info_data);
                                        }

                                        if (msg != null && msg.length() > 0)
                                            Toast.makeText(Audio575163.this, msg, Toast.LENGTH_LONG).show();

                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        if (trackInfo != null) {
                                            // Tag fields come from the fetched info and the
                                            // description from the playlist item, and the dialog
                                            // opens scrolled to the top.
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                            // Non-live tracks have no stream status, so the empty
                                            // value hides that section.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_LIVE_AUDIO_STATUS);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened as file descriptors under the playlist's folder:
                    // folder "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty
                    // folder uses the uri alone. Every other track is read by its uri through
                    // RemoteInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        String msg = getString(R.string.error_parsing_track_info_data, audioItem.uri);
                                        if (msg != null && msg.length() > 0) {
                                            Toast.makeText(Audio575163.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With nothing to fetch, the dialog is removed on a later pass of the handler,
                // after showDialog has finished with it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    private boolean hasNewHtml(String htmlUrl) {
        boolean has = false;

        // True only for a non-null url that differs from lastHtml. A null url gives false, and url
        // "u" with lastHtml "u" also gives false, so that stream is not queried again.
        if (htmlUrl != null) {
            if (lastHtml == null || !htmlUrl.equals(lastHtml)) {
                has = true;
            }
        }

        return has;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu item that matches the stored shuffle mode each time the menu
                // is about to show.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default check, and the switch overrides it for the two repeating
                // modes.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                    case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                }

                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Completes a sound request after the runtime storage prompt: a grant for codes 1 to 3
        // sets the parked track as the matching sound type, and a denial or an empty result does
        // nothing.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The parked request is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped activity re-syncs expandable playlists from the manager's status:
        // an expanded playlist is expanded again and a saved one reloaded with the one-day limit.
        // Other states are left alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio575163_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromService(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here mirror the ones read in onCreate. The pending item is written only
        // while a fetch is in progress, so its presence alone signals one.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player and the cache service together, and both connections complete later
        // through playerConnection and cacheConnection. PLAYER_TYPE 0 is the same value the play
        // requests use.
        if (!serviceBound && !serviceBinding) {
            serviceBinding   = true;
            Intent intent = new Intent("com.zalrerel.assala.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so a start after a
        // stop registers it once. onStop clears the fields again.
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.zalrerel.assala.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalrerel.assala.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalrerel.assala.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalrerel.assala.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrerel.assala.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Controls are refreshed now from whatever service reference exists, and again once
        // playerConnection connects.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved through the manager unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio575163_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        // The cache task is cancelled because its result redraws this activity's list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBound alone guards both unbinds, because onStart binds both services together.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound   = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared view references are looked up again on next use, and with seekBar null the
        // progress loop stops at its next run.
        currentTrackView = null;
        seekBar       = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int palette) {
        // -1 means no swatch color, and the control bar keeps its current background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Icons and texts are recolored from the palette value, where -1 falls back to the toolbar
        // theme.
        applyThemeColors(palette);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do.
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. The header uses the track title, or a generic title
        // when the row has no item.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track info entry is offered only when the row resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(SET_RINGTONE_PERMISSION_REQUEST,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUND_PERMISSION_REQUEST,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries follow the row's cache record; the player entries follow its state.
            PlaylistAdapter.addCacheEntries(menu, position, item, audioCacheService);
            PlaylistAdapter.addPlayerEntries(menu, position, audioService, this.playlist);
        }
    }

    // Starts a CacheSyncTask in place of one still running, so that one runs at a time.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Fills the track info fields for a live stream from its status.
    private void fillLiveTrackInfo(AudioItem item, StreamStatus st) {
        String shoutcast;
        // Any status other than the instance StreamStatus.empty() returns gets the full text.
        // Example: item "Radio" with song "News" gives the title Radio, a blank line, then News,
        // plus a five-line block for online state, current and unique listeners, peak, maximum and
        // bitrate.
        if (st != null && st != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = st.getSongTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + st.getSongTitle() :
                item.title;

            shoutcast =
                getString(st.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(
                    R.string.metadata_current_listeners,
                    st.currentListeners,
                    st.uniqueListeners) + lineSeparator +
                getString(
                    R.string.metadata_peak_listeners,
                    st.peakListeners) + lineSeparator +
                getString(
                    R.string.metadata_max_listeners,
                    st.maxListeners) + lineSeparator +
                getString(
                    R.string.metadata_bitrate,
                    st.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Live streams carry no tag fields, and these empty values hide those rows in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showLiveTrackInfo(final AudioItem item, final StreamStatus st) {
        // Ends the fetch state first. The dialog swap then runs on the handler's thread, because
        // this is reached from the status task's callback as well as directly.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillLiveTrackInfo(item, st);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_LIVE_AUDIO_STATUS);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Parks the request, then explains why write-settings access is needed. OK opens the
        // system screen for this package under WRITE_SETTINGS_REQUEST, and cancel, back or any
        // other button drops the parked request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalrerel.assala"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean requestReadWritePermission(final int requestCode, final int position) {
        // Returns true only when storage write access is already granted. Otherwise it asks for
        // access, first showing a rationale dialog when the system says one is due, and returns
        // false so the caller waits for onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is read from pendingRequestCode when OK is
                                    // tapped; it still holds requestCode unless another request
                                    // has replaced it.
                                    ActivityCompat.requestPermissions(Audio575163.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                        }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            granted = true;
        }

        return granted;
    }

    private void setSoundWithStoragePermission(int requestType, int position) {
        // With storage access granted, the sound is set at once and the parked request cleared;
        // otherwise onRequestPermissionsResult finishes the job.
        if (requestReadWritePermission(requestType, position)) {
            switch (requestType) {
                case SET_RINGTONE_PERMISSION_REQUEST: {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String toastMessage) {

        // The local playlist is reshuffled every time shuffle is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is reshuffled only if its order differs from the local one, or if
        // there is no local playlist. When both fields hold the same object, as after
        // playerConnection adopts the service playlist, it has just been shuffled and is left
        // alone.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = true;
                    }
                } else {
                    shuffle = true;
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name in the app-wide file, so it outlives this screen and is
        // applied to later playlists.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        // The service, local playlist, indicator and preference are all updated, so the mode holds
        // whichever playlist ends up playing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Keep in mind that we need MANAGE_WRITE_SETTINGS permission prior to calling
    // this method.
    //
    private void setTrackAsSound(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external storage, a
        // toast naming the sound type explains the failure.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams cannot become sounds. A ringtone request on a device without a
                    // phone radio is refused with its own toast; otherwise SetRingtoneService
                    // receives the item, the playlist folder and the type.
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                "com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra(
                                "com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra(
                                "com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Maps the three RingtoneManager types used here to display names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    private void savePlaylistToService() {
        // The playlist object itself goes to the manager through its static setCurrentPlaylist,
        // and the intent only names the file to write.
        final Intent intent = new Intent("com.zalrerel.assala.Audio575163.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio575163_PlaylistManager.class);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575163_playlist.json");
        Audio575163_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylistFromService(long maxAgeMillis) {
        // PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the result and
        // PLAYLIST_NOT_LOADED starts an expansion. maxAgeMillis is passed through as the age
        // limit.
        final Intent intent = new Intent("com.zalrerel.assala.Audio575163.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio575163_PlaylistManager.class);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575163_playlist.json");
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Asks the playlist manager to expand the playlist from its resources.
    //
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zalrerel.assala.Audio575163.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio575163_PlaylistManager.class);
        // An empty builder with the stored modes and the owner class seeds the manager. The
        // resource array ids in the extras say what to expand, and the result is saved to the
        // named file afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio575163/playlist_1015795_869643_575163";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio575163_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575163_track_files);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575163_track_titles);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575163_track_descriptions);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575163_track_types);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575163_playlist.json");
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // stops it.
        startRefreshAnimation();
    }

    private SharedPreferences getAppPreferences() {
        // App-wide preference file for the shuffle and repeat modes, distinct from the
        // activity-private file holding the list position.
        return getSharedPreferences("com.zalrerel.assala.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name wins, defaulting to SEQUENTIAL when absent. The playlist, the service
        // and finally SEQUENTIAL are consulted only when no preferences object comes back. A
        // stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String shuffleModeValue = preferences.getString(
                PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order of sources as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String repeatModeValue = preferences.getString(
                PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }

        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode :
                         (audioService != null) ? audioService.getRepeatMode() :
                         Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                                                                  this,
                                                                  this,
                                                                  this.playlist,
                                                                  R.layout.audio_list_row_audio575163);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore current position.
        //
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The scroll restore uses the index stored by savePlaybackState, or 0 when none was
        // stored.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Now that the playlist has changed, see if we need to start it.
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or is paused on a different
            // playlist; a session on this playlist is left alone. Example: AutoPlayTrack 2 with
            // the service stopped plays index 2. The request is dropped either way, while a
            // missing service keeps it for playerConnection.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnRefresh) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so the return leaves playFirstOnRefresh as it is.
                return;
            }

            playFirstOnRefresh = false;
        }
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the refresh in progress, and clearing
            // the flag stops onCreateOptionsMenu from starting it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also cancels a deferred start that has not reached the menu yet.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Writing system settings needs a runtime grant only from API 23 on; below that it is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a radio. PHONE_TYPE_NONE, for example a
        // tablet without cellular, counts as having none.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updatePlayerControls() {
        // Looks the seek bar up each time because onStop clears it. With the service on this
        // playlist, the bar's maximum is the track duration, so positions from getCurrentPosition
        // and POSITION_CHANGED map straight onto it. Otherwise everything is reset to the no-track
        // state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it reads
                    // no-track, so an error message or a blank stopped title set by the receiver
                    // is kept.
                    if (currentTrackView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position;
                    position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Starts the progress loop, which keeps itself going while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. User drags seek the service
                // only while it is on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }

                            // It may take a few seconds to update the position, so we'll just
                            // update the text view manually.
                            //
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // Rows are redrawn to match the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and isSamePlaylist matches them; most service-driven
        // updates on this screen are gated on it.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean cachedFileExists(String path) {
        // The cache record's path is resolved through the cache service; the result is false
        // without the service or for a null or empty path.
        return audioCacheService != null && path != null && path.length() > 0 &&
               new File(audioCacheService.getFilePath(path)).exists();
    }

    private void applyThemeColors(int swatchColor) {
        // -1 takes the active color from the toolbar theme's primary text color, keeping the
        // previous value when no theme is set; any other value becomes the active color directly.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }

        // The inactive color is derived from the active one through the toolbar theme, or equals
        // it when there is no theme.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTrack =
            (TextView) findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(activeColor);
        }

        TextView currentTime =
            (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive, and updateModeIndicators later recolors them by mode.
        ImageView shuffle =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime =
            (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows exactly one of play and pause: pause only while playing with the service on this
        // playlist, play otherwise.
        playing = playing && isPlayingThisPlaylist();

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

    // Builds the "listening to" text for the given track.
    //
    private String buildListeningText(AudioItem audioItem) {
        // Puts the title first, then any of artist, album and year in parentheses separated by
        // commas, then the url when shareable. Example: title "Song", artist "Band", no album and
        // year "1999" give "Song (Band, 1999)". An untitled item uses its url alone, a null item
        // an empty string, and the result is always wrapped in the listening_to string.
        String title = "";

        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // We'll add metadata if any is there.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;

                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title += ")";
                }

                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused with its text replaced, so quick repeated toggles update a
            // single message rather than queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The view lookup is cached after the first success.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored. The view is found again after onStop or playTrackAt have cleared it.
        statusText = text;
        if (currentTrackView == null) {
            currentTrackView = (TextView) findViewById(R.id.track_title);
        }
        if (currentTrackView != null) {
            currentTrackView.setText(text);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by its which argument;
        // back or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void playTrackAt(int position) {
        // The local index moves even when nothing can be played. The item is looked up through the
        // adapter, so playback needs the list adapter as well as the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                              adapter.getItem(position) :
                              null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTrackTitle to find the title view again.
            currentTrackView = null;

            // While the binding has not completed, binding with the play intent lets
            // playerConnection refresh the controls on connect; otherwise the controls are
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The checks below allow serviceReference to yield
            // null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBound is what onStart, onStop and playTrackAt check before binding or
            // unbinding.
            serviceBound = true;
            updatePlayerControls();

            // Blink the time while the service is paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startTitleBlink();
                }
            }

            // Reconciles the playlists. A missing or empty service playlist receives this one.
            // When both describe the same playlist, the activity adopts the service's instance, so
            // index and state changes made by the service show up in the list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending autoplay requests run once the service is there, and both flags are
                // cleared so refreshPlaylistView does not repeat them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnRefresh = false;
                } else if (playFirstOnRefresh) {
                    playTrackAt(0);
                    playFirstOnRefresh = false;
                }
            }

            updateModeIndicators();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the service to the shared cache file and merges this screen's own cache
            // file into it. It then reconciles the list's cache state in the background.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio575163_cache.dat");
            startCacheSync();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping also forces the time view visible, since a blink may have left it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Modes come from preferences rather than from the playlist, so the indicators match what
        // the next playlist will receive.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalrerel.assala.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrerel.assala.extra.STATE");
                intent.getIntExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

                // The extra holds a PlayerState constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets progress ahead of the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped blanks the title unless it already reads no-track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing refreshes all controls, which also restarts the progress loop.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                }

                // Every state change redraws the rows and re-runs the cache sync, so per-row cache
                // states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                startCacheSync();
            } else if ("com.zalrerel.assala.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move both the bar and the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrerel.assala.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.zalrerel.assala.extra.NOW_PLAYING_TEXT");
                // Empty text shows no-track. While stopped with some other text shown, the title
                // is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.zalrerel.assala.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.zalrerel.assala.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                String errorMessage = intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL uses the shuffle icon in the inactive color; SHUFFLE only recolors to
            // active and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat
            // icon and differ by color: inactive for OFF, active for ALL_TRACKS.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track if it
    // is playing an older version of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist field and newPlaylist are the same object when this is called from
                // PlaylistManagerReceiver. If the service's playlist does not hold that playlist's
                // items in the same order, it must at least be the same playlist as newPlaylist by
                // isSamePlaylist.
                // Otherwise the method returns here and the service keeps its own playlist and
                // state.
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Our first attempt to find the track will be by index, if it seems correct.
                    //
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if that slot still holds the item it is playing,
                    // and is applied to the new playlist. Otherwise the item is searched for in
                    // the new playlist, first as an item and then by its uri. Example: the service
                    // plays X at index 3 and the new playlist has X at 5, giving 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Try and find the item, by looking at the new playlist.
                        //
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

                    // A result of -1 or one out of range leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each playlist item's cache record, off the main thread, with whether its file
     * exists and with the player's state. It returns whether any record changed, so onPostExecute
     * can redraw the list. activity must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio575163 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // With keepFilesOnStorage false, fileExists below is always false, so every
                // downloaded record is reset.
                boolean keepFilesOnStorage = CacheSettings.keepFilesOnStorage();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no entry matches it.
                    boolean playerIsRunning = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());

                    AudioItem currentAudioItem = playerIsRunning ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone is marked not
                                // downloaded. One not marked downloaded but in state DOWNLOADED is
                                // marked downloaded if its file is there, and reset to NONE if
                                // not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepFilesOnStorage &&
                                        activity.cachedFileExists(cacheItem.filePath);

                                    // It if doesn't exist, reset status so that we won't get
                                    // any ghosts in the system.
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepFilesOnStorage &&
                                        activity.cachedFileExists(cacheItem.filePath);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto download is on. A
                                // PLAYING or STREAMING record that is not the running current item
                                // is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playerIsRunning || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current item's record takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Other player states
                            // leave it as it is.
                            if (playerIsRunning && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, newState);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Update the state for all the cached files in the current
                    // playlist.
                    //

                    int size = activity.playlist.size();
                    // Without the player only the file checks run. The continue statements skip
                    // records that need no change, so updateList is set only for ones that did
                    // change.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepFilesOnStorage &&
                                        activity.cachedFileExists(cacheItem.filePath);

                                    if (fileExists) {
                                        continue;
                                    }

                                    // It if doesn't exist, reset status so that we won't get
                                    // any ghosts in the system.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = keepFilesOnStorage &&
                                        activity.cachedFileExists(cacheItem.filePath);

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService serviceInstance = activity.audioCacheService;
            }

            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
            // Nothing much to do here
        }

        @Override
        protected final void onPostExecute(Boolean updateList) {
            // Results of a cancelled task are dropped; otherwise the list redraws only when a
            // record changed.
            if (!isCancelled()) {
                if (updateList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalrerel.assala.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrerel.assala.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated before the field is replaced, so it tells whether the service
                // held no playlist or the previous one.
                boolean hasSameAsPlaylist =
                    (audioService != null && (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is taken from the manager's static slot, given the stored
                // modes, pushed to the service, shown and saved back through the manager.
                Playlist newPlaylist = Audio575163_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistToService();

                    // When the service held no playlist or the old version, it is given the new
                    // one outright, even after syncServicePlaylist.
                    if (hasSameAsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();
                    // Resumes the paused blink on the newly adopted playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist, if we can
                  expandPlaylist();
            } else if ("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like the loaded case, but nothing is saved here because the expand
                // request already asked the manager to save after expanding, and the refresh
                // animation stops.
                boolean hasSameAsPlaylist =
                    (audioService != null && (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio575163_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (hasSameAsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.zalrerel.assala.Audio575163.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a failed expansion changes the screen, by stopping the refresh animation;
                // load and save errors leave it as it is.
                String statusValue = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
