/*
 * Displays one owner's profile screen: a collapsing header with cover, avatar, name, status,
 * action buttons and a horizontal counters strip, drawn over a vertical wall list that pages in
 * posts. Loading is a chain of requests: stories first, then owner info (skipped for non-positive
 * ids), then a 20-post wall page. Each result is applied on the main handler, which fills the
 * shared post list and author caches that the wall adapter reads; showContent then rebinds the
 * header from the loaded profile. Wall scrolling updates scrollY, and updateHeader turns it into
 * spacer height and a 0-to-1 collapse fraction that animateHeader and applyHeaderColors apply to
 * the header views. Menus, action sheets and dialogs send API requests that either patch profile
 * flags and call showContent, or call reloadSilently.
 */
package unnamed;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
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
import android.text.style.DynamicDrawableSpan;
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

import androidx.annotation.DrawableRes;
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
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.OnlineView;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.view.recycler.InsetDecoration;
import ru.quavorio.sovalite.voip.CallManager;

/**
 * The fragment is its own PopupMenu listener, so the options menu built in onMoreClick sends its
 * item clicks to onMenuItemClick.
 */
@SuppressLint("InflateParams")
public class ProfileFragment extends ShimmerLoadingFragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Read from the arguments in onCreate and used for the stories, wall, owner-info and photo
     * requests; a non-positive value skips the owner-info request.
     */
    private int ownerId;
    /**
     * Last top padding accepted by setTopPadding; it feeds the sticky inset, the toolbar minimum
     * height and the collapse offsets.
     */
    private int topOffset;
    /**
     * Running estimate of the wall's vertical scroll, restored from saved state in onCreate and
     * passed to updateHeader.
     */
    private int scrollY;
    /**
     * Header height seen at the previous layout pass; onLayoutChanged compares against it to
     * decide whether the insets must be rebuilt.
     */
    private int headerHeight = 0;
    /**
     * Offset of the next wall page. onBeforeReload resets it to 0 and each applied page adds 20; a
     * value of 0 makes the next page replace the lists instead of appending.
     */
    private int pageOffset;
    /**
     * Collapse progress of the header: 0 is fully expanded, 1 fully collapsed. A new animation
     * starts from the current value, so reversing mid-way does not jump.
     */
    private float animFraction;
    /**
     * Cleared when a page comes back empty, which stops the scroll listener from requesting
     * further pages until onBeforeReload sets it again.
     */
    private boolean hasMore = true;
    /**
     * Attached to the activity in onCreate, detached in onDestroy, and handed to the wall adapter
     * in createContentView.
     */
    private AttachmentHolder lifecycleHelper = new AttachmentHolder();
    /**
     * Same list instance the wall adapter renders. applyPage changes it only inside a main-handler
     * post, and showContent then notifies the adapter.
     */
    private List<WallFragment.PostItem> items = new ArrayList<>();
    /**
     * Author cache for users, keyed by positive id; filled from each page's profiles and read by
     * findCacheById.
     */
    private SparseArray<UserOrGroup> profilesById = new SparseArray<>();
    /**
     * Author cache for communities, keyed by positive id; findCacheById reaches it with the
     * negated owner id.
     */
    private SparseArray<UserOrGroup> groupsById = new SparseArray<>();
    /**
     * Null until the first wall page is applied. Most click handlers and showContent dereference
     * it, so they rely on content having loaded.
     */
    private UserProfile profile;
    /**
     * Collapse state at the last updateHeader call, so an animation only starts when the state
     * actually flips.
     */
    private boolean collapsed = false;
    /**
     * Scroll distance after which the header counts as collapsed; it is also added into the sticky
     * inset in setTopPadding.
     */
    private int collapsedHeight = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_header_height_small);
    /**
     * Cover height at fraction 0; the cover shrinks linearly to zero height at fraction 1.
     */
    private int coverHeight = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_header_avatar_offset);
    /**
     * Avatar side at fraction 0; animateHeader interpolates between this and avatarSizeSmall.
     */
    private int avatarSizeFull = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_avatar_size);
    private int avatarSizeSmall = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_header_avatar_size);
    /**
     * Header top margin at fraction 0, scaled down to zero as the header collapses.
     */
    private int statusTopMargin = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.profile_status_top_margin);
    private RecyclerView recyclerView;
    private RecyclerView innerRecycler;
    private AvatarImageView avatarView;
    private SimpleDraweeView coverImage;
    private View rootView;
    private View statusView;
    private TextView actionButton;
    private TextView statusText;
    private View messageView;
    private AppCompatImageView statusIcon, callButton;
    private TextView nameView, titleView2, subtitleView;
    private View verifiedView;
    private View editView;
    private View headerView;
    private View fadingView;
    private Space spacer;
    private ValueAnimator collapseAnimator;
    private Toolbar toolbar2;
    private View toolbarShadow;
    /**
     * Holds the cover image's layout params: updateHeader writes its top margin and the collapse
     * code writes its height.
     */
    private ViewGroup.MarginLayoutParams avatarMargins;
    /**
     * Adapter returned by WallFragment.attachAdapter; it receives the story header, the community
     * owner, composer visibility and app buttons.
     */
    private WallFragment.WallAdapter feedHelper;
    /**
     * Inset decoration currently installed on the wall. setTopPadding removes it before adding a
     * new one, so insets never stack.
     */
    private InsetDecoration stickyHeader;

    /**
     * Stores the owner id under "owner_id"; onCreate reads it back and throws when the arguments
     * are missing, so this factory is the way to build the fragment.
     */
    public static ProfileFragment newInstance(int ownerId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the scroll estimate across recreation so onCreate can restore it before the header is
     * first laid out.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("scroll_y", scrollY);
    }

    /**
     * Resets paging before a reload, so the next applied page clears the old posts and the scroll
     * listener can page again.
     */
    @Override
    protected void onBeforeReload() {
        pageOffset = 0;
        hasMore = true;
    }

    /**
     * Clears the posts and both author caches together, so no author entry outlives the posts that
     * referenced it.
     */
    private void clearItems() {
        items.clear();
        profilesById.clear();
        groupsById.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Fails fast when the fragment was created without newInstance, since every request below
        // needs the owner id.
        if (args == null) throw new RuntimeException("Arguments is null!");
        ownerId = args.getInt("owner_id");
        lifecycleHelper.attach(getActivity());
        if (savedInstanceState != null)
            scrollY = savedInstanceState.getInt("scroll_y");
    }

    /**
     * Detaches the helper attached in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.detach(getActivity());
    }

    /**
     * Looks up a user first by the id as given; if none, looks up the community cache with the
     * negated id, e.g. -42 reads groupsById at 42. Returns null when neither cache has an entry.
     */
    private UserOrGroup findCacheById(int id) {
        UserOrGroup profile = profilesById.get(id);
        if (profile != null) return profile;
        return groupsById.get(-id);
    }

    /**
     * Rebuilds the wall's top inset from the padding plus, once the header exists, its height, 64
     * dp and collapsedHeight. Example with padding 80, header 500, 64 dp = 192 px and
     * collapsedHeight 150: inset 922 px. A zero padding is ignored once a non-zero offset is
     * known.
     */
    @Override
    public void setTopPadding(int topPadding) {
        if (topPadding == 0 && topOffset != 0) return;
        topOffset = topPadding;
        // The old decoration must be removed first; adding a second one would stack both insets.
        if (stickyHeader != null && innerRecycler != null) innerRecycler.removeItemDecoration(stickyHeader);
        stickyHeader = new InsetDecoration(
                topPadding + (headerView != null ? (headerView.getHeight() + SVApp.dpToPx(64) + collapsedHeight) : 0), getBottomPadding(), 1, 1
        );
        if (innerRecycler != null) innerRecycler.addItemDecoration(stickyHeader);
        // toolbar2 exists only after createContentView, which is also when rootView is set, so
        // applyHeaderColors can reach the header views.
        if (toolbar2 != null) {
            toolbar2.setMinimumHeight(getBaseHeight() + topPadding);
            applyHeaderColors();
        }
        // Re-runs the header geometry so the spacer and cover match the new offset at the current
        // scroll.
        updateHeader(scrollY);
        super.setTopPadding(topPadding);
    }

    /**
     * Uses the superclass height because this class overrides getActionBarHeight to return 0 for
     * the base toolbar.
     */
    private int getBaseHeight() {
        return super.getActionBarHeight();
    }

    /**
     * Starts the load chain: stories, then owner info, then a wall page. Each step runs the next
     * on both success and failure; only a wall failure shows the error state. The scroll listener
     * also calls this for later pages, so every page repeats the stories and owner-info requests.
     */
    @Override
    protected void loadData() {
        setLoading(true);
        // Shared between the owner-info callback, which may fill it, and applyPage, which reads
        // it; it stays null when that request is skipped or fails.
        AtomicReference<UserDates.Dates> dates = new AtomicReference<>();
        Runnable start = () -> loadPosts(dates);
        Runnable ownerInfo = () -> loadOwnerInfo(start, dates);
        GetStoriesRequest request = new GetStoriesRequest(ownerId);
        request.exec(new ApiCallback<GetStoriesRequest.StoriesResult>() {
            @Override
            public void onSuccess(GetStoriesRequest.StoriesResult obj) {
                // Stories are applied on the main handler only when some exist, while the
                // owner-info step starts at once on the callback thread without waiting for them.
                if (!obj.stories.isEmpty()) getMainHandler().post(() -> applyStories(obj));
                ownerInfo.run();
            }

            // Only story groups owned by this profile become the wall's story header; if several
            // match, the last one set remains.
            private void applyStories(GetStoriesRequest.StoriesResult obj) {
                for (StoryGroup story : obj.stories) {
                    if (story.ownerId == ownerId)
                        feedHelper.setStoryHeader(story, obj.profiles);
                }
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                ownerInfo.run();
            }
        });
    }

    /**
     * Requests 20 wall entries of type "post" starting at pageOffset for this owner.
     */
    private void loadPosts(AtomicReference<UserDates.Dates> dates) {
        GetWallRequest request = new GetWallRequest(ownerId, pageOffset, 20, "post");
        request.exec(new ApiCallback<GetWallRequest.WallResult>() {
            @Override
            public void onSuccess(GetWallRequest.WallResult obj) {
                // The lists the adapter reads are changed on the UI thread only.
                getMainHandler().post(() -> applyPage(obj));
            }

            // Turns a wall page into adapter rows. The first page (offset 0) replaces everything;
            // later pages append. The owner object is replaced on every page.
            private void applyPage(GetWallRequest.WallResult obj) {
                if (pageOffset == 0) {
                    clearItems();
                }
                profile = obj.owner;
                // A result from the owner-info step is stored into the owner's avatar field before
                // any post is built.
                if (dates.get() != null) profile.avatar = dates.get();
                for (UserOrGroup item : obj.profiles) profilesById.put(item.id, item);
                for (UserOrGroup item : obj.groups) groupsById.put(item.id, item);
                // Each post's author row comes from the caches, or from the owner when the source
                // is the owner itself; the verified and open/closed flags are copied into isFromAd
                // and isLast as the adapter expects them.
                for (FeedPost item : obj.posts) {
                    WallFragment.PostItem post = new WallFragment.PostItem();
                    post.post = item;
                    UserOrGroup group = findCacheById(item.sourceId);
                    if (group != null) {
                        post.text = group.name;
                        post.avatarUrl = group.photoUrl;
                        post.isFromAd = group.verified;
                        post.isLast = group.open;
                    } else if (item.sourceId == profile.id) {
                        post.text = profile.firstName + " " + profile.lastName;
                        post.avatarUrl = profile.photo200;
                        post.isFromAd = profile.verified;
                        post.isLast = !profile.isClosed;
                    }
                    // A non-zero signer id sets the repost label from the cached author's name.
                    if (item.signerId != 0) {
                        post.repostLabel = findCacheById(item.signerId).name;
                    }
                    items.add(post);
                }
                // An empty page marks the end of the wall; the offset is still advanced below.
                if (obj.posts.isEmpty()) {
                    hasMore = false;
                }
                // Advances by the fixed page size, not by the number returned; e.g. the third page
                // is requested at offset 40.
                pageOffset += 20;
                showContentAfterLoad();
            }

            private void showContentAfterLoad() {
                showContent();
            }

            // Wall failures switch to the error view; stories and owner-info failures never do.
            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                postShowError();
            }
        });
    }

    /**
     * Fetches owner info only for positive ids; non-positive ids continue the chain at once with
     * the shared reference left null. Both success and failure then run the next step.
     */
    private void loadOwnerInfo(Runnable cb, AtomicReference<UserDates.Dates> dates) {
        if (ownerId <= 0) {
            cb.run();
            return;
        }
        UserDates request = new UserDates(ownerId);
        request.exec(new ApiCallback<UserDates.Dates>() {
            @Override
            public void onSuccess(UserDates.Dates obj) {
                dates.set(obj);
                cb.run();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                cb.run();
            }
        });
    }

    /**
     * Routes popup items. Three ids share onPrimaryClick (join/leave for communities, friend
     * action for users). action_block runs joinGroup and action_unblock runs showLeaveDialog;
     * onMoreClick keeps only the one matching the current membership. Unhandled ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_open_profile:
            case R.id.action_add_in_favorites:
            case R.id.action_add: {
                onPrimaryClick();
                return true;
            }

            case R.id.action_call: {
                CallManager.getInstance().startCall(profile.getOwnerId());
                return true;
            }

            case R.id.action_manage: {
                openCommunityManage();
                return true;
            }

            case R.id.action_block: {
                joinGroup();
                return true;
            }

            case R.id.action_unblock: {
                showLeaveDialog();
                return true;
            }

            case R.id.action_subs:
                openChat();
                return true;
        }
        return false;
    }

    /**
     * Builds a frame with the wall list below and the inflated header layout above it. The header
     * is inflated without a parent, which is what the class-level lint suppression covers.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile, null, false);
        headerView = rootView.findViewById(R.id.header_layout);
        statusIcon = rootView.findViewById(R.id.status_button);
        callButton = rootView.findViewById(R.id.message_button);
        actionButton = rootView.findViewById(R.id.set_status_button);
        statusView = rootView.findViewById(2131362663);
        fadingView = rootView.findViewById(R.id.fading_view);
        toolbar2 = rootView.findViewById(R.id.toolbar2);
        spacer = rootView.findViewById(R.id.spacer);
        recyclerView = rootView.findViewById(R.id.list);
        // The wall list is created in code rather than inflated, given a fixed id and the theme
        // background, then placed under the header.
        innerRecycler = new RecyclerView(Objects.requireNonNull(getActivity()));
        innerRecycler.setId(R.id.hashtagsRecycler);
        innerRecycler.setBackgroundColor(SVApp.resolveColor(R.attr.background));
        toolbarShadow = rootView.findViewById(R.id.toolbarShadow);
        // Tapping the collapsed toolbar jumps the wall back to the first item.
        toolbar2.setOnClickListener(this::onToolbarClick);
        // Before the first layout pass this reads 0, so the first real layout differs and makes
        // onLayoutChanged rebuild the insets.
        headerHeight = headerView.getHeight();
        // Registered and then dispatched once at once, so the layout check runs even before a real
        // layout happens.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutChanged);
        rootView.getViewTreeObserver().dispatchOnGlobalLayout();
        rootView.findViewById(R.id.status_edit_button).setOnClickListener(this::onActionsClick);
        // The counters strip scrolls horizontally and does not take part in nested scrolling.
        FastScrollLinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ProfileFragment.CountersAdapter());
        LinearLayoutManager wallLayoutManager = new FastScrollLinearLayoutManager(getActivity());
        innerRecycler.setLayoutManager(wallLayoutManager);
        // The adapter gets the same list and caches this class fills, so applyPage changes appear
        // once showContent notifies it.
        feedHelper = WallFragment.attachAdapter(innerRecycler, items, profilesById, groupsById, lifecycleHelper);
        // Pages in more posts when idle, more exist, the list is non-empty and the last visible
        // row is within five of the end; e.g. with 20 items, last visible index 15 triggers a
        // load.
        innerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isLoading() && hasMore && !items.isEmpty() && wallLayoutManager.findLastVisibleItemPosition() >= items.size() - 5)
                    loadData();
            }
        });
        nameView = rootView.findViewById(R.id.name_text);
        titleView2 = rootView.findViewById(R.id.message_title);
        statusText = rootView.findViewById(R.id.status_text);
        avatarView = rootView.findViewById(R.id.avatar);
        coverImage = rootView.findViewById(R.id.bg_baner);
        // Stored for updateHeader, which shifts the cover by a small negative top margin while the
        // header expands.
        avatarMargins = (ViewGroup.MarginLayoutParams) coverImage.getLayoutParams();
        subtitleView = rootView.findViewById(R.id.subtitle_text);
        verifiedView = rootView.findViewById(R.id.badge);
        messageView = rootView.findViewById(R.id.message_name);
        messageView.setOnClickListener(this::onInfoClick);
        editView = rootView.findViewById(R.id.edit_button);
        // The wall is added first so the header draws on top of it; the sticky inset keeps the
        // first wall rows below the header.
        FrameLayout frame = new FrameLayout(Objects.requireNonNull(getActivity()));
        frame.addView(innerRecycler);
        frame.addView(rootView);
        return frame;
    }

    private void onToolbarClick(View v) {
        innerRecycler.scrollToPosition(0);
    }

    /**
     * Rebuilds the insets only when the header height really changed, so ordinary layout passes do
     * not replace the decoration each time.
     */
    private void onLayoutChanged() {
        if (headerHeight != headerView.getHeight())
            setTopPadding(topOffset);
        headerHeight = headerView.getHeight();
    }

    private void onActionsClick(View v) {
        showActionsMenu();
    }

    /**
     * Shows the info sheet in the child fragment manager, so it belongs to this fragment.
     */
    private void onInfoClick(View v) {
        ProfileInfoSheet.newInstance(profile)
                .showIn(getChildFragmentManager());
    }

    /**
     * Prefills both fields with the profile's current first and last name; Save stores them
     * through ProfileRenameStore and Reset removes the stored entry.
     */
    private void showEditNameDialog() {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_edit_alert, null);
        EditText title = view.findViewById(R.id.title);
        EditText desc = view.findViewById(R.id.description);
        title.setHint(R.string.name);
        desc.setHint(R.string.last_name);
        title.setText(profile.firstName);
        desc.setText(profile.lastName);
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.change_name)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> onNameConfirmed(title, desc, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.reset, (dialog, which) -> onNameCleared(dialog, which))
                .create().show();
    }

    /**
     * Empty fields are replaced with a single space before storing, keyed by the owner id; the
     * silent reload then re-reads the profile with the new name.
     */
    private void onNameConfirmed(EditText title, EditText desc, DialogInterface dialog, int which) {
        String name = title.getText().toString();
        String lastName = desc.getText().toString();
        if (name.isEmpty()) name = " ";
        if (lastName.isEmpty()) lastName = " ";
        ProfileRenameStore.setProfileName(profile.getOwnerId(), name, lastName);
        reloadSilently();
    }

    /**
     * Removes the stored name for this owner and reloads so the name from the response shows
     * again.
     */
    private void onNameCleared(DialogInterface dialog, int which) {
        ProfileRenameStore.removeProfileName(profile.getOwnerId());
        reloadSilently();
    }

    /**
     * Same dialog layout as the name editor with the second field hidden, for a community's single
     * name.
     */
    private void showEditTitleDialog() {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_edit_alert, null);
        EditText title = view.findViewById(R.id.title);
        EditText desc = view.findViewById(R.id.description);
        title.setHint(R.string.name);
        title.setText(profile.name);
        desc.setVisibility(View.GONE);
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.change_name)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> onTitleConfirmed(title, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.reset, (dialog, which) -> onTitleCleared(dialog, which))
                .create().show();
    }

    /**
     * An empty title is stored as a single space, keyed by the community id, followed by a silent
     * reload.
     */
    private void onTitleConfirmed(EditText title, DialogInterface dialog, int which) {
        String name = title.getText().toString();
        if (name.isEmpty()) name = " ";
        GroupRenameStore.setGroupName(profile.getGroupId(), name);
        reloadSilently();
    }

    private void onTitleCleared(DialogInterface dialog, int which) {
        GroupRenameStore.removeGroupName(profile.getGroupId());
        reloadSilently();
    }

    /**
     * Builds two sheets: items are shown at once, and options appear only when the user picks the
     * more entry. Both use one listener, which must refer to itself; it is stored in listenerRef
     * at the end of this method and read back when the more entry is picked.
     */
    private void showActionsMenu() {
        // Own page means the current account's id and not a community.
        boolean isMe = profile.id == AccountManager.getCurrentId() && !profile.isGroup;
        List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>(),
                options = new ArrayList<>();
        // Community admins get an entry labelled open_chat whose handler opens DialogsFragment2
        // for the community id.
        if (profile.isGroup && profile.isAdmin)
            options.add(new ActionSheetDialog.ActionSheetItem(R.id.change_group_name, R.string.open_chat));
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.copy_name, R.string.copy_name));
        (isMe ? items : options).add(new ActionSheetDialog.ActionSheetItem(R.id.copy_link, R.string.copy_link));
        options.add(new ActionSheetDialog.ActionSheetItem(R.id.copy_id, R.string.copy_id));
        // The repost entry toggles: show when RepostHideStore already hides this owner, hide
        // otherwise.
        options.add(RepostHideStore.isHidden(profile.getOwnerId())
                ? new ActionSheetDialog.ActionSheetItem(R.id.show_reposts, R.string.show_reposts)
                : new ActionSheetDialog.ActionSheetItem(R.id.hide_reposts, R.string.hide_reposts));
        // Stats are offered only on one's own user page.
        if (isMe && !profile.isGroup)
            options.add(new ActionSheetDialog.ActionSheetItem(R.id.view_stats, R.string.view_stats));
        options.add(new ActionSheetDialog.ActionSheetItem(R.id.edit_profile, R.string.change_name));
        // The favorite entry toggles on isFavorite and always sits on the first sheet.
        items.add(profile.isFavorite ? new ActionSheetDialog.ActionSheetItem(R.id.delete_profile, R.string.remove_profile) :
                new ActionSheetDialog.ActionSheetItem(R.id.add_profile, R.string.add_profile));
        // Follow/unfollow is offered on communities and on other users, never on one's own user
        // page.
        if (!isMe || profile.isGroup)
            items.add(profile.isSubscribed ? new ActionSheetDialog.ActionSheetItem(R.id.remove_subscriber, R.string.do_not_follow) :
                    new ActionSheetDialog.ActionSheetItem(R.id.add_subscriber, R.string.follow));
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.copy_more, R.string.more));
        // Only other users get this numeric-id entry; its label follows blacklistedByMe and its
        // handler below blocks or unblocks.
        if (!profile.isGroup && !isMe)
            items.add(new ActionSheetDialog.ActionSheetItem(2131361913,
                    !profile.blacklistedByMe ? R.string.add_to_favorites : R.string.remove_from_favorites, true));
        AtomicReference<ActionSheetDialog.ItemClickListener> listenerRef = new AtomicReference<>();
        // Returns true for handled entries; unknown values return false.
        ActionSheetDialog.ItemClickListener listener = item -> {
            switch (item.value) {
                // Toggles the block state: already blocked users are unblocked, others are
                // blocked.
                case 2131361913: {
                    if (profile.blacklistedByMe)
                        unblockUser(profile.id);
                    else
                        blockUser(profile.id);
                    return true;
                }

                case R.id.copy_id: {
                    TextUtils2.copyToClipboard(String.valueOf(profile.getOwnerId()));
                    return true;
                }

                // Copies the name given by the profile's presenter.
                case R.id.copy_name: {
                    TextUtils2.copyToClipboard(profile.getPresenter().name);
                    return true;
                }

                // Uses the screen name when non-empty; otherwise builds the link from a community
                // or user prefix followed by the numeric id.
                case R.id.copy_link: {
                    TextUtils2.copyToClipboard(!profile.screenName.isEmpty() ? "https://vk.com/" + profile.screenName :
                            profile.isGroup ? "https://vk.com/club" + profile.id : "https://vk.com/id" + profile.id);
                    return true;
                }

                // Communities get the single-field title dialog, users the first/last name dialog.
                case R.id.edit_profile: {
                    if (profile.isGroup)
                        showEditTitleDialog();
                    else
                        showEditNameDialog();
                    return true;
                }

                // On success the favorite flag is set locally and the screen redrawn; a failure is
                // only logged, leaving the sheet and screen unchanged.
                case R.id.add_profile: {
                    new AddUserOrGroup(profile.getOwnerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void obj) {
                            // The local bookmark flag is changed and the screen redrawn on the main
                            // handler, without reloading from the server.
                            getMainHandler().post(() -> applyChange());
                        }

                        private void applyChange() {
                            profile.isFavorite = true;
                            showContent();
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    return true;
                }

                // Opens DialogsFragment2 for the community id.
                case R.id.change_group_name: {
                    showFragment(DialogsFragment2.newInstance(profile.id));
                    return true;
                }

                // Changes only RepostHideStore; nothing is redrawn here.
                case R.id.hide_reposts: {
                    RepostHideStore.hide(profile.getOwnerId());
                    return true;
                }

                // Opens the second sheet with the collected options and the shared listener read
                // from listenerRef.
                case R.id.copy_more: {
                    UiHelper.createActionSheet(getActivity())
                            .setItems(options)
                            .setClickListener(listenerRef.get())
                            .present();
                    return true;
                }

                case R.id.show_reposts: {
                    RepostHideStore.unhide(profile.getOwnerId());
                    return true;
                }

                // Passes the template with both placeholders unfilled to newInstanceFromTemplate.
                case R.id.view_stats: {
                    showFragment(UrlWebFragment.newInstanceFromTemplate("https://%s/stats?lang=%s"));
                    return true;
                }

                // On success the subscribed flag is set on the main handler and the screen
                // redrawn; failures are only logged.
                case R.id.add_subscriber: {
                    new SubscribeRequest(profile.getOwnerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void obj) {
                            getMainHandler().post(() -> applyChange());
                        }

                        private void applyChange() {
                            profile.isSubscribed = true;
                            showContent();
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    return true;
                }

                // Clears the favorite flag after a successful removal and redraws; failures are
                // only logged.
                case R.id.delete_profile: {
                    new RemoveUserOrGroup(profile.getOwnerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void obj) {
                            getMainHandler().post(() -> applyChange());
                        }

                        private void applyChange() {
                            profile.isFavorite = false;
                            showContent();
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    return true;
                }

                // Clears the subscribed flag after a successful unsubscribe and redraws; failures
                // are only logged.
                case R.id.remove_subscriber: {
                    new UnsubscribeRequest(profile.getOwnerId()).exec(new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void obj) {
                            getMainHandler().post(() -> applyChange());
                        }

                        private void applyChange() {
                            profile.isSubscribed = false;
                            showContent();
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    return true;
                }
            }
            return false;
        };
        // The sheet is presented first and the listener stored afterwards; the more entry can only
        // be picked after this method returns.
        UiHelper.createActionSheet(getActivity())
                .setItems(items)
                .setClickListener(listener)
                .present();
        listenerRef.set(listener);
    }

    /**
     * Asks for confirmation before leaving; cancel closes the dialog without a request.
     */
    private void showLeaveDialog() {
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.want_block)
                .setPositiveButton(android.R.string.ok, this::leaveGroup)
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * On success clears the membership flag and redraws; on failure shows the error state.
     */
    private void leaveGroup(DialogInterface dialog, int which) {
        LeaveGroup request = new LeaveGroup(profile.id);
        request.exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                profile.isMember = false;
                getMainHandler().post(ProfileFragment.this::showContent);
            }

            @Override
            public void onFailed(Exception ex) {
                getMainHandler().post(ProfileFragment.this::showError);
                ex.printStackTrace();
            }
        });
    }

    /**
     * On success sets the membership flag and redraws, so the action button and menu switch to the
     * leave path; on failure shows the error state.
     */
    private void joinGroup() {
        JoinGroup request = new JoinGroup(profile.id);
        request.exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                profile.isMember = true;
                getMainHandler().post(ProfileFragment.this::showContent);
            }

            @Override
            public void onFailed(Exception ex) {
                getMainHandler().post(ProfileFragment.this::showError);
                ex.printStackTrace();
            }
        });
    }

    /**
     * A message dialog appears only when no request exists yet (status 0) and requests may be
     * sent; every other case, e.g. status 2, sends at once with a null message. The dialog text
     * resource is chosen by isFemale.
     */
    @SuppressLint("RestrictedApi")
    private void showFriendRequestDialog() {
        AtomicReference<String> message = new AtomicReference<>(null);
        Runnable action = () -> sendFriendRequest(message);
        if (profile.friendStatus == 0 && profile.canSendFriendRequest) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            EditText input = new EditText(activity);
            input.setHint(R.string.enter_status_msg);
            int padding = SVApp.dpToPx(16);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.send_request)
                    .setMessage(getString(
                            profile.isFemale ? R.string.send_request_to_admin :
                                    R.string.send_request_to_user,
                            profile.firstName + " " + profile.lastName))
                    .setView(input, padding, padding / 2, padding, padding / 2)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> onRequestMessageConfirmed(input, message, action, dialog, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        } else action.run();
    }

    /**
     * Sends the request with the id, the optional message and false. A toast follows when requests
     * may be sent or an incoming request is accepted (status 2), then the page reloads silently.
     */
    private void sendFriendRequest(AtomicReference<String> message) {
        AddFriend request = new AddFriend(profile.id, message.get(), false);
        request.exec(new ApiCallback<Integer>() {
            @Override
            public void onSuccess(Integer obj) {
                if (profile.canSendFriendRequest || profile.friendStatus == 2)
                    getMainHandler().post(this::showToast);
                reloadSilently();
            }

            // Status 2 means an incoming request was accepted, so that message is shown; otherwise
            // the sent message is shown.
            private void showToast() {
                Toast.makeText(getContext(),
                        profile.friendStatus == 2 ?
                                R.string.request_accepted : R.string.request_send, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                getMainHandler().post(ProfileFragment.this::showError);
            }
        });
    }

    /**
     * Static so it holds no fragment reference; an empty message is stored as null so the request
     * goes out without one.
     */
    private static void onRequestMessageConfirmed(EditText input, AtomicReference<String> message,
                                               Runnable action, DialogInterface dialog, int which) {
        String text = input.getText().toString();
        message.set(text.isEmpty() ? null : text);
        action.run();
    }

    /**
     * On success reloads silently so the friend status is re-read; on failure shows the error
     * state.
     */
    private void removeFriend() {
        DeleteFriend request = new DeleteFriend(profile.id);
        request.exec(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                reloadSilently();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                getMainHandler().post(ProfileFragment.this::showError);
            }
        });
    }

    /**
     * On success shows the add_in_fav toast, sets blacklistedByMe and redraws, which switches the
     * action button to the unblock path.
     */
    private void blockUser(int userId) {
        BlockUserRequest request = new BlockUserRequest(userId);
        request.exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                getMainHandler().post(this::showToast);
                profile.blacklistedByMe = true;
                getMainHandler().post(ProfileFragment.this::showContent);
            }

            private void showToast() {
                Toast.makeText(getContext(), getString(R.string.add_in_fav), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                getMainHandler().post(ProfileFragment.this::showError);
            }
        });
    }

    /**
     * On success shows the remove_from_fav toast, clears blacklistedByMe and redraws.
     */
    private void unblockUser(int userId) {
        UnblockUserRequest request = new UnblockUserRequest(userId);
        request.exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                getMainHandler().post(this::showToast);
                profile.blacklistedByMe = false;
                getMainHandler().post(ProfileFragment.this::showContent);
            }

            private void showToast() {
                Toast.makeText(getContext(), getString(R.string.remove_from_fav), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                getMainHandler().post(ProfileFragment.this::showError);
            }
        });
    }

    /**
     * Hides the base toolbar, since toolbar2 inside the header takes its place, then tracks wall
     * scrolling for the header.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        LinearLayoutManager layoutManager = (LinearLayoutManager)
                innerRecycler.getLayoutManager();
        assert layoutManager != null;
        innerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull
                                           RecyclerView recyclerView, int dx, int dy) {
                // While the first row is visible the offset is read from the list itself, which
                // resets any drift from summing dy; deeper in the list dy is accumulated.
                if (layoutManager.findFirstVisibleItemPosition() == 0)
                    scrollY = recyclerView.computeVerticalScrollOffset();
                else scrollY += dy;
                updateHeader(scrollY);
            }
        });
        // Installs the sticky inset now that the header views exist.
        setTopPadding(topOffset);
    }

    /**
     * Converts scroll into header geometry. Example: collapsedHeight 150, scrollY 40 gives
     * headerScrollY 110, spacer min height 110 and cover top margin -5; any scrollY of 150 or more
     * gives 0, which counts as collapsed.
     */
    private void updateHeader(int scrollY) {
        // setTopPadding can call this before createContentView has run; nothing exists to move
        // then.
        if (rootView == null) return;
        int headerScrollY = Math.max(0, collapsedHeight - scrollY);
        spacer.setMinimumHeight(headerScrollY);
        avatarMargins.topMargin = (int) (-headerScrollY * 0.05f);
        coverImage.requestLayout();
        boolean isCollapsed = headerScrollY == 0;
        // Per-scroll geometry always updates, but the collapse animation only starts when the
        // state flips.
        if (isCollapsed == collapsed) return;
        collapsed = isCollapsed;
        // A running animation is cancelled; the new one starts from the current animFraction, so
        // the header reverses smoothly.
        if (collapseAnimator != null) {
            collapseAnimator.cancel();
            collapseAnimator = null;
        }
        View nameLayout = rootView.findViewById(R.id.name_layout),
                iconView = rootView.findViewById(R.id.status_icon),
                headerView = rootView.findViewById(R.id.header_layout);
        // Offsets are fixed for the whole animation: tmpOffset lifts name and icon above the top;
        // widthOffset centres the small avatar in the bar, e.g. base 168 and small 96 give 36.
        int baseAvatarSize = getBaseHeight();
        int tmpOffset = nameLayout.getMeasuredHeight() + topOffset + SVApp.dpToPx(32);
        int widthOffset = (baseAvatarSize - avatarSizeSmall) / 2;
        ViewGroup.MarginLayoutParams nameLayoutMargins = (ViewGroup.MarginLayoutParams) nameLayout.getLayoutParams();
        ViewGroup.MarginLayoutParams iconMargins = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        ViewGroup.MarginLayoutParams avatarLayoutParams = (ViewGroup.MarginLayoutParams) avatarView.getLayoutParams();
        ViewGroup.MarginLayoutParams statusMargins = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
        // Runs 150 ms toward 1 when collapsing or 0 when expanding.
        collapseAnimator = ValueAnimator.ofFloat(animFraction, isCollapsed ? 1f : 0f).setDuration(150);
        collapseAnimator.addUpdateListener(animator -> animateHeader(nameLayoutMargins, tmpOffset, nameLayout, iconMargins,
                iconView, avatarLayoutParams, widthOffset, statusMargins, headerView, animator));
        collapseAnimator.start();
    }

    /**
     * Applies one animation frame at fraction f: name and icon move up by tmpOffset*f, the cover
     * shrinks to coverHeight*(1-f) and fades, the avatar side goes from full to small, and
     * toolbar, shadow and fading view fade in with f. Example: full 240, small 96, f 0.5 gives a
     * 168 px avatar.
     */
    private void animateHeader(ViewGroup.MarginLayoutParams nameLayoutMargins, int tmpOffset, View nameLayout,
                               ViewGroup.MarginLayoutParams iconMargins, View iconView, ViewGroup.MarginLayoutParams avatarLayoutParams,
                               int widthOffset, ViewGroup.MarginLayoutParams statusMargins, View headerView,
                               ValueAnimator animation) {
        animFraction = (float) animation.getAnimatedValue();
        nameLayoutMargins.topMargin = (int) (-tmpOffset * animFraction);
        nameLayout.requestLayout();
        avatarMargins.height = (int) (coverHeight * (1 - animFraction));
        coverImage.requestLayout();
        coverImage.setAlpha(1 - animFraction);
        iconMargins.topMargin = (int) (-tmpOffset * animFraction);
        iconView.requestLayout();
        avatarLayoutParams.width = avatarLayoutParams.height = (int) (avatarSizeSmall +
                (avatarSizeFull - avatarSizeSmall) * (1 - animFraction));
        avatarLayoutParams.topMargin = (int) ((widthOffset + topOffset) * animFraction);
        avatarView.requestLayout();
        statusMargins.topMargin = (int) (statusTopMargin * (1 - animFraction));
        headerView.requestLayout();
        toolbar2.setAlpha(animFraction);
        toolbarShadow.setAlpha(animFraction);
        fadingView.setAlpha(animFraction);
    }

    /**
     * Reapplies the same geometry as animateHeader for the stored fraction without animating,
     * after padding changes, then paints the counter labels inside the status icon and the name
     * layout with the theme's winds_background color.
     */
    private void applyHeaderColors() {
        View nameLayout = rootView.findViewById(R.id.name_layout),
                iconView = rootView.findViewById(R.id.status_icon),
                headerView = rootView.findViewById(R.id.header_layout);
        int baseAvatarSize = getBaseHeight();
        int tmpOffset = nameLayout.getMeasuredHeight() + topOffset + SVApp.dpToPx(32);
        int widthOffset = (baseAvatarSize - avatarSizeSmall) / 2;
        ViewGroup.MarginLayoutParams nameLayoutMargins = (ViewGroup.MarginLayoutParams) nameLayout.getLayoutParams();
        ViewGroup.MarginLayoutParams iconMargins = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        ViewGroup.MarginLayoutParams avatarLayoutParams = (ViewGroup.MarginLayoutParams) avatarView.getLayoutParams();
        ViewGroup.MarginLayoutParams statusMargins = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
        nameLayoutMargins.topMargin = (int) (-tmpOffset * animFraction);
        nameLayout.requestLayout();
        avatarMargins.height = (int) (coverHeight * (1 - animFraction));
        coverImage.requestLayout();
        coverImage.setAlpha(1 - animFraction);
        iconMargins.topMargin = (int) (-tmpOffset * animFraction);
        iconView.requestLayout();
        avatarLayoutParams.width = avatarLayoutParams.height = (int) (avatarSizeSmall +
                (avatarSizeFull - avatarSizeSmall) * (1 - animFraction));
        avatarLayoutParams.topMargin = (int) ((widthOffset + topOffset) * animFraction);
        avatarView.requestLayout();
        statusMargins.topMargin = (int) (statusTopMargin * (1 - animFraction));
        headerView.requestLayout();
        iconView.findViewById(R.id.post_count_text).setBackgroundColor(ColorUtils2.getThemeColor(R.attr.winds_background));
        iconView.findViewById(R.id.post_text).setBackgroundColor(ColorUtils2.getThemeColor(R.attr.winds_background));
        iconView.findViewById(R.id.pubs_count_text).setBackgroundColor(ColorUtils2.getThemeColor(R.attr.winds_background));
        iconView.findViewById(R.id.pubs_text).setBackgroundColor(ColorUtils2.getThemeColor(R.attr.winds_background));
        iconView.findViewById(R.id.plus_view).setBackgroundColor(ColorUtils2.getThemeColor(R.attr.winds_background));
        nameLayout.setBackgroundTintList(ColorStateList.valueOf(ColorUtils2.getThemeColor(R.attr.winds_background)));
        toolbar2.setAlpha(animFraction);
        toolbarShadow.setAlpha(animFraction);
        fadingView.setAlpha(animFraction);
    }

    /**
     * Row for the counters strip; value and title views are looked up by numeric ids in tab_title.
     */
    private class CounterViewHolder extends RecyclerView.ViewHolder {
        TextView valueView;
        TextView titleView;

        CounterViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_title, parent, false));
            valueView = itemView.findViewById(2131362041);
            titleView = itemView.findViewById(2131362042);
        }
    }

    /**
     * Picks the platform from onlineType when positive, else lastSeenPlatform. With an icon,
     * appends " d" and covers the final character with a 12 dp baseline image span, e.g. "online"
     * becomes "online d" with the icon over the d; without one, the text is returned unchanged.
     */
    private CharSequence buildStatusTitle(String status, UserProfile i) {
        Drawable d = getStatusIcon(OnlineView.statusFromCode
                (i.onlineType > 0 ? i.onlineType : i.lastSeenPlatform));
        if (d == null) return status;
        int sz = SVApp.dpToPx(12);
        d.setBounds(0, 0, sz, sz);
        status += " d";
        SpannableString res = new SpannableString(status);
        res.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE),
                res.length() - 1, res.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        return res;
    }

    /**
     * Only the five listed platform statuses have icons; any other status returns null. The loaded
     * drawable is tinted with onPrimary via SRC_IN.
     */
    private Drawable getStatusIcon(OnlineView.Status status) {
        @DrawableRes int res = 0;
        switch (status) {
            case ONLINE_IOS:
                res = R.drawable.ic_status_ios;
                break;

            case ONLINE_PC:
                res = R.drawable.ic_status_pc;
                break;

            case ONLINE_WINDOWS:
                res = R.drawable.ic_status_windows;
                break;

            case ONLINE_ANDROID:
                res = R.drawable.ic_status_android;
                break;

            case ONLINE_MOBILE_GENERIC:
                res = R.drawable.ic_status_web;
                break;
        }
        if (res == 0) return null;
        Drawable d = DrawableUtils.loadDrawableCopy(res);
        d.setColorFilter(SVApp.resolveColor(R.attr.onPrimary), PorterDuff.Mode.SRC_IN);
        return d;
    }

    /**
     * Rebinds the whole header and both lists from the current profile; it needs profile to be
     * non-null, which applyPage ensures before its first call.
     */
    @SuppressLint({"SetTextI18n", "RestrictedApi"})
    @Override
    public void showContent() {
        super.showContent();
        boolean isMe = profile.id == AccountManager.getCurrentId() && !profile.isGroup;
        // Viewing one's own user page pushes the latest photo and full name into the stored
        // account.
        if (isMe) {
            AccountInfo acc = AccountManager.getCurrentAccount();
            acc.avatar = profile.photo200;
            acc.name = profile.firstName + " " + profile.lastName;
            AccountManager.updateAccount(acc);
        }
        // Both adapters are refreshed; counters are rebuilt from the profile before the strip is
        // notified.
        Objects.requireNonNull(innerRecycler.getAdapter()).notifyDataSetChanged();
        ((ProfileFragment.CountersAdapter) Objects.requireNonNull(recyclerView.getAdapter())).rebuildCounters();
        recyclerView.getAdapter().notifyDataSetChanged();
        CharSequence name = VerifiedBadges.buildBadgedName(profile);
        nameView.setText(name);
        titleView2.setText(name);
        // The round status button takes the first role that applies: own page edits the profile,
        // community admins manage, friends open the chat, everyone else gets the actions sheet.
        if (AccountManager.getCurrentId() == profile.id && !profile.isGroup) {
            statusIcon.setImageResource(R.drawable.ic_edit_alt);
            statusIcon.setOnClickListener(this::onProfileClick);
        } else if (profile.isGroup && profile.isAdmin) {
            statusIcon.setImageResource(R.drawable.ic_manage_group);
            statusIcon.setOnClickListener(this::onManageClick);
        } else if (profile.isFriend) {
            statusIcon.setImageResource(R.drawable.ic_friend);
            statusIcon.setOnClickListener(this::onFriendIconClick);
        } else {
            statusIcon.setImageResource(R.drawable.ic_overflow);
            statusIcon.setOnClickListener(this::onMenuClick);
        }
        // Status text passes through truncateLines with 120 and 3. An empty status is hidden from
        // viewers who are neither owner nor admin; owners and admins see the no_status placeholder
        // so they can set one.
        String statustext = TextUtils2.truncateLines(profile.status, 120, 3);
        if (statustext.isEmpty()) {
            if (!isMe && !profile.isAdmin) {
                statusText.setVisibility(View.GONE);
            }
            else {
                statusText.setText(R.string.no_status);
                statusText.setVisibility(View.VISIBLE);
            }
        } else statusText.setText(statustext);
        // Only the owner or an admin can tap the status to edit it; otherwise the listener is
        // removed and the view made non-clickable.
        if (!isMe && !profile.isAdmin) {
            editView.setOnClickListener(null);
            editView.setClickable(false);
        } else {
            editView.setOnClickListener(this::onEditStatusClick);
            editView.setClickable(true);
        }
        // Bg-Header
        coverImage.getHierarchy().setPlaceholderImage(DrawableUtils.gradientForIndex(profile.id));
        // Loads the tallest crop photo, blurred when the blur setting is on, with the focus point
        // centred horizontally and 30% from the top.
        if (profile.cropPhoto != null) {
            ImageRequestBuilder b = ImageRequestBuilder.newBuilderWithSource(Uri.parse(profile.cropPhoto.getTallest().url));
            if (AppSettings.isProfileBlur())
                b.setPostprocessor(new BitmapBlurProcessor(4, 15, 2, false));
            DraweeController ctrl = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(b.build())
                    .build();
            coverImage.setController(ctrl);
            coverImage.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.3f));
        }
        // Own-page state is captured for the avatar tap handler.
        boolean needHighlight = isMe;
        avatarView.setImageURI(profile.photo200);
        avatarView.setCurrentAvatar(profile);
        avatarView.setOnClickListener(v -> onAvatarTap(needHighlight, v));
        // Deactivated pages hide the status block.
        if (!profile.deactivated.isEmpty())
            statusView.setVisibility(View.GONE);
        else statusView.setVisibility(View.VISIBLE);
        // Users offline with a deactivation reason show "deleted" text for "deleted" and the
        // banned text for any other reason; offline active users show last-seen text, online users
        // the online text, both with a platform icon. Communities show their description.
        if (!profile.isGroup) {
            if (profile.onlineType == 0) {
                if (!profile.deactivated.isEmpty()) {
                    switch (profile.deactivated) {
                        case "banned":
                        default:
                            subtitleView.setText(R.string.page_deactivated_banned);
                            break;
                        case "deleted":
                            subtitleView.setText(R.string.page_deactivated_deleted);
                            break;
                    }
                } else subtitleView.setText(buildStatusTitle(
                        TimeFormatUtils.formatLastSeen(profile), profile));
            } else subtitleView.setText(buildStatusTitle(getString(R.string.online), profile));
        } else subtitleView.setText(profile.description);
        getTitleView().setText(profile.isGroup ? profile.name : profile.firstName);
        // Shown only for closed user profiles other than one's own.
        verifiedView.setVisibility(!profile.isGroup && profile.isClosed &&
                profile.id != AccountManager.getCurrentId() ?
                View.VISIBLE : View.GONE);
        // Action button priority: blocked users get unblock, own page gets edit profile, friends
        // get a message button. Others get a caption by friendStatus: 0 send request or follow, 1
        // cancel or unfollow depending on canSendFriendRequest, 2 accept, anything else
        // friend_title. Communities use a membership-based string id.
        if (profile.blacklistedByMe) {
            actionButton.setText(R.string.remove_from_favorites);
            actionButton.setOnClickListener(this::onUnblockClick);
        } else if (isMe) {
            actionButton.setText(2131886354);
            actionButton.setOnClickListener(this::onEditProfileClick);
        } else if (profile.isFriend) {
            actionButton.setText(2131886847);
            actionButton.setOnClickListener(this::onMessageClick);
        } else {
            String caption;
            switch (profile.friendStatus) {
                case 0:
                    caption = getString(profile.canSendFriendRequest ?
                            R.string.send_request : R.string.action_follow);
                    break;

                case 1:
                    caption = getString(profile.canSendFriendRequest ?
                            R.string.cancel_request : R.string.unfollow);
                    break;

                case 2:
                    caption = getString(R.string.accept_request);
                    break;

                default:
                    caption = getString(R.string.friend_title);
            }
            actionButton.setText(profile.isGroup ?
                    getString(profile.isMember ? 2131886501 :
                            2131886489) : caption);
            actionButton.setOnClickListener(this::onActionButtonClick);
        }
        // INVISIBLE keeps the button's space; it is hidden only for other users who are not
        // friends, not communities and cannot be called.
        callButton.setVisibility(!isMe && !profile.isFriend && !profile.isGroup && !profile.canCall ?
                View.INVISIBLE : View.VISIBLE);
        // The button opens the options popup rather than calling directly; the call entry is
        // pruned in onMoreClick.
        callButton.setOnClickListener(v -> onMoreClick(isMe, v));
        if (profile.isGroup) feedHelper.owner = profile;
        // Communities with adminLevel 2 or higher and one's own page show the post composer; this
        // method never turns it off.
        if (profile.adminLevel >= 2)
            feedHelper.setComposerVisible(true);
        else if (profile.getOwnerId() == AccountManager.getCurrentId())
            feedHelper.setComposerVisible(true);
        feedHelper.setApps(profile.appButtons);
    }

    private void onProfileClick(View v) {
        openProfile();
    }

    private void onManageClick(View v) {
        openCommunityManage();
    }

    private void onFriendIconClick(View v) {
        openChat();
    }

    private void onMenuClick(View v) {
        showActionsMenu();
    }

    /**
     * Prefills the current status; OK sends it through setStatus, cancel does nothing.
     */
    private void onEditStatusClick(View v) {
        EditText input = new EditText(getActivity());
        input.setHint(R.string.enter_new_status);
        input.setText(profile.status);
        int padding = getResources().getDimensionPixelSize(R.dimen.add_playlist_padding);
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.enter_new_status)
                .setView(input, padding, padding / 2, padding, padding / 2)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onStatusSaved(input, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    private void onStatusSaved(EditText input, DialogInterface dialog, int which) {
        setStatus(input.getText().toString());
    }

    /**
     * The owner or a community admin gets a sheet with open photo (when a photo exists) and change
     * avatar; other viewers open the photos directly when a photo exists, otherwise the tap does
     * nothing.
     */
    private void onAvatarTap(boolean needHighlight, View v) {
        if (needHighlight || profile.isAdmin) {
            List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
            if (profile.hasPhoto)
                items.add(new ActionSheetDialog.ActionSheetItem(R.id.open_photo, R.string.open_photo));
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.change_avatar, R.string.change_avatar));
            UiHelper.createActionSheet(getActivity())
                    .setItems(items)
                    .setClickListener(item -> {
                        switch (item.value) {
                            case R.id.open_photo:
                                openAvatarPhotos();
                                return true;

                            case R.id.change_avatar:
                                // On API 23 and later, without storage permission, the permission
                                // is requested and the sheet item reports false; the user must
                                // pick change avatar again after granting.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            0);
                                    return false;
                                } else {
                                    // Offers a chooser over a content picker with the gallery
                                    // picker as an extra option; the result arrives in
                                    // onActivityResult with the same request code.
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    pickIntent.setType("image/*");
                                    intent = Intent.createChooser(intent, getString(R.string.change_avatar));
                                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                                    startActivityForResult(intent, 12936);
                                }
                                return true;
                        }
                        return false;
                    })
                    .present();
        } else if (profile.hasPhoto) openAvatarPhotos();
    }

    private void onUnblockClick(View v) {
        unblockUser(profile.id);
    }

    private void onEditProfileClick(View v) {
        openProfile();
    }

    private void onMessageClick(View v) {
        openChat();
    }

    private void onActionButtonClick(View v) {
        onPrimaryClick();
    }

    /**
     * Builds the options popup and prunes it. Communities lose the personal entries, keep join or
     * leave by membership and keep manage only for member admins. Users lose the community
     * entries; then friendStatus 0 or 2 keeps open_profile, 1 keeps add_in_favorites and 3 keeps
     * add.
     */
    private void onMoreClick(boolean isMe, View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.profile_options_menu);
        Menu menu = popupMenu.getMenu();
        // The call entry stays only when calls are allowed and no call is in progress.
        if (!profile.canCall || CallManager.getInstance().isInCall()) {
            Logger.log("profile", "Removing call button");
            menu.removeItem(R.id.action_call);
        }

        if (profile.isGroup) {
            menu.removeItem(R.id.action_open_profile);
            menu.removeItem(R.id.action_add);
            menu.removeItem(R.id.action_add_in_favorites);
            menu.removeItem(profile.isMember ? R.id.action_block :
                    R.id.action_unblock);
            if (!profile.isMember || !profile.isAdmin)
                menu.removeItem(R.id.action_manage);
        } else {
            menu.removeItem(R.id.action_block);
            menu.removeItem(R.id.action_unblock);
            menu.removeItem(R.id.action_manage);
            switch (profile.friendStatus) {
                case 0:
                case 2:
                    menu.removeItem(R.id.action_add);
                    menu.removeItem(R.id.action_add_in_favorites);
                    break;

                case 1:
                    menu.removeItem(R.id.action_open_profile);
                    menu.removeItem(R.id.action_add);
                    break;

                case 3:
                    menu.removeItem(R.id.action_open_profile);
                    menu.removeItem(R.id.action_add_in_favorites);
                    break;
            }
            // Other users who are not friends lose all three personal entries regardless of
            // status; one's own page loses open_profile.
            if (!isMe && !profile.isFriend) {
                menu.removeItem(R.id.action_open_profile);
                menu.removeItem(R.id.action_add);
                menu.removeItem(R.id.action_add_in_favorites);
            }
            if (isMe) menu.removeItem(R.id.action_open_profile);
        }
        // The chat entry stays only for friends and one's own page.
        if (!profile.isFriend &&
                !isMe) menu.removeItem(R.id.action_subs);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Does nothing when detached. A loader is shown while the status is sent for the community id,
     * or 0 on a user page; success dismisses it and reloads silently, failure only dismisses it.
     */
    private void setStatus(String status) {
        if (getActivity() == null) return;
        LoaderDialog dialog = new LoaderDialog(getActivity(), (ViewGroup) getActivity().findViewById(R.id.loader_cancel_id));
        dialog.show();
        SetStatusRequest request = new SetStatusRequest(profile.isGroup ? profile.id : 0,
                status);
        request.exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                getMainHandler().post(() -> dismissLoader(dialog));
            }

            private void dismissLoader(LoaderDialog dialog) {
                dialog.dismiss();
                reloadSilently();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                getMainHandler().post(dialog::dismiss);
            }
        });
    }

    /**
     * Only a successful result for the avatar-picking request code starts an upload of the picked
     * image. Owner id 0 is sent when the page is the current account, otherwise the owner id; a
     * finished upload reloads the page, errors are logged and progress is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12936
                && resultCode == Activity.RESULT_OK) {
            Uri photoUri = data.getData();
            int ownerId = profile.getOwnerId();
            AttachmentUploader.uploadAttachment(new PhotoFileAttachment(photoUri),
                    ownerId == AccountManager.getCurrentId() ? 0 : ownerId,
                    new AttachmentUploader.UploadCallback<PhotoAttachment>() {
                        @Override
                        public void onUploaded(PhotoAttachment obj) {
                            getMainHandler().post(ProfileFragment.this::reloadSilently);
                        }

                        @Override
                        public void onError(Exception ex) {
                            ex.printStackTrace();
                        }

                        @Override
                        public void onProgress(int percent) {

                        }
                    });
        }
    }

    /**
     * Users whose photos cannot all be seen get a single-image preview of photo200; communities
     * and fully visible users load up to 500 photos from offset 0 and open at the first one. Every
     * position animates from the avatar view.
     */
    private void openAvatarPhotos() {
        if (!profile.canSeeAllPhotos && !profile.isGroup)
            getMainHandler().post(this::openAvatarPreview);
        else {
            GetPhotosRequest request = new GetPhotosRequest(ownerId, 0, 500);
            request.exec(new ApiCallback<List<Photo>>() {
                @Override
                public void onSuccess(List<Photo> obj) {
                    getMainHandler().post(() -> showPhotos(obj));
                }

                private void showPhotos(List<Photo> obj) {
                    UiHelper.showPhotoPreview(getActivity(), this::createRect,
                            (ArrayList<Photo>) obj, 0);
                }

                private PhotoViewerOverlay.ItemRect createRect(int position) {
                    return new PhotoViewerOverlay.ItemRect(avatarView);
                }

                @Override
                public void onFailed(Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * Wraps photo200 as one 200x200 photo so the viewer can show it alone.
     */
    private void openAvatarPreview() {
        UiHelper.showPhotoPreview(getActivity(), this::createImageRect,
                new ArrayList<Photo>(Collections.singleton(new Photo(profile.photo200, 200, 200))), 0);
    }

    /**
     * Every position maps to the avatar's on-screen rectangle.
     */
    private PhotoViewerOverlay.ItemRect createImageRect(int position) {
        return new PhotoViewerOverlay.ItemRect(avatarView);
    }

    /**
     * Ignored while loading. Communities leave (after confirmation) or join by membership; users
     * with status 0 or 2 go through the request dialog, status 1 or 3 remove the friend, and any
     * other status does nothing.
     */
    private void onPrimaryClick() {
        if (isLoading()) return;
        if (profile.isGroup) {
            if (profile.isMember)
                showLeaveDialog();
            else
                joinGroup();
        } else {
            switch (profile.friendStatus) {
                case 0:
                case 2:
                    showFriendRequestDialog();
                    break;

                case 1:
                case 3:
                    removeFriend();
                    break;
            }
        }
    }

    /**
     * Fills the host from AppSettings, the language code from APIExecutor and the community id
     * into the template.
     */
    private void openCommunityManage() {
        showFragment(UrlWebFragment.newInstanceFromTemplate(String.format("https://%s/community_manage/?lang=%s&group_id=%s",
                AppSettings.getVkuiHost(), APIExecutor.getLangCode(), Integer.valueOf(profile.id))));
    }

    /**
     * Passes the template with both placeholders unfilled, like the stats entry.
     */
    private void openProfile() {
        showFragment(UrlWebFragment.newInstanceFromTemplate("https://%s/profile?lang=%s"));
    }

    /**
     * Looks up the conversation with 0 and the owner id and opens the first result on the main
     * handler; failures are only logged.
     */
    private void openChat() {
        GetConversationsById request = new GetConversationsById(0, profile.getOwnerId());
        request.exec(new ApiCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> obj) {
                getMainHandler().post(() -> showChat(obj));
            }

            private void showChat(List<Conversation> obj) {
                showFragment(ChatFragment.newInstance(obj.get(0)));
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * The base toolbar is hidden in onViewCreated, so no space is reserved for it; getBaseHeight
     * still reads the real height from the superclass.
     */
    @Override
    protected int getActionBarHeight() {
        return 0;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    /**
     * The shimmer placeholder is never shown; swipe refresh stays enabled instead.
     */
    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    /**
     * Backs the counters strip; its list is rebuilt from the profile each time showContent runs.
     */
    public class CountersAdapter extends RecyclerView.Adapter<ProfileFragment.CounterViewHolder> {
        List<UserProfile.Counter> counters = new ArrayList<>();
        /**
         * True after a rebuild that produced at least one counter.
         */
        boolean hasCounters = false;

        @Override
        public ProfileFragment.CounterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ProfileFragment.CounterViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ProfileFragment.CounterViewHolder holder, int position) {
            UserProfile.Counter model = counters.get(position);
            holder.titleView.setText(model.title);
            holder.valueView.setText(TextUtils2.formatCount(model.count));
            // The listener is rebound on every bind so it always carries the counter shown at that
            // position.
            holder.itemView.setOnClickListener(v -> onCounterClick(model, v));
        }

        /**
         * Opens the screen matching the counter name; for groups and audios one's own page gets a
         * different screen than other profiles. Names with no case do nothing.
         */
        private void onCounterClick(UserProfile.Counter counter, View v) {
            boolean isMe = profile.id == AccountManager.getCurrentId() && !profile.isGroup;
            switch (counter.name) {
                case "members":
                case "followers": {
                    showFragment(ContainerFragment.wrap(UserListFragment3.newInstance(profile.getOwnerId())));
                    break;
                }

                case "groups": {
                    showFragment(isMe ?
                            new ProfileTabsFragment() : ContainerFragment.wrap(UserListFragment.newInstance(profile.id)));
                    break;
                }

                case "friends": {
                    showFragment(FavesFragment.newInstance(profile.id));
                    break;
                }

                case "audios": {
                    showFragment(isMe ?
                            new SearchFragment() : PlaylistFeedFragment.newInstance(profile.getOwnerId()));
                    break;
                }

                case "photos":
                    showFragment(ContainerFragment.wrap(PhotosFragment.newInstance(profile.getOwnerId())));
                    break;

                case "videos": {
                    showFragment(ContainerFragment.wrap(VideosFragment.newInstance(profile.getOwnerId())));
                    break;
                }

                case "topics": {
                    showFragment(CommunityListFragment.newInstance(profile.id));
                    break;
                }

                case "podcasts": {
                    showFragment(PodcastFragment.newInstance(profile.getOwnerId()));
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports an empty strip until a profile has been loaded.
            if (profile == null) return 0;
            return counters.size();
        }

        /**
         * Rebuilds in a fixed order: photos, audios, videos, topics, podcasts, then for users
         * groups, friends, followers, or for communities members from membersCount. Counts of zero
         * or less are skipped; e.g. photos 12, friends 0, followers 3 gives photos then followers.
         */
        public void rebuildCounters() {
            counters.clear();
            int audios = profile.getCounter("audios");
            int photos = profile.getCounter("photos");
            int videos = profile.getCounter("videos");
            int topics = profile.getCounter("topics");
            int podcasts = profile.getCounter("podcasts");
            if (photos > 0) counters.add(new UserProfile.Counter("photos", photos));
            if (audios > 0) counters.add(new UserProfile.Counter("audios", audios));
            if (videos > 0) counters.add(new UserProfile.Counter("videos", videos));
            if (topics > 0) counters.add(new UserProfile.Counter("topics", topics));
            if (podcasts > 0) counters.add(new UserProfile.Counter("podcasts", podcasts));
            if (!profile.isGroup) {
                int followers = profile.getCounter("followers");
                int groups = profile.getCounter("groups");
                int friends = profile.getCounter("friends");
                if (groups > 0) counters.add(new UserProfile.Counter("groups", groups));
                if (friends > 0) counters.add(new UserProfile.Counter("friends", friends));
                if (followers > 0) counters.add(new UserProfile.Counter("followers", followers));
            } else {
                int membersCount = profile.membersCount;
                if (membersCount > 0) counters.add(new UserProfile.Counter("members", membersCount));
            }
            hasCounters = !counters.isEmpty();
        }
    }
}
