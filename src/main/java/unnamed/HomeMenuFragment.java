/*
 * Shows a scrolling menu of navigation entries above a header with the current account's avatar
 * and a settings button. The menu is built once, at construction, from a menu resource. Entries
 * for bottom-bar tabs are removed unless those tabs are marked hidden, and entries from loaded
 * plugins are appended. Tapping a row routes through onOptionsItemSelected, which offers the item
 * to each plugin first and then opens the matching fragment. Account changes rebind the rows and
 * update the avatar.
 */
package unnamed;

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

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.bottomnav.BottomNavTab;
import ru.quavorio.sovalite.core.ApiConstants;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;

@SuppressLint("RestrictedApi")
public class HomeMenuFragment extends ToolbarTextFragment implements AccountListener, BackPressHandler, ApiConstants {
    private AccountInfo account;
    private AvatarImageView avatarView;
    private RecyclerView recyclerView;
    /**
     * Built in the constructor through setupMenu, before any view exists; the adapter reads
     * titles, icons and the count from it.
     */
    private Menu menu = new MenuBuilder(SVApp.instance);

    public HomeMenuFragment() {
        setupMenu();
    }

    @Override
    public void onAccountChanged(AccountInfo oldItem, AccountInfo newItem) {
        // Compares by reference, like the other account listeners; views that are not yet created
        // are skipped.
        if (account != newItem) { // ensure use new object
            account = newItem;
            if (recyclerView != null) recyclerView.getAdapter().notifyDataSetChanged();
            if (avatarView != null) {
                avatarView.setAvatar(account.id, account.name);
                avatarView.setImageURI(newItem.avatar);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removed again in onDestroy; the two calls stay paired.
        AccountManager.addListener(this);
    }

    @Override
    public void setTopPadding(int topPadding) {
        super.setTopPadding(topPadding);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.removeListener(this);
    }

    public void setupMenu() {
        // Clearing first lets this rebuild run again without duplicate entries.
        menu.clear();
        new MenuInflater(SVApp.instance).inflate(2131623954, menu);
        // Only entries for tabs listed in hiddenTabs stay, so a tab shown in the bottom bar is not
        // repeated here.
        for (BottomNavTab tab : BottomNavTab.values()) {
            if (!BottomNavTab.hiddenTabs.contains(tab)) {
                menu.removeItem(tab.menuId);
            }
        }
        for (PluginLoader.PluginInfo plugin : PluginLoader.plugins) {
            if (plugin.menu != null)
                for (MenuItem item : plugin.menu.getMenuItems(SVApp.instance)) {
                    // Each plugin item is copied with its group, id, order, title and icon, so the
                    // id can be offered back to the plugins on a tap.
                    menu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle())
                            .setIcon(item.getIcon());
                }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first plugin that reports the item handled stops the search; later plugins and the
        // built-in cases never see it.
        for (PluginLoader.PluginInfo plugin : PluginLoader.plugins) {
            if (plugin.menu != null && plugin.menu.handleMenuItem(item, (MainActivity2) getActivity()))
                return true;
        }
        // Plugins are asked before this check, so they receive the activity cast even when it is
        // null.
        if (getActivity() == null)
            return false;
        // Ids without a case fall through to the end and are still reported as handled.
        switch (item.getItemId()) {
            case R.id.nav_music:
                showFragment(new TabsFragment());
                break;
            case R.id.nav_gifts:
                showFragment(new GiftsFragment2());
                break;
            case R.id.nav_messages:
                showFragment(new DialogsFragment2());
                break;
            case R.id.nav_mail:
                showFragment(UrlWebFragment.newInstanceFromTemplate("https://%s/support?lang=%s"));
                break;
            case R.id.nav_search:
                showFragment(new SearchFragment());
                break;
            case R.id.nav_settings:
                showFragment(new SettingsFragment2());
                break;
            case R.id.nav_feed:
                showFragment(new FeedFragment());
                break;
            case R.id.nav_news:
                showFragment(AppSettings.isCompactNews() ? new CompactNavFragment() : new MainNavFragment());
                break;
            case R.id.nav_menu:
                showFragment(new HomeTabsFragment());
                break;
            case R.id.nav_favs:
                showFragment(new FavesFragment());
                break;
            case R.id.nav_notes:
                showFragment(NotesFragment.newInstance(AccountManager.getCurrentId()));
                break;
            case R.id.nav_photos:
                showFragment(PhotosFragment.newInstance(AccountManager.getCurrentId()));
                break;
            case R.id.nav_videos:
                showFragment(VideosFragment.newInstance(AccountManager.getCurrentId()));
                break;
            case R.id.nav_help:
                showFragment(new HelpFragment());
                break;
            case R.id.nav_vkpay:
                showFragment(UrlWebFragment.newInstanceFromTemplate(String.format("https://web-view.vkpay.io/?lang=%s", APIExecutor.getLangCode())));
                break;
            case R.id.nav_podcasts:
                showFragment(UrlWebFragment.newInstanceFromTemplate(String.format("https://%s/podcasts?lang=%s", AppSettings.getVkuiHost(), APIExecutor.getLangCode())));
                break;
            case R.id.nav_feed_photo:
                showFragment(new FeedPhotoFragment());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new FastScrollLinearLayoutManager(inflater.getContext()));
        recyclerView.setBackgroundColor(SVApp.resolveColor(2130968658));
        recyclerView.setId(R.id.menu_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(wrapAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MenuItemViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MenuItemViewHolder viewHolder = (MenuItemViewHolder) holder;
                MenuItem item = menu.getItem(position);
                viewHolder.title.setText(item.getTitle());
                viewHolder.icon.setImageDrawable(item.getIcon());
                int badgeCount = getBadgeCount(item.getItemId());
                viewHolder.badge.setText(String.valueOf(badgeCount));
                // A count of 0 hides the badge; checked items also get a 32dp top margin on the
                // title.
                viewHolder.badge.setVisibility((badgeCount == 0) ? View.GONE : View.VISIBLE);
                ((ViewGroup.MarginLayoutParams) viewHolder.title.getLayoutParams()).topMargin = item.isChecked() ? SVApp.dpToPx(32.0F) : 0;
            }

            @Override
            public int getItemCount() {
                return menu.size();
            }
        }));
        // The parent view must exist before the list can be added into its content container.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ViewGroup) view.findViewById(R.id.fragment_content)).addView(recyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiHelper.attachScrollFade(recyclerView, view.findViewById(R.id.toolbar_divider));
        // Inflates the header into the container that the lookups below search.
        LayoutInflater.from(view.getContext()).inflate(2131558603, container, true);
        // Uses the account that is current when the view is built; later switches arrive through
        // onAccountChanged.
        AccountInfo account = AccountManager.getCurrentAccount();
        avatarView = container.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this::onProfileClicked);
        container.findViewById(R.id.settings_button).setOnClickListener(this::onSettingsClicked);
        avatarView.setAvatar(account.id, account.name);
        avatarView.setImageURI(account.avatar);
    }

    private void onProfileClicked(View v) {
        showFragment(ProfileFragment.newInstance(AccountManager.getCurrentAccount().id));
    }

    private void onSettingsClicked(View v) {
        showFragment(new AccountsFragment());
    }

    @Override
    public boolean handleBackPress() {
        // At the top of the list back is not consumed; otherwise the press scrolls the list to the
        // top.
        if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0) // scroll position==zero
            return false;
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
            return true;
        }
        return false;
    }

    private int getBadgeCount(int itemId) {
        return 0;
    }

    @Override
    public CharSequence getTitle() {
        return "";
    }

    private class MenuItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon = itemView.findViewById(R.id.item_icon);
        TextView title = itemView.findViewById(R.id.item_title), badge = itemView.findViewById(R.id.item_badge);

        public MenuItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558587, parent, false));
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // Subtracts one before indexing the menu, so adapter position 1 selects menu item 0.
            onOptionsItemSelected(menu.getItem(getAdapterPosition() - 1));
        }
    }
}
