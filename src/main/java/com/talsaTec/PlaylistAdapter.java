/*
 * Binds a shared Playlist to RecyclerView rows by index order, not play order: row position k
 * shows playlist.getItem(k). The adapter reads the playlist on every bind and does not watch it
 * for changes. Callers that change its tracks or current index must call a notify method
 * themselves. Row holders turn clicks and context-menu requests into adapter positions before
 * handing them to the listeners.
 */
package com.talsaTec;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the given row layout, the current track marked. A tap
 * on a row goes to the ItemClickListener, a long press opens the context menu that the
 * ContextMenuListener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * The position is the adapter position, which is also the track's index in the Playlist.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/**
		 * trackIndex is the adapter position, the same index Playlist.getItem takes.
		 */
		void onCreateContextMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows no rows; replaced through setPlaylist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, @LayoutRes int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The position is below the size reported at the last notify; a playlist that shrank
		// without one would make getItem return null here.
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title != null ? item.title : context.getString(R.string.track_has_no_title));
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Both typeface and colour are set on every bind because a recycled holder keeps the
		// previous row's style.
		holder.title.setTextColor(current ? ContextCompat.getColor(context, R.color.current_track) : holder.textColor);
		holder.description.setText(item.description);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		/**
		 * The layout's default text colour, used to restore the title of rows that are not
		 * current.
		 */
		final int textColor;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.list_title);
			description = (TextView) row.findViewById(R.id.list_description);
			// Read from the description, which is never recoloured, so it holds the layout colour
			// even after the title has been changed.
			textColor = description.getCurrentTextColor();
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION occurs while a row is being removed or before layout catches up, and
			// such taps are dropped.
			if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (getAdapterPosition() != RecyclerView.NO_POSITION) menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
