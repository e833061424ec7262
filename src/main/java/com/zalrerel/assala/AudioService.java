/*
 * Runs one MediaPlayer for the current item of the Playlist it holds. Commands arrive as started
 * intents with PLAY, PAUSE, STOP, NEXT or PREVIOUS actions, bound clients call the public getters
 * and setters, and every change goes out as a local broadcast (state, track, text, position,
 * error). A static field points at the live instance so playlist managers can hand over a list,
 * posted to the main thread. Playback runs from start(), which releases the old player and
 * prepares a new one asynchronously, through onPrepared to onCompletion, which advances the list
 * or stops.
 */
package com.zalrerel.assala;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service of the audio screens: it plays the current item of the playlist it holds
 * with a MediaPlayer, takes its commands as started intents and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.zalrerel.assala.audio.action.";
    private static final String BROADCAST = "com.zalrerel.assala.broadcast.";
    private static final String EXTRA = "com.zalrerel.assala.extra.";

    /** The running service, for the playlist managers' hooks; null when none runs. */
    private static AudioService running;

    /** Where (ms) a track started by a play command begins; a resumed track goes on where it paused. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item in the player, null when stopped. */
    private AudioItem currentItem;
    /** Whether the player plays the item's downloaded file from the offline cache. */
    private boolean fromCache;
    private PlayerState state = PlayerState.Stopped;
    /** Whether a play command for the paused track resumes it, or starts it again. */
    private boolean resumePlayback;
    private int playerType;
    /** Where (ms) the track being prepared starts. */
    private int preparedStart;

    /** Called by a playlist manager after it loaded a fresh playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        hold(playlist);
    }

    /** Called by a playlist manager after it expanded a playlist, with the expanded list. */
    public static void onPlaylistExpanded(Playlist playlist) {
        hold(playlist);
    }

    /**
     * A list a manager has just read or built becomes the running service's list when the service
     * holds none or an empty one, as when a screen hands its list over; on the main thread, since
     * the managers call from their worker thread.
     */
    private static void hold(final Playlist list) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A list already held with items is kept, so a background load never replaces the
                // list that is playing.
                if (service != null && (service.playlist == null || service.playlist.size() == 0)) {
                    service.setPlaylist(list);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so hold() only reaches a service that is alive.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the old type when the intent carries none; the type is sent with each state
        // broadcast.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system never restarts the service with a null intent
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the list's current index is used, or 0 when no list is held yet,
            // in which case play returns at once.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            // NEXT and PREVIOUS share one branch, and the boolean tells them apart.
            skip(getNextAction().equals(action));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The state is set directly rather than through setState, so no broadcast goes out while
        // the service is destroyed.
        release();
        state = PlayerState.Stopped;
        running = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the list whose tracks the commands refer to; the track in the player plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False: the next play command starts the paused track again instead of resuming it. Screens
     * set it so when they hand their list over; a pause sets it back to true.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults are returned when no list is held, so callers need no null check.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** A track is in the player, playing or paused. */
    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** The track in the player comes from the network: its url, not an asset or a downloaded file. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && !fromCache;
    }

    /** The position (ms) in the loaded track, -1 when none is loaded. */
    public int getCurrentPosition() {
        // Only Playing or Paused count: a player still preparing is not asked, since its position
        // and length are not known yet.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The length (ms) of the loaded track, -1 when none is loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // Broadcasts the requested position, not the one the player reaches after the seek.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays the list's track at index (the first track when the index is outside the list, as
     * after the list played to its end); the paused track resumes if resumePlayback allows.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        // Resuming needs all three: a paused player, resumePlayback set, and the same entry (type,
        // uri, title) at the chosen index; otherwise a fresh player starts at startIndex.
        if (state == PlayerState.Paused && resumePlayback && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            start(startIndex);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            resumePlayback = true;
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // stopSelf ends the started lifecycle; the service is destroyed once no client stays
        // bound.
        stopSelf();
    }

    /** Moves to the next or previous track of the list and plays it, if the list moved. */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        // Comparing the indices means a move that leaves the index unchanged starts nothing, and
        // the current track keeps playing.
        if (playlist.getCurrentIndex() != index) {
            // A track reached by skipping starts at 0, not at startIndex.
            start(0);
        }
    }

    /** Loads the list's current item into a new player, which starts at position once prepared. */
    private void start(int position) {
        // release also clears currentItem, so it is read again from the list right after.
        release();
        currentItem = playlist.getCurrentItem();
        preparedStart = position;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Both broadcasts go out before the data source is set, so screens learn of the new track
        // even if it fails to open.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // The state stays Preparing until onPrepared or onError; isTrackLoaded is false meanwhile,
        // so position and seek calls are ignored.
        setState(PlayerState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(
                        folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                // the screens' shared cache index holds the downloaded rows
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The downloaded file is used only when the index marks the url downloaded and the
                // path names an existing file; an empty path fails isFile, so the url is streamed
                // instead.
                String cached = cache != null && cache.isCached(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
                fromCache = new File(cached).isFile();
                player.setDataSource(fromCache ? cached : currentItem.uri);
            }
            // Asynchronous: the call returns at once, and onPrepared or onError follows later on
            // the main looper.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A start of 0 skips the seek, so the track plays from its beginning.
        if (preparedStart > 0) {
            mp.seekTo(preparedStart);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the list moves on by its repeat and shuffle modes; past its end the player stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // a screen without a list of its own may have handed over null while this track played
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        // Playback goes on only when the advanced list still has a current item; with no item, or
        // no list held, the service stops.
        if (playlist != null && playlist.getCurrentItem() != null) {
            start(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then tells the screens which track could not be played. */
    private void fail() {
        // The title is read before stop(), because release() clears currentItem.
        String title = currentItem.title;
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_player_error, title)));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // With the item cleared, getNowPlayingText returns "" and isStreaming returns false once
        // the player is stopped.
        currentItem = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copies the state into the held list, so code holding the list can read it without
            // the service.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
