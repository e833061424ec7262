/*
 * Drives AudioService directly under Robolectric by sending start commands and then advancing the
 * paused main looper by fixed spans of virtual time. The shadow media player prepares each source
 * in 100 ms and plays 10 s, so each span decides exactly how far playback has moved. setUp records
 * every data source the shadow player opens and every local broadcast the service sends. Each
 * broadcast is kept whole in broadcasts and reduced to a short label in events. Each test starts
 * from a fresh service that already holds a three-item playlist: an asset, a remote file and a
 * live stream.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.zalrerel.assala.";
    private static final String MORNING = "http://localhost:8765/audio/morning.mp3";

    /**
     * Filled by the media-info provider in the order the shadow player opens sources, so the last
     * entry is always the most recently opened track.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Entries read like "STATE_CHANGED Playing": the action without its package and broadcast
     * prefix, then the state extra when the intent carries one.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // every source holds 10 s of audio and takes 100 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 100);
        });
        IntentFilter filter = new IntentFilter();
        // Only these five actions reach the receiver, so events and broadcasts never hold any
        // other broadcast the service might send.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                String state = intent.getStringExtra(PKG + "extra.STATE");
                // For example, "com.zalrerel.assala.broadcast.STATE_CHANGED" with state
                // "Preparing" becomes "STATE_CHANGED Preparing", and
                // "com.zalrerel.assala.broadcast.ERROR" without a state becomes "ERROR".
                events.add(intent.getAction().substring((PKG + "broadcast.").length()) + (state != null ? " " + state : ""));
            }
        }, filter);
        playlist = new Playlist("Audio575160", "Audio575160/playlist_1015795_869643_575160", Arrays.asList(
                new AudioItem("Chime", "", "", "", "", "chime.wav", AudioItem.TrackType.ASSET),
                new AudioItem("Morning", "", "", "", "", MORNING, AudioItem.TrackType.REMOTE),
                new AudioItem("Radio", "", "", "", "", "http://localhost:8765/stream", AudioItem.TrackType.LIVE_STREAM)));
        // Only create() runs, so onStartCommand is reached solely through command() and each test
        // controls when playback starts.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Ending the service after every test means setUp always hands its playlist to a new
        // instance.
        controller.destroy();
    }

    /**
     * Calls onStartCommand on the test thread with the track index as an extra, then runs the main
     * looper for millis of virtual time. Prepare callbacks and position updates that fall due
     * within that span fire in order, so 200 ms is enough to pass the 100 ms prepare and reach
     * Playing.
     */
    private void command(String action, int index, long millis) {
        service.onStartCommand(new Intent(action).putExtra(PKG + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetFromTheListFolderThenATappedRemoteTrack() {
        command(service.getPlayAction(), 0, 200);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Clearing here leaves only the broadcasts of the switch to index 1 for the comparison
        // below.
        events.clear();
        command(service.getPlayAction(), 1, 200);
        assertEquals(DataSource.toDataSource(MORNING), sources.get(sources.size() - 1));
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        // Of the four broadcasts from the switch, the third from the end is
        // NOW_PLAYING_TEXT_CHANGED, which carries the new title.
        assertEquals("Morning", broadcasts.get(broadcasts.size() - 3).getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        // The last broadcast is STATE_CHANGED Playing, which is expected to carry 0 as its
        // player-type extra.
        assertEquals(0, broadcasts.get(broadcasts.size() - 1).getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void playResumesThePausedTrackUnlessAHandOverAsksToStartAgain() {
        // 3100 ms of idling, minus the 100 ms prepare, leaves the position at 3000 ms. The
        // following 2000 ms while paused must not move it.
        command(service.getPlayAction(), 1, 3100);
        command(service.getPauseAction(), 0, 2000);
        assertTrue(service.isPaused());
        assertEquals(3000, service.getCurrentPosition());
        // Play with the same index resumes rather than restarting, so 1000 ms more gives 4000.
        command(service.getPlayAction(), 1, 1000);
        assertEquals(4000, service.getCurrentPosition());
        command(service.getPauseAction(), 0, 0);
        // With resume turned off, play restarts the track: 600 ms minus the 100 ms prepare gives
        // 500.
        service.setResumePlayback(false);
        command(service.getPlayAction(), 1, 600);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getCurrentPosition());
    }



    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        // 10200 ms covers the 100 ms prepare, the 10000 ms track and a margin, so the track ends
        // within the step. Under the default repeat mode the end of the last track stops playback
        // and sets the index to -1.
        command(service.getPlayAction(), 2, 10200);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        // ALL_TRACKS wraps from the last index to item 0. ONE_TRACK replays index 2 and is still
        // playing when the step ends.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 2, 10200);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 2, 10200);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }


    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // The shadow player throws when it is asked to open this source, so the track fails before
        // it can prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MORNING), new IOException("refused"));
        command(service.getPlayAction(), 1, 200);
        assertTrue(service.isStopped());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PKG + "broadcast.ERROR", last.getAction());
        // The message is built from the item's title, "Morning".
        assertEquals("Unable to play Morning", last.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aManagersListIsHeldOnlyByAServiceWithoutOne() {
        // This list has the same owner name as the service's list but no items, the kind of list a
        // manager would report.
        Playlist loaded = new Playlist("Audio575160", "Audio575160/p", new ArrayList<AudioItem>());
        // The static hooks take effect only after the main looper runs. A service that already
        // holds a list keeps it; after setPlaylist(null), the expanded list is taken.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        service.setPlaylist(null);
        AudioService.onPlaylistExpanded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
    }
}
