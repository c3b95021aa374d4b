/*
 * Shows a bottom sheet that offers ways to share one attachment, with the choices taken from a
 * menu resource instead of fixed buttons. The static start method packs the attachment and a
 * repost flag into arguments. onCreate reads them back, inflates the share menu into a standalone
 * MenuBuilder and removes the repost group when reposting is not allowed. The list then shows one
 * row for each remaining menu item, and a tap on a row dispatches on that item's id and closes the
 * sheet.
 */
package ru.quavorio.sovalite.fragments.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.fragments.messages.ForwardFragment;

public class ShareBottomFragment extends BottomSheetDialogFragment {
    private static final String EXTRA_ATTACHMENT = "attachment";
    private static final String EXTRA_ALLOW_REPOST = "allow_repost";

    private Attachment attachment;
    private RecyclerView recycler;
    private Menu menu;
    private boolean allowRepost;

    /**
     * The arguments are set before show so that onCreate can read them, including when the
     * framework recreates the fragment.
     */
    public static void start(FragmentManager fm, Attachment att, boolean allowRepost) {
        ShareBottomFragment fragment = new ShareBottomFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_ATTACHMENT, att);
        bundle.putBoolean(EXTRA_ALLOW_REPOST, allowRepost);
        fragment.setArguments(bundle);
        fragment.show(fm, fragment.getTag());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing attachment throw at once, because every row acts on the
        // attachment.
        if(getArguments() == null) throw new RuntimeException("No arguments!");
        attachment = getArguments().getParcelable(EXTRA_ATTACHMENT);
        if(attachment == null) throw new RuntimeException("No attachment passed!");
        // The default of true keeps the repost group visible when the flag is absent.
        allowRepost = getArguments().getBoolean(EXTRA_ALLOW_REPOST, true);
        // MenuBuilder is a restricted AppCompat class, which is why the lint suppression is
        // needed; here it only holds items and is never shown as a toolbar or popup.
        menu = new MenuBuilder(getActivity());
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.share_menu, menu);
        // Removing the group shifts the positions of the items after it. The adapter reads the
        // menu by index on every bind, so the rows stay in step with it.
        if(!allowRepost) menu.removeGroup(R.id.repost_group);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        recycler = view.findViewById(R.id.repost_recycler);
        setupRecycler();
        return view;
    }

    private void setupRecycler() {
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(new RecyclerView.Adapter<RepostVariantHolder>() {
            @NonNull
            @Override
            public RepostVariantHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RepostVariantHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RepostVariantHolder holder, int position) {
                // Row index and menu index are the same, so the rows follow the menu resource
                // order after any group removal.
                MenuItem menuItem = menu.getItem(position);
                holder.title.setText(menuItem.getTitle());
                holder.icon.setImageDrawable(menuItem.getIcon());
            }

            @Override
            public int getItemCount() {
                return menu.size();
            }
        });
    }

    private class RepostVariantHolder extends RecyclerView.ViewHolder {
        TextView title;
        AppCompatImageView icon;

        RepostVariantHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item, parent, false));
            title = itemView.findViewById(R.id.repost_item_title);
            icon = itemView.findViewById(R.id.repost_item_icon);
            itemView.setOnClickListener((it) -> {
                // The adapter position maps back to the same menu item this row was bound from.
                switch (menu.getItem(getAdapterPosition()).getItemId()) {
                    case R.id.to_wall:
                        RepostBottomFragment.start(getFragmentManager(), attachment);
                        break;
                    case R.id.in_messages:
                        Bundle args = new Bundle();
                        // The single attachment is wrapped in a one-element list under the
                        // "attachments" key, and the number is passed through as the request code.
                        args.putParcelableArrayList("attachments", new ArrayList<>(Collections.singleton(attachment)));
                        if(getActivity() != null)
                            FragmentWrapperActivity.start(getActivity(), ForwardFragment.class, args, 3674);
                        break;
                }
                // Runs after every tap, including taps on items whose id matches neither case.
                dismiss();
            });
        }
    }
}
