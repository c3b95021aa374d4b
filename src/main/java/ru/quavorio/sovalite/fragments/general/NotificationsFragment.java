/*
 * Shows the current account's notifications as a paged, endlessly scrolling list. load fetches one
 * page per call, keyed by the cursor in next. A null cursor means the first page: it empties every
 * list and, unless the preference says otherwise, marks notifications as viewed. Each response
 * appends its notifications plus the profiles, groups and apps they refer to, which binding then
 * searches to find avatars and icons. A scroll listener calls onLoad again when the last row
 * becomes visible, and an account change triggers reload.
 */
package ru.quavorio.sovalite.fragments.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.apps.VkApp;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.core.api.notifications.Notification;
import ru.quavorio.sovalite.core.api.notifications.NotificationsGet;
import ru.quavorio.sovalite.core.api.notifications.NotificationsMarkAsViewed;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountChangeListener;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.im.LongPoll;
import ru.quavorio.sovalite.span.SLLinkMovementMethod;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.view.PassTextView;

public class NotificationsFragment extends RecyclerLoaderFragment implements AccountChangeListener, SLRootFragment {
    private Account acc;
    /**
     * Paging cursor taken from the last response's nextFrom; null requests the first page.
     */
    private String next = null;
    /**
     * Cleared when a response carries no cursor, which stops the scroll listener from requesting
     * more.
     */
    private boolean hasNext = true;
    /**
     * Profiles, groups and apps grow with every page and are searched linearly by findOwner and
     * findApp when a row is bound.
     */
    private List<Owner> profiles = new ArrayList<>();
    private List<Owner> groups = new ArrayList<>();
    private List<VkApp> apps = new ArrayList<>();
    /**
     * Backing list of the adapter; row position equals index here.
     */
    private List<Notification> notifications = new ArrayList<>();

