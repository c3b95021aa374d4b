/*
 * Shows a news feed in a RecyclerView, driven by NewsFeedViewModel. The fragment observes the
 * model's news, stories and load state, reloads when the account or feed list changes, and asks
 * the model for the next page as scrolling nears the end. PostsAdapter puts optional leading rows
 * before the post entries: a stories strip or a single story card, an app-buttons row, and a
 * create-post row. Its position methods work out those row offsets to reach an index into the
 * entries list. Post rows are bound by bindPostHolder, which recurses into reposts, and are
 * redrawn in place by updateView after likes, expand toggles and menu actions. The story holders
 * answer StoryViewDialog through its callback interface.
 */
package ru.quavorio.sovalite.fragments.news.categories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.util.TypedValue;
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.GifAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.Video;
import ru.quavorio.sovalite.attachments.WallAttachment;
import ru.quavorio.sovalite.attachments.internal.RepostAttachment;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.fave.FaveAddPost;
import ru.quavorio.sovalite.core.api.fave.FaveRemovePost;
import ru.quavorio.sovalite.core.api.likes.LikesAdd;
import ru.quavorio.sovalite.core.api.likes.LikesDelete;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.NewsfeedGetLists;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.core.api.stories.StoryBlock;
import ru.quavorio.sovalite.core.api.wall.WallDelete;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountChangeListener;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.BetterLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.menu.ShareBottomFragment;
import ru.quavorio.sovalite.fragments.news.postview.LikedFragment;
import ru.quavorio.sovalite.fragments.news.postview.PostCommentsFragment;
import ru.quavorio.sovalite.fragments.news.postview.PostCreateFragment;
import ru.quavorio.sovalite.fragments.news.postview.PostViewFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.ProfileButtonsDividerItemDecoration;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.span.SLLinkMovementMethod;
import ru.quavorio.sovalite.stories.StoryViewDialog;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.general.PostUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.general.ZhukovLayout;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.BorderDrawable;
import ru.quavorio.sovalite.view.FlowLayout;
import ru.quavorio.sovalite.view.PassTextView;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;
import ru.quavorio.sovalite.viewmodels.news.NewsFeedViewModel;

public class NewsFragment extends BetterLoaderFragment implements AccountChangeListener, SLRootFragment {
    /**
     * Entries within this distance of the loaded end trigger the next page. For example, with 40
     * entries loaded, loading starts once the last visible position reaches 35.
     */
    private static final int LOAD_MORE_RANGE = 5;
    /**
     * Pixel size, from SVApp.dp, of the square bitmap that PostHolder turns into the circular
     * avatar overlay. It is computed once, when the class loads.
     */
    private static final int overlayDp = SVApp.dp(52);
    private RecyclerView recycler;
    private NewsFeedViewModel mViewModel;
    /**
     * Id of the account the feed was loaded for. It is saved and restored across recreation so
     * that onAccountChanged can tell a real switch from a repeat.
     */
    private int mAccountId;
    /**
     * The current top-padding decoration. It is kept so the previous one can be removed before a
     * new one is added on each toolbar layout; otherwise the paddings would stack.
     */
    private RecyclerTopBottomPaddingDecoration mPaddingDecoration;
    /**
     * Pool of attachment views shared with the adapter. It is attached to the activity in onCreate
     * and detached in onDestroy, and post rows give their attachment views back to it when
     * recycled.
     */
    private RecyclableAttachmentViewsPool attachmentViewsPool = new RecyclableAttachmentViewsPool();
    /**
     * Feed list chosen through setFeedList. While it is null, getTitle falls back to the default
     * list stored in Prefs.
     */
    private NewsfeedGetLists.FeedList feedList;

    /**
     * Stores the list, hands it to the view model and reloads. It needs mViewModel, so it must not
     * run before onCreate has obtained the model.
     */
    public void setFeedList(NewsfeedGetLists.FeedList feedList) {
        this.feedList = feedList;
        mViewModel.setFeedList(feedList);
        onReloadRequest();
    }

