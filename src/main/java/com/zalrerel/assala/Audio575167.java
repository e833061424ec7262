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

/**
 * Activity that shows a list of {@link AudioItem}s and controls their playback through the {@link AudioService}.
 */
public class Audio575167
    extends AndromoActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Decides whether the parent activities of this activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls panel, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Text last put in the title view by setTrackTitle. It survives recreation under the
     * "StatusText" key, and comparing it with the no_track string tells updatePlayerControls and
     * the service receiver whether a real title is showing.
     */
    private String statusText;
    /**
     * Reference to the AudioService once bound.
     */
    private AudioService audioService;
    /**
     * Use this to receive STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR broadcast messages coming from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True if bound to the cache service, false if not bound.
     */
    private boolean cacheServiceBound;
    /**
     * Reference to the caching service once bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Use this to receive broadcast messages coming from the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Use this to receive broadcast messages coming from the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Use this to register for local-only broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reference to the background cache synchronization task.
     */
    private CacheSyncTask cacheTask;

    /**
     * This view is the layout for the dialog that displays the track information.
     */
    private View trackInfoView;
    /**
     * Saves the Y scroll position of the scrollview for the track info text.
     */
    int trackInfoScrollY;
    /**
     * Saved title, album, artist, year, Shoutcast info, and description text for track info window.
     */
    String trackInfoTitle;
    /**
     * Like trackInfoTitle, these strings are written by fillTrackInfo or by the track info
     * listener, saved and restored through the instance Bundle, and read by onPrepareDialog, which
     * hides any section whose string is null or empty. fillTrackInfo resets artist, album and year
     * to empty strings, so one of those sections reappears only when a lookup supplies its value.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * If a track info fetch is pending, the AudioItem with that info is in this field. Otherwise this field is null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Reference to the task used in the background to fetch track info text.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last track info HTML source, used to avoid unneeded refetches.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True if the playlist contains items that need to be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True if the first track should start playing once the playlist and service are ready.
     */
    private boolean autoPlayPending;
    /**
     * True while the activity is being recreated after a configuration change.
     */
    private boolean retainingInstance;
    /**
     * RecyclerView that will display our list of audio tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * LayoutManager sub-class that defines how the RecyclerView arranges and scrolls items.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Reference to the refresh action in the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * The refreshSpinnerPending field is true if the refresh progress must be shown once the menu is ready.
     * The needRefreshAction field is true if the menu needs a refresh action.
     */
    private boolean refreshSpinnerPending, needRefreshAction;
    /**
     * True if we're presently showing the track info dialog, false if not.
     */
    boolean showingTrackInfo;
    /**
     * The current playlist associated with this activity.
     */
    private Playlist playlist;
    private AudioCacheClient cacheListener;
    /**
     * -1 until the app name resource id is loaded in onCreate.
     */
    int appNameResId = -1;

    // Remembers which permission request is pending and for which track.
    private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;
    /**
     * This is the type of audio player we will use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reference to a Toast object used to give information to the user.
     */
    private Toast toast = null;

    /**
     * Colors used for the icons in the music controls.
     */
    private int primaryIconColor = 0xdfffffff;
    /**
     * Starts equal to the primary color; applyThemeColors replaces both and derives this one from
     * the toolbar theme and the primary color. The shuffle and repeat indicators use it for their
     * off state and the primary color when a mode is on.
     */
    private int inactiveIconColor = 0xdfffffff;
    /**
     * True if we are currently bound to the service, false if not.
     */
    private boolean serviceBound = false;
    /**
     * True if we are in the process of binding to the service, false if not.
     */
    private boolean serviceBindRequested = false;
    /**
     * True if ringtone handling is enabled.
     */
    private boolean allowRingtone = true;
    /**
     * True if notification sound handling is enabled.
     */
    private boolean allowNotificationSound = true;
    /**
     * True if alarm sound handling is enabled.
     */
    private boolean allowAlarmSound = true;
    /**
     * True if share handling is enabled.
     */
    private boolean allowShare = true;
    /**
     * True if share is shown as an action in the options menu.
     */
    private boolean showShareInMenu = true;
    /**
     * Toggled by the blink timer to show and hide the current time text.
     */
    private boolean progressTextVisible = false;
    /**
     * Handler instance used to post Runnables to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time.
     */
    private int displayRotation = -1;
    /**
     * Index of the track to play automatically, or -1 if none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The playButton and pauseButton fields hold references to the control buttons.
     */
    private ImageButton playButton, pauseButton;
    /**
     * TextView object used to display the currently playing track.
     */
    private TextView trackTitleView;
    /**
     * SeekBar control that shows the player's current position and allows changing the play position.
     */
    private SeekBar seekBar;
    /**
     * TextView used to show the current time position while audio is playing.
     */
    private TextView currentTimeView;
    /**
     * TextView used to show the total audio length.
     */
    private TextView totalTimeView;

    /**
     * Receives the AudioService binding requested in onStart and in playTrackAt. Connecting is
     * where the activity and the service settle which playlist they share, and where pending
     * auto-play requests are carried out, since playTrackAt needs audioService to be set.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be the ServiceBinder handed out by the service. The
            // reference it holds is read with get(), and later steps test audioService for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first, with the activity's playlist as it stands;
            // updatePlayerControls shows the idle state unless this playlist is the one the
            // service holds.
            updatePlayerControls();
            // A paused service playing this playlist makes the elapsed time blink, as the Paused
            // broadcast would if it arrived while bound.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                blinkProgressText();
            }
            // Playlist reconciliation: when the service already holds a non-empty playlist, it is
            // adopted only if isSamePlaylist says it is this activity's list. A different list is
            // left in place, so another playlist's playback is not replaced. An empty or absent
            // service playlist is replaced by this activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; adopt it if it is ours.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the rows and the player share one
                        // current index and one order. The adapter is pointed at it so the rows
                        // redraw from that list.
                        playlist = servicePlaylist;
                        // As at the other hand-overs, startIndex is reset to 0 and resume playback
                        // is turned off.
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
                // The AutoPlayTrack index from the launch intent wins over autoPlayPending, which
                // only plays track 0. Both are cleared after use, so a later reconnect from
                // onStart does not start the track again. initializeData carries out the same
                // requests when the playlist becomes ready while the service is already bound.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes; getShuffleMode and
            // getRepeatMode can fall back to the service's modes now that it is bound.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding that onStart makes together with the audio binding.
     * While audioCacheService is null, the context menu offers no cache entries and CacheSyncTask
     * makes no changes.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The service is given "audio_cache.dat" and then "Audio575167_cache.dat" is merged.
            // Both calls happen before the sync starts, so the sync reads the records as they
            // stand after both.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio575167_cache.dat");
            // Started here because CacheSyncTask needs audioCacheService to be set;
            // AudioServiceReceiver starts it again on each player state change.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Timer used to make the current time text blink while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it. Starting from false, the first
        // tick hides the time text, the next shows it, and so on. stopProgressBlink ends the cycle
        // and forces the text visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressTextVisible ? View.VISIBLE : View.INVISIBLE);
                progressTextVisible = !progressTextVisible;
            }
        }
    });

    /**
     * Runnable used to update elapsed time while playing. Posts itself
     * again every second as long as audio is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so a run that was already posted returns here, and the
            // once-a-second chain ends when the activity stops.
            if (audioService == null || (seekBar == null)) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // A position of -1 from the service means it has none to report; the label then shows
            // 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                // Build elapsed time text and send it to the UI.
                String text = TimeFormatter.format(pos);
                setCurrentTimeText(text);
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // If audio is still playing, schedule another run.
            if (audioService.isPlaying()) {
                // Rescheduling depends on isPlaying at the moment of the run, so after a pause or
                // stop the chain ends at the next run. updatePlayerControls posts it again when it
                // finds the service playing.
                seekBar.postDelayed(this, 1000);
            }
        } // run
    }; // progressUpdater

    /**
     * Row clicks arrive with the adapter index. A negative index, such as RecyclerView.NO_POSITION
     * (-1), is ignored before any playback starts.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        // Start playing the selected track.
        playTrackAt(index);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    } // onItemClick

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Without a playlist, or with an index outside it, no entries are added.
        if ((playlist == null) || (!playlist.isValidIndex(index)))
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            // Each entry's group id selects the action in onContextItemSelected, and its item id
            // carries the row index, which is how that handler knows which track was chosen.
            menu.setHeaderTitle(item.title);
            // Add "Track Info" option to the menu.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when it is enabled and isCellularPhone does not rule out
        // a phone radio; startSetRingtoneService repeats the radio test for type 1.
        if (allowRingtone && isCellularPhone())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (allowNotificationSound)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (allowAlarmSound)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (allowShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The offline cache entries follow the row's cache record; the player's follow its state.
        if (item != null && audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem cacheItem = audioCacheService.getItem(item.uri);
            // Cache entries depend on the record's state: CANCELLED or ERROR offers resume (group
            // 13); a downloaded record offers delete (19); any other state except QUEUED and
            // DOWNLOADING offers download and play (11) and download (12). A record that is QUEUED
            // or DOWNLOADING gets no cache entry at all.
            if (cacheItem.state == CacheItem.CacheState.CANCELLED || cacheItem.state == CacheItem.CacheState.ERROR)
                menu.add(13, index, 0, R.string.audio_context_menu_resume_download);
            else if (cacheItem.downloaded)
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            else if (cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        // The remaining entries are added by PlaylistAdapter.addPlayerEntries from the row index,
        // the service and the playlist. onContextItemSelected handles groups 14 to 18 as play,
        // pause, stop and rewind to start.
        PlaylistAdapter.addPlayerEntries(menu, index, audioService, playlist);
    } // onCreateItemContextMenu

    /** Starts a CacheSyncTask in place of one still running, so that one runs at a time. */
    private void startCacheSync() {
        // cancel(true) on the older task makes its loop stop at the next per-item check and keeps
        // its onPostExecute from redrawing the rows.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads the playlist and
        // both service references through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio575167_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity is not a detail activity.
     *
     * @return Always returns false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static ParentChecker with the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * This activity implements the toolbar.
     *
     * @return Always returns true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettingsPermission passes to
        // startActivityForResult when it opens the system write-settings screen. The result code
        // is not used; only whether canWriteSettings now holds.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings()) {
                    // Permission granted; we are now allowed to update the ringtone/alarm/notification sound.
                    if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                        // The deferred request resumes at the storage-permission step, with the
                        // request code (1, 2 or 3) and the track index that were saved before the
                        // settings screen opened.
                        checkPermissionForSetting(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else {
                    // Permission denied.
                    pendingPermissionRequest = pendingPermissionTrack = -1;
                }
                break;
        }

        // Pass request to the base class implementation now.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the play, pause, stop, previous, next, shuffle and repeat controls wired in
        // onCreate; the views are told apart by id.
        if (view == null)
            return;

        int itemId = view.getId();

        // Play hands the activity's playlist to the service even when another playlist was
        // playing, then sends the service's play action with the playlist's current index. Without
        // a bound service nothing happens.
        if (itemId == R.id.play) {
            if (audioService != null) {
                // Play the current track.
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;

                // The intent targets the service's own class and action names; startService
                // delivers the command to the service this activity is bound to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Add the index of the currently-set track so the service will play it.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }
        else if (itemId == R.id.pause) {
            if (audioService != null) {
                // Pass the pause request to the service.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                // Pass the stop request to the service.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (itemId == R.id.prev) {
            // If the currently playing track is from our playlist, pass request to service.
            // Otherwise change the current track without taking any action on the actual player.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    // Update the list on the UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (itemId == R.id.next) {
            // If the currently playing track is from our playlist, pass request to service.
            // Otherwise change the current track without taking any action on the actual player.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Update the list on the UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (itemId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so one tap from it turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (itemId == R.id.indicator_repeat) {
            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            } // switch
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index given when the menu was built, and the group id selects the
        // action. An id of -1 carries no row and goes straight to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        boolean logAction = false;
        Intent intent = null;
        AudioItem audioItem = null;

        switch (groupId) {
            // Groups 1, 2 and 3 (ringtone, notification sound, alarm sound) share one flow. The
            // system write-settings grant is checked first. With it, checkPermissionForSetting
            // handles storage permission and starts the service. Without it,
            // requestWriteSettingsPermission remembers the request and opens the settings screen,
            // after which onActivityResult resumes it.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        checkPermissionForSetting(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        checkPermissionForSetting(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        checkPermissionForSetting(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Share builds the text from the row's item, uses the app name when that text is
            // empty, and starts a plain-text ACTION_SEND with it.
            case 4:
                // Share a text about the selected item.
                if (allowShare) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = buildListeningToText(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The field must be set before showDialog(3), because onPrepareDialog for the progress
            // dialog reads pendingTrackInfoItem to decide what to fetch. onSaveInstanceState also
            // saves it, so the fetch can start again after recreation.
            case 6:
                // Show the track info for the selected item.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;

                        // Display the Getting Track Info progress dialog:
                        showDialog(3);
                    }
                }
                break;

            // Download and play is offered only for downloadable items that are not live streams.
            // A PLAY intent for AudioService is prepared with the row index, playlist id,
            // playlist-manager prefix, title and a PendingIntent that reloads the playlist file.
            // The cache service fires it once the download completes, so the service can then play
            // the right track.
            case 11:
                // Cache the selected item and play it once it is cached.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        // Two separate request codes from RequestCodes.next keep the load and
                        // autoplay PendingIntents distinct, since PendingIntent matching ignores
                        // extras and could otherwise treat a new intent as an existing one.
                        int downloadRequestCode = RequestCodes.next();

                        Playlist srcList = this.playlist;
                        String itemTitle = trackItem.title;
                        Intent playIntent = new Intent("com.zalrerel.assala.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
                        if (srcList != null) {
                            playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_ID", srcList.id);
                        }
                        playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX", Audio575167_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the intent.
                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            playIntent.putExtra("com.zalrerel.assala.extra.TITLE", itemTitle);
                        }

                        // Use the Playlist Manager's load intent, so the service loads the correct file.
                        Intent loadIntent = Audio575167_PlaylistManager.createLoadIntent(this, "Audio575167_playlist.json");
                        playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // The cache service fires this PendingIntent once the download is complete.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // Without a PendingIntent, a toast reports the failure and the event is
                        // consumed without logging.
                        if (autoplayIntent != null) {
                            // A bound cache service gets the request directly. Otherwise a
                            // DOWNLOAD intent with the URI, the autoplay flag and the
                            // PendingIntent is sent to AudioCacheService through the application
                            // context.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrerel.assala.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            logAction = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                // Cache the selected item without playing it.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Download only uses the same checks as group 11 but no autoplay intent; the
                    // unbound path sends AUTOPLAY false.
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Resume caching the selected item.
                if ((playlist != null) && (audioCacheService != null)) {
                    // Resume has no intent path: it runs only while the cache service is bound.
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                        audioCacheService.download(trackItem.uri);
                }
                break;

            // Groups 14 and 15 both start the row's track and mark the action for logging.
            case 14:
            case 15:
                playTrackAt(index);
                logAction = true;
                break;

            // Pause (16) and stop (17) act only when this playlist is the service's and the row is
            // its current index; for any other row nothing is sent.
            case 16:
                // Pause the track if it is the current one of the playing playlist.
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop the track if it is the current one of the playing playlist.
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind (18): when the row is the track being played, the service seeks to 0 and the
            // cached progress of its URI is set to 0. For any other row only the cached progress
            // is reset, which needs the cache service bound. For example, rewinding a non-current
            // row while the cache service is unbound changes nothing and skips the redraw.
            case 18:
                // Reset the track to its start.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Update the list on the UI.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete (19) removes the cached file, either through the bound service or with a
            // DELETE intent to AudioCacheService.
            case 19:
                // Remove the item from the cache.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.uri);
                        }
                        else {
                            intent = new Intent("com.zalrerel.assala.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Groups not listed here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        if (logAction) {
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
        }
        // Every handled group consumes the event, even when its conditions left it doing nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for the whole lifetime of the activity; onStart registers and onStop unregisters
        // the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Tell the base class to set the title of the activity.
        setToolbarTitle(R.string.Audio575167_activity_title);

        // Inflate the music controls.
        ViewStub controlsSkeleton = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a ViewStub. Inflating it replaces the stub with the music_controls
        // layout, so this happens before the buttons below are looked up.
        if (controlsSkeleton != null) {
            controlsSkeleton.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsSkeleton.setInflatedId(View.NO_ID);
            View trueControls = controlsSkeleton.inflate();

            // If we failed to inflate the player controls, hide the stub instead.
            if (trueControls == null)
                controlsSkeleton.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons only need this activity as their
        // click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Optional optimization if each item has same size.
        recyclerView.setHasFixedSize(true);

        // savePlaybackState reads this layout manager's first fully visible position, and
        // initializeData scrolls it back to that row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name resource id has been loaded yet.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // True when the activity is being restored with the track info dialog showing or a track
        // info fetch pending; it selects the load age below.
        boolean restoredIsShowingTrackInfo;
        if (savedInstanceState != null) {
            restoredIsShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredIsShowingTrackInfo;

            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // If a track info fetch was pending, the item was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so the restore counts as
            // showing track info.
            if (pendingTrackInfoItem != null) {
                restoredIsShowingTrackInfo = true;
            }

            // Retrieve track info to be displayed.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text goes back into the title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh-spinner flags and the expandable flag come back from the Bundle; while
            // the playlist manager is busy, they decide what the menu shows.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoredIsShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a row index in the launch intent. -1 means none, which is the value
            // initializeData and onServiceConnected test for.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is not busy, an expandable playlist is loaded from its saved
        // file by the manager; otherwise the playlist is built at once from the track resource
        // arrays. While the manager is busy, nothing is built here, and the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio575167_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio575167_track_types, R.array.Audio575167_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms, which is 24 hours, on a plain start. It is 0 when
                // the track info dialog was showing or pending before recreation.
                startPlaylistLoad(!showingTrackInfo && !restoredIsShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same path, expand mode and owner class, so a list built
                // here and one expanded later carry matching settings.
                builder.path = "Audio575167/playlist_1015795_869643_575167";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio575167_track_files,
                        R.array.Audio575167_track_titles,
                        R.array.Audio575167_track_descriptions,
                        R.array.Audio575167_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the shared preferences written by setShuffleMode and
                // setRepeatMode, so the list starts with the user's last choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // initializeData attaches the list. When the service is not bound yet, as on a
                // first start, auto-play waits for onServiceConnected.
                initializeData();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager busy, only the expandable flag is computed;
                // after recreation the restored flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio575167_track_types, R.array.Audio575167_track_files);
            }

            // Show the refresh progress while the Playlist Manager is working.
            if (Audio575167_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now. If the menu is not built yet, showRefreshAction
                // leaves refreshSpinnerPending set for onCreateOptionsMenu.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current display rotation.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // Apply theme colors now.
        applyThemeColors(-1);

    } // onCreate

    /**
     * Two managed dialogs: id 2 shows the track info, and id 3 is the progress dialog shown while
     * that info is fetched. onPrepareDialog fills them on each showDialog, and removeDialog(3)
     * discards the progress dialog so that it is built anew the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
            case 2:
                // This is the track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both the OK button and cancelling clear showingTrackInfo, which is saved in
                    // onSaveInstanceState and restored in onCreate.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                break;

            case 3:
                // This is the "getting track info" progress dialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the pending
                // item and removes the dialog; with no task running, the cancel only dismisses it.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned as an action with its icon or removed from the menu.
        if (showShareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists get the refresh action. If showRefreshAction was called before
        // the menu existed, refreshSpinnerPending is still set and the spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending)
                showRefreshAction();
        }
        else {
            // Clearing refreshMenuItem makes showRefreshAction record a pending state instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // If we have a task that's fetching track info, cancel it now.
        if (trackInfoTask != null) {
            // A running track info fetch is cancelled when the activity is destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Break the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True if the item was handled here.
        boolean ok = false;

        switch (item.getItemId())
        {
            // Always answered with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;

            // Refresh saves the list position and playback state, then asks the manager to expand
            // again; expandPlaylist also starts the spinner.
            case R.id.refresh:
                {
                    // Save the list position, then ask the PlaylistManager to expand the playlist.
                    savePlaybackState();
                    expandPlaylist();

                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
                ok = true;
                break;

            // Repeat choices from the menu need a playlist; without one, ok stays false and the
            // item goes to the base class. No toast is shown on this path.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;

            case R.id.share:
                {
                    // The share text comes from the first source that has one: the service's
                    // now-playing text plus a shareable URI, then the current item of this
                    // playlist, then the app name. For example, a now-playing text "Song A"
                    // becomes the listening_to string formatted with "Song A", followed by a space
                    // and the item URI when that URI is shareable.
                    String msg = "";
                    if ((audioService != null) && (audioService.isTrackLoaded())) {
                        // Build text for the track the service has loaded.
                        String text = audioService.getNowPlayingText();
                        // The no_track placeholder counts as no text.
                        if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track))))
                            msg = getString(R.string.listening_to, text);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && (currentItem.hasShareableUrl())) {
                            if (msg.length() > 0) msg += " ";
                            msg += currentItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = buildListeningToText(currentItem);
                    }
                    if (msg.length() == 0)
                        msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(intent);
                }
                ok = true;
                break;

            // ok stays false after a shuffle change, so the item is also passed to the base class
            // and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop reports the item as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    // Pass the stop request to the service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ok = true;
                break;
        }
        if (!ok) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Position and playback state are written on every pause, so a later initializeData
        // scrolls back to the same row.
        super.onPause();

        // Save the list position and playlist state.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // The dialog is filled only when showingTrackInfo is set. Each section's heading, rule
            // and text are shown or hidden together, depending on whether the section's string has
            // text.
            case 2:
                // Track info dialog.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    // Show the title, or a placeholder if there is none.
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        view.setText(text);
                    }

                    // Show each section only if it has text.
                    View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is done.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the text has been laid
                            // out. trackInfoScrollY holds the saved value after recreation and 0
                            // for a newly shown track.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Getting Track Info
                final AudioItem audioItem = pendingTrackInfoItem;
                // The progress dialog starts one of three fetches for pendingTrackInfoItem: stream
                // status for a live stream, metadata from the asset file for an asset, and remote
                // metadata otherwise. Each stores its task in trackInfoTask so cancelling the
                // dialog can stop it. Without a pending item, the dialog is removed again.
                if (audioItem != null) {
                    // Live streams get stream status only. The fetch is skipped when the uri
                    // equals lastTrackInfoHtml, and the dialog then shows with
                    // StreamStatus.empty(), which fillTrackInfo treats as no status.
                    if (audioItem.type.isLiveStream()) {
                        // Live stream: fetch the stream status unless it was already fetched.
                        if (isNewTrackInfoHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamStatusTask.Listener streamListener = new StreamStatusTask.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                    showTrackInfo(audioItem, status);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 keep the stream's url. Other errors are dropped.
                                    if ((code == -3) || (code == -1)) {
                                        // Storing the value here makes a later request for the
                                        // same stream skip the fetch and show the dialog with
                                        // StreamStatus.empty().
                                        lastTrackInfoHtml = html;
                                    }
                                }
                            };
                            StreamStatusTask htmlTask = new StreamStatusTask(streamListener);
                            // Kept so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamStatus.empty());
                        return;
                    }
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener taskFinishedListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // As showTrackInfo without stream status, plus the tags the lookup found.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // Order matters: fillTrackInfo sets the item's title and description
                            // and empties artist, album, year and stream text, and only then are
                            // the looked-up tags written over them. For example, an empty
                            // info.title keeps the item's own title, while info.artist replaces
                            // the empty artist.
                            fillTrackInfo(audioItem, null);
                            trackInfoTitle = (info.title.length() > 0) ? info.title : audioItem.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        // Asset item: read the info from the asset file.
                        AssetInfoTask assetTask = new AssetInfoTask(taskFinishedListener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = audioItem.uri;
                            String folder = playlist.folder;
                            // The playlist folder is prefixed when it is set: folder "music" and
                            // uri "track1.mp3" open "music/track1.mp3"; a null or empty folder
                            // opens the uri as it is.
                            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + filePath : filePath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with what
                            // the item itself carries.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Show the info that the item itself has.
                            if (handler != null) {
                                // Posting removes dialog 3 after this onPrepareDialog call has
                                // returned, rather than while the dialog is being prepared.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Remote file: fetch the info from its URL.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(taskFinishedListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }
                else {
                    // No track info is needed.
                    if (handler != null) {
                        // Posted for the same reason as in the asset path: dialog 3 is removed
                        // after its preparation ends.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Get rid of the "getting track info" dialog.
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat options that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The current modes come from the stored preferences. Any shuffle mode other than SHUFFLE
        // checks the off item, and any repeat mode other than ALL_TRACKS and ONE_TRACK checks the
        // off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleOptions = item.getSubMenu();
            if (shuffleOptions != null) {
                int id;
                switch (getShuffleMode()) {

                    case SHUFFLE:

                        id = R.id.shuffle_mode_on;
                        break;

                    default:

                        id = R.id.shuffle_mode_off;
                        break;
                } // switch

                item = shuffleOptions.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatOptions = item.getSubMenu();
            if (repeatOptions != null) {
                int id;
                switch (getRepeatMode()) {

                    case ALL_TRACKS:

                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:

                        id = R.id.repeat_mode_single;
                        break;

                    default:

                        id = R.id.repeat_mode_off;
                        break;
                } // switch

                item = repeatOptions.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 are the request codes checkPermissionForSetting uses for storage
        // permission. They start the Set Ringtone service with types 1, 2 and 4, so alarm request
        // 3 becomes type 4. An empty result array, as for an interrupted request, starts nothing.
        switch (requestCode) {

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted; start the Set Ringtone service.
                    startSetRingtoneService(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted; start the Set Ringtone service.
                    startSetRingtoneService(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted; start the Set Ringtone service.
                    startSetRingtoneService(pendingPermissionTrack, 4);
                }
                break;
            // Other codes go to the base class; the pending request is still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            } // switch

        // No permission request is pending any more.
        pendingPermissionRequest = pendingPermissionTrack = -1;
    } // onRequestPermissionsResult

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When the activity returns from being stopped, only an expandable playlist is refreshed,
        // according to the manager's saved status. EXPANDED expands again from the resources,
        // SAVED reloads the file if it is older than 86400000 ms, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio575167_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the file again if it's more than a day old.
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    protected void onResume()
    {
        super.onResume();
    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // If a track info fetch is pending, save the item so it can be continued.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // lastTrackInfoHtml is carried across recreation, so a stream that was already handled is
        // not fetched again.
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);

        // Save the fact that we were showing track info.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // Save the scroll position of the track info text.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the type of player we'll use to play the audio.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not bound, bind to it now.
        if (!serviceBound && !serviceBindRequested) {
            // Both services are bound at most once per start. serviceBindRequested stops a second
            // bind while the first connection is pending, and BIND_AUTO_CREATE creates a service
            // that is not running yet. The START intent for the audio service carries player type
            // 0.
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalrerel.assala.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service binding has no flag of its own; it is made and released together
            // with the audio binding.
            bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only while its field is null. onStop unregisters each one and
        // sets its field to null, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrerel.assala.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the player controls when activity is started.
        updatePlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if the playlist manager hasn't done so.
        if (playlistExpandable && (!Audio575167_PlaylistManager.isSaving(this))) {
            // The expandable playlist is saved on stop unless the manager is already saving it.
            savePlaylist();
        }

        // A running cache sync is cancelled; the next cache-service connection starts a new one.
        if ((cacheTask != null) ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the audio service, but don't stop it.
        if (serviceBound) {
            // Unbinding does not stop a service that was also started with startService, so
            // playback started through play intents continues after the activity stops.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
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

        // Dropping seekBar ends any posted progressUpdater run; both views are looked up again the
        // next time they are needed.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and the pending flag cleared, so a later start shows it again
        // only if something asks for it.
        hideRefreshAction();
    } // onStop

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no toolbar color, and the panel then keeps its color; a textColor of -1 makes
        // applyThemeColors load the color from the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Update the color of the music controls panel.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

/* Utility methods: */

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    } // getEventName

    /**
     * Labels follow the ringtone types used by startSetRingtoneService: 1 ringtone, 2 notification
     * sound, 4 alarm sound. Any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int idRes;
        switch (ringtoneType)
        {
            case 4:
                idRes = R.string.alarm_sound;
                break;
            case 1:
                idRes = R.string.ringtone;
                break;
            case 2:
                idRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(idRes);
    }

    /**
     * Writes to this activity's own preferences from getPreferences, which are separate from the
     * named file that getPrefs opens for shuffle and repeat.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no fully visible row (NO_POSITION) the saved index is 0.
        if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

        SharedPreferences sharedActivityPreferences = getPreferences(MODE_PRIVATE);
        if (sharedActivityPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedActivityPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisibleItem);
                // The player state name and the current index are written only when a playlist
                // exists.
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the pause goes on.
                prefsEditor.commit();
            }
        }
    } // savePlaybackState

    /**
     * Builds the "listening to" text for an item, adding its artist, album and year when present.
     */
    private String buildListeningToText(AudioItem item)
    {
        String text = "";
        // Details go in parentheses after the title, in the order artist, album, year, separated
        // by commas. For example, title "T" with artist "A", no album and year "Y" gives "T (A,
        // Y)"; album "B" and year "Y" alone give "T (B, Y)"; no details leave "T".
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        // Here neither artist nor album is present, so the year alone fills the
                        // parentheses, as in "T (Y)".
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A shareable URL follows the title after a space.
                text = item.hasShareableUrl() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title the URI is used alone; with neither, the text stays empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        // Every path returns the text inside the listening_to string.
        return getString(R.string.listening_to, text);
    } // buildListeningToText

/* Private methods (handle Player events): */

    /**
     * Apply the icon and text colors of the music controls.
     *
     * @param textColor The new color, or -1 if the color needs to be loaded from the toolbar theme.
     */
    private void applyThemeColors(int textColor)
    {
        // A textColor of -1 asks for the toolbar theme's primary text color; when the theme id is
        // 0, the previous primaryIconColor is kept.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryIconColor = textColor;
            }
        }
        else
        {
            primaryIconColor = textColor;
        }
        // The inactive color starts equal to the primary one and is replaced by the theme's
        // inactive shade when the theme exists.
        inactiveIconColor = primaryIconColor;
        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryIconColor);
        }

        // Transport buttons and time texts get the primary color. The shuffle and repeat
        // indicators start with the inactive color until updateShuffleIcon or updateRepeatIcon
        // recolors them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryIconColor);
        }
        trackText = (TextView)findViewById(R.id.time_current);
        if (trackText != null) {
            trackText.setTextColor(primaryIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        trackText = (TextView)findViewById(R.id.time_total);
        if (trackText != null) {
            trackText.setTextColor(primaryIconColor);
        }
    } // applyThemeColors

    /**
     * Checks the storage permission needed to set a ringtone, alarm or notification sound and
     * starts the Set Ringtone service when it is granted.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param trackIndex The index of the track to use.
     */
    private void checkPermissionForSetting(int requestCode, int trackIndex)
    {
        // Stored first because the rationale dialog's callbacks and onRequestPermissionsResult
        // read these fields later.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request waits behind a confirm dialog. OK
            // requests the permission with the stored request code, while the other button or
            // cancelling forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read at click time and still holds the code stored
                                // above.
                                ActivityCompat.requestPermissions(Audio575167.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                // User declined; forget the deferred request.
                                pendingPermissionRequest = pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // User declined; forget the deferred request.
                        pendingPermissionRequest = pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            // Request the permission now; onRequestPermissionsResult handles the answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // With permission already granted, the service starts at once: requests 1, 2 and 3 map to
        // ringtone types 1, 2 and 4, and any other code starts nothing.
        switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
            default:
                break;
        }

        // No permission request is pending any more.
        pendingPermissionRequest = pendingPermissionTrack = -1;
    } // checkPermissionForSetting

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Remembered so onActivityResult can resume the same request after the settings screen.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The write-settings screen is opened for this app's package, and code 50
                        // is the one onActivityResult checks.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalrerel.assala"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = pendingPermissionTrack = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = pendingPermissionTrack = -1;
            }
        });
    } // requestWriteSettingsPermission

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, told apart by which; the cancel listener covers
        // back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts the Set Ringtone service for the given track.
     *
     * @param trackIndex The index of the track in the playlist.
     * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        // The checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and a phone radio for type 1. Each failure shows its own toast.
        // The service reports its outcome through the RINGTONE_SET and ERROR broadcasts registered
        // in onStart.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the ringtone type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    } // startSetRingtoneService

    /**
     * Shows the playlist in the list, restores the list position and starts an auto-play track if one was requested.
     */
    private void initializeData()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once and later given the new playlist, so a reload keeps the same
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575167));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // Restore the list position.
        SharedPreferences sharedActivityPreferences = getPreferences(MODE_PRIVATE);
        if (sharedActivityPreferences != null) {
            // The row saved by savePlaybackState, or 0, is scrolled into view.
            int listIndex = sharedActivityPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs a bound service; without one the flags stay set and onServiceConnected
        // uses them.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, the track plays when the service is stopped,
                // or when it is paused on another playlist. For example, a service paused on this
                // same playlist is left alone, and the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else {
                // With neither request pending there is nothing to start.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    } // initializeData

    private SharedPreferences getPrefs()
    {
        // Named preferences shared by getRepeatMode, getShuffleMode and their setters.
        return getSharedPreferences("com.zalrerel.assala.AudioActivity", android.content.Context.MODE_PRIVATE);
    } // getPrefs

    /**
     * Returns the repeat mode stored in the preferences, falling back to the playlist, the service or OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedActivityPreferences = getPrefs();
        if (sharedActivityPreferences != null)
        {
            // The default is OFF's name, so repeatMode is null only when getPrefs yields null, and
            // only then do the playlist, the service and OFF serve as fallbacks. valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant.
            String mode = sharedActivityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            else if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    } // getRepeatMode

    /**
     * Returns the shuffle mode stored in the preferences, falling back to the playlist, the service or SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedActivityPreferences = getPrefs();
        if (sharedActivityPreferences != null)
        {
            // Same scheme as getRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as the
            // default.
            String mode = sharedActivityPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    } // getShuffleMode

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service holds this activity's playlist by isSamePlaylist, whether or not
        // it is playing.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true unless the device is known to have no phone radio.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules one out.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // isCellularPhone

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions have no runtime grant to
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillisec Maximum age of the saved playlist.
     */
    private void startPlaylistLoad(long maxAgeMillisec)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver calls expandPlaylist on the latter.
        Intent intent = new Intent("com.zalrerel.assala.Audio575167.PlaylistManager.action.LOAD", null, this, Audio575167_PlaylistManager.class);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575167_playlist.json");
        // The age limit is passed through unchanged, for example 86400000 ms from onCreate and
        // onRestart.
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    } // startPlaylistLoad

    /**
     * Asks the playlist manager to expand the playlist built from the track resources.
     */
    private void expandPlaylist()
    {
        // The manager gets a playlist carrying only the path, modes and owner class through
        // setLoadedPlaylist. No tracks are added to it here; the track data goes in the intent as
        // resource ids.
        Intent intent = new Intent("com.zalrerel.assala.Audio575167.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio575167_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio575167/playlist_1015795_869643_575167";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio575167_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575167_track_files);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575167_track_titles);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575167_track_descriptions);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575167_track_types);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575167_playlist.json");
        // The manager is asked to save after expanding; unlike the LOADED branch, the receiver's
        // EXPANDED branch sends no SAVE.
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an EXPANDED broadcast, an ERROR_EXPANDING status or onStop hides
        // it.
        showRefreshAction();
    } // expandPlaylist

    /**
     * Fills the track info fields from an item and the status of its stream.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status)
    {
        String shoutcastText;
        // StreamStatus.empty() is compared by reference and counts as no status, like null.
        if ((status != null) && (status != StreamStatus.empty())) {
            // With a real stream status, the song title is added below the item title after a
            // blank line, and the stream text has five lines: online state, current and unique
            // listeners, peak, maximum and bitrate. For example, item "Radio" with song "Tune"
            // gets "Radio", an empty line and "Tune" as its title; an empty song title leaves just
            // "Radio".
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (status.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
            shoutcastText = getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so values from an earlier track do not reappear; the
        // asset and remote listener writes its own values afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // fillTrackInfo

    /**
     * Replaces the "getting track info" dialog with the track info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus status)
    {
        // Clearing these first makes a cancel of the progress dialog do nothing while the swap is
        // queued.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // showTrackInfo is called from the stream task's listener or from onPrepareDialog
            // itself; posting changes the dialogs only after those calls return.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, status);
                    trackInfoScrollY = 0;

                    // Display the track info.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfoHtml(audioItem.uri);
                }
            });
        }
    } // showTrackInfo

    private boolean isNewTrackInfoHtml(String html)
    {
        // True for any non-null string that differs from lastTrackInfoHtml, and false for null.
        // With lastTrackInfoHtml "x", passing "x" gives false and "y" gives true.
        return (html != null) && (!html.equals(lastTrackInfoHtml));
    }

    private boolean cachedFileExists(String path)
    {
        // Needs a bound cache service and a non-empty path; getFilePath turns the path into a file
        // location before File.exists is asked.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void alignServicePlaylist(Playlist newList)
    {
        // Nothing happens without a service or a new list; a service without a playlist simply
        // receives the new one.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // At both call sites playlist has already been set to newList, so this compares
                // the service's list with the new one; a matching order skips the index work.
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    // A service list that is a different playlist is left untouched, and the
                    // method returns without handing over newList.
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if its item is the service's
                    // current item. Otherwise the current item is searched for in newList, first
                    // as an item and then by URI, giving -1 when it is not there.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                                index = newList.indexOf(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves newList's own current index.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The player state is copied so that rows drawn from newList show the same state
                // as the service.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    } // alignServicePlaylist

    private void updateModeIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            // SEQUENTIAL shows the shuffle icon in the inactive color, SHUFFLE keeps the current
            // drawable in the primary color, and any other mode is drawn as off.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = primaryIconColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        // Change the playlist state as well as the service's playlist, if the service is running.
        if (playlist != null) {
            // Turning shuffle on reorders the activity's list at once; choosing SEQUENTIAL only
            // sets the field here, without reordering.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity list or when its
                // order differs from the activity's list, so a list already in the same order is
                // not shuffled again.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Remember the shuffle mode in the preferences.
        SharedPreferences sharedActivityPreferences = getPrefs();
        if (sharedActivityPreferences != null)
        {
            SharedPreferences.Editor settingsEditor = sharedActivityPreferences.edit();
            if (settingsEditor != null) {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads and onCreate and
                // expandPlaylist pass on to new playlists.
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        // Menu calls pass null, so only the control-panel toggle shows a toast.
        if ((statusMessage != null) && (statusMessage.length() > 0))
            showToast(statusMessage);
    } // setShuffleMode

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        int color;
        // OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
        // ALL_TRACKS the repeat icon, both of the latter in the primary color.
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        // Change the service state as well as the current playlist state.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // The service is updated through setRepeatMode and the activity list through its field, so
        // both follow the new mode even when they are different objects.
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Remember the repeat mode in the preferences.
        SharedPreferences sharedActivityPreferences = getPrefs();
        if (sharedActivityPreferences != null)
        {
            SharedPreferences.Editor settingsEditor = sharedActivityPreferences.edit();
            if (settingsEditor != null) {
                // Stored under "REPEAT_MODE" for getRepeatMode.
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0))
            showToast(statusMessage);
    } // setRepeatMode

    private void savePlaylist() {
        // The list travels to the manager through its static loaded-playlist slot, which is set
        // before the SAVE intent is sent; the file name matches the one used for loading.
        Intent intent = new Intent("com.zalrerel.assala.Audio575167.PlaylistManager.action.SAVE", null, this, Audio575167_PlaylistManager.class);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575167_playlist.json");
        Audio575167_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a short Toast, reusing the same Toast object.
     *
     * @param message The text to show.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created and reused, so quick toggles update its text instead of
            // creating a new toast each time.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast

    private void setCurrentTimeText(String text)
    {
        // Looked up on first use and then cached; onStop does not clear this field.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    } // setCurrentTimeText

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so the title still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    } // setTrackTitle

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void playTrackAt(int trackIndex)
    {
        // The row becomes the playlist's current index even when no service is bound, so a later
        // play tap starts it.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is looked up through the adapter; without an item or a service nothing is sent.
        AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            // Tell the service to play the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent carries the row index; unlike onClick, no PLAYER_TYPE extra is
            // added.
            intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view makes updatePlayerControls take the title from the service's
            // now-playing text, because it sets the title whenever trackTitleView is null.
            trackTitleView = null;
            // If onStop released the binding, the play intent is also used to bind again, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the player's controls.
            updatePlayerControls();
        }
    } // playTrackAt

    /**
     * Updates the seek bar, times, title and play/pause buttons from the service state.
     */
    private void updatePlayerControls()
    {
        // The seek bar is looked up on each call because onStop sets the field to null; with no
        // seek bar nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // The active branch runs only when the service holds this playlist; otherwise everything
        // below is reset to the idle state.
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                // The seek bar's range and progress use the service's duration and position in the
                // same unit, which TimeFormatter formats for the labels.
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, no text was set, or the no_track placeholder shows, so a title set by a
                // broadcast is kept.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int totalTime = audioService.getDuration();
                setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                // Only start the progress updater if the audio is playing.
                if (audioService.isPlaying()) {
                    // progressUpdater keeps posting itself once a second while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, because progress set from code reports fromUser as
                    // false. The service seeks only while it still holds this playlist, but the
                    // label follows the thumb either way.
                    if (fromUser && (audioService != null)) {
                        // Seeking is only valid if our playlist is playing.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
            return;
        }

        // Our playlist is not the one being played.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        // The idle state shows no_track as the title and stops the blink, and the rows are redrawn
        // as well.
        setTrackTitle(getString(R.string.no_track));
        stopProgressBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    } // updatePlayerControls

    private void updatePlayPauseButtons(boolean playing)
    {
        // Shows exactly one of play and pause: pause while this playlist is playing, play
        // otherwise. playing is forced to false when the service holds another playlist.
        playing = (playing) && (isPlayingCurrentPlaylist());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if ((playButton != null)) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if ((pauseButton != null)) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink timer so the current time text blinks.
     */
    private void blinkProgressText()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blink timer and leaves the current time text visible.
     */
    private void stopProgressBlink()
    {
        // The text is made visible after stopping, so a stop during a hidden phase does not leave
        // it blank.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshAction()
    {
        boolean pending;
        // With the menu item present, its action view is expanded at once. Otherwise the request
        // is remembered in refreshSpinnerPending for onCreateOptionsMenu, and that flag is also
        // saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // The menu is not ready yet; show the progress once it is.
            pending = true;
        }
        refreshSpinnerPending = pending;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinnerPending = false;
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

    /**
     * Handles the manager's answers: LOADED and EXPANDED install the list it left in its static
     * slot, NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService turns false without a service, or when the service holds another
                // playlist; this test uses the activity's list before it is replaced. A service
                // with no playlist keeps it true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes are read from the preferences before the swap and applied to the loaded
                // list, so the user's last choices win over the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio575167_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // alignServicePlaylist runs before initializeData, so the service's current
                    // track is carried into the new list before the rows and auto-play use it.
                    alignServicePlaylist(playlist);
                    initializeData();
                    updateModeIndicators();
                    // A SAVE is sent after the load, with the list as it now stands.
                    savePlaylist();
                    // When updateService holds, the service is also given the list here, with
                    // startIndex 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        blinkProgressText();
                    }
                }
                return;
            }
            if ("com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list was loaded, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for LOADED, but no SAVE is sent here, and the spinner is hidden
                // whether or not a list was supplied.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio575167_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    alignServicePlaylist(playlist);
                    initializeData();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED and other actions end
            // here. The STATUS extra names a PlaylistStatus: ERROR_EXPANDING hides the spinner,
            // while loading and saving errors change nothing.
            if (!"com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrerel.assala.Audio575167.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so another playlist's playback leaves these controls alone.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalrerel.assala.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrerel.assala.extra.STATE");
                intent.getIntExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlayerState name. Each state sets the buttons, the blink
                // and the title, and every state change ends by redrawing the rows and restarting
                // the cache sync, so the cache statuses follow the player.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing already shows pause and starts the title and the position from
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, shows play and blanks the title unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes every control, which also starts progressUpdater.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkProgressText();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            if ("com.zalrerel.assala.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the seek bar and the label; a missing extra counts as
                    // 0.
                    int position = intent.getIntExtra("com.zalrerel.assala.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrerel.assala.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title is not no_track, so the title stays empty after
                // a stop, as the Stopped branch left it. For example, "Song A" arriving while
                // stopped with title "" gives "".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // ERROR broadcasts that carry a message show it in place of the title.
            if (!"com.zalrerel.assala.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrerel.assala.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background work reads the playlist and both
         * services through it.
         */
        Audio575167 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and returns whether any cache record changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // keepFilesOnStorage decides whether a downloaded file counts at all; when it is
                // false, every downloaded record loses its downloaded flag.
                boolean storageAvailable = CacheSettings.keepFilesOnStorage();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service bound, each item is also matched against the player. The
                    // current item is the service's only when it holds this playlist; otherwise
                    // AudioItem.empty() is used, and samePlaylist keeps the status step below from
                    // running.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so a newer sync stops this one
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded record whose file is gone, or whose files are
                                    // not kept, loses its downloaded flag.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists; otherwise the state falls back to NONE.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is the state read from cacheItem before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not live is started. A record left PLAYING or STREAMING on an
                                // item that is not the service's current one is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left as it is otherwise. For
                            // example, a paused service marks its current item PAUSED and sets
                            // changed.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file checks run, and records that
                    // already agree with storage are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag reaches onPostExecute as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
