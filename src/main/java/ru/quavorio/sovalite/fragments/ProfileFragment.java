/*
 * Shows a user's or group's profile as one vertical list: a header view at the top, then that
 * owner's wall posts, fetched 20 at a time. onLoad requests a page, merges its authors into the
 * profiles and groups maps, appends entries and posts onLoaded to the handler. onLoaded refreshes
 * the header, the counters and the list. The posts adapter reads the same entries, profiles and
 * groups that onLoad fills, and onReload clears them. A compact blurred bar over the list fades in
 * as the list scrolls.
 */
package ru.quavorio.sovalite.fragments;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.core.api.wall.WallGetExtended;
import ru.quavorio.sovalite.fragments.base.LoaderFragment;
import ru.quavorio.sovalite.fragments.news.NewsFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.im.fragments.ChatFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.utils.Logger;
import ru.quavorio.sovalite.utils.TextUtils;
import ru.quavorio.sovalite.utils.ViewUtils;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

@SuppressLint("InflateParams")
public class ProfileFragment extends LoaderFragment {
    /**
     * Argument key for the owner whose wall is shown; onCreate reads it with getInt, so the
     * fragment needs an arguments bundle.
     */
    public static final String KEY_OWNER_ID = "owner_id";
    private static final int POSTS_TO_LOAD_PER_REQUEST_COUNT = 20;
    /**
     * Used twice below: load-more starts when the last visible position is within this many items
     * of the end, and the wrapping adapter adds it to the inner adapter's view types.
     */
    private static final int LOAD_MORE_RANGE = 5;
    private int ownerId;
    private TextView name;
    private TextView status;
    private SimpleDraweeView avatar;
    private TextView minName;
    private SimpleDraweeView minAvatar;
    private View head;
    private View minHead;
    private RecyclerView countersRecycler;
    private RecyclerView postsRecycler;
    /**
     * Holds the last status bar inset so onViewCreated can apply it once the avatar views exist.
     */
    private int statusbar;
    /**
     * Wall offset for the next request; grows by one page size after each successful load.
     */
    int offset;
    boolean canLoadMore = true;
    UserProfile profile;
    /**
     * Shared with the posts adapter attached in createInnerView, so any change needs a notify on
     * postsRecycler's adapter.
     */
    List<NewsFragment.NewsEntryItem> entries = new ArrayList<>();
    SparseArray<Owner> profiles = new SparseArray<>();
    SparseArray<Owner> groups = new SparseArray<>();

    @Override
    protected void onReload() {
        // Resets paging so the next onLoad fetches from the first post and the list empties at
        // once; the null check covers a reload before the view is built.
        offset = 0;
        canLoadMore = true;
        entries.clear();
        profiles.clear();
        groups.clear();
        if (postsRecycler != null)
            postsRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownerId = getArguments().getInt(KEY_OWNER_ID);
    }