    @Override
    public void onAccountChanged(Account old, Account current) {
        // Only a switch to a different account id reloads. A callback for the same account keeps
        // the feed that is already loaded.
        if (current.id != mAccountId) {
            mAccountId = current.id;
            onReloadRequest();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mAccountId = savedInstanceState.getInt("account");
        }
        // The view model is scoped to the activity, not the fragment, so the loaded feed outlives
        // this fragment's view. Any other fragment of the activity that asks for NewsFeedViewModel
        // gets the same instance.
        mViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(NewsFeedViewModel.class);
        NewsfeedGetLists.FeedList savedList = Prefs.getDefaultNewsList();
        // A saved list with id 0 is not applied. Any other id is applied through setFeedList,
        // which also triggers a reload before the view exists.
        if (savedList.id != 0) {
            setFeedList(savedList);
        }
        // Registration is undone in onDestroy. Between the two calls, account switches reach
        // onAccountChanged.
        AccountsManager.registerListener(this);
        attachmentViewsPool.attachReceiver(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter was given the list held by this LiveData when the view was built, so the
        // observer only asks it to redraw everything.
        mViewModel.getNews().observe(this, newsEntryItems -> recycler.getAdapter().notifyDataSetChanged());
        // Story blocks are passed on together with the profiles they reference. attachStories
        // drops them when news stories are turned off in Prefs.
        mViewModel.getStories().observe(this, storyBlocks -> ((PostsAdapter) recycler.getAdapter())
                .attachStories(storyBlocks, mViewModel.getStoryProfiles()));
        // Maps each load state of the model onto the loader fragment's loading, loaded and error
        // displays. Any other value is ignored.
        mViewModel.getState().observe(this, state -> {
            switch (state) {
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
        // Runs on every toolbar layout. It replaces the padding decoration so the list's top inset
        // always equals the current toolbar height, and the first row starts below the toolbar.
        getToolbar().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mPaddingDecoration != null)
                recycler.removeItemDecoration(mPaddingDecoration);
            mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getToolbar().getHeight(), 0, 1, 1);
            recycler.addItemDecoration(mPaddingDecoration);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so that an account switch made while the fragment was gone is still
        // detected.
        outState.putInt("account", mAccountId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountsManager.unregisterListener(this);
        // Pairs with attachReceiver in onCreate, so the pool is bound to the activity only for
        // this fragment's lifetime.
        attachmentViewsPool.detachReceiver(getActivity());
    }

    @Override
    public boolean scrollToTop() {
        // Scrolls only when the adapter has items and position 0 is not already the first visible
        // one. It returns true only when a scroll was started.
        if (((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() != 0 && recycler.getAdapter().getItemCount() != 0) {
            recycler.smoothScrollToPosition(0);
            return true;
        }
        return false;
    }

    @Override
    protected void onReloadRequest() {
        // The reload itself goes through the view model. The jump to the top is skipped while the
        // view is not yet built, which is the case when setFeedList runs from onCreate.
        mViewModel.reload();
        if (recycler != null)
            recycler.scrollToPosition(0);
    }

    /**
     * Stable ids are turned on so that the values from PostsAdapter.getItemId let RecyclerView
     * match rows across notifyDataSetChanged calls.
     */
    public static PostsAdapter createPostsAdapter(RecyclerView recycler, List<NewsEntryItem> entries,
                                                  SparseArray<Owner> profiles, SparseArray<Owner> groups, RecyclableAttachmentViewsPool pool) {
        PostsAdapter adapter = new PostsAdapter(recycler, entries, profiles, groups, pool);
        adapter.setHasStableIds(true);
        return adapter;
    }

    /**
     * Builds the adapter and installs it on the recycler. The adapter is returned so callers can
     * chain setup such as setHasCreateHeader or postView.
     */
    public static PostsAdapter attachRecyclerPostsAdapter(RecyclerView recycler, List<NewsEntryItem> entries,
                                                          SparseArray<Owner> profiles, SparseArray<Owner> groups, RecyclableAttachmentViewsPool pool) {
        PostsAdapter adapter = createPostsAdapter(recycler, entries, profiles, groups, pool);
        recycler.setAdapter(adapter);
        return adapter;
    }

    @Override
    protected View createInnerView() {
        recycler = new RecyclerView(getActivity());
        recycler.setId(R.id.loader_recycler);
        LinearLayoutManager llm = new FastScrollLinearLayoutManager(getActivity());
        recycler.setLayoutManager(llm);
        // The create-post row is turned on here, so in this feed the first entry sits one position
        // after whichever stories and button rows are present.
        attachRecyclerPostsAdapter(recycler, mViewModel.getNews().getValue(),
                mViewModel.getProfiles(), mViewModel.getGroups(), attachmentViewsPool).setHasCreateHeader(true);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Asks for the next page only when no load is running, the last visible position
                // is within LOAD_MORE_RANGE of the news count, and the model can load more. The
                // isLoading check keeps a burst of scroll events from starting parallel loads.
                if (!isLoading() && llm.findLastVisibleItemPosition() >= mViewModel.getNewsCount() - LOAD_MORE_RANGE &&
                        mViewModel.canLoadMore())
                    mViewModel.load();
            }
        });
        // Tapping the toolbar scrolls back to the top, but only when the feed has entries.
        getToolbar().setOnClickListener(v -> {
            if (mViewModel.getNewsCount() != 0)
                recycler.smoothScrollToPosition(0);
        });
        ViewUtils.attachShadow(recycler, toolbarStroke);
        return recycler;
    }

    @Override
    public CharSequence getTitle() {
        // Uses the chosen list when there is one, otherwise the stored default, so the title is
        // available before setFeedList has run.
        NewsfeedGetLists.FeedList feedList = this.feedList != null ? this.feedList : Prefs.getDefaultNewsList();
        return feedList.title;
    }

    @Override
    protected boolean hideWhenLoading() {
        // Returning false keeps the list visible during loads instead of hiding it behind the
        // loading display.
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Adapter for feeds and single posts. Position 0 holds the stories strip or the single story
     * card when either is present. The app-buttons row comes next when there are buttons, then the
     * create row when enabled, then the entries. For example, with all three leading rows present,
     * position 3 maps to entries[0].
     */
    public static class PostsAdapter extends RecyclerView.Adapter {
        /**
         * Whether the create-post row is shown. It is changed through setHasCreateHeader, which
         * also notifies the insert or removal at the right position.
         */
        private boolean hasCreateHeader;
        /**
         * View types for the leading rows. Post rows use the base adapter's default type, which
         * onCreateViewHolder maps to PostHolder.
         */
        private static final int HEADER = 1;
        private static final int BUTTONS = 2;
        private static final int STORIES = 3;
        private static final int SIMPLE_STORY = 4;

        private List<UserProfile.AppButton> appButtons = new ArrayList<>();
        /**
         * Empty lists mean no stories row. attachStories replaces both this list and storyProfiles
         * together.
         */
        private List<StoryBlock> stories = new ArrayList<>();
        private SparseArray<UserProfile> storyProfiles = new SparseArray<>();
        /**
         * A single story block shown as its own card in place of the stories strip. It is set
         * through attachStoryBlock.
         */
        private StoryBlock storyBlock;
        /**
         * Profile whose avatar the create row shows and whose id is passed to the create-post
         * screen. When it is null, the current account's avatar is used and 0 is passed. It is
         * also handed to the buttons row.
         */
        public UserProfile groupProfile;
        /**
         * Set by postView(). In that mode rows do not open the post screen on click, text is never
         * shortened, the expand button stays hidden and the post gets a large bottom margin.
         */
        public boolean postView = false;
        /**
         * Owner lookups. profiles is keyed by the positive user id and groups by the negated group
         * id, matching how the code reads them in onBindViewHolder and bindPostHolder.
         */
        public SparseArray<Owner> profiles;
        public SparseArray<Owner> groups;
        List<NewsEntryItem> entries;
        RecyclerView recycler;
        private RecyclableAttachmentViewsPool mAttachmentViewsPool;

        PostsAdapter(RecyclerView recycler, List<NewsEntryItem> entries, SparseArray<Owner> profiles,
                     SparseArray<Owner> groups, RecyclableAttachmentViewsPool receiver) {
            this.entries = entries;
            this.profiles = profiles;
            this.groups = groups;
            this.recycler = recycler;
            mAttachmentViewsPool = receiver;
        }

        /**
         * Builder-style switch into single-post mode. It returns this so it can be chained after
         * createPostsAdapter.
         */
        public PostsAdapter postView() {
            postView = true;
            return this;
        }

        /**
         * The lists are replaced as given, not copied, and the whole adapter is redrawn because
         * adding or removing the stories row shifts every later position.
         */
        public void attachStories(List<StoryBlock> stories, SparseArray<UserProfile> storyProfiles) {
            if (Prefs.isNewsStoryDisabled())
                return;
            this.stories = stories;
            this.storyProfiles = storyProfiles;
            notifyDataSetChanged();
        }

        /**
         * Splits owners by sign: positive ids go to profiles and the rest go to groups, keyed by
         * the positive id. These arrays are the ones passed to the constructor, so the caller's
         * maps are changed too.
         */
        public void attachStoryBlock(StoryBlock block, SparseArray<UserProfile> storyProfiles) {
            this.storyBlock = block;
            for (int i = 0; i < storyProfiles.size(); ++i) {
                UserProfile profile = storyProfiles.valueAt(i);
                if (profile.userId > 0)
                    this.profiles.put(profile.userId, profile.toOwner());
                else
                    this.groups.put(-profile.userId, profile.toOwner());
            }
            notifyDataSetChanged();
        }

        public void attachAppButtons(List<UserProfile.AppButton> buttons) {
            // Only a change between empty and non-empty alters the row count. When both states
            // match, just the stored list is swapped and no row is notified, so a visible buttons
            // row keeps what it last bound.
            boolean buttonsWereEmpty = appButtons.isEmpty();
            boolean buttonsAreEmpty = buttons.isEmpty();
            appButtons = buttons;
            if (buttonsWereEmpty == buttonsAreEmpty)
                return;
            // The buttons row sits after the stories row (or the single story block) when one is
            // present.
            int position = stories.isEmpty() && storyBlock == null ? 0 : 1;
            if (buttonsWereEmpty)
                notifyItemInserted(position);
            else
                notifyItemRemoved(position);
        }

        public void setHasCreateHeader(boolean hasCreateHeader) {
            if (this.hasCreateHeader == hasCreateHeader)
                return;
            this.hasCreateHeader = hasCreateHeader;
            // The create row comes after the stories row and the buttons row. For example, with
            // stories shown and no buttons, it is inserted or removed at position 1.
            int position = (stories.isEmpty() && storyBlock == null ? 0 : 1) + (appButtons.isEmpty() ? 0 : 1);
            if (hasCreateHeader)
                notifyItemInserted(position);
            else
                notifyItemRemoved(position);
        }

        @Override
        public int getItemViewType(int position) {
            // A single story block also counts as the stories row, so either one shifts every
            // later row by one.
            boolean storiesIsEmpty = stories.isEmpty() && storyBlock == null;
            boolean buttonsAreEmpty = appButtons.isEmpty();
            // The single story block wins over the stories strip at position 0.
            if (position == 0 && storyBlock != null)
                return SIMPLE_STORY;
            else if (position == 0 && !storiesIsEmpty)
                return STORIES;
            else if (position == (storiesIsEmpty ? 0 : 1) && !buttonsAreEmpty)
                return BUTTONS;
            else if (position == (storiesIsEmpty ? 0 : 1) + (buttonsAreEmpty ? 0 : 1) && hasCreateHeader)
                return HEADER;
            // Any other position is a post row and gets the base adapter's default type.
            return super.getItemViewType(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Types not listed here fall through to a regular, non-repost PostHolder.
            switch (viewType) {
                case HEADER:
                    return new PostCreateHolder(parent);
                case BUTTONS:
                    return new ProfileButtonsHolder(parent);
                case STORIES:
                    return new StoriesHeaderHolder(parent);
                case SIMPLE_STORY:
                    return new SimpleStoryHolder(parent);
            }
            return new PostHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            boolean storiesIsEmpty = stories.isEmpty() && storyBlock == null;
            boolean buttonsAreEmpty = appButtons.isEmpty();
            int userId;
            // The stories strip passes its data to the holder's inner adapter and refreshes it.
            // The instanceof check skips that work when position 0 holds a different holder type.
            if (position == 0 && !stories.isEmpty()) {
                if (holder instanceof StoriesHeaderHolder) {
                    StoriesHeaderHolder storiesHolder = (StoriesHeaderHolder) holder;
                    storiesHolder.stories = stories;
                    storiesHolder.profiles = storyProfiles;
                    storiesHolder.adapter.notifyDataSetChanged();
                }
                return;
            }
            if (position == 0 && storyBlock != null) {
                SimpleStoryHolder simpleHolder = (SimpleStoryHolder) holder;
                // Looks the owner up as a user first, then as a group by negating the id. It falls
                // back to an empty Owner so toSimpleUserProfile always has an object to convert.
                Owner storyOwner = profiles.get(storyBlock.owner);
                if (storyOwner == null)
                    storyOwner = groups.get(-storyBlock.owner);
                if (storyOwner == null)
                    storyOwner = new Owner();
                simpleHolder.attachBlock(storyBlock, storyOwner.toSimpleUserProfile());
                return;
            }
            // The buttons row receives the current group profile, which its click handler uses to
            // build links, and the latest button list.
            if (position == (storiesIsEmpty ? 0 : 1) && !buttonsAreEmpty) {
                ProfileButtonsHolder buttonsHolder = (ProfileButtonsHolder) holder;
                buttonsHolder.profile = groupProfile;
                buttonsHolder.adapter.buttons = appButtons;
                buttonsHolder.adapter.notifyDataSetChanged();
            } else if (position == (storiesIsEmpty ? 0 : 1) + (buttonsAreEmpty ? 0 : 1) && hasCreateHeader) {
                PostCreateHolder createHolder = (PostCreateHolder) holder;
                // Shows the group avatar when a group profile is set, otherwise the current
                // account's avatar.
                if (groupProfile != null)
                    createHolder.avatar.setImageURI(groupProfile.photo200);
                else
                    createHolder.avatar.setImageURI(AccountsManager.getCurrent().avatar);
                // Passes the group's id, or 0 without a group. userId is assigned once here, so
                // both click lambdas below can capture it.
                userId = groupProfile != null ? groupProfile.userId : 0;
                createHolder.attach.setOnClickListener(v -> ((ContainerActivity)recycler.getContext()).navigate(PostCreateFragment.createWithPhoto(userId)));
                createHolder.itemView.setOnClickListener(v -> ((ContainerActivity)recycler.getContext()).navigate(PostCreateFragment.create(userId)));
            } else {
                // Subtracts every leading row from the position. For example, with no stories,
                // buttons shown and the create row on, position 5 maps to entries[3].
                NewsEntryItem item = entries.get(position - (hasCreateHeader ? 1 : 0) - (storiesIsEmpty ? 0 : 1) - (buttonsAreEmpty ? 0 : 1));
                PostHolder postHolder = (PostHolder) holder;
                bindPostHolder(postHolder, item, 0);
            }
        }

        /**
         * Binds one post row. depth is 0 for a feed entry and grows by one for each level of
         * repost, and it is passed to the image flow layout. Reposts are bound recursively into
         * the holder that each repost attachment creates.
         */
        void bindPostHolder(PostHolder postHolder, NewsEntryItem item, int depth) {
            Button btnExpand = postHolder.btnExpand;
            postHolder.content.setPassView(postHolder.itemView);
            postHolder.title.setText(DataSync.formatVerified(item.ownerName, item.verified, item.entry.source));
            postHolder.avatar.setImageURI(item.ownerPhoto);
            postHolder.avatar.setCurrentAvatar(item.entry.source, item.ownerName);
            postHolder.postHeader.setOnClickListener(v -> {
                ((ContainerActivity)recycler.getContext()).navigate(ProfileFragment.createFragment(item.entry.source));
            });
            // The image grid is used only when the first attachment is a photo, gif or video. All
            // attachments of those kinds are then gathered into it, with gifs wrapped as Photo
            // objects.
            boolean showImages = !item.entry.attachments.isEmpty() && (item.entry.attachments.get(0) instanceof PhotoAttachment || item.entry.attachments.get(0) instanceof GifAttachment || item.entry.attachments.get(0) instanceof Video);
            postHolder.imageAttaches.setVisibility(showImages ? View.VISIBLE : View.GONE);
            if (showImages) {
                ArrayList<ZhukovLayout.ThumbAttachment> attaches = new ArrayList<>();
                for (Attachment a : item.entry.attachments) {
                    if (a instanceof PhotoAttachment)
                        attaches.add(((PhotoAttachment) a).photo);
                    else if (a instanceof GifAttachment)
                        attaches.add(new Photo((GifAttachment)a));
                    else if (a instanceof Video)
                        attaches.add((Video) a);
                }
                ViewUtils.buildFlowLayout(postHolder.imageAttaches, attaches, mAttachmentViewsPool, depth);
            }
            // Other attachments go into the attaches container. Its margins are reset on every
            // bind because holders are reused and a repost may have changed them on an earlier
            // bind.
            PostUtils.bindAttachments(item.entry.attachments, postHolder.attaches, mAttachmentViewsPool);
            LinearLayout.MarginLayoutParams attachesParams = (LinearLayout.MarginLayoutParams) postHolder.attaches.getLayoutParams();
            attachesParams.topMargin = SVApp.dp(16);
            attachesParams.setMarginEnd(SVApp.dp(8));
            // For each repost, its owner is looked up like the story owner. The nested card is
            // flattened, given a left border in the contrast color, and added to the attaches
            // container. Its own row is then bound one level deeper.
            for (Attachment a : item.entry.attachments) {
                if (a instanceof RepostAttachment) {
                    RepostAttachment attachment = (RepostAttachment) a;
                    Owner owner = profiles.get(attachment.entry.source);
                    if (owner == null)
                        owner = groups.get(-(attachment).entry.source);
                    // When the outer post has no text, the quoted card moves up and reaches past
                    // the end edge.
                    if (item.entry.getText().isEmpty()) {
                        attachesParams.topMargin = SVApp.dp(4);
                        attachesParams.setMarginStart(0);
                        attachesParams.setMarginEnd(-SVApp.dp(10));
                    }
                    MaterialCardView card = (MaterialCardView) attachment.createHolder(postHolder.attaches, owner).itemView;
                    card.setCardElevation(0f);
                    card.setRadius(0f);
                    MaterialCardView.MarginLayoutParams params = (MaterialCardView.MarginLayoutParams) card.getLayoutParams();
                    params.setMarginStart(SVApp.dp(6));
                    params.setMarginEnd(SVApp.dp(12));
                    params.topMargin = SVApp.dp(4);
                    params.bottomMargin = SVApp.dp(4);
                    postHolder.attaches.addView(card);
                    postHolder.attaches.setVisibility(View.VISIBLE);
                    BorderDrawable drawable = new BorderDrawable();
                    drawable.setLeftBorder(SVApp.dp(2), SVApp.getThemeColor(R.attr.contrastColor));
                    postHolder.attaches.setBackground(drawable);
                    bindPostHolder(attachment.holder, attachment.entryItem, depth + 1);
                }
            }
            // Text margins are set again on each bind, so reused holders don't keep earlier
            // values.
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) postHolder.content.getLayoutParams();
            textParams.topMargin = SVApp.dp(8);
            textParams.leftMargin = SVApp.dp(16);
            textParams.rightMargin = SVApp.dp(16);

            TextView likes = postHolder.likes;
            TextView comments = postHolder.comments;
            TextView reposts = postHolder.shares;
            TextView views = postHolder.views;

            likes.setOnClickListener(v -> {
                // Holds the liked state that the request will produce. It is written to the entry
                // only after the server confirms the change.
                AtomicBoolean ab = new AtomicBoolean();

                ApiRequest<Integer> request;
                // An already liked post sends a delete and any other post sends an add. Either
                // way, the returned count replaces the local count on the UI thread, and the like
                // row is redrawn through updateView.
                if (item.entry.liked) {
                    request = new LikesDelete("post", item.entry.ownerId, item.entry.postId);
                    ab.set(false);
                } else {
                    request = new LikesAdd("post", item.entry.ownerId, item.entry.postId);
                    ab.set(true);
                }
                request.exec(new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        ViewUtils.uiHandler.post(() -> {
                            item.entry.liked = ab.get();
                            item.entry.likes = result;
                            updateView(entries, recycler, postHolder, item, false);
                        });
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        // A failed request is only logged. The entry and the like icon keep their
                        // previous state.
                        ex.printStackTrace();
                    }
                });
            });

            // A long press opens the list of likers when the post has any. The press is consumed
            // either way.
            likes.setOnLongClickListener(v -> {
                if (item.entry.likes > 0)
                    ((ContainerActivity) recycler.getContext()).navigate(LikedFragment.createFragment("post", item.entry.ownerId, item.entry.postId));
                return true;
            });

            // The id passed to the post screen is the owner and post id joined by an underscore.
            // For example, owner -5 and post 42 give "-5_42".
            if (!postView)
                postHolder.itemView.setOnClickListener(v -> ((ContainerActivity) recycler.getContext()).navigate(PostViewFragment.newInstance(item.entry.ownerId + "_" + item.entry.postId)));

            // Opens the share sheet for this post. canRepost is passed to the sheet along with the
            // wall attachment.
            reposts.setOnClickListener(v -> ShareBottomFragment.start(((ContainerActivity)recycler.getContext()).getSupportFragmentManager(),
                    new WallAttachment(item.entry), item.canRepost));
            // Replies have no comment counter. Other posts show it and open their comments screen
            // on click.
            if (!item.entry.isReply()) {
                comments.setVisibility(View.VISIBLE);
                comments.setOnClickListener(v ->
                        ((ContainerActivity) recycler.getContext()).navigate(PostCommentsFragment.createFragment(item.entry.ownerId, item.entry.postId)));
                // A zero count shows no text. Other counts are shortened by truncateNumber.
                comments.setText(item.entry.comments == 0 ? "" : TextUtils.truncateNumber(item.entry.comments));
            } else {
                comments.setVisibility(View.GONE);
            }
            reposts.setText(item.entry.reposts == 0 ? "" : TextUtils.truncateNumber(item.entry.reposts));
            views.setText(TextUtils.truncateNumber(item.entry.views));
            // INVISIBLE rather than GONE keeps the counter's space in the panel when the view
            // count is zero.
            views.setVisibility(item.entry.views != 0 ? View.VISIBLE : View.INVISIBLE);

            // Shows the expand button only when TextUtils reports the text needs shortening, and
            // never in single-post mode.
            btnExpand.setVisibility(TextUtils.shouldTruncate(item.entry.getText())
                    && !postView ? View.VISIBLE : View.GONE);
            if (item.entry.copyright != null) {
                NewsEntry.Copyright copyright = item.entry.copyright;
                Uri uri = Uri.parse(copyright.link);
                String text = recycler.getResources().getString(R.string.source, copyright.name);
                postHolder.copyright.setText(text);
                postHolder.copyright.setOnClickListener(l -> l.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri)));
                postHolder.copyright.setVisibility(View.VISIBLE);
            } else {
                postHolder.copyright.setVisibility(View.GONE);
            }
            // A signer id of 0 means no signer is shown. Otherwise the signer's name links to
            // their profile.
            if (item.entry.signerId != 0) {
                postHolder.creatorText.setText(item.creatorName);
                postHolder.creator.setOnClickListener(l -> ((ContainerActivity)l.getContext()).navigate(ProfileFragment.createFragment(item.entry.signerId)));
                postHolder.creator.setVisibility(View.VISIBLE);
            } else
                postHolder.creator.setVisibility(View.GONE);
            // Draws the parts that can later change without a full rebind: counters, text and
            // time.
            updateView(entries, recycler, postHolder, item, true);
            if (postView) {
                LinearLayout.MarginLayoutParams params = (LinearLayout.MarginLayoutParams) postHolder.itemView.getLayoutParams();
                // In single-post mode the post gets a tall bottom margin.
                params.bottomMargin = SVApp.dp(92);
            }
        }

