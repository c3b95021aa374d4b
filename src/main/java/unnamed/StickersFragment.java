/*
 * Lists the sticker packs stored on the device, each row showing a pack's title with its sticker
 * count and the first sticker file as its cover. loadData reads the packs through
 * LocalStickerPack.loadAll and hands them to the adapter on the main handler.
 */
package unnamed;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * The "tgStickers" settings screen: the sticker packs kept on the device, with their covers and
 * sticker counts.
 */
public class StickersFragment extends RecyclerListFragment {
    private List<LocalStickerPack> packs = new ArrayList<>();

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vkapp_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The count both picks the plural form and fills the text, with the title as the
                // first format argument. Sticker 0's file is the cover.
                LocalStickerPack pack = packs.get(position);
                ((TextView) holder.itemView.findViewById(R.id.va_title)).setText(getResources().getQuantityString(R.plurals.local_sticker_pack, pack.stickerCount, pack.title, pack.stickerCount));
                ((SimpleDraweeView) holder.itemView.findViewById(R.id.va_image)).setImageURI(Uri.fromFile(pack.getStickerFile(0)));
            }

            @Override
            public int getItemCount() {
                return packs.size();
            }
        };
    }

    @Override
    protected void loadData() {
        List<LocalStickerPack> loaded = LocalStickerPack.loadAll(SVApp.instance);
        // The whole list reference is swapped on the main thread instead of being changed in
        // place, so the adapter only ever sees a complete list.
        getMainHandler().post(() -> packs = loaded);
        postShowContent();
    }

    @Override
    public int getTitleRes() {
        return R.string.local_stickers;
    }
}
