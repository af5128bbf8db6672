/*
 * Feeds a Playlist into a RecyclerView, one row per item, using a row layout chosen by the caller.
 * Each row is inflated once in onCreateViewHolder, which attaches click and context-menu
 * listeners. Those listeners read the row's current adapter position only when the event fires, so
 * a recycled row still reports the right position. onBindViewHolder fills the row's two standard
 * text views from the AudioItem at that position. A null playlist counts as empty, and setPlaylist
 * swaps the data and redraws every row.
 */
package com.mivorio.dev763908.app1073451;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a page's track list: title and description, a click plays, a long press opens the track's menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gets the row's adapter position at click time, which RecyclerView gives as NO_POSITION (-1)
     * when the row has no current position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-press menu for the row at the given position, which may also be NO_POSITION.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout must hold TextViews with the ids android.R.id.text1 and android.R.id.text2,
     * because onBindViewHolder casts the views found by those ids.
     */
    private final int rowLayoutResId;
    /**
     * May be null; getItem then gives null and getItemCount gives 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Returns Object, but onBindViewHolder casts it to AudioItem, so the playlist's items must be
     * AudioItems.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing is compared, so every visible row is rebound from the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
            LayoutInflater.from(context).inflate(rowLayoutResId, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Registering this listener is what makes a long press on the row open a context menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null item shows both lines as empty text.
        AudioItem item = (AudioItem) getItem(position);
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item != null ? item.title : "");
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item != null ? item.description : "");
    }
}
