/*
 * Drives a drop-down menu inside a container view: setup finds the backdrop, spacer and list in
 * that container, a header click toggles it, and a backdrop click or a chosen entry collapses it.
 * Entries come from a menu resource supplied by MenuCallback. rebuildMenu inflates that resource
 * into a MenuBuilder and turns its items into MenuEntry rows, with optional divider rows, which
 * MenuAdapter shows. Expanding and collapsing both run one 200 ms ValueAnimator that fades the
 * backdrop and list and grows or shrinks the spacer together. setup must run first, because every
 * other method uses the views and adapter it assigns; only rebuildMenu checks for this and returns
 * early.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;

public class CollapsibleMenu {
    /**
     * Spacer height in pixels when fully expanded; the animation scales it by the animated
     * fraction, so a fraction of 0.5 on a height of 120 gives 60.
     */
    private int spacerHeight;
    /**
     * Changed only when an animation ends, so during a 200 ms run it still holds the state from
     * before that run.
     */
    private boolean expanded = false;
    private View backdrop;
    private Space spacer;
    private RecyclerView recyclerView;
    private View container;
    private List<MenuEntry> entries = new ArrayList<>();
    private MenuAdapter adapter;
    private MenuCallback callback;

    /**
     * Can be called before setup: the value is kept and used later by setup or by the animation,
     * and once the spacer exists it is also applied at once.
     */
    public void setSpacerHeight(int pixelHeight) {
        this.spacerHeight = pixelHeight;
        if (spacer != null) spacer.setMinimumHeight(pixelHeight);
    }

    /**
     * Puts the views straight into the state given by expanded, without animating, so a menu that
     * starts expanded appears fully open. With a null header no toggle click is attached, and
     * toggle has to be called from outside.
     */
    public void setup(View header, View container, MenuCallback callback) {
        this.callback = callback;
        this.container = container;
        if (header != null)
            header.setOnClickListener(this::onToggleClick);
        backdrop = container.findViewById(R.id.backdrop);
        spacer = container.findViewById(R.id.space);
        recyclerView = container.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter = new MenuAdapter());

        if (expanded) {
            backdrop.setAlpha(1.0F);
            spacer.setMinimumHeight(spacerHeight);
            recyclerView.setAlpha(1.0F);
            container.setVisibility(View.VISIBLE);
        } else {
            backdrop.setAlpha(0.0F);
            spacer.setMinimumHeight(0);
            recyclerView.setAlpha(0.0F);
            container.setVisibility(View.GONE);
        }

        // A tap on the backdrop only ever collapses the menu.
        backdrop.setOnClickListener(this::onHeaderClick);
        rebuildMenu();
    }

    private void onToggleClick(View ignoredView) {
        animateExpansion(!this.expanded);
    }

    private void onHeaderClick(View view) {
        collapse();
    }

    public void toggle() {
        animateExpansion(!expanded);
    }

    /**
     * Animates a fraction from 0 to 1 when expanding, or from 1 to 0 when collapsing. When
     * expanding, the container is made visible before the run so the fade-in can be seen. When
     * collapsing, it is hidden only in onAnimationEnd, so the fade-out stays visible.
     */
    private void animateExpansion(boolean expand) {
        ValueAnimator va = ValueAnimator.ofFloat(expand ? 0.0F : 1.0F, expand ? 1.0F : 0.0F).setDuration(200);
        if (expand)
            container.setVisibility(View.VISIBLE);
        va.addUpdateListener(this::onAnimationUpdate);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                CollapsibleMenu.this.expanded = expand;
                if (!expand) {
                    container.setVisibility(View.GONE);
                }
            }
        });
        va.start();
    }

    /**
     * Applies one fraction to all three views. For example, 0.25 sets the backdrop and list alpha
     * to 0.25 and the spacer to a quarter of spacerHeight, truncated to an int.
     */
    private void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        backdrop.setAlpha(value);
        spacer.setMinimumHeight((int) (spacerHeight * value));
        spacer.requestLayout();
        recyclerView.setAlpha(value);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        animateExpansion(false);
    }

    @SuppressLint("RestrictedApi")
    public void rebuildMenu() {
        if (recyclerView == null) return;
        recyclerView.setLayoutFrozen(true);
        entries.clear();
        MenuBuilder menu = new MenuBuilder(recyclerView.getContext());
        new MenuInflater(recyclerView.getContext()).inflate(callback.getMenuResId(), menu);
        List<Integer> hiddenItems = callback.getHiddenItemIds();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (hiddenItems == null || hiddenItems.contains(item.getItemId())) {
                entries.add(new MenuEntry(item.getItemId(), item.getIcon(), item.getTitle()));
                if (item.isChecked() && i != menu.size() - 1)
                    entries.add(MenuEntry.createDivider());
            }
        }
        adapter.notifyDataSetChanged();
        recyclerView.setLayoutFrozen(false);
    }

    /**
     * One list row: either a copy of an inflated menu item's id, icon and title, or a divider with
     * isDivider set and no id, icon or title.
     */
    private static class MenuEntry {
        int itemId;
        Drawable icon;
        CharSequence title;
        boolean isDivider;

        private MenuEntry(int itemId, Drawable icon, CharSequence title) {
            this.itemId = itemId;
            this.icon = icon;
            this.title = title;
        }

        private MenuEntry() {
        }

        private static MenuEntry createDivider() {
            MenuEntry entry = new MenuEntry();
            entry.isDivider = true;
            return entry;
        }
    }

    /**
     * Divider rows use view type 1 and the header-divider layout; all other rows use type 0 and
     * item_sec_menu. Binding returns early for dividers, so only item rows get a click listener.
     */
    private class MenuAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 1 ? new HeaderViewHolder(parent) : new ItemViewHolder(parent);
        }

        @Override
        public int getItemViewType(int position) {
            return entries.get(position).isDivider ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MenuEntry entry = entries.get(position);
            if (entry.isDivider) return;
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.labelView.setText(entry.title);
            holder.iconView.setImageDrawable(entry.icon);
            holder.itemView.setOnClickListener(v -> onEntryClick(entry, v));
        }

        /**
         * The callback's return value decides whether choosing an entry also collapses the menu.
         */
        private void onEntryClick(MenuEntry entry, View v) {
            if (callback.onItemSelected(entry.itemId))
                collapse();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    /**
     * Supplies the menu resource and the id list that rebuildMenu filters on, and receives the id
     * of the chosen entry.
     */
    public interface MenuCallback {
        int getMenuResId();

        boolean onItemSelected(int id);

        List<Integer> getHiddenItemIds();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView = itemView.findViewById(R.id.icon);
        TextView labelView = itemView.findViewById(R.id.label);

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sec_menu, parent, false));
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sec_head_divider, parent, false));
        }
    }
}
