/*
 * Shows a list of photos full-screen in a swipeable viewer, with a position counter and an options
 * sheet for saving, deleting, copying a link, downloading and sharing the photo on screen. Callers
 * go through start, which parks the list in a static map under a random UUID and puts only that
 * key and the start index in the Intent. onCreate looks the list up by key, and onDestroy removes
 * it once the activity is finishing. The current index lives in position: the viewer's page
 * callback updates it and it is saved across recreation, and the menu actions read the photo at
 * that index.
 */
package ru.quavorio.sovalite.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.stfalcon.frescoimageviewer.b;
import com.stfalcon.frescoimageviewer.e;
import com.stfalcon.frescoimageviewer.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.view.menu.MenuSheet;

import unnamed.MainThread;
import unnamed.OptionsDialog;
import unnamed.Photo;
import unnamed.PhotoDeleteRequest;
import unnamed.PhotoSaveRequest;
import unnamed.CurrentUser;
import unnamed.ShareUtils;
import unnamed.ViewUtils;
import unnamed.ClipboardUtils;
import unnamed.StorageDirs;
import unnamed.PermissionUtils;

public class VkImageViewerActivity extends AppCompatActivity implements MenuItem.OnMenuItemClickListener, OptionsDialog.OptionsDialogListener {
    /**
     * Set in onDestroy so that finishIfNotDestroyed does not call finish once the activity is
     * already being torn down.
     */
    private boolean destroyed;
    private ArrayList<Photo> photos;
    private int position;
    private b viewer;
    /**
     * Photo lists are kept in memory here, not in the Intent. Each entry is removed when the
     * activity finishes, so a recreated activity reads it again.
     */
    private static HashMap<UUID, ArrayList<Photo>> pendingPhotos = new HashMap<>();

    /**
     * The map holds the caller's list object itself, so the caller's later changes to that list
     * are seen by the viewer.
     */
    public static void start(Context context, ArrayList<Photo> photos, int startPos) {
        UUID key = UUID.randomUUID();
        pendingPhotos.put(key, photos);
        context.startActivity(new Intent(context, VkImageViewerActivity.class).putExtra("photos", key).putExtra("start_pos", startPos));
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.image_viewer_enter, R.anim.image_viewer_exit);
        // The visible UI is built by the viewer below, so the activity's own content is only an
        // empty placeholder view.
        setContentView(new View(this));

        Intent intent = getIntent();
        if (intent.getExtras() == null)
            throw new IllegalStateException("Use VkImageViewerActivity.start(...) to start this activity");
        // The entry stays until the activity finishes, so an activity recreated with the same
        // key gets the list again.
        photos = pendingPhotos.get(intent.getSerializableExtra("photos"));
        position = intent.getIntExtra("start_pos", 0);
        // A saved position overrides start_pos, so after recreation the viewer reopens on the
        // photo last shown rather than the first one opened.
        if (savedInstanceState != null)
            position = savedInstanceState.getInt("position", position);
        // One URL per photo in the same order, so viewer index i always refers to photos.get(i),
        // which the counter and menu actions rely on.
        ArrayList<String> strings = new ArrayList<>(photos.size());
        for (Photo photo : photos) {
            strings.add(photo.getBestSize().url);
        }
        View view = LayoutInflater.from(this).inflate(R.layout.activity_image_viewer, null, false);
        TextView positionView = view.findViewById(R.id.current_img_pos);
        // The builder gets the URL list, the current index, a callback that updates the counter
        // and position, the inflated overlay layout and a callback that finishes the activity.
        viewer = new b.a<>(this, strings)
                .a(position)
                .a(i -> showPosition(positionView, i))
                .a(view)
                .a(this::finishIfNotDestroyed)
                .a();

        f helper = f.a(viewer);
        e.a(viewer);

        // the viewer's internal view, read by reflection
        View viewerView = (View) ViewUtils.getField(viewer, "viewer");

