/*
 * Shows one row per playlist track, inflated from audio_list_item. Each row's click and
 * context-menu listeners are set once, when its holder is created, and report the holder's adapter
 * position at that moment to the screen's listeners. The bold title follows
 * playlist.isCurrentIndex at bind time, so the row must be bound again when the current track
 * changes. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows a track's title, and its description when it has one; the
 * playlist's current track is shown in bold. A tap and a long press go back to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The position can be RecyclerView.NO_POSITION (-1) while the row is being removed or laid
     * out.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the two text views so binding does not look them up again.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Null gives an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row may change, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing false lets the parent supply layout params while RecyclerView attaches the view
        // itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a recycled holder reports the row it
                // shows now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu's choice reaches the activity's onContextItemSelected, as for any view.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // RecyclerView binds only positions below getItemCount, so the item is found.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // A null or empty description hides its view instead of leaving a blank line.
        final boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }
}
