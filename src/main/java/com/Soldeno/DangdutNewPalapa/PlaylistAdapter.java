/*
 * Turns a Playlist into RecyclerView rows. getItemCount and getItem read the list through size()
 * and getItem(), and onBindViewHolder marks a row as current by comparing its position with
 * getCurrentIndex(). Click and context-menu listeners are attached once per holder and read the
 * holder's adapter position only when they fire, so a recycled row reports the position it shows
 * at that moment. setPlaylist swaps the list and redraws every row.
 */
package com.Soldeno.DangdutNewPalapa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a section's playlist: each shows the track's title and description, the current
 * track in bold. A tap goes to OnTrackSelectedListener. A long press opens the row's context
 * menu, which OnTrackMenuListener fills; the chosen menu item reaches the activity's
 * onContextItemSelected as for any context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTrackSelectedListener {
        /** position is RecyclerView.NO_POSITION (-1) if the row no longer has one. */
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        /**
         * Called only with a valid adapter position; the holder's listener skips rows that have
         * none.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Inflated for every row; if it lacks the title or description id, that view is null and
     * binding skips it.
     */
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null is allowed and gives zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another list; null shows no rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null. */
    public Object getItem(int position) {
        // Bounds are checked here so binding never asks the playlist for a missing index; with
        // size 3, position 3 or -1 gives null.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set here rather than in onBindViewHolder, so each view gets them once
        // however often it is rebound.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (menuListener != null && position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = (AudioItem) getItem(position);
        // With getCurrentIndex() equal to 2, only row 2 is activated and bold; every other row is
        // reset, since recycled views keep their old state.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            // A null item clears the text so a recycled row does not keep a previous title.
            holder.title.setText(item != null ? item.title : null);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty or null description is set to GONE, so a title-only row takes no space for
            // it.
            holder.description.setVisibility(description != null && description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }
}
