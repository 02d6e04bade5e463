/*
 * Binds a Playlist to a RecyclerView: each row shows one track's title and description, and the
 * current index is marked activated with a bold title. Row taps and long-press context menus go to
 * the two listeners with the row's adapter position. setPlaylist swaps the data and redraws every
 * row. The adapter does not observe the playlist, so a change of current index shows only after
 * the owner calls a notify method.
 */
package com.fenvivo.edotarisnafullmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track (title and description). The playlist's current track is activated
 * and has a bold title. A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Public and assignable directly, but only setPlaylist also refreshes the rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextListener contextListener;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        // Both listeners are called without a null check, so they must be non-null.
        this.selectedListener = selectedListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null for an invalid position, so this relies on position being below
        // playlist.size() for the playlist being shown.
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        // Typeface and activation are set on every bind because recycled rows keep the styling of
        // the track they showed before.
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so onBindViewHolder never runs against it.
        return playlist == null ? 0 : playlist.size();
    }

    /** Row views; reports its adapter position (-1 while unknown) to the listeners. */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed as is, including -1, so listeners must range-check it before
            // using it as a track index.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
