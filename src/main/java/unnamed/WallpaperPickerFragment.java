/*
 * Shows a wallpaper chooser as a three-column grid: three full-width option rows (pick from
 * gallery, pick a color, reset to default) followed by image tiles whose URLs are fetched as a
 * JSON array from a URL read from the preferences. Choosing a gallery image, a color or a tile
 * opens WallpaperSetFragment with that source; a long press on a tile offers to download the
 * image. loadData fills wallpaperUrls on the HTTP callback and then shows the content, and the
 * adapter reads that list with an offset of three for the option rows.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.VerifiedBadges;
import com.facebook.drawee.generic.RoundingParams;

public class WallpaperPickerFragment extends RecyclerListFragment implements ColorPickerDialogListener {
    /**
     * Filled on the network callback; adapter position p shows entry p - 3.
     */
    private List<String> wallpaperUrls = new ArrayList<>();

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View type 0 is the option row and 1 is an image tile, as set by getItemViewType.
                if (viewType == 0)
                    return new OptionViewHolder(parent);
                return new ImageViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                // the first three rows are the gallery, color and reset options
                if (position <= 2) {
                    OptionViewHolder opt = (OptionViewHolder) holder;
                    opt.iconView.setImageResource(position == 0 ? R.drawable.ic_images_variant_outline : (position == 1 ? R.drawable.ic_palette : R.drawable.ic_round_settings_24px));
                    opt.titleView.setText(position == 0 ? R.string.wallpaper_from_gallery : (position == 1 ? R.string.wallpaper_from_color : R.string.wallpaper_default));
                    holder.itemView.setOnClickListener(v -> {
                        if (position == 0) {
                            boolean granted = true;
                            // Before Android 6 storage access is granted at install time, so only
                            // newer versions check at runtime.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                granted = ColorUtils.checkPermission(v.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                            if (!granted) {
                                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                }, 777);
                                // The click ends after the permission request; the user has to tap
                                // again once access is granted.
                                return;
                            }
                            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            contentIntent.setType("image/*");
                            Intent chooserIntent = Intent.createChooser(contentIntent, getString(R.string.wallpaper_gallery_chooser));
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.setType("image/*");
                            // The chooser offers both ACTION_GET_CONTENT and a MediaStore pick;
                            // request code 10 is the one onActivityResult accepts.
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                            startActivityForResult(chooserIntent, 10);
                        } else if (position == 1) {
                            // The dialog id is the position, 1; onColorSelected ignores the id and
                            // opens the preview for any color.
                            com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setDialogType(1).setShowAlphaSlider(false).setDialogId(position).setAllowCustom(true).show(Objects.requireNonNull(getActivity()));
                        } else if (position == 2) {
                            // A null wallpaper resets to the default, applied at once with no
                            // preview.
                            AppSettings.setWallpaper(null);
                            Toast.makeText(recyclerView.getContext(), R.string.wallpaper_reset_to_default, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    String url = wallpaperUrls.get(position - 3);
                    ImageViewHolder img = (ImageViewHolder) holder;
                    img.imageView.setImageURI(url);
                    int sp = SVApp.dpToPx(3);
                    int bigSp = sp + getResources().getDimensionPixelSize(R.dimen.preference_margin);
                    // Tiles start at position 3, so (position - 2) % 3 is 1 in the left column, 2
                    // in the middle and 0 in the right. For example, position 3 gets the wide left
                    // padding and position 5 the wide right padding; positions 3 to 5 form the
                    // first tile row and also get the wide top padding.
                    img.imageView.setPadding((position - 2) % 3 == 1 ? bigSp : sp, position <= 5 ? bigSp : sp, (position - 2) % 3 == 0 ? bigSp : sp, sp);
                    img.imageView.setOnClickListener(v -> showFragment(WallpaperSetFragment.newUrlInstance(url)));
                    img.imageView.setOnLongClickListener(v -> {
                        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.wallpaper_download)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    Uri uri = Uri.parse(wallpaperUrls.get(position - 3));
                                    DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                    DownloadManager.Request request = new DownloadManager.Request(uri);
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                                    request.allowScanningByMediaScanner();
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    // The file name uses the tile index, so the tile at position 7
                                    // is saved as sl_wall_4.png.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "sl_wall_" + (position - 3) + ".png");
                                    request.setMimeType("*/*");
                                    downloadManager.enqueue(request);
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()
                                .show();
                        return true;
                    });
                }
            }

            @Override
            public int getItemCount() {
                // Three extra rows for the options, so with no URLs loaded only the options are
                // shown.
                return wallpaperUrls.size() + 3;
            }

            @Override
            public int getItemViewType(int position) {
                return position <= 2 ? 0 : 1;
            }
        };
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Option rows span all three columns; each image tile takes one.
                return position <= 2 ? 3 : 1;
            }
        });
        return manager;
    }

    @Override
    protected void loadData() {
        okhttp3.Request request = new okhttp3.Request.Builder()
                .get()
                .url(AppSettings.getPrefs().getString("wallpapersUrl", "https://app.example/lite/backgrounds.php"))
                .build();
        // The callbacks run off the main thread, so the UI changes are posted to the main handler.
        VerifiedBadges.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                getMainHandler().post(WallpaperPickerFragment.this::showError);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any failure while reading or parsing the body, including a non-array JSON,
                    // shows the error state; URLs added before the failure remain in the list.
                    String s = response.body().string();
                    JSONArray array = new JSONArray(s);
                    for (int i = 0; i < array.length(); i++) {
                        wallpaperUrls.add(array.getString(i));
                    }
                    getMainHandler().post(WallpaperPickerFragment.this::showContent);
                } catch (Exception e) {
                    e.printStackTrace();
                    getMainHandler().post(WallpaperPickerFragment.this::showError);
                }
            }
        });
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        showFragment(WallpaperSetFragment.newColorInstance(color));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("sova", "Got idk: " + requestCode + ", " + resultCode + ", " + (data != null ? data.toString() : data));
        // Only a successful result of the gallery chooser started with code 10 opens the preview.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            assert data != null;
            Uri result = data.getData();
            assert result != null;
            showFragment(WallpaperSetFragment.newGalleryInstance(result));
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.choose_wallpaper;
    }

    private class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        AppCompatImageView iconView;

        OptionViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_option_item, parent, false));
            titleView = itemView.findViewById(R.id.wallpaper_text);
            iconView = itemView.findViewById(R.id.wallpaper_icon);
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView imageView;

        ImageViewHolder(ViewGroup parent) {
            super(new SimpleDraweeView(parent.getContext()));
            imageView = (SimpleDraweeView) itemView;

            // Tiles are a third of the list's measured width wide and twice that tall, so the list
            // must already be measured when holders are created.
            int dimen = recyclerView.getMeasuredWidth() / 3;
            imageView.setLayoutParams(new ViewGroup.LayoutParams(dimen, dimen * 2));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius((float) SVApp.dpToPx(8)));
        }
    }
}
