/*
 * Shows a grid for choosing a chat wallpaper: three full-width action rows (gallery, solid colour,
 * remove) followed by wallpaper thumbnails whose URLs are downloaded as a JSON array in onLoad.
 * Each action opens WallpaperFragment with a gallery URI, a colour or a URL, except removal, which
 * clears the preference directly. The adapter, the span lookup and the view types all share the
 * same split after position 2, so an adapter position p >= 3 maps to backgrounds[p - 3]. Gallery
 * picks come back through onActivityResult and colours through onColorSelected.
 */
package ru.quavorio.sovalite.fragments.messages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.utils.debugging.Logger;

public class WallpaperCatalogFragment extends RecyclerLoaderFragment implements ColorPickerDialogListener {

    /**
     * Filled from the network response on the OkHttp thread, and read by the adapter once onLoaded
     * has been posted.
     */
    private List<String> backgrounds = new ArrayList<>();
    private static final int SPAN_COUNT = 3;
    private static final int REQUEST_WALLPAPER = 10;

    @Override
    @NonNull
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View type 0 is the button row, which getItemViewType returns for positions 0 to
                // 2.
                if (viewType == 0)
                    return new ButtonHolder(parent);
                return new WallpaperHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (position <= 2) {
                    ButtonHolder button = (ButtonHolder) holder;
                    button.icon.setImageResource(position == 0 ? R.drawable.image_outline :
                            position == 1 ? R.drawable.palette_outline : R.drawable.delete_outline);
                    button.text.setText(position == 0 ? R.string.choose_from_gallery : position == 1 ? R.string.set_color : R.string.remove_wallpaper);
                    // The switch uses the bound position captured by the lambda, so each of the
                    // three rows gets its own action.
                    holder.itemView.setOnClickListener((v) -> {
                        switch (position) {
                            case 0:
                                // Before Android 6 the permission is granted at install time. From
                                // then on, a missing grant triggers a runtime request with code
                                // 777, and the click ends without opening any picker.
                                boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                        ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                if (!hasPermission) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 777);
                                    return;
                                }
                                // A GET_CONTENT chooser is built and a PICK intent on the external
                                // image store is added as an extra initial choice, so both kinds
                                // of app appear in one list. The result arrives with
                                // REQUEST_WALLPAPER.
                                Intent forGallery = new Intent(Intent.ACTION_GET_CONTENT);
                                forGallery.setType("image/*");
                                Intent chooser = Intent.createChooser(forGallery, getString(R.string.choose_wallpaper));
                                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                gallery.setType("image/*");
                                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{gallery});
                                startActivityForResult(chooser, REQUEST_WALLPAPER);
                                break;
                            case 1:
                                // The dialog id is the row position, 1. onColorSelected ignores
                                // the id and opens the preview with the picked colour, alpha
                                // included.
                                ColorPickerDialog.newBuilder().setDialogType(1).setAllowPresets(false).setDialogId(position).setShowAlphaSlider(true)
                                        .show(Objects.requireNonNull(getActivity()));
                                break;
                            case 2:
                                Prefs.setWallpaper(null);
                                Toast.makeText(recycler.getContext(), R.string.wp_removed, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    });
                    return;
                }
                String url = backgrounds.get(position - 3);
                WallpaperHolder wh = (WallpaperHolder) holder;
                wh.draweeView.setImageURI(url);
                int default_pad = SVApp.dp(3);
                int margin = getResources().getDimensionPixelSize(R.dimen.wallpaper_catalog_padding) + default_pad;
                // Buttons fill whole rows, so thumbnail k = position - 3 sits in column k % 3.
                // (position - 2) % 3 is 1 for the left column and 0 for the right one, giving
                // those the larger margin on their outer side, and positions 3 to 5 form the first
                // thumbnail row and get the top margin. For example, position 8 gives k = 5,
                // column 2, so (8 - 2) % 3 = 0 puts the larger margin on the right.
                wh.draweeView.setPadding(((position - 2) % 3) == 1 ? margin : default_pad, position <= 5 ? margin : default_pad,
                        ((position - 2) % 3) == 0 ? margin : default_pad, default_pad);
                wh.draweeView.setOnClickListener((View v) -> navigate(WallpaperFragment.createWithUrl(url)));
            }

            @Override
            public int getItemCount() {
                // Three fixed button rows come before the downloaded thumbnails, so an empty or
                // not yet loaded list still shows the buttons.
                return backgrounds.size() + 3;
            }

            @Override
            public int getItemViewType(int position) {
                return position <= 2 ? 0 : 1;
            }
        };
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager manager = new GridLayoutManager(getActivity(), SPAN_COUNT);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each button takes all three spans, which keeps it on its own row, and thumbnails
                // take one span each.
                return position <= 2 ? SPAN_COUNT : 1;
            }
        });
        return manager;
    }

    @Override
    protected void onLoad() {
        // The response body is parsed as a JSON array whose elements are read as strings and used
        // as image URLs.
        Request request = new Request.Builder().get().url("https://backgrounds.example/lite/backgrounds.php").build();
        DataSync.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Both callbacks run on an OkHttp thread, so onError and onLoaded are posted
                // through getHandler() rather than called directly.
                getHandler().post(WallpaperCatalogFragment.this::onError);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    String json = response.body().string();
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        backgrounds.add(array.getString(i));
                    }
                    getHandler().post(WallpaperCatalogFragment.this::onLoaded);
                } catch (Exception x) {
                    x.printStackTrace();
                    getHandler().post(WallpaperCatalogFragment.this::onError);
                }
            }
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.chat_background;
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        navigate(WallpaperFragment.createWithColor(color));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("sova", "Got idk: " + requestCode + ", " + resultCode + ", " + (data != null ? data.toString() : data));
        // Only the gallery picker request is handled, and a cancelled pick leaves the screen
        // unchanged.
        if (requestCode == REQUEST_WALLPAPER)
            if (resultCode == Activity.RESULT_OK) {
                navigate(WallpaperFragment.createWithGallery(data.getData()));
            }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    private class ButtonHolder extends RecyclerView.ViewHolder {
        TextView text;
        AppCompatImageView icon;

        ButtonHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_button, parent, false));
            text = itemView.findViewById(R.id.wp_button_text);
            icon = itemView.findViewById(R.id.wp_button_icon);
        }
    }

    private class WallpaperHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView draweeView;

        WallpaperHolder(@NonNull ViewGroup parent) {
            super(new SimpleDraweeView(parent.getContext()));
            draweeView = (SimpleDraweeView) itemView;
            // Cells are a third of the list's measured width and twice as tall, so a 1080 px wide
            // list gives 360 x 720 px cells. The list must already be measured when the first
            // holder is created.
            int width = recycler.getMeasuredWidth() / SPAN_COUNT;
            draweeView.setLayoutParams(new ViewGroup.LayoutParams(width, width * 2));
            draweeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            draweeView.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(SVApp.dp(8)));
        }
    }
}
