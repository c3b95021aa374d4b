/*
 * Previews a wallpaper taken from a gallery URI, a remote URL or a solid color, and saves it when
 * the user taps apply. The source is fixed by the arguments that one of the three factory methods
 * sets; onCreate reads them, and loadData shows the preview once the views exist. Applying a color
 * stores it directly; a gallery or URL image is copied into the app's private wallpaper directory
 * under a random name, then the other files there are deleted and the path is saved.
 * onWallpaperApplied then saves the parallax and blur choices from the check boxes, shows a toast
 * and goes back.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.view.SLBlurView;
import ru.quavorio.sovalite.view.WallpaperView;

public class WallpaperSetFragment extends ShimmerLoadingFragment implements BackInterceptor {
    private WallpaperView wallpaperView;
    private SLBlurView blurView;
    /**
     * Stored in the arguments as the enum ordinal and restored by indexing values(), so the enum's
     * order must stay stable.
     */
    private WallpaperView.Type wallpaperType;
    private String url;
    /**
     * Used only for the COLOR type; the other types use url instead.
     */
    private int color;
    private View applyButton;
    private AppCompatCheckBox parallaxCheckBox;
    private AppCompatCheckBox blurCheckBox;
    private boolean parallaxEnabled;
    private boolean blurEnabled;

    static WallpaperSetFragment newGalleryInstance(Uri uri) {
        WallpaperSetFragment setFragment = new WallpaperSetFragment();
        Bundle args = new Bundle();
        args.putInt("type", WallpaperView.Type.GALLERY.ordinal());
        args.putString("url", uri.toString());
        setFragment.setArguments(args);
        return setFragment;
    }

    static WallpaperSetFragment newUrlInstance(String url) {
        WallpaperSetFragment setFragment = new WallpaperSetFragment();
        Bundle args = new Bundle();
        args.putInt("type", WallpaperView.Type.URL.ordinal());
        args.putString("url", url);
        setFragment.setArguments(args);
        return setFragment;
    }

    static WallpaperSetFragment newColorInstance(int color) {
        WallpaperSetFragment setFragment = new WallpaperSetFragment();
        Bundle args = new Bundle();
        args.putInt("type", WallpaperView.Type.COLOR.ordinal());
        args.putInt("color", color);
        setFragment.setArguments(args);
        return setFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // An arguments bundle without "type" reads as 0 and maps to the first enum constant.
            wallpaperType = WallpaperView.Type.values()[args.getInt("type")];
            if (wallpaperType == WallpaperView.Type.COLOR) {
                color = args.getInt("color");
            } else {
                url = args.getString("url");
            }
        } else throw new RuntimeException("No arguments!");
    }

    private void deleteOtherWallpapers(File keep) {
        // remove previously stored wallpapers, once the new one is in place
        File dir = SVApp.instance.getDir("wallpaper", Context.MODE_PRIVATE);
        // A null keep matches no file, so every stored wallpaper is removed, as the color case
        // needs.
        for (File child : dir.listFiles()) {
            if (!child.equals(keep)) child.delete();
        }
    }

    private void applyWallpaper() {
        if (wallpaperType == WallpaperView.Type.COLOR) {
            deleteOtherWallpapers(null);
            // The color is written as a decimal int after '#', so opaque black, -16777216, is
            // saved as "#-16777216".
            AppSettings.setWallpaper("#" + color);
        } else if (wallpaperType == WallpaperView.Type.URL) {
            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
            // The download completes asynchronously. The toast, the settings and the back
            // navigation run once the file is written.
            VerifiedBadges.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    getMainHandler().post(WallpaperSetFragment.this::showError);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // An error status carries no picture: the old wallpaper stays.
                    if (!response.isSuccessful()) {
                        response.close();
                        getMainHandler().post(WallpaperSetFragment.this::showError);
                        return;
                    }
                    try {
                        // The new file is written in full before the old ones are deleted, so a
                        // failed copy leaves the previous wallpaper on disk.
                        File file = newWallpaperFile();
                        file.delete();
                        InputStream inputStream = response.body().byteStream();
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buffer = new byte[10 * 1024];
                        int r;
                        while ((r = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, r);
                        }
                        fos.close();
                        inputStream.close();
                        deleteOtherWallpapers(file);
                        AppSettings.setWallpaper(file.getAbsolutePath());
                        getMainHandler().post(WallpaperSetFragment.this::onWallpaperApplied);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getMainHandler().post(WallpaperSetFragment.this::showError);
                    }
                }
            });
            // Returning here skips the direct onWallpaperApplied call below; the callback posts it
            // once the file is saved.
            return;
        } else {
            try {
                File file = newWallpaperFile();
                file.delete();
                // The gallery copy runs on the calling thread, the click handler, before
                // returning.
                InputStream inputStream = Objects.requireNonNull(getContext()).getContentResolver().openInputStream(Uri.parse(url));
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[10 * 1024];
                int r;
                assert inputStream != null;
                while ((r = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, r);
                }
                fos.close();
                inputStream.close();
                deleteOtherWallpapers(file);
                AppSettings.setWallpaper(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                getMainHandler().post(this::showError);
                return;
            }
        }
        onWallpaperApplied();
    }

    private void onWallpaperApplied() {
        // The toast and the back navigation happen for COLOR, for a gallery copy once it is
        // written, and for URL only after the download is written.
        getMainHandler().post(WallpaperSetFragment::showWallpaperSetToast);
        // The check box states are saved only once the wallpaper itself has been stored.
        AppSettings.setWallpaperMotion(parallaxEnabled);
        AppSettings.setWallpaperBlur(blurEnabled);
        // Skipped if the fragment is no longer attached, for example when a download finishes
        // after the user has left.
        if (getActivity() != null) getActivity().onBackPressed();
    }

    private static void showWallpaperSetToast() {
        Toast.makeText(SVApp.instance, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
    }

    private File newWallpaperFile() {
        // The suffix is a random int and may be negative, e.g. "wallpaper-123". Callers delete the
        // file before writing.
        return new File(SVApp.instance.getDir("wallpaper", Context.MODE_PRIVATE), "wallpaper" + new Random().nextInt());
    }

    @Override
    protected void loadData() {
        if (wallpaperType == WallpaperView.Type.COLOR) {
            // The controller is cleared so a pending image load cannot replace the color drawable.
            wallpaperView.setController(null);
            wallpaperView.setImageDrawable(new ColorDrawable(color));
        } else
            wallpaperView.setImageURI(url);
        if (wallpaperType == WallpaperView.Type.COLOR) {
            // Parallax and blur are hidden for a plain color, so both flags stay false unless set
            // earlier.
            parallaxCheckBox.setVisibility(View.GONE);
            blurCheckBox.setVisibility(View.GONE);
        }
        showContent();
    }

    @Override
    public void setBottomPadding(int p) {
        super.setBottomPadding(p);
        // The null check covers calls made before createContentView has found the button.
        if (applyButton != null) applyButton.setPadding(0, 0, 0, p);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.wallpaper_set_view, null, false);
        wallpaperView = view.findViewById(R.id.wallpaper);
        blurView = view.findViewById(R.id.blurView);
        blurView.setupWith(view.findViewById(R.id.wallpaper_preview_layout))
                .setBlurAlgorithm(new eightbitlab.com.blurview.RenderScriptBlur(getActivity()))
                .setOverlayColor(getResources().getDimensionPixelSize(R.dimen.card_radius))
                .setBlurEnabled(false);
        applyButton = view.findViewById(R.id.apply_btn);
        applyButton.setOnClickListener(v -> {
            applyWallpaper();
        });
        parallaxCheckBox = view.findViewById(R.id.wallpaper_parallax);
        parallaxCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                wallpaperView.startParallax(true);
            } else {
                wallpaperView.stopParallax();
            }
            parallaxEnabled = isChecked;
        });
        blurCheckBox = view.findViewById(R.id.wallpaper_blur);
        blurCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            blurView.setBlurEnabled(isChecked);
            blurEnabled = isChecked;
        });
        // Applies the current bottom padding to the just-created apply button.
        setBottomPadding(getBottomPadding());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the parallax, which the check box may have started on the preview.
        wallpaperView.stopParallax();
    }

    @Override
    public boolean hidesDock() {
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.wallpaper_picker;
    }
}
