/*
 * Shows the current account's music as a paged list above a mini player bar. onLoad fetches 100
 * tracks at the current offset, and its success callback appends them to tracks, advances offset
 * and may clear canLoadMore on the handler's thread. A scroll listener calls onLoad again when the
 * last visible position reaches tracks.size(), and onReload resets all three fields. The player
 * bar follows PlayerController through a listener registered in onViewCreated and removed in
 * onDestroy. Error code 25 triggers a token refresh and a retry, and the row menu can queue a
 * track download.
 */
package ru.quavorio.sovalite.audio;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.api.AudioGet;
import ru.quavorio.sovalite.audio.api.AuthRefreshToken;
import ru.quavorio.sovalite.audio.api.MusicTrack;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.BottomPlayerFragment;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

public class MusicFragment extends RecyclerLoaderFragment implements BottomPlayerFragment {
	private RelativeLayout player;
	private TextView artist, title;
	private ImageView playButton;
	private List<MusicTrack> tracks = new ArrayList<>();
	/**
	 * Advanced by 100 on each successful page and reset to 0 by onReload.
	 */
	private int offset = 0;
	/**
	 * Cleared once a page returns fewer than 100 tracks; set again only by onReload.
	 */
	private boolean canLoadMore = true;
	/**
	 * Cached insets so createInnerView can apply them once the views exist; consumePager keeps the
	 * top offset in pWidth and the bottom in pHeight.
	 */
	private int navbar, pWidth, pHeight;

	@Override
	public void onTrackChanged(MusicTrack track) {
		// A null track leaves the previous title and artist on screen.
		if (track != null) {
			title.setText(track.title);
			artist.setText(track.artist);
		}
	}

	@Override
	public void onStateChanged(PlayerController.PlayerState state) {
		// IDLE hides the bar; any other state shows it, with the pause icon only while PLAYING and
		// the play icon otherwise.
		if (state.equals(PlayerController.PlayerState.IDLE)) {
			player.setVisibility(View.GONE);
		} else {
			player.setVisibility(View.VISIBLE);
			playButton.setImageResource(state.equals(PlayerController.PlayerState.PLAYING) ? R.drawable.pause : R.drawable.play);
		}
	}

	@Override
	public void consumeNavigationBar(int bottom) {
		super.consumeNavigationBar(bottom);
		// Kept because the player view may not exist yet; createInnerView applies the value later.
		navbar = bottom;
		consumeInternalNavbar(bottom);
	}

	private void consumeInternalNavbar(int bottom) {
		// Changes the existing layout params in place; this does nothing while player is still
		// null.
		if (player != null)
			((RelativeLayout.LayoutParams) player.getLayoutParams()).bottomMargin = bottom;
	}

	@Override
	public void consumePager(int topOffset, int bottomOffset) {
		pWidth = topOffset;
		pHeight = bottomOffset;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PlayerController.unregisterListener(this);
	}

