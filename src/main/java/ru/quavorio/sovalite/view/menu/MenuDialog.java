/*
 * Shows the items of an Android menu resource as a list in a bottom sheet. The two-argument
 * constructor stores the menu resource id and an empty visible-items list in the fragment
 * arguments and inflates the menu at once. When the framework recreates the fragment through the
 * empty constructor, onCreate rebuilds the menu from those arguments. onCreateDialog wraps a
 * RecyclerView over the menu in a BottomSheetDialog tinted with the theme's primary color, and a
 * tap hands the item to the click listener before deciding whether to dismiss.
 */
package ru.quavorio.sovalite.view.menu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;

import unnamed.ColorUtils;
import unnamed.ColorUtils2;

public class MenuDialog extends BottomSheetDialogFragment {
	/**
	 * Built once per instance from the arguments; stays null when no menu id was stored.
	 */
	private Menu menu;
	private MenuItem.OnMenuItemClickListener itemClickListener;

	/**
	 * Returns this so calls can be chained. Without a listener, e.g. after recreation, a tap just
	 * closes the sheet.
	 */
	public MenuDialog setOnItemClickListener(MenuItem.OnMenuItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		return this;
	}

	public void showIn(FragmentManager fm) {
		// Uses whatever tag the fragment already has, which is null for a fragment that has not
		// been added yet.
		show(fm, getTag());
	}

	/**
	 * The framework needs this public empty constructor to recreate the fragment; state then comes
	 * only from the arguments.
	 */
	public MenuDialog() {
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Arguments keep the menu id and visible-items list so a recreated instance can rebuild the
	 * same menu.
	 */
	@SuppressLint("ValidFragment")
	public MenuDialog(Context ctx, int menuId) {
		Bundle arguments = new Bundle();
		arguments.putInt("menu_id", menuId);
		arguments.putIntegerArrayList("visible_items", new ArrayList<Integer>());
		setArguments(arguments);
		buildMenu();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips when the constructor already built the menu, or when there are no arguments to
		// build from.
		if (getArguments() == null || menu != null) {
			return;
		}
		buildMenu();
	}

	@SuppressLint("RestrictedApi")
	private void buildMenu() {
		// -1 marks a missing id, in which case menu is left untouched.
		int menuId = getArguments().getInt("menu_id", -1);
		if (menuId != -1) {
			menu = new MenuBuilder(SVApp.instance);
			MenuInflater inflater = new MenuInflater(SVApp.instance);
			inflater.inflate(menuId, menu);
			List<Integer> visibleItems = getArguments().getIntegerArrayList("visible_items");
			// An empty list keeps every item; otherwise only items whose ids appear in it remain.
			if (!visibleItems.isEmpty()) {
				for(int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (!visibleItems.contains(item.getItemId())) {
						menu.removeItem(item.getItemId());
						// Removal shifts later items down one index, so i steps back to check the
						// item that moved in; e.g. with A, B, C and only C listed, A and B are
						// both removed at index 0 and C survives.
						i--;
					}
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onAttach runs before onCreateDialog, so the theme change is in place when the sheet's
		// views are built.
		ColorUtils2.applyTheme(context);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BottomSheetDialog dialog = new BottomSheetDialog(getContext());
		View contentView = createContentView();
		dialog.setContentView(contentView);
		Drawable backgroundDrawable = ColorUtils.getDrawable(getContext(), R.drawable.dialog_bottomsheet_background);
		// SRC_IN repaints the background shape in colorPrimary while keeping its own transparency.
		backgroundDrawable.setColorFilter(SVApp.resolveColor(R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
		contentView.setBackground(backgroundDrawable);
		Window window = dialog.getWindow();
		if (window != null) {
			// setLayerInsetTop needs API 23 and the light navigation bar flag needs API 26, so all
			// of this window styling is limited to API 26 and up.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DisplayMetrics metrics = new DisplayMetrics();
				window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				GradientDrawable dimDrawable = new GradientDrawable();
				GradientDrawable navigationBarDrawable = new GradientDrawable();
				navigationBarDrawable.setShape(GradientDrawable.RECTANGLE);
				// Same color as the sheet, so the navigation bar area blends with it.
				navigationBarDrawable.setColor(SVApp.resolveColor(R.attr.colorPrimary));
// ...use custom background for dialog window, set to this "two-layered" one
				Drawable[] layers = {dimDrawable, navigationBarDrawable};
				LayerDrawable windowBackground = new LayerDrawable(layers);
// ...push the colored layer down by the screen height so it only fills the area below the screen
				windowBackground.setLayerInsetTop(1, metrics.heightPixels);
				window.setBackgroundDrawable(windowBackground);
				if (ColorUtils2.lightStatusBar) {
					View decor = window.getDecorView();
					// OR-ing keeps the flags already set on the decor view.
					int flags = decor.getSystemUiVisibility();
					flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
					decor.setSystemUiVisibility(flags);
				}
			}
		}

		return dialog;
	}

	private View createContentView() {
		RecyclerView contentView = new RecyclerView(getContext());
		contentView.setLayoutManager(new FastScrollLinearLayoutManager(getContext()));
		// The adapter reads menu directly, so row positions are menu indexes and the count follows
		// menu.size().
		contentView.setAdapter(new RecyclerView.Adapter() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return createHolder(parent, viewType);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				bindHolder((MenuItemViewHolder) holder, position);
			}

			public MenuItemViewHolder createHolder(ViewGroup parent, int viewType) {
				return new MenuItemViewHolder(parent);
			}

			public void bindHolder(MenuItemViewHolder holder, int position) {
				MenuItem item = menu.getItem(position);
				holder.title.setText(item.getTitle());
				holder.icon.setImageDrawable(item.getIcon());
				// Checked items use tint_primary and others tint_default, applied to both the text
				// and the icon so they match.
				int color = SVApp.resolveColor(item.isChecked() ? R.attr.tint_primary : R.attr.tint_default);
				holder.title.setTextColor(color);
				holder.icon.setImageTintList(ColorStateList.valueOf(color));
			}

			@Override
			public int getItemCount() {
				return menu.size();
			}
		});
		return contentView;
	}

	private class MenuItemViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		AppCompatImageView icon;

		MenuItemViewHolder(ViewGroup parent) {
			// attachToRoot is false because RecyclerView attaches the row itself.
			super(LayoutInflater.from(SVApp.instance).inflate(R.layout.item_menu_dialog, parent, false));
			title = itemView.findViewById(R.id.menu_title);
			icon = itemView.findViewById(R.id.menu_icon);
			itemView.setOnClickListener(this::onItemClick);
		}

		private void onItemClick(View v) {
			int pos = getAdapterPosition();
			// Without a listener the sheet just closes; otherwise only when the listener returns true.
			if (itemClickListener == null || itemClickListener.onMenuItemClick(menu.getItem(pos))) {
				// Dismissing the DialogFragment also removes it from its fragment manager.
				MenuDialog.this.dismiss();
			}
		}
	}
}
