/*
 * Exercises Playlist and AudioItem without a service. The tests cover index movement under each
 * repeat and shuffle mode, a parcel round trip of one item, and PlaylistBuilder expansion of a
 * feed entry fetched from a local ContentServer. threeTracks builds an asset item, a remote item
 * and a live item. The tests set repeatMode and shuffleMode directly as fields and read every
 * outcome through getCurrentIndex.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.zalrerel.assala.Playlist.AdvanceReason;
import com.zalrerel.assala.Playlist.RepeatMode;
import com.zalrerel.assala.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The playlist model: moving through a list, an item in a parcel, feed expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // Trace with no repeat from index 2: a manual next stays at 2, a completion gives -1, a
        // manual next then restarts at 0, and previous cannot go below 0.
        playlist.setCurrentIndex(2);
        playlist.next(AdvanceReason.MANUAL);
        assertEquals("a manual next stays on the last track", 2, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.COMPLETED);
        assertEquals("playback ends after the last track", -1, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats only on completion; a manual next still moves from 0 to 1.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.next(AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // With ALL_TRACKS, previous wraps backwards from 1 to 0 to 2, and a completion at 2 wraps
        // forward to 0.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.previous();
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current track stays first in the shuffled order. The other indices, 0 and 2, then
        // follow in some order, so 1 plus both of them sums to 3.
        playlist.shuffle();
        int second = nextIndex(playlist, AdvanceReason.MANUAL);
        int third = nextIndex(playlist, AdvanceReason.MANUAL);
        assertEquals(3, 1 + second + third);
        assertTrue(second != 1 && third != 1);
        // A completion after the last shuffled track ends playback. Under ALL_TRACKS, the same
        // order then restarts at 1, and previous lands on the track that was played third.
        assertEquals(-1, nextIndex(playlist, AdvanceReason.COMPLETED));
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(1, nextIndex(playlist, AdvanceReason.MANUAL));
        playlist.previous();
        assertEquals(third, playlist.getCurrentIndex());
    }


    @Test
    public void itemTravelsInAParcel() {
        AudioItem item = threeTracks().getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read the fields from the start of what was
        // written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals(item.description, copy.description);
        // A copied item must not be taken for the empty item.
        assertFalse(copy.isSameItem(AudioItem.empty()));
    }

    @Test
    public void feedEntryExpandsIntoItsEnclosures() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        // start(0) returns the port the server bound, which the feed URL uses.
        String base = "http://localhost:" + server.start(0) + "/";
        try {
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("owner", "Audio575160/list");
            // The asset stays one item while the feed entry expands into its enclosures, 1 + 3 = 4
            // items. The feed's title and author reach the list and its items.
            Playlist playlist = expander.addTracks(new String[] {"chime.wav", base + "feeds/podcast.xml"},
                    new String[] {"Chime", "Podcast"}, new String[] {"", ""}, new String[] {"asset", "feed"}).build();
            assertEquals(4, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Episode 3", playlist.getItem(1).title);
            assertTrue(playlist.getItem(3).isDownloadable());
            assertEquals("http://localhost:8765/audio/episode1.mp3", playlist.getUri(3));
            assertEquals("Stand-in Host", playlist.author);
            // The folder is the part of the path before the slash: "Audio575160/list" gives
            // "Audio575160".
            assertEquals("Audio575160", playlist.folder);
            // Once build returns, the builder has no work left running or pending.
            assertFalse(expander.isRunning() || expander.isPending());

            // A malformed feed and a missing one both make build return null rather than a partial
            // list.
            for (String feed : new String[] {"feeds/broken.xml", "feeds/missing.xml"}) {
                assertNull(feed, new Playlist.PlaylistBuilder("owner", "list").addTracks(new String[] {base + feed},
                        new String[] {"Podcast"}, new String[] {""}, new String[] {"feed"}).build());
            }
            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("owner", "list");
            // Cancelling before addTracks makes build return null, and the builder still reports
            // that it was cancelled.
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {base + "feeds/podcast.xml"}, new String[] {"Podcast"},
                    new String[] {""}, new String[] {"feed"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop();
        }
    }

    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("com.zalrerel.assala.Audio5751NN", "Audio5751NN/list")
                .addTracks(new String[] {"a.wav", "http://localhost:8765/b.mp3", "http://localhost:8765/stream"},
                        new String[] {"A", "B", "C"}, new String[] {"first", "second", "third"},
                        new String[] {"asset", "remote", "live"}).build();
    }

    private static int nextIndex(Playlist playlist, AdvanceReason reason) {
        playlist.next(reason);
        return playlist.getCurrentIndex();
    }
}