        /**
         * Redraws the changeable parts of a post row: its menu, the like icon, colour and count,
         * the text in its expanded or collapsed form, and the time line. It is called from
         * bindPostHolder, after a like request succeeds and on each expand toggle. The firstBind
         * flag is not read.
         */
        final void updateView(List<NewsEntryItem> entries, RecyclerView recycler, PostHolder postHolder, NewsEntryItem item, boolean firstBind) {
            TextView likes = postHolder.likes;
            TextView comments = postHolder.comments;
            TextView reposts = postHolder.shares;
            TextView views = postHolder.views;

            postHolder.more.setOnClickListener(v -> {
                MenuBottomSheet sheet = new MenuBottomSheet(postHolder.itemView.getContext(), R.menu.post_menu);
                // The menu file contains both favorite and unfavorite items, so the one that
                // doesn't apply is removed. Delete and edit are removed when the entry doesn't
                // allow them.
                sheet.getMenu().removeItem(item.entry.isFavorite ? R.id.favorite : R.id.unfavorite);
                if (!item.entry.canDelete)
                    sheet.getMenu().removeItem(R.id.delete);
                if (!item.entry.canEdit)
                    sheet.getMenu().removeItem(R.id.edit);
                sheet.setMenuListener(it -> {
                    switch (it.getItemId()) {
                        case R.id.copy_text:
                            ((ClipboardManager) SVApp.instance.getSystemService(Context.CLIPBOARD_SERVICE))
                                    .setPrimaryClip(ClipData.newPlainText("sova_name", item.entry.getText()));
                            Toast.makeText(SVApp.instance, R.string.copy_success, Toast.LENGTH_SHORT).show();
                            return true;
                        case R.id.copy_link:
                            // Copies a wall link built from the owner and post id, joined by an
                            // underscore.
                            TextUtils.copyTextToClipboard("https://vk.com/wall" + item.entry.ownerId + "_" + item.entry.postId);
                            return true;
                        case R.id.delete:
                            // Once the server confirms, the entry is removed from the list passed
                            // in and the whole adapter is refreshed on the UI thread, which shifts
                            // all later positions.
                            new WallDelete(item.entry.ownerId, item.entry.postId).exec(new ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    ViewUtils.uiHandler.post(() -> {
                                        Toast.makeText(SVApp.instance, R.string.delete_successfull, Toast.LENGTH_SHORT).show();
                                        entries.remove(item);
                                        notifyDataSetChanged();
                                    });
                                }

                                @Override
                                public void onFailed(Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            return true;
                        case R.id.edit:
                            ((ContainerActivity)recycler.getContext()).navigate(PostCreateFragment
                                    .create(item.entry.ownerId > 0 ? 0 : -item.entry.ownerId)
                                    .editPost(item.entry.postId)
                                    .fill(item.entry));
                            return true;
                        case R.id.favorite:
                            // The favorite flag is set on the callback thread, and only the toast
                            // is posted to the UI thread. The menu reads the flag the next time it
                            // opens, which decides whether favorite or unfavorite is offered.
                            new FaveAddPost(item.entry.ownerId, item.entry.postId).exec(new ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    item.entry.isFavorite = true;
                                    ViewUtils.uiHandler.post(() ->
                                            Toast.makeText(SVApp.instance, R.string.marked_as_favorite, Toast.LENGTH_SHORT).show());
                                }

                                @Override
                                public void onFailed(Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            return true;
                        case R.id.unfavorite:
                            new FaveRemovePost(item.entry.ownerId, item.entry.postId).exec(new ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    item.entry.isFavorite = false;
                                    ViewUtils.uiHandler.post(() ->
                                            Toast.makeText(SVApp.instance, R.string.marked_as_not_favorite, Toast.LENGTH_SHORT).show());
                                }

                                @Override
                                public void onFailed(Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            return true;
                    }
                    // Items not handled above report that they were not consumed.
                    return false;
                });
                // The sheet is shown through the activity's fragment manager, so the row's context
                // must be a FragmentActivity.
                sheet.show(((FragmentActivity) postHolder.itemView.getContext()).getSupportFragmentManager(), sheet.getTag());
            });

            int normalColor = ThemeEngine.getColor(R.attr.newsTextColor);
            // Filled or outline heart, depending on the liked state. Its bounds are fixed at 24 dp
            // because it is set with setCompoundDrawablesRelative.
            Drawable d = recycler.getContext().getDrawable(item.entry.liked ? R.drawable.ic_like_accent : R.drawable.ic_like_outline);
            d.setBounds(0, 0, SVApp.dp(24), SVApp.dp(24));
            likes.setCompoundDrawablesRelative(d, null, null, null);
            // Recolours the first compound drawable of each counter. The like icon takes the
            // contrast color when liked and the normal text color otherwise.
            reposts.getCompoundDrawablesRelative()[0].setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            comments.getCompoundDrawablesRelative()[0].setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            views.getCompoundDrawablesRelative()[0].setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            likes.getCompoundDrawablesRelative()[0].setColorFilter(item.entry.liked ?
                    SVApp.getThemeColor(R.attr.contrastColor) : normalColor, PorterDuff.Mode.SRC_IN);
            likes.setTextColor(item.entry.liked ? SVApp.getThemeColor(R.attr.contrastColor) : normalColor);
            likes.setText(item.entry.likes == 0 ? "" : TextUtils.truncateNumber(item.entry.likes));
            likes.setSelected(item.entry.liked);

            Button btnExpand = postHolder.btnExpand;
            TextView time = postHolder.time;
            TextView contentView = postHolder.content;
            btnExpand.setText(item.expanded ? R.string.collapse : R.string.expand);
            // The shortened form of the text is requested unless the item is expanded or the
            // adapter is in single-post mode.
            contentView.setText(item.entry.getSpannedText(!item.expanded && !postView));
            // Posts with zoomText get a light typeface at 22 sp. Others go back to the default
            // typeface at 16 sp, because reused views may still carry the zoomed style.
            if (item.entry.zoomText) {
                ViewUtils.applyLight(contentView);
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            }
            else {
                contentView.setTypeface(Typeface.DEFAULT);
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            }
            // A post with no text hides the content view entirely.
            contentView.setVisibility(item.entry.getText().isEmpty() ? View.GONE : View.VISIBLE);
            // Web addresses in the text are turned into links after the text is set.
            Linkify.addLinks(contentView, Linkify.WEB_URLS);
            // Flips the expanded flag and redraws just this row. The lambda passes the adapter's
            // own entries rather than the parameter.
            btnExpand.setOnClickListener(l -> {
                item.expanded = !item.expanded;
                updateView(this.entries, recycler, postHolder, item, false);
            });

            // For pinned posts a one-character placeholder is put before the relative time. The
            // pin icon then replaces it through an ImageSpan over index 0 to 1.
            Spannable text = new SpannableString((item.entry.isPinned ? "p" : "") +
                    String.format("%s", TimeUtils.getDateFormattedRelative(SVApp.instance, item.entry.timestamp)));
            // The icon side is the text size plus 6 px, rounded. For example, a 36 px font gives a
            // 42 px pin.
            int drawableSize = Math.round(time.getTextSize() + 6.0f);
            if (item.entry.isPinned) {
                Drawable pin = recycler.getContext().getDrawable(R.drawable.pin);
                pin.setColorFilter(time.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                pin.setBounds(0, 0, drawableSize, drawableSize);
                text.setSpan(new ImageSpan(pin, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            time.setText(text);
        }

        @Override
        public int getItemCount() {
            // Entries (0 when the list is null), plus the create row, plus the stories row (or the
            // single story block), plus the buttons row.
            return (entries == null ? 0 : entries.size()) + (hasCreateHeader ? 1 : 0) + (stories.isEmpty() && storyBlock == null ? 0 : 1) + (appButtons.isEmpty() ? 0 : 1);
        }

        /**
         * Leading rows get fixed ids at the ends of the long range. Post rows derive theirs from
         * the owner id and the post id.
         */
        @Override
        public long getItemId(int position) {
            boolean storiesIsEmpty = stories.isEmpty() && storyBlock == null;
            boolean buttonsAreEmpty = appButtons.isEmpty();
            if (position == 0 && (!storiesIsEmpty || storyBlock != null))
                return Long.MAX_VALUE;
            else if (position == (storiesIsEmpty ? 0 : 1) && !buttonsAreEmpty)
                return Long.MIN_VALUE + 2;
            else if (hasCreateHeader && position == (storiesIsEmpty ? 0 : 1) + (buttonsAreEmpty ? 0 : 1))
                return Long.MIN_VALUE;
            NewsEntry entry = entries.get(position - (hasCreateHeader ? 1 : 0) - (storiesIsEmpty ? 0 : 1) - (buttonsAreEmpty ? 0 : 1)).entry;
            return (((long)entry.ownerId) << (entry.postId + 32));
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // A post row's attachment views go back to the shared pool so other rows can reuse
            // them.
            if (holder instanceof PostHolder) {
                PostHolder ph = (PostHolder) holder;
                mAttachmentViewsPool.recycleAll(ph.attaches);
                mAttachmentViewsPool.recycleAll(ph.imageAttaches);
            }
        }
    }

    /**
     * Holds the views of a post_card row. The field initializers look them up after super has set
     * itemView.
     */
    public static class PostHolder extends RecyclerView.ViewHolder {
        FlowLayout imageAttaches = itemView.findViewById(R.id.image_attaches);
        TextView title = itemView.findViewById(R.id.name);
        PassTextView content = itemView.findViewById(R.id.tv_content);
        AvatarImageView avatar = itemView.findViewById(R.id.iv_avatar);
        ImageView overlay = itemView.findViewById(R.id.iv_avatar_overlay);
        Button btnExpand = itemView.findViewById(R.id.btn_expand);
        TextView time = itemView.findViewById(R.id.tv_views_and_time);
        LinearLayout attaches = itemView.findViewById(R.id.attaches);
        ImageView more = itemView.findViewById(R.id.iv_post_more);
        TextView copyright = itemView.findViewById(R.id.post_copyright);
        LinearLayout creator = itemView.findViewById(R.id.post_creator);
        TextView creatorText = itemView.findViewById(R.id.post_creator_text);

        TextView likes = itemView.findViewById(R.id.likes);
        TextView comments = itemView.findViewById(R.id.comments);
        TextView shares = itemView.findViewById(R.id.shares);
        TextView views = itemView.findViewById(R.id.views);

        RelativeLayout postHeader = itemView.findViewById(R.id.post_v2_header);

        @SuppressLint("WrongConstant")
        public PostHolder(ViewGroup parent, boolean isRepost) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.post_card, parent, false));
            // The overlay is a circle in the card background color, drawn on a bitmap overlayDp
            // pixels square.
            overlay.setImageDrawable(DrawableUtils.getCircleDrawable(Bitmap.createBitmap(overlayDp, overlayDp, Bitmap.Config.ARGB_8888), ThemeEngine.getColor(R.attr.bg_card)));
            LinearLayoutManager llm = new FastScrollLinearLayoutManager(parent.getContext());
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            MaterialCardView card = itemView.findViewById(R.id.post_card);
            LinearLayout likesPanel = itemView.findViewById(R.id.likes_panel);
            // When the right-likes preference is on, the panel's children are re-added in reverse
            // order and aligned to the end.
            if (Prefs.isRightLikesEnabled()) {
                ArrayList<View> views = new ArrayList<>();
                for (int i = 0; i < likesPanel.getChildCount(); i++)
                    views.add(likesPanel.getChildAt(i));
                likesPanel.removeAllViews();
                for (int i = views.size() - 1; i >= 0; i--)
                    likesPanel.addView(views.get(i));
                likesPanel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
            // Repost rows drop the card stroke and hide their own likes panel.
            if (isRepost) {
                card.setStrokeWidth(0);
                likesPanel.setVisibility(View.GONE);
            }
            // Link taps in the text are handled by SLLinkMovementMethod.
            content.setMovementMethod(SLLinkMovementMethod.getInstance());
        }

        /**
         * Regular feed rows are built as non-repost holders.
         */
        public PostHolder(ViewGroup parent) {
            this(parent, false);
        }
    }

    /**
     * Row with the avatar and attach icon for starting a new post. Its clicks are set in
     * onBindViewHolder.
     */
    public static class PostCreateHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatar = itemView.findViewById(R.id.post_create_avatar);
        public ImageView attach = itemView.findViewById(R.id.post_create_attach);

        PostCreateHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.post_create_header, parent, false));
        }
    }

