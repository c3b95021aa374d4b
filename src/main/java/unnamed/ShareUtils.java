package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {
    public static void shareFileToChooser(Activity context, File file, String name, int requestCode, CharSequence title) {
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        boolean hasPermission = Build.VERSION.SDK_INT < 23 || ColorUtils.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // The result arrives in the activity's onRequestPermissionsResult under requestCode.
            ActivityCompat.requestPermissions(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        try {
            // file:// URIs are only allowed while the default VM policy is disabled
            StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
            // An empty VmPolicy lifts the file URI restriction; the saved policy is put back after
            // the chooser starts.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("file/*");
            // The copy goes to "Sova Lite/share/<name>" under the external storage root, replacing
            // any earlier file with that name.
            File destFile = new File(Environment.getExternalStorageDirectory(), "Sova Lite" + File.separator + "share" + File.separator + name);
            destFile.getParentFile().mkdirs();
            FileInputStream in = new FileInputStream(file);
            FileOutputStream out = new FileOutputStream(destFile);
            // The whole file is copied through a single buffer sized by available().
            byte[] b = new byte[in.available()];
            in.read(b);
            out.write(b);
            out.close();
            in.close();
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destFile));
            context.startActivity(Intent.createChooser(sendIntent, title));
            StrictMode.setVmPolicy(vmPolicy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareText(Activity activity, String url) {
        // Send Intent
        Intent share = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(url)
                .getIntent();
        // Starts the share directly, without a chooser, and only when some activity can handle it.
        if (share.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(share);
        }
    }

    /**
     * Writes the content of from and then additional into to; for example, a 10-byte file plus 4
     * extra bytes gives 14 bytes.
     */
    public static void copyFileWithBytes(File from, File to, byte[] additional) throws IOException {
        to.getParentFile().mkdirs();
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        byte[] b = new byte[in.available()];
        in.read(b);
        out.write(b);
        out.write(additional);
        out.close();
        in.close();
    }
}
