/*
 * Lets the user reorder bottom navigation tabs by dragging them in one list that has an enabled
 * section and a disabled section, each under a header row. The adapter maps list positions
 * straight onto the shared static lists BottomNavTab.visibleTabs and hiddenTabs. The drag callback
 * edits those lists in place before it notifies the adapter. A one-time layout listener works out
 * how many tab slots fit in a row, and that number caps how many tabs may be enabled. When the
 * fragment is destroyed, the visible list is saved, badge counts are put back, and the main
 * activity is finished and started again.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.bottomnav.BottomNavTab;
import ru.quavorio.sovalite.core.AppSettings;

public class EditDockFragment extends ToolbarTextFragment implements BackInterceptor {
	private RecyclerView recyclerView;
	/**
	 * Number of 42dp slots that fit across the list width minus 24dp; it is set after the first
	 * layout and stays 0 until then.
	 */
	private int columnCount;

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup wrapper = v.findViewById(R.id.content_container);
		wrapper.addView(createRecyclerView(inflater));
		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView.setPadding(0, getTopPadding(), 0, 0);
		recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The listener removes itself, so the count is measured once, from the first
				// layout after the view is created. For a list about 384dp wide: (384 - 24) / 42 =
				// 8 with integer division.
				recyclerView.removeOnLayoutChangeListener(this);
				columnCount = (v.getMeasuredWidth() - SVApp.dpToPx(24)) / SVApp.dpToPx(42);
			}
		});
		// Forces a layout pass so that the listener above fires.
		recyclerView.requestLayout();
	}

	@Override
	public void setTopPadding(int padding) {
		super.setTopPadding(padding);
		// Here 16dp is added on top of the requested padding, while onViewCreated sets
		// getTopPadding() without the extra.
		if (recyclerView != null)
			recyclerView.setPadding(0, padding + SVApp.dpToPx(16), 0, 0);
	}

	private View createRecyclerView(LayoutInflater inflater) {
		Context context = inflater.getContext();
		recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		RecyclerView.Adapter adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				// View type 1 is a header row and 0 is a tab row, matching getItemViewType.
				return viewType == 1 ? new HeaderViewHolder(parent) : new ItemViewHolder(parent);
			}

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				// Position 0 is the enabled header, 1 to visible size are the visible tabs,
				// visible size + 1 is the disabled header, and later positions are hidden tabs.
				// With 3 visible and 2 hidden tabs, the second header sits at 4 and positions 5
				// and 6 map to hiddenTabs indices 0 and 1.
				if (position == 0) {
					((HeaderViewHolder)holder).titleView.setText(R.string.nav_edit_enabled);
				}
				else if (position == BottomNavTab.visibleTabs.size() + 1) {
					((HeaderViewHolder)holder).titleView.setText(R.string.nav_edit_disabled);
				}
				else {
					BottomNavTab tab;
					if (position <= BottomNavTab.visibleTabs.size())
						tab = BottomNavTab.visibleTabs.get(position - 1);
					else
						tab = BottomNavTab.hiddenTabs.get(position - BottomNavTab.visibleTabs.size() - 2);
					ItemViewHolder h = (ItemViewHolder) holder;
					h.iconView.setImageResource(tab.iconRes);
					h.labelView.setText(tab.title);
				}
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 || position == BottomNavTab.visibleTabs.size() + 1 ? 1 : 0;
			}

			@Override
			public int getItemCount() {
				// The + 2 accounts for the two header rows.
				return BottomNavTab.visibleTabs.size() + BottomNavTab.hiddenTabs.size() + 2;
			}
		};
		recyclerView.setAdapter(adapter);
		new ItemTouchHelper(new ItemTouchHelper.Callback() {
			// we don't want the user to drag the headers
			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				return (viewHolder.getItemViewType() == 1) ? makeMovementFlags(0, 0) :
						makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// Returning false when source and target differ in type means a tab never swaps
				// places directly with a header row.
				if (viewHolder.getItemViewType() != target.getItemViewType())
					return false;
				int from = viewHolder.getAdapterPosition();
				int to = target.getAdapterPosition();
				// prevent invalid positions
				if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to)
					return false;

				int hiddenHeaderPosition = BottomNavTab.visibleTabs.size() + 1;
				// flagged tabs can't be moved out of the visible section
				if (to > hiddenHeaderPosition && from < hiddenHeaderPosition && BottomNavTab.visibleTabs.get(from - 1).hidden)
					return true;
				// can't move items into the visible section when the first "line" is full
				if (BottomNavTab.visibleTabs.size() >= columnCount && to < hiddenHeaderPosition && from > hiddenHeaderPosition)
					return true;

				moveItem(from, to);
				// The holders still report the old from and to positions here, because the adapter
				// has not yet been told about the move.
				adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
				return true;
			}

			private void moveItem(int from, int to) {
				// Subtracting 1 skips the first header; after this, index count is the disabled
				// header itself, so the branches test strictly below or above it. With 3 visible
				// tabs, adapter position 6 becomes 5, which is hiddenTabs index 5 - 3 - 1 = 1.
				from--;
				to--;
				int count = BottomNavTab.visibleTabs.size();
				if (from < count && to < count)
					Collections.swap(BottomNavTab.visibleTabs, from, to);
				else if (from > count && to > count)
					Collections.swap(BottomNavTab.hiddenTabs, from - count - 1, to - count - 1);
				else if (from > count && to < count) {
					BottomNavTab tab = BottomNavTab.hiddenTabs.remove(from - count - 1);
					// The tab lands at visible index to, which is the adapter row the drag
					// targeted.
					BottomNavTab.visibleTabs.add(to, tab);
				}
				else if (from < count && to > count) {
					BottomNavTab tab = BottomNavTab.visibleTabs.remove(from);
					// The insert index is to - count rather than to - count - 1 because removing a
					// visible tab moves the disabled header up one row.
					BottomNavTab.hiddenTabs.add(to - count, tab);
				}
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

			}
		}).attachToRecyclerView(recyclerView);
		recyclerView.setHasFixedSize(true);
		UiHelper.attachScrollFade(recyclerView, contentView);
		return recyclerView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity2 activity = (MainActivity2) getActivity();
		// When no activity is attached, the method returns before anything is saved or restarted.
		if (activity == null)
			return;
		// The badge counts are read before setNavElements and written back after it, so the badge
		// values from before the save are kept across the restart.
		int prevMessages = BottomNavHelper.badgeCounts.get(BottomNavHelper.BADGE_ID_MESSAGES, 0);
		int prevNotifications = BottomNavHelper.badgeCounts.get(BottomNavHelper.BADGE_ID_NOTIFICATIONS, 0);
		AppSettings.setNavElements(BottomNavTab.visibleTabs); // restart activity to apply changes
		BottomNavHelper.badgeCounts.put(BottomNavHelper.BADGE_ID_MESSAGES, prevMessages);
		BottomNavHelper.badgeCounts.put(BottomNavHelper.BADGE_ID_NOTIFICATIONS, prevNotifications);
		Toast.makeText(activity, R.string.nav_changes_applied, Toast.LENGTH_SHORT).show();
		activity.finish();
		// The intent is started from the application context rather than an activity, which is why
		// FLAG_ACTIVITY_NEW_TASK is added.
		Intent intent = new Intent(SVApp.instance, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SVApp.instance.startActivity(intent);
	}

	@Override
	public boolean hidesDock() {
		return true;
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView iconView;
		TextView labelView;

		ItemViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_nav_editor_item, parent, false));
			iconView = itemView.findViewById(R.id.icon);
			labelView = itemView.findViewById(R.id.label);
		}
	}

	private class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		private HeaderViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_plain, parent, false));
			// The root view of header_plain is itself the TextView, so itemView is cast directly.
			titleView = (TextView) itemView;
		}
	}

	@Override
	public int getTitleRes() {
		return R.string.edit_nav;
	}
}