    /**
     * Wall entries give their author as a signed id. A positive id is looked up in profiles; a
     * negative id such as -42 misses there and is found in groups under 42. Returns null when
     * neither map has it.
     */
    final Owner findOwner(int id) {
        Owner result;
        if ((result = profiles.get(id)) != null)
            return result;
        if ((result = groups.get(-id)) != null)
            return result;
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, 0, 0, R.string.menu);
        Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.dots_horizontal);
        // Tints the dots icon solid white whatever its own colour.
        icon.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void consumeStatusBar(int top) {
        // The inset is stored before the null check, so a call that arrives before createInnerView
        // is not lost. The full header avatar gets 10dp of extra gap below the status bar; the
        // compact one sits directly under it.
        statusbar = top;
        if (avatar != null) {
            ((RelativeLayout.LayoutParams) avatar.getLayoutParams()).topMargin = SVApp.dp(10) + top;
            ((RelativeLayout.LayoutParams) minAvatar.getLayoutParams()).topMargin = top;
        }
        super.consumeStatusBar(top);
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        // Requests POSTS_TO_LOAD_PER_REQUEST_COUNT wall posts starting at offset; the "post"
        // filter is passed straight to the request.
        new WallGetExtended(ownerId, offset, POSTS_TO_LOAD_PER_REQUEST_COUNT, "post")
                .exec(new ApiCallback<WallGetExtended.Response>() {
                    @Override
                    public void onSuccess(WallGetExtended.Response object) {
                        // Each page replaces the profile, while authors accumulate in the maps
                        // across pages.
                        profile = object.profile;
                        for (Owner prof : object.profiles)
                            profiles.put(prof.id, prof);
                        for (Owner group : object.groups)
                            groups.put(group.id, group);
                        for (NewsEntry entry : object.entries) {
                            NewsFragment.NewsEntryItem item = new NewsFragment.NewsEntryItem();
                            item.entry = entry;
                            Owner ent;
                            // Authors are resolved at load time. If the author is in neither map
                            // but is the profile owner, the name, photo and verified flag come
                            // from the profile instead. Otherwise the item keeps no owner data.
                            if ((ent = findOwner(entry.source)) != null) {
                                item.ownerName = ent.name;
                                item.ownerPhoto = ent.avatar;
                                item.verified = ent.verified;
                            } else if (entry.source == profile.userId) {
                                item.ownerName = profile.firstName + " " + profile.lastName;
                                item.ownerPhoto = profile.photo200;
                                item.verified = profile.verified;
                            }
                            entries.add(item);
                        }
                        // An empty page is the only thing that stops further paging; the offset
                        // still advances by a full page even when fewer posts come back.
                        if (object.entries.isEmpty())
                            canLoadMore = false;
                        offset += POSTS_TO_LOAD_PER_REQUEST_COUNT;
                        // The callback's thread is not assumed to be the UI thread, so onLoaded
                        // and onError go through the handler.
                        getHandler().post(() -> onLoaded());
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        getHandler().post(() -> onError());
                    }
                });
    }

    @Override
    protected View createInnerView() {
        head = LayoutInflater.from(getActivity())
                .inflate(R.layout.profile_fragment_head, null, false);
        minHead = LayoutInflater.from(getActivity())
                .inflate(R.layout.profile_head_min, null, false);
        countersRecycler = head.findViewById(R.id.recycler_counters);
        postsRecycler = new RecyclerView(getActivity());
        postsRecycler.setId(R.id.recycler_posts);
        // The posts RecyclerView is built in code, so it gets an explicit id here.
        postsRecycler.setBackgroundColor(SVApp.getThemeColor(R.attr.bg_news_list));
        ((BlurView) head.findViewById(R.id.profile_blur_header))
                .setupWith(postsRecycler)
                .setBlurRadius(getResources().getDimension(R.dimen.blur_radius))
                .setBlurAlgorithm(new RenderScriptBlur(getActivity()))
                .setHasFixedTransformationMatrix(false);
        ((BlurView) minHead.findViewById(R.id.blurToolbar))
                .setupWith(postsRecycler)
                .setBlurRadius(getResources().getDimension(R.dimen.blur_radius))
                .setBlurAlgorithm(new RenderScriptBlur(getActivity()))
                .setHasFixedTransformationMatrix(false);
        // Captures the fragment so the lambdas and anonymous classes below can reach its fields.
        ProfileFragment fragment = this;
        minHead.findViewById(R.id.iv_back).setOnClickListener(v -> fragment.getActivity().onBackPressed());
        ((ImageView) minHead.findViewById(R.id.iv_back)).setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        ((BlurView) minHead.findViewById(R.id.blurToolbar)).setOnClickListener((View v) -> {
            // The compact bar reacts only when fully opaque, so taps on it while it is hidden or
            // fading do not scroll the list.
            if (fragment.minHead.getAlpha() == 1.0f)
                fragment.postsRecycler.smoothScrollToPosition(0);
        });
        head.findViewById(R.id.iv_more).setOnClickListener(v ->
                new MenuBottomSheet(v.getContext(), R.menu.profile_menu).setMenuListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.copy_name:
                            // These menu actions read profile, which is set only after the first
                            // successful load.
                            TextUtils.copyTextToClipboard(fragment.profile.toOwner().name);
                            return true;
                        case R.id.copy_id:
                            TextUtils.copyTextToClipboard(String.valueOf(fragment.profile.userId));
                            return true;
                    }
                    return false;
                }).show(fragment.getFragmentManager())
        );
        FastScrollLinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        countersRecycler.setLayoutManager(layoutManager);
        countersRecycler.setAdapter(new CountersAdapter());
        layoutManager = new FastScrollLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The posts list uses a vertical manager.
        postsRecycler.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        // NewsFragment installs its usual posts adapter on postsRecycler. The adapter is then read
        // back and wrapped so the profile header can become the first row.
        NewsFragment.attachRecyclerPostsAdapter(postsRecycler, entries, profiles, groups);
        RecyclerView.Adapter adapter = postsRecycler.getAdapter();
        // Position 0 is the profile header; the posts adapter follows with shifted view types
        postsRecycler.setAdapter(wrapAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                if (viewType == 0)
                    return new RecyclerView.ViewHolder(fragment.head) {
                    };
                // Inner view types arrive here shifted by LOAD_MORE_RANGE, so the shift is undone
                // before delegating. For example, inner type 1 is seen as 6 and passed back as 1.
                return adapter.onCreateViewHolder(viewGroup, viewType - LOAD_MORE_RANGE);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                if (i == 0)
                    return;
                Logger.d("sova", "Binding " + i + " to " + viewHolder.getClass().getName());
                // List position i matches inner position i - 1 because the header takes position
                // 0.
                adapter.onBindViewHolder(viewHolder, i - 1);
            }

            @Override
            public int getItemViewType(int position) {
                // The shift keeps the header's type 0 apart from the inner types; each inner type
                // t is reported as t + 5.
                return position == 0 ? 0 : adapter.getItemViewType(position - 1) + LOAD_MORE_RANGE;
            }

            @Override
            public int getItemCount() {
                return adapter.getItemCount() + 1;
            }
        }));
        postsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Pages on scroll only while idle, while more posts may exist and after the first
                // page. With 20 entries, a load starts once the last visible position reaches 15.
                if (!isLoading() && canLoadMore
                        && !entries.isEmpty() && manager.findLastVisibleItemPosition() >= entries.size() - LOAD_MORE_RANGE)
                    onLoad();
            }
        });
        name = head.findViewById(R.id.profile_header_name);
        status = head.findViewById(R.id.profile_time);
        avatar = head.findViewById(R.id.avatar);
        minAvatar = minHead.findViewById(R.id.avatar);
        minName = minHead.findViewById(R.id.profile_name);
        ViewUtils.applyToolbarTitle(minName);
        head.findViewById(R.id.btn_primary).setOnClickListener(v -> {
            // Groups are addressed with a negated id when asking for the conversation.
            new MessagesGetConversationsById(fragment.profile.isGroup ? -fragment.profile.userId :
                    fragment.profile.userId).exec(new ApiCallback<List<Conversation>>() {
                @Override
                public void onSuccess(List<Conversation> list) {
                    // Opens the chat for the first conversation returned; navigation is posted to
                    // the UI thread.
                    fragment.getHandler().post(() -> ((ContainerActivity) fragment.getActivity())
                            .navigate(new ChatFragment(list.get(0))));
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        });
        // The compact head is stacked over the list in a FrameLayout and starts invisible; the
        // alpha listener in onViewCreated fades it in.
        FrameLayout result = new FrameLayout(getActivity());
        result.addView(postsRecycler);
        minHead.setAlpha(0f);
        result.addView(minHead);
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base toolbar is hidden because the compact head takes its place.
        getToolbarInner().setVisibility(View.GONE);
        postsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int stat = postsRecycler.computeVerticalScrollOffset();
                // Alpha follows the scroll distance over 256dp, clamped to 0..1. After 128dp of
                // scrolling the bar is half visible; from 256dp on it is fully opaque and the
                // tap-to-top in createInnerView works.
                minHead.setAlpha((float) Math.max(0.0, Math.min((double) stat / SVApp.dp(256), 1.0)));
            }
        });
        // Replays the inset stored in statusbar now that the avatar views exist, so their margins
        // are set.
        consumeStatusBar(statusbar);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        postsRecycler.getAdapter().notifyDataSetChanged();
        // The offset equals one page size only right after the first page has loaded, so the list
        // jumps to the header then and stays put on later pages.
        if (offset == POSTS_TO_LOAD_PER_REQUEST_COUNT)
            postsRecycler.scrollToPosition(0);
        ((CountersAdapter) countersRecycler.getAdapter()).update();
        countersRecycler.getAdapter().notifyDataSetChanged();
        CharSequence nameT = DataSync.formatVerified(profile);
        name.setText(nameT);
        minName.setText(nameT);
        // Groups show their description and users their status, truncated by TextUtils.truncate
        // with the arguments 120 and 3.
        String stat = TextUtils.truncate(profile.isGroup ? profile.description : profile.status, 120, 3);
        status.setText(stat);
        avatar.setImageURI(profile.photo200);
        minAvatar.setImageURI(profile.photo200);
        // The title uses the group's name or only the user's first name.
        getToolbarTitle().setText(profile.isGroup ? profile.name : profile.firstName);
    }

    @Override
    protected boolean consumeInternal() {
        // The remaining overrides keep the base toolbar out of the layout and enable
        // pull-to-refresh.
        return false;
    }

    @Override
    protected int getToolbarHeight() {
        return 0;
    }

    /**
     * Shows the profile's nonzero counters in a horizontal row.
     */
    public class CountersAdapter extends RecyclerView.Adapter<CounterHolder> {
        List<UserProfile.Counter> counters = new ArrayList<>();
        boolean isCountersVisible = false;

        @NonNull
        @Override
        public CounterHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new CounterHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(@NonNull CounterHolder holder, int i) {
            UserProfile.Counter counter = counters.get(i);
            holder.text.setText(counter.name);
            holder.number.setText(TextUtils.truncateNumber(counter.num));
        }

        /**
         * Builds the list in a fixed order: photos first, then groups, gifts and friends for a
         * user, or followers and videos for a group. Zero or negative counts are left out, so a
         * group with 0 followers and 12 videos shows only photos (if any) and videos.
         */
        public void update() {
            counters.clear();
            int phCount = profile.getCounter("photos");
            if (phCount > 0)
                counters.add(new UserProfile.Counter("photos", phCount));
            if (!profile.isGroup) {
                int grCount = profile.getCounter("groups");
                int giCount = profile.getCounter("gifts");
                int frCount = profile.getCounter("friends");
                if (grCount > 0)
                    counters.add(new UserProfile.Counter("groups", grCount));
                if (giCount > 0)
                    counters.add(new UserProfile.Counter("gifts", giCount));
                if (frCount > 0)
                    counters.add(new UserProfile.Counter("friends", frCount));
            } else {
                int foCount = profile.getCounter("followers");
                int viCount = profile.getCounter("videos");
                if (foCount > 0)
                    counters.add(new UserProfile.Counter("followers", foCount));
                if (viCount > 0)
                    counters.add(new UserProfile.Counter("videos", viCount));
            }
            // Records whether at least one counter was added.
            isCountersVisible = !counters.isEmpty();
        }

        @Override
        public int getItemCount() {
            // Reports no items until a profile has loaded, even if counters from an earlier update
            // remain.
            return profile == null ? 0 : counters.size();
        }
    }

    private class CounterHolder extends RecyclerView.ViewHolder {
        TextView number;
        TextView text;

        CounterHolder(ViewGroup parent) {
            // The row is inflated against the parent for its layout params but not attached, as a
            // RecyclerView requires.
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.account_counter, parent, false));
            number = itemView.findViewById(R.id.counter_num);
            text = itemView.findViewById(R.id.counter_text);
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
