/*
 * Robolectric tests of AudioCacheService's download, delete, save, load and merge flows, run
 * against a local HTTP server that serves the files under stubs/content. Each test sends commands
 * to a created service. await then runs any services the app started and idles the main looper
 * until the expected local broadcast has been collected. Assertions check cache items, files on
 * disk and saved cache files. setUp clears the static maps for both file names and registers the
 * receiver; tearDown destroys the service, unregisters the receiver and stops the server.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrerel.assala.CacheItem.CacheState;
import com.zalrerel.assala.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by actions and extras, e.g. PKG + "extra.FILENAME".
     */
    private static final String PKG = "com.zalrerel.assala.";
    private static final String NAME = "audio_cache.dat";
    /**
     * A second cache file name, used as a screen's own cache file in the merge test.
     */
    private static final String SCREEN_FILE = "Audio575160_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast since setUp is kept, and await scans the whole list, so a broadcast
     * that arrived before an await call is still found.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * In setUp, start(0) gives the port that the content url is built on.
     */
    private final ContentServer server = new ContentServer(new File("stubs/content"));
    private String content;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        content = "http://localhost:" + server.start(0) + "/";
        // the registered maps are statics, kept from test to test
        AudioCacheService.putCache(NAME, null);
        AudioCacheService.putCache(SCREEN_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(PKG + action);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it, because every
        // category on an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but not started; the tests feed it commands by calling
        // onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /**
     * Runs the services the app starts, as the system would, and the main looper, until action is
     * broadcast with FILENAME filename (any when null); returns that broadcast.
     */
    private Intent await(String action, String filename) throws Exception {
        // Polls for up to ten seconds, sleeping 10 ms between rounds, because work runs on other
        // threads and the services it starts show up over time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Robolectric records started services without running them, so each one is built here
            // and given a start command.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // startCommand(0, 1) passes no flags and a start id of 1.
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            // Idling runs the main-thread work queued so far, including local broadcast delivery.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PKG + action)
                        && (filename == null || filename.equals(intent.getStringExtra(PKG + "extra.FILENAME")))) {
                    return intent;
                }
            }
        }
        // fail throws an AssertionError, so the return after it is never reached.
        fail("no " + action);
        return null;
    }

    private void startCommand(String action, String extra, String value) {
        // Calls the service directly, so no service start is recorded for it. ("DOWNLOAD",
        // "FROM_URI", url) sends action PKG + "AudioCache.action.DOWNLOAD" with the extra PKG +
        // "extra.FROM_URI".
        service.onStartCommand(new Intent(PKG + "AudioCache.action." + action).putExtra(PKG + "extra." + extra, value), 0, 1);
    }

    @Test
    public void downloadPutsTheFileOnDiskAndMarksItDownloaded() throws Exception {
        String url = content + "audio/episode1.mp3";
        startCommand("DOWNLOAD", "FROM_URI", url);

        // DOWNLOADED is awaited first. The earlier DOWNLOADING and PROGRESS broadcasts stay in the
        // list and are found by the later awaits.
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED", null);
        CacheItem item = service.getItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(item.filePath, downloaded.getStringExtra(PKG + "extra.TO_PATH"));
        // The file on disk must match the served file byte for byte.
        byte[] served = Files.readAllBytes(new File("stubs/content/audio/episode1.mp3").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(item.filePath).toPath()));
        await("AudioCache.broadcast.DOWNLOADING", null);
        Intent progress = await("FileDownloader.broadcast.PROGRESS", null);
        // The total in the progress broadcast must equal the served file's length.
        assertEquals(served.length, progress.getLongExtra(PKG + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        // The test expects an HTML answer to end in ERROR, with no file left at the item's path.
        String url = content + "audio/not-audio.html";
        startCommand("DOWNLOAD", "FROM_URI", url);

        await("AudioCache.broadcast.ERROR", null);
        CacheItem item = service.getItem(url);
        assertEquals(CacheState.ERROR, item.state);
        assertFalse(item.downloaded);
        assertFalse(new File(item.filePath).exists());
    }

    @Test
    public void aCancelStopsTheDownloadsStartedBeforeIt() throws Exception {
        String url = content + "audio/evening.mp3";
        startCommand("DOWNLOAD", "FROM_URI", url);
        // The download's FileDownloader start is taken off the queue here, so await never runs it
        // on its own; the cancel's start comes next.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        // both reach one downloader; the CANCEL first, as when the download still waits its turn
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(download, 0, 2);

        await("FileDownloader.broadcast.CANCELLED", null);
        assertEquals(CacheState.CANCELLED, service.getItem(url).state);
        // No partial file may remain at the path the cache assigns to the url.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        String url = content + "audio/episode1.mp3";
        // A downloader's DOWNLOADED broadcast built by hand and tagged with the cache file NAME.
        // The test expects it to be recorded in that file and not in the service's own items.
        Intent downloaded = new Intent(PKG + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FROM_URI", url).putExtra(PKG + "extra.TO_PATH", "/sdcard/Podcasts/episode1.mp3")
                .putExtra(PKG + "extra.AUDIO_CACHE_FILENAME", NAME);
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);

        await("AudioCache.broadcast.DOWNLOADED", null);
        // Reads the saved file back from storage rather than from the service's memory.
        AudioCacheMap saved = AudioCacheMap.read(app, NAME);
        assertTrue(saved.isCached(url));
        assertEquals("/sdcard/Podcasts/episode1.mp3", saved.getPath(url));
        assertFalse(service.hasItem(url));
    }

    /** A file on disk that the cache holds as url's download. */
    private File downloaded(String url) throws Exception {
        // A three-byte file in the app's files directory whose removal the delete tests check.
        File file = new File(app.getFilesDir(), "episode2.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Path, downloaded flag and state are set directly on the service, as if a download had
        // finished.
        service.cacheMap.setPath(url, file.getPath());
        service.setDownloaded(url, true);
        service.setStatus(url, CacheState.DOWNLOADED);
        return file;
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = content + "audio/episode2.mp3";
        File file = downloaded(url);
        startCommand("DELETE", "FROM_URI", url);

        await("AudioCache.broadcast.DELETED", null);
        assertFalse(file.exists());
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void aDeleteEndingAfterTheServiceStopsIsStillReported() throws Exception {
        String url = content + "audio/episode2.mp3";
        File file = downloaded(url);
        startCommand("DELETE", "FROM_URI", url);
        // The service is destroyed right after the command. The test expects the file to be
        // removed and DELETED to be broadcast anyway.
        controller.destroy();

        await("AudioCache.broadcast.DELETED", null);
        assertFalse(file.exists());
    }

    @Test
    public void aSavedCacheIsLoadedBack() throws Exception {
        String url = content + "audio/episode3.mp3";
        service.cacheMap.setPath(url, "/sdcard/Podcasts/episode3.mp3");
        service.setDownloaded(url, true);
        service.setStatus(url, CacheState.DOWNLOADED);
        // A distinct progress value so the loaded item's progress can be checked against it.
        service.setProgress2(url, 1234);
        // SAVE_CACHE takes the target file name in the FILENAME extra. The SAVED broadcast carries
        // the same name, which await matches.
        startCommand("SAVE_CACHE", "FILENAME", NAME);
        await("AudioCache.broadcast.SAVED", NAME);

        // another service, with nothing in memory, loads the file when it switches to it
        tearDown();
        // setUp clears the static map for NAME, so the values checked below can only come from the
        // file written on disk.
        setUp();
        service.switchFile(NAME);
        await("AudioCache.broadcast.LOADED", NAME);
        CacheItem item = service.getItem(url);
        assertEquals("/sdcard/Podcasts/episode3.mp3", item.filePath);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
    }

    @Test
    public void aScreensCacheFileIsMergedThenDeleted() throws Exception {
        String url = content + "audio/morning.mp3";
        // A separate map with one url in STOPPED state, written to SCREEN_FILE.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setStatus(url, CacheState.STOPPED);
        screenMap.write(app, SCREEN_FILE);
        service.switchFile(NAME);
        // Merges SCREEN_FILE into the current file NAME; the LOADED broadcast for SCREEN_FILE
        // marks that the merge has read it.
        service.mergeCache(SCREEN_FILE);

        await("AudioCache.broadcast.LOADED", SCREEN_FILE);
        assertEquals(CacheState.STOPPED, service.getItem(url).state);
        // The merged state must also be in the static map registered for NAME, not only in the
        // service's items.
        assertEquals(CacheState.STOPPED, AudioCacheService.getCache(NAME).getStatus(url));
        // The screen's file may be deleted after LOADED, so the main looper is idled for up to
        // five seconds until the file is gone.
        for (long end = System.currentTimeMillis() + 5000; app.getFileStreamPath(SCREEN_FILE).exists() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath(SCREEN_FILE).exists());
    }
}
