/*
 * Rows come from the Playlist the screen passes in or later sets, which may be null and then shows
 * no rows. Each row's cache state and download entries come from the map that AudioCacheService
 * holds for audio_cache.dat. The pause and stop entries depend on whichever playlist AudioService
 * currently holds. Each menu entry carries the track position as its item id and the action as its
 * group id, so the chosen item alone tells which track and which action.
 */
package com.mivorio.dev683406.app1001962;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A section screen's track list: each row shows its track's title and its state in the download
 * cache. A tap plays the track; a long press opens its context menu, with the screen's entries
 * and the player and cache entries that fit the track's state.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	/** The cache file that every section screen opens. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			state = (TextView) itemView.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * Not final: setPlaylist swaps it and redraws every row.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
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

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * Before any map is registered under the file name, every track gets CacheItem.empty().
	 */
	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
		return map != null ? map.getCacheItem(item.uri) : CacheItem.empty();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are set once per holder and read the holder's adapter position when the event
		// fires, so a recycled row acts on the track it now shows.
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				int position = holder.getAdapterPosition();
				// The screen's own entries are added before the null check, so they appear even
				// when the position has no track.
				menuListener.onCreateTrackMenu(menu, position);
				// The playlist is read when the menu opens, not when the holder was made, so a
				// list swapped in by setPlaylist is the one used.
				AudioItem item = playlist != null ? playlist.getItem(position) : null;
				if (item == null)
					return;
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				AudioService service = AudioService.getInstance();
				Playlist held = service != null ? service.getPlaylist() : null;
				// Pause and stop appear only on the row that is the current index of the list
				// AudioService holds, and only when matches says that list is this one.
				if (playlist.matches(held) && position == held.getCurrentIndex()) {
					menu.add(16, position, 0, R.string.pause);
					menu.add(17, position, 0, R.string.stop);
				}
				// Starting over is offered only where canPlayIndex allows it and the source is not
				// live.
				if (playlist.canPlayIndex(position) && !item.source.isLive())
					menu.add(18, position, 0, R.string.audio_context_menu_start_from_beginning);
				CacheItem cached = cacheItem(item);
				// The cache entries exclude each other: a queued or running download offers
				// cancel, a finished one offers delete, and only a playable, non-live track with
				// neither offers the two download entries.
				if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cached.downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (item.isPlayable() && !item.source.isLive()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A null or empty title falls back to the uri.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		// Activated marks the playlist's current track; the row layout decides how that looks.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
		CacheItem.CacheState state = cacheItem(item).state;
		// The cache_states array is indexed by the enum's ordinal, so its entries must keep
		// CacheState's declaration order and count.
		holder.state.setText(context.getResources().getStringArray(R.array.cache_states)[state.ordinal()]);
	}
}
