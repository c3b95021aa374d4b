/*
 * Shows one wall post, loaded by id through GetPostRequest, as the only item of a list drawn by
 * the wall adapter. A bottom app bar offers back, comments and repost, and a floating button
 * toggles the like. loadData sets postItem and fills the shared postItems list that the adapter
 * holds; the like, menu and icon handlers all read postItem, so they depend on a load having
 * succeeded. Like changes are applied to the post object on the main thread, then shown by
 * refreshing the adapter and the button icon.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiException;
import ru.quavorio.sovalite.core.api.ApiRequest;

public class PostViewFragment extends RecyclerListFragment implements BackInterceptor {
	private String postId;
	/**
	 * The loaded post; it is null until loadData succeeds.
	 */
	private WallFragment.PostItem postItem;
	/**
	 * The same list object the adapter receives in createAdapter, so loadData changes its contents
	 * in place instead of replacing it.
	 */
	private List<WallFragment.PostItem> postItems = new ArrayList<>();
	private WallFragment.WallAdapter adapter;
	private BottomAppBar bottomBar;
	private FloatingActionButton fab;

	public static PostViewFragment newPostFragment(String owner_id) {
		PostViewFragment fragment = new PostViewFragment();
		Bundle args = new Bundle();
		args.putString("post", owner_id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args == null) return;
		this.postId = args.getString("post");
	}

	@SuppressLint("InflateParams")
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater localInflater = LayoutInflater.from(getActivity());
		View view = localInflater.inflate(R.layout.fragment_post_view, null, false);
		((ViewGroup) view.findViewById(R.id.post_container)).addView(super.createContentView(inflater, container, savedInstanceState));
		bottomBar = view.findViewById(R.id.bottom_bar);
		fab = view.findViewById(R.id.action_button);
		// Turns on nested scrolling so the list reports its scrolling to the parent views that
		// take part in it.
		recyclerView.setNestedScrollingEnabled(true);
		return view;
	}

	private Drawable getTintedIcon(int resId) {
		Drawable drawable = AppCompatResources.getDrawable(getActivity(), resId);
		// SRC_IN paints the icon in the theme's primary text color while keeping its shape.
		drawable.setColorFilter(SVApp.resolveColor(R.attr.textColorPrimary), PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bottomBar.setNavigationIcon(getTintedIcon(R.drawable.ic_navigation_back_arrow));
		bottomBar.setNavigationOnClickListener(this::onNavigationClick);
		fab.setOnClickListener(this::onLikeClick);

		// The menu items have empty titles and are always shown as actions, so only their tinted
		// icons appear.
		MenuItem comments = bottomBar.getMenu().add(0, R.id.menu_comments, 0, "");
		comments.setIcon(getTintedIcon(R.drawable.ic_comment));
		comments.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem repost = bottomBar.getMenu().add(0, R.id.menu_repost, 0, "");
		repost.setIcon(getTintedIcon(R.drawable.ic_send));
		repost.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		bottomBar.setOnMenuItemClickListener(this::onMenuItemClick);
	}

	private void onNavigationClick(View view) {
		((MainActivity2) getActivity()).goBackNow();
	}

	private void onLikeClick(View view) {
		ApiRequest<Integer> request;
		AtomicBoolean like = new AtomicBoolean();
		// The current liked state picks the request, DeleteLike when liked and AddLike otherwise;
		// like holds the state to apply once the server answers.
		if (postItem.post.userLiked) {
			request = new DeleteLike(AddLike.LikeType.POST, postItem.post.ownerId, postItem.post.postId);
			like.set(false);
		} else {
			request = new AddLike(AddLike.LikeType.POST, postItem.post.ownerId, postItem.post.postId);
			like.set(true);
		}
		request.exec(new ApiCallback<Integer>() {
			@Override
			public void onSuccess(Integer result) {
				getMainHandler().post(() -> {
					postItem.post.userLiked = like.get();
					// The server's result becomes the new like count.
					postItem.post.likeCount = result;
					getAdapter().notifyDataSetChanged();
					// The icon update is posted again, so it runs after the adapter refresh in
					// this task.
					getMainHandler().post(PostViewFragment.this::updateFabIcon);
				});
			}

			@Override
			public void onFailed(Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	private boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_comments:
				showFragment(CommentsFragment.newInstance(postItem.post.ownerId, postItem.post.postId));
				return true;
			case R.id.menu_repost:
				// Repost opens the attachment menu sheet for a WallPost built from this post,
				// passing the item's isLast flag.
				AttachmentMenuSheet.show(getFragmentManager(),
						new WallPost(postItem.post),
						postItem.isLast);
				return true;
		}
		// Other menu items are left unhandled.
		return false;
	}

	private void updateFabIcon() {
		// Shows the filled heart when liked and the outline when not.
		if (postItem.post != null) fab.setImageResource(postItem.post.userLiked ? R.drawable.ic_favorite_bold : R.drawable.ic_favorite_outline_bold);
	}

	@SuppressLint("InflateParams")
	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The adapter is kept in a field so that loadData can hand it the profile and group lists
		// of each result.
		return adapter = WallFragment.createAdapter(recyclerView, postItems, null, null,
				((MainActivity2) Objects.requireNonNull(getActivity())).lifecycleHelper);
	}

	@Override
	public void showContent() {
		super.showContent();
		updateFabIcon();
	}

	@Override
	protected void loadData() {
		new GetPostRequest(postId).exec(new ApiCallback<GetPostRequest.PostLoadResult>() {
			@Override
			public void onSuccess(GetPostRequest.PostLoadResult result) {
				// A result without an item is treated as a failure, which leads through onFailed
				// to the error state.
				if (result.item == null) {
					onFailed(new ApiException(-1, null));
					return;
				}
				postItem = result.item;
				// Profiles and groups are set on the adapter before the item is added and the
				// content is shown.
				adapter.userProfiles = result.profiles;
				adapter.groupProfiles = result.groups;
				postItems.clear();
				postItems.add(postItem);
				postShowContent();
			}

			@Override
			public void onFailed(Exception ex) {
				ex.printStackTrace();
				postShowError();
			}
		});
	}

	@Override
	public boolean hidesDock() {
		return true;
	}

	@Override
	public int getTitleRes() {
		return R.string.menu_post;
	}

	@Override
	public boolean isSwipeRefreshEnabled() {
		return false;
	}
}
