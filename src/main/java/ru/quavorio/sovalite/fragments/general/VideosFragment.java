/*
 * Shows one owner's videos as a single vertical list: an albums header, a horizontal strip of
 * albums, an "all videos" header, then the videos. Videos load in pages of LOAD_COUNT as the user
 * scrolls. onLoad requests a page at the current offset; on the handler it replaces both lists for
 * the first page or appends to them otherwise, then advances the offset. onReload resets the
 * offset and the end flag so the next load starts over. The outer adapter and the nested albums
 * adapter read the same videos and albums fields, so each row after the first three maps to video
 * index position minus 3.
 */
package ru.quavorio.sovalite.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Video;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.video.VideoAlbum;
import ru.quavorio.sovalite.core.api.video.VideoGetExtended;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.base.SingleBigTabFragment;
import ru.quavorio.sovalite.fragments.video.VideoAlbumViewFragment;
import ru.quavorio.sovalite.fragments.video.VideoAlbumsListFragment;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class VideosFragment extends RecyclerLoaderFragment implements SLRootFragment
{
	private static final String EXTRA_OWNER = "owner_id";
	public static final int SPAN_COUNT = 3;
	private static final int TYPE_TITLE = 0, TYPE_ALBUMS = 1, TYPE_VIDEO = 2;
	private static final int LOAD_COUNT = 50;

	private int ownerId;
	/**
	 * Offset of the next page to request; it grows by LOAD_COUNT after each successful load, so
	 * the first request uses 0.
	 */
	private int offset;
	/**
	 * Cleared once the loaded video count reaches the server's total; the scroll listener checks
	 * it and onReload sets it again.
	 */
	private boolean canLoadMore = true;
	private VKArrayList<Video> videos = new VKArrayList<>();
	private VKArrayList<VideoAlbum> albums = new VKArrayList<>();

	/**
	 * The owner is stored in the arguments so it survives recreation; passing 0 makes onCreate
	 * fall back to the signed-in account.
	 */
	public static VideosFragment create(int ownerId)
	{
		VideosFragment fragment = new VideosFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_OWNER, ownerId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null)
		{
			ownerId = args.getInt(EXTRA_OWNER);
		}
		// Zero, from a missing argument or an explicit 0, selects the current account's own
		// videos.
		if(ownerId == 0)
		{
			ownerId = AccountsManager.getCurrentId();
		}
	}

	/**
	 * Resetting the offset makes the next onLoad clear both lists before it adds the fresh page.
	 */
	@Override protected void onReload()
	{
		super.onReload();
		offset = 0;
		canLoadMore = true;
	}

	@NonNull @Override protected RecyclerView.Adapter createAdapter()
	{
		return new RecyclerView.Adapter()
		{
			@NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
			{
				switch(viewType)
				{
					case TYPE_TITLE:
						return new TitleHolder(parent);
					case TYPE_ALBUMS:
						return new AlbumsHolder(parent);
					default:
						VideoHolder holder = new VideoHolder(parent);
						// Adapter position minus the three fixed rows gives the index into videos;
						// the position is read at click time, so it reflects the row's current
						// place.
						holder.itemView.setOnClickListener(v -> videos.get(holder.getAdapterPosition() - 3).openPlayer(parent.getContext()));
						return holder;
				}
			}

			@Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
			{
				switch(getItemViewType(position))
				{
					case TYPE_TITLE:
						TitleHolder titleHolder = (TitleHolder) holder;
						// Position 0 is the albums header, with the show-all link and no divider;
						// position 2 is the videos header, with a divider and a 12dp bottom
						// margin.
						titleHolder.title.setText(position == 0 ? R.string.albums : R.string.all_videos);
						titleHolder.padder.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
						titleHolder.showAll.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
						((ViewGroup.MarginLayoutParams)titleHolder.itemView.getLayoutParams()).bottomMargin = position != 0 ? SVApp.dp(12) : 0;
						break;
					case TYPE_ALBUMS:
						((AlbumsHolder) holder).recycler.getAdapter().notifyDataSetChanged();
						break;
					case TYPE_VIDEO:
						VideoHolder videoHolder = (VideoHolder) holder;
						Video video = videos.get(position - 3);
						videoHolder.title.setText(video.title);
						videoHolder.date.setText(TimeUtils.getDateFormattedRelative(Objects.requireNonNull(getActivity()), video.date));
						videoHolder.views.setText(getResources().getString(R.string.video_views, TextUtils.truncateNumber(video.views)));
						videoHolder.cover.setImageURI(video.getThumbURL());
						videoHolder.duration.setText(TextUtils.formatDuration(video.duration));
						break;
				}
			}

			@Override public int getItemCount()
			{
				// With no videos the list holds only the two album rows; with 50 videos it holds
				// 50 + 1 + 2 = 53 rows.
				return (videos.isEmpty() ? 0 : (videos.size() + 1)) + 2; // albums title and albums list, plus videos title when there are videos
			}

			@Override public int getItemViewType(int position)
			{
				// Rows 0 and 2 are headers and row 1 is the album strip; every later row is a
				// video.
				return position == 0 ? TYPE_TITLE : (position == 1 ? TYPE_ALBUMS : (position == 2 ? TYPE_TITLE : TYPE_VIDEO));
			}
		};
	}

	@Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		LinearLayoutManager llm = (LinearLayoutManager)getLayoutManager();
		recycler.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
			{
				// Loads more when the last visible row reaches videos.size() - 3; with 50 videos
				// that is adapter position 47, which is video index 44. The isLoading check keeps
				// repeated scroll events from starting a second request, and an empty list never
				// triggers a load here.
				if(!isLoading() && canLoadMore && !videos.isEmpty() && llm.findLastVisibleItemPosition() >= videos.size() - 3) onLoad();
			}
		});
	}

	@Override public boolean scrollToTop()
	{
		recycler.smoothScrollToPosition(0);
		return true;
	}

	@Override protected void onLoad()
	{
		setLoading(true);
		// offset == 0 is passed as the fourth argument, so only the first page request sets it.
		new VideoGetExtended(ownerId, LOAD_COUNT, offset, offset == 0).exec(new ApiCallback<VideoGetExtended.Result>()
		{
			@Override public void onSuccess(VideoGetExtended.Result result)
			{
				// Results are applied through the handler, so the lists and the adapter change on
				// its thread.
				getHandler().post(() ->
				{
					// The first page replaces earlier content, so a reload does not duplicate
					// items.
					if(offset == 0)
					{
						videos.clear();
						albums.clear();
					}
					videos.addAll(result.videos);
					albums.addAll(result.albums);
					// Compares with the total the server reports; with a total of 120, loading
					// stops after the third page (50 + 50 + 20).
					if(videos.size() == result.videos.getTotalCount()) canLoadMore = false;
					// Advances by LOAD_COUNT whatever number of videos came back.
					offset += LOAD_COUNT;
					onLoaded();
				});
			}

			@Override public void onFailed(Exception e)
			{
				e.printStackTrace();
				// Failures are reported on the handler's thread, like successes; offset and
				// canLoadMore stay unchanged, so the next load asks for the same page.
				getHandler().post(VideosFragment.this::onError);
			}
		});
	}

	@Override protected boolean hideWhenLoading()
	{
		return false;
	}

	@Override public boolean isRefreshEnabled()
	{
		return true;
	}

	@Override public int getTitleResId()
	{
		return R.string.videos;
	}

	/**
	 * Holds the views of one video row; being static, it keeps no reference to the fragment.
	 */
	public static class VideoHolder extends RecyclerView.ViewHolder
	{
		public TextView title;
		public TextView views;
		public TextView date;
		public TextView duration;
		public SimpleDraweeView cover;

		public VideoHolder(@NonNull ViewGroup parent)
		{
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_entry_layout, parent, false));
			this.title = itemView.findViewById(R.id.video_name);
			this.views = itemView.findViewById(R.id.video_views);
			this.date = itemView.findViewById(R.id.video_date);
			this.duration = itemView.findViewById(R.id.video_duration);
			this.cover = itemView.findViewById(R.id.video_cover);
		}
	}

	/**
	 * Inner rather than static because the show-all click needs ownerId and navigate from the
	 * fragment.
	 */
	private class TitleHolder extends RecyclerView.ViewHolder
	{
		TextView title;
		TextView showAll;
		View padder;

		TitleHolder(@NonNull ViewGroup parent)
		{
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.photos_header, parent, false));
			title = itemView.findViewById(R.id.photos_header);
			showAll = itemView.findViewById(R.id.photos_show_all);
			padder = itemView.findViewById(R.id.photos_divider);
			// The link is wired in every header but is visible only at position 0.
			showAll.setOnClickListener(v -> navigate(SingleBigTabFragment.create(VideoAlbumsListFragment.create(ownerId))));
		}
	}

	private class AlbumsHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Field initializers run after super(), so itemView is already the RecyclerView passed up
		 * and the cast holds.
		 */
		private RecyclerView recycler = (RecyclerView)itemView;

		AlbumsHolder(@NonNull ViewGroup parent)
		{
			super(new RecyclerView(parent.getContext()));
			// Horizontal orientation lets the albums scroll sideways inside the vertical list.
			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			llm.setOrientation(RecyclerView.HORIZONTAL);
			recycler.setLayoutManager(llm);
			recycler.setAdapter(new AlbumsAdapter());
		}

		class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumHolder>
		{
			@NonNull @Override public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
			{
				return new AlbumHolder(parent);
			}

			@Override public void onBindViewHolder(@NonNull AlbumHolder holder, int position)
			{
				VideoAlbum album = albums.get(position);
				((ViewGroup.MarginLayoutParams)holder.itemView.getLayoutParams()).setMarginStart(position == 0 ? SVApp.dp(12) : 0);
				// An album with an image shows its widest variant; one without shows a
				// placeholder.
				if(album.image != null) holder.cover.setImageURI(album.image.getMaxVariantByWidth().url);
				else holder.cover.setImageResource(R.drawable.video_placeholder);
				holder.title.setText(album.title);
				holder.subtitle.setText(getString(R.string.video_count, String.valueOf(album.count)));
				// The listener is set on each bind, so a recycled row opens the album it now
				// shows.
				holder.itemView.setOnClickListener(v -> navigate(VideoAlbumViewFragment.create(ownerId, album.id, album.title)));
			}

			@Override public int getItemCount()
			{
				return albums.size();
			}

			private class AlbumHolder extends RecyclerView.ViewHolder
			{
				TextView title;
				TextView subtitle;
				SimpleDraweeView cover;

				AlbumHolder(@NonNull ViewGroup parent)
				{
					super(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_layout, parent, false));
					title = itemView.findViewById(R.id.album_title);
					subtitle = itemView.findViewById(R.id.album_subtitle);
					cover = itemView.findViewById(R.id.album_cover);
				}
			}
		}
	}
}
