/*
 * Runs each of ten playlist manager IntentServices through LOAD, EXPAND and CANCEL. handle calls
 * the protected onHandleIntent by reflection on the test thread, then idles the main looper so the
 * local broadcasts arrive. Each manager broadcasts under its own prefix and also writes a STATUS
 * string into a shared-preferences file named after that prefix; expect checks both, one broadcast
 * at a time and in order. The manager keeps its playlist in a static Playlist field, which the
 * test reads and replaces by reflection to seed an expansion or to force a load from the file.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the ten playlist managers: LOAD (not found, fresh, stale), EXPAND then SAVE, CANCEL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix across all managers, while action and broadcast names carry
     * the screen name.
     */
    private static final String EXTRA = "com.zalrerel.assala.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // Each suffix yields a screen name such as Audio575160, whose manager class is then looked
        // up in startManager as Audio575160_PlaylistManager.
        for (String nn : new String[] {"60", "61", "62", "63", "64", "65", "67", "68", "69", "70"}) {
            managers.add(new Object[] {"Audio5751" + nn});
        }
        return managers;
    }

    private final String screen;
    private final String prefix;
    private final String file;
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // The prefix ends with a dot so that names can be appended directly; expect strips that
        // dot to get the preferences file name.
        prefix = "com.zalrerel.assala." + screen + ".PlaylistManager.";
        file = screen + "_playlist.json";
    }

    @Before
    public void startManager() throws Exception {
        // Class.forName fails the whole parameter if the manager class is absent. Only create()
        // runs, so no intent is queued, and handle does the work synchronously.
        manager = (IntentService) Robolectric.buildService(
                Class.forName("com.zalrerel.assala." + screen + "_PlaylistManager").asSubclass(IntentService.class))
                .create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadsExpandsAndSavesItsPlaylist() throws Exception {
        // The maximum age is one day, in milliseconds. No file has been written yet, so the status
        // is NOT_FOUND.
        handle(load(86400000L));
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(manager);
        template.path = screen + "/playlist";
        template.ownerClassName = "com.zalrerel.assala." + screen;
        // Expansion starts from a seeded playlist that has only a path and an owner class.
        setSlot(template.build());
        handle(expand());
        // One handle call sends both broadcasts. Because SAVE_AFTER_EXPANDING is set, the stored
        // status already reads SAVED when the EXPANDED broadcast is checked. PLAYLIST_ID echoes
        // the owner class name.
        Intent expandedBroadcast = expect("PLAYLIST_EXPANDED", PlaylistStatus.SAVED);
        assertEquals(template.ownerClassName, expandedBroadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        expect("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = slot();
        // Every manager expands the same Audio575161 arrays, so three items are expected whichever
        // manager runs.
        assertEquals(3, expanded.size());

        // Clearing the slot makes the next LOAD read the list back from the file.
        setSlot(null);
        handle(load(86400000L));
        expect("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertTrue(slot().hasSameOrder(expanded) && slot().isSamePlaylist(expanded));

        // After a 5 ms sleep, a 1 ms maximum age is certain to be exceeded by the file saved
        // above, so the load is refused as STALE.
        Thread.sleep(5);
        handle(load(1L));
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        // CANCEL goes through onStartCommand rather than handle. The test expects it to make both
        // later steps end with ERROR.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(load(0L));
        expect("ERROR", PlaylistStatus.CANCELLED_LOADING);
        setSlot(new Playlist.PlaylistBuilder(manager).build());
        handle(expand());
        expect("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // An empty list here shows that each cancelled step sent exactly one broadcast.
        assertTrue(broadcasts.isEmpty());
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, manager, manager.getClass());
    }

    private Intent load(long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // Every manager is handed the Audio575161 resource arrays.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio575161_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio575161_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio575161_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio575161_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) throws Exception {
        // getDeclaredMethod searches only the concrete class, so each manager must declare
        // onHandleIntent itself.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next broadcast is this one, with the status (stored) at the end of the step. */
    private Intent expect(String broadcast, PlaylistStatus status) {
        // remove(0) throws when no broadcast arrived, which fails the test instead of passing
        // silently.
        Intent intent = broadcasts.remove(0);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        assertEquals(status.name(), manager.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null));
        // Not every broadcast carries a STATUS extra; it is compared only when present.
        if (intent.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
        return intent;
    }

    private Field slotField() {
        // Takes the first static field of type Playlist that the manager declares; get() throws if
        // there is none.
        Field slot = Arrays.stream(manager.getClass().getDeclaredFields())
                .filter(f -> f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers()))
                .findFirst().get();
        slot.setAccessible(true);
        return slot;
    }

    private Playlist slot() throws Exception {
        return (Playlist) slotField().get(null);
    }

    private void setSlot(Playlist playlist) throws Exception {
        slotField().set(null, playlist);
    }
}
