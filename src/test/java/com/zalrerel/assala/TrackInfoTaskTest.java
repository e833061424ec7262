package com.zalrerel.assala;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String REMOTE = "http://localhost:8765/audio/evening.mp3";

    private TrackInfo found;

    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            found = info;
        }
    };

    private static void describe(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private void assertFound(String title, String artist, String album, String year) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title + "|" + artist + "|" + album + "|" + year,
                found.title + "|" + found.artist + "|" + found.album + "|" + found.year);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio575160/chime.wav");
        // the retriever knows a file descriptor source by the name this gives it
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime.wav@" + offset);
        describe(DataSource.toDataSource("chime.wav@" + file.getStartOffset()), "Chime", "Bells", "Signals", "2019");
        new AssetInfoTask(listener).execute(file).get();
        assertFound("Chime", "Bells", "Signals", "2019");
    }

    @Test
    public void remoteTagsAreRead() throws Exception {
        describe(DataSource.toDataSource(REMOTE), "Evening", "Quartet", "Days", "2021");
        new RemoteInfoTask(listener).execute(REMOTE).get();
        assertFound("Evening", "Quartet", "Days", "2021");
    }

    @Test
    public void unreadableTrackGivesBlankTags() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        new RemoteInfoTask(listener).execute(REMOTE).get();
        assertFound("", "", "", "");
    }
}
