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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Audio activity 575160
 */
public class Audio575160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable passes it this activity together with
     * Localizable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Passed as is to parentChecker.isReachable.
     */
    private static final String Localizable = "material";

    /**
     * Path given to each PlaylistBuilder; when no playlist has arrived yet, onPrepareDialog uses
     * its parent folder, "Audio575160", as the asset folder.
     */
    private static final String PlaylistStorage = "Audio575160/playlist_1015795_869643_575160";

    /**
     * Playlist file name sent to the manager for load, save and expand, and to createLoadIntent
     * for the cache-and-play pending intent.
     */
    private static final String FILENAME = "Audio575160_playlist.json";

    /**
     * Keys in getAppPreferences(); the modes are stored as enum name() strings and read back with
     * valueOf, so renaming an enum constant breaks stored values.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the finished info dialog and
     * the progress dialog shown while a fetch runs.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogTrackInfoInProgress = 3;

    // Toolbar background color (used to color the music control bar as well)
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; a disconnect clears
     * only serviceBound, so this reference can outlive the binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true on connect and false on disconnect of cacheConnection.
     */
    private boolean serviceCacheBound;
    /**
     * Bound cache service; menu actions fall back to starting AudioCacheService with an intent
     * while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart registers all three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The one sync task being tracked; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for DialogTrackInfo; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold what the info dialog shows; fillTrackInfo or the TrackInfoTask
     * listener sets them, instance state carries them across recreation, and onPrepareDialog reads
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved as a parcelable, so a recreated activity counts it
     * as a pending fetch, and cleared when the result is posted or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Value from the last StreamStatusTask error with code -1 or -3; isNewErrorHtml compares a
     * track uri with it, and an equal uri skips the status fetch. volatile makes a write from the
     * task callback visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays name tracks that need expanding; chooses the load path in
     * onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the service and the list are ready; onServiceConnected
     * and refreshList clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;

    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check, so they
     * must not run before onCreate.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; null before the menu exists or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it, and it survives recreation through instance state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; set for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button or cancel, and
     * saved so it reappears after recreation.
     */
    boolean trackInfoShowing;

    /**
     * The activity's list; onServiceConnected may swap in the service's instance, and
     * PlaylistManagerReceiver swaps in the manager's, so it is not always the object built in
     * onCreate.
     */
    private Playlist playlist;

    private AudioCacheClient cacheServiceHelper;

    /**
     * Views found lazily and cached; onStop clears seekBar and trackTitleView, and playTrack
     * clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset. onCreate fills it with the string resource id of the app name.
     */
    int appNameResId = -1;

    /**
     * Which ring tone action (1 ringtone, 2 notification, 3 alarm) and which row wait on a
     * permission; -1 means none, and each permission result or cancel resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the old one instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors; primary tints active controls and on modes, secondary tints
     * mode icons that are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true once audioConnection connects; serviceBindRequested stops onStart
     * binding again while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature flags; each one gates both the context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
     * it.
     */
    private boolean shareMenuShown = true;

    /**
     * Visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; the info
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" intent extra, -1 for none; onServiceConnected or
     * refreshList consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; on connect it stores the service, refreshes the bar and
     * reconciles the activity's list with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName name, IBinder binder) {

            // The reference may yield null; every following use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updatePlayerUi();

            // A service paused on this list gets the blinking time label that marks a pause.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist trackList =
                        audioService.getPlaylist();

                if (trackList != null && trackList.size() != 0) {

                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and player state, and the
                    // adapter is pointed at it.
                    if (playlist.isSamePlaylist(trackList)) {

                        playlist = trackList;
                        // startIndex 0 and no resume mark the shared list as a plain selection
                        // rather than a resumed session.
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter
                                adapter = (PlaylistAdapter)playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(trackList);
                        }
                    }
                }
                else {

                    // There is no playlist in audioService, it must be stopped
                    audioService.setPlaylist(playlist);
                    // As with an adopted list, playback starts from index 0 with resume off.
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // A track from the launching intent wins over autoPlayPending; both are cleared so
                // the autoplay happens at most once per launch.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    // The user picked a track before the service was ready to play
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are read from preferences, so they match stored modes even
            // when no list has arrived.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; on connect it selects the cache file, merges
     * records from the older per-activity file and then starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            serviceCacheBound = true;

            // Selects the shared cache file before merging, so merged records land in it.
            cacheService.switchFile("audio_cache.dat");

            String legacyCacheFile = "Audio575160_cache.dat";

            cacheService.mergeCache(legacyCacheFile);

            // Runs after the merge so row states include the merged records.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceCacheBound = false;
            cacheServiceHelper = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking ends the
     * ticks and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {

                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time every second while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // Reschedules itself only while playing, so a pause or stop ends the chain;
            // updatePlayerUi and the Playing broadcast start it again.
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position, and the label then shows 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {

                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Repeat the process every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: title with "(artist, album, year)" using only the parts present, then the
     * uri when the item has a shareable url; with no title, just the uri. For title "Song", artist
     * empty, album "LP" and year "1999" the text is "Song (LP, 1999)". The text is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if (title != null && title.length() > 0) {

                String artist  = audioItem.artist;
                String album  = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one detail exists, so a bare title
                // gets none.
                if (hasArtist || hasAlbum || hasYear) {

                    String details = title + " (";

                    if (hasArtist) {

                        details += artist;

                        if (hasAlbum) {

                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {

                        details += album;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (audioItem.hasShareableUrl()) {

                    // title is non-empty on this branch, so a space always separates it from the
                    // uri.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {

                    text = title;
                }
            }
            else {

                // Without a title the uri stands alone, and an empty uri leaves the text empty.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {

                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Ring tone step two: stores the request code and row before asking, because the grant arrives
     * later in onRequestPermissionsResult, which reads pendingItemIndex. With permission already
     * granted it runs the action at once; codes 1, 2 and 3 map to ringtone, notification and
     * alarm.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Rationale first: OK requests the permission with the stored code, while the
                // Cancel button or dismissing the dialog clears the pending action.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // Both buttons share this listener, so `which` tells OK apart from
                                // Cancel.
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {

                                        ActivityCompat.requestPermissions(Audio575160.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }

                                    default: {

                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    }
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
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Any other code does nothing here and is then cleared like the rest.
        switch (requestCode) {

            case 1:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting a copy up to
     * maxAgeMilliSecs old. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {

        Intent intent = new Intent("com.zalrerel.assala.Audio575160.PlaylistManager.action.LOAD",
                null, this, Audio575160_PlaylistManager.class);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", FILENAME);

        // Maximum age of the cached playlist
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With a status, the title gets the stream's
     * current song after a blank line, and the info text lists on/offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are emptied so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem track, StreamStatus info) {

        String infoText;

        // The empty status is recognised by reference comparison with StreamStatus.empty(), so it
        // is treated like null.
        if (info != null && info != StreamStatus.empty()) {

            String eol = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? track.title + eol + eol + info.getSongTitle()
                    : track.title;

            infoText = new StringBuilder()
                    .append(getString(info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {

            trackInfoTitle = track.title;
            infoText = "";
        }

        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Finishes a stream status fetch: clears the task state at once, then posts the dialog work to
     * the handler so it runs on the UI thread whichever thread calls back.
     */
    private void showTrackInfo(final AudioItem track, final StreamStatus info) {

        infoTask = null;
        pendingTrack = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // removeDialog drops the progress dialog entirely, so the next info request
                    // rebuilds it and onPrepareDialog starts a new fetch.
                    removeDialog(DialogTrackInfoInProgress);

                    fillTrackInfo(track, info);

                    // A new result always opens scrolled to the top; only recreation restores a
                    // saved scroll.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;

                    showDialog(DialogTrackInfo);

                    isNewErrorHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable tinted secondary; SHUFFLE keeps the current
     * drawable and only tints it primary; any other mode falls back to the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleIcon =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {

            int color;

            switch (mode) {

                case SEQUENTIAL: {

                    // Normal Play/Shuffle Image
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE: {

                    // Shuffle mode Image
                    color = primaryColor;
                    break;
                }

                default: {

                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the list the service holds, updates the
     * icon, stores the mode name and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {

            playlist.shuffleMode = mode;

            // Only turning shuffle on reorders; turning it off keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist trackList =
                audioService != null ? audioService.getPlaylist() : null;

        if (trackList != null) {

            trackList.shuffleMode = mode;

            // The service's list is shuffled again only when its order differs from the activity's
            // just shuffled list, or when the activity has none; a list that already matches in
            // order is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !trackList.hasSameOrder(playlist) : true)) {
                trackList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primary; the tint at the end applies the chosen color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {

            int color;

            switch (mode) {

                case OFF: {

                    // Repeat is off
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK: {

                    // Repeat current track
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {

                    // Repeat all
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default: {

                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the icon and stores
     * the mode name, so getRepeatMode returns it afterwards even with no list loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons get the same listener, so callers branch on BUTTON_POSITIVE; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and
     * holds this activity's list, so playback from another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose resolved file exists;
     * getFilePath maps the record's path to the full location.
     */
    private boolean isCachedFileAvailable(String filePath) {

        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog fetches a stream
     * status only when this is true.
     */
    private boolean isNewErrorHtml(String uri) {

        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ring tone step one when system settings are not writable: OK opens the system write-settings
     * screen with request code 50, and onActivityResult continues with the storage step; Cancel or
     * dismissing clears the pending action.
     */
    private void ensureSettingsPermission(int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent intent =
                                        new Intent(Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri opens this app's entry instead of the general
                                // list.
                                intent.setData(Uri.parse("package:com.zalrerel.assala"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default: {

                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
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
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Callers assign the field first, so `playlist` and newPlaylist are the same object here.
        // When the service's list has the same order, only the player state is copied; when it
        // differs, it must still be the same playlist or nothing changes.
        if (audioService != null && newPlaylist != null) {

            Playlist current = audioService.getPlaylist();

            if (current != null) {

                if (!current.hasSameOrder(playlist)) {

                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is kept if it still points at the service's
                    // current item; otherwise the item is searched in the new list by value and
                    // then by uri. For example, service item X at index 2 that sits at index 5 in
                    // the new list gives setCurrentIndex(5).
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {

                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached whenever the service and list exist and the early return was not taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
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
     * Tints the control bar. -1 means derive primary from the toolbar theme's primary text color;
     * without that theme, primary keeps its previous value. Secondary is the theme's inactive
     * variant of primary, or primary itself. Called from onCreate with -1 and again from
     * onToolbarSwatchReady.
     */
    private void applyThemeColors(int newColor) {

        if (newColor == -1) {

            int styleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0) {

                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
                primaryColor = newColor;
            }
        }
        else {
            primaryColor = newColor;
        }

        // Secondary starts equal to primary so it has a value when no toolbar theme exists.
        secondaryColor = primaryColor;

        int styleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for one row after checks, each with its own toast on failure:
     * external storage must be mounted, a list and a valid row must exist, live streams are
     * refused, and a ringtone also needs a phone. The service gets the item, the list's folder and
     * the type.
     */
    private void startSetRingtone(int itemIndex, int type) {

        // `type` should be one of TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {

                    // Live streams cannot be set for any type; the label from getTypeLabel names
                    // the type in the message.
                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track.
     *
     * @param index the track number to play (index is 0-based)
     */
    private void playTrack(int index) {

        // The activity list's index is set first so the list handed to the service already points
        // at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so nothing plays when the adapter has no row at that
        // index or no service reference exists.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // The index travels in the intent as well, so the service knows which track to start.
            intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX",
                    index);

            startService(intent);

            // Allows the track title to be looked up again
            trackTitleView = null;

            // audioService can still be set while unbound, as after a disconnect or onStop; the
            // same intent rebinds, and onServiceConnected then refreshes the bar.
            if (!serviceBound) {

                serviceBindRequested = true;

                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getTypeLabel(int type) {

        int type_res_id;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                type_res_id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type_res_id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                type_res_id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(type_res_id);
    }

    /**
     * statusText is recorded before the view lookup so it is saved and restored even when the
     * title view is missing.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager: an empty template with path,
     * stored modes and owner becomes the manager's current playlist, then an EXPAND intent names
     * the four arrays and the file. With SAVE_AFTER_EXPANDING the manager saves the result, and
     * PLAYLIST_EXPANDED brings it to PlaylistManagerReceiver, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.zalrerel.assala.Audio575160.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio575160_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PlaylistStorage;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The template is handed over through the manager's static current playlist rather than
        // inside the intent.
        Audio575160_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575160_track_files);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575160_track_titles);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575160_track_descriptions);
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575160_track_types);

        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", FILENAME);

        // By setting this to true the expanded playlist will be saved to local storage
        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current list, creating it on the first call, scrolls to the row
     * stored by savePlaybackState and handles autoplay. Without a service, autoplay is left to
     * onServiceConnected.
     */
    private void refreshList() {

        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {

            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575160));
        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Jump back to the last position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {

            // "listIndex" is written in savePlaybackState; 0 when no position was stored.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean sameList =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped or paused on another list, so a
                // track playing, or paused on this list, is not interrupted. autoPlayTrack is
                // cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {

                boolean sameList =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {

                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holds the modes, unlike getPreferences, which is per activity and
     * holds the list position.
     */
    private SharedPreferences getAppPreferences() {

        return getSharedPreferences("com.zalrerel.assala.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stored mode name, defaulting to OFF; valueOf throws on a name that matches no constant. The
     * fallbacks to the list, the service and OFF apply only when no preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {

            String setting = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(setting);
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Read the shuffle mode/setting from storage

        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {

            String setting = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(setting);
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Only runs with a layout manager. The first fully visible row, or 0 when none is, is saved;
     * the player state and current index are saved only when a list exists. Called from onPause
     * and before a refresh.
     */
    private void savePlaybackState() {

        // Saves the list position, the player state and the current track
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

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
     * True when the service holds the same playlist as the activity; gates the seek bar, next and
     * previous, and every AudioServiceReceiver broadcast.
     */
    private boolean isPlaylistActive() {

        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Write-settings permission exists only from API 23; older systems always allow it.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A device counts as having a phone unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as a phone.
     */
    private boolean hasPhone() {

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. Without the item, the request is
     * remembered in progressPending and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Clears progressPending too, so a rebuilt menu does not restart the spinner.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Syncs the control bar with the service. When the service holds this list, the bar is enabled
     * with max set to the duration, position and times filled, the title set and the updater
     * scheduled while playing; otherwise everything resets to 0:00 and no_track. Nothing changes
     * when the layout has no seek bar.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlaylistActive()) {

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is showing yet or it
                    // reads no_track, so an error or status message is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;

                    if (position != -1) {

                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {

                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00 rather than a negative time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {

                        // Keep the progress counter moving while the track plays
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // Seeks the track when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        // Only user drags seek; setProgress calls from the updater come with
                        // fromUser false, so they cause no seek.
                        if (fromUser && audioService != null) {

                            // If the service moved to another list since the listener was set, the
                            // label still follows the thumb but the service is not seeked.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            // Now we display the user-seek position
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Inactive path: the bar is disabled and reset, and rows are redrawn so no row still
            // shows a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter trackAdapter = playlistView.getAdapter();

            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the list to the manager through its static current playlist, then asks it to save to
     * FILENAME; PLAYLIST_SAVED or ERROR is broadcast back.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.zalrerel.assala.Audio575160.PlaylistManager.action.SAVE",
                null, this, Audio575160_PlaylistManager.class);

        intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", FILENAME);
        Audio575160_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {

        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {

        // Needs the time label; visibility is forced back because a stop can land on an invisible
        // tick.
        if (blinker != null && currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {

        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {

        // Negative positions are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info) and the item id encodes the row index, which onContextItemSelected decodes;
     * the info entry needs a non-null item, and ringtone also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {

        if (playlist != null && playlist.isValidIndex(i)) {

            AudioItem audioItem = playlist.getItem(i);

            if (audioItem != null) {

                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }

            // The offline cache entries follow the row's cache record; the player's follow its state.
            PlaylistAdapter.addCacheEntries(menu, i, audioItem, cacheService);
            PlaylistAdapter.addPlayerEntries(menu, i, audioService, playlist);
        }
    }

    /** Starts a CacheSyncTask in place of one still running, so that one runs at a time. */
    private void startCacheSync() {

        // cancel(true) may interrupt the old task; its loop also checks isCancelled on each row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        // The task reads the list and services through this reference from its background thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio575160_activity_title);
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
        return parentChecker.isReachable(this, Localizable);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen from ensureSettingsPermission. If writing is
     * now allowed and an action is pending, it continues to the storage step; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {

                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes control bar taps. Play hands the list to the service and plays its current index, or
     * 0 without a list; pause and stop send the service's actions. Previous and next go to the
     * service only when it holds this list; otherwise only the activity list's index moves and
     * rows redraw, with no playback. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int buttonId = v.getId();

        if (buttonId == R.id.play) {

            if (audioService != null) {

                // The service always gets the activity's list before play, so a tap here takes
                // over playback from another list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (buttonId == R.id.pause) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (buttonId == R.id.stop) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (buttonId == R.id.prev) {

            if (isPlaylistActive()) {

                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
            else {

                if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.next) {

            if (isPlaylistActive()) {

                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
            else {

                if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.indicator_shuffle) {

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {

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
    public boolean onContextItemSelected(MenuItem item) {

        int itemTag = item.getItemId();

        // -1 marks an entry without a row index, which the base class handles.
        if (itemTag == -1) {
            return super.onContextItemSelected(item);
        }

        // The item id carries the row index set in onCreateItemContextMenu.
        int trackIndex = itemTag;

        switch (item.getGroupId()) {

            case 6: // Track info
            {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(DialogTrackInfoInProgress);
                    }
                }

                break;
            }

            case 1: // ringtone
            {
                if (ringtoneEnabled) {

                    // Settings permission is checked first, then storage; each step stores the
                    // code and row so the flow resumes after the system answers.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemTag);
                    }
                    else {
                        ensureSettingsPermission(1, itemTag);
                    }
                }

                break;
            }

            case 2: // notification
            {
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemTag);
                    }
                    else {
                        ensureSettingsPermission(2, itemTag);
                    }
                }

                break;
            }

            case 3: // alarm
            {
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemTag);
                    }
                    else {
                        ensureSettingsPermission(3, itemTag);
                    }
                }

                break;
            }

            case 4: // share
            {
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {

                            String text = describeTrack(audioItem);

                            // Fallback text names the app when no track text was built.
                            if (text.length() == 0) {

                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Downloads the track and then plays it: a PLAY service intent with row index,
            // playlist id, manager prefix, title and a pending intent that reloads the playlist
            // file is wrapped in an immutable PendingIntent, which the cache service fires once
            // the download finishes. Live streams and non-downloadable items are skipped.
            case 11: // CacheAndPlay
            {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent takes its own request code from RequestCodes.next(),
                        // since Android matches PendingIntents without comparing extras and a
                        // shared code could hand back one with another track's extras.
                        int pendingCode = RequestCodes.next();

                        Playlist trackList = playlist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent("com.zalrerel.assala.audio.action.PLAY",
                                null, this, AudioService.class);

                        serviceIntent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX",
                                trackIndex);
                        serviceIntent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

                        if (trackList != null) {
                            serviceIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_ID",
                                    trackList.id);
                        }

                        serviceIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio575160_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.zalrerel.assala.extra.TITLE", title);
                        }

                        Intent intent =
                                Audio575160_PlaylistManager.createLoadIntent(this, FILENAME);

                        serviceIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playIntent = PendingIntent.getService(this, pendingCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playIntent != null) {

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY carries the same pending intent.
                            if (cacheService != null) {

                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {

                                Intent cacheIntent =
                                        new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                cacheIntent.putExtra("com.zalrerel.assala.extra.FROM_URI",
                                        audioItem.uri);

                                cacheIntent.putExtra("com.zalrerel.assala.extra.AUTOPLAY",
                                        true);

                                cacheIntent.putExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT",
                                        playIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: // Cache
            {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Plain download with no autoplay; same skipping rules as CacheAndPlay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {

                            cacheService.download(audioItem.uri);
                        }
                        else {

                            Intent intent =
                                    new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI",
                                    audioItem.uri);

                            intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 13: // CancelCache
            {
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: // play
            {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case 16: // pause
            {
                // Pause and stop apply only when this row is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }

            case 17: // stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }

            case 18: // ResetProgress
            {
                // The current track is also seeked to 0; any row has its stored progress cleared
                // when the cache service is bound. Rows redraw only when something was reset.
                if (audioService != null && playlist != null) {

                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }

                        reset = true;
                    }
                    else if (cacheService != null) {

                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: // DeleteCache
            {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        // Without a bound cache service, deletion goes through a DELETE intent.
                        if (cacheService != null) {

                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {

                            Intent intent =
                                    new Intent("com.zalrerel.assala.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            intent.putExtra("com.zalrerel.assala.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in order: control bar and listeners, the recycler view, restored state,
     * the autoplay extra, then the playlist by loading, building or waiting on the manager, and
     * finally ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio575160_activity_title);

        ViewStub musicControlsView =
                (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsView != null) {

            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsView.setInflatedId(-1);

            View inflated = musicControlsView.inflate();

            // Without inflated controls the stub is hidden, and the later lookups find no buttons.
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null) {

            trackInfoPending =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoShowing = trackInfoPending;

            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            // A saved pending fetch counts as a dialog in progress, which makes the playlist load
            // below use a max age of 0.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reports.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {

            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its file and any other list is built straight from the resource arrays. When it is busy,
        // its broadcast will deliver the list, and only the flags and spinner are set.
        if (!Audio575160_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio575160_track_types, R.array.Audio575160_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; 0 is passed while the info dialog
                // is showing or pending.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 1000 * 60 * 60 * 24 : 0);
            }
            else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PlaylistStorage;

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Audio575160_track_files,
                                R.array.Audio575160_track_titles,
                                R.array.Audio575160_track_descriptions,
                                R.array.Audio575160_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {

            // After recreation the flags come from instance state, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio575160_track_types, R.array.Audio575160_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio575160_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear trackInfoShowing so it is not restored.
     * Cancelling the progress dialog cancels a running fetch and removes the dialog, so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DialogTrackInfo: {

                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {

                                Audio575160.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                Audio575160.this.trackInfoShowing = false;
                            }
                        })
                        .create();
            }

            case DialogTrackInfoInProgress: {

                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DialogTrackInfoInProgress);
                        }
                    }
                });

                return progDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when shareMenuShown
        // is false.
        if (shareMenuShown) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for lists that need it; a spinner requested before the menu existed
        // starts now that the item is available.
        if (refreshNeeded) {

            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class destroys
     * the activity.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {

                // The list position is saved before expanding so refreshList can scroll back to
                // it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {

                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {

                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {

                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.share: {

                String text = "";

                // With a loaded track, the text is built from the service's now playing text plus
                // a shareable uri; otherwise from the list's current item, and finally from the
                // app name.
                if (audioService != null && audioService.isTrackLoaded()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl()) {

                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {

                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // Shuffle entries report unhandled, so the base class also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            default: {

                handled = false;
                break;
            }
        }

        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saved on every pause, so the list position survives leaving the screen.
        savePlaybackState();

        this.configChanging = false;
    }

    /**
     * Runs before each show of a dialog. For the info dialog it fills the title and shows the
     * artist, album, year, stream and description sections only when their text is non-empty. For
     * the progress dialog it starts the matching fetch: stream status for live streams, tags from
     * an asset file or from the remote uri for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DialogTrackInfo) {

            if (trackInfoShowing && trackInfoView != null) {

                TextView text =
                        (TextView)trackInfoView.findViewById(R.id.title_text);

                if (text != null) {

                    // An empty title falls back to the track_has_no_title string.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }


                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);

                View line =
                        trackInfoView.findViewById(R.id.artist_line);

                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


                heading =
                        trackInfoView.findViewById(R.id.album_heading);

                line =
                        trackInfoView.findViewById(R.id.album_line);

                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


                heading =
                        trackInfoView.findViewById(R.id.year_heading);

                line =
                        trackInfoView.findViewById(R.id.year_line);

                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                line =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


                heading =
                        trackInfoView.findViewById(R.id.description_heading);

                line =
                        trackInfoView.findViewById(R.id.description_line);

                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {

                                    // Posted so the scroll is applied after the description is
                                    // laid out; scrolling earlier would be clamped to the old
                                    // content height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DialogTrackInfoInProgress) {

            final AudioItem track = this.pendingTrack;

            if (track != null) {

                if (track.type.isLiveStream()) {

                    // A uri equal to lastBadHtml skips the status request and shows empty stream
                    // info.
                    if (isNewErrorHtml(track.uri)) {

                        this.pendingTrack = track;

                        StreamStatusTask statusTask = new StreamStatusTask(new StreamStatusTask.Listener() {

                            @Override
                            public void onStreamStatus(StreamStatus status) {

                                showTrackInfo(track, status);
                            }

                            @Override
                            public void onError(String html, int code) {

                                // Only these error codes keep the stream's url
                                if (code != -3 && code != -1) {
                                    return;
                                }
                                // This replaces any url kept earlier.
                                lastBadHtml = html;
                            }
                        });

                        infoTask = statusTask;
                        statusTask.execute(new String[]{track.uri});
                        return;
                    }

                    showTrackInfo(track, StreamStatus.empty());
                    return;
                }

                this.pendingTrack = track;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Fields are copied into finals so the posted runnable can read them.
                        final String title = info.title, artist = info.artist, album = info.album, year = info.year;

                        infoTask = null;
                        pendingTrack = null;

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public final void run() {

                                    removeDialog(DialogTrackInfoInProgress);

                                    // An empty tag title falls back to the track's own title; the
                                    // stream section is cleared since tags have none.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;

                                    trackInfoScrollY = 0;

                                    trackInfoShowing = true;

                                    showDialog(DialogTrackInfo);
                                }
                            });
                        }
                    }
                };

                if (track.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {

                        String uri = track.uri;
                        String audioFolder = playlist != null ? playlist.folder : new File(PlaylistStorage).getParent();
                        // The asset path is the playlist's folder joined to the uri; for example
                        // "audio" and "a.mp3" give "audio/a.mp3". With no folder, the uri is used
                        // as it is. Until the list arrives, as after a rotation, the folder is
                        // that of its path.
                        String resourceName = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + uri : uri;

                        // openFd throws IOException when the asset cannot be opened, for example a
                        // compressed or missing file, which leads to the fallback below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resourceName)});
                        return;
                    }
                    catch (IOException e) {

                        e.printStackTrace();

                        infoTask = null;
                        this.pendingTrack = null;

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public final void run() {

                                    // Show what the track itself knows
                                    removeDialog(DialogTrackInfoInProgress);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DialogTrackInfo);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any track that is neither a live stream nor an asset has its tags read from its
                // uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }

            // Without a pending track there is nothing to fetch, so the progress dialog is
            // removed.
            if (handler != null) {

                handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        removeDialog(DialogTrackInfoInProgress);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {

                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (mode) {

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from ensureStoragePermission; on a grant, the stored row gets the
     * matching ring tone type. An empty result array means the request was cancelled. The pending
     * action is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists refresh on return: the manager status EXPANDED starts a new expansion,
     * and SAVED reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio575160_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(1000 * 60 * 60 * 24);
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

        // Marks that a configuration change is recreating the activity.
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll position is read from its
     * view at save time, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Re-read on each start so preference changes apply.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, once per start; serviceBindRequested blocks a second
        // bind while the first is pending.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            Intent intent = new Intent("com.zalrerel.assala.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

            // Player type 0 is sent with the start action, as with the play intents.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);

            // The cache binding shares the audio flags, so onStop unbinds both together.
            bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when missing, so a second onStart without onStop registers
        // nothing twice.
        if (audioServiceReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.zalrerel.assala.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrerel.assala.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrerel.assala.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the bar at once from whatever service reference is still held.
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is saving or expanding, cancels
     * the sync, unbinds both services, unregisters all three receivers, drops cached views and
     * stops the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio575160_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both unbinds depend on the audio binding's flag, matching the paired binds in onStart.
        if (serviceBound) {

            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        // -1 means no background color; the foreground is still passed on, and applyThemeColors
        // treats -1 as use the toolbar theme.
        if (backgroundColor != -1) {

            this.toolbarColor = backgroundColor;

            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the result actions of SetRingtoneService; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalrerel.assala.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's current list with
     * the stored modes, sync it into the service, redraw rows and icons, and reinstall it in the
     * service when the service held it or nothing; LOADED also saves the list and refreshes the
     * bar, EXPANDED stops the spinner. NOT_LOADED starts an expansion, and ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old list before it is replaced, so "active" means the
                // service held that list or none at all.
                boolean playListActive =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist trackList =
                        Audio575160_PlaylistManager.getCurrentPlaylist();

                if (trackList != null) {

                    playlist = trackList;
                    // Stored modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    savePlaylist();

                    if (playListActive) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {

                        startBlinking();
                    }
                }
            }
            else if ("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or too old file leads to rebuilding the list from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // EXPANDED does not save again, since the manager already saved with
                // SAVE_AFTER_EXPANDING.
                boolean playListActive =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist trackList =
                        Audio575160_PlaylistManager.getCurrentPlaylist();

                if (trackList != null) {

                    playlist = trackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (playListActive) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalrerel.assala.Audio575160.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    // valueOf throws for a status name that matches no constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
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

    /**
     * Mirrors AudioService broadcasts in the control bar, but only while the service holds this
     * activity's list. State changes also redraw rows and resync cache states; position updates
     * move the seek bar, now playing text becomes the title, and errors replace the title with the
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zalrerel.assala.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.zalrerel.assala.extra.STATE");

                intent.getIntExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name. Preparing shows pause and 0:00;
                // Stopped resets the bar; Playing refreshes everything, which restarts the
                // progress updater; Paused shows play and starts blinking.
                switch (AudioService.PlayerState.valueOf(stateName)) {

                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped: {

                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop blanks a real title but leaves no_track in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {

                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {

                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter trackAdapter = playlistView.getAdapter();

                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }

                // Each state change resyncs cache records so rows show playing, paused or stopped.
                startCacheSync();
            }
            else if ("com.zalrerel.assala.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("com.zalrerel.assala.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.zalrerel.assala.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A text arriving while the service is stopped and
                // a real title is showing becomes blank instead.
                if (text != null && text.length() != 0) {

                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.zalrerel.assala.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zalrerel.assala.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player state in the background,
     * returning whether any record changed. Each row with a record follows the same rules: the
     * downloaded flag is cleared when files are not kept or the file is gone, and a DOWNLOADED
     * state without the flag is either confirmed or reset to NONE. With a service, QUEUED rows
     * download when auto download is on, stale PLAYING or STREAMING rows become STOPPED, and the
     * current track gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio575160 activity;

        @Override
        protected final Object doInBackground(Object[] obj) {

            Playlist trackList = activity.playlist;
            boolean changed = false;

            if (trackList != null && activity.cacheService != null) {

                // Both settings are read once per run, so a change applies from the next sync.
                boolean keep = CacheSettings.keepFilesOnStorage();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean forCurrentTrackList =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentTrack =
                            forCurrentTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked on each row, so a cancelled task stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentTrack);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {

                                    // Cleared unless files are kept and the file exists; with keep
                                    // off, every downloaded flag is cleared.
                                    if (!(keep && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A record in the DOWNLOADED state whose flag is unset gets
                                    // the flag back when its file is kept and present; otherwise
                                    // its state drops to NONE.
                                    if (keep && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state =
                                        cacheItem.state;

                                // Queued rows start downloading only with auto download on, and
                                // never for live streams or non-downloadable items.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!forCurrentTrackList || !isCurrent)) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is rewritten on every run, so it follows
                            // the player even without a state broadcast.
                            if (forCurrentTrackList && isCurrent) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a service, only the downloaded-flag rules apply, and no playback
                    // state is touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                // Kept files with a present file need no change and skip the
                                // changed flag.
                                if (cacheItem.downloaded) {

                                    if (keep && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keep && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Only a finished, uncancelled run that changed a record redraws the rows.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.playlistView != null) {

                RecyclerView.Adapter trackAdapter = activity.playlistView.getAdapter();

                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
