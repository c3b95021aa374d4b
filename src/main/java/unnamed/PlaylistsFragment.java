/*
 * Lists the playlists that PlaylistsRequest returns for the id given to newInstance, in pages of
 * 100, loading the next page as the last row comes into view and reloading on swipe refresh. Each
 * page's playlists and owner profiles are added to two parallel lists on the main thread, and the
 * page at offset 0 clears them first. Each row shows an owner label, title, year and cover;
 * tapping a row opens PlaylistFragment through MainActivity2.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;

public class PlaylistsFragment extends RecyclerListFragment {
	private List<Playlist> playlists = new ArrayList<>();
	private List<UserProfile> owners = new ArrayList<>();
	private boolean hasMore = true;
	private int offset;
	/**
	 * Read from the "id" argument in onCreate; it stays 0 when there are no arguments.
	 */
	private int playlistId;

	@Override
	public int getTitleRes() {
		return R.string.audio_playlists;
	}

	@Override
	public boolean isSwipeRefreshEnabled() {
		return true;
	}

	@Override
	protected boolean shouldShowLoading() {
		return false;
	}

	public static PlaylistsFragment newInstance(int playlistId) {
		PlaylistsFragment fragment = new PlaylistsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("id", playlistId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Bundle.getInt returns 0 when the "id" key is missing.
		if (args != null) playlistId = args.getInt("id");
	}

	@Override
	protected void onBeforeReload() {
		hasMore = true;
		offset = 0;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		RecyclerView.Adapter<PlaylistViewHolder> ret = new RecyclerView.Adapter<PlaylistViewHolder>() {
			@Override
			public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new PlaylistViewHolder(parent);
			}

			@SuppressLint("SetTextI18n")
			@Override
			public void onBindViewHolder(PlaylistViewHolder holder, int position) {
				Playlist playlist = playlists.get(position);
				// A nonzero original owner id takes precedence over ownerId.
				int oid = playlist.originalOwnerId != 0 ? playlist.originalOwnerId : playlist.ownerId;
				// The current user's playlists show users_me; others show the matching owner's
				// name, or the main artist if no owner matches.
				if (oid == AccountManager.getCurrentId()) {
					holder.ownerView.setText(R.string.users_me);
				} else {
					UserProfile profile = findOwner(oid);
					if (profile != null) {
						holder.ownerView.setText(profile.getPresenter().name);
					} else holder.ownerView.setText(playlist.mainArtist);
				}
				holder.titleView.setText(playlist.title);
				// A year of 0 leaves the count text empty.
				holder.countView.setText(playlist.year != 0 ? String.valueOf(playlist.year) : "");
				if (playlist.photoUrl != null) {
					holder.coverView.setImageURI(CoverUrlResolver.resolveCoverUrl(playlist.photoUrl));
				} else {
					holder.coverView.setController(null);
				}
			}

			// Linear search through the owners collected from every page loaded so far; returns
			// null when none matches.
			private UserProfile findOwner(int id) {
				for (UserProfile owner : owners) {
					if (owner.id == id) return owner;
				}
				return null;
			}

			@Override
			public int getItemCount() {
				return playlists.size();
			}

			@Override
			public long getItemId(int position) {
				// The playlist id serves as the stable row id.
				return playlists.get(position).playlistId;
			}
		};
		ret.setHasStableIds(true);
		return ret;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) PlaylistsFragment.this.recyclerView.getLayoutManager();
				assert layoutManager != null;
				if (isLoading()) return;
				// There is no header, so with 100 playlists this fires once position 99, the last
				// row, is visible.
				if (layoutManager.findLastVisibleItemPosition() >= playlists.size() - 1 && hasMore) {
					loadData();
				}
			}
		});
	}

	@Override
	protected void loadData() {
		setLoading(true);
		new PlaylistsRequest(playlistId, offset, 100).exec(new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				onPageLoaded((PlaylistsRequest.Result) result);
			}

			public void onPageLoaded(PlaylistsRequest.Result result) {
				// Captured now because the posted runnable runs later, after offset += 100 below;
				// reading offset inside it would see 100 instead of 0.
				final boolean firstPage = offset == 0;
				// Posted through the main handler so the lists and the view change on the UI thread.
				getMainHandler().post(() -> {
					if (firstPage) {
						owners.clear();
						playlists.clear();
					}
					playlists.addAll(result.playlists);
					owners.addAll(result.owners);
					showContent();
				});
				// Offset and hasMore change in the callback itself, before the posted list update
				// runs.
				offset += 100;
				if (result.playlists.size() < 100) {
					hasMore = false;
				}
			}

			@Override
			public void onFailed(Exception exception) {
				exception.printStackTrace();
				// The error view is shown through the main handler, as the content update is.
				getMainHandler().post(PlaylistsFragment.this::showError);
			}
		});
	}

	private class PlaylistViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView ownerView;
		TextView countView;
		SimpleDraweeView coverView;

		PlaylistViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false));
			titleView = itemView.findViewById(R.id.playlistTitle);
			ownerView = itemView.findViewById(R.id.playlistOwner);
			countView = itemView.findViewById(R.id.playlistCount);
			coverView = itemView.findViewById(R.id.curPlCover);
			itemView.setOnClickListener(this::openPlaylist);
			coverView.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverAltDrawable());
		}

		private void openPlaylist(View v) {
			// The adapter position indexes playlists directly, since this list has no header row.
			Playlist playlist = playlists.get(getAdapterPosition());
			((MainActivity2) getActivity()).showFragment(PlaylistFragment.newInstance(playlist));
		}
	}
}
