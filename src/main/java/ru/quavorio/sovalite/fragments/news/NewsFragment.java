/*
 * Shows the signed-in account's news feed in a RecyclerView backed by an activity-scoped
 * NewsFeedViewModel. The fragment observes the view model's post list and load state, and repaints
 * the adapter or the loader UI when either changes. A scroll listener requests the next page near
 * the end of the list, and an account switch restarts the feed. The static PostsAdapter binds each
 * NewsEntryItem into a PostHolder card: photo and gif grid, other attachments, reposts bound
 * recursively into nested holders, counters and the post menu. Likes, deletes and favorites call
 * the API and post their UI changes back to the main thread.
 */
package ru.quavorio.sovalite.fragments.news;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apmem.tools.layouts.FlowLayout;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.GifAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.WallAttachment;
import ru.quavorio.sovalite.attachments.internal.RepostAttachment;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.fave.FaveAddPost;
import ru.quavorio.sovalite.core.api.fave.FaveRemovePost;
import ru.quavorio.sovalite.core.api.likes.LikesAdd;
import ru.quavorio.sovalite.core.api.likes.LikesDelete;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.core.api.wall.WallDelete;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountChangeListener;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.BetterLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.menu.ShareBottomFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.general.PostUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.BorderDrawable;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;
import ru.quavorio.sovalite.viewmodels.NewsFeedViewModel;

/**
 * Новости
 */
public class NewsFragment extends BetterLoaderFragment implements AccountChangeListener, SLRootFragment {

    /**
     * Pixel size of the blank square bitmap behind the avatar overlay circle, computed once when
     * the class loads.
     */
    private static final int overlayDp = SVApp.dp(52);
    /**
     * Number of items before the end of the list at which the next page is requested; with 40
     * items, a last visible index of 35 triggers a load.
     */
    private static final int LOAD_MORE_RANGE = 5;

    /**
     * Id of the account whose feed is shown. It is restored from the saved "account" key and
     * compared in onAccountChanged so a notification for the same account does nothing.
     */
    private int mAccountId;
    private RecyclerView recycler;

    /**
     * Taken from the activity's ViewModelProvider, so the list and state outlive this fragment's
     * views.
     */
    private NewsFeedViewModel mViewModel;

    /**
     * Reacts only when the account id changes. The recycler null check is needed because the
     * listener is registered in onCreate, before any view exists.
     */
    @Override
    public void onAccountChanged(Account oldAccount, Account newAccount) {
        if (newAccount.id != mAccountId) {
            mAccountId = newAccount.id;
            // Not onReloadRequest: reload is skipped while the old account's page still loads.
            mViewModel.restart();
            if (recycler != null)
                recycler.scrollToPosition(0);
        }
    }