	@Override
	protected View createInnerView() {
		RelativeLayout rootLayout = new RelativeLayout(getActivity());
		// Inflated without a parent, so its root size comes from playerParams below: full width,
		// navigation_height tall, pinned to the bottom.
		player = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bottom_player, null);
		playButton = player.findViewById(R.id.iv_player_play);
		playButton.setOnClickListener(v -> {
			if (PlayerController.getCurrentState().equals(PlayerController.PlayerState.PLAYING))
				PlayerController.setCurrentState(PlayerController.PlayerState.PAUSED);
			else
				PlayerController.setCurrentState(PlayerController.PlayerState.PLAYING);
		});
		artist = player.findViewById(R.id.tv_bottom_player_artist);
		title = player.findViewById(R.id.tv_bottom_player_title);
		RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.navigation_height));
		playerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(player, playerParams);
		RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Keeps the list above the view with id rl_bottom_player so the last rows are not hidden
		// under the bar.
		recyclerParams.addRule(RelativeLayout.ABOVE, R.id.rl_bottom_player);
		rootLayout.addView(super.createInnerView(), recyclerParams);
		consumePager(pWidth, pHeight);
		// Applies the navigation bar inset that may have arrived before player was created.
		consumeInternalNavbar(navbar);
		return rootLayout;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		PlayerController.registerListener(this);
		recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
				// With 100 tracks loaded, reaching position 100 while idle and with canLoadMore
				// set requests the page at offset 100. The cast assumes the base class installs a
				// LinearLayoutManager.
				if (!isLoading() && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == tracks.size() && canLoadMore)
					onLoad();
			}
		});
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.music);
	}

	@NonNull
	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new RecyclerView.Adapter<MusicItemHolder>() {
			@NonNull
			@Override
			public MusicItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new MusicItemHolder(parent);
			}

			@Override
			public void onBindViewHolder(@NonNull MusicItemHolder holder, int position) {
				// Positions index tracks directly, matching getItemCount.
				MusicTrack track = tracks.get(position);
				holder.title.setText(track.title);
				holder.artist.setText(track.artist);
				if (track.cover != null) {
					holder.img.setImageURI(track.cover);
				} else {
					// Clears the image so a reused row does not keep the previous track's cover.
					holder.img.setController(null);
				}
			}

			@Override
			public int getItemCount() {
				return tracks.size();
			}
		};
	}

	@Override
	protected void onReload() {
		// Restarts paging so the next onLoad asks for the first page again.
		offset = 0;
		tracks.clear();
		canLoadMore = true;
	}

	@Override
	protected void onLoad() {
		new AudioGet(offset, 100).exec(new ApiCallback<List<MusicTrack>>() {
			@Override
			public void onSuccess(List<MusicTrack> populate) {
				// List changes and onLoaded run on the handler's thread, not on the API callback's
				// thread.
				getHandler().post(() -> {
					tracks.addAll(populate);
					offset += 100;
					// A full page of 100 keeps loading enabled; a page of 37, or an empty one,
					// still moves offset forward by 100 but stops further loads.
					if (populate.size() < 100)
						canLoadMore = false;
					onLoaded();
				});
			}

			@Override
			public void onFailed(Exception ex) {
				if (ex instanceof VKAPIException) {
					VKAPIException e = (VKAPIException) ex;
					// Error 25: token expired, refresh it and retry
					if (e.exceptionCode == 25) {
						new AuthRefreshToken().exec(new ApiCallback<String>() {
							@Override
							public void onSuccess(String populate) {
								Account curAcc = AccountsManager.getCurrent();
								// The new token is saved on the current account, then the same
								// request is repeated at the unchanged offset, called directly
								// from this callback rather than through the handler.
								curAcc.accessToken = populate;
								AccountsManager.updateAccount(curAcc);
								onLoad();
							}

							@Override
							public void onFailed(Exception ex) {
								getHandler().post(MusicFragment.this::onError);
							}
						});
						return;
					}
				}
				// Other exception types and any other error code go straight to onError.
				getHandler().post(MusicFragment.this::onError);
			}
		});
	}

	@Override
	public boolean isRefreshEnabled() {
		return true;
	}

	private class MusicItemHolder extends RecyclerView.ViewHolder {
		/**
		 * These initializers run after the super(...) call, so itemView is already set.
		 */
		TextView title = itemView.findViewById(R.id.track_name), artist = itemView.findViewById(R.id.track_artist);
		SimpleDraweeView img = itemView.findViewById(R.id.audio_image);

		MusicItemHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_card, parent, false));
			img.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(getResources()
					.getDimensionPixelSize(R.dimen.message_radius_smaller)));
			// Reads the position at click time, so it reflects the row's current place in the
			// list.
			itemView.setOnClickListener(v -> PlayerController.setCurrentTrack(tracks.get(getAdapterPosition())));
			itemView.findViewById(R.id.iv_audio_more).setOnClickListener(v -> {
				MusicTrack track = tracks.get(getAdapterPosition());
				new MenuBottomSheet(getActivity(), R.menu.audio_menu).setMenuListener((MenuItem item) -> {
					switch (item.getItemId()) {
						case R.id.download:
							boolean requested = true;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								requested = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
							if (!requested) {
								ActivityCompat.requestPermissions(getActivity(), new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, 0);
								// After the permission prompt nothing is downloaded; the user has
								// to choose Download again.
								return false;
							}
							String fileName = track.artist + " - " + track.title;
							// Replaces each of ? \ / * " < > | with an underscore, so "AC/DC -
							// Why?" becomes "AC_DC - Why_".
							fileName = fileName.replaceAll("[?\\\\/*\"<>|]", "_");
							DownloadManager.Request downRequest = new DownloadManager.Request(Uri.parse(track.url));
							// Saved to the public Downloads folder as the cleaned name plus
							// ".mp3".
							downRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".mp3");
							downRequest.allowScanningByMediaScanner();
							downRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							// Uses the application-wide instance, not the activity, to get the
							// download service.
							DownloadManager downloader = (DownloadManager) SVApp.instance.getSystemService(Context.DOWNLOAD_SERVICE);
							downloader.enqueue(downRequest);
							return true;
					}
					// Any other menu item is reported as not handled.
					return false;
				}).show(getFragmentManager());
			});
		}
	}
}
