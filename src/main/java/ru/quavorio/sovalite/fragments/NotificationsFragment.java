/*
 * Shows the current account's notifications in a paged list that loads further pages as the user
 * scrolls to the end. Each page request passes the cursor from the previous response; the
 * response's entries, profiles and groups are appended to shared lists, and the cursor and hasNext
 * flag are updated. Adapter updates and onLoaded are posted through the fragment's handler after
 * the lists change. Switching accounts calls reload, and onReload resets the cursor and empties
 * all three lists so the next load starts from the first page.
 */
package ru.quavorio.sovalite.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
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
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.core.api.notifications.Notification;
import ru.quavorio.sovalite.core.api.notifications.NotificationsGet;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountChangeListener;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;

public class NotificationsFragment extends RecyclerLoaderFragment implements AccountChangeListener, SLRootFragment {

    /**
     * Paging cursor from the last response; null means the next request asks for the first page.
     */
    String next = null;
    /**
     * False once a response arrives with a null or empty cursor, which stops scroll-triggered
     * loading.
     */
    boolean hasNext = true;
    /**
     * Profiles and groups gathered from every loaded page, searched by findOwner to find avatars
     * for user and group notifications.
     */
    List<Owner> profiles = new ArrayList<>();
    List<Owner> groups = new ArrayList<>();
    List<Notification> notifications = new ArrayList<>();

    private Account acc;

    public NotificationsFragment() {}

    @Override
    public void onAccountChanged(Account prevAcc, Account newAcc) {
        if(acc != newAcc) {
            acc = newAcc;
            reload();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountsManager.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountsManager.unregisterListener(this);
    }

    @Override
    protected void onLoad() {
        // Continues from the stored cursor, so after onReload this fetches the first page again.
        load(next);
    }

    @Override
    protected void onReload() {
        next = null;
        hasNext = true;
        notifications.clear();
        profiles.clear();
        groups.clear();
        // The adapter is told at once so it never binds positions from the lists just emptied.
        if(recycler != null) recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
                // Loads only when the last loaded notification is on screen; with 20 items, that
                // means position 19 is visible and no request is running.
                if (!isLoading() && layoutManager.findLastVisibleItemPosition() == notifications.size() - 1 && hasNext) {
                    onLoad();
                }
            }
        });
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        LayoutInflater inflater = LayoutInflater.from(SVApp.instance);
        return new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                switch (viewType) {
                    default:
                        return new SimpleNotificationHolder(parent);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Notification notification = notifications.get(position);
                SimpleNotificationHolder h = ((SimpleNotificationHolder) holder);
                switch (notification.mainItem.type) {
                    case "image":
                        // Uses the last entry of the image list for the icon.
                        h.photo.setImageURI(notification.mainItem.images.get(notification.mainItem.images.size() - 1).url);
                        break;
                    case "user":
                        h.photo.setImageURI(findOwner(notification.mainItem.objectId).avatar);
                        break;
                    case "group":
                        // Groups are looked up by negated id: objectId 42 becomes findOwner(-42),
                        // which matches the group whose id is 42.
                        h.photo.setImageURI(findOwner(-notification.mainItem.objectId).avatar);
                        break;
                }
                h.title.setText(notification.header);
                // Holders are reused, so the listener is cleared when there is no action;
                // otherwise a previous item's link would stay on the row.
                if (notification.action != null && !notification.action.url.isEmpty())
                    h.itemView.setOnClickListener(v ->
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notification.action.url))));
                else
                    h.itemView.setOnClickListener(null);

                if (notification.footer != null) {
                    h.footer.setVisibility(View.VISIBLE);
                    h.footer.setText(notification.footer);
                } else {
                    h.footer.setVisibility(View.GONE);
                }

                // Buttons from the previous binding of this recycled holder are removed before the
                // current ones are added.
                h.buttons.removeAllViews();
                for (int i = 0; i < notification.buttons.size(); i++) {
                    Notification.Button button = notification.buttons.get(i);
                    TextView b = (TextView) inflater.inflate(button.style.equals("primary")
                            ? R.layout.notif_simple_btn : R.layout.notif_simple_btn_sec, h.buttons, false);
                    ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).setMarginStart(i == 0 ? 0 : SVApp.dp(8));
                    b.setText(button.label);
                    b.setOnClickListener(v ->
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(button.action.url))));
                    h.buttons.addView(b);
                }
            }

            @Override
            public int getItemCount() {
                return notifications.size();
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }
        };
    }

    @Override
    public View createPendingView(ViewGroup container) {
        return onCreateView(LayoutInflater.from(getActivity()), container, new Bundle());
    }

    @Override
    public void scrollToTop() {
        recycler.smoothScrollToPosition(0);
    }

    private void load(String from) {
        new NotificationsGet(from).exec(new ApiCallback<NotificationsGet.Response>() {
            @Override
            public void onSuccess(NotificationsGet.Response result) {
                // A null cursor means this is the first page, so its entries replace the list
                // instead of being appended.
                if (from == null) notifications.clear();
                // The old size is where the new items begin: with 20 items and 15 arriving, items
                // 20 to 34 are reported as inserted.
                int c = notifications.size();
                notifications.addAll(result.entries);
                profiles.addAll(result.profiles);
                groups.addAll(result.groups);
                next = result.nextFrom;
                hasNext = result.nextFrom != null && !result.nextFrom.isEmpty();
                // Lists are updated in the callback, but the adapter notification and onLoaded run
                // through the fragment's handler.
                getHandler().post(() -> {
                    if (from == null)
                        recycler.getAdapter().notifyDataSetChanged();
                    else
                        recycler.getAdapter().notifyItemRangeInserted(c, result.entries.size());
                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception ex) {
                getHandler().post(() -> onError());
            }
        });
    }

    /**
     * Matches profiles by id and groups by negated id, and returns null when neither list holds a
     * match.
     */
    final Owner findOwner(int id) {
        for (Owner o : profiles) {
            if (o.id == id) return o;
        }
        for (Owner o : groups) {
            if (-o.id == id) return o;
        }
        return null;
    }

    class SimpleNotificationHolder extends RecyclerView.ViewHolder {
        TextView title, footer;
        LinearLayout buttons;
        SimpleDraweeView photo;

        SimpleNotificationHolder(ViewGroup root) {
            super(LayoutInflater.from(root.getContext()).inflate(R.layout.simple_notification, root, false));

            title = itemView.findViewById(R.id.tv_notif_text);
            footer = itemView.findViewById(R.id.tv_notif_time);
            buttons = itemView.findViewById(R.id.ll_notif_buttons);
            photo = itemView.findViewById(R.id.iv_notif_icon);

            // Lets links inside the title and footer text respond to taps.
            title.setMovementMethod(LinkMovementMethod.getInstance());
            footer.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.notifications;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
