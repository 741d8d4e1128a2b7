/*
 * Shows a Playlist as RecyclerView rows and, for each row, asks the audio cache for the track's
 * entry to choose a status icon and the long-press menu entries. While attached to a RecyclerView
 * it listens for local cache broadcasts and redraws every row on each one. Clicks and long-presses
 * reach the screen as adapter positions; the screen's own menu entries go in before the cache
 * ones. The playlist can be swapped with setPlaylist, and a null playlist gives an empty list.
 */
package com.bravenix.indiaterlengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenix.indiaterlengkap.CacheItem.CacheState;

/**
 * Shows a screen's playlist as rows with title, description and cache or playing status. A click
 * and a long-press go to the screen; the long-press menu then gets the cache and player entries
 * (groups 11 to 19). Rows are redrawn when the audio cache reports a change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    /**
     * Gets the position from getAdapterPosition, which can be RecyclerView.NO_POSITION (-1) while
     * the adapter is updating.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The three actions registered on attach are this prefix plus STATUS_CHANGE, DOWNLOADED or
     * DELETED, and only exact action strings match.
     */
    private static final String CACHE_BROADCAST = "com.bravenix.indiaterlengkap.AudioCache.broadcast.";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; then getItemCount is 0 and getItem gives null.
     */
    private Playlist playlist;

    /**
     * The intent's contents are not read: any track's cache entry may have changed, so every row
     * is rebound.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Pairs with the unregister on detach, so the receiver is registered only while a RecyclerView
     * shows this adapter.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
        filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A track with an empty title shows its uri, e.g. a feed item whose title element was
        // missing.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Only the row at the playlist's currentIndex is bold; -1 makes none bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // An icon of 0 hides the status view, so rows with no cache state take no space for it.
        int icon = statusIcon(cacheItem(item));
        holder.status.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
        if (icon != 0) {
            holder.status.setImageResource(icon);
        }
    }

    /** The item's cache entry, empty when there is no cache index yet. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.lookupMap(AudioService.CACHE_FILE);
        return map != null ? map.getItem(item.uri) : CacheItem.empty();
    }

    private static boolean isDownloaded(CacheItem entry) {
        // The persisted flag counts on its own, so a persisted entry is downloaded whatever its
        // status.
        return entry.persisted || entry.status == CacheState.DOWNLOADED;
    }

    private static boolean isDownloading(CacheItem entry) {
        return entry.status == CacheState.QUEUED || entry.status == CacheState.DOWNLOADING;
    }

    /** The status icon of an entry; 0 for none. Playing states come before the cached one. */
    private static int statusIcon(CacheItem entry) {
        // The status decides first: a persisted entry that is PLAYING shows the playing icon, not
        // the offline one.
        switch (entry.status) {
            case PLAYING:
            case STREAMING:
                return R.drawable.ic_status_playing;
            case PAUSED:
                return R.drawable.ic_status_paused;
            case QUEUED:
            case DOWNLOADING:
                return R.drawable.ic_status_downloading;
            default:
                return isDownloaded(entry) ? R.drawable.ic_status_offline : 0;
        }
    }

    /** Adds the cache and player entries (groups 11 to 19) that apply to the track. */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem entry = cacheItem(item);
        // Live streams are never offered a download or a rewind, even when the item says it is
        // downloadable.
        boolean downloadable = item.isDownloadable() && !item.trackType.isLiveStream();
        // Download entries need cache on and no copy or download in progress, so they never appear
        // with cancel; a QUEUED downloadable track gets cancel, play and rewind.
        if (downloadable && CachePrefs.isCacheEnabled() && !isDownloaded(entry) && !isDownloading(entry)) {
            // The row position goes in as the item id while the group tells the action apart.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (isDownloading(entry)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is offered for every track, cached or not.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (isDownloaded(entry)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_offline);
        }
        // Pause and stop only make sense for the track the playlist has selected.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (downloadable) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (isDownloaded(entry)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /** A row: a click plays, a long-press opens the track menu. */
    public class Holder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        Holder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (ImageView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards the row's current adapter position, not the one it was bound with, so later
            // inserts or removals are taken into account.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds its entries first, then the cache entries; with a position of -1
            // getItem gives null and no cache entries are added.
            int position = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, position);
            addCacheEntries(menu, position);
        }
    }
}
