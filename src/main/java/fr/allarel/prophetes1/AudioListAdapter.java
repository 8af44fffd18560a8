package fr.allarel.prophetes1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, in the row layout the screen gives. A row shows its
 * track's title, and the current track shows whether the player plays it or holds it paused. A tap
 * goes to the screen's item-click method; a long press has the screen build the track's context
 * menu.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	/** Row taps; position is -1 when the row has left the list meanwhile. */
	interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Builds a row's context menu: the group id carries the action, the item id the position. */
	interface ContextMenuCreator {
		void createContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayoutRes;
	private Playlist playlist;

	AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null. */
	AudioItem getItem(int position) {
		return playlist == null ? null : playlist.itemAt(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		holder.title.setText(getItem(position).title);
		int stateIcon = 0;
		if (position == playlist.currentIndex()) {
			switch (playlist.playbackState) {
				case Preparing:
				case Playing:
					stateIcon = R.drawable.ic_play_arrow_black_24dp;
					break;
				case Paused:
					stateIcon = R.drawable.ic_pause_black_24dp;
					break;
				default:
					break;
			}
		}
		holder.state.setImageResource(stateIcon);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View row) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
			menuCreator.createContextMenu(menu, getAdapterPosition());
		}
	}
}
