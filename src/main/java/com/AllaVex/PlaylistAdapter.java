/*
 * Shows each Playlist item as a row and keeps the rows in step with whichever list was last given.
 * getItemCount and getItem read the current list on every call, so a null list shows no rows.
 * setPlaylist swaps the list and redraws every row. Each row's tap and context-menu listeners are
 * attached once, when its holder is created, and look up the row's position only when the event
 * fires.
 */
package com.AllaVex;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row layout per track (row_title, row_description).
 * A tap on a row calls OnItemClickListener.onItemClick(position); a row's context menu (long
 * press) is built by ContextMenuProvider.onCreateContextMenu(menu, position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuProvider {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuProvider contextMenuProvider;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist may replace it, and it may be null, which gives zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, ContextMenuProvider contextMenuProvider, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuProvider = contextMenuProvider;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new list can change any row and the row count, so every row is redrawn rather than a
        // range.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no list; onBindViewHolder reads item fields without a check, so it
        // depends on getItemCount being 0 in that case.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set here, once per holder, and not in onBindViewHolder, so they cannot
        // capture a bound position. getAdapterPosition gives the row's position when the event
        // fires, which may be RecyclerView.NO_POSITION (-1) while the row is being removed; that
        // value is passed on unchanged.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuProvider != null) {
                    contextMenuProvider.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        String title = item.title;
        // A null or empty title falls back to the uri, so a track with no title still shows a
        // label.
        if (title == null || title.length() == 0) {
            title = item.uri;
        }
        holder.title.setText(title);
        // The current track is shown in bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // Visibility is set on both branches because holders are reused, and a row with no
        // description must not keep an earlier row's visibility.
        String description = item.description;
        holder.description.setText(description);
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up its two text views once per inflated row, so each bind does not search the row's
     * views again.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }
}
