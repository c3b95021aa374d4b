/*
 * Drives the navigation drawer list. Positions 0 to 2 are fixed rows: a spacer sized to the header
 * height, a divider, and the current account's profile. Every later position p shows the entry
 * stored under key p - 3. The constructor registers thirteen entries with keys 0 to 12, so keys
 * double as indexes, and both binding and positionOf depend on them staying contiguous. selectedId
 * marks one entry with its indicator, and selectTab repaints the rows involved; setDrawerLayout
 * and setTabListener must be called before the user taps, since the click handlers use both
 * without checks.
 */
package ru.quavorio.sovalite.view.drawer;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.AvatarImageView;

import unnamed.AccountManager;
import unnamed.AccountsFragment;
import unnamed.AccountInfo;
import unnamed.ProfileFragment;
import unnamed.UiHelper;

public class DrawerAdapter extends RecyclerView.Adapter {
	private DrawerLayout drawerLayout;
	/**
	 * Keyed by entry id; with ids 0 to 12 the key also equals the row position minus three.
	 */
	public SparseArray<Item> items = new SparseArray<>(13);
	/**
	 * Starts at 0, so the news entry is marked until selectTab is called.
	 */
	private int selectedId;
	private AHBottomNavigation.OnTabSelectedListener tabListener;
	/**
	 * Pixel height given to the spacer row at position 0.
	 */
	private int headerHeight;

	public DrawerAdapter() {
		addItem(0, R.string.news, R.drawable.ic_wall_post);
		addItem(1, R.string.notifications, R.drawable.ic_notifications);
		addItem(2, R.string.messages, R.drawable.ic_chat);
		addItem(3, R.string.discover, R.drawable.ic_home);
		addItem(4, R.string.friends, R.drawable.ic_friend);
		addItem(5, R.string.groups, R.drawable.ic_people);
		addItem(6, R.string.photos, R.drawable.ic_baseline_photo_album_24);
		addItem(7, R.string.music, R.drawable.ic_music);
		addItem(8, R.string.videos, R.drawable.ic_movie);
		addItem(9, R.string.tab_likes_title, R.drawable.ic_like_outline);
		addItem(10, R.string.bookmarks, R.drawable.ic_bookmark_border);
		addItem(11, R.string.tab_vkapps_title, R.drawable.ic_tab_vkapps);
		addItem(12, R.string.settings, R.drawable.ic_settings);
		setHasStableIds(true);
	}

	public void setDrawerLayout(DrawerLayout drawerLayout) {
		this.drawerLayout = drawerLayout;
	}

	public void setTabListener(AHBottomNavigation.OnTabSelectedListener tabListener) {
		this.tabListener = tabListener;
	}

	private void addItem(int id, int titleId, int iconId) {
		items.put(id, new Item(id, SVApp.instance.getString(titleId), iconId));
	}

