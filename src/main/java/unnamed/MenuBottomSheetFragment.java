/*
 * Shows the items of a menu resource as tappable rows in a bottom-sheet dialog. onCreateDialog
 * builds a BottomSheetDialog whose content comes from createContentView, which inflates the
 * resource named by getMenuResId into an in-memory menu and hands that menu to a RecyclerView
 * adapter. The menu field is shared by the adapter and every row holder, and it is filled only
 * when the dialog's content is built. A tap on a row passes the item id to onMenuItemSelected, and
 * a true result dismisses the dialog. On light themes from API 26 up, the window background and
 * navigation bar are also restyled.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;

public abstract class MenuBottomSheetFragment extends AppCompatDialogFragment {
    private Menu menu;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs on attach, which comes before onCreateDialog builds the dialog and resolves its
        // colours.
        ThemeManager.applyTheme(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireNonNull throws if the fragment has no context, so the dialog can only be built
        // while attached.
        BottomSheetDialog dialog = new BottomSheetDialog(Objects.requireNonNull(getContext()));
        View contentView = createContentView();
        dialog.setContentView(contentView);
        Drawable background = ColorUtils.getDrawable(getContext(), R.drawable.bottom_sheet);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colour with
        // colorCardElevated; if the drawable is null, setBackground(null) leaves the sheet without
        // a background.
        if (background != null)
            background.setColorFilter(SVApp.resolveColor(R.attr.colorCardElevated), PorterDuff.Mode.SRC_IN);
        contentView.setBackground(background);
        Window window = dialog.getWindow();
        if (window != null) {
            if (!ThemeManager.getCurrentTheme().isDark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Colour only the navigation bar area below the screen height and make its icons dark
                DisplayMetrics metrics = new DisplayMetrics();
                window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Layer 0 is a GradientDrawable with no colour set; layer 1 is filled with the
                // card colour and pushed down by the display height, so it paints only below the
                // screen height, e.g. with heightPixels 2000 it starts 2000 px from the window
                // top.
                Drawable[] layers = new Drawable[]{
                        new GradientDrawable(),
                        new GradientDrawable()
                };
                ((GradientDrawable) layers[1]).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) layers[1]).setColor(SVApp.resolveColor(R.attr.colorCardElevated));
                LayerDrawable windowBackground = new LayerDrawable(layers);
                windowBackground.setLayerInsetTop(1, metrics.heightPixels);
                window.setBackgroundDrawable(windowBackground);
                View decorView = window.getDecorView();
                int flags = decorView.getSystemUiVisibility();
                // OR-ing keeps the flags already set and only adds the light-navigation-bar flag,
                // which draws dark icons on the light bar.
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                decorView.setSystemUiVisibility(flags);
            }
        }
        return dialog;
    }

    @SuppressLint("RestrictedApi")
    private View createContentView() {
        // MenuBuilder is a restricted AppCompat class, hence the lint suppression above; a fresh
        // menu is built each time the content view is created.
        menu = new MenuBuilder(Objects.requireNonNull(getContext()));
        new MenuInflater(getContext()).inflate(getMenuResId(), menu);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new FastScrollLinearLayoutManager(getContext()));
        // The adapter uses a single view type, so the viewType argument is ignored.
        recyclerView.setAdapter(new RecyclerView.Adapter<MenuItemViewHolder>() {
            @Override
            public void onBindViewHolder(MenuItemViewHolder holder, int position) {
                bindItem(holder, position);
            }

            @Override
            public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItemViewHolder(parent, viewType);
            }

            public MenuItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                return new MenuItemViewHolder(parent);
            }

            public void bindItem(MenuItemViewHolder holder, int position) {
                // Adapter positions map one-to-one onto menu indices, matching getItemCount's use
                // of menu.size().
                MenuItem item = menu.getItem(position);
                holder.title.setText(item.getTitle());
                holder.icon.setImageDrawable(item.getIcon());
            }

            @Override
            public int getItemCount() {
                return menu.size();
            }
        });
        return recyclerView;
    }

    /**
     * Read once, when the content view is built; it must name a menu resource.
     */
    protected abstract int getMenuResId();

    /**
     * Return true to dismiss the sheet after handling, false to keep it open.
     */
    protected abstract boolean onMenuItemSelected(int itemId);

    private class MenuItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        AppCompatImageView icon;

        MenuItemViewHolder(ViewGroup parent) {
            // The row is inflated with the application instance as context; passing parent with
            // attachToRoot false gives it layout params without attaching it.
            super(LayoutInflater.from(SVApp.instance).inflate(R.layout.bottom_sheet_menu_item, parent, false));
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            // Maps the clicked row back to its menu item id through the shared menu.
            if (onMenuItemSelected(menu.getItem(getAdapterPosition()).getItemId()))
                MenuBottomSheetFragment.this.dismiss();
        }
    }
}
