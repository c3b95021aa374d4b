/*
 * Shows a bottom sheet of actions for one attachment, with rows built from an inflated menu
 * resource. show() puts the attachment and a repost flag into the fragment arguments. onCreate
 * reads them back and builds the menu, and the anonymous adapter renders that menu's items by
 * position. When a row is tapped, the same menu item is looked up by adapter position, the repost
 * or report action runs according to its item id, and the sheet is dismissed.
 */
package unnamed;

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

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.forward.ForwardSheet;

public class AttachmentMenuSheet extends BottomSheetDialogFragment {
    private Attachment attachment;
    private boolean allowRepost;
    /**
     * Built once in onCreate and read by both the adapter and the click handler; when repost is
     * disallowed its group is already gone, so positions map straight onto the remaining items.
     */
    private Menu menu;

    private RecyclerView recyclerView;

    /**
     * Arguments travel in the Bundle so they are restored with the fragment; onCreate throws if
     * the attachment is missing.
     */
    public static void show(FragmentManager fragmentManager, Attachment attachment, boolean allowRepost) {
        AttachmentMenuSheet dialog = new AttachmentMenuSheet();
        Bundle bundle = new Bundle();
        bundle.putParcelable("attachment", attachment);
        bundle.putBoolean("allow_repost", allowRepost);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, dialog.getTag());
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            throw new RuntimeException("No arguments!");
        }
        attachment = getArguments().getParcelable("attachment");
        if (attachment == null) {
            throw new RuntimeException("No attachment passed!");
        }
        // Defaults to true, so a bundle without the key keeps the repost group.
        allowRepost = getArguments().getBoolean("allow_repost", true);
        // MenuBuilder lets a menu resource be inflated without an options menu; it is the
        // restricted AppCompat class covered by the RestrictedApi suppression on this method.
        menu = new MenuBuilder(getActivity());
        new MenuInflater(getActivity()).inflate(R.menu.attachment, menu);
        if (!allowRepost) {
            // The group is removed before the adapter exists, so getItemCount and
            // getItem(position) see the same trimmed menu.
            menu.removeGroup(R.id.attachment_repost_group);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rec_recycler_view, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        setupRecycler();

        return view;
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<MenuItemHolder>() {
            @NonNull
            @Override
            public MenuItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new MenuItemHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull MenuItemHolder holder, int position) {
                // The position indexes the menu directly because the list has no header rows.
                MenuItem item = menu.getItem(position);
                holder.titleView.setText(item.getTitle());
                holder.iconView.setImageDrawable(item.getIcon());
            }

            @Override
            public int getItemCount() {
                return menu.size();
            }
        });
    }


    private class MenuItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        AppCompatImageView iconView;

        MenuItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_action_sheet_item, parent, false));
            titleView = itemView.findViewById(R.id.title);
            iconView = itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this::onItemClicked);
        }

        @SuppressLint("RestrictedApi")
        private void onItemClicked(View view) {
            // Reads from the same menu the adapter binds, so the item id matches the tapped row.
            MenuItem item = menu.getItem(getAdapterPosition());
            switch (item.getItemId()) {
                case R.id.attachment_repost:
                    if (getActivity() != null) {
                        // Wraps the attachment in a mutable one-element list; the cast requires
                        // the hosting activity to be MainActivity2.
                        ForwardSheet.setForwardMessages((MainActivity2) getActivity(), new ArrayList<>(Collections.singletonList(attachment)));
                    }
                    break;
                case R.id.attachment_report:
                    ReportSheet.showForAttachment(getFragmentManager(), attachment);
                    break;
            }
            // Runs after every item, including ids with no case, so any tap closes the sheet.
            dismiss();
        }
    }
}