	@Override
	public long getItemId(int position) {
		// Fixed rows get ids counting up from Long.MIN_VALUE, so they cannot collide with entry
		// ids 0 to 12, which stable ids require.
		switch (position) {
			case 0: {
				return Long.MIN_VALUE;
			}
			case 1: {
				return Long.MIN_VALUE + 1;
			}
			case 2: {
				return Long.MIN_VALUE + 2;
			}
			default: {
				// Position 5, for example, maps to key 2, the messages entry, whose id is 2.
				return items.get(position - 3).id;
			}
		}
    }

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// View types come from getItemViewType: 0 is the spacer, 2 the divider, 3 the profile, and
		// 1 falls to the default branch for entries.
		switch (viewType) {
			case 0: {
				return new SpacerViewHolder(parent.getContext());
			}
			case 2: {
				return new DividerViewHolder(parent);
			}
			case 3: {
				return new ProfileViewHolder(parent);
			}
			default: {
				return new ItemViewHolder(parent);
			}
		}
	}

	public void refreshProfile() {
		// Position 2 is the profile row, so this rebinds it with the current account.
		notifyItemChanged(2);
	}

	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
		// The spacer at position 0 only picks up the new height when it is rebound.
		notifyItemChanged(0);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Only positions 0, 2 and 3 onward are bound; the divider at position 1 has nothing to
		// fill.
		if (position == 0) {
			((SpacerViewHolder) holder).setHeight(headerHeight);
		} else if (position == 2) {
			AccountInfo a = AccountManager.getCurrentAccount();
			if (a == null) {
				// With no current account the profile row keeps whatever it showed before.
				return;
			}
			ProfileViewHolder pvh = (ProfileViewHolder) holder;
			pvh.title.setText(a.name);
			pvh.avatar.setAvatar(a.id, a.name);
			pvh.avatar.setImageURI(a.avatar);
		}
		if (position > 2) {
			Item item = items.get(position - 3);
			ItemViewHolder ivh = (ItemViewHolder) holder;
			// Only the entry whose id equals selectedId shows its indicator; GONE also removes the
			// indicator's space from the layout.
			ivh.indicator.setVisibility(item.id == selectedId ? View.VISIBLE : View.GONE);
			ivh.label.setText(item.title);
			ivh.icon.setImageResource(item.iconRes);
		}
	}

	@Override
	public int getItemCount() {
		return items.size() + 3;
	}

	public void selectTab(int id) {
		// Example: with entry 0 selected, selectTab(5) rebinds positions 3 and 8, while selecting
		// 5 again rebinds only position 8.
		int oldId = selectedId;
		selectedId = id;
		if (oldId != selectedId) {
        	notifyItemChanged(positionOf(oldId));
		}
		notifyItemChanged(positionOf(selectedId));
	}

	private int positionOf(int id) {
		// Reads by key i, which matches the index only while keys run from 0 to items.size() - 1;
		// returns -1 when no entry has the id.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id == id) {
				return 3 + i;
			}
		}
		return -1;
	}

	@Override
	public int getItemViewType(int position) {
		switch (position) {
			case 0: {
				return 0;
			}
			case 1: {
				return 2;
			}
			case 2: {
				return 3;
			}
			default: {
				return 1;
			}
		}
	}

	private class SpacerViewHolder extends RecyclerView.ViewHolder {
		private SpacerViewHolder(Context context) {
			super(new Space(context));
		}

		private void setHeight(int size) {
			// A Space draws nothing, so its minimum height alone sets how much room the header
			// gets.
			itemView.setMinimumHeight(size);
		}
    }

	private class ProfileViewHolder extends RecyclerView.ViewHolder {
		private TextView title;
		private AvatarImageView avatar;

		private ProfileViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_profile, parent, false));
			title = itemView.findViewById(R.id.text1);
			avatar = itemView.findViewById(R.id.profile_img);
			// A tap opens the current account's profile and a long press opens the account list;
			// both close the drawer afterwards.
			itemView.setOnClickListener(this::onProfileClick);
			itemView.setOnLongClickListener(this::onProfileLongClick);
		}

		/**
		 * Does nothing when there is no current account.
		 */
		private void onProfileClick(View v) {
			AccountInfo a = AccountManager.getCurrentAccount();
			if (a == null) {
				return;
			}
			((MainActivity2) v.getContext()).showFragment(ProfileFragment.newInstance(a.id));
			drawerLayout.closeDrawers();
		}

		/**
		 * Returning true consumes the long press so no normal click follows.
		 */
		private boolean onProfileLongClick(View v) {
			((MainActivity2) v.getContext()).showFragment(new AccountsFragment());
			drawerLayout.closeDrawers();
			return true;
		}
	}

	private class DividerViewHolder extends RecyclerView.ViewHolder {
		private DividerViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_divider, parent, false));
			// The divider layout's root view is itself a TextView, hence the cast.
			UiHelper.setBoldLightFont(((TextView) itemView));
		}
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView label;
		ImageView indicator;
		ImageView icon;

		private ItemViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false));
			label = itemView.findViewById(R.id.title);
			UiHelper.setBoldLightFont(label);
			indicator = itemView.findViewById(R.id.indicator);
			icon = itemView.findViewById(R.id.icon);
			itemView.setOnClickListener(this::onItemClick);
		}

		private void onItemClick(View view) {
			Item i = items.get(getAdapterPosition() - 3);
			// The second argument tells the listener whether the tapped entry was already
			// selected; selectedId itself only changes through selectTab.
			tabListener.onTabSelected(i.id, selectedId == i.id);
		}
	}

	/**
	 * Holds one drawer entry: its id, its resolved title text and a drawable resource for the
	 * icon.
	 */
	public static class Item {
		public int id;
		public CharSequence title;
		public int iconRes;

		public Item(int id, CharSequence title, int iconRes) {
			this.id = id;
			this.title = title;
			this.iconRes = iconRes;
		}
	}
}
