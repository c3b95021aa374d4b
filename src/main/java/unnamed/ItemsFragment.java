/*
 * Lists favorite apps, each with an avatar, a name, an optional subtitle and a button that toggles
 * the app's favorite state. loadData fetches the list with an Apps request, replaces the backing
 * list and posts the content state. The adapter reads that list directly and uses each app's appId
 * as its stable id. A toggle sends a join or quit request, flips the local removable flag only
 * when the request succeeds, and then refreshes that row on the main thread.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class ItemsFragment extends RecyclerListFragment {
	/**
	 * An empty immutable list until the first load succeeds; after that, loadData replaces the
	 * whole reference.
	 */
	private List<Apps.App> items = Collections.emptyList();

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new RecyclerView.Adapter() {
			{
				// With stable ids, RecyclerView can match existing views to apps by getItemId when
				// the data changes, rather than by position alone.
				setHasStableIds(true);
			}

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new FavoriteViewHolder(parent);
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
				FavoriteViewHolder holder = (FavoriteViewHolder) viewHolder;
				Apps.App entry = items.get(position);
				holder.nameView.setText(entry.name);
				holder.subtitleView.setText(entry.data);
				// An empty data string hides the subtitle instead of leaving a blank line.
				holder.subtitleView.setVisibility(entry.data.length() == 0 ? View.GONE : View.VISIBLE);
				if (entry.imageUrl.startsWith("/images/"))
					holder.avatarView.setImageURI("https://" + AppSettings.getVkDesktopHost() + entry.imageUrl);
				else holder.avatarView.setImageURI(entry.imageUrl);
				// The button shows only when the app has a removeHash, which both toggle requests
				// take. Its icon is filled while removable is true and an outline otherwise.
				holder.actionButton.setVisibility(entry.removeHash != null ? View.VISIBLE : View.GONE);
				holder.actionButton.setImageResource(entry.removable ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
				holder.actionButton.setOnClickListener((v) -> toggleFavorite(entry, holder, v));
			}

			private void toggleFavorite(Apps.App entry, FavoriteViewHolder holder, View v) {
				ApiCallback<Void> toggleFavoriteCallback = new ApiCallback<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						entry.removable = !entry.removable;
						// Adapter notifications go to the main thread, and the holder's position
						// is read only there, so the row is found where it is at that moment.
						UiHelper.postToMainThread(() -> notifyItemAt(holder));
					}

					private void notifyItemAt(FavoriteViewHolder holder) {
						getAdapter().notifyItemChanged(holder.getAdapterPosition());
					}

					@Override
					public void onFailed(Exception e) {
						e.printStackTrace();
						UiHelper.postToMainThread(() -> showError());
					}

					private void showError() {
						Toast.makeText(getActivity(), R.string.error_title, Toast.LENGTH_SHORT).show();
					}
				};
				// When removable is true a JoinAppRequest is sent, otherwise a QuitAppRequest;
				// success on either one flips removable, which swaps the icon on rebind.
				if (entry.removable)
					new JoinAppRequest(entry.removeHash, entry.appId, true).exec(toggleFavoriteCallback);
				else new QuitAppRequest(entry.removeHash, entry.appId).exec(toggleFavoriteCallback);
			}

			@Override
			public long getItemId(int position) {
				// appId serves as the stable id, so each app in the list needs a distinct appId.
				return items.get(position).appId;
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		};
	}

	@Override
	protected void loadData() {
		new Apps().exec(new ApiCallback<List<Apps.App>>() {
			@Override
			public void onSuccess(List<Apps.App> items) {
				onItemsLoaded(items);
			}

			public void onItemsLoaded(List<Apps.App> items) {
				// The list is replaced before postShowContent, so the content that is then shown
				// reads the new items.
				ItemsFragment.this.items = items;
				postShowContent();
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				postShowError();
			}
		});
	}

	@Override
	public int getTitleRes() {
		return R.string.favorite_apps;
	}

	@Override
	public boolean isSwipeRefreshEnabled() {
		return true;
	}

	@Override
	protected boolean shouldShowLoading() {
		return false;
	}

	private class FavoriteViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView subtitleView;
		ImageView actionButton;
		SimpleDraweeView avatarView;

		FavoriteViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_item, parent, false));
			nameView = itemView.findViewById(R.id.favorite_name);
			subtitleView = itemView.findViewById(R.id.favorite_desc);
			actionButton = itemView.findViewById(R.id.favorite_button);
			avatarView = itemView.findViewById(R.id.favorite_avatar);
		}
	}
}
