/*
 * Builds and shows a drop-down action list from an Android menu resource, toggled by clicks on a
 * base view and faded in over a dimmed backdrop. attach() wires the views and must run before
 * anything is displayed; notifyChanged() turns the provider's menu into a flat item list, with
 * divider rows, that the inner Adapter renders. animate() drives the dim alpha, the list alpha and
 * the height of a top spacer from one 0..1 value, and records the open state only when the
 * animation ends. Action clicks go back to the provider, whose boolean result decides whether the
 * menu closes.
 */
package ru.quavorio.sovalite.fragments.components;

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

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;

public class TopMenuComponent {
	private TopMenuActionsProvider provider;
	private int topPadding;
	private View dim;
	private Space actionSpace;
	private RecyclerView recycler;
	private View actionsRoot;
	private Adapter adapter;

	/**
	 * Applied to the spacer at once only after attach(); before that the value is stored and used
	 * by attach() and animate().
	 */
	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
		if (actionSpace != null) {
			actionSpace.setMinimumHeight(topPadding);
		}
	}

	private static final int ANIM_DURATION = 200;
	private List<Item> items = new ArrayList<>();
	private boolean isOpened = false;

	/**
	 * Restores the current open or closed state on the new views, so re-attaching does not show a
	 * half-open menu. It ends with notifyChanged() so items requested before attaching appear now.
	 */
	public void attach(View base, final View actionsRoot, TopMenuActionsProvider provider) {
		this.provider = provider;
		this.actionsRoot = actionsRoot;

		base.setOnClickListener(v -> animate(!isOpened));

		dim = actionsRoot.findViewById(R.id.dialog_actions_dim);
		actionSpace = actionsRoot.findViewById(R.id.dialog_actions_space);
		recycler = actionsRoot.findViewById(R.id.dialog_actions_recycler);
		recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
		adapter = new Adapter();
		recycler.setAdapter(adapter);

		if (isOpened) {
			dim.setAlpha(1f);
			actionSpace.setMinimumHeight(topPadding);
			recycler.setAlpha(1f);
			actionsRoot.setVisibility(View.VISIBLE);
		} else {
			dim.setAlpha(0f);
			actionSpace.setMinimumHeight(0);
			recycler.setAlpha(0f);
			actionsRoot.setVisibility(View.GONE);
		}

		dim.setOnClickListener(v -> dismiss());
		notifyChanged();
	}

	/**
	 * The animated value serves both as alpha and as the fraction of topPadding; with topPadding
	 * 120 and value 0.5 the spacer is 60 px tall.
	 */
	private void animate(final boolean shouldBeOpened) {
		ValueAnimator animator = ValueAnimator.ofFloat(shouldBeOpened ? 0f : 1f, shouldBeOpened ? 1f : 0f);
		animator.setDuration(ANIM_DURATION);
		// The root must be visible before a fade-in starts, or none of it would be seen; on
		// closing it is hidden only after the fade-out.
		if (shouldBeOpened) {
			actionsRoot.setVisibility(View.VISIBLE);
		}
		animator.addUpdateListener(animation -> {
			float alpha = (float) animation.getAnimatedValue();
			dim.setAlpha(alpha);
			actionSpace.setMinimumHeight((int) (topPadding * alpha));
			actionSpace.requestLayout();
			recycler.setAlpha(alpha);
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// isOpened changes only here, so a click during a running animation is decided by
				// the state from before it started.
				isOpened = shouldBeOpened;
				if (!shouldBeOpened) {
					actionsRoot.setVisibility(View.GONE);
				}
			}
		});
		animator.start();
	}

	public boolean isOpened() {
		return isOpened;
	}

	public void dismiss() {
		animate(false);
	}

	@SuppressLint("RestrictedApi")
	public void notifyChanged() {
		if (recycler == null) { /* We weren't attached yet */
			return;
		}

		// Layout is frozen while the item list is cleared and rebuilt, and unfrozen after the
		// adapter is notified.
		recycler.setLayoutFrozen(true);
		items.clear();

		MenuBuilder menu = new MenuBuilder(recycler.getContext());
		MenuInflater inflater = new MenuInflater(recycler.getContext());
		inflater.inflate(provider.getMenuResId(), menu);

		List<Integer> visibleItems = provider.getVisibleItems();

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// A null visible list means no filtering, so every menu item is shown.
			if (visibleItems != null && !visibleItems.contains(item.getItemId())) {
				continue;
			}

			items.add(new Item(item.getItemId(), item.getIcon(), item.getTitle()));

			// A checked item is followed by a divider unless it is the last item of the inflated
			// menu; with three items and the first checked, rows are action, divider, action,
			// action.
			if (item.isChecked() && i != menu.size() - 1) {
				items.add(Item.createDivider());
			}
		}

		adapter.notifyDataSetChanged();

		recycler.setLayoutFrozen(false);
	}

	/**
	 * A divider row keeps id 0 and has no icon or title; only isDivider is read for it.
	 */
	private static class Item {
		int id;
		Drawable icon;
		CharSequence title;
		boolean isDivider;

		private Item(int id, Drawable icon, CharSequence title) {
			this.id = id;
			this.icon = icon;
			this.title = title;
		}

		private Item() {}

		private static Item createDivider() {
			Item action = new Item();
			action.isDivider = true;
			return action;
		}
	}

	public interface TopMenuActionsProvider {
		int getMenuResId();

		/**
		 * Returning true closes the menu after the click.
		 */
		boolean onClickAction(int id);

		List<Integer> getVisibleItems();
	}

	private class Adapter extends RecyclerView.Adapter {
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// View type 1 marks divider rows, as set in getItemViewType.
			if (viewType == 1) {
				return new DividerHolder(parent);
			} else {
				return new ActionHolder(parent);
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (items.get(position).isDivider) {
				return 1;
			}
			return 0;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			Item item = items.get(position);
			// Divider rows have nothing to bind.
			if (item.isDivider) {
				return;
			}
			ActionHolder actionHolder = (ActionHolder) holder;
			actionHolder.title.setText(item.title);
			actionHolder.icon.setImageDrawable(item.icon);
			actionHolder.itemView.setOnClickListener(v -> {
				if (provider.onClickAction(item.id)) {
					dismiss();
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	private class ActionHolder extends RecyclerView.ViewHolder {
		TextView title;
		ImageView icon;

		ActionHolder(@NonNull ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_action, parent, false));
			icon = itemView.findViewById(R.id.dialog_action_icon);
			title = itemView.findViewById(R.id.dialog_action_text);
		}
	}

	private class DividerHolder extends RecyclerView.ViewHolder {
		DividerHolder(@NonNull ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_actions_divider, parent, false));
		}
	}
}
