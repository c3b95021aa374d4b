/*
 * Shows one wall post as a single-row list, with a bottom bar for going back, opening comments and
 * sharing, and a floating button that toggles the like. onCreate reads the post id from the
 * arguments. onLoad fetches the post with WallGetByIdExtended, stores the first result in postItem
 * and posts onLoaded, which sets the like icon. The adapter then binds everything from postItem
 * into the header view. postItem is the shared state read by the adapter, the listeners and
 * updateFab, and it stays null until a load succeeds.
 */
package ru.quavorio.sovalite.fragments.news;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.WallAttachment;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.likes.LikesAdd;
import ru.quavorio.sovalite.core.api.likes.LikesDelete;
import ru.quavorio.sovalite.core.api.wall.WallGetByIdExtended;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.menu.ShareBottomFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.PostUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class PostViewFragment extends RecyclerLoaderFragment implements HideableNavigationFragment {
    /**
     * Bundle key that newInstance writes the post id under and onCreate reads it back from.
     */
    private static final String ARG_POST_ID = "post";
    private String postId;
    /**
     * Assigned only in onLoad's success callback.
     */
    NewsFragment.NewsEntryItem postItem;

    private BottomAppBar bottomAppBar;
    private FloatingActionButton fabLike;
    /**
     * The adapter overwrites this field each time it creates a holder, and onBindViewHolder looks
     * up most child views through it, so it relies on the list having its one row.
     */
    View header;

    /**
     * The post string is stored unchanged and later passed as is to WallGetByIdExtended in onLoad.
     */
    public static PostViewFragment newInstance(String post){
        PostViewFragment fragment = new PostViewFragment();

        Bundle args = new Bundle();
        args.putString(ARG_POST_ID, post);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments postId stays null, and that null is what onLoad hands to the request.
        if(args == null)
            return;

        postId = args.getString(ARG_POST_ID);

    }

    @Override
    protected View createInnerView() {
        // The base recycler view is nested inside post_container. bottomAppBar and fabLike must be
        // found here because onViewCreated uses them right after.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.post_fragment, null, false);
        ((ViewGroup)v.findViewById(R.id.post_container)).addView(super.createInnerView());
        bottomAppBar = v.findViewById(R.id.post_bottombar);
        fabLike = v.findViewById(R.id.post_fab);
        recycler.setNestedScrollingEnabled(true);
        return v;
    }

    /**
     * SRC_IN keeps the icon's shape from its alpha and replaces its colour with the theme accent
     * colour.
     */
    private Drawable getColoredIcon(@DrawableRes int resId) {
        Drawable icon = ContextCompat.getDrawable(getActivity(), resId);
        icon.setColorFilter(SVApp.getThemeColor(R.attr.colorAccent), PorterDuff.Mode.SRC_IN);
        return icon;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so that fragment::updateFab inside the anonymous ApiCallback refers to the
        // fragment, since this there means the callback.
        PostViewFragment fragment = this;

        bottomAppBar.setNavigationIcon(getColoredIcon(R.drawable.chevron_left));
        bottomAppBar.setNavigationOnClickListener(view1 -> getActivity().onBackPressed());
        fabLike.setOnClickListener(view1 -> {
            // Taps before the post has loaded do nothing.
            if(postItem == null) return;
            ApiRequest<Integer> likesRequest;
            // Holds the liked state to apply once the server answers: false when removing a like,
            // true when adding one. Nothing changes locally before success, so a failed request
            // leaves the flag and icon as they were.
            AtomicBoolean ab = new AtomicBoolean();
            if(postItem.entry.liked) {
                likesRequest = new LikesDelete("post", postItem.entry.ownerId, postItem.entry.postId);
                ab.set(false);
            } else {
                likesRequest = new LikesAdd("post", postItem.entry.ownerId, postItem.entry.postId);
                ab.set(true);
            }
            likesRequest.exec(new ApiCallback<Integer>() {
                @Override
                public void onSuccess(Integer response) {
                    // The response is stored as the new likes count. The model and view updates
                    // are posted through getHandler() rather than made inside the callback.
                    getHandler().post(() -> {
                        postItem.entry.liked = ab.get();
                        postItem.entry.likes = response;
                        recycler.getAdapter().notifyDataSetChanged();
                        // Posted again rather than called directly, so the icon update runs as a
                        // later task after the list refresh.
                        getHandler().post(fragment::updateFab);
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        });
        // Both items are added in code with empty titles and always shown as tinted icons. The
        // click listener below matches them by their ids.
        MenuItem comments = bottomAppBar.getMenu().add(0, R.id.post_comments, 0, "");
        comments.setIcon(getColoredIcon(R.drawable.ic_comment_outline));
        comments.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem sharePost = bottomAppBar.getMenu().add(0, R.id.post_share, 0, "");
        sharePost.setIcon(getColoredIcon(R.drawable.ic_share_outline));
        sharePost.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        bottomAppBar.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                // Opens the comments screen for this post's owner and post ids through
                // ContainerActivity navigation.
                case R.id.post_comments:
                    ((ContainerActivity) getActivity()).navigate(PostCommentsFragment.createFragment(
                            postItem.entry.ownerId, postItem.entry.postId
                    ));
                    return true;
                case R.id.post_share:
                    // The post is wrapped as a WallAttachment, and canRepost is passed along to
                    // the share sheet.
                    ShareBottomFragment.start(getFragmentManager(), new WallAttachment(postItem.entry), postItem.canRepost);
                    return true;
            }
            return false;
        });
    }

    final void updateFab() {
        // Shows the accent-filled like icon when the post is liked and the outline icon otherwise.
        if(postItem.entry == null) return;
        fabLike.setImageResource(postItem.entry.liked ? R.drawable.ic_like_accent : R.drawable.ic_like_outline);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            // The attachment view pool is passed to every bindAttachments call, so attachment
            // views are shared across rebinds.
            private RecyclableAttachmentViewsPool mAttachmentViewsPool = new RecyclableAttachmentViewsPool();

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflated with a null parent, which is why InflateParams is suppressed.
                header = LayoutInflater.from(getActivity()).inflate(R.layout.post_view_fragment_head, null);
                ViewUtils.applySemiBold(header.findViewById(R.id.name));
                return new RecyclerView.ViewHolder(header) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                LinearLayout attaches = header.findViewById(R.id.attaches);
                PostUtils.bindAttachments(postItem.entry.attachments, attaches, true, mAttachmentViewsPool);
               ((TextView)header.findViewById(R.id.name)).setText(postItem.ownerName);
                ((SimpleDraweeView)header.findViewById(R.id.iv_avatar)).setImageURI(postItem.ownerPhoto);
                ((SimpleDraweeView)header.findViewById(R.id.iv_avatar)).setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("owner_id", postItem.entry.source);
                    ProfileFragment fragment = new ProfileFragment();
                    fragment.setArguments(bundle);
                    ((ContainerActivity)getActivity()).navigate(fragment);
                });
                ((TextView)header.findViewById(R.id.tv_views_and_time)).setText(SVApp.formatPostDate(postItem.entry.timestamp* 1000L, getContext()));
                TextView tv_content = header.findViewById(R.id.tv_content);
                CharSequence text = postItem.entry.getSpannedText(false);
                tv_content.setText(text);
                // The text is hidden only when it is empty and the attachments view is visible. An
                // empty post without visible attachments still shows the empty text view.
                tv_content.setVisibility(text.length() == 0 && attaches.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                TextView likes = (TextView)holder.itemView.findViewById(R.id.likes);
                TextView comments = (TextView)holder.itemView.findViewById(R.id.comments);
                TextView reposts = (TextView)holder.itemView.findViewById(R.id.shares);
                TextView views = (TextView)holder.itemView.findViewById(R.id.views);
                int textColor = ThemeEngine.getColor(R.attr.newsTextColor);
                // Index 0 of the relative compound drawables is the start drawable, which is
                // tinted with the news text colour.
                likes.getCompoundDrawablesRelative()[0].setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                reposts.getCompoundDrawablesRelative()[0].setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                comments.getCompoundDrawablesRelative()[0].setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                views.getCompoundDrawablesRelative()[0].setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                likes.setTextColor(textColor);
                // Zero likes, comments or reposts show as empty text, while views are always
                // shown, zero included.
                likes.setText(postItem.entry.likes == 0 ? "" : TextUtils.truncateNumber(postItem.entry.likes));
                comments.setText(postItem.entry.comments == 0 ? "" : TextUtils.truncateNumber(postItem.entry.comments));
                reposts.setText(postItem.entry.reposts == 0 ? "" : TextUtils.truncateNumber(postItem.entry.reposts));
                views.setText(TextUtils.truncateNumber(postItem.entry.views));

                LinearLayout likes_holder = header.findViewById(R.id.post_likes);
                likes_holder.setOnClickListener(v1 -> navigate(LikedFragment.createFragment("post", postItem.entry.ownerId, postItem.entry.postId)));
                // The liked-by row appears only when postItem.likes has entries. It then shows the
                // first user's avatar and the total like count formatted with post_liked.
                likes_holder.setVisibility(!postItem.likes.isEmpty() ? View.VISIBLE : View.GONE);
                if(!postItem.likes.isEmpty()) {
                    ((SimpleDraweeView)likes_holder.findViewById(R.id.likes_first_avatar)).setImageURI(postItem.likes.get(0).photo200);
                    ((TextView)likes_holder.findViewById(R.id.post_likes_text)).setText(getString(R.string.post_liked, postItem.entry.likes));
                }
            }

            @Override
            public int getItemCount() {
                // The whole post is always one row.
                return 1;
            }
        };
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // Runs after the base class's load handling so the like icon matches the loaded post.
        updateFab();
    }

    @Override
    protected void onLoad() {
        new WallGetByIdExtended(postId).exec(new ApiCallback<List<NewsFragment.NewsEntryItem>>() {
            @Override
            public void onSuccess(List<NewsFragment.NewsEntryItem> response) {
                // An empty list is treated as a failure: it goes through onFailed with a
                // VKAPIException of code -1, which logs it and posts onError.
                if(response.isEmpty()) {
                    onFailed(new VKAPIException(-1, null));
                    return;
                }
                // postItem is set before onLoaded is posted, so the adapter and updateFab see the
                // loaded post.
                postItem = response.get(0);
                getHandler().post(PostViewFragment.this::onLoaded);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(PostViewFragment.this::onError);
            }
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.post;
    }

    @Override
    public boolean isRefreshEnabled() {
        // Pull-to-refresh is turned off, so the post is fetched only by the base class's initial
        // load.
        return false;
    }

    @Override
    public boolean shouldHideNavigation() {
        // Asks for the app's navigation to be hidden while this screen shows, leaving the bottom
        // bar's back icon as the way out.
        return true;
    }
}
