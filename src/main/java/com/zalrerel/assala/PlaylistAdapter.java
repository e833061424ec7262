/*
 * Binds a Playlist to RecyclerView rows: one row per track showing its title, with the current
 * track's row activated. Taps and long presses go to the two listeners with the row's adapter
 * position at that moment. The static helpers add context menu entries with group ids 11 to 19 and
 * the row position as item id, so a selection handler can read both the action and the row from
 * the MenuItem.
 */
package com.zalrerel.assala;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a screen's playlist: each shows a track's title, and the current track's row is activated. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told the index of a tapped row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu that a long press on a row opens. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * rowLayout holds a TextView R.id.row_title. A null playlist shows no rows.
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Adds a downloadable row's cache entries, by its cache record: cancel (13) while its download
     * is queued or running, delete (19) once it is downloaded, else download and play (11) and
     * download (12). None while the cache service is unbound.
     */
    static void addCacheEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService) {
        // No entries for a missing item, an unbound service, a track that is not downloadable, or
        // a live stream.
        if (item == null || cacheService == null || !item.isDownloadable() || item.type.isLiveStream()) {
            return;
        }
        CacheItem cacheItem = cacheService.getItem(item.uri);
        // Tested before downloaded, so an item that is queued or downloading is offered cancel
        // even when an earlier download is marked present.
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            // Arguments are group id, item id (the row position), order, and title.
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * Adds a row's player entries: on the row the player holds from this list, pause (16) while it
     * plays or play from the start (15) while it is paused, then stop (17) and reset progress (18);
     * on any other row, play (14).
     */
    static void addPlayerEntries(ContextMenu menu, int position, AudioService audioService, Playlist playlist) {
        // Current means the service is not stopped, holds a list with this list's id, and this row
        // is this list's current index.
        boolean current = audioService != null && !audioService.isStopped()
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        // A current track that is neither playing nor paused falls through to play.
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (current && audioService.isPaused()) {
            menu.add(15, position, 0, R.string.audio_context_menu_restart);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since both the tracks and the current track can change with the list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here, because the RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View row) {
                // The position is read at click time, so a row moved since binding reports where
                // it is now. It can be RecyclerView.NO_POSITION (-1), for which getItem gives
                // null.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Called only while getItemCount() is above 0, which means playlist is not null.
        holder.title.setText(playlist.getItem(position).title);
        // Activated state marks the current track's row for the row layout to show.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
