/*
 * Shows the stored accounts in a RecyclerView inside the toolbar fragment's content area, with a
 * floating button that opens the login screen to add one more. The adapter reads
 * AccountManager.getAccounts() on every bind and count and keeps no copy, so after a switch or a
 * delete the code notifies it and the rows re-read the shared list. Tapping a row makes that
 * account active. The row's switch button asks for confirmation and then deletes the account,
 * first moving away from it if it is the active one. After a delete the process ends unless the
 * build is debug or open, or another remaining account has a verified id.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.SovaNative;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;

public class AccountsFragment extends ToolbarTextFragment {
    /**
     * Set in onCreateView; the confirm and delete handlers later use it to notify the adapter.
     */
    private RecyclerView list;
    /**
     * Null until onCreateView runs, which is why setBottomPadding checks it first.
     */
    private FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout wrapper = root.findViewById(R.id.content_container);
        // The accounts layout goes inside the base class's content_container, so the toolbar from
        // super stays in place.
        View view = inflater.inflate(R.layout.settings_accounts, container, false);
        wrapper.addView(view);
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(this::openAddAccount);
        list = view.findViewById(R.id.internal_list);
        list.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        list.setAdapter(wrapAdapter(new RecyclerView.Adapter<AccountHolder>() {
            @Override
            public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new AccountHolder(parent);
            }

            @Override
            public void onBindViewHolder(AccountHolder holder, int position) {
                // Indexes straight into the shared list; getItemCount returns the size of the same
                // list, so the bound position stays in range.
                AccountInfo account = AccountManager.getAccounts().get(position);
                // The badge follows the active flag, the same flag removeAccount checks before
                // switching to another account.
                holder.activeBadge.setVisibility(account.isActive ? View.VISIBLE : View.GONE);
                holder.nameView.setText(VerifiedBadges.buildBadgedText(account.name, false, account.id));
                // The last login time is shown as a relative date inside the account_detail
                // string.
                holder.detailView.setText(getResources().getString(R.string.account_detail, SVApp.formatRelativeDate(account.lastLogin, getContext())));
                holder.avatarView.setImageURI(account.avatar);
                // Returning true tells Android that the long press was handled, so a normal click
                // does not also fire.
                holder.itemView.setOnLongClickListener(v -> copyNameToClipboard(account, v));
            }

            private static boolean copyNameToClipboard(AccountInfo account, View v) {
                TextUtils2.copyToClipboard(String.valueOf(account.name));
                return true;
            }

            @Override
            public int getItemCount() {
                // Reads the live size on every call, so a count taken after a delete already
                // reflects it.
                return AccountManager.getAccounts().size();
            }
        }));
        UiHelper.attachScrollFade(list, contentView);
        return root;
    }

    /**
     * An inner class, not a static one, because its handlers need the fragment's list,
     * getResources() and getActivity().
     */
    private class AccountHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView detailView;
        SimpleDraweeView avatarView;
        View activeBadge;
        ImageView switchButton;

        AccountHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.account, parent, false));
            nameView = itemView.findViewById(R.id.native_text);
            detailView = itemView.findViewById(R.id.native_subtext);
            activeBadge = itemView.findViewById(R.id.audio_ad);
            avatarView = itemView.findViewById(R.id.avatar);
            switchButton = itemView.findViewById(R.id.switch_button);
            // A new ARGB_8888 bitmap starts fully transparent; DrawableUtils turns this
            // avatarSize-by-avatarSize bitmap into a circle drawable with the theme's colorStroke,
            // which sits over the avatar.
            int size = getResources().getDimensionPixelSize(R.dimen.avatarSize);
            ((ImageView) itemView.findViewById(R.id.avatar_circle_stroke))
                    .setImageDrawable(DrawableUtils.circleDrawable(
                            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888),
                            SVApp.resolveColor(R.attr.colorStroke)));
            switchButton.setOnClickListener(this::confirmRemove);
            itemView.setOnClickListener(this::switchAccount);
        }

        private void confirmRemove(View v) {
            // The position is captured before the dialog opens, and the OK handler passes this
            // same value to notifyItemRemoved.
            int position = getAdapterPosition();
            AccountInfo account = AccountManager.getAccounts().get(position - 1);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm_remove)
                    .setMessage(getResources().getString(R.string.confirm_delete_account, account.name))
                    .setPositiveButton(android.R.string.ok, (di, i) -> removeAccount(account, position, di, i))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }

        private void removeAccount(AccountInfo account, int position, DialogInterface di, int i) {
            // Only an active account needs a replacement before it is deleted; deleting an
            // inactive one goes straight to deleteAccount.
            if (account.isActive) {
                if (AccountManager.getAccounts().size() > 1) {
                    AccountInfo otherAccount = null;
                    // Picks the first account in list order whose id differs from the one being
                    // removed.
                    for (AccountInfo candidate : AccountManager.getAccounts()) {
                        if (candidate.id != account.id) {
                            otherAccount = candidate;
                            break;
                        }
                    }
                    AccountManager.switchAccount(otherAccount);
                    list.getAdapter().notifyDataSetChanged();
                } else {
                    // The account is the only one, so the login screen opens instead of a switch.
                    FragmentWrapperActivity.start(getActivity(), LoginFragment2.getFragmentClass(), new Bundle(), 0);
                }
            }
            // Runs after the switch, so the account being deleted is no longer the active one.
            AccountManager.deleteAccount(account);
            // Debug and open builds start as verified and never reach the exit below. Other builds
            // stay unverified unless the loop finds another account whose id passes isVerifiedId.
            boolean hasVerified = SovaNative.isDebugBuild() || SovaNative.isOpenBuild();
            // A copy: deleteAccount removes the row from the shared list on the database thread meanwhile.
            for (AccountInfo remaining : new ArrayList<>(AccountManager.getAccounts())) {
                if (remaining.id != account.id && VerifiedBadges.isVerifiedId(remaining.id)) {
                    hasVerified = true;
                    break;
                }
            }
            // Removes only the captured row and does not rebind the whole list.
            list.getAdapter().notifyItemRemoved(position);
            if (!hasVerified) {
                System.exit(0);
            }
        }

        /**
         * Switching changes which account carries the active flag. A full notifyDataSetChanged
         * rebinds every row, so the old badge hides and the new one shows.
         */
        private void switchAccount(View v) {
            int position = getAdapterPosition();
            AccountInfo account = AccountManager.getAccounts().get(position - 1);
            AccountManager.switchAccount(account);
            list.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Starts the same login screen, with an empty Bundle and 0, that removeAccount opens when the
     * last account is deleted.
     */
    private void openAddAccount(View v) {
        FragmentWrapperActivity.start(getActivity(), LoginFragment2.getFragmentClass(), new Bundle(), 0);
    }

    @Override
    public void setBottomPadding(int padding) {
        // The button sits 16 dp plus the given padding above the bottom. For example, if
        // dpToPx(16) gives 32 px and padding is 48 px, the margin is 80 px.
        if (fab != null) {
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = SVApp.dpToPx(16.0F) + padding;
        }
        super.setBottomPadding(padding);
    }

    @Override
    public int getTitleRes() {
        return R.string.accounts;
    }
}
