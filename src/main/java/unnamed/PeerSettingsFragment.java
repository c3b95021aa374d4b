/*
 * Shows a conversation's invite link with actions on it. loadData fetches the link for peerId,
 * stores it in inviteLink and reloads the list. The rows below the link copy it, revoke it when
 * canChange is set, or share it. A revoke runs the same request with true and replaces the shown
 * link with the returned one.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class PeerSettingsFragment extends RecyclerListFragment {
    /**
     * Read from the arguments in onCreate; without arguments it stays 0 and canChange stays false.
     */
    private int peerId;
    private boolean canChange;
    /**
     * Null until the first request succeeds; row 0 and the copy and share actions use whatever
     * value it holds at that moment.
     */
    private String inviteLink;

    /**
     * The values go into the fragment's argument Bundle so they survive the fragment being
     * recreated; onCreate reads them back.
     */
    public static PeerSettingsFragment newInstance(int peerId, boolean canChange) {
        PeerSettingsFragment fragment = new PeerSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("peer", peerId);
        args.putBoolean("can_change", canChange);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            peerId = args.getInt("peer");
            canChange = args.getBoolean("can_change");
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // All rows share one view type and holder class, so each bind sets clickability itself.
        return new RecyclerView.Adapter<ActionHolder>() {
            @Override
            public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ActionHolder(parent);
            }

            @Override
            public void onBindViewHolder(ActionHolder holder, int position) {
                if (position == 0) {
                    // Row 0 must drop the listener and clickable state that a reused holder may
                    // carry over from an action row.
                    holder.itemView.setOnClickListener(null);
                    holder.itemView.setClickable(false);
                    holder.textView.setText(inviteLink);
                } else {
                    holder.itemView.setOnClickListener(holder);
                    holder.itemView.setClickable(true);
                    // With canChange the rows are link, copy, revoke, share; without it the share
                    // text moves up to row 2.
                    if (position == 1)
                        holder.textView.setText(R.string.send_message);
                    else if (position == 2 && canChange)
                        holder.textView.setText(R.string.revoke_link);
                    else if (position >= 2)
                        holder.textView.setText(R.string.share);
                }
            }

            @Override
            public int getItemCount() {
                // Gives three rows without change rights (link, copy, share) and four with them.
                return (canChange ? 1 : 0) + 3;
            }
        };
    }

    @Override
    protected void loadData() {
        // Passes false here and true from the revoke row. In both cases the returned string
        // replaces inviteLink and the list is reloaded.
        new GetInviteLink(peerId, false).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                onLinkLoaded((String) result);
            }

            public void onLinkLoaded(String inviteLink) {
                PeerSettingsFragment.this.inviteLink = inviteLink;
                postShowContent();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // A failure shows the error state instead of the list.
                postShowError();
            }
        });
    }

    @Override
    public int getTitleRes() {
        return R.string.conversation_invite_link;
    }

    private class ActionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;

        ActionHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action, parent, false));
            textView = (TextView) itemView;
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time and mapped the same way as in onBindViewHolder.
            int pos = getAdapterPosition();
            if (pos == 1) {
                TextUtils2.copyToClipboard(inviteLink);
            } else if (pos == 2 && canChange) {
                // On success the returned string replaces inviteLink, so row 0 then shows the
                // new value.
                new GetInviteLink(peerId, true).exec(new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        onLinkLoaded((String) result);
                    }

                    public void onLinkLoaded(String inviteLink) {
                        PeerSettingsFragment.this.inviteLink = inviteLink;
                        postShowContent();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        postShowError();
                    }
                });
            } else if (pos >= 2) {
                // Without canChange row 2 reaches this branch; with it, row 3 does.
                TextUtils2.shareText(getActivity(), inviteLink);
            }
        }
    }
}