    /**
     * Horizontal strip of story previews. The outer adapter replaces its stories and profiles
     * before each refresh. It also answers StoryViewDialog's callbacks, finding blocks by owner
     * id.
     */
    private static class StoriesHeaderHolder extends RecyclerView.ViewHolder implements StoryViewDialog.StoriesCallbackProvider {
        private RecyclerView recycler;
        private RecyclerView.Adapter adapter;
        private List<StoryBlock> stories = new ArrayList<>();
        private SparseArray<UserProfile> profiles = new SparseArray<>();
        private LinearLayoutManager llm;

        StoriesHeaderHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.stories_header, parent, false));
            recycler = itemView.findViewById(R.id.stories_recycler);
            llm = new LinearLayoutManager(parent.getContext());
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            recycler.setLayoutManager(llm);
            adapter = new RecyclerView.Adapter<StoryBlockHolder>() {

                @NonNull
                @Override
                public StoryBlockHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new StoryBlockHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull StoryBlockHolder holder, int position) {
                    // Each card shows the owner's short name and a preview of the block's first
                    // story: the video thumbnail, or the photo variant closest to the story width.
                    // Other story types get no image.
                    StoryBlock block = stories.get(position);
                    UserProfile profile = profiles.get(block.owner);
                    holder.title.setText(profile.getMinName());
                    StoryBlock.Story story = block.stories.get(0);
                    Resources resources = holder.itemView.getResources();
                    String url = null;
                    switch (story.type) {
                        case VIDEO:
                            url = story.video.getThumbURL();
                            break;
                        case PHOTO:
                            url = story.photo.getVariantByNearWidth(resources.getDimensionPixelSize(R.dimen.story_width)).url;
                            break;
                    }
                    holder.preview.setImageURI(url);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                    // Only the first card gets a 4 dp start margin and only the last gets a 4 dp
                    // end margin, so the strip is padded at both ends.
                    params.setMarginStart(SVApp.dp(position == 0 ? 4 : 0));
                    params.setMarginEnd(SVApp.dp(position == getItemCount() - 1 ? 4 : 0));
                    // Opens the viewer at the tapped index, with this holder as its callback
                    // source.
                    holder.itemView.setOnClickListener(view -> new StoryViewDialog(parent.getContext(), position,
                            StoriesHeaderHolder.this).show());
                }

                @Override
                public int getItemCount() {
                    return stories.size();
                }

                @Override
                public long getItemId(int position) {
                    // The owner id serves as the stable id, one per block.
                    return stories.get(position).owner;
                }
            };
            adapter.setHasStableIds(true);
            recycler.setAdapter(adapter);
        }

        @Override
        public void navigateToProfile(int userId) {
            ((ContainerActivity) recycler.getContext()).navigate(ProfileFragment.createFragment(userId));
        }

        @Override
        public Rect getStoryRect(int ownerId) {
            // Returns the on-screen bounds of the first child of the owner's card. It returns null
            // when the owner isn't in the list or its card isn't laid out.
            int pos = findIndex(ownerId);
            if (pos != -1) {
                View view = llm.findViewByPosition(pos);
                if (view != null) {
                    Rect rect = new Rect();
                    ((ViewGroup) view).getChildAt(0).getGlobalVisibleRect(rect);
                    return rect;
                }
            }
            return null;
        }

        @Override
        public List<StoryBlock> getBlocks() {
            return stories;
        }

        @Override
        public float getStoryCornerRadius(int ownerId) {
            return SVApp.dp(6);
        }

        @Override
        public void scrollToBlock(int ownerId) {
            int pos = findIndex(ownerId);
            if (pos != -1)
                recycler.scrollToPosition(pos);
        }

        @Override
        public Activity getRequestPermissionsActivity() {
            return (Activity) recycler.getContext();
        }

        @Override
        public String getStoryPreviewLink(int ownerId) {
            // Preview links use the photo variant with the largest height, unlike the strip, which
            // uses the width-matched variant.
            int pos = findIndex(ownerId);
            if (pos != -1) {
                StoryBlock block = stories.get(pos);
                StoryBlock.Story story = block.stories.get(0);
                switch (story.type) {
                    case VIDEO:
                        return story.video.getThumbURL();
                    case PHOTO:
                        return story.photo.getMaxVariantByHeight().url;
                }
            }
            return null;
        }

        @Override
        public UserProfile getProfile(int ownerId) {
            return profiles.get(ownerId);
        }

        /**
         * Linear search over the blocks. It returns -1 when no block has that owner.
         */
        private int findIndex(int ownerId) {
            for (int i = 0; i < stories.size(); ++i) {
                if (stories.get(i).owner == ownerId)
                    return i;
            }
            return -1;
        }

        private class StoryBlockHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private SimpleDraweeView preview;

            StoryBlockHolder(@NonNull ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.story_card, parent, false));
                title = itemView.findViewById(R.id.story_owner);
                preview = itemView.findViewById(R.id.story_preview);
                // Tints the card background with the story shadow color using SRC_ATOP.
                itemView.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                itemView.setBackgroundTintList(ColorStateList.valueOf(SVApp.getThemeColor(R.attr.storyShadowColor)));
            }
        }
    }

    /**
     * Card for a single story block. It serves the dialog a one-element block list, and the same
     * rect and profile for any owner id.
     */
    private static class SimpleStoryHolder extends RecyclerView.ViewHolder implements StoryViewDialog.StoriesCallbackProvider {
        private Context context;
        private MaterialCardView card;
        private StoryBlock block;
        private UserProfile profile;
        /**
         * Empty until attachBlock replaces it with a one-element list.
         */
        private List<StoryBlock> singleList = Collections.emptyList();

        private SimpleStoryHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.story_card_profile, parent, false));
            context = parent.getContext();
            card = (MaterialCardView) itemView;
            // The viewer opens at index 0 because there is only one block.
            itemView.setOnClickListener(v -> new StoryViewDialog(parent.getContext(), 0, this).show());
        }

        public void attachBlock(StoryBlock block, UserProfile profile) {
            this.block = block;
            this.singleList = Collections.singletonList(block);
            this.profile = profile;
        }

        @Override
        public void navigateToProfile(int userId) {
            ((ContainerActivity) context).navigate(ProfileFragment.createFragment(userId));
        }

        /**
         * Returns the bounds of the card's first child regardless of the owner id passed in.
         */
        @Override
        public Rect getStoryRect(int ownerId) {
            Rect rect = new Rect();
            card.getChildAt(0).getGlobalVisibleRect(rect);
            return rect;
        }

        @Override
        public Activity getRequestPermissionsActivity() {
            return (Activity) card.getContext();
        }

        @Override
        public List<StoryBlock> getBlocks() {
            return singleList;
        }

        @Override
        public float getStoryCornerRadius(int ownerId) {
            return SVApp.dp(6);
        }

        @Override
        public void scrollToBlock(int ownerId) {
        }

        @Override
        public String getStoryPreviewLink(int ownerId) {
            StoryBlock.Story story = block.stories.get(0);
            switch (story.type) {
                case VIDEO:
                    return story.video.getThumbURL();
                case PHOTO:
                    return story.photo.getMaxVariantByHeight().url;
            }
            return null;
        }

        @Override
        public UserProfile getProfile(int ownerId) {
            return profile;
        }
        @Override
        public boolean isAlphaExitEnabled() {
            return true;
        }
    }

    /**
     * Row listing a profile's app buttons in a vertical inner list with dividers. onBindViewHolder
     * sets both profile and the adapter's button list.
     */
    private static class ProfileButtonsHolder extends RecyclerView.ViewHolder {
        private ProfileButtonsAdapter adapter;
        private UserProfile profile;

        ProfileButtonsHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_buttons, parent, false));
            adapter = new ProfileButtonsAdapter();
            RecyclerView recycler = itemView.findViewById(R.id.btns_recycler);
            recycler.setLayoutManager(new LinearLayoutManager(parent.getContext()));
            recycler.setAdapter(adapter);
            recycler.addItemDecoration(new ProfileButtonsDividerItemDecoration(parent.getContext()));
        }

        private class ProfileButtonsAdapter extends RecyclerView.Adapter<ProfileButtonsAdapter.ProfileButtonHolder> {
            private List<UserProfile.AppButton> buttons = new ArrayList<>();

            @NotNull
            @Override
            public ProfileButtonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ProfileButtonHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull ProfileButtonHolder holder, int position) {
                UserProfile.AppButton button = buttons.get(position);
                holder.title.setText(button.title);
                holder.icon.setImageURI(button.image.url);
                // Builds the app link from the app id and the profile's peer id and opens it
                // externally. It relies on profile having been set from groupProfile.
                holder.itemView.setOnClickListener(v -> {
                    String url = "https://vk.com/app"
                            + button.appId + "_"
                            + profile.getPeerId();

                    holder.itemView.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                });
            }

            @Override
            public int getItemCount() {
                return buttons.size();
            }

            @Override
            public long getItemId(int position) {
                return buttons.get(position).appId << (buttons.get(position).title.hashCode() + 32);
            }

            private class ProfileButtonHolder extends RecyclerView.ViewHolder {
                private TextView title;
                private SimpleDraweeView icon;

                ProfileButtonHolder(@NonNull ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_button, parent, false));
                    title = itemView.findViewById(R.id.profile_button_title);
                    icon = itemView.findViewById(R.id.profile_button_icon);
                }
            }
        }
    }

    /**
     * A feed entry paired with display data resolved for it, such as owner name, photo, verified
     * flag and signer name, plus UI state: expanded is toggled by the expand button, and canRepost
     * is passed to the share sheet.
     */
    public static class NewsEntryItem {
        public String ownerName;
        public String creatorName;
        public NewsEntry entry;
        public String ownerPhoto;
        public boolean expanded = false;
        public boolean canRepost = true;
        public boolean verified = false;
        public List<UserProfile> likes = new ArrayList<>();
    }
}
