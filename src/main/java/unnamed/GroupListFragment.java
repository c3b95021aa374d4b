/*
 * Shows a paged list of feed items, with an avatar, text, inline buttons and a long-press menu for
 * each, optionally narrowed by a query passed in the arguments. loadPage fetches one page per
 * call, keyed by the nextFrom cursor, and appends its items to the list. It also appends the
 * page's profiles, groups and apps, which the adapter later searches to resolve item icons. A page
 * requested with a null cursor first empties all four lists. Account changes and pull-to-refresh
 * reset the cursor through onBeforeReload before reloading. Every list change runs on the main
 * thread, after which the adapter is told which rows changed.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.cupertinolib.actionsheet.HeaderTextFactory;
import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;
import ru.quavorio.sovalite.view.PassTextView;
import ru.quavorio.sovalite.view.span.ClickableMovementMethod;

public class GroupListFragment extends RecyclerListFragment implements AccountListener, BackPressHandler {
    /**
     * Turns false once a page comes back without a next cursor; the scroll listener then stops
     * asking for more.
     */
    private boolean canLoadMore = true;
    /**
     * Profiles from every loaded page, searched by findProfileById when an icon has type "user" or
     * "group".
     */
    private List<UserOrGroup> users = new ArrayList<>();
    private List<UserOrGroup> groups = new ArrayList<>();
    /**
     * App entries from every loaded page, searched by findPhotoById when an icon has type "app".
     */
    private List<VkApp> albums = new ArrayList<>();
    /**
     * Rows the adapter shows, one per feed item; its indexes are the adapter positions.
     */
    private List<FeedItem> items = new ArrayList<>();
    /**
     * Cursor for the next page; null means the next load is a first page and replaces the lists.
     */
    private String nextFrom = null;
    private AccountInfo account;
    /**
     * Set only from the "group_query" argument in onCreate; when null, requests go out without a
     * query.
     */
    private String groupQuery;

    /**
     * Stores the query under the same "group_query" key that onCreate reads back, so the nested
     * list opened from an item gets its filter.
     */
    private static GroupListFragment newInstance(String str) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putString("group_query", str);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Compares by reference, so a new account object with equal fields still triggers a reload.
     */
    @Override
    public void onAccountChanged(AccountInfo oldItem, AccountInfo newItem) {
        if (account != newItem) { // ensure use new object
            account = newItem;
            refresh();
        }
    }

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return createPlaceholderView(container.getContext(), 2131558700);
    }

    /**
     * The listener added here is removed in onDestroy; the two calls must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager.addListener(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupQuery = bundle.getString("group_query");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.removeListener(this);
    }

    /**
     * Continues from the saved cursor, so a call after onBeforeReload fetches a first page.
     */
    @Override
    protected void loadData() {
        loadPage(nextFrom);
    }

    /**
     * Resetting the cursor makes the next load a first page, which clears the old lists before
     * adding new ones.
     */
    @Override
    protected void onBeforeReload() {
        nextFrom = null;
        canLoadMore = true;
    }

    private void clearItems() {
        items.clear();
        users.clear();
        groups.clear();
        albums.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires only when the row at the last item index is on screen; with 20 items that
                // is position 19, and nothing happens while a load is running or after the last
                // page.
                LinearLayoutManager lm = (LinearLayoutManager) GroupListFragment.this.recyclerView.getLayoutManager();
                // Load more when we at the end of the list
                if (!isLoading() && lm.findLastVisibleItemPosition() == items.size() - 1 && canLoadMore) {
                    loadData();
                }
            }
        });
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // This application-context inflater is used only for the per-item buttons below.
        LayoutInflater inflater = LayoutInflater.from(SVApp.instance);
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new GroupViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                FeedItem item = items.get(position);
                GroupViewHolder viewHolder = (GroupViewHolder) holder;
                viewHolder.subtitle.setPassView(viewHolder.itemView);
                viewHolder.title.setPassView(viewHolder.itemView);
                viewHolder.badge.setPassView(viewHolder.itemView);

                // "image" takes the last entry in the size list. "user" looks up the id as given.
                // "group" negates it, because findProfileById matches groups by their negated id;
                // a group icon with id 5 looks up -5 and matches the group whose id is 5.
                switch (item.icon.type) {
                    case "image":
                        viewHolder.avatar.setImageURI(item.icon.sizes.get(item.icon.sizes.size() - 1).url);
                        break;
                    case "user":
                        viewHolder.avatar.setImageURI(findProfileById(item.icon.id).photoUrl);
                        break;
                    case "group":
                        viewHolder.avatar.setImageURI(findProfileById(-item.icon.id).photoUrl);
                        break;
                    case "app":
                        viewHolder.avatar.setImageURI(findPhotoById(item.icon.id).icon);
                        break;
                }

                viewHolder.title.setText(item.title);
                // Only one click action is set, checked in this order: a non-empty link, then a
                // message, then a query. Otherwise the listener is cleared, so a recycled row
                // cannot keep a previous item's action.
                if (item.action != null && !item.action.link.isEmpty()) viewHolder.itemView.setOnClickListener(v -> openLink(item, v));
                else if (item.action != null && item.action.message != null) viewHolder.itemView.setOnClickListener(v -> openPeerConversation(item, v));
                else if (item.action != null && item.action.query != null) viewHolder.itemView.setOnClickListener(v -> openGroupFragment(item, v));
                else viewHolder.itemView.setOnClickListener(null);

                // badge and subtitle
                if (item.badge != null) {
                    // Both branches set the visibility, because the holder may still show the
                    // badge or subtitle of an item bound earlier.
                    viewHolder.badge.setVisibility(View.VISIBLE);
                    viewHolder.badge.setText(item.badge);
                } else viewHolder.badge.setVisibility(View.GONE);
                if (item.subtitle != null) {
                    viewHolder.subtitle.setVisibility(View.VISIBLE);
                    viewHolder.subtitle.setText(item.subtitle);
                } else viewHolder.subtitle.setVisibility(View.GONE);

                // buttons
                viewHolder.buttonsRow.removeAllViews();
                // The row was emptied just above, so a recycled holder does not pile up buttons
                // from earlier binds.
                for (int i = 0; i < item.buttons.size(); i++) {
                    FeedItem.FeedButton button = item.buttons.get(i);
                    // "primary" picks both the layout and a gradient ripple background; any other
                    // style gets the rounded ripple.
                    boolean primary = button.style.equals("primary");
                    TextView buttonView = (TextView) inflater.inflate(
                            primary ? 2131558619 : 2131558620,
                            viewHolder.buttonsRow, false
                    );
                    // The first button starts flush; each later one gets an 8dp start margin to
                    // space it from the previous button.
                    buttonView.setBackground(primary ? DrawableUtils.rippleGradient(2130968963, 2130968964, 2131165318) : DrawableUtils.rippleRounded(2130968751, 2131165318));
                    ((ViewGroup.MarginLayoutParams) buttonView.getLayoutParams()).setMarginStart(i == 0 ? 0 : SVApp.dpToPx(8.0F));
                    buttonView.setText(button.title);
                    buttonView.setOnClickListener(v -> openButtonLink(button, v));
                    viewHolder.buttonsRow.addView(buttonView);
                }
                // A null listener on items without menu buttons also clears a listener left over
                // from a recycled row.
                viewHolder.itemView.setOnLongClickListener(item.menuButtons.isEmpty() ? null : v -> showItemMenu(viewHolder, item, v));
            }

            private void openLink(FeedItem item, View v) {
                Activity activity = getActivity();
                // Does nothing once the fragment is detached.
                if (activity == null) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.action.link));
                // Links with the fixed site prefix are routed inside the app when the host is
                // MainActivity; all other links go to whatever activity handles the view intent.
                if (item.action.link.startsWith("https://vk.com") && activity instanceof MainActivity) {
                    ((MainActivity) activity).handleViewIntent(intent);
                } else activity.startActivity(intent);
            }

            private void openPeerConversation(FeedItem item, View v) {
                Message2 message = item.action.message;
                // The callbacks are not assumed to run on the main thread, so both outcomes post
                // their UI work there.
                new GetConversationsById(0, message.peerId).exec(new ApiCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> conversations) {
                        UiHelper.postToMainThread(() -> openConversation(conversations, message));
                    }
                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        UiHelper.postToMainThread(this::showToastError);
                    }

                    private void openConversation(List<Conversation> conversations, Message2 chatMsg) {
                        // Opens the first returned conversation and passes the message id, so the
                        // chat loads at that message.
                        showFragment(ChatFragment.newInstance(conversations.get(0)).withOnLoadMessage(chatMsg.id));
                    }
                    private void showToastError() {
                        Toast.makeText(SVApp.instance, 2131886373, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            private void openGroupFragment(FeedItem item, View v) {
                // Opens another instance of this list, filtered by the item's query.
                showFragment(GroupListFragment.newInstance(item.action.query));
            }

            private void openButtonLink(FeedItem.FeedButton button, View v) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(button.action.url)));
            }

            private boolean showItemMenu(GroupViewHolder viewHolder, FeedItem item, View v) {
                // Returning true below consumes the long press, so no click follows it.
                UiHelper.showContextMenu(new ContextMenuDialog(v.getContext(), recyclerView, getActivity().findViewById(R.id.content_root_container_frame), viewHolder)
                        .setAccentColor(ColorUtils2.getAttrColor(2130968784))
                        .setDestructiveColor(ColorUtils2.getAttrColor(2130968665))
                        .setMarginStart(SVApp.dpToPx(6.0F)).setMarginEnd(SVApp.dpToPx(6.0F))
                        .setWindowBackgroundColor(ColorUtils2.getAttrColor(2130968656))
                        .setItems(buildActionItems(item.menuButtons))
                        .setShowListener(new ContextMenuDialog.ShowListener<GroupViewHolder>() {
                            @Override
                            public void onProgress(GroupViewHolder referenceView, double progress) {
                                // The divider's opacity follows the menu's animation progress.
                                referenceView.divider.setAlpha((float) progress);
                            }

                            @Override
                            public void onShow(GroupViewHolder referenceView) {
                                // The divider starts fully transparent and is then made visible,
                                // so onProgress can fade it in from zero.
                                referenceView.divider.setAlpha(0f);
                                referenceView.divider.setVisibility(View.VISIBLE);
                            }
                        })
                        .setItemClickListener(menuItem -> onMenuItemSelected(v, item, menuItem)));
                return true;
            }

            private boolean onMenuItemSelected(View v, FeedItem item, ContextMenuDialog.MenuItem2 menuItem) {
                // The tag is the button stored by buildActionItems; only "hide_item" is handled,
                // and any other type returns false.
                FeedItem.FeedButton button = (FeedItem.FeedButton) menuItem.getTag();
                if (button.action.type.equals("hide_item")) {
                    // Asks for confirmation first, using the button title with a question mark as
                    // the header; the hide request is sent only after a tap.
                    UiHelper.createActionSheet(v.getContext())
                            .setItems(Collections.singletonList(new ActionSheetDialog.ActionSheetItem(0, 2131886677)))
                            .setHeaderFactory(HeaderTextFactory.ofText(button.title + "?"))
                            .setClickListener((ActionSheetDialog.ItemClickListener) actionSheetItem -> hideItem(button, v, item, actionSheetItem))
                            .present();
                    return true;
                } else return false;
            }

            private boolean hideItem(FeedItem.FeedButton button, View v, FeedItem item, ActionSheetDialog.ActionSheetItem actionSheetItem) {
                // The payload from the menu button is sent as is; on failure the error is only
                // printed and the row stays.
                new HideItemRequest(button.action.payload).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        onHideRequestDone(object);
                    }

                    public void onHideRequestDone(Void object) {
                        UiHelper.postToMainThread(() -> removeHiddenItem(v, button, item));
                    }

                    private void removeHiddenItem(View v, FeedItem.FeedButton button, FeedItem item) {
                        Toast.makeText(v.getContext(), button.action.successMessage, Toast.LENGTH_SHORT).show();
                        // Looks the item up again, because a reload may have replaced the list
                        // after the menu opened. A missing item is skipped, so a stale index is
                        // never removed.
                        int index = items.indexOf(item);
                        if (index < 0) return;
                        items.remove(index);
                        getAdapter().notifyItemRemoved(index);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                return true;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Every row uses one view type, so all holders are GroupViewHolder.
                return 0;
            }
        };
    }

    /**
     * Turns each menu button into a context-menu item. "recent" and "do_not_disturb" get their own
     * icons, and any other name gets a default one. The button is kept as the item's tag for
     * onMenuItemSelected.
     */
    private static List<ContextMenuDialog.MenuItem2> buildActionItems(List<FeedItem.FeedButton> buttons) {
        List<ContextMenuDialog.MenuItem2> menuItems = new ArrayList<>(buttons.size());
        for (FeedItem.FeedButton buttonInfo : buttons) {
            int icon = buttonInfo.iconName.equals("recent") ? 2131230996 :
                    (buttonInfo.iconName.equals("do_not_disturb") ? 2131230841 : 2131231028);
            menuItems.add(new ContextMenuDialog.MenuItem2(0, buttonInfo.title, icon).setTag(buttonInfo));
        }
        return menuItems;
    }

    @Override
    public boolean handleBackPress() {
        // Returning false at the top lets the host handle back; otherwise the press only scrolls
        // the list to the top.
        if (((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() == 0) // scroll position==zero
            return false;
        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    private void loadPage(String startFrom) {
        FeedRequest request = new FeedRequest(startFrom);
        // The query is added only when this list was opened with one.
        if (groupQuery != null) request = request.withQuery(groupQuery);
        request.exec(new ApiCallback<FeedRequest.Result>() {
            @Override
            public void onSuccess(FeedRequest.Result result) {
                handleResult(result);
            }

            public void handleResult(FeedRequest.Result result) {
                // A null start cursor identifies the first page.
                if (startFrom == null) {
                    // Only on a first page, and only while this setting is off, notifications are
                    // marked viewed. On success a SettingIntEvent(0) is registered, and failures
                    // are ignored.
                    if (!AppSettings.isNotificationsDnr()) {
                        new MarkNotificationsViewed().exec(new ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void object) {
                                onMarkedViewed(object);
                            }
                            public void onMarkedViewed(Void object) {
                                EventDispatcher.register(new SettingIntEvent(0));
                            }
                            @Override
                            public void onFailed(Exception e) { }
                        });
                    }
                }

                // All list changes run in one main-thread task, so the adapter never sees the
                // lists half-updated or empty in between.
                getMainHandler().post(() -> {
                    // The size is read after the clear, so a first page reports an old size of 0.
                    if (startFrom == null) clearItems();
                    int oldSize = items.size();
                    items.addAll(result.items);
                    users.addAll(result.profiles);
                    groups.addAll(result.groups);
                    albums.addAll(result.apps);
                    nextFrom = result.nextFrom;
                    // A null cursor in the result marks the last page and stops scroll loading.
                    canLoadMore = nextFrom != null;
                    onPageLoaded(startFrom, oldSize, result);
                });
            }

            private void onPageLoaded(String startFrom, int oldSize, FeedRequest.Result result) {
                // A first page replaces everything, while later pages report only the added range.
                // With 20 old and 10 new items, positions 20 to 29 are announced.
                if (startFrom == null) recyclerView.getAdapter().notifyDataSetChanged();
                else recyclerView.getAdapter().notifyItemRangeInserted(oldSize, result.items.size());
                showContent();
            }

            @Override
            public void onFailed(Exception e) {
                // The error view is shown from the main thread, because the callback thread is not
                // assumed.
                getMainHandler().post(this::showLoadError);
            }

            private void showLoadError() {
                showError();
            }
        });
    }

    /**
     * Holds one row's views; each text view gets the clickable-span movement method so links
     * inside it respond.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        PassTextView title, subtitle, badge;
        View divider;
        LinearLayout buttonsRow;
        SimpleDraweeView avatar;

        GroupViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558709, parent, false));
            title = itemView.findViewById(R.id.group_title);
            title.setMovementMethod(ClickableMovementMethod.getInstance());
            subtitle = itemView.findViewById(R.id.group_subtitle);
            subtitle.setMovementMethod(ClickableMovementMethod.getInstance());
            badge = itemView.findViewById(R.id.group_badge);
            badge.setMovementMethod(ClickableMovementMethod.getInstance());
            divider = itemView.findViewById(R.id.item_divider);
            buttonsRow = itemView.findViewById(R.id.buttons_row);
            avatar = itemView.findViewById(R.id.item_avatar);
        }
    }

    /**
     * Linear search over the loaded apps; returns null when no id matches.
     */
    private VkApp findPhotoById(int id) {
        for (VkApp group : albums)
            if (group.id == id)
                return group;
        return null;
    }

    /**
     * Users match on their id as given and groups on their negated id, so negative ids refer to
     * groups. Returns null when nothing matches.
     */
    private UserOrGroup findProfileById(int id) {
        for (UserOrGroup user : users)
            if (user.id == id)
                return user;
        for (UserOrGroup group : groups)
            if (-group.id == id)
                return group;
        return null;
    }

    @Override
    public int getTitleRes() {
        return 2131886670;
    }

    /**
     * Enables pull-to-refresh, which goes through onBeforeReload.
     */
    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    /**
     * Shows the shimmer placeholder instead of the plain loading indicator.
     */
    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    protected boolean usesShimmer() {
        return true;
    }
}
