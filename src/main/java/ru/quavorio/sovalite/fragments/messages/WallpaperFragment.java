/*
 * Previews a candidate chat wallpaper and saves it when the apply button is pressed. One of three
 * factory methods stores the source type plus either a colour or a URI/URL string in the
 * arguments, onCreate restores them, and onLoad shows the preview. The motion and blur checkboxes
 * drive the preview live and record the choice in fields that onApplied writes to Prefs. apply
 * either copies an image into a private "wallpaper" directory and stores its absolute path, or
 * stores the colour as a string, and then removes older wallpaper files.
 */
package ru.quavorio.sovalite.fragments.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import eightbitlab.com.blurview.RenderScriptBlur;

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

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.LoaderFragment;
import ru.quavorio.sovalite.view.SLBlurView;
import ru.quavorio.sovalite.view.WallpaperView;

public class WallpaperFragment extends LoaderFragment implements HideableNavigationFragment {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_COLOR = "color";
    private static final String EXTRA_TYPE = "type";

    /**
     * type decides which of color or url is meaningful: color is used only for COLOR, and url for
     * GALLERY and URL.
     */
    private WallpaperView.Type type;
    private int color;
    private String url;
    private View applyBtn;
    private WallpaperView wallpaperView;
    private AppCompatCheckBox motionBox;
    private AppCompatCheckBox blurBox;
    private SLBlurView wpBlur;
    /**
     * Default false and changed only by the checkbox listeners, so a colour wallpaper, whose boxes
     * are hidden, is saved with both off.
     */
    private boolean motion;
    private boolean blur;

