/*
 * Shows a two-row list: a title with the count loaded by AccountBalanceRequest, then a block of
 * two action rows. The adapter's item count is fixed at two. Row 0 formats the current promoCount
 * each time it is bound, and row 1 builds its buttons once, when its holder is created. loadData
 * stores the count and posts the content state, or posts the error state on failure.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class PromoCodesFragment extends RecyclerListFragment {
	/**
	 * Stays 0 until a load succeeds; it is formatted into the settings_vk_pay_count string.
	 */
	private int promoCount;

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new RecyclerView.Adapter() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				// Type 1 is the button block and 0 is the title, matching getItemViewType.
				return viewType == 1 ? new ButtonViewHolder(PromoCodesFragment.this, parent) : new TitleViewHolder(parent);
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				// Only the title needs binding; the button rows get their text and click handlers
				// when createButtonsLayout builds them.
				if (position == 0)
					((TitleViewHolder)holder).titleView.setText(getResources().getString(R.string.settings_vk_pay_count, String.valueOf(promoCount)));
			}

			@Override
			public int getItemCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 ? 0 : 1;
			}
		};
	}

	private static View createButtonsLayout(PromoCodesFragment fragment, ViewGroup parent) {
		LinearLayout layout = new LinearLayout(parent.getContext());
		// RecyclerView.LayoutParams is used because this layout becomes an item view of the
		// RecyclerView directly.
		layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		// The rows appear in the order they are added: help first, then the promo link.
		layout.addView(createActionRow(layout, R.string.how_promo, PromoCodesFragment::openPromoHelp));
		// The lambda captures the fragment that was passed in, so this static helper can still
		// call showFragment.
		layout.addView(createActionRow(layout, R.string.promo_codes, () -> openPromoLink(fragment)));
		return layout;
	}

	private static void openPromoHelp() {
		new PaymentRedirect().exec();
	}

	private static void openPromoLink(PromoCodesFragment fragment) {
		// The template is passed with its two %s placeholders unformatted;
		// UrlWebFragment.newInstanceFromTemplate receives it as is.
		fragment.showFragment(UrlWebFragment.newInstanceFromTemplate("https://%s/promo_codes/?lang=%s"));
	}

	private static View createActionRow(ViewGroup parent, @StringRes int titleRes, Runnable onClick) {
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_action_item, parent, false);
		((TextView) row.findViewById(R.id.title)).setText(titleRes);
		// The click forwards to the Runnable; runAction ignores the clicked view.
		row.setOnClickListener((v) -> runAction(onClick, v));
		return row;
	}

	private static void runAction(Runnable onClick, View v) {
		onClick.run();
	}

	@Override
	protected void loadData() {
		new AccountBalanceRequest().exec(new ApiCallback<Integer>() {
			@Override
			public void onSuccess(Integer count) {
				onPromoCountLoaded(count);
			}

			public void onPromoCountLoaded(Integer count) {
				// The count is stored before postShowContent, so when the title row is bound it
				// shows the new value.
				promoCount = count;
				PromoCodesFragment.this.postShowContent();
			}

			@Override
			public void onFailed(Exception e) {
				e.printStackTrace();
				PromoCodesFragment.this.postShowError();
			}
		});
	}

	@Override
	public int getTitleRes() {
		return R.string.settings_vk_pay;
	}

	@Override
	public boolean isSwipeRefreshEnabled() {
		return true;
	}

	@Override
	protected boolean shouldShowLoading() {
		return false;
	}

	private class TitleViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		TitleViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_title, parent, false));
			titleView = itemView.findViewById(R.id.header_title);
		}
	}

	private class ButtonViewHolder extends RecyclerView.ViewHolder {

		ButtonViewHolder(PromoCodesFragment fragment, ViewGroup parent) {
			// The fragment is passed through because createButtonsLayout is static and needs it
			// for the promo link row.
			super(createButtonsLayout(fragment, parent));
		}
	}
}
