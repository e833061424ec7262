package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private int tapped = -1;
    private int menuFor = -1;

    @Override
    public void onItemClick(int position) {
        tapped = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menuFor = position;
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Test
    public void rowsShowTitlesMarkTheCurrentTrackAndReportTapsAndLongPresses() {
        Playlist playlist = new Playlist.PlaylistBuilder("list", "list").addTracks(new String[] {"a.mp3", "b.mp3"},
                new String[] {"First", "Second"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio575160));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        TextView first = (TextView) list.getChildAt(0);
        TextView second = (TextView) list.getChildAt(1);
        assertEquals("First", first.getText().toString());
        assertEquals("Second", second.getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());

        second.performClick();
        assertEquals(1, tapped);
        assertTrue(first.performLongClick());
        assertEquals(0, menuFor);
    }
}
