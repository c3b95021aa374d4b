/*
 * Lists the saved accounts and lets the user add, switch or remove them. The adapter reads
 * AccountsManager's account list directly on every count and bind, so each change made through
 * AccountsManager only has to be followed by an adapter notification. Removing the active account
 * first switches to another account. If no other account remains, the activity state is reset and
 * login opens.
 */
package ru.quavorio.sovalite.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.utils.DrawableUtils;
import ru.quavorio.sovalite.utils.ViewUtils;

public class AccountsFragment extends ToolbarFragment {
    private FloatingActionButton fab;
    private RecyclerView recycler;
    /**
     * Formats the last login time as day.month.year followed by 24-hour time with seconds.
     */
    private SimpleDateFormat lastLoginFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The toolbar parent is built by the base class, and this screen's layout is inserted into
        // its container frame.
        View parent = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout frameLayout = parent.findViewById(R.id.container);
        View view = inflater.inflate(R.layout.multiacc_fragment, container, false);
        frameLayout.addView(view);

        fab = view.findViewById(R.id.fab);
        // Opens the login screen with empty arguments to add another account.
        fab.setOnClickListener(v -> {
            Fragment fragment = LoginFragment.getLoginFragment();
            fragment.setArguments(new Bundle());
            ((ContainerActivity) getActivity()).navigate(fragment);
        });

        recycler = view.findViewById(R.id.accs_recycler);
        recycler.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        // The adapter is passed through wrapAdapter before it is set.
        recycler.setAdapter(wrapAdapter(new RecyclerView.Adapter<AccountHolder>() {

            @NonNull
            @Override
            public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AccountHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
                // Each account is read from the live list at bind time and is not copied.
                Account account = AccountsManager.getAccountsReference().get(position);

                holder.tick.setVisibility(account.isActive ? View.VISIBLE : View.GONE);
                holder.name.setText(account.name);
                // lastLogin is passed to Date, so it is treated as milliseconds since the epoch.
                holder.status.setText(getResources().getString(R.string.last_login, lastLoginFormat.format(new Date(account.lastLogin))));
                holder.avatar.setImageURI(account.avatar);
            }

            @Override
            public int getItemCount() {
                return AccountsManager.getAccountsReference().size();
            }
        }));

        ViewUtils.attachShadow(recycler, shadow);

        return parent;
    }

    @Override
    public void consumeNavigationBar(int navigationHeight) {
        // Before the view exists fab is null, and only the base class gets the height. Otherwise
        // the button sits 16dp above the navigation bar.
        if (fab != null)
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = SVApp.dp(16) + navigationHeight;
        super.consumeNavigationBar(navigationHeight);
    }

    /**
     * Row view for one account. Its click handlers reach the outer fragment to switch or remove
     * accounts and to refresh the list.
     */
    private class AccountHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView status;
        View tick;
        SimpleDraweeView avatar;
        ImageView delete;

        AccountHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_card, parent, false));
            this.name = itemView.findViewById(R.id.tv_account_name);
            this.status = itemView.findViewById(R.id.tv_account_status);
            this.tick = itemView.findViewById(R.id.tick_holder);
            this.avatar = itemView.findViewById(R.id.avatar);
            this.delete = itemView.findViewById(R.id.iv_delete);
            // The tick background is a circle in the theme accent color, built from a blank square
            // bitmap whose side is the account_check_width dimension.
            int size = AccountsFragment.this.getResources().getDimensionPixelSize(R.dimen.account_check_width);
            ((ImageView) itemView.findViewById(R.id.tick_substrate)).setImageDrawable(DrawableUtils.getCircleDrawable(
                    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888), SVApp.getThemeColor(R.attr.colorAccent)));
            // The position is captured when the icon is clicked, and the dialog's OK action then
            // uses it for both lookup and removal.
            delete.setOnClickListener(v -> {
                int position = getAdapterPosition();
                Account account = AccountsManager.getAccountsReference().get(position - 1);
                new AlertDialog.Builder(getOuterFragment().getActivity())
                        .setTitle(R.string.remove_account)
                        .setMessage(getOuterFragment().getResources().getString(R.string.remove_account_sure, account.name))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // Removing an account that is not active only deletes it and removes
                            // its row.
                            if (account.isActive) {
                                if (AccountsManager.getAccountsReference().size() > 1) {
                                    // The replacement is the first account in the list whose id
                                    // differs from the removed one. All rows are refreshed so the
                                    // tick moves.
                                    Account newAccount = null;
                                    for (Account acc : AccountsManager.getAccountsReference()) {
                                        if (acc.id == account.id)
                                            continue;
                                        newAccount = acc;
                                        break;
                                    }
                                    AccountsManager.switchAccount(newAccount);
                                    getOuterFragment().recycler.getAdapter().notifyDataSetChanged();
                                } else {
                                    // When the last account is the active one, the session is
                                    // cleared. The saved fragment stack is emptied, the open slot
                                    // is set to -1, and the login screen is shown with navigation
                                    // hidden.
                                    AccountsManager.switchAccount(null);
                                    ContainerActivity activity = ((ContainerActivity) getOuterFragment().getActivity());
                                    ((ContainerActivity.DataContainer) activity.getData()).openedFragments.clear();
                                    ((ContainerActivity.DataContainer) activity.getData()).openedSlot = -1;
                                    activity.navigate(LoginFragment.getLoginFragment());
                                    activity.updatePager();
                                    activity.updateCurrentTab();
                                    activity.hideNavigation();
                                }
                            }
                            // Deletion happens after any switch, so the switch never targets the
                            // removed account.
                            AccountsManager.delAccount(account);
                            getOuterFragment().recycler.getAdapter().notifyItemRemoved(position);
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();

            });
            // Clicking a row makes that account active and rebinds every row so only one tick
            // shows.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                AccountsManager.switchAccount(AccountsManager.getAccountsReference().get(position - 1));
                getOuterFragment().recycler.getAdapter().notifyDataSetChanged();

            });
        }

        private AccountsFragment getOuterFragment() {
            return AccountsFragment.this;
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.accounts;
    }
}