        view.findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);

        view.findViewById(R.id.more_actions).setOnClickListener(v -> showOptionsMenu(v));
        viewer.a();
        // The listener removes itself on the first layout pass, so the helper call runs once,
        // after the viewer's view has been laid out.
        viewerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                helper.a(viewerView.findViewById(R.id.container), viewerView);
                viewerView.removeOnLayoutChangeListener(this);
            }
        });
        view.findViewById(R.id.close_photo_viewer).setOnClickListener(v -> closeViewer(v));
    }

    /**
     * pos is zero-based while the counter is one-based: pos 0 with 5 photos passes 1 and 5 to the
     * photo_counter format.
     */
    private void showPosition(TextView view, int pos) {
        this.position = pos;
        view.setText(getResources().getString(R.string.photo_counter, this.position + 1, this.photos.size()));
    }

    private void finishIfNotDestroyed() {
        if (!destroyed)
            finish();
    }

    private void showOptionsMenu(View view) {
        // Item clicks come back to onMenuItemClick on this activity.
        MenuSheet menu = new MenuSheet(this, R.menu.image_viewer_options_vkimg).setListener(this);
        // Exactly one of the two items stays. The current user's own photos lose the save item,
        // and other users' photos lose the delete item.
        if (CurrentUser.getId() == photos.get(position).ownerId) {
            menu.getMenu().removeItem(R.id.action_save);
        } else {
            menu.getMenu().removeItem(R.id.action_delete);
        }
        menu.show(getSupportFragmentManager());
    }

    private void closeViewer(View view) {
        viewer.onDismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before dismissing the viewer, so the finish callback that runs from the dismissal
        // sees destroyed as true and skips finish.
        destroyed = true;
        viewer.onDismiss();
        // isFinishing is false on a configuration change, so the list then stays in the map for
        // the recreated activity.
        if (isFinishing())
            pendingPhotos.remove(getIntent().getSerializableExtra("photos"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each case acts on the photo at position at the moment of the click.
        switch (item.getItemId()) {
            case R.id.action_save:
                new PhotoSaveRequest(photos.get(position)).exec(new ApiCallback<Void>(){
                    @Override public void onSuccess(Void v){
                        // The toast and finish are posted through MainThread.handler rather than
                        // run inside the callback itself.
                        MainThread.handler.post(this::onSaved);
                    }
                    private void onSaved(){
                        Toast.makeText(VkImageViewerActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
                        // A successful save also closes the viewer, while a successful delete only
                        // shows a toast.
                        finish();
                    }
                    @Override
                    public void onFailed(Exception x) {
                        x.printStackTrace();
                    }
                });
                break;
            case R.id.action_delete:
                new PhotoDeleteRequest(photos.get(position)).exec(new ApiCallback<Integer>(){
                    @Override public void onSuccess(Integer i){
                        MainThread.handler.post(this::onDeleted);
                    }

                    private void onDeleted(){
                        Toast.makeText(VkImageViewerActivity.this, R.string.photo_deleted, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailed(Exception x) {
                        x.printStackTrace();
                    }
                });
                break;
            case R.id.action_copy_link:
                // The chosen copy option comes back through onOptionSelected.
                OptionsDialog.newInstance(R.menu.image_viewer_link_copy_options).show(getSupportFragmentManager(), "copy_link_menu");
                break;
            case R.id.action_download:
                savePhoto();
                break;
            case R.id.action_share:
                ShareUtils.share(this, photos.get(position).getBestSize().url);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionSelected(int id) {
        // The direct option copies the image file URL, and the other copies the photo's web page
        // link.
        if (id == R.id.action_copy_link_direct || id == R.id.action_copy_link_vk) {
            ClipboardUtils.copy((CharSequence) getPhotoUrl(id == R.id.action_copy_link_direct));
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    private void savePhoto() {
        // Runtime permission exists only from API 23, so older versions go straight to the
        // download. After a request this returns, and onRequestPermissionsResult calls savePhoto
        // again if the permission was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 322);
            return;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The download URL comes from the viewer, while the file name comes from the current
        // photo: owner 12, id 345 and extension jpg give 12_345.jpg inside StorageDirs.photoDir.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(viewer.b()));
        Photo photo = currentPhoto();
        request.setDestinationInExternalPublicDir(StorageDirs.photoDir, String.format("%d_%d.%s", photo.ownerId, photo.id, photo.getExtension()));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadManager.enqueue(request);
        Toast.makeText(this, R.string.photo_saving, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 322) {
            // An empty result array is treated the same as a denial, and nothing is downloaded.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                savePhoto();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private Photo currentPhoto() {
        return this.photos.get(this.position);
    }

    /**
     * With image true this returns the URL of the last entry in sizes. Otherwise it builds the
     * photo page link, which ends in the owner id, an underscore and the photo id.
     */
    private String getPhotoUrl(boolean image) {
        Photo photo = currentPhoto();
        if (image) {
            return photo.sizes.get(photo.sizes.size() - 1).url;
        } else {
            return "https://vk.com/photo" + photo.ownerId + "_" + photo.id;
        }
    }
}
