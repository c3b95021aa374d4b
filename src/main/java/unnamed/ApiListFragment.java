/*
 * Shows a paged list of profiles fetched with GetPages, using the api type and nested key stored
 * in the fragment arguments. loadData asks for 100 entries from the current offset. The callback
 * posts its result to the content layout, which appends the page, advances the offset and stops
 * paging after a short page. A scroll listener calls loadData again once the last row is visible.
 * onBeforeReload resets the paging state so the next page replaces the list rather than extending
 * it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.AvatarImageView;

public class ApiListFragment extends RecyclerListFragment {
	/**
	 * Backing list read by the adapter; it is cleared only when a page with offset 0 arrives, so
	 * old rows stay shown during a reload until new data replaces them.
	 */
	private List<UserProfile> items = new ArrayList<>();

	private String apiType;
	private String nestedKey;
	/**
	 * Start index of the next request; grows by 100 after each successful page.
	 */
	private int offset = 0;
	/**
	 * Turns false after a page shorter than 100 and blocks scroll-triggered loads until
	 * onBeforeReload sets it back.
	 */
	private boolean hasMore = true;

	/**
	 * The keys "api_type" and "type" must match what onCreate and getTitleRes read back.
	 */
	public static ApiListFragment newInstance(String apiType, String nestedKey) {
		Bundle bundle = new Bundle();
		bundle.putString("api_type", apiType);
		bundle.putString("type", nestedKey);
		ApiListFragment fragment = new ApiListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		if (args == null)
			throw new RuntimeException("Arguments is null!");

		apiType = args.getString("api_type");
		nestedKey = args.getString("type");
	}

	@Override
	public int getTitleRes() {
		Bundle args = getArguments();

		if (args == null)
			throw new RuntimeException("Arguments is null!");

		// Picks one of two title resources by whether the api type equals "users", so the users
		// tab and the groups tab get different titles.
		return args.getString("api_type").equals("users") ? 2131886842 : 2131886460;
	}

	@Override
	protected void loadData() {
		// Marks loading before the request so the scroll listener's isLoading() check can hold off
		// duplicate requests while this one runs.
		setLoading(true);
		new GetPages(apiType, nestedKey, offset, 100).exec(new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				List<UserProfile> profiles = (List<UserProfile>) result;
				// Posting to the content layout moves the list change off the callback's thread,
				// so items and the adapter are only touched from the view's thread.
				getContentLayout().post(() -> appendItems(profiles));
			}

			private void appendItems(List<UserProfile> profiles) {
				// Offset 0 means a first load or a reload, so the new page replaces the old rows
				// instead of being added after them.
				if (offset == 0) {
					items.clear();
				}

				items.addAll(profiles);
				offset += 100;

				// Example: a first page of 100 moves offset to 100 and keeps paging; a second page
				// of 37 moves it to 200 and clears hasMore.
				if (profiles.size() < 100) {
					hasMore = false;
				}

				// This runs on the main thread, posted from onSuccess, so the content is shown directly.
				showContentAsync();
			}

			private void showContentAsync() {
				showContent();
			}

			private void showErrorAsync() {
				showError();
			}

			@Override
			public void onFailed(Exception ex) {
				// Offset is left unchanged on failure, so a later loadData asks for the same page
				// again.
				getContentLayout().post(this::showErrorAsync);
			}
		});
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.createContentView(inflater, container, savedInstanceState);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				// The empty check matters because findLastVisibleItemPosition gives -1 on an empty
				// list, which would equal items.size() - 1 and start a load.
				if (isLoading() || !hasMore || items.isEmpty())
					return;
				int pos = layoutManager.findLastVisibleItemPosition();
				// Example: with 100 rows, seeing position 99 requests the page at offset 100.
				if (pos == items.size() - 1) {
					loadData();
				}
			}
		});

		recyclerView.setHasFixedSize(true);
		return recyclerView;
	}

	@Override
	protected void onBeforeReload() {
		// Offset 0 makes the next appendItems clear the list, and hasMore lets scrolling page
		// again.
		offset = 0;
		hasMore = true;
	}

	@Override
	protected boolean shouldShowLoading() {
		return false;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		RecyclerView.Adapter<UserViewHolder> adapter = new RecyclerView.Adapter<UserViewHolder>() {
			@Override
			public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
				return new UserViewHolder(viewGroup);
			}

			@Override
			public void onBindViewHolder(UserViewHolder holder, int position) {
				UserProfile profile = items.get(position);
				holder.avatar.setImageURI(profile.photo100);
				holder.avatar.setCurrentAvatar(profile);
				holder.name.setText(VerifiedBadges.buildBadgedName(profile));
				holder.status.setText(profile.description);
				// Tapping a row opens a ProfileFragment carrying the profile's owner id.
				holder.itemView.setOnClickListener(v -> openProfile(profile, v));
			}

			private void openProfile(UserProfile profile, View v) {
				ProfileFragment fragment = new ProfileFragment();
				Bundle args = new Bundle();
				args.putInt("owner_id", profile.getOwnerId());
				fragment.setArguments(args);
				openFragment(fragment);
			}

			@Override
			public int getItemCount() {
				return items.size();
			}

			@Override
			public long getItemId(int position) {
				return items.get(position).id;
			}
		};
		// Ids come from each profile's id, so the list must not hold two profiles with the same
		// id.
		adapter.setHasStableIds(true);
		return adapter;
	}

	@Override
	public boolean isSwipeRefreshEnabled() {
		return true;
	}

	public static class UserViewHolder extends RecyclerView.ViewHolder {
		AvatarImageView avatar;
		TextView name;
		TextView status;

		UserViewHolder(ViewGroup parent) {
			// attachToRoot is false because the RecyclerView adds the row itself.
			super(LayoutInflater.from(parent.getContext()).inflate(2131558739, parent, false));
			avatar = itemView.findViewById(R.id.image);
			name = itemView.findViewById(R.id.user_name);
			status = itemView.findViewById(R.id.status);
		}
	}
}