    static WallpaperFragment createWithGallery(Uri galleryUri) {
        WallpaperFragment wallpaperFragment = new WallpaperFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_TYPE, WallpaperView.Type.GALLERY.ordinal());
        arguments.putString(EXTRA_URL, galleryUri.toString());
        wallpaperFragment.setArguments(arguments);
        return wallpaperFragment;
    }

    static WallpaperFragment createWithUrl(String wpUrl) {
        WallpaperFragment wallpaperFragment = new WallpaperFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_TYPE, WallpaperView.Type.URL.ordinal());
        arguments.putString(EXTRA_URL, wpUrl);
        wallpaperFragment.setArguments(arguments);
        return wallpaperFragment;
    }

    static WallpaperFragment createWithColor(int clr) {
        WallpaperFragment wallpaperFragment = new WallpaperFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_TYPE, WallpaperView.Type.COLOR.ordinal());
        arguments.putInt(EXTRA_COLOR, clr);
        wallpaperFragment.setArguments(arguments);
        return wallpaperFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) throw new RuntimeException("No arguments!");
        // The factories store the type by its ordinal and it is mapped back through values() here,
        // so both sides rely on the same enum order.
        type = WallpaperView.Type.values()[arguments.getInt(EXTRA_TYPE)];
        if (type == WallpaperView.Type.COLOR) color = arguments.getInt(EXTRA_COLOR);
        else url = arguments.getString(EXTRA_URL);
    }

    private File createWPFile() {
        // Each call picks a new random suffix, so a fresh apply writes to a new path in the
        // app-private "wallpaper" directory rather than overwriting the current file.
        return new File(SVApp.instance.getDir("wallpaper", Context.MODE_PRIVATE), "wallpaper" + new Random().nextInt());
    }

    private void deleteOtherWPFiles(File keep) {
        // The wallpaper directory is emptied except for the given file, so only the file written
        // by this apply remains.
        for (File f : SVApp.instance.getDir("wallpaper", Context.MODE_PRIVATE).listFiles()) {
            // With keep == null, f.equals(null) is false for every entry, so the colour path
            // clears the directory entirely.
            if (!f.equals(keep)) f.delete();
        }
    }

    private void onApplied() {
        Toast.makeText(SVApp.instance, R.string.wp_applied, Toast.LENGTH_SHORT).show();
        Prefs.setWallpaperMotionEnabled(motion);
        Prefs.setWallpaperBlur(blur);
        // Leaving the screen through onBackPressed happens only if the fragment still has its
        // activity.
        if (getActivity() != null) getActivity().onBackPressed();
    }

    private void apply() {
        if (type == WallpaperView.Type.COLOR) {
            deleteOtherWPFiles(null);
            // The colour int is appended in decimal after "#", so for example 255 is stored as
            // "#255".
            Prefs.setWallpaper("#" + color);
        }
        else if (type == WallpaperView.Type.URL) {
            // No method is set on the builder, so OkHttp issues a GET.
            Request request = new Request.Builder().url(url).build();
            // The download is asynchronous. The toast, motion/blur prefs and back navigation run
            // once the file is written, and setWallpaper is called from the OkHttp thread.
            DataSync.getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    getHandler().post(WallpaperFragment.this::onError);
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) {
                    try {
                        File wallpaper = createWPFile();
                        wallpaper.delete();
                        InputStream is = response.body().byteStream();
                        FileOutputStream fos = new FileOutputStream(wallpaper);
                        byte[] buffer = new byte[10240];
                        int readed;
                        // Bytes are copied in 10 KB chunks until read returns -1 at the end of the
                        // stream.
                        while ((readed = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, readed);
                        }
                        fos.close();
                        is.close();
                        // Older files are removed only after the new one is fully written, so an
                        // exception during the download leaves the previous file and preference
                        // untouched.
                        deleteOtherWPFiles(wallpaper);
                        Prefs.setWallpaper(wallpaper.getAbsolutePath());
                        getHandler().post(WallpaperFragment.this::onApplied);
                    } catch (Exception x) {
                        x.printStackTrace();
                        getHandler().post(WallpaperFragment.this::onError);
                    }
                }
            });
            // This early return keeps onApplied from running before the download finishes, since
            // the callback posts it instead.
            return;
        } else {
            try {
                File wallpaper = createWPFile();
                wallpaper.delete();
                // The gallery branch reads the picked content URI through the ContentResolver and
                // copies it synchronously on the calling thread, using the same loop as the
                // download.
                InputStream is = Objects.requireNonNull(getContext()).getContentResolver().openInputStream(Uri.parse(url));
                FileOutputStream fos = new FileOutputStream(wallpaper);
                byte[] buffer = new byte[10240];
                int readed;
                while ((readed = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, readed);
                }
                fos.close();
                is.close();
                deleteOtherWPFiles(wallpaper);
                Prefs.setWallpaper(wallpaper.getAbsolutePath());
            } catch (Exception x) {
                x.printStackTrace();
                getHandler().post(WallpaperFragment.this::onError);
            }
        }
        // Reached by the COLOR and GALLERY branches, because the URL branch has already returned.
        onApplied();
    }

    @Override
    protected void onLoad() {
        if (type == WallpaperView.Type.COLOR) {
            // Any Fresco image controller is detached before the plain colour drawable is set.
            wallpaperView.setController(null);
            wallpaperView.setImageDrawable(new ColorDrawable(color));
        } else {
            // setImageURI takes the string form, which covers both the remote URL and the gallery
            // content URI.
            wallpaperView.setImageURI(url);
        }
        if (type == WallpaperView.Type.COLOR) {
            motionBox.setVisibility(View.GONE);
            blurBox.setVisibility(View.GONE);
        }
        // Preview setup finishes synchronously, so loading is reported as done immediately even
        // though the image itself may still be arriving.
        onLoaded();
    }

    @Override
    public void consumeNavigationBar(int nbHeight) {
        super.consumeNavigationBar(nbHeight);
        // applyBtn is null until createInnerView runs, which is why that method calls this one
        // again at its end.
        if (applyBtn != null) applyBtn.setPadding(0, 0, 0, nbHeight);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createInnerView() {
        View container = LayoutInflater.from(getActivity()).inflate(R.layout.wallpaper_fragment, null, false);
        wallpaperView = container.findViewById(R.id.wp_preview_view);
        wpBlur = container.findViewById(R.id.wp_blur);
        // The blur samples the wp_container view and starts disabled, and the blur checkbox
        // switches it on for the preview.
        wpBlur.setupWith(container.findViewById(R.id.wp_container))
                .setBlurAlgorithm(new RenderScriptBlur(getActivity()))
                .setBlurRadius(getResources().getDimensionPixelSize(R.dimen.blur_wallpaper_radius))
                .setBlurEnabled(false);
        applyBtn = container.findViewById(R.id.wp_apply_button);
        applyBtn.setOnClickListener((v) -> apply());
        motionBox = container.findViewById(R.id.wp_cb_motion);
        motionBox.setOnCheckedChangeListener((v, checked) -> {
            // start(true) and stop() toggle the preview's motion, while the field records the
            // choice for onApplied.
            if (checked) wallpaperView.start(true);
            else wallpaperView.stop();
            motion = checked;
        });
        blurBox = container.findViewById(R.id.wp_cb_blur);
        blurBox.setOnCheckedChangeListener((v, checked) -> {
            wpBlur.setBlurEnabled(checked);
            blur = checked;
        });
        consumeNavigationBar(getBottomPadding());
        return container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any motion the checkbox started; wallpaperView is assigned in createInnerView, so
        // the view must have been created by now.
        wallpaperView.stop();
    }

    @Override
    public int getTitleResId() {
        return R.string.wallpaper;
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }
}
