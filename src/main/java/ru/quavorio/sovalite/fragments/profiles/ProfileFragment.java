/*
 * Shows one user or community page: a header (background picture, avatar, name, status, online
 * line, action buttons and a horizontal strip of counters) laid over a RecyclerView of wall posts
 * in one FrameLayout. onLoad first requests stories and attaches the owner's block to the posts
 * adapter, then requests a page of wall posts; the response fills the shared entries list and
 * owner maps and replaces the UserProfile that onLoaded uses to redraw the whole header. Scrolling
 * the posts list updates scrollY and calls consumeScroll, which shrinks the header offset and,
 * once it is used up, animates between the expanded header and a compact toolbar; consumeStatusBar
 * recomputes the list's top padding whenever the status bar inset or the header height changes.
 * Menu and button actions send API requests whose callbacks post to the main handler to flip a
 * profile flag and re-run onLoaded, or call reload.
 */
package ru.quavorio.sovalite.fragments.profiles;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingAvatarAttachment;
import ru.quavorio.sovalite.attachments.pending.Uploader;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.fave.FaveAddProfile;
import ru.quavorio.sovalite.core.api.fave.FaveRemoveProfile;
import ru.quavorio.sovalite.core.api.friends.FriendsAdd;
import ru.quavorio.sovalite.core.api.friends.FriendsDelete;
import ru.quavorio.sovalite.core.api.groups.GroupsJoin;
import ru.quavorio.sovalite.core.api.groups.GroupsLeave;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.core.api.photos.PhotosGetProfile;
import ru.quavorio.sovalite.core.api.profile.BanUser;
import ru.quavorio.sovalite.core.api.profile.UnBanUser;
import ru.quavorio.sovalite.core.api.status.StatusSet;
import ru.quavorio.sovalite.core.api.stories.StoriesGet;
import ru.quavorio.sovalite.core.api.stories.StoryBlock;
import ru.quavorio.sovalite.core.api.wall.WallGetExtended;
import ru.quavorio.sovalite.core.api.wall.WallSubscribe;
import ru.quavorio.sovalite.core.api.wall.WallUnsubscribe;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.GroupRenameDb;
import ru.quavorio.sovalite.databases.ProfileRenameDb;
import ru.quavorio.sovalite.databases.RepostHideDb;
import ru.quavorio.sovalite.fragments.audio.MusicFragment;
import ru.quavorio.sovalite.fragments.audio.TracksFragment;
import ru.quavorio.sovalite.fragments.base.LoaderFragment;
import ru.quavorio.sovalite.fragments.base.SingleBigTabFragment;
import ru.quavorio.sovalite.fragments.friends.FriendsTabsFragment;
import ru.quavorio.sovalite.fragments.general.GroupsFragment;
import ru.quavorio.sovalite.fragments.general.GroupsTabsFragment;
import ru.quavorio.sovalite.fragments.general.PhotosFragment;
import ru.quavorio.sovalite.fragments.general.VideosFragment;
import ru.quavorio.sovalite.fragments.menu.MoreMenuFragment;
import ru.quavorio.sovalite.fragments.messages.ChatFragment;
import ru.quavorio.sovalite.fragments.messages.DialogsFragment;
import ru.quavorio.sovalite.fragments.news.categories.NewsFragment;
import ru.quavorio.sovalite.fragments.vkweb.TrustedVKFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.fresco.NativeBlurPostprocessor;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.OnlineView;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;
import ru.quavorio.sovalite.voip.SovaVoipWrapper;

/**
 * Fragment for a profile or community page; it also receives clicks from the popup opened by the
 * more button, through onMenuItemClick.
 */
