/*
 * Drives each joined audio screen Activity through its own UI on an AppHost that runs the app's
 * services and background work. After each UI action, host.settle() lets posted work, broadcasts
 * and binding finish, and host.until() waits for slower lookups such as track info and downloads.
 * Helpers lay out rows in the RecyclerView, long-press them into context menus and read views,
 * toasts, dialogs and started intents. Expected lists are rebuilt from each screen's own resource
 * arrays, so one set of assertions fits every screen. The screen's playlist manager broadcasts are
 * captured by name, and every controller launched is torn down in stopHost.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalrerel.assala.AudioItem.TrackType;
import com.zalrerel.assala.start.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The jobs of each audio screen, through its own UI on the app's host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /** The screens that have joined the app. */
    private static final String[] SCREENS = {"Audio575160", "Audio575161", "Audio575162", "Audio575163", "Audio575165", "Audio575167",
        "Audio575168", "Audio575169", "Audio575170"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Stream.of(SCREENS).map(name -> new Object[] {name}).collect(Collectors.toList());
    }

    private final String name;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the last dotted part of each action. The greedy pattern removes everything up to
     * the final dot, so "...PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            managerBroadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };
    /**
     * Every controller launched, including the earlier ones when a test opens a second screen.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void startHost() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only load, expand and save are recorded, the three that the refresh and reload tests
        // compare.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction("com.zalrerel.assala." + name + ".PlaylistManager.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    /** Closes the screens left open, so that none hears the next test's broadcasts. */
    @After
    public void stopHost() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
        for (ActivityController<? extends Activity> open : opened) {
            // A controller that a test has already destroyed is skipped, so only screens still
            // alive are taken down.
            if (!open.get().isDestroyed()) {
                open.pause().stop().destroy();
            }
        }
        host.stop();
    }

    // ---- set-up and reading the screen

    private void launch(String screenName, Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName("com.zalrerel.assala." + screenName).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume. Setting the class on the
        // caller's intent keeps its extras, such as AutoPlayTrack, visible to the screen.
        controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        opened.add(controller);
        screen = controller.get();
    }

    /** Opens the screen as the launcher does, and lets its list arrive. */
    private void open(Intent intent) throws Exception {
        launch(name, intent);
        // launch alone can leave an expandable list still loading;
        // sharingARowNeedsTheListAndTheRow relies on that gap.
        host.settle();
    }

    private void open() throws Exception {
        open(new Intent());
    }

    private int array(String part) {
        // For example, Audio575161 and "files" give the array Audio575161_track_files.
        // getIdentifier returns 0 when the array does not exist.
        return app.getResources().getIdentifier(name + "_track_" + part, "array", app.getPackageName());
    }

    private boolean expandable() {
        // Decides whether a screen keeps a saved list file and offers a refresh entry, as the
        // tests below expect.
        return Playlist.isExpandable(app, array("types"), array("files"));
    }

    /** The list the screen should show: its arrays, with each feed in place of its entry. */
    private Playlist expected() {
        // Owner and path are left empty because only the items are compared.
        return new Playlist.PlaylistBuilder("", "").addTracks(app, array("files"), array("titles"),
                array("descriptions"), array("types")).build();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) recycler().getAdapter();
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        return adapter().getItem(row);
    }

    /** The first row of this kind, -1 if the list has none. */
    private int rowOf(TrackType kind) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (item(i).type == kind) {
                return i;
            }
        }
        return -1;
    }

    private int lastRow() {
        return adapter().getItemCount() - 1;
    }

    private View row(int row) {
        // Scrolling first makes sure the row is laid out. findViewHolderForAdapterPosition returns
        // null for a row with no holder, and the following .itemView would then throw.
        recycler().scrollToPosition(row);
        host.settle();
        return recycler().findViewHolderForAdapterPosition(row).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /**
     * Long-presses the row and picks the context menu entry of this group, as the screen made it;
     * what the entry starts is left to run.
     */
    private void rowMenu(int group, int row) {
        // The builder collects whatever entries the screen adds for this row. The first entry in
        // the wanted group is then passed to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + row);
    }

    /** A row's context menu entry as a menu made for another list would hand it over. */
    private MenuItem staleRowMenu(int group, int row) {
        // The row index is carried as the item id, with no menu behind it. This lets a test pass a
        // row that the current list may not have.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** The options menu as it opens, with its check marks set. */
    private Menu options() {
        // Invalidating and settling rebuilds the menu, and onPrepareOptionsMenu then sets the
        // check marks the screen derives from the player's modes.
        screen.invalidateOptionsMenu();
        host.settle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String string(int id, Object... args) {
        return app.getString(id, args);
    }

    private void tap(int row) {
        row(row).performClick();
        host.settle();
    }

    /** Opens the screen, taps the first row and lets it play for ms. */
    private void playFirstRowFor(long ms) throws Exception {
        open();
        tap(0);
        passTime(ms);
    }

    private void passTime(long ms) {
        // Advances virtual time, so delayed posts such as the time blinking and position updates
        // fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlaying(int row) {
        assertTrue(player().isPlaying());
        assertTrue(item(row).isSameItem(player().getCurrentItem()));
        assertEquals(item(row).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The activated state marks the row of the track now playing.
        assertTrue(row(row).isActivated());
    }

    private Intent sent() {
        // Each call takes the next started intent off the queue and returns null once none is
        // left; sent() relies on that null.
        return shadowOf(screen).getNextStartedActivity();
    }

    private String sharedText() {
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private File savedList() {
        return new File(app.getFilesDir(), name + "_playlist.json");
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    // ---- the jobs

    @Test
    public void opensWithItsList() throws Exception {
        open();
        Playlist expected = expected();
        assertEquals(expected.size(), adapter().getItemCount());
        for (int i = 0; i < expected.size(); i++) {
            // Each row's view is itself a TextView that shows the item's title.
            assertEquals(expected.getItem(i).title, ((TextView) row(i)).getText().toString());
        }
        assertEquals(string(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // A saved list file is expected exactly when the screen's arrays hold an expandable entry.
        assertEquals(expandable(), savedList().exists());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        tap(lastRow());
        assertPlaying(lastRow());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playButtonPlaysTheCurrentTrack() throws Exception {
        open();
        click(R.id.play);
        assertPlaying(0);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        // While paused, the current time hides after 500 ms and returns after another 500 ms.
        playFirstRowFor(2000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        passTime(500);
        assertFalse(shown(R.id.time_current));
        passTime(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertPlaying(0);
        // At least 2000 because play resumes the paused track instead of restarting it.
        assertTrue(player().getCurrentPosition() >= 2000);
        // Once playing again, the time stops blinking and stays visible.
        passTime(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStops() throws Exception {
        playFirstRowFor(2000);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        // Stopping clears the title to an empty string, rather than the no-track text shown on
        // first opening.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        open();
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void seekBarSeeksAndTheTimeRuns() throws Exception {
        playFirstRowFor(2000);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Two seconds into a track of AppHost.TRACK_MS, whose total shows as 3:00, and the seek
        // bar range is the track length in milliseconds.
        assertEquals("0:02 3:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals(2, seekBar.getProgress() / 1000);

        // Calling the listener with fromUser true stands for the user dragging to 90000 ms, which
        // shows as 1:30. Two seconds later the progress is past 91000, and the text follows it
        // through TimeFormatter.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.settle();
        assertEquals(90000, player().getCurrentPosition());
        assertEquals("1:30", text(R.id.time_current));
        passTime(2000);
        assertTrue(seekBar.getProgress() > 91000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleFromButtonAndMenuIsRemembered() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // The indicator counts as on when its colour filter equals the play button's, and as off
        // when the filters differ.
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertFalse(tint(R.id.play).equals(tint(R.id.indicator_shuffle)));
        menu(R.id.shuffle_mode_on);

        // Destroying this screen and launching the next one in SCREENS shows whether the mode
        // belongs to the app rather than to the screen.
        controller.pause().stop().destroy();
        launch(otherScreen(), new Intent());
        host.settle();
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatFromButtonAndMenuIsRemembered() throws Exception {
        open();
        // Each tap moves the repeat mode one step, from off to ONE_TRACK, then to all tracks, then
        // back to off, with a toast and a matching icon each time.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(tint(R.id.play).equals(tint(R.id.indicator_repeat)));
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        controller.pause().stop().destroy();
        launch(otherScreen(), new Intent());
        host.settle();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
    }

    /** Another joined screen (the same one while it is the only one): the modes are the app's. */
    private String otherScreen() {
        // The index wraps: the last name, Audio575170, is followed by Audio575160.
        int index = java.util.Arrays.asList(SCREENS).indexOf(name);
        return SCREENS[(index + 1) % SCREENS.length];
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        open();
        // Falls back to row 0 when the list has no remote row.
        int row = Math.max(0, rowOf(TrackType.REMOTE));
        tap(row);
        menu(R.id.share);
        // The item's URI is appended only when the item says it has a shareable URL.
        String uri = item(row).hasShareableUrl() ? " " + item(row).uri : "";
        assertEquals(string(R.string.listening_to, item(row).title) + uri, sharedText());
    }

    @Test
    public void sharesARow() throws Exception {
        open();
        AudioItem item = item(lastRow());
        rowMenu(4, lastRow());
        // Details are the non-empty artist, album and year joined by commas. For example, artist
        // "A" and album "B" with an empty year give " (A, B)".
        String details = Stream.of(item.artist, item.album, item.year).filter(s -> !s.isEmpty())
                .collect(Collectors.joining(", "));
        String text = item.title + (details.isEmpty() ? "" : " (" + details + ")")
                + (item.hasShareableUrl() ? " " + item.uri : "");
        assertEquals(string(R.string.listening_to, text), sharedText());
    }

    @Test
    public void sharingARowNeedsTheListAndTheRow() throws Exception {
        launch(name, new Intent());
        // No settle has run yet, so an expandable list has not arrived and sharing is refused. A
        // fixed list is there at once.
        screen.onContextItemSelected(staleRowMenu(4, 0));
        if (expandable()) {
            // the list is still loading
            assertEquals(string(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
            assertNull(sent());
        } else {
            assertNotNull(sharedText());
        }
        host.settle();
        // A row equal to the item count is one past the last row, so the screen cannot find the
        // item.
        screen.onContextItemSelected(staleRowMenu(4, adapter().getItemCount()));
        assertEquals(string(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(sent());
    }

    @Test
    public void setsARowAsRingtoneNotificationOrAlarm() throws Exception {
        // With special access refused, group 1 first asks for it in a dialog. Its positive button
        // opens the write-settings screen for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        int row = rowOf(TrackType.ASSET);
        rowMenu(1, row);
        assertEquals(string(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        ((android.support.v7.app.AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = sent();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Access is then granted. Returning from the settings screen leads to a storage permission
        // request, and granting that lets the ringtone be set.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Groups 2 and 3 set the notification and alarm sounds without asking again, since both
        // permissions are now held.
        rowMenu(2, row);
        rowMenu(3, row);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // A live stream is refused as an alarm sound, and the toast names the sound kind.
        rowMenu(3, rowOf(TrackType.LIVE_STREAM));
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** Whether the user lets the app write the system settings (special access). */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        open();
        // the stream twice: a working stream's status is fetched each time
        for (TrackType kind : new TrackType[] {TrackType.ASSET, TrackType.REMOTE, TrackType.LIVE_STREAM, TrackType.LIVE_STREAM}) {
            int row = rowOf(kind);
            AudioItem item = item(row);
            String title = describe(item);
            rowMenu(6, row);
            // A progress dialog shows at once while the lookup runs and is later replaced by the
            // info dialog.
            assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
            host.until(() -> dialog() instanceof android.support.v7.app.AlertDialog && dialog().isShowing(),
                    "the track info of " + item.title);
            assertEquals(title, dialogText(R.id.title_text));
            assertEquals(item.description, dialogText(R.id.description_text));
            if (kind == TrackType.LIVE_STREAM) {
                // A stream shows an online status line where a file shows its artist tag.
                assertTrue(dialogText(R.id.shoutcast_text).startsWith(string(R.string.metadata_status_online)));
            } else {
                assertEquals("Tagged Artist", dialogText(R.id.artist_text));
            }
            dialog().dismiss();
        }
    }

    @Test
    public void aStreamWhoseStatusFailsIsAskedOnce() throws Exception {
        List<URI> asked = new ArrayList<>();
        // Answers requests for the path /7.html from the default response cache with an off-air
        // page and counts them. Every other path gets null and goes on to the server.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (!uri.getPath().equals("/7.html")) {
                    return null;
                }
                asked.add(uri);
                return new CacheResponse() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
                    }

                    @Override
                    public InputStream getBody() {
                        return new ByteArrayInputStream("<html><body>Off air</body></html>".getBytes());
                    }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            open();
            int row = rowOf(TrackType.LIVE_STREAM);
            for (int i = 0; i < 2; i++) {
                rowMenu(6, row);
                host.until(() -> dialog() instanceof android.support.v7.app.AlertDialog && dialog().isShowing(), "the info");
                assertTrue(dialogText(R.id.title_text).startsWith(item(row).title));
                dialog().dismiss();
            }
            // Two info requests cause only one status request, so a failed status is not fetched
            // again.
            assertEquals(1, asked.size());
        } finally {
            // Resetting in finally keeps the cache from affecting later tests even when an
            // assertion fails.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void aFailedTagLookUpShowsBlankTagsOrOn63AToast() throws Exception {
        open();
        AudioItem item = item(rowOf(TrackType.REMOTE));
        // The metadata retriever throws for the remote row's URI. Audio575163 is expected to show
        // a toast with the message, and the other screens an info dialog with blank tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri), new IllegalArgumentException("404"));
        rowMenu(6, rowOf(TrackType.REMOTE));
        if (name.equals("Audio575163")) {
            host.until(() -> ShadowToast.getLatestToast() != null, "the toast");
            assertEquals(string(R.string.error_parsing_track_info_data_with_error, "404"), ShadowToast.getTextOfLatestToast());
            assertFalse(dialog().isShowing());
            return;
        }
        host.until(() -> dialog() instanceof android.support.v7.app.AlertDialog && dialog().isShowing(), "the info");
        assertEquals(item.title, dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.artist_text));
    }

    @Test
    public void downloadsARowFromItsMenuPlaysItFromTheCacheAndDeletesIt() throws Exception {
        open();
        int row = rowOf(TrackType.REMOTE);
        String uri = item(row).uri;
        // A remote row not yet downloaded offers groups 11 and 12. Picking 12 queues the download,
        // and group 19 appears once it finishes.
        assertTrue(rowMenuGroups(row).containsAll(Arrays.asList(11, 12)));
        rowMenu(12, row);
        // a queued download can be cancelled, but on 67, whose group 13 resumes a stopped download
        assertEquals(!name.equals("Audio575167"), rowMenuGroups(row).contains(13));
        assertFalse(rowMenuGroups(row).contains(12));
        host.until(() -> rowMenuGroups(row).contains(19), "the download");
        File cached = new File(host.service(AudioCacheService.class).getFilePath(uri));
        assertTrue(cached.isFile());
        // Waiting for the index file means the new host below can load the cache state from disk.
        host.until(() -> new File(app.getFilesDir(), "audio_cache.dat").isFile(), "the saved cache index");

        // Everything is stopped and a new host started, so the cached row is known only through
        // audio_cache.dat.
        controller.pause().stop().destroy();
        host.stop();
        host.settle();
        host = new AppHost();
        open();
        host.until(() -> rowMenuGroups(row).contains(19), "the index loaded again");
        List<DataSource> played = new ArrayList<>();
        // Installed after reopening, so only the source opened by the tap is recorded. That source
        // is the cached file path, and the player does not stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 0);
        });
        tap(row);
        assertEquals(DataSource.toDataSource(cached.getPath()), played.get(played.size() - 1));
        assertFalse(player().isStreaming());

        rowMenu(19, row);
        // Group 19 deletes the cached file, after which the row offers group 12 again.
        host.until(() -> !cached.exists() && rowMenuGroups(row).contains(12), "the delete");
    }

    /** The groups of the row's context menu as the screen makes it now, the row being laid out. */
    private List<Integer> rowMenuGroups(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // No scrolling here: the row must already be laid out, or the lookup returns null and the
        // next access throws.
        recycler().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Describes the item's source to the retriever; returns the title the info dialog should show. */
    private String describe(AudioItem item) throws Exception {
        if (item.type == TrackType.LIVE_STREAM) {
            String eol = System.getProperty("line.separator");
            // The dialog title for a stream is the item title, a blank line, then the stream title
            // the ContentServer reports.
            return item.title + eol + eol + com.zalrerel.assala.stubs.ContentServer.STREAM_TITLE;
        }
        // Asset file descriptors are then described as "asset@" plus their start offset. The
        // metadata registered under the asset's own offset therefore matches the source the screen
        // opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(item.isAsset()
                ? "asset@" + app.getAssets().openFd(name + "/" + item.uri).getStartOffset() : item.uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged " + item.title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        return "Tagged " + item.title;
    }

    @Test
    public void refreshExpandsTheList() throws Exception {
        open();
        MenuItem refresh = options().findItem(R.id.refresh);
        // Screens without an expandable entry show no refresh item.
        if (!expandable()) {
            assertNull(refresh);
            return;
        }
        managerBroadcasts.clear();
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the manager works and collapses
        // after expand and save have been broadcast.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expected().size(), adapter().getItemCount());
    }

    @Test
    public void listIsSavedOnStopAndLoadedAgain() throws Exception {
        open();
        tap(lastRow());
        // Deleting the file first proves that the stop itself writes it again.
        savedList().delete();
        controller.pause().stop();
        host.settle();
        assertEquals(expandable(), savedList().exists());
        if (!expandable()) {
            return;
        }
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, savedList().getName());
        // The saved list keeps the tapped row as its current index.
        assertEquals(lastRow(), saved.getPlaylist(app).getCurrentIndex());

        managerBroadcasts.clear();
        // A restart is expected to load the saved list again and to show the same track playing.
        controller.restart();
        host.settle();
        assertTrue(managerBroadcasts.contains("PLAYLIST_LOADED"));
        assertPlaying(lastRow());
    }

    @Test
    public void autoPlaysTheTrackAskedFor() throws Exception {
        // The AutoPlayTrack extra names the row to start playing as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying(1);
    }

    @Test
    public void reattachesToTheServicePlayingItsList() throws Exception {
        open();
        tap(lastRow());
        click(R.id.pause);
        // Destroying the screen leaves the paused service in place. The next screen is expected to
        // reattach to it, show the paused track with a blinking time and resume it on play.
        controller.pause().stop().destroy();

        open();
        assertEquals(item(lastRow()).title, text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertTrue(row(lastRow()).isActivated());
        passTime(500);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertPlaying(lastRow());
    }

    @Test
    public void keepsAPendingTrackInfoAcrossARotation() throws Exception {
        open();
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are queued rather than run, so the track info finishes only after the rotation
        // and must reach the new activity.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        int row = rowOf(TrackType.ASSET);
        String title = describe(item(row));
        rowMenu(6, row);
        controller.recreate();
        screen = controller.get();
        lookups.forEach(Runnable::run);
        host.until(() -> dialog() instanceof android.support.v7.app.AlertDialog && dialog().isShowing(), "the info");
        assertEquals(title, dialogText(R.id.title_text));
    }

    @Test
    public void keepsItsStateAcrossARotation() throws Exception {
        open();
        tap(0);
        String title = describe(item(0));
        rowMenu(6, 0);
        host.until(() -> dialog() instanceof android.support.v7.app.AlertDialog, "the track info");

        // After the rotation, the info dialog and playback are expected to survive on the new
        // activity.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertTrue(dialog().isShowing());
        assertEquals(title, dialogText(R.id.title_text));
        assertPlaying(0);
    }
}
