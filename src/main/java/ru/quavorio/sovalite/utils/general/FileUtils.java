package ru.quavorio.sovalite.utils.general;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static void share(Activity activity, File file, String name, int requestCode, CharSequence title) {
        boolean hasStoragePermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        else hasStoragePermission = true;
        // Without permission the call only requests it and returns. The caller must call share
        // again, for example once the result for requestCode arrives.
        if (!hasStoragePermission) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        try {
            StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("file/*");
            // A file shared earlier under the same name is overwritten.
            File shareFile = new File(Environment.getExternalStorageDirectory(), "Sova Lite" + File.separator + "share" + File.separator + name);
            shareFile.getParentFile().mkdirs();
            FileInputStream in = new FileInputStream(file);
            FileOutputStream out = new FileOutputStream(shareFile);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            out.write(buffer);
            out.close();
            in.close();
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
            activity.startActivity(Intent.createChooser(shareIntent, title));
            StrictMode.setVmPolicy(oldPolicy);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void share(Activity activity, String text) {
        Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(text)
                .getIntent();
        // When no app can handle plain text, nothing happens.
        if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(shareIntent);
        }
    }

    public static void copyFilePatch(File src, File dst, byte[] patch) throws IOException {
        dst.getParentFile().mkdirs();
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        out.write(buffer);
        // The patch bytes are appended after the copied bytes, so dst holds src followed by patch.
        out.write(patch);
        out.close();
        in.close();
    }

    public static void copyFile(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        out.write(buffer);
        out.close();
        in.close();
    }

    public static void copyFile(InputStream in, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.close();
        // The caller's input stream is closed here as well.
        in.close();
    }
}