    /**
     * Shared pool of attachment views reused across post holders. It is attached to the activity
     * in onCreate, detached in onDestroy, and refilled in onViewRecycled.
     */
    private RecyclableAttachmentViewsPool attachmentViewsPool
            = new RecyclableAttachmentViewsPool();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mAccountId = savedInstanceState.getInt("account");
        }
        // requireNonNull throws if the fragment is not attached to an activity yet.
        mViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(NewsFeedViewModel.class);
        // Paired with unregisterListener in onDestroy so the manager does not keep calling a
        // destroyed fragment.
        AccountsManager.registerListener(this);
        attachmentViewsPool.attachReceiver(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any change to the list redraws the whole adapter. This dereferences recycler, so
        // createInnerView must have run before news values arrive.
        mViewModel.getNews().observe(this, newsEntryItems -> {
            recycler.getAdapter().notifyDataSetChanged();
        });
        // Maps each view model state onto the base loader's loading, loaded or error display.
        mViewModel.getState().observe(this, newsFeedState -> {
            switch (newsFeedState) {
                case LOADING:
                    loading();
                    break;
                case LOADED:
                    loaded();
                    break;
                case ERROR:
                    error();
                    break;
            }
        });
        // On every toolbar layout pass the old padding decoration is removed before a new one is
        // added. This keeps the first post below the toolbar's current height and stops paddings
        // from stacking.
        getToolbar().addOnLayoutChangeListener((view1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mPaddingDecoration != null)
                recycler.removeItemDecoration(mPaddingDecoration);
            mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getToolbar().getHeight(), 0);
            recycler.addItemDecoration(mPaddingDecoration);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the shown account so the comparison in onAccountChanged still
        // holds after recreation.
        outState.putInt("account", mAccountId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountsManager.unregisterListener(this);
        // Mirrors attachReceiver in onCreate.
        attachmentViewsPool.detachReceiver(getActivity());
    }

    @Override
    public View createPendingView(ViewGroup parent) {
        // Builds the view through the application context with an empty bundle, so it can be
        // created before the fragment's own inflater is in use.
        return onCreateView(LayoutInflater.from(SVApp.instance), parent, new Bundle());
    }

    @Override
    public void scrollToTop() {
        recycler.smoothScrollToPosition(0);
    }

    @Override
    protected void onReloadRequest() {
        // Reloads through the view model, then jumps to the top. The null check covers a reload
        // requested before the recycler exists.
        mViewModel.reload();
        if (recycler != null)
            recycler.scrollToPosition(0);
    }

    /**
     * Static so other post lists can reuse the same adapter. The adapter keeps the given list
     * reference, and setHasStableIds lets RecyclerView match holders by getItemId across full
     * notifyDataSetChanged refreshes.
     */
    public static void attachRecyclerPostsAdapter(RecyclerView recycler, List<NewsEntryItem> postItems,
                                                  SparseArray<Owner> profiles, SparseArray<Owner> groups,
                                                  RecyclableAttachmentViewsPool attachmentViewsPool) {
        RecyclerView.Adapter<PostHolder> adapter = new PostsAdapter(recycler,
                postItems, profiles, groups, attachmentViewsPool);
        adapter.setHasStableIds(true);
        recycler.setAdapter(adapter);

    }
    /**
     * Current top padding decoration, kept so the toolbar layout listener can remove it before
     * adding a replacement.
     */
    private RecyclerTopBottomPaddingDecoration mPaddingDecoration;
    @Override
    protected View createInnerView() {
        recycler = new RecyclerView(getActivity());
        recycler.setId(R.id.loader_recycler);
        // Must stay a LinearLayoutManager subclass because onScrolled casts the layout manager to
        // one.
        recycler.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        // The news value may still be null here; getItemCount treats a null list as zero items.
        attachRecyclerPostsAdapter(recycler, mViewModel.getNews().getValue(), mViewModel.getProfiles(),
                mViewModel.getGroups(), attachmentViewsPool);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager m = (LinearLayoutManager) recycler.getLayoutManager();
                // isLoading stops duplicate page requests while one is running, and canLoadMore
                // stops requests once the view model reports no further pages. For example, with
                // 20 items a last visible index of 15 or more triggers load.
                if (!isLoading() && m.findLastVisibleItemPosition() >= mViewModel.getNewsCount() - LOAD_MORE_RANGE) {
                    if (mViewModel.canLoadMore())
                        mViewModel.load();
                }
            }
        });
        // A toolbar tap scrolls to the top, but is ignored while the feed is empty.
        getToolbar().setOnClickListener(view -> {
            if (mViewModel.getNewsCount() == 0)
                return;
            recycler.smoothScrollToPosition(0);
        });
        ViewUtils.attachShadow(recycler, shadow);
        return recycler;
    }

    @Override
    public int getTitleResId() {
        return R.string.news;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Класс News Item с данными для <code>NewsEntry</code>
     */

    public static class NewsEntryItem {
        /**
         * Feed row model. The adapter reads and mutates entry in place, so like, favorite and
         * expand state persist while the item stays in the list.
         */
        public NewsEntry entry;
        public String ownerName;
        public String ownerPhoto;
        /**
         * Toggled by the expand button; when false, updateView asks the entry for truncated text.
         */
        public boolean expanded = false;
        /**
         * Passed to the share sheet as the repost permission.
         */
        public boolean canRepost = true;
        /**
         * Passed with ownerName to DataSync.formatVerified to build the header title.
         */
        public boolean verified = false;
        public List<UserProfile> likes = new ArrayList<>();
    }

    /**
     * Посты.
     */

    public static class PostHolder extends RecyclerView.ViewHolder {

        /**
         * Container for the photo and gif grid; its views come from the attachment pool and are
         * returned in onViewRecycled.
         */
        FlowLayout imageAttaches;
        TextView title;
        TextView content;
        SimpleDraweeView avatar;
        ImageView overlay;
        Button btnExpand;
        TextView time;
        LinearLayout attaches;
        ImageView more;
        TextView likes;
        TextView comments;
        TextView shares;
        TextView views;
        RelativeLayout postHeader;
        /**
         * Item most recently bound to this holder. Like callbacks compare against it so a result
         * that arrives after the holder was rebound does not repaint another post.
         */
        NewsEntryItem boundItem;

        public PostHolder(ViewGroup parent) {
            this(parent, false);
        }

        /**
         * With hideLikes the whole likes panel is GONE, so the counters and their click targets
         * are not shown.
         */
        public PostHolder(ViewGroup parent, boolean hideLikes) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.post_card, parent, false));
            imageAttaches = (FlowLayout) itemView.findViewById(R.id.image_attaches);
            title = (TextView) itemView.findViewById(R.id.name);
            content = (TextView) itemView.findViewById(R.id.tv_content);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            overlay = (ImageView) itemView.findViewById(R.id.iv_avatar_overlay);
            btnExpand = (Button) itemView.findViewById(R.id.btn_expand);
            time = (TextView) itemView.findViewById(R.id.tv_views_and_time);
            attaches = (LinearLayout) itemView.findViewById(R.id.attaches);
            more = (ImageView) itemView.findViewById(R.id.iv_post_more);
            likes = (TextView) itemView.findViewById(R.id.likes);
            comments = (TextView) itemView.findViewById(R.id.comments);
            shares = (TextView) itemView.findViewById(R.id.shares);
            views = (TextView) itemView.findViewById(R.id.views);

            postHeader = (RelativeLayout) itemView.findViewById(R.id.post_v2_header);
            // Draws a circle in the card background color over a blank overlayDp bitmap; this
            // image sits above the avatar.
            overlay.setImageDrawable(DrawableUtils.getCircleDrawable(
                    Bitmap.createBitmap(overlayDp, overlayDp, Bitmap.Config.ARGB_8888),
                    ThemeEngine.getColor(R.attr.bg_card)));
            LinearLayoutManager likesManager = new FastScrollLinearLayoutManager(parent.getContext());
            likesManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            LinearLayout likesPanel = (LinearLayout) itemView.findViewById(R.id.likes_panel);
            // With right-side likes enabled, the panel's children are re-added in reverse order
            // and aligned to the end, so children A, B, C end up as C, B, A.
            if (Prefs.isRightLikesEnabled()) {
                List<View> viewList = new ArrayList<>();
                for (int i = 0; i < likesPanel.getChildCount(); i++) {
                    viewList.add(likesPanel.getChildAt(i));
                }
                likesPanel.removeAllViews();
                for (int i = viewList.size() - 1; i >= 0; i--) {
                    likesPanel.addView(viewList.get(i));
                }
                likesPanel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
            if (hideLikes) {
                likesPanel.setVisibility(View.GONE);
            }
            // Required so links in the post text respond to taps rather than being plain styled
            // text.
            content.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Adapter over a shared list of NewsEntryItem. It also looks up repost authors in profiles and
     * groups, and takes attachment views from the shared pool.
     */
    public static class PostsAdapter extends RecyclerView.Adapter<PostHolder> {

        List<NewsEntryItem> entries;
        /**
         * Profiles are looked up by the repost's source id, groups by the negated source id.
         */
        SparseArray<Owner> profiles;
        SparseArray<Owner> groups;
        RecyclerView recycler;
        private RecyclableAttachmentViewsPool mAttachmentViewsPool;

        public PostsAdapter(RecyclerView recycler, List<NewsEntryItem> entries, SparseArray<Owner> profiles,
                            SparseArray<Owner> groups, RecyclableAttachmentViewsPool pool) {
            this.entries = entries;
            this.profiles = profiles;
            this.groups = groups;
            this.recycler = recycler;
            mAttachmentViewsPool = pool;
        }

        @NonNull
        @Override
        public PostHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PostHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull PostHolder holder, int position) {
            bindPostHolder(holder, entries.get(position));
        }

        /**
         * Binds a post, then calls updateView for the parts that change after a like or expand. It
         * calls itself for each repost attachment to fill the nested repost holder.
         */
        public void bindPostHolder(PostHolder holder, NewsEntryItem item) { // TODO: убрать дублируемый код

            Button btnExpand = holder.btnExpand;
            // Set first so any earlier async callback for this holder sees the new item and skips
            // its repaint.
            holder.boundItem = item;

            holder.title.setText(DataSync.formatVerified(item.ownerName, item.verified, item.entry.source));
            holder.avatar.setImageURI(item.ownerPhoto);

            // Tapping the header opens the profile of the post's source id.
            holder.postHeader.setOnClickListener((view) -> {
                ProfileFragment profile = new ProfileFragment();
                Bundle data = new Bundle();
                data.putInt("owner_id", item.entry.source);
                profile.setArguments(data);
                ((ContainerActivity) recycler.getContext()).navigate(profile);
            });

            // The grid is used only when the first attachment is a photo or gif. When it is, every
            // photo and gif in the list goes into the grid, even if other kinds sit between them.
            boolean isGifs = item.entry.attachments.size() != 0 && (item.entry.attachments.get(0) instanceof PhotoAttachment || item.entry.attachments.get(0) instanceof GifAttachment);

            holder.imageAttaches.setVisibility(isGifs ? View.VISIBLE : View.GONE);

            if (isGifs) {
                List<Photo> sl = new ArrayList<>();
                for (Attachment a : item.entry.attachments) {
                    if (a instanceof PhotoAttachment) {
                        sl.add(((PhotoAttachment) a).photo);
                    } else if (a instanceof GifAttachment) {
                        sl.add(new Photo((GifAttachment) a));
                    }
                }
                holder.imageAttaches.removeAllViews();
                // TODO: combine into single method? (в некоторых методах RepostAttachment вызывается createHolder, использовать его)
                int itemsCount = sl.size();
                while (itemsCount % 3 != 0) itemsCount++;

                // The item count is rounded up to a multiple of three before this division. Four
                // images give 6, colCount 2 and t = 400, so heights are capped at dp(400). Seven
                // images give 9, colCount 3 and t = 120, which Math.max raises to 240.
                int colCount = itemsCount / 3;
                int t = 680 - (colCount - 1) * 280;
                int parentWidth = PostUtils.getPostsRecyclerWidth();

                for (int i = 0; i < sl.size(); i++) {
                    Photo p = sl.get(i);
                    SimpleDraweeView imageView = mAttachmentViewsPool.createRecyclablePhoto(holder.itemView.getContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    DrawableUtils.applyLoader(imageView.getHierarchy());
                    // Picks the variant closest to the recycler width and scales its height to
                    // that width. A 800x600 variant on a 1080 wide list gives 810, then the cap
                    // above applies.
                    Photo.PhotoVariant photoVariant = p.getVariantByNearWidth(parentWidth);
                    int imageHeight = (int) ((float) parentWidth * photoVariant.height / photoVariant.width);
                    FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                            Math.min(SVApp.dp(Math.max(t, 240)), imageHeight));
                    // Starts a new row at every third image, giving rows of up to three with
                    // half-dp gaps between images.
                    layoutParams.setNewLine(i % 3 == 0);
                    layoutParams.topMargin = i == 0 ? 0 : SVApp.dp(0.5f);
                    layoutParams.leftMargin = i % 3 == 0 ? 0 : SVApp.dp(0.5f);
                    layoutParams.rightMargin = (i == sl.size() - 1 || i % 2 == 0) ? 0 : SVApp.dp(0.5f);
                    imageView.setLayoutParams(layoutParams);
                    // Autoplay makes gif variants animate as soon as they load.
                    imageView.setController(Fresco.newDraweeControllerBuilder().setUri(photoVariant.url).setAutoPlayAnimations(true).build());
                    // Copied into a final local so the click lambda opens the viewer on this image
                    // within the full sl list.
                    final int imageIndex = i;
                    holder.imageAttaches.addView(imageView);
                    imageView.setOnClickListener((v) -> ViewUtils.showImageViewer(recycler.getContext(), sl, imageIndex));
                }
            }

            // The attachment margins are reset on every bind because the repost branch below
            // changes them and holders are reused.
            PostUtils.bindAttachments(item.entry.attachments, holder.attaches, mAttachmentViewsPool);
            ViewGroup.MarginLayoutParams marginParamsAttaches = (ViewGroup.MarginLayoutParams) holder.attaches.getLayoutParams();
            marginParamsAttaches.topMargin = SVApp.dp(16);
            marginParamsAttaches.setMarginEnd(SVApp.dp(8));

            // The author may be null when the source id is found in neither profiles nor groups.
            for (Attachment a : item.entry.attachments) {
                if (a instanceof RepostAttachment) {
                    RepostAttachment r = (RepostAttachment) a;
                    Owner author = profiles.get(r.entry.source);
                    if (author == null) {
                        author = groups.get(-r.entry.source);
                    }
                    // A repost with no text of its own gets tighter margins so the embedded card
                    // sits right under the header.
                    if (item.entry.getText().isEmpty()) {
                        marginParamsAttaches.topMargin = SVApp.dp(4);
                        marginParamsAttaches.setMarginStart(0);
                        marginParamsAttaches.setMarginEnd(-SVApp.dp(10.0f));
                    }

                    // The repost holder's root must be a MaterialCardView for this cast. It is
                    // flattened and framed by a left border in the contrast color instead.
                    MaterialCardView itemView = (MaterialCardView) r.createHolder(holder.attaches, author).itemView;
                    itemView.setCardElevation(0);
                    itemView.setRadius(0);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
                    params.setMarginStart(SVApp.dp(6));
                    params.setMarginEnd(SVApp.dp(12));
                    params.topMargin = SVApp.dp(4);
                    params.bottomMargin = SVApp.dp(4);
                    holder.attaches.addView(itemView);
                    holder.attaches.setVisibility(View.VISIBLE);
                    BorderDrawable drawable = new BorderDrawable();
                    drawable.setLeftBorder(SVApp.dp(2.0f), SVApp.getThemeColor(R.attr.contrastColor));
                    holder.attaches.setBackground(drawable);
                    bindPostHolder(r.holder, r.entryItem);
                }
            }

            // Content margins are reset on every bind so a reused holder does not keep values from
            // another post.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            layoutParams.topMargin = SVApp.dp(8);
            layoutParams.leftMargin = SVApp.dp(16);
            layoutParams.rightMargin = SVApp.dp(16);

            TextView likes = holder.likes;
            TextView comments = holder.comments;
            TextView shares = holder.shares;
            TextView views = holder.views;

            // Sends delete or add depending on the current liked flag, and l remembers the target
            // state. On success the returned count and flag are written on the main thread, and
            // the view is repainted only if the holder still shows this item. On failure the error
            // is only logged and nothing changes.
            likes.setOnClickListener((v) -> {
                AtomicBoolean l = new AtomicBoolean();
                ApiRequest<Integer> api;
                if (item.entry.liked) {
                    api = new LikesDelete("post", item.entry.ownerId, item.entry.postId);
                    l.set(false);
                } else {
                    api = new LikesAdd("post", item.entry.ownerId, item.entry.postId);
                    l.set(true);
                }
                api.exec(new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            item.entry.liked = l.get();
                            item.entry.likes = result;
                            if (holder.boundItem == item)
                                updateView(entries, recycler, holder, item, false);
                        });
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
            });

            // Opens the post screen keyed by owner and post id joined with an underscore, for
            // example -5_12.
            holder.itemView.setOnClickListener((v) -> ((ContainerActivity) recycler.getContext()).navigate(PostViewFragment.newInstance(item.entry.ownerId + "_" + item.entry.postId)));

            shares.setOnClickListener(v -> ShareBottomFragment.start(((ContainerActivity) recycler.getContext()).getSupportFragmentManager(), new WallAttachment(item.entry), item.canRepost));

            comments.setOnClickListener(v -> ((ContainerActivity) recycler.getContext()).navigate(PostCommentsFragment.createFragment(item.entry.ownerId, item.entry.postId)));

            // Zero comment and share counts show as empty text. A zero view count hides the view
            // with INVISIBLE, which keeps its space in the row.
            comments.setText(item.entry.comments == 0 ? "" : TextUtils.truncateNumber(item.entry.comments));
            shares.setText(item.entry.reposts == 0 ? "" : TextUtils.truncateNumber(item.entry.reposts));
            views.setText(TextUtils.truncateNumber(item.entry.views));
            views.setVisibility(item.entry.views == 0 ? View.INVISIBLE : View.VISIBLE);

            // The expand button appears only when TextUtils.shouldTruncate reports the text as
            // long enough to cut.
            btnExpand.setVisibility(!TextUtils.shouldTruncate(item.entry.getText()) ? View.GONE : View.VISIBLE);
            updateView(entries, recycler, holder, item, true);
        }


        /**
         * Repaints the like state, the post menu, the text with its expand state, and the time
         * line. Bind, a like result and an expand tap all call it, and each call replaces the menu
         * and expand click listeners.
         */
        final void updateView(List<NewsEntryItem> entries, RecyclerView recycler, PostHolder holder, NewsEntryItem rootItem, boolean setupButtons) {
            int color = ThemeEngine.getColor(R.attr.newsTextColor); // default color
            TextView likes = holder.likes;
            TextView comments = holder.comments;
            TextView shares = holder.shares;
            TextView views = holder.views;
            Handler handler = new Handler(Looper.getMainLooper());
            holder.more.setOnClickListener(v -> { // TODO: заменить на наш "попап"
                MenuBottomSheet s = new MenuBottomSheet(holder.itemView.getContext(), R.menu.post_menu);

                // Only one of favorite or unfavorite stays in the menu, chosen by the current
                // flag, and delete stays only when the entry allows it.
                s.getMenu().removeItem(rootItem.entry.isFavorite ? R.id.favorite : R.id.unfavorite);
                if (!rootItem.entry.canDelete) s.getMenu().removeItem(R.id.delete);
                s.setMenuListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            // On success the item is removed from the list and the whole adapter
                            // is refreshed on the main thread; a failure is only logged.
                            new WallDelete(rootItem.entry.ownerId, rootItem.entry.postId).exec(new ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    handler.post(() -> {
                                        Toast.makeText(SVApp.instance, R.string.delete_successfull, Toast.LENGTH_SHORT).show();
                                        entries.remove(rootItem);
                                        recycler.getAdapter().notifyDataSetChanged();
                                    });
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            return true;
                        case R.id.copy_link:
                            // Copies a wall link built from the owner and post ids.
                            TextUtils.copyTextToClipboard("https://vk.com/wall" + rootItem.entry.ownerId + "_" + rootItem.entry.postId);
                            return true;
                        case R.id.copy_text:
                            ((ClipboardManager) SVApp.instance.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("sova_name", rootItem.entry.getText()));
                            Toast.makeText(SVApp.instance, R.string.copy_success, Toast.LENGTH_SHORT).show();
                            return true;
                        case R.id.favorite:
                            new FaveAddPost(rootItem.entry.ownerId, rootItem.entry.postId).exec(new ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // The flag is set on the callback thread, and the toast is
                                    // posted to the main thread. The next time the menu opens, it
                                    // shows unfavorite.
                                    rootItem.entry.isFavorite = true;
                                    handler.post(() -> Toast.makeText(SVApp.instance, R.string.marked_as_favorite, Toast.LENGTH_SHORT).show());
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            return true;
                        case R.id.unfavorite:
                            new FaveRemovePost(rootItem.entry.ownerId, rootItem.entry.postId).exec(new ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    rootItem.entry.isFavorite = false;
                                    handler.post(() -> Toast.makeText(SVApp.instance, R.string.marked_as_not_favorite, Toast.LENGTH_SHORT).show());
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            return true;
                    }
                    return false;
                });
                s.show(((FragmentActivity) holder.itemView.getContext()).getSupportFragmentManager(), s.getTag());
            });

            // setCompoundDrawablesRelative uses the drawable's existing bounds, so they are set to
            // 24dp first.
            Drawable likesDrawable = recycler.getContext().getDrawable(rootItem.entry.liked ? R.drawable.ic_like_accent : R.drawable.ic_like_outline);
            int iconSize = SVApp.dp(24);
            likesDrawable.setBounds(0, 0, iconSize, iconSize);
            likes.setCompoundDrawablesRelative(likesDrawable, null, null, null);
            // Index 0 is the start drawable from the layout. SRC_IN tints it fully with the text
            // color.
            shares.getCompoundDrawablesRelative()[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);  // TODO: свойство для изменения цвета?
            comments.getCompoundDrawablesRelative()[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            views.getCompoundDrawablesRelative()[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            likes.getCompoundDrawablesRelative()[0].setColorFilter(rootItem.entry.liked ? SVApp.getThemeColor(R.attr.contrastColor) : color, PorterDuff.Mode.SRC_IN);
            likes.setTextColor(rootItem.entry.liked ? SVApp.getThemeColor(R.attr.contrastColor) : color);
            likes.setText(rootItem.entry.likes == 0 ? "" : TextUtils.truncateNumber(rootItem.entry.likes));
            likes.setSelected(rootItem.entry.liked);

            Button btnExpand = holder.btnExpand;
            TextView time = holder.time;
            TextView content = holder.content;

            btnExpand.setText(rootItem.expanded ? R.string.collapse : R.string.expand);
            // getSpannedText receives true while collapsed, so long text is cut until the user
            // expands it.
            content.setText(rootItem.entry.getSpannedText(!rootItem.expanded));
            content.setVisibility(rootItem.entry.getText().isEmpty() ? View.GONE : View.VISIBLE);

            // Runs after setText so web URLs in the final text get link spans.
            Linkify.addLinks(content, Linkify.WEB_URLS);

            // Flips the expand state and repaints only this holder, without notifying the adapter.
            holder.btnExpand.setOnClickListener(v -> {
                rootItem.expanded = !rootItem.expanded;
                updateView(PostsAdapter.this.entries, recycler, holder, rootItem, false);
            });
            // For pinned posts a one-character placeholder is prepended, and the ImageSpan below
            // replaces it with the pin icon. The icon is sized to the text size plus 6 pixels.
            Spannable dateSpannable = new SpannableString(String.format(
                    (rootItem.entry.isPinned ? "p" : "") + "%s",
                    TimeUtils.getDateFormattedRelative(SVApp.instance, rootItem.entry.timestamp)));
            int pinSize = Math.round(time.getTextSize() + 6);
            if (rootItem.entry.isPinned) {
                Drawable icon = recycler.getContext().getDrawable(R.drawable.pin);
                icon.setColorFilter(time.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                icon.setBounds(0, 0, pinSize, pinSize);
                dateSpannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            time.setText(dateSpannable);
        }

        @Override
        public int getItemCount() {
            // A null list, as passed before the first load, counts as empty.
            return entries == null ? 0 : entries.size();
        }

        /**
         * Example: owner -2 and post 7 give -8589934592 + 7 = -8589934585.
         */
        @Override
        public long getItemId(int position) {
            // owner id in the high 32 bits, post id in the low bits
            return ((long) entries.get(position).entry.ownerId << 32)
                    + entries.get(position).entry.postId;
        }

        @Override
        public void onViewRecycled(@NonNull PostHolder holder) {
            super.onViewRecycled(holder);
            mAttachmentViewsPool.recycleAll(holder.attaches);
            mAttachmentViewsPool.recycleAll(holder.imageAttaches);
        }
    }

}
