/*
 * Shows one sticker pack in a bottom sheet as a grid: a buy-or-open button, a description, then
 * the stickers four per row. showPack fetches the pack by id, creates the sheet, stores the pack
 * on it and shows it on the main thread. onViewCreated builds the grid from that pack, and the
 * button starts a purchase that marks the pack bought and redraws the button row.
 */
package ru.quavorio.sovalite.fragments.stickers;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.view.UploadDraweeView;

import unnamed.AttachmentsLayouts;
import unnamed.StickerProduct;
import unnamed.StockItemsByIdsRequest;
import unnamed.UiHelper;

public class StickersViewPackFragment extends BottomSheetDialogFragment {
    @BindView(2131362914)
    RecyclerView recycler;
    @BindView(2131362911)
    TextView title;
    private Unbinder unbinder;
    /**
     * Set by showPack before the sheet is shown; read by onViewCreated and by the adapter.
     */
    private StickerProduct pack;

    public static void showPack(int packId, FragmentManager fragmentManager) {
        new StockItemsByIdsRequest(packId).exec(new ApiCallback<List<StickerProduct>>() {
            @Override
            public void onSuccess(List<StickerProduct> result) {
                onPackLoaded(result);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // The toast is posted to the main thread, where toasts must be shown.
                UiHelper.postToMainThread(() -> showLoadError());
            }

            private void showLoadError() {
                Toast.makeText(SVApp.instance, R.string.error, Toast.LENGTH_SHORT).show();
            }

            public void onPackLoaded(List<StickerProduct> packs) {
                // Only the first result is used, since the request is made for a single id.
                StickerProduct pack = packs.get(0);
                StickersViewPackFragment fragment = new StickersViewPackFragment();
                fragment.pack = pack;
                // A fragment must be shown on the main thread, so the show is posted there.
                UiHelper.postToMainThread(() -> showFragment(fragment, fragmentManager));
            }

            private void showFragment(StickersViewPackFragment fragment, FragmentManager fragmentManager) {
                fragment.show(fragmentManager, fragment.getTag());
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_item_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        // A sheet restored by the system has no pack, as the pack is set only by showPack.
        if (pack == null) {
            dismiss();
            return;
        }
        // A four-column grid in which the span lookup gives positions 0 and 1 the full width and
        // each sticker one column.
        recycler.setLayoutManager(new GridLayoutManager(view.getContext(), 4) {
            {
                setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // For a pack of 10 stickers, positions 0 and 1 each fill a row, and
                        // positions 2 to 11 fill three more rows of 4, 4 and 2.
                        return position <= 1 ? 4 : 1;
                    }
                });
            }
        });
        recycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
                // View type 2 is the button, 1 is the header and 0 is a sticker, matching
                // getItemViewType.
                return type == 2 ? new ButtonHolder(viewGroup) : type == 1 ? new HeaderHolder(viewGroup) : new StickerHolder(viewGroup);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (position == 0) {
                    ButtonHolder buttonHolder = (ButtonHolder) holder;
                    // A bought pack shows the open string with the accent tint, and any other pack
                    // shows its price with the button tint.
                    buttonHolder.buttonView.setText(pack.purchased ? SVApp.getStringRes(R.string.open) : pack.priceStr);
                    buttonHolder.buttonView.setBackgroundTintList(ColorStateList.valueOf(SVApp.resolveColor(pack.purchased ? R.attr.accentColor : R.attr.buttonColor)));
                    buttonHolder.buttonView.setOnClickListener(view1 -> onButtonClick(view1));
                } else if (position == 1) {
                    HeaderHolder headerHolder = (HeaderHolder) holder;
                    headerHolder.headerView.setText(pack.description);
                } else {
                    StickerHolder stickerHolder = (StickerHolder) holder;
                    // Sticker rows start at position 2, so position 2 shows the first sticker; the
                    // image is sized to the cell's width.
                    pack.stickers.get(position - 2).bindImage(stickerHolder.stickerView, stickerHolder.stickerView.getLayoutParams().width);
                }
            }

            private void onButtonClick(View view1) {
                // Ignores taps once the pack is marked bought.
                if (pack.purchased)
                    return;
                AttachmentsLayouts.loadGroup(pack, () -> markPurchased());
            }

            private void markPurchased() {
                pack.purchased = true;
                // Posted to the main thread, since RecyclerView updates must happen there.
                UiHelper.postToMainThread(() -> refreshButton());
            }

            private void refreshButton() {
                // Only row 0, the button, changes when the pack is bought.
                recycler.getAdapter().notifyItemChanged(0);
            }

            @Override
            public int getItemCount() {
                // The two extra rows are the button and the header, so a pack with no stickers
                // still shows both.
                return pack.stickers.size() + 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 2 : position == 1 ? 1 : 0;
            }
        });
        title.setText(pack.title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbind throws if it is called a second time.
        unbinder.unbind();
    }

    @OnClick(2131362905)
    void onClickClose() {
        // Bound to the close button through the view binding.
        dismiss();
    }

    private class StickerHolder extends RecyclerView.ViewHolder {
        private UploadDraweeView stickerView;

        StickerHolder(ViewGroup parent) {
            super(new UploadDraweeView(parent.getContext()));
            stickerView = (UploadDraweeView) itemView;
            // Each cell is a quarter of the grid's measured width, for example 270 px squares for
            // a 1080 px grid, with 6 dp of padding inside.
            int size = recycler.getMeasuredWidth() / 4;
            int padding = SVApp.dpToPx(6.0F);
            stickerView.setPadding(padding, padding, padding, padding);
            stickerView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        }
    }

    private class ButtonHolder extends RecyclerView.ViewHolder {
        TextView buttonView;

        ButtonHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_button, parent, false));
            // The inflated layout's root must itself be a TextView, or this cast fails.
            buttonView = (TextView) itemView;
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerView;

        HeaderHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_header, parent, false));
            // As with the button, the header layout's root must be a TextView.
            headerView = (TextView) itemView;
        }
    }
}
