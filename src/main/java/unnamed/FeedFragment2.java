/*
 * Shows activity history entries as a pull-to-refresh list and copies an entry's text to the
 * clipboard when it is tapped. loadData runs an ActivityHistory request, and on success the result
 * is posted to the main thread and stored in the view model's LiveData. The observer registered in
 * onCreate then swaps that list into the adapter's field and redraws the list. On failure the
 * stack trace is printed and the error state is posted.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class FeedFragment2 extends RecyclerListFragment {
	private FeedViewModel viewModel;
	/**
	 * Starts empty, so getItemCount returns 0 before the first load.
	 */
	private List<ActivityHistory.HistoryEntry> items = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view model is kept across configuration changes, and LiveData delivers its last
		// stored list to the new observer, so a recreated fragment shows that list without waiting
		// for a request.
		viewModel = ViewModelProviders.of(this).get(FeedViewModel.class);
		viewModel.items.observe(this, (i) -> showItems(i));
	}

	private void showItems(List newItems) {
		// The list reference is replaced and the whole list is redrawn, since no per-item changes
		// are computed.
		items = newItems;
		getAdapter().notifyDataSetChanged();
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new RecyclerView.Adapter() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
				FeedViewHolder holder = (FeedViewHolder) viewHolder;
				ActivityHistory.HistoryEntry entry = items.get(position);
				holder.titleView.setText(entry.mainInfo);
				holder.subtitleView.setText(entry.separated);
				holder.dateView.setText(entry.addInfo);
				// ip and action share one line joined by " - ", the same format copyEntry uses.
				holder.sourceView.setText(entry.ip + " - " + entry.action);
				holder.itemView.setOnClickListener((v) -> copyEntry(entry, v));
			}

			private void copyEntry(ActivityHistory.HistoryEntry entry, View v) {
				// The clipboard text is ordered differently from the card: main info, separated,
				// ip and action, then addInfo last.
				TextUtils2.copyToClipboard(entry.mainInfo + "\n" + entry.separated + "\n" + entry.ip + " - " + entry.action + "\n" + entry.addInfo);
			}

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new FeedViewHolder(parent);
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		};
	}

	public static class FeedViewModel extends ViewModel {
		private MutableLiveData<List<ActivityHistory.HistoryEntry>> items = new MutableLiveData<>();
	}

	@Override
	protected void loadData() {
		new ActivityHistory().exec(new ApiCallback<List<ActivityHistory.HistoryEntry>>() {
			@Override
			public void onSuccess(List<ActivityHistory.HistoryEntry> items) {
				onItemsLoaded(items);
			}

			public void onItemsLoaded(List<ActivityHistory.HistoryEntry> items) {
				// MutableLiveData.setValue must be called on the main thread, so storing is posted
				// through the main handler.
				getMainHandler().post(() -> storeItems(items));
			}

			private void storeItems(List items) {
				viewModel.items.setValue(items);
				// showContent runs directly here because this code is already on the main thread.
				showContent();
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				postShowError();
			}
		});
	}

	@Override
	public int getTitleRes() {
		return R.string.feed;
	}

	@Override
	public boolean isSwipeRefreshEnabled() {
		return true;
	}

	@Override
	protected boolean shouldShowLoading() {
		return false;
	}

	private class FeedViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView subtitleView;
		TextView dateView;
		TextView sourceView;

		FeedViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_history_item, parent, false));
			titleView = itemView.findViewById(R.id.history_title);
			subtitleView = itemView.findViewById(R.id.history_subtitle);
			dateView = itemView.findViewById(R.id.history_date);
			sourceView = itemView.findViewById(R.id.history_source);
		}
	}
}