    @Override
    public void onAccountChanged(Account info, Account prev) {
        // Returns early when the stored account is the same object as prev; otherwise it stores
        // prev and reloads.
        if (acc == prev) return;
        this.acc = prev;
        reload();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listener registration lasts from onCreate to the matching unregister in onDestroy.
        AccountsManager.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountsManager.unregisterListener(this);
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    protected void onLoad() {
        // Passes the stored cursor, so after onReload has nulled it this fetches the first page
        // again.
        load(next);
    }

    @Override
    protected void onReload() {
        // Resets paging so that the next load starts from the first page and may page again.
        next = null;
        hasNext = true;
    }

    /**
     * Empties the notifications together with their lookup lists, so a refreshed first page does
     * not resolve owners from stale data.
     */
    private void clear() {
        notifications.clear();
        profiles.clear();
        groups.clear();
        apps.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager llm = (LinearLayoutManager) recycler.getLayoutManager();
                // Skips while a load is in progress, so fast scrolling cannot fire duplicate
                // requests for the same cursor.
                if (isLoading()) return;
                // With 20 notifications, this fires once position 19 is visible; with an empty
                // list both sides are -1 (NO_POSITION), so an empty screen also requests a page
                // while hasNext holds.
                if (llm.findLastVisibleItemPosition() == notifications.size() - 1) {
                    if (hasNext) {
                        onLoad();
                    }
                }
            }
        });
    }

    /**
     * Field initializers run after the super constructor has set itemView, so the findViewById
     * calls see the inflated layout.
     */
    private class SimpleNotificationHolder extends RecyclerView.ViewHolder {
        PassTextView header = itemView.findViewById(R.id.tv_notif_header);
        PassTextView title = itemView.findViewById(R.id.tv_notif_text);
        PassTextView footer = itemView.findViewById(R.id.tv_notif_time);
        LinearLayout buttons = itemView.findViewById(R.id.ll_notif_buttons);
        SimpleDraweeView photo = itemView.findViewById(R.id.iv_notif_icon);

        SimpleNotificationHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_notification,
                    parent, false));
            // Gives all three texts the link movement method so spans in header, text and footer
            // can be tapped.
            header.setMovementMethod(SLLinkMovementMethod.getInstance());
            title.setMovementMethod(SLLinkMovementMethod.getInstance());
            footer.setMovementMethod(SLLinkMovementMethod.getInstance());
        }
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Inflater from the application instance, used only to create the action buttons during
        // binding.
        final LayoutInflater inflater = LayoutInflater.from(SVApp.instance);
        return new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new SimpleNotificationHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
                Notification n = notifications.get(position);
                SimpleNotificationHolder holder = (SimpleNotificationHolder) h;
                holder.title.setPassView(holder.itemView);
                holder.header.setPassView(holder.itemView);
                holder.footer.setPassView(holder.itemView);
                // Chooses the icon source from the main item's type; owners and apps are resolved
                // from the lists collected with the pages.
                switch (n.mainItem.type) {
                    case "user": {
                        holder.photo.setImageURI(findOwner(n.mainItem.objectId).avatar);
                        break;
                    }
                    case "group": {
                        // Group ids are negated before lookup: objectId 42 becomes -42, which
                        // findOwner matches against a group whose id is 42.
                        holder.photo.setImageURI(findOwner(-n.mainItem.objectId).avatar);
                        break;
                    }
                    case "app": {
                        holder.photo.setImageURI(findApp(n.mainItem.objectId).icon_278);
                        break;
                    }
                    case "image": {
                        // Uses the last entry of the item's image list.
                        holder.photo.setImageURI(n.mainItem.images.get(n.mainItem.images.size() - 1).url);
                        break;
                    }
                }
                holder.header.setText(n.header);
                // The click listener is set or cleared on every bind because holders are reused
                // for other notifications.
                if (n.action != null && !n.action.url.isEmpty())
                    holder.itemView.setOnClickListener(v -> getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(n.action.url))));
                else
                    holder.itemView.setOnClickListener(null);
                // Footer and text are shown or hidden per bind, for the same reuse reason.
                if (n.footer != null) {
                    holder.footer.setVisibility(View.VISIBLE);
                    holder.footer.setText(n.footer);
                } else
                    holder.footer.setVisibility(View.GONE);
                if (n.text != null) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(n.text);
                } else
                    holder.title.setVisibility(View.GONE);
                LinearLayout buttons = holder.buttons;
                // Drops the buttons of the previous notification bound to this holder before
                // adding the current ones.
                buttons.removeAllViews();
                for (int i = 0; i < n.buttons.size(); i++) {
                    Notification.Button button = n.buttons.get(i);
                    boolean isPrimary = button.style.equals("primary");
                    final TextView btn = (TextView) inflater.inflate(isPrimary ?
                            R.layout.notif_simple_btn : R.layout.notif_simple_btn_sec, buttons, false);
                    // Primary buttons get a rounded gradient background and other styles a flat
                    // rounded one; every button after the first gets an 8dp start margin.
                    btn.setBackground(isPrimary ? DrawableUtils.createRippleRoundedBgGradient(R.attr.imOutBgColorFirst, R.attr.imOutBgColorSecond, R.dimen.button_round_radius)
                            : DrawableUtils.createRippleRoundedBg(R.attr.colorBtnSecondary, R.dimen.button_round_radius));
                    ((ViewGroup.MarginLayoutParams) btn.getLayoutParams()).setMarginStart(i == 0 ? 0 : SVApp.dp(8));
                    btn.setText(button.label);
                    // Each button opens its own action URL with an ACTION_VIEW intent.
                    btn.setOnClickListener(v -> getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(button.action.url))));
                    buttons.addView(btn);
                }
            }

            @Override
            public int getItemCount() {
                return notifications.size();
            }

            @Override
            public int getItemViewType(int position) {
                // A single row type; every position uses SimpleNotificationHolder.
                return 0;
            }
        };
    }

    @Override
    public boolean scrollToTop() {
        // Returns false when the first row is already at the top, so the caller can react
        // differently; otherwise it scrolls smoothly and reports true.
        if (((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() == 0) return false;
        recycler.smoothScrollToPosition(0);
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.notifications;
    }

    /**
     * Fetches one page starting at from, which is null for the first page.
     */
    private void load(String from) {
        new NotificationsGet(from).exec(new ApiCallback<NotificationsGet.Response>() {
            @Override
            public void onSuccess(NotificationsGet.Response result) {
                // A first-page response replaces everything, so the lists are cleared before the
                // new data is appended.
                if (from == null) {
                    clear();
                    // Unless the preference check returns true, the first page also marks
                    // notifications as viewed.
                    if (!Prefs.isNotificationsDnrEnabled())
                        new NotificationsMarkAsViewed().exec(new ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                // After a successful mark, every long-poll listener is told the
                                // unread counter is now 0.
                                for (LongPoll.LongPollListener listener : SVApp.getLPListeners()) {
                                    listener.onNotificationsCounterChanged(0);
                                }
                            }

                            @Override
                            public void onFailed(Exception ex) {

                            }
                        });
                }

                // Start index captured before appending: with 20 rows and 15 new entries,
                // positions 20 to 34 are reported as inserted.
                int posStart = notifications.size();
                notifications.addAll(result.entries);
                profiles.addAll(result.profiles);
                groups.addAll(result.groups);
                apps.addAll(result.apps);
                next = result.nextFrom;
                // A missing nextFrom ends paging.
                hasNext = next != null;
                // Adapter notification and onLoaded run through the fragment's handler; the first
                // page redraws everything, and later pages only announce the appended range.
                getHandler().post(() -> {
                    if (from == null) recycler.getAdapter().notifyDataSetChanged();
                    else
                        recycler.getAdapter().notifyItemRangeInserted(posStart, result.entries.size());

                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception ex) {
                // Failures report through onError on the handler without touching the cursor, so a
                // retry requests the same page.
                getHandler().post(() -> onError());
            }
        });
    }

    /**
     * Linear search by id; returns null when no app in the accumulated list matches.
     */
    private VkApp findApp(int id) {
        for (VkApp ap : apps) {
            if (ap.id == id)
                return ap;
        }
        return null;
    }

    /**
     * Profiles match on id as given, groups on their negated id, so negative ids select groups;
     * returns null when neither list matches.
     */
    private Owner findOwner(int id) {
        for (Owner o : profiles) {
            if (o.id == id)
                return o;
        }
        for (Owner o : groups) {
            if (-o.id == id)
                return o;
        }
        return null;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
