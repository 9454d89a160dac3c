/*
 * Binds one plain TextView per track of the playlist and draws the current track bold with a
 * marker prefix. Taps and long-press menus are forwarded to the screen's listeners. setPlaylist
 * swaps the playlist and redraws every row; with no playlist the list is empty. A row's context
 * menu is filled first by the screen's listener, then by the track actions added here.
 */
package com.mivorio.dev230101.app214410;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track title a row, with the current track marked. A tap and the row's
 * context menu are handed to the screen; the track actions follow the screen's own menu items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface ItemClickListener
	{
		void onItemClick (int trackIndex);
	}

	public interface ItemContextMenuListener
	{
		void onCreateContextMenu (ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter (Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public AudioItem itemAt (int position)
	{
		// Null when there is no playlist or the position is out of range.
		return playlist != null ? playlist.itemAt (position) : null;
	}

	public void setPlaylist (Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged ();
	}

	@Override
	public int getItemCount ()
	{
		return playlist != null ? playlist.size () : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		TextView row = new TextView (context);
		// Converts 12 dp to pixels, e.g. 24 px at density 2.0, so the spacing looks alike on every
		// screen.
		int padding = (int) (12 * context.getResources ().getDisplayMetrics ().density);
		row.setPadding (padding, padding, padding, padding);
		row.setLayoutParams (new RecyclerView.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new TrackHolder (row);
	}

	@Override
	public void onBindViewHolder (TrackHolder holder, int position)
	{
		AudioItem item = itemAt (position);
		// getItemCount is 0 without a playlist, so binding never runs with a null playlist. The
		// mark follows currentIndex at bind time, and rows redraw only when the adapter is
		// notified, as setPlaylist does.
		boolean current = playlist.currentIndex () == position;
		holder.title.setText ((current ? "\u25B6 " : "") + (item != null ? item.title : ""));
		holder.title.setTypeface (null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		TrackHolder (TextView title)
		{
			super (title);
			this.title = title;
			title.setOnClickListener (this);
			title.setOnCreateContextMenuListener (this);
		}

		@Override
		public void onClick (View view)
		{
			// getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row no longer bound,
			// and that value is passed on as is.
			clickListener.onItemClick (getAdapterPosition ());
		}

		/**
		 * The screen's items come first (groups 1 to 4); the track actions follow, with the track
		 * index as item id, in the groups the screen's onContextItemSelected handles.
		 */
		@Override
		public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int trackIndex = getAdapterPosition ();
			// Runs even for NO_POSITION, so the screen's own items still appear. itemAt then gives
			// null and the track actions are left out.
			contextMenuListener.onCreateContextMenu (menu, trackIndex);
			AudioItem item = itemAt (trackIndex);
			if (item == null)
			{
				return;
			}
			// The item id carries the track index and the group id names the action, so the
			// selection handler needs no other state.
			menu.add (6, trackIndex, 0, R.string.audio_context_menu_track_info);
			// Download entries appear only for a downloadable track that is not live. The
			// remaining actions are always offered, whatever the track's state.
			if (item.isDownloadable () && !item.kind.isLive ())
			{
				menu.add (11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add (12, trackIndex, 0, R.string.audio_context_menu_download);
			}
			menu.add (13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			menu.add (14, trackIndex, 0, R.string.audio_context_menu_play);
			menu.add (16, trackIndex, 0, R.string.audio_context_menu_pause);
			menu.add (17, trackIndex, 0, R.string.audio_context_menu_stop);
			menu.add (18, trackIndex, 0, R.string.audio_context_menu_back_to_start);
			menu.add (19, trackIndex, 0, R.string.audio_context_menu_delete_download);
		}
	}
}
