/*
 * Shows a menu resource as a list in a bottom-sheet dialog, optionally limited to given item ids.
 * The menu resource id and the visible ids are stored in the fragment arguments. createMenu
 * inflates them into mMenu at construction, and onCreate rebuilds it when the fragment is
 * recreated through the no-argument constructor. onCreateDialog places a RecyclerView bound to
 * mMenu in a themed dialog, and a row tap goes to the click listener.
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

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.themes.ThemeEngine;

public class MenuBottomSheet extends BottomSheetDialogFragment {

    /**
     * Inflated with the application context and filtered once; the adapter reads items from it by
     * position.
     */
    private Menu mMenu;
    /**
     * Set only through setMenuListener and not saved in the arguments, so it is null after
     * recreation.
     */
    private MenuItem.OnMenuItemClickListener listener;

    public MenuBottomSheet setMenuListener(MenuItem.OnMenuItemClickListener l) {
        listener = l;
        return this;
    }

    public MenuBottomSheet() {}

    public Menu getMenu() {
        return mMenu;
    }

    @SuppressLint("ValidFragment")
    public MenuBottomSheet(Context context, @MenuRes int menuRes) {
        Bundle args = new Bundle();
        args.putInt("menu_id", menuRes);
        // An empty visible-items list means no filtering: every item of the menu is shown.
        args.putIntegerArrayList("visible_items", new ArrayList<>());
        setArguments(args);
        createMenu();
    }

    @SuppressLint({"ValidFragment", "RestrictedApi"})
    public MenuBottomSheet(Context context, @MenuRes int menuRes, ArrayList<Integer> visibleItems) {
        Bundle args = new Bundle();
        args.putInt("menu_id", menuRes);
        args.putIntegerArrayList("visible_items", visibleItems);
        setArguments(args);
        createMenu();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilds only when no menu exists, so an instance built by a menu constructor keeps its
        // menu.
        if (getArguments() != null && mMenu == null)
            createMenu();
    }

    @SuppressLint("RestrictedApi")
    private void createMenu() {
        // Without a stored id the result is -1 and mMenu stays null.
        int menuRes = getArguments().getInt("menu_id", -1);
        if (menuRes != -1) {
            mMenu = new MenuBuilder(SVApp.instance);
            new MenuInflater(SVApp.instance).inflate(menuRes, mMenu);
            List<Integer> visibleItems = getArguments().getIntegerArrayList("visible_items");
            // Removing an item shifts later items down by one, so i is stepped back to recheck the
            // same index. For example, with items A,B,C and visible {C}: i=0 removes A, i=0
            // removes B, and i=0 keeps C.
            if (!visibleItems.isEmpty())
                for (int i = 0; i < mMenu.size(); i++) {
                    MenuItem item = mMenu.getItem(i);
                    if (!visibleItems.contains(item.getItemId())) {
                        mMenu.removeItem(item.getItemId());
                        i--;
                    }
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateDialog, which reads the theme colors.
        ThemeEngine.initTheme(context);
    }

    public void show(FragmentManager manager) {
        show(manager, getTag());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        View contentView = createMenuView();
        dialog.setContentView(contentView);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bg_rounded_bottom_sheet_dialog);
        // SRC_IN keeps the drawable's rounded shape but replaces its color with bg_card.
        drawable.setColorFilter(SVApp.getThemeColor(R.attr.bg_card), PorterDuff.Mode.SRC_IN);
        contentView.setBackground(drawable);
        Window window = dialog.getWindow();
        // On API 26 and up, the window background has two layers: a GradientDrawable with no color
        // set, and a bg_card rectangle inset from the top by the display height reported by
        // getMetrics. Only window area beyond that height gets the card color.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            GradientDrawable dimDrawable = new GradientDrawable();
            GradientDrawable navigationBarDrawable = new GradientDrawable();
            navigationBarDrawable.setShape(GradientDrawable.RECTANGLE);
            navigationBarDrawable.setColor(SVApp.getThemeColor(R.attr.bg_card));
            Drawable[] layers = { dimDrawable, navigationBarDrawable };
            LayerDrawable windowBackground = new LayerDrawable(layers);
            windowBackground.setLayerInsetTop(1, metrics.heightPixels);
            window.setBackgroundDrawable(windowBackground);
        }
        return dialog;
    }

    private View createMenuView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new FastScrollLinearLayoutManager(getContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<ItemHolder>() {
            @NonNull
            @Override
            public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ItemHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
                MenuItem item = mMenu.getItem(position);
                holder.text.setText(item.getTitle());
                holder.icon.setImageDrawable(item.getIcon());
                // Checked items are drawn in redMenuColor and all others in colorAccent, applied
                // to both text and icon tint.
                int color = SVApp.resolveColor(item.isChecked() ? R.attr.redMenuColor : R.attr.colorAccent);
                holder.text.setTextColor(color);
                holder.icon.setImageTintList(ColorStateList.valueOf(color));
            }

            @Override
            public int getItemCount() {
                return mMenu.size();
            }
        });
        return recyclerView;
    }

    private class ItemHolder extends RecyclerView.ViewHolder
    {
        TextView text;
        AppCompatImageView icon;

        ItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(SVApp.instance).inflate(R.layout.menu_bottom_item, parent, false));
            text = itemView.findViewById(R.id.bottom_menu_text);
            icon = itemView.findViewById(R.id.bottom_menu_icon);
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                // Without a listener, e.g. after recreation, a tap just closes the sheet. Otherwise
                // the sheet is dismissed only when the listener returns true.
                if (listener == null || listener.onMenuItemClick(mMenu.getItem(pos)))
                    MenuBottomSheet.this.dismiss();
            });

        }
    }
}
