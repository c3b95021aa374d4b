/*
 * Shows one playlist as a header row (cover, title, subtitle, genre and year, description,
 * play-all and shuffle buttons) followed by its tracks. The playlist comes from the "playlist"
 * argument set by newInstance. Tracks load in pages of 100 through PlaylistTracksRequest as the
 * list nears its end, or all at once from MusicCache when the playlist is marked new. The fragment
 * listens to PlayerController from onCreate to onDestroy and rebinds every row on state or track
 * changes, so the playing indicator stays current. Adapter position 0 is the header, and position
 * p holds tracks.get(p - 1).
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class PlaylistFragment extends RecyclerListFragment implements PlayerController.PlayerListener {
	/**
	 * For a new playlist this is replaced by the cached track list; otherwise pages are cleared or
	 * appended here.
	 */
	private List<Audio> tracks = new ArrayList<>();
	private Playlist playlist;
	private UserProfile owner;

	/**
	 * Paging state: offset grows by 100 after each loaded page, hasMore becomes false once a page
	 * has fewer than 100 tracks, and onBeforeReload resets both.
	 */
	private boolean hasMore = true;
	private int offset;

	/**
	 * The cover URL last set on the header, so rebinding the header does not reload the same
	 * image; cleared when the header is recycled or the view is recreated.
	 */
	private String lastArtUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayerController.addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PlayerController.removeListener(this);
	}

	@Override
	public int getTitleRes() {
		return R.string.audio_playlist;
	}

	@Override
	protected boolean shouldShowLoading() {
		return false;
	}

	@Override
	public void onStateChanged(PlayerController.PlayerState state) {
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onTrackChanged(Audio track) {
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The playlist must be read before super.onViewCreated, so it is already set for any load
		// or bind that follows.
		loadPlaylistArgs();
		// Cleared so the new header view gets its cover set on the first bind.
		lastArtUrl = null;
		super.onViewCreated(view, savedInstanceState);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) PlaylistFragment.this.recyclerView.getLayoutManager();
				assert layoutManager != null;
				if (isLoading()) return;
				// The header shifts tracks by one, so with 100 tracks this fires once adapter
				// position 99 (track 98) is visible.
				if (layoutManager.findLastVisibleItemPosition() >= tracks.size() - 1 && hasMore) {
					loadData();
				}
			}
		});
	}

	private void loadPlaylistArgs() {
		// Keeps the playlist already held when the view is created again.
		if (playlist != null) return;
		if (getArguments() == null) return;
		playlist = getArguments().getParcelable("playlist");
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// View type 1 is the header and 0 a track, matching getItemViewType.
				return viewType == 0 ? new TrackViewHolder(parent) : new PlaylistHeaderViewHolder(parent);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				if (position == 0) {
					PlaylistHeaderViewHolder vh = (PlaylistHeaderViewHolder) holder;
					vh.playAllButton.setOnClickListener(this::onPlayAllClick);
					vh.shuffleButton.setOnClickListener(this::onShuffleClick);
					if (playlist.photoUrl != null) {
						// Sets the image only when the URL differs from the last one applied.
						if (lastArtUrl == null || !lastArtUrl.equals(playlist.photoUrl)) {
							lastArtUrl = playlist.photoUrl;
							String coverUrl = CoverUrlResolver.resolveCoverUrl(playlist.photoUrl);
							vh.coverView.setImageURI(coverUrl);
						}
					} else {
						vh.coverView.setController(null);
					}
					vh.titleView.setText(playlist.title);
					vh.subtitleView.setVisibility(View.VISIBLE);
					// Subtitle order: main artist, else the owner's full name (tapping opens the
					// profile), else hidden.
					if (!playlist.mainArtist.isEmpty()) {
						vh.subtitleView.setText(playlist.mainArtist);
					} else if (owner != null) {
						vh.subtitleView.setText(owner.getFullName());
						vh.subtitleView.setOnClickListener(this::onOwnerClick);
					} else vh.subtitleView.setVisibility(View.GONE);
					// A first artist with a non-empty id takes over the subtitle click, replacing
					// any owner listener set above.
					if (playlist.artists.size() > 0) {
						Artist artist = playlist.artists.get(0);
						if (!artist.id.equals(""))
							vh.subtitleView.setOnClickListener((v) -> onArtistClick(artist, v));
					}
					// Shows the first genre and the year joined by a bullet (the year is shown
					// even when 0); otherwise the year alone if positive; otherwise hides the row.
					if (playlist.genres.size() > 0) {
						vh.countView.setVisibility(View.VISIBLE);
						vh.countView.setText(playlist.genres.get(0).genreName + " \u2022 " + playlist.year);
					} else if (playlist.year > 0) {
						vh.countView.setVisibility(View.VISIBLE);
						vh.countView.setText(String.valueOf(playlist.year));
					} else {
						vh.countView.setVisibility(View.GONE);
					}
					if (!playlist.description.isEmpty()) {
						vh.descriptionView.setVisibility(View.VISIBLE);
						vh.descriptionView.setText(playlist.description);
					} else vh.descriptionView.setVisibility(View.GONE);
				} else {
					TrackViewHolder vh = (TrackViewHolder) holder;
					Audio track = tracks.get(position - 1);
					vh.titleView.setText(track.title);
					vh.artistView.setText(track.artist);
					// This icon is shown when MusicCache reports the track as cached.
					vh.explicitView.setVisibility(MusicCache.isTrackCached(track) ? View.VISIBLE : View.GONE);
					if (track.thumbUrl != null) {
						vh.coverView.setImageURI(track.thumbUrl);
					} else {
						vh.coverView.setController(null);
					}
					// The indicator shows only on the current track and is activated only while
					// the player is PLAYING.
					if (PlayerController.getCurrentTrack() != null && PlayerController.getCurrentTrack().isSameTrack(track)) {
						vh.playingIndicator.setVisibility(View.VISIBLE);
						vh.playingIndicator.setActivated(PlayerController.getState() == PlayerController.PlayerState.PLAYING);
					} else {
						vh.playingIndicator.setVisibility(View.GONE);
					}
				}
			}

			private void onPlayAllClick(View v) {
				togglePlayAll();
			}

			private void onShuffleClick(View v) {
				// A new playlist shuffles the cached tracks locally; any other playlist requests
				// its full track list from offset 0 with a random seed, using the original owner,
				// id and key when an original access key exists. Failures are only logged.
				if (playlist.isNew) {
					List<Audio> tracks = MusicCache.getCachedTracks();
					Collections.shuffle(tracks);
					PlayerController.play(tracks, 0, true);
				} else {
					boolean useOriginal = playlist.originalAccessKey != null;
					new AudioListRequest(useOriginal ? playlist.originalOwnerId : playlist.ownerId,
							useOriginal ? playlist.originalPlaylistId : playlist.playlistId,
							useOriginal ? playlist.originalAccessKey : playlist.accessKey, 0, Integer.MAX_VALUE)
							.setSeed(new Random().nextLong()).exec(new ApiCallback() {
						@Override
						public void onSuccess(Object result) {
							onTracksLoaded((List<Audio>) result);
						}

						public void onTracksLoaded(List<Audio> tracks) {
							PlayerController.play(tracks, 0, true);
						}

						@Override
						public void onFailed(Exception exception) {
							exception.printStackTrace();
						}
					});
				}
			}

			private void onOwnerClick(View v) {
				openFragment(ProfileFragment.newInstance(owner.getOwnerId()));
			}

			private void onArtistClick(Artist artist, View v) {
				openFragment(ArtistFragment.newInstance(artist.id));
			}

			@Override
			public int getItemCount() {
				return tracks.size() + 1;
			}

			@Override
			public long getItemId(int position) {
				// The header gets id -1; each track's id combines its ownerId and audioId, as
				// stable ids need.
				if (position == 0) return -1;
				Audio track = tracks.get(position - 1);
				return UiHelper.combineToLong(track.ownerId, track.audioId);
			}

			@Override
			public void onViewRecycled(RecyclerView.ViewHolder holder) {
				super.onViewRecycled(holder);
				// A recycled header loses its image, so lastArtUrl is cleared to make the next
				// bind set the cover again.
				if (holder instanceof PlaylistHeaderViewHolder) {
					lastArtUrl = null;
				}
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 ? 1 : 0;
			}
		};
		adapter.setHasStableIds(true);
		return adapter;
	}

	@Override
	protected void onBeforeReload() {
		hasMore = true;
		offset = 0;
	}

	@Override
	protected void loadData() {
		setLoading(true);
		int oid = playlist.ownerId;
		String access = playlist.accessKey;
		int pid = playlist.playlistId;
		// When an original access key exists, the original owner, playlist id and key are used
		// instead.
		if (playlist.originalAccessKey != null) {
			oid = playlist.originalOwnerId;
			access = playlist.originalAccessKey;
			pid = playlist.originalPlaylistId;
		}
		if (playlist.isNew) {
			// A new playlist takes every cached track at once and shows the current account as
			// owner, with no paging request.
			tracks = MusicCache.getCachedTracks();
			owner = AccountManager.getCurrentAccount().getProfile();
			postShowContent();
		} else {
			new PlaylistTracksRequest(oid, pid, access, offset, 100).exec(new ApiCallback() {
				@Override
				public void onSuccess(Object result) {
					onPageLoaded((PlaylistTracksRequest.Result) result);
				}

				public void onPageLoaded(PlaylistTracksRequest.Result result) {
					// The first page replaces the list and later pages append. For example, 250
					// tracks load at offsets 0, 100 and 200; the third page returns 50, so hasMore
					// becomes false and offset ends at 300.
					if (offset == 0) tracks.clear();
					tracks.addAll(result.tracks);
					owner = result.owner;
					postShowContent();
					if (result.tracks.size() < 100) {
						hasMore = false;
					}
					offset += 100;
				}

				@Override
				public void onFailed(Exception exception) {
					exception.printStackTrace();
					// The offset is not advanced on failure, so the next load asks for the same
					// page.
					postShowError();
				}
			});
		}
	}

	private void togglePlayAll() {
		// Acts on the first track: toggles play and pause if it is already current, shows a toast
		// if it has no URL and AdLoader does not accept it, and otherwise plays the list from
		// index 0.
		if (tracks.isEmpty()) return;
		Audio audio = tracks.get(0);
		if (PlayerController.isCurrentTrack(audio)) {
			PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
		} else if (audio.url.isEmpty() && !AdLoader.isAdEligible(audio)) {
			Toast.makeText(getActivity(), R.string.audio_unavailable, Toast.LENGTH_SHORT).show();
		} else {
			PlayerController.play(tracks, 0, !hasMore);
		}
	}

	public static PlaylistFragment newInstance(Playlist playlist) {
		PlaylistFragment fragment = new PlaylistFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("playlist", playlist);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Track row; its position in the adapter, minus one for the header, is the index into tracks.
	 */
	private class TrackViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView artistView;
		SimpleDraweeView coverView;
		ImageView explicitView;
		ImageView playingIndicator;

		TrackViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_track, parent, false));
			titleView = itemView.findViewById(R.id.trackTitle);
			artistView = itemView.findViewById(R.id.trackArtist);
			coverView = itemView.findViewById(R.id.cover_art);
			explicitView = itemView.findViewById(R.id.explicit_icon);
			playingIndicator = itemView.findViewById(R.id.playing_indicator);
			itemView.setOnClickListener(this::onTrackClick);
			itemView.findViewById(R.id.trackMenu).setOnClickListener(this::showTrackMenu);
			// The explicit icon starts hidden until onBindViewHolder sets its visibility.
			explicitView.setVisibility(View.GONE);
			coverView.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
			playingIndicator.setImageDrawable(PlayerArtwork.buildPlayerStyle());
		}

		private void onTrackClick(View v) {
			// The max keeps idx non-negative; for example, NO_POSITION (-1) gives -2, which falls
			// back to 0.
			int idx = Math.max(0, getAdapterPosition() - 1);
			Audio audio = tracks.get(idx);
			if (PlayerController.isCurrentTrack(audio)) {
				PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
			} else if (audio.url.isEmpty() && !AdLoader.isAdEligible(audio)) {
				Toast.makeText(v.getContext(), R.string.audio_unavailable, Toast.LENGTH_SHORT).show();
			} else {
				// The third argument is !hasMore, so it is true only when every page has been
				// loaded.
				PlayerController.play(tracks, idx, !hasMore);
			}
		}

		private void showTrackMenu(View v) {
			int pos = getAdapterPosition();
			// Returns when the row is no longer bound to an adapter position.
			if (pos == RecyclerView.NO_POSITION) return;
			Audio audio = tracks.get(pos - 1);
			TrackActionSheet.newInstance(v.getContext(), audio).show();
		}
	}

	private class PlaylistHeaderViewHolder extends RecyclerView.ViewHolder {
		LinearLayout playAllButton;
		LinearLayout shuffleButton;
		TextView titleView;
		TextView subtitleView;
		TextView countView;
		TextView descriptionView;
		SimpleDraweeView coverView;

		PlaylistHeaderViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cur_playlist, parent, false));
			playAllButton = itemView.findViewById(R.id.playAllButton);
			shuffleButton = itemView.findViewById(R.id.shuffleButton);
			titleView = itemView.findViewById(R.id.curPlTitle);
			subtitleView = itemView.findViewById(R.id.curPlSubtitle);
			countView = itemView.findViewById(R.id.curPlPlaylistCount);
			descriptionView = itemView.findViewById(R.id.curPlDescription);
			coverView = itemView.findViewById(R.id.curPlCover);
			// Both buttons get the same rounded ripple background.
			playAllButton.setBackground(DrawableUtils.rippleRounded(R.attr.PPFolderBackground, R.dimen.button_corner_radius));
			shuffleButton.setBackground(DrawableUtils.rippleRounded(R.attr.PPFolderBackground, R.dimen.button_corner_radius));
			coverView.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverAltDrawable());
		}
	}
}
