/*
 * A picker tab that shows the current account's photos in a three-column grid and attaches a
 * tapped one through the AttachmentCallback. restoreState has to run before createView for the
 * album to be used, since load reads albumId to choose between the album form and the profile form
 * of GetPhotosRequest. createView builds the grid over the photos list and starts load; the loaded
 * page later replaces the list on the main handler.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * Picker tab with the account's photos in a 3-column grid: those of the album given as "album",
 * or the profile photos without one. A tap attaches the photo and closes the sheet.
 */
public class StickerPickerFragment extends PickerTab {
    private final List<Photo> photos = new ArrayList<>();
    private int albumId;
    private RecyclerView recyclerView;

    @Override
    public void restoreState(Bundle from) {
        // A null bundle leaves albumId at 0, which selects the profile-photos form.
        if (from != null)
            albumId = from.getInt("album");
    }

    @Override
    public int getTitleRes() {
        return R.string.photo;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_views;
    }

    @Override
    public View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialog) {
        recyclerView = new RecyclerView(container.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), 3));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                SimpleDraweeView view = new SimpleDraweeView(parent.getContext());
                // Cells are a fixed 120 dp tall, and the same size is passed to findByWidth so the
                // chosen size variant fits the cell.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SVApp.dpToPx(120)));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Photo photo = photos.get(position);
                ((SimpleDraweeView) holder.itemView).setImageURI(photo.findByWidth(SVApp.dpToPx(120)).url);
                holder.itemView.setOnClickListener(v -> {
                    callback.onAttachmentAdded(new PhotoAttachment(photo));
                    // The dialog is dismissed right after the attachment is handed over, so each
                    // tap adds one photo and closes the picker.
                    dialog.dismiss();
                });
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        });
        load();
        return recyclerView;
    }

    private void load() {
        int ownerId = AccountManager.getCurrentId();
        ApiRequest<PagedList<Photo>> request = albumId != 0 ? new GetPhotosRequest(ownerId, albumId, 0, 200)
                : new GetPhotosRequest(ownerId, 0, 200);
        request.exec(new ApiCallback<PagedList<Photo>>() {
            @Override
            public void onSuccess(PagedList<Photo> result) {
                // The list is cleared and refilled on the main thread, where the adapter reads it,
                // and only then is the adapter of the captured recyclerView notified.
                UiHelper.mainHandler.post(() -> {
                    photos.clear();
                    photos.addAll(result);
                    recyclerView.getAdapter().notifyDataSetChanged();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // A failure is only logged; the grid stays as it was, which is empty on the first
                // load.
                e.printStackTrace();
            }
        });
    }
}
