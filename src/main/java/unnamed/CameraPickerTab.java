/*
 * createView stores the callback and dialog and returns one button, so it must run before
 * takePhoto. A tap registers this tab as a result listener on the hosting activity and launches
 * the camera with no output Uri. The reply then carries only a Bitmap in the "data" extra.
 * onActivityResult unregisters the tab, saves that bitmap as a JPEG with quality 90 in the cache
 * directory, passes a delete-on-send photo attachment to the callback and dismisses the dialog.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * Attach tab that takes a photo with the camera app and attaches it. The camera hands back its
 * preview picture, which is saved into the cache and removed once sent.
 */
public class CameraPickerTab extends PickerTab implements MainActivity2.ActivityResultListener {
    /**
     * The request code that picks this tab's result out of the activity's results.
     */
    private static final int REQUEST_CAPTURE = 59124;
    private AttachmentCallback callback;
    private DialogFragment dialog;
    private MainActivity2 activity;

    @Override
    public int getTitleRes() {
        return R.string.camera;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_camera;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialog) {
        this.callback = callback;
        this.dialog = dialog;
        TextView button = new TextView(container.getContext());
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(SVApp.dpToPx(96));
        button.setText(R.string.take_photo);
        button.setOnClickListener(this::takePhoto);
        return button;
    }

    private void takePhoto(View v) {
        // When the dialog is not attached to an activity, the tap is ignored.
        activity = (MainActivity2) dialog.getActivity();
        if (activity == null)
            return;
        // Registered before launching, so the result can reach this tab.
        activity.addResultListener(this);
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE)
            return;
        // Removed before the checks, so a cancelled capture also unregisters.
        activity.removeResultListener(this);
        // Only a Bitmap under "data" is accepted. Otherwise nothing is attached and the dialog
        // stays open.
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null || !(data.getExtras().get("data") instanceof Bitmap))
            return;
        // The millisecond timestamp keeps names distinct between captures.
        File file = new File(SVApp.instance.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            // When the write fails, no attachment is added and the dialog stays open.
            return;
        }
        callback.onAttachmentAdded(new PhotoAttachment2(Uri.fromFile(file)).markDeleteOnSend());
        // State loss is allowed because the result can arrive after the activity has saved its
        // state.
        dialog.dismissAllowingStateLoss();
    }
}