@SuppressLint("InflateParams")
public class ProfileFragment extends LoaderFragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Request code passed to startActivityForResult when the avatar picker opens; onActivityResult
     * only uploads a result that carries this code.
     */
    private static final int AVATAR_REQUEST = 12936;

    /**
     * Argument key for the owner id; createFragment writes it and onCreate reads it.
     */
    public static final String KEY_OWNER_ID = "owner_id";
    /**
     * Page size for each wall request; after every successful page offset grows by this amount, so
     * offset counts requested slots rather than posts received.
     */
    private static final int POSTS_TO_LOAD_PER_REQUEST_COUNT = 20;
    /**
     * Paging starts when the last visible post is within this many rows of the end; with 20
     * entries, reaching position 15 triggers onLoad.
     */
    private static final int LOAD_MORE_RANGE = 5;
    /**
     * Bundle key for scrollY, so a recreated fragment can restore the same header collapse state.
     */
    private static final String EXTRA_SCROLL_Y = "scroll_y";

    /**
     * Owner id from the arguments, used for the wall, stories and profile photo requests and to
     * pick out this owner's story block.
     */
    private int ownerId;

    private RecyclerView postsRecycler;
    private SimpleDraweeView profileBackground;
    private TextView name, minName, lastSeen, status;
    private AvatarImageView avatar;
    private View statusContainer, closedProfile, head, profileBtns, headContent, moreInfo,
            minActions;
    private AppCompatImageView minBtn, profileMoreBtn;
    private TextView profileBtn;
    /**
     * Layout params of the background picture, kept so consumeScroll and the collapse animation
     * can change its top margin and height in place and then request a layout.
     */
    private ViewGroup.MarginLayoutParams backgroundPictureParams;
    private Space headOffsetSpace;
    private Toolbar toolbar;
    private RecyclerView countersRecycler;

    /**
     * Pool of attachment views shared with the posts adapter; onCreate registers it with the
     * activity and onDestroy detaches it.
     */
    private RecyclableAttachmentViewsPool attachmentViewsPool = new RecyclableAttachmentViewsPool();
    /**
     * Vertical scroll of the posts list in pixels; it drives the header collapse and is saved
     * across recreation.
     */
    private int scrollY;

    /**
     * Last non-zero status bar inset given to consumeStatusBar; it feeds the list padding, the
     * toolbar minimum height and the collapse offsets.
     */
    private int statusbar;

    private NewsFragment.PostsAdapter adapter;
    /**
     * Top and bottom padding decoration of the posts list; each consumeStatusBar call removes the
     * old one before adding a new one, so paddings never stack.
     */
    private RecyclerTopBottomPaddingDecoration mPaddingDecoration;
    /**
     * Collapse or expand animation in progress, if any; consumeScroll cancels it before starting
     * one in the other direction.
     */
    private ValueAnimator toolbarAnimator;
    /**
     * Last seen height of the header content; the global layout listener compares against it to
     * notice when the header grows or shrinks.
     */
    private int headHeight = 0;

    /**
     * Whether the header is currently headed to its collapsed state; consumeScroll starts an
     * animation only when this flips.
     */
    private boolean consumedToolbar = false;
    /**
     * Collapse progress from 0 (expanded) to 1 (collapsed); a new animator starts from this value,
     * so reversing halfway carries on from the current position, and applyAnimStatic reapplies it
     * without animating.
     */
    private float animOffset;

    /**
     * Scroll distance the header absorbs before it collapses; consumeScroll leaves max(0,
     * scrollMaxOffset - scroll) pixels of offset.
     */
    private final int scrollMaxOffset = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_max_scroll_offset);
    private final int backgroundPicHeight = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_background_height);
    private final int bigAvatarSize = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_big_avatar_size);
    private final int smallAvatarSize = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_small_avatar_size);
    private final int headMargin = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_header_margin);

    /**
     * Duration in milliseconds of the header collapse and expand animation.
     */
    private static final int ANIM_DURATION = 150;

    /**
     * Builds the fragment with the owner id in its arguments; onCreate throws without them, so
     * this is how the fragment is meant to be created.
     */
    public static ProfileFragment createFragment(int owner) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_OWNER_ID, owner);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the scroll position so onCreate can restore it and consumeScroll can put the header
     * back in the same state.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SCROLL_Y, scrollY);
    }

    /**
     * Resets paging for a fresh load; entries are not cleared here but only when the first page
     * arrives, so old posts stay on screen until then.
     */
    @Override
    protected void onReload() {
        offset = 0;
        canLoadMore = true;
    }

    /**
     * Empties posts and both owner maps; the wall success handler calls it only when offset is 0,
     * that is for the first page.
     */
    final void clear() {
        entries.clear();
        profiles.clear();
        groups.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing Bundle is a programming error, so this fails fast instead of showing an empty
        // page.
        if (arguments == null) throw new RuntimeException("Arguments is null!");
        ownerId = arguments.getInt(KEY_OWNER_ID);
        attachmentViewsPool.attachReceiver(getActivity());
        if (savedInstanceState != null) {
            // The restored scroll is reapplied once views exist, through consumeStatusBar in
            // onViewCreated.
            scrollY = savedInstanceState.getInt(EXTRA_SCROLL_Y);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        attachmentViewsPool.detachReceiver(getActivity());
    }

    /**
     * Cleared after a page comes back empty, which stops the scroll listener from paging; onReload
     * sets it again.
     */
    boolean canLoadMore = true;
    int offset;
    /**
     * Post items shown by the posts adapter; the adapter holds this same list, so onLoad adds to
     * it and then notifies.
     */
    List<NewsFragment.NewsEntryItem> entries = new ArrayList<>();
    /**
     * Users are keyed by their id and communities by their positive id; findOwner maps a negative
     * source id onto the communities map.
     */
    SparseArray<Owner> profiles = new SparseArray<>();
    SparseArray<Owner> groups = new SparseArray<>();

    /**
     * Tries the id as a user first, then the negated id as a community: id 5 reads profiles[5]; id
     * -5 misses profiles and reads groups[5]. Returns null when neither map has it.
     */
    final Owner findOwner(int id) {
        Owner owner = profiles.get(id);
        if (owner != null) return owner;
        else return groups.get(-id);
    }

    @Override
    public void consumeStatusBar(int statusbar) {
        // A zero inset arriving after a real one is ignored, so a later empty inset cannot wipe
        // out the known status bar height.
        if (statusbar == 0 && this.statusbar != 0) return;
        this.statusbar = statusbar;
        if (mPaddingDecoration != null && postsRecycler != null) {
            postsRecycler.removeItemDecoration(mPaddingDecoration);
        }
        // Top padding = header content height + 64 dp + scrollMaxOffset + status bar; with 400 px
        // content, 64 dp at 128 px, a 100 px offset and a 48 px bar that is 676 px. Before the
        // header exists only the status bar is used.
        mPaddingDecoration = new RecyclerTopBottomPaddingDecoration((headContent != null ? headContent.getHeight() + SVApp.dp(64) + scrollMaxOffset : 0) + statusbar,
                getBottomPadding(), 1, 1);
        if (postsRecycler != null) postsRecycler.addItemDecoration(mPaddingDecoration);
        if (toolbar != null) {
            // The toolbar's height changes with the inset, so the current collapse state is
            // reapplied at once to move the avatar and card to match.
            toolbar.setMinimumHeight(getSuperToolbarHeight() + statusbar);
            applyAnimStatic();
        }
        Logger.d("sova-profile", "Consuming statusbar");
        // Reapplies the header offset for the current scroll, since the padding it is measured
        // against has just changed.
        consumeScroll(scrollY);
        setStatusbar(statusbar);
    }

    /**
     * Returns the base class toolbar height, because this class overrides getToolbarHeight to 0
     * while the header's own toolbar and avatar centering still need the real value.
     */
    private int getSuperToolbarHeight() {
        return super.getToolbarHeight();
    }

    @Override
    protected View createInnerView() {
        // Inflated without a parent; it is added to the FrameLayout at the end of this method,
        // after the posts list, so it draws on top of it.
        head = LayoutInflater.from(getActivity()).inflate(R.layout.profile_fragment_head,
                null, false);
        headContent = head.findViewById(R.id.profile_header_content);
        minBtn = head.findViewById(R.id.profile_min_button);
        profileMoreBtn = head.findViewById(R.id.profile_btn_more);
        profileBtn = head.findViewById(R.id.profile_btn);
        profileBtns = head.findViewById(R.id.profile_buttons);
        minActions = head.findViewById(R.id.min_actions);
        toolbar = head.findViewById(R.id.toolbar);
        headOffsetSpace = head.findViewById(R.id.profile_bg_offset);
        countersRecycler = head.findViewById(R.id.recycler_counters);
        postsRecycler = new RecyclerView(Objects.requireNonNull(getActivity()));
        postsRecycler.setId(R.id.recycler_posts);
        postsRecycler.setBackgroundColor(SVApp.getThemeColor(R.attr.bg_news_list));
        toolbarStroke = head.findViewById(R.id.toolbar_stroke);

        // Tapping the toolbar scrolls the posts back to the top.
        toolbar.setOnClickListener(v -> postsRecycler.smoothScrollToPosition(0));

        headHeight = headContent.getHeight();
        // When the header content's height changes, for example after a longer status text is
        // bound, the list padding is rebuilt through consumeStatusBar so the first post is not
        // covered.
        head.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (headHeight != headContent.getHeight()) {
                consumeStatusBar(statusbar);
            }
            headHeight = headContent.getHeight();
        });
        // Runs the listener once right away so the initial height is recorded.
        head.getViewTreeObserver().dispatchOnGlobalLayout();
        head.findViewById(R.id.iv_profile_more).setOnClickListener(v -> showMenu());
        // Counters scroll sideways on their own, with nested scrolling off so they do not
        // interfere with the vertical posts list.
        FastScrollLinearLayoutManager dialogsLinearLayoutManager = new FastScrollLinearLayoutManager(getActivity());
        dialogsLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        countersRecycler.setNestedScrollingEnabled(false);
        countersRecycler.setLayoutManager(dialogsLinearLayoutManager);
        countersRecycler.setAdapter(new CountersAdapter());

        LinearLayoutManager ll = new FastScrollLinearLayoutManager(getActivity());
        postsRecycler.setLayoutManager(ll);
        // The adapter receives the same entries, profiles and groups objects, so later changes to
        // them show up after notifyDataSetChanged.
        adapter = NewsFragment.attachRecyclerPostsAdapter(postsRecycler, entries,
                profiles, groups, attachmentViewsPool);
        postsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Paging is skipped while a request is running, after the last page, and before
                // the first page has filled entries.
                if (!isLoading() && canLoadMore && !entries.isEmpty()) {
                    int lastEntry = ll.findLastVisibleItemPosition();
                    if (lastEntry >= entries.size() - LOAD_MORE_RANGE) {
                        onLoad();
                    }
                }
            }
        });

        name = head.findViewById(R.id.profile_header_name);
        minName = head.findViewById(R.id.min_name);
        status = head.findViewById(R.id.profile_status);
        avatar = head.findViewById(R.id.avatar);
        profileBackground = head.findViewById(R.id.profile_background_picture);
        backgroundPictureParams = (ViewGroup.MarginLayoutParams) profileBackground.getLayoutParams();
        lastSeen = head.findViewById(R.id.last_seen);
        closedProfile = head.findViewById(R.id.closed_profile_container);
        moreInfo = head.findViewById(R.id.more_info);
        // Reads the profile field at click time, so it uses whatever the latest load stored.
        moreInfo.setOnClickListener(v -> MoreMenuFragment.create(profile).show(getChildFragmentManager()));
        statusContainer = head.findViewById(R.id.profile_status_container);
        FrameLayout layout = new FrameLayout(Objects.requireNonNull(getActivity()));
        layout.addView(postsRecycler);
        layout.addView(head);
        return layout;
    }

    /**
     * Lets the user set a local first and last name for this user, stored in ProfileRenameDb under
     * the peer id. Reset removes the entry, and both paths reload to apply it.
     */
    private void showEditLocal() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.audio_edit, null);
        EditText title = v.findViewById(R.id.title);
        EditText subtitle = v.findViewById(R.id.subtitle);
        title.setHint(R.string.first_name);
        subtitle.setHint(R.string.last_name);
        title.setText(profile.firstName);
        subtitle.setText(profile.lastName);
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.edit_local)
                .setView(v)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String firstName = title.getText().toString();
                    String lastName = subtitle.getText().toString();
                    // An empty field becomes a single space, so clearing a name still stores a
                    // rename instead of an empty value.
                    if (firstName.isEmpty()) firstName = " ";
                    if (lastName.isEmpty()) lastName = " ";
                    ProfileRenameDb.addRename(profile.getPeerId(), firstName, lastName);
                    reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.reset, (dialog, which) -> {
                    ProfileRenameDb.removeRename(profile.getPeerId());
                    reload();
                })
                .create().show();
    }

    /**
     * Community version of the local rename: one name field, stored in GroupRenameDb under the
     * simple id; an empty field is again stored as a single space.
     */
    private void showEditLocalGroup() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.audio_edit, null);
        EditText title = v.findViewById(R.id.title);
        EditText subtitle = v.findViewById(R.id.subtitle);
        title.setHint(R.string.first_name);
        title.setText(profile.name);
        subtitle.setVisibility(View.GONE);
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.edit_local)
                .setView(v)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String groupName = title.getText().toString();
                    if (groupName.isEmpty()) groupName = " ";
                    GroupRenameDb.addRename(profile.getSimpleId(), groupName);
                    reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.reset, (dialog, which) -> {
                    GroupRenameDb.removeRename(profile.getSimpleId());
                    reload();
                })
                .create().show();
    }

    /**
     * Opens the profile menu sheet and prunes it to fit the page. Block is shown only on other
     * users' pages, community messages only to admins of a community, stats only on one's own
     * page, and each pair (hide/show reposts, favorite/unfavorite, subscribe/unsubscribe) keeps
     * just the item that changes the current state.
     */
    private void showMenu() {
        boolean self = profile.userId == AccountsManager.getCurrentId() && !profile.isGroup;
        MenuBottomSheet bottomSheet = new MenuBottomSheet(getContext(), R.menu.profile_menu);
        if (profile.blacklistedByMe) {
            bottomSheet.getMenu().findItem(R.id.ban_user).setTitle(getString(R.string.unblock_user));
        } else {
            bottomSheet.getMenu().findItem(R.id.ban_user).setTitle(getString(R.string.block_user));
        }
        if (profile.isGroup || self) bottomSheet.getMenu().removeItem(R.id.ban_user);
        if (!profile.isGroup || !profile.isAdmin) bottomSheet.getMenu().removeItem(R.id.group_messages);
        // When hiding is on, the hide item is removed so only show remains, and the other way
        // round.
        bottomSheet.getMenu().removeItem(RepostHideDb.isHideEnabled(profile.getPeerId()) ? R.id.hide_reposts : R.id.show_reposts);
        if (profile.isGroup || !self) bottomSheet.getMenu().removeItem(R.id.stats);
        bottomSheet.getMenu().removeItem(profile.isFavorite ? R.id.favorite : R.id.unfavorite);
        bottomSheet.getMenu().removeItem(profile.isSubscribed ? R.id.subscribe : R.id.unsubscribe);
        // Server actions post back to the main thread to update the profile flag and rerun
        // onLoaded, which refreshes labels and menus; failures are only logged. The repost items
        // change only the local database.
        bottomSheet.setMenuListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.ban_user:
                    if (profile.blacklistedByMe) {
                        unbanUser(profile.userId);
                    } else {
                        banUser(profile.userId);
                    }
                    return true;
                case R.id.copy_id:
                    TextUtils.copyTextToClipboard(String.valueOf(profile.getPeerId()));
                    return true;
                case R.id.copy_name:
                    TextUtils.copyTextToClipboard(profile.toOwner().name);
                    return true;
                case R.id.copy_url:
                    // Uses the username form when the profile has one, otherwise builds a link
                    // from the numeric id with a community or user prefix.
                    TextUtils.copyTextToClipboard((!profile.username.isEmpty()) ? "https://vk.com/" + profile.username :
                            ((profile.isGroup) ? ("https://vk.com/club" + profile.userId) :
                                    ("https://vk.com/id" + profile.userId)));
                    return true;
                case R.id.edit_local:
                    if (profile.isGroup) {
                        showEditLocalGroup();
                    } else {
                        showEditLocal();
                    }
                    return true;
                case R.id.favorite:
                    new FaveAddProfile(profile.getPeerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            getHandler().post(() -> {
                                profile.isFavorite = true;
                                onLoaded();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return true;
                case R.id.group_messages:
                    ((ContainerActivity) getActivity()).navigate(DialogsFragment.createForGroup(profile.userId));
                    return true;
                case R.id.hide_reposts:
                    RepostHideDb.addHide(profile.getPeerId());
                    return true;
                case R.id.show_reposts:
                    RepostHideDb.removeHide(profile.getPeerId());
                    return true;
                case R.id.stats:
                    navigate(TrustedVKFragment.create("https://%s/stats?lang=%s"));
                    return true;
                case R.id.subscribe:
                    new WallSubscribe(profile.getPeerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            getHandler().post(() -> {
                                profile.isSubscribed = true;
                                onLoaded();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return true;
                case R.id.unfavorite:
                    new FaveRemoveProfile(profile.getPeerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            getHandler().post(() -> {
                                profile.isFavorite = false;
                                onLoaded();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return true;
                case R.id.unsubscribe:
                    new WallUnsubscribe(profile.getPeerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            getHandler().post(() -> {
                                profile.isSubscribed = false;
                                onLoaded();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                    return true;
            }
            return false;
        }).show(getFragmentManager());
    }

    /**
     * Asks for confirmation before leaving a community. On success isMember is set on the callback
     * thread and onLoaded is posted; on failure onError is posted.
     */
    private void leaveGroup() {
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.leave_group_question)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    new GroupsLeave(profile.userId).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            profile.isMember = false;
                            getHandler().post(() -> onLoaded());
                        }

                        @Override
                        public void onFailed(Exception e) {
                            getHandler().post(() -> onError());
                            e.printStackTrace();
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Joins without confirmation; the result is handled like in leaveGroup, with isMember set true
     * on success.
     */
    private void joinGroup() {
        new GroupsJoin(profile.userId).exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                profile.isMember = true;
                getHandler().post(ProfileFragment.this::onLoaded);
            }

            @Override
            public void onFailed(Exception e) {
                getHandler().post(ProfileFragment.this::onError);
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a friend request or accepts one. The request is built as a Runnable so it can run at
     * once or after the message dialog, and the AtomicReference lets the dialog fill in the
     * message after the lambda was created.
     */
    @SuppressLint("RestrictedApi")
    private void addFriend() {
        AtomicReference<String> text = new AtomicReference<>(null);
        Runnable r = () -> new FriendsAdd(profile.userId, text.get(), false).exec(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                // A toast appears only when a request can be sent or one is being accepted (status
                // 2), with the accepted text for status 2 and the sent text otherwise; the page
                // reloads either way.
                if (profile.canSendFriendRequest || profile.friend_status == 2) getHandler().post(() ->
                        Toast.makeText(getContext(),
                                ((profile.friend_status == 2) ? R.string.request_accepted : R.string.request_sent),
                                Toast.LENGTH_SHORT).show());
                reload();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(ProfileFragment.this::onError);
            }
        });
        // The optional message dialog appears only for status 0 with requests allowed; an empty
        // message is sent as null.
        if (profile.friend_status == 0 && profile.canSendFriendRequest) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            EditText input = new EditText(activity);
            input.setHint(R.string.add_message);
            int padding = SVApp.dp(16);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.add_to_friends)
                    .setMessage(getString((profile.isFemale ? R.string.add_friend_explain_f :
                            R.string.add_friend_explain_m), profile.firstName + " " + profile.lastName))
                    .setView(input, padding, padding / 2, padding, padding / 2)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                        String message = input.getText().toString();
                        text.set((message.isEmpty()) ? null : message);
                        r.run();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        } else {
            r.run();
        }
    }

    /**
     * Removes the friend or cancels the request, then reloads so the button reflects the new
     * status.
     */
    private void deleteFriend() {
        new FriendsDelete(profile.userId).exec(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                reload();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(ProfileFragment.this::onError);
            }
        });
    }

    /**
     * Blocks the user; the toast and the refresh are posted in that order, so the toast shows
     * before onLoaded swaps the button to unblock.
     */
    private void banUser(int id) {
        new BanUser(id).exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                getHandler().post(() -> Toast.makeText(getContext(), getString(R.string.block_success),
                        Toast.LENGTH_SHORT).show());
                profile.blacklistedByMe = true;
                getHandler().post(ProfileFragment.this::onLoaded);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(ProfileFragment.this::onError);
            }
        });
    }

    /**
     * Mirror of banUser: clears blacklistedByMe and refreshes so the menu and button return to the
     * normal actions.
     */
    private void unbanUser(int id) {
        new UnBanUser(id).exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                getHandler().post(() -> Toast.makeText(getContext(), getString(R.string.unblock_success),
                        Toast.LENGTH_SHORT).show());
                profile.blacklistedByMe = false;
                getHandler().post(ProfileFragment.this::onLoaded);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(ProfileFragment.this::onError);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base toolbar is hidden because the header provides its own collapsing toolbar.
        getToolbarInner().setVisibility(View.GONE);
        LinearLayoutManager llm = (LinearLayoutManager) postsRecycler.getLayoutManager();
        postsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // While the first post is visible the exact offset is read from the recycler;
                // further down scrollY is summed from dy.
                if (llm.findFirstVisibleItemPosition() == 0) {
                    scrollY = recyclerView.computeVerticalScrollOffset();
                } else {
                    scrollY += dy;
                }
                consumeScroll(scrollY);
            }
        });
        // Applies the known inset, padding and saved scroll now that the views and the layout
        // manager exist.
        consumeStatusBar(statusbar);
    }

    /**
     * Maps scroll to header layout. With scrollMaxOffset 200 and scroll 50, y is 150: the offset
     * space gets 150 px and the background moves up 7 px (150 × 0.05, truncated). Once scroll
     * reaches 200, y is 0 and the header starts collapsing.
     */
    private void consumeScroll(int scroll) {
        if (head == null) return;
        int y = Math.max(0, scrollMaxOffset - scroll);
        headOffsetSpace.setMinimumHeight(y);
        backgroundPictureParams.topMargin = (int) (-y * 0.05f);
        profileBackground.requestLayout();
        boolean consume = y == 0;
        // The animation runs only when crossing between offset left and no offset left, not on
        // every scroll step.
        if (consume == consumedToolbar) return;
        consumedToolbar = consume;
        if (toolbarAnimator != null) {
            toolbarAnimator.cancel();
            toolbarAnimator = null;
        }
        View headerCard = head.findViewById(R.id.profile_card_inner);
        View backOverlay = head.findViewById(R.id.profile_background_overlay);
        View headerTexts = head.findViewById(R.id.profile_header_content);
        // The card and the background overlay are moved up by this distance times progress, so at
        // 1 they sit fully above the screen.
        int elevationOffset = headerCard.getMeasuredHeight() + statusbar + SVApp.dp(32);
        // Top margin that centres the small avatar inside the toolbar, added to the status bar
        // inset.
        int centerOfToolbar = (getSuperToolbarHeight() - smallAvatarSize) / 2;
        ViewGroup.MarginLayoutParams headerCardParams = (ViewGroup.MarginLayoutParams) headerCard.getLayoutParams();
        ViewGroup.MarginLayoutParams backOverlayParams = (ViewGroup.MarginLayoutParams) backOverlay.getLayoutParams();
        ViewGroup.MarginLayoutParams avatarParams = (ViewGroup.MarginLayoutParams) avatar.getLayoutParams();
        ViewGroup.MarginLayoutParams headerTextsParams = (ViewGroup.MarginLayoutParams) headerTexts.getLayoutParams();
        // Animates from the current progress to 1 (collapse) or 0 (expand); applyAnimStatic must
        // use the same mapping from progress to layout.
        toolbarAnimator = ValueAnimator.ofFloat(animOffset, consume ? 1.0f : 0.0f)
                .setDuration(ANIM_DURATION);
        toolbarAnimator.addUpdateListener(anim -> {
            animOffset = (float) anim.getAnimatedValue();
            headerCardParams.topMargin = (int) (-elevationOffset * animOffset);
            headerCard.requestLayout();
            ((ViewGroup.MarginLayoutParams) backgroundPictureParams).height = (int) (backgroundPicHeight * (1.0f - animOffset));
            profileBackground.requestLayout();
            profileBackground.setAlpha(1.0f - animOffset);
            backOverlayParams.topMargin = (int) (-elevationOffset * animOffset);
            backOverlay.requestLayout();
            ((ViewGroup.MarginLayoutParams) avatarParams).width =
                    ((ViewGroup.MarginLayoutParams) avatarParams).height = (int) (smallAvatarSize + (bigAvatarSize - smallAvatarSize) * (1.0f - animOffset));
            avatarParams.topMargin = (int) ((statusbar + centerOfToolbar) * animOffset);
            avatar.requestLayout();
            headerTextsParams.topMargin = (int) (headMargin * (1.0f - animOffset));
            headerTexts.requestLayout();
            // Toolbar, its stroke and the compact actions fade in as the header collapses.
            toolbar.setAlpha(animOffset);
            toolbarStroke.setAlpha(animOffset);
            minActions.setAlpha(animOffset);
        });
        toolbarAnimator.start();
    }

    /**
     * Applies the current collapse progress without animating, after an inset change, using the
     * same formulas as the animator in consumeScroll. It also recolours the overlay pieces and the
     * card from the theme card colour.
     */
    private void applyAnimStatic() {
        View headerCard = head.findViewById(R.id.profile_card_inner);
        View backOverlay = head.findViewById(R.id.profile_background_overlay);
        View headerTexts = head.findViewById(R.id.profile_header_content);
        int elevationOffset = headerCard.getMeasuredHeight() + statusbar + SVApp.dp(32);
        int centerOfToolbar = (getSuperToolbarHeight() - smallAvatarSize) / 2;
        ViewGroup.MarginLayoutParams headerCardParams = (ViewGroup.MarginLayoutParams) headerCard.getLayoutParams();
        ViewGroup.MarginLayoutParams backOverlayParams = (ViewGroup.MarginLayoutParams) backOverlay.getLayoutParams();
        ViewGroup.MarginLayoutParams avatarParams = (ViewGroup.MarginLayoutParams) avatar.getLayoutParams();
        ViewGroup.MarginLayoutParams headerTextsParams = (ViewGroup.MarginLayoutParams) headerTexts.getLayoutParams();
        headerCardParams.topMargin = (int) (-elevationOffset * animOffset);
        headerCard.requestLayout();
        ((ViewGroup.MarginLayoutParams) backgroundPictureParams).height = (int) (backgroundPicHeight * (1.0f - animOffset));
        profileBackground.requestLayout();
        profileBackground.setAlpha(1.0f - animOffset);
        backOverlayParams.topMargin = (int) (-elevationOffset * animOffset);
        backOverlay.requestLayout();
        ((ViewGroup.MarginLayoutParams) avatarParams).width =
                ((ViewGroup.MarginLayoutParams) avatarParams).height = (int) (smallAvatarSize + (bigAvatarSize - smallAvatarSize) * (1.0f - animOffset));
        avatarParams.topMargin = (int) ((statusbar + centerOfToolbar) * animOffset);
        avatar.requestLayout();
        headerTextsParams.topMargin = (int) (headMargin * (1.0f - animOffset));
        headerTexts.requestLayout();

        backOverlay.findViewById(R.id.profile_trig1).setBackgroundColor(ThemeEngine.getColor(R.attr.bg_card));
        backOverlay.findViewById(R.id.profile_trig2).setBackgroundColor(ThemeEngine.getColor(R.attr.bg_card));
        backOverlay.findViewById(R.id.profile_trig3).setBackgroundColor(ThemeEngine.getColor(R.attr.bg_card));
        backOverlay.findViewById(R.id.profile_trig4).setBackgroundColor(ThemeEngine.getColor(R.attr.bg_card));
        backOverlay.findViewById(R.id.profile_trig5).setBackgroundColor(ThemeEngine.getColor(R.attr.bg_card));
        headerCard.setBackgroundTintList(ColorStateList.valueOf(ThemeEngine.getColor(R.attr.bg_card)));
        toolbar.setAlpha(animOffset);
        toolbarStroke.setAlpha(animOffset);
        minActions.setAlpha(animOffset);
    }

    /**
     * Null until the first wall response; onLoaded, the menus and the click handlers all read it
     * and are only reached after a load.
     */
    UserProfile profile;

    /**
     * Holds one counter chip: the number and its label.
     */
    private class CounterHolder extends RecyclerView.ViewHolder {
        TextView number, text;

        CounterHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_counter, parent, false));
            number = itemView.findViewById(R.id.counter_num);
            text = itemView.findViewById(R.id.counter_text);
        }
    }

    /**
     * Counter chips under the header, rebuilt by update from the loaded profile; a tap opens the
     * matching list screen.
     */
    public class CountersAdapter extends RecyclerView.Adapter<CounterHolder> {

        @NonNull
        @Override
        public CounterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CounterHolder(parent);
        }

        List<UserProfile.Counter> counters = new ArrayList<>();
        boolean isCountersVisible = false;

        @Override
        public void onBindViewHolder(@NonNull CounterHolder holder, int position) {
            UserProfile.Counter counter = counters.get(position);
            holder.text.setText(counter.name);
            holder.number.setText(TextUtils.truncateNumber(counter.num));
            holder.itemView.setOnClickListener(v -> {
                // Own user page, not a community; groups and audios open the current user's own
                // screens instead of another owner's lists.
                boolean self = (profile.userId == AccountsManager.getCurrentId()) && !profile.isGroup;
                switch (counter.key) {
                    case "members":
                    case "followers":
                        navigate(SingleBigTabFragment.create(FollowersFragment.createFragment(profile.getPeerId())));
                        break;
                    case "groups":
                        if (self) {
                            navigate(new GroupsTabsFragment());
                        } else {
                            navigate(SingleBigTabFragment.create(GroupsFragment.createFragment(profile.userId)));
                        }
                        break;
                    case "friends":
                        navigate(FriendsTabsFragment.createFragment(profile.userId));
                        break;
                    case "photos":
                        navigate(SingleBigTabFragment.create(PhotosFragment.create(profile.getPeerId())));
                        break;
                    case "audios":
                        if (self) {
                            navigate(new MusicFragment());
                        } else {
                            navigate(TracksFragment.createFragment(profile.getPeerId()));
                        }
                        break;
                    case "videos":
                        navigate(SingleBigTabFragment.create(VideosFragment.create(profile.getPeerId())));
                        break;
                }
            });
        }

        /**
         * Rebuilds chips in a fixed order: photos, audios, videos, then groups, friends and
         * followers for users, or members for communities; zero counts are dropped. A user with 10
         * photos, no audio and 3 friends gets photos, then friends.
         */
        public void update() {
            counters.clear();
            int audios = profile.getCounter("audios");
            int photos = profile.getCounter("photos");
            int videos = profile.getCounter("videos");
            if (photos > 0) counters.add(new UserProfile.Counter("photos", photos));
            if (audios > 0) counters.add(new UserProfile.Counter("audios", audios));
            if (videos > 0) counters.add(new UserProfile.Counter("videos", videos));
            if (!profile.isGroup) {
                int followers = profile.getCounter("followers");
                int groups = profile.getCounter("groups");
                int friends = profile.getCounter("friends");
                if (groups > 0) counters.add(new UserProfile.Counter("groups", groups));
                if (friends > 0) counters.add(new UserProfile.Counter("friends", friends));
                if (followers > 0) counters.add(new UserProfile.Counter("followers", followers));
            } else {
                int members = profile.groupMembersCount;
                if (members > 0) counters.add(new UserProfile.Counter("members", members));
            }
            isCountersVisible = !counters.isEmpty();
        }

        @Override
        public int getItemCount() {
            // Nothing is shown before the first profile arrives.
            if (profile == null) return 0;
            return counters.size();
        }
    }

    /**
     * Loads stories first, then the wall page; the wall request runs from both the success and
     * failure callbacks, so a stories error does not block posts. Stories are requested on every
     * call, later pages included.
     */
    @Override
    protected void onLoad() {
        setLoading(true);
        Runnable r = () -> new WallGetExtended(ownerId, offset, POSTS_TO_LOAD_PER_REQUEST_COUNT, "post").exec(new ApiCallback<WallGetExtended.Response>() {
            @Override
            public void onSuccess(WallGetExtended.Response response) {
                // All list and owner map changes happen on the main thread, since the adapter
                // reads these same objects.
                getHandler().post(() -> {
                // The first page replaces old content; later pages append.
                if (offset == 0) clear();
                // The profile is replaced by each page's copy.
                profile = response.profile;
                for (Owner profile : response.profiles) {
                    profiles.put(profile.id, profile);
                }
                for (Owner group : response.groups) {
                    groups.put(group.id, group);
                }
                for (NewsEntry entry : response.entries) {
                    NewsFragment.NewsEntryItem item = new NewsFragment.NewsEntryItem();
                    item.entry = entry;
                    // Owner data comes from the maps; if the source is the profile owner and not
                    // in them, it is taken from the profile itself, otherwise the item has no
                    // owner fields.
                    Owner owner = findOwner(entry.source);
                    if (owner != null) {
                        item.ownerName = owner.name;
                        item.ownerPhoto = owner.avatar;
                        item.verified = owner.verified;
                        item.canRepost = owner.canRepost;
                    } else if (entry.source == profile.userId) {
                        item.ownerName = profile.firstName + " " + profile.lastName;
                        item.ownerPhoto = profile.photo200;
                        item.verified = profile.verified;
                        item.canRepost = !profile.isClosed;
                    }
                    if (entry.signerId != 0)
                        item.creatorName = findOwner(entry.signerId).name;
                    entries.add(item);
                }

                // An empty page marks the end of the wall.
                if (response.entries.isEmpty()) canLoadMore = false;

                // Advances by the page size, not by the number of entries received.
                offset += POSTS_TO_LOAD_PER_REQUEST_COUNT;
                onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                dispatchOnError();
            }
        });
        new StoriesGet(ownerId).exec(new ApiCallback<StoriesGet.Result>() {
            @Override
            public void onSuccess(StoriesGet.Result result) {
                if (!result.stories.isEmpty()) {
                    getHandler().post(() -> {
                        for (StoryBlock block : result.stories) {
                            // Only the block belonging to this page's owner is attached to the
                            // posts adapter.
                            if (block.owner == ownerId) {
                                adapter.attachStoryBlock(block, result.profiles);
                            }
                        }
                    });
                }
                r.run();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                r.run();
            }
        });
    }

    /**
     * Appends an icon for the platform, taken from the online value when it is above 0 and
     * otherwise from the last seen platform. The text gets " d" appended and the final character
     * is replaced by the icon, so the space separates it from the words; with no icon the text is
     * returned unchanged.
     */
    private CharSequence formatOnline(String s, UserProfile profile) {
        Drawable d = getOnlineAppDrawable(OnlineView.parseStatus((profile.online > 0) ? profile.online : profile.lastSeenPlatform));
        if (d == null) return s;
        int size = SVApp.dp(12);
        d.setBounds(0, 0, size, size);
        SpannableString ss = new SpannableString(s + " d");
        ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Maps an online status to a drawable tinted with the theme accent; any status not listed
     * returns null, and formatOnline then adds no icon.
     */
    private Drawable getOnlineAppDrawable(OnlineView.OnlineStatus status) {
        int resid = 0;
        switch (status) {
            case ONLINE_PC:
                resid = R.drawable.monitor;
                break;
            case ONLINE_WINDOWS:
                resid = R.drawable.windows;
                break;
            case ONLINE_ANDROID:
                resid = R.drawable.android;
                break;
            case ONLINE_IOS:
                resid = R.drawable.apple;
                break;
            case ONLINE_MOBILE_GENERIC:
                resid = R.drawable.cellphone_android;
                break;
        }
        if (resid == 0) return null;
        Drawable draw = DrawableUtils.getCloned(resid);
        draw.setColorFilter(SVApp.getThemeColor(R.attr.colorAccent),
                PorterDuff.Mode.SRC_IN);
        return draw;
    }

    /**
     * Rebinds the whole header, counters and posts from the current profile; it runs after each
     * page and after every action that changes a flag.
     */
    @SuppressLint({"SetTextI18n", "RestrictedApi"})
    @Override
    public void onLoaded() {
        super.onLoaded();
        boolean self = (profile.userId == AccountsManager.getCurrentId()) && !profile.isGroup;
        // On one's own page the stored account avatar and name are refreshed from the server data.
        if (self) {
            Account account = AccountsManager.getCurrent();
            account.avatar = profile.photo200;
            account.name = profile.firstName + " " + profile.lastName;
            AccountsManager.updateAccount(account);
        }
        Objects.requireNonNull(postsRecycler.getAdapter()).notifyDataSetChanged();
        ((CountersAdapter) Objects.requireNonNull(countersRecycler.getAdapter())).update();
        countersRecycler.getAdapter().notifyDataSetChanged();
        CharSequence verifiedName = DataSync.formatVerified(profile);
        name.setText(verifiedName);
        minName.setText(verifiedName);
        // Compact button priority: own page edits, admin of a community opens settings, a user who
        // can be messaged opens chat, otherwise the menu.
        if (AccountsManager.getCurrentId() == profile.userId && !profile.isGroup) {
            minBtn.setImageResource(R.drawable.ic_write_24);
            minBtn.setOnClickListener(v -> navigateToEdit());
        } else if (profile.isGroup && profile.isAdmin) {
            minBtn.setImageResource(R.drawable.ic_settings_24);
            minBtn.setOnClickListener(v -> navigateToGroupEdit());
        } else if (profile.canMessage) {
            minBtn.setImageResource(R.drawable.ic_message_outline);
            minBtn.setOnClickListener(v -> navigateToMessages());
        } else {
            minBtn.setImageResource(R.drawable.dots_horizontal);
            minBtn.setOnClickListener(v -> showMenu());
        }
        // Status is cut to 120 characters. An empty status is hidden for visitors, but self and
        // admins see a prompt to set one.
        String stat = TextUtils.truncate(profile.status, 120, 3);
        if (stat.isEmpty()) {
            if (!self && !profile.isAdmin) {
                status.setVisibility(View.GONE);
            } else {
                status.setText(R.string.set_status);
                status.setVisibility(View.VISIBLE);
            }
        } else status.setText(stat);
        // Only the owner or an admin can tap the status to edit it.
        if (self || profile.isAdmin) {
            statusContainer.setOnClickListener(v -> {
                EditText input = new EditText(getActivity());
                input.setHint(R.string.status);
                input.setText(profile.status);
                int padding = getResources().getDimensionPixelSize(R.dimen.edit_padding);
                new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                        .setTitle(R.string.status)
                        .setView(input, padding, padding / 2, padding, padding / 2)
                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> setStatus(input.getText().toString()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
            });
            statusContainer.setClickable(true);
        } else {
            statusContainer.setOnClickListener(null);
            statusContainer.setClickable(false);
        }
        // A gradient chosen by user id shows until the cover loads. The largest cover variant by
        // height is used, blurred if the preference is on, and focused at 30% from the top when
        // cropped.
        profileBackground.getHierarchy().setPlaceholderImage(DrawableUtils
                .getProfileGradient(profile.userId));
        if (profile.cropPhoto != null) {
            ImageRequestBuilder reqb = ImageRequestBuilder.
                    newBuilderWithSource(Uri.parse(profile.cropPhoto.getMaxVariantByHeight().url));
            if (Prefs.isProfileBlurEnabled())
                reqb.setPostprocessor(new NativeBlurPostprocessor(4, 15, 2, false));
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(reqb.build())
                    .build();
            profileBackground.setController(controller);
            profileBackground.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.3f));
        }
        self = profile.userId == AccountsManager.getCurrentId() && !profile.isGroup;
        avatar.setImageURI(profile.photo200);
        avatar.setCurrentAvatar(profile);
        // Final copy of self so the click lambdas below can read it.
        boolean true_self = self;
        // Visitors only open the photo if one exists; the owner or admin gets a menu to open or
        // replace it.
        avatar.setOnClickListener(v -> {
            if (!true_self && !profile.isAdmin) {
                if (profile.hasPhoto) {
                    openProfilePhoto();
                }
                return;
            }
            MenuBottomSheet bottomSheet = new MenuBottomSheet(getActivity(), R.menu.avatar_menu);
            if (!profile.hasPhoto) {
                bottomSheet.getMenu().removeItem(R.id.open);
            }
            bottomSheet.setMenuListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.open:
                        openProfilePhoto();
                        return true;
                    case R.id.choose_from_gallery:
                        // Below Android M the permission counts as granted; otherwise it is
                        // requested and the picker is not opened on this tap.
                        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        if (!granted) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            return false;
                        }
                        // Offers a chooser of content pickers with the gallery picker as an extra
                        // option; the result returns to onActivityResult under AVATAR_REQUEST.
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        Intent newGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        newGalleryIntent.setType("image/*");
                        Intent chooser = Intent.createChooser(galleryIntent, getString(R.string.choose_from_gallery));
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{newGalleryIntent});
                        startActivityForResult(chooser, AVATAR_REQUEST);
                        return true;
                }
                return false;
            }).show(getChildFragmentManager());
        });
        // Deactivated profiles show no action buttons.
        if (!profile.deactivated.isEmpty()) profileBtns.setVisibility(View.GONE);
        else profileBtns.setVisibility(View.VISIBLE);
        if (!profile.isGroup) {
            // Offline users show the deleted text for "deleted", the banned text for any other
            // deactivation value, or the last seen text and date. last_seen is in seconds;
            // multiplying by 1000L gives milliseconds as a long, which avoids int overflow.
            if (profile.online == 0) {
                if (!profile.deactivated.isEmpty()) {
                    switch (profile.deactivated) {
                        case "deleted":
                            lastSeen.setText(R.string.profile_deleted);
                            break;
                        case "banned":
                        default:
                            lastSeen.setText(R.string.profile_banned);
                            break;
                    }
                } else {
                    lastSeen.setText(formatOnline(lastSeenWithSex(profile)
                            + SVApp.formatPostDate(profile.last_seen * 1000L, getContext()), profile));
                }
            } else {
                lastSeen.setText(formatOnline(getString(R.string.online), profile));
            }
        } else {
            // Communities show their description in place of the online line.
            lastSeen.setText(profile.description);
        }
        getToolbarTitle().setText((profile.isGroup) ? profile.name : profile.firstName);
        // The closed-profile notice appears only on other users' closed pages.
        closedProfile.setVisibility((!profile.isGroup && profile.isClosed && profile.userId != AccountsManager.getCurrentId()) ? View.VISIBLE : View.GONE);
        // Main button priority: unblock if blocked, edit on own page, message if allowed, else a
        // friend or community membership action.
        if (profile.blacklistedByMe) {
            profileBtn.setText(R.string.unblock_user);
            profileBtn.setOnClickListener(v -> unbanUser(profile.userId));
        } else if (self) {
            profileBtn.setText(R.string.edit_profile);
            profileBtn.setOnClickListener(v -> navigateToEdit());
        } else if (profile.canMessage) {
            profileBtn.setText(R.string.send_message);
            profileBtn.setOnClickListener(v -> navigateToMessages());
        } else {
            String text;
            // Button text by friend_status: 0 add or subscribe, 1 cancel request or unsubscribe
            // (depending on whether requests are allowed), 2 accept, any other value remove;
            // communities use join or leave.
            switch (profile.friend_status) {
                case 0:
                    text = getString(profile.canSendFriendRequest ? R.string.add_to_friends : R.string.subscribe);
                    break;
                case 1:
                    text = getString(profile.canSendFriendRequest ? R.string.cancel_request : R.string.unsubscribe);
                    break;
                case 2:
                    text = getString(R.string.accept_request);
                    break;
                default:
                    text = getString(R.string.remove_from_friends);
                    break;
            }
            profileBtn.setText((profile.isGroup) ? getString(profile.isMember ? R.string.leave_group : R.string.join_group) : text);
            profileBtn.setOnClickListener(v -> clickFriendsBtn());
        }
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        if (self || profile.canMessage || profile.isGroup || profile.canCall) profileMoreBtn.setVisibility(View.VISIBLE);
        else profileMoreBtn.setVisibility(View.INVISIBLE);
        profileMoreBtn.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.inflate(R.menu.profile_more_menu);
            Menu realMenu = menu.getMenu();
            // The call item stays only when the profile allows calls and the call library is
            // loaded.
            if (!profile.canCall || !SovaVoipWrapper.getInstance().isLoaded()) {
                Logger.d("profile", "Removing call button");
                realMenu.removeItem(R.id.call);
            }
            if (profile.isGroup) {
                realMenu.removeItem(R.id.add_to_friends);
                realMenu.removeItem(R.id.remove_from_friends);
                realMenu.removeItem(R.id.cancel_friend_request);
                realMenu.removeItem((profile.isMember) ? R.id.join_group : R.id.leave_group);
                if (!profile.isMember || !profile.isAdmin) {
                    realMenu.removeItem(R.id.edit_group);
                }
            } else {
                realMenu.removeItem(R.id.join_group);
                realMenu.removeItem(R.id.leave_group);
                realMenu.removeItem(R.id.edit_group);
                // friend_status picks the single friend item to keep: 0 and 2 keep add, 1 keeps
                // cancel, 3 keeps remove; other values keep all three. All three route to
                // clickFriendsBtn, which acts on the status again.
                switch (profile.friend_status) {
                    case 0:
                        realMenu.removeItem(R.id.remove_from_friends);
                        realMenu.removeItem(R.id.cancel_friend_request);
                        break;
                    case 1:
                        realMenu.removeItem(R.id.add_to_friends);
                        realMenu.removeItem(R.id.remove_from_friends);
                        break;
                    case 2:
                        realMenu.removeItem(R.id.remove_from_friends);
                        realMenu.removeItem(R.id.cancel_friend_request);
                        break;
                    case 3:
                        realMenu.removeItem(R.id.add_to_friends);
                        realMenu.removeItem(R.id.cancel_friend_request);
                        break;
                }
                // Friend items are dropped entirely for other users who cannot be messaged.
                if (!true_self && !profile.canMessage) {
                    realMenu.removeItem(R.id.add_to_friends);
                    realMenu.removeItem(R.id.remove_from_friends);
                    realMenu.removeItem(R.id.cancel_friend_request);
                }
                if (true_self) {
                    realMenu.removeItem(R.id.add_to_friends);
                }
            }
            if (!profile.canMessage && !true_self) {
                realMenu.removeItem(R.id.send_message);
            }
            menu.setOnMenuItemClickListener(this);
            menu.show();
        });
        // Communities give the adapter their profile; a create-post header is shown for admin
        // level 2 and above or on one's own page.
        if (profile.isGroup) adapter.groupProfile = profile;
        if (profile.adminLevel >= 2) {
            adapter.setHasCreateHeader(true);
        } else if (profile.getPeerId() == AccountsManager.getCurrentId()) {
            adapter.setHasCreateHeader(true);
        }
        adapter.attachAppButtons(profile.appButtons);
    }

    /**
     * Sets the status with a progress dialog; a community passes its id, a user passes 0. Success
     * closes the dialog and reloads; failure only closes it.
     */
    private void setStatus(String status) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.show();
        new StatusSet(profile.isGroup ? profile.userId : 0, status).exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                getHandler().post(() -> {
                    dialog.cancel();
                    reload();
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(dialog::cancel);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uploads the picked image as the new avatar, with 0 as target for the current user's own
        // page and the peer id otherwise. Progress is ignored, success reloads and errors are only
        // logged.
        if (requestCode == AVATAR_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            int owner = profile.getPeerId();
            Uploader.upload(new PendingAvatarAttachment(selectedImage),
                    (owner == AccountsManager.getCurrentId()) ? 0 : owner, new Uploader.UploadListener<PhotoAttachment>() {
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onUploaded(PhotoAttachment att) {
                    getHandler().post(ProfileFragment.this::reload);
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void openProfilePhoto() {
        // For a closed profile the viewer cannot access, only the 200 px avatar is shown;
        // otherwise up to 500 profile photos are fetched from offset 0 and the viewer opens at the
        // first.
        if (!profile.canAccessClosed && !profile.isGroup) {
            getHandler().post(() -> ViewUtils.showImageViewer(getActivity(), new ArrayList<>(Collections.singleton(new Photo(profile.photo200, 200, 200))), 0));
        } else {
            new PhotosGetProfile(ownerId, 0, 500).exec(new ApiCallback<List<Photo>>() {
                @Override
                public void onSuccess(List<Photo> result) {
                    getHandler().post(() -> ViewUtils.showImageViewer(getActivity(), (ArrayList<Photo>) result, 0));
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void clickFriendsBtn() {
        // Ignored while loading, so a second tap cannot send a duplicate request before the page
        // refreshes.
        if (isLoading()) return;
        if (profile.isGroup) {
            if (profile.isMember) leaveGroup();
            else joinGroup();
        } else {
            // Statuses 0 and 2 add or accept, 1 and 3 delete; any other value does nothing.
            switch (profile.friend_status) {
                case 0:
                case 2:
                    addFriend();
                    break;
                case 1:
                case 3:
                    deleteFriend();
                    break;
            }
        }
    }

    private void navigateToGroupEdit() {
        // Builds the community management page address from the configured host, the API language
        // code and the community id.
        navigate(TrustedVKFragment.create(String.format("https://%s/community_manage/?lang=%s&group_id=%s",
                Prefs.getVKUIHost(), APIExecutor.getLangCode(), profile.userId)));
    }

    private void navigateToEdit() {
        navigate(TrustedVKFragment.create("https://%s/profile?lang=%s"));
    }

    private void navigateToMessages() {
        // Looks up the conversation for this peer and opens the first one returned; a failure is
        // only logged.
        new MessagesGetConversationsById(0, profile.getPeerId()).exec(new ApiCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> result) {
                getHandler().post(() -> navigate(ChatFragment.createNew(result.get(0))));
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Handles the popup opened by the more button; unknown items return false so others can handle
     * them.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_to_friends:
            case R.id.cancel_friend_request:
            case R.id.remove_from_friends:
                clickFriendsBtn();
                return true;
            case R.id.call:
                SovaVoipWrapper.getInstance().startCall(profile.getPeerId());
                return true;
            case R.id.edit_group:
                navigateToGroupEdit();
                return true;
            case R.id.join_group:
                joinGroup();
                return true;
            case R.id.leave_group:
                leaveGroup();
                return true;
            case R.id.send_message:
                navigateToMessages();
                return true;
        }
        return false;
    }

    /**
     * Get localized string like "last seen at" depending on user sex
     * @param profile user profile
     * @return localized string
     */
    public static String lastSeenWithSex(UserProfile profile) {
        // The trailing space lets the caller append the formatted date directly.
        if (profile.isFemale) return SVApp.instance.getString(R.string.last_seen_female) + " ";
        else return SVApp.instance.getString(R.string.last_seen_male) + " ";
    }

    @Override
    protected boolean hideWhenLoading() {
        // Content stays visible while a reload runs.
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected int getToolbarHeight() {
        // 0 stops the base class from reserving toolbar space, because the header draws its own
        // toolbar; getSuperToolbarHeight reads the real height.
        return 0;
    }
}
