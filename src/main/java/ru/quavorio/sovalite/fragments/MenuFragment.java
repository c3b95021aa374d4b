/*
 * Shows the app's "more" screen as a scrolling list: a row for the current account, a 16dp spacer,
 * then one row per entry of a menu built from an XML resource plus items contributed by loaded
 * plugins. The menu is filled once in the constructor, and the adapter indexes rows into it by
 * position. A row click goes through onOptionsItemSelected, where plugins are asked first and
 * built-in ids then open the matching fragment through ContainerActivity. Registering with
 * AccountsManager in onCreate and unregistering in onDestroy keeps the account row current while
 * the fragment lives.
 */
package ru.quavorio.sovalite.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.MusicFragment;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountChangeListener;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.plugins.PluginManager;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.PaddingViewHolder;
import ru.quavorio.sovalite.utils.Logger;
import ru.quavorio.sovalite.utils.ViewUtils;

@SuppressWarnings("WeakerAccess")
public class MenuFragment extends ToolbarFragment implements AccountChangeListener, Constants, SLRootFragment {
    /**
     * Built on the application context, so it exists without an Activity; rows from position 2
     * onward read their title and icon from it.
     */
    @SuppressLint("RestrictedApi")
    private Menu menu = new MenuBuilder(SVApp.instance);
    private RecyclerView recycler;
    /**
     * Holds only the last account passed to onAccountChanged, so repeated notifications for the
     * same account are ignored.
     */
    private Account acc;

    public MenuFragment() {
        // Filling the menu here means the adapter and click handling find it populated before any
        // view exists.
        loadItems();
    }

    @Override
    public void onAccountChanged(Account prevAcc, Account newAcc) {
        if(acc != newAcc) {
            acc = newAcc;
            // The account row reads AccountsManager.getCurrent() at bind time, so a full rebind is
            // enough to refresh it; recycler stays null until onCreateView has run.
            if(recycler != null) recycler.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountsManager.registerListener(this);
    }

    @Override
    public void consumeStatusBar(int height) {
        super.consumeStatusBar(height);
        Logger.d("sova", "Consumed statusbar: " + height);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountsManager.unregisterListener(this);
    }

    private void loadItems() {
        // XML items come first, then plugin items are appended by copying group, id, order, title
        // and icon into this menu.
        new MenuInflater(SVApp.instance).inflate(R.menu.menu_fragment, menu);
        for (PluginManager.Plugin p: PluginManager.loadedPlugins) {
            if (p.menuPlugin != null) {
                for (MenuItem i: p.menuPlugin.getItems(SVApp.instance)) {
                    menu.add(i.getGroupId(), i.getItemId(), i.getOrder(), i.getTitle()).setIcon(i.getIcon());
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Plugins see the click before the built-in ids, and the first plugin that returns true
        // consumes it, so a plugin can take over an id used below.
        for (PluginManager.Plugin p: PluginManager.loadedPlugins) {
            if (p.menuPlugin != null && p.menuPlugin.onItemClicked(item, (ContainerActivity) getActivity()))
                return true;
        }
        switch (item.getItemId()) {
            case R.id.friends:
                ((ContainerActivity) getActivity()).navigate(new FriendsFragment());
                break;
            case R.id.groups:
                ((ContainerActivity) getActivity()).navigate(new GroupsFragment());
                break;
            case R.id.music:
                ((ContainerActivity) getActivity()).navigate(new MusicFragment());
                break;
            case R.id.settings:
                ((ContainerActivity) getActivity()).navigate(new SettingsFragment());
                break;
        }
        // Returns true even when no case matched, so the click never falls through to other
        // handlers.
        return true;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // The list is built before super.onCreateView and then added into that view's container,
        // so the base class supplies the toolbar layout around it.
        recycler = new RecyclerView(inflater.getContext());
        recycler.setLayoutManager(new FastScrollLinearLayoutManager(inflater.getContext()));
        recycler.setBackgroundColor(SVApp.getThemeColor(R.attr.bg_news_list));
        recycler.setId(R.id.mf_recycler);
        recycler.setAdapter(wrapAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View types follow getItemViewType: 1 is the account row, 2 is the 16dp spacer,
                // and 0 is a menu item.
                return viewType == 0 ? new ItemHolder(parent) : viewType == 1 ? new MyHolder(parent) : new PaddingViewHolder(SVApp.dp(16));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (position == 0) {
                    MyHolder h = (MyHolder) holder;
                    h.name.setText(DataSync.formatVerified(AccountsManager.getCurrent().name, false, AccountsManager.getCurrent().id));
                    h.avatar.setImageURI(AccountsManager.getCurrent().avatar);
                } else if(position >= 2) {
                    ItemHolder h = (ItemHolder) holder;
                    MenuItem item = menu.getItem(position - 2);
                    h.itemName.setText(item.getTitle());
                    h.icon.setImageDrawable(item.getIcon());
                    int count = getCounter(item.getItemId());
                    h.counter.setText(String.valueOf(count));
                    // A count of zero hides the counter instead of showing "0".
                    h.counter.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public int getItemCount() {
                // Two extra rows for the account row and the spacer; an empty menu still shows
                // those two.
                return menu.size() + 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 1 : position == 1 ? 2 : 0;
            }
        }));

        View v = super.onCreateView(inflater, container, savedInstanceState);
        ((ViewGroup)v.findViewById(R.id.container)).addView(recycler);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so both the recycler and the shadow view can be found.
        ViewUtils.attachShadow(recycler, view.findViewById(R.id.shadow));
    }

    @Override
    public View createPendingView(ViewGroup container) {
        // Builds the same view early with an empty bundle, through the same path as a normal
        // creation.
        return onCreateView(LayoutInflater.from(getActivity()), container, new Bundle());
    }

    @Override
    public void scrollToTop() {
        // Requires onCreateView to have run, since recycler is assigned there.
        recycler.smoothScrollToPosition(0);
    }

    private int getCounter(int itemId) {
        return 0;
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        ImageView icon = itemView.findViewById(R.id.mf_icon);
        TextView itemName = itemView.findViewById(R.id.mf_text);
        TextView counter = itemView.findViewById(R.id.mf_counter);
        public ItemHolder(ViewGroup root) {
            super(LayoutInflater.from(root.getContext()).inflate(R.layout.menufragment_item, root, false));
            // The click is routed through onOptionsItemSelected so list rows share plugin and
            // built-in handling with option menu clicks.
            itemView.setOnClickListener(v -> {
                onOptionsItemSelected(menu.getItem(getAdapterPosition() - 3));
            });
        }
    }

    private class MyHolder extends RecyclerView.ViewHolder {
        TextView name = itemView.findViewById(R.id.mf_name);
        SimpleDraweeView avatar = itemView.findViewById(R.id.avatar);
        ImageView multiAcc = itemView.findViewById(R.id.mf_multiacc);

        public MyHolder(ViewGroup root) {
            super(LayoutInflater.from(root.getContext()).inflate(R.layout.menufragment_me, root, false));
            // A tap anywhere on the row opens a profile, passing the current account id as
            // "owner_id".
            itemView.setOnClickListener(v -> {
                ProfileFragment fragment = new ProfileFragment();
                Bundle args = new Bundle();
                args.putInt("owner_id", AccountsManager.getCurrent().id);
                fragment.setArguments(args);
                ((ContainerActivity) getActivity()).navigate(fragment);
            });
            // The account-switch icon has its own listener and opens the accounts list instead of
            // the profile.
            multiAcc.setOnClickListener(v -> ((ContainerActivity) getActivity()).navigate(new AccountsFragment()));
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.more;
    }
}
