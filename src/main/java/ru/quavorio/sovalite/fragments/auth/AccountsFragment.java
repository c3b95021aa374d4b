/*
 * Shows the stored accounts in a list under the toolbar. From it the user can add an account
 * through the login screen, tap a row to make it active, long-press a row to copy its id, and
 * remove an account after confirming. The adapter reads AccountsManager's shared accounts list on
 * every bind and count, so each change to that list is followed by an adapter notification.
 * Removing the active account first switches to another one; if it is the last, the fragment
 * clears the activity's opened fragments and returns to login. After a removal the process exits
 * unless the build is debug or open, or some other remaining account passes
 * DataSync.isVerifiedAny.
 */
package ru.quavorio.sovalite.fragments.auth;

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

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.SovaNative;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class AccountsFragment extends ToolbarFragment {
    /**
     * Kept as a field so the holder's click handlers can notify its adapter after changing
     * accounts.
     */
    private RecyclerView recycler;
    /**
     * Stays null until onCreateView runs, which is why consumeNavigationBar checks it before
     * moving it.
     */
    private FloatingActionButton fab;

    @Override
    public int getTitleResId() {
        return R.string.accounts;
    }

    @NotNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout fl = v.findViewById(R.id.container);
        // Inflated with attachToRoot false and then added by hand to the container FrameLayout of
        // the base toolbar layout.
        View container_view = inflater.inflate(R.layout.multiacc_fragment, container, false);
        fl.addView(container_view);

        fab = container_view.findViewById(R.id.fab);
        fab.setOnClickListener((vv) -> {
            Fragment frg = LoginFragment.getLoginFragment();
            // An empty arguments Bundle is set on the login fragment before navigating to it, so
            // the user can add another account.
            frg.setArguments(new Bundle());
            ((ContainerActivity) getActivity()).navigate(frg);
        });

        recycler = container_view.findViewById(R.id.accs_recycler);
        recycler.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        recycler.setAdapter(wrapAdapter(new RecyclerView.Adapter<AccountHolder>() {
            @NonNull
            @Override
            public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AccountHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
                // Indexes the live shared list directly, so a switch or deletion shows up on the
                // next bind without copying any data.
                Account account = AccountsManager.getAccountsReference().get(position);
                // Only the active account's row shows the tick, so a switch needs every row
                // rebound.
                holder.tick.setVisibility(account.isActive ? View.VISIBLE : View.GONE);
                holder.name.setText(DataSync.formatVerified(account.name, false, account.id));
                holder.status.setText(getResources().getString(R.string.last_login, SVApp.formatPostDate(account.lastLogin, getContext())));
                holder.avatar.setImageURI(account.avatar);
                // Returning true consumes the long press, so it copies the decimal id without also
                // firing the row's click handler.
                holder.itemView.setOnLongClickListener((_v) -> {
                    TextUtils.copyTextToClipboard(String.valueOf(account.id));
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return AccountsManager.getAccountsReference().size();
            }
        }));
        ViewUtils.attachShadow(recycler, toolbarStroke);
        return v;
    }

    @Override
    public void consumeNavigationBar(int size) {
        if(fab != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            // The bottom margin is the base SVApp.dp(16) plus the navigation bar size, which keeps
            // the button clear of the bar. For example, with size 48 it becomes SVApp.dp(16) + 48.
            params.bottomMargin = SVApp.dp(16) + size;
        }
        super.consumeNavigationBar(size);
    }

    private class AccountHolder extends RecyclerView.ViewHolder {
        TextView name = itemView.findViewById(R.id.tv_account_name);
        TextView status = itemView.findViewById(R.id.tv_account_status);
        View tick = itemView.findViewById(R.id.tick_holder);
        SimpleDraweeView avatar = itemView.findViewById(R.id.avatar);
        ImageView delete = itemView.findViewById(R.id.iv_delete);

        AccountHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_card, parent, false));

            // The same dimension is used for the bitmap's width and height, so the accent-coloured
            // circle behind the tick is round.
            int size = getResources().getDimensionPixelSize(R.dimen.account_check_width);

            ImageView tick = itemView.findViewById(R.id.tick_substrate);
            tick.setImageDrawable(DrawableUtils.getCircleDrawable(
                    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888),
                    SVApp.getThemeColor(R.attr.colorAccent)));

            delete.setOnClickListener((vv) -> {
                int pos = getAdapterPosition();
                // The adapter position is shifted down by one to index the accounts list. For
                // example, position 3 reads account index 2.
                Account account = AccountsManager.getAccountsReference().get(pos - 1);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.remove_account)
                        .setMessage(getResources().getString(R.string.remove_account_sure, account.name))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // An active account is replaced before it is deleted, so there is
                            // always an active account, or none when this was the last one.
                            if (account.isActive) {
                                if (AccountsManager.getAccountsReference().size() > 1) {
                                    Account acc2 = null;
                                    // Picks the first account in list order whose id differs from
                                    // the one being removed.
                                    for (Account acc : AccountsManager.getAccountsReference()) {
                                        if (acc.id != account.id) {
                                            acc2 = acc;
                                            break;
                                        }
                                    }
                                    AccountsManager.switchAccount(acc2);
                                    recycler.getAdapter().notifyDataSetChanged();
                                } else {
                                    // With no accounts left, the active account is cleared, the
                                    // opened fragments are cleared and the slot set to -1, then
                                    // login is shown with the navigation hidden.
                                    AccountsManager.switchAccount(null);
                                    ContainerActivity act = ((ContainerActivity) getActivity());
                                    act.getData().openedFragments.clear();
                                    act.getData().openedSlot = -1;
                                    act.navigate(LoginFragment.getLoginFragment());
                                    act.updateCurrentTab();
                                    act.hideNavigation();
                                }
                            }
                            // Deletion happens only after the switch, so switchAccount never
                            // receives an account that has already been removed.
                            AccountsManager.delAccount(account);
                            // Exit unless this is a debug/open build or another remaining account is verified
                            boolean keepAlive = SovaNative.isDebugBuild() || SovaNative.isOpenBuild();
                            // keepAlive also becomes true if any remaining account with a
                            // different id is verified, so the process keeps running.
                            for (Account acc : AccountsManager.getAccountsReference())
                                if (acc.id != account.id && DataSync.isVerifiedAny(acc.id)) {
                                    keepAlive = true;
                                    break;
                                }
                            // Notifies with the unshifted adapter position, the same numbering
                            // that getAdapterPosition returned.
                            recycler.getAdapter().notifyItemRemoved(pos);
                            // When the build is neither debug nor open and no other account is
                            // verified, the whole process terminates right after the removal.
                            if (!keepAlive)
                                System.exit(0);
                        }).setNegativeButton(android.R.string.cancel, null).create().show();
            });

            itemView.setOnClickListener((vv) -> {
                int pos = getAdapterPosition();
                // Uses the same one-off shift as delete, then rebinds every row so the tick moves
                // to the newly active account.
                AccountsManager.switchAccount(AccountsManager.getAccountsReference().get(pos - 1));
                recycler.getAdapter().notifyDataSetChanged();
            });
        }
    }
}
