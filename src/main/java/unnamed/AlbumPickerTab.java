/*
 * Shows the current account's photo albums as a three-column grid inside a picker dialog and, on a
 * tap, swaps that dialog for a sticker-picker sheet for the chosen album. createView builds the
 * grid, keeps the hosting dialog and calls onShow. onShow requests the albums and, on the main
 * handler, appends them to the albums list that the adapter reads. The chosen album's id travels
 * in a Bundle, and the attachment callback becomes the new sheet's result listener.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class AlbumPickerTab extends PickerTab {
	private RecyclerView recyclerView;
	private DialogFragment dialogFragment;
	/**
	 * Lets only one album request run at a time; both success and failure clear it.
	 */
	private boolean loading = false;
	private List<Album> albums = new ArrayList<>();
	private Handler handler = UiHelper.mainHandler;

	@Override
	public View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialogFragment) {
		recyclerView = new RecyclerView(container.getContext());
		GridLayoutManager manager = new GridLayoutManager(container.getContext(), 3);
		recyclerView.setLayoutManager(manager);

		RecyclerView.Adapter<ColumnAlbumListFragment.AlbumHolder> adapter = createAdapter(callback);
		// Each row's id comes from getItemId below, which returns the album id.
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);

		// Kept for openAlbum, which shows the next sheet through this dialog's fragment manager
		// and then dismisses this dialog.
		this.dialogFragment = dialogFragment;
		onShow();

		return recyclerView;
	}

	private RecyclerView.Adapter<ColumnAlbumListFragment.AlbumHolder> createAdapter(AttachmentCallback callback) {
		return new RecyclerView.Adapter() {
			@Override
			public ColumnAlbumListFragment.AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return createHolder(parent, viewType);
			}

			public ColumnAlbumListFragment.AlbumHolder createHolder(ViewGroup parent, int viewType) {
				return new ColumnAlbumListFragment.AlbumHolder(parent);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				bindHolder((ColumnAlbumListFragment.AlbumHolder) holder, position);
			}

			public void bindHolder(ColumnAlbumListFragment.AlbumHolder holder, int position) {
				Album album = albums.get(position);
				ViewGroup.LayoutParams coverDimens = holder.coverView.getLayoutParams();
				if (coverDimens == null) {
					holder.coverView.setLayoutParams(coverDimens = new RecyclerView.LayoutParams(0, 0));
				}
				// Makes each cover a square one third of the grid width minus 16dp. For example,
				// with a measured width of 1080px and dpToPx(16) returning 48, the cover is 360 -
				// 48 = 312px a side.
				coverDimens.width = coverDimens.height = recyclerView.getMeasuredWidth() / 3 - SVApp.dpToPx(16);
				holder.coverView.setImageURI(album.coverUrl);
				holder.titleView.setText(album.title);
				holder.itemView.setOnClickListener(view -> openAlbum(album, callback, view));
			}

			private void openAlbum(Album album, AttachmentCallback callback, View view) {
				Bundle bundle = new Bundle();
				bundle.putInt("album", album.id);
				// The new sheet is shown through the current dialog's fragment manager before that
				// dialog is dismissed. It gets the same callback, so a pick made there reaches the
				// original caller.
				TabSheetDialog.newInstance(StickerPickerFragment.class, bundle)
						.setResultListener(callback)
						.showIn(dialogFragment.getFragmentManager());
				dialogFragment.dismiss();
			}

			@Override
			public int getItemCount() {
				return albums.size();
			}

			@Override
			public long getItemId(int position) {
				return albums.get(position).id;
			}
		};
	}

	@Override
	public void onShow() {
		if (loading) return;
		loading = true;
		new GetPhotoAlbumsRequest(AccountManager.getCurrentId()).exec(new ApiCallback<PagedList<Album>>() {
			@Override
			public void onSuccess(PagedList<Album> albums) {
				onAlbumsLoaded(albums);
			}

			public void onAlbumsLoaded(PagedList<Album> albums) {
				loading = false;
				// Results are appended to the list, not used to replace it.
				// The list is updated and the adapter is notified through the main handler.
				handler.post(() -> {
					AlbumPickerTab.this.albums.addAll(albums);
					refreshAdapter();
				});
			}

			private void refreshAdapter() {
				// Throws if createView has not yet set the adapter.
				Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
			}

			@Override
			public void onFailed(Exception e) {
				// Failure only logs the stack trace. Clearing the flag lets a later onShow try
				// again.
				loading = false;
				e.printStackTrace();
			}
		});
	}

	@Override
	public int getTitleRes() {
		return R.string.photos_albums;
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_baseline_photo_album_24;
	}
}
