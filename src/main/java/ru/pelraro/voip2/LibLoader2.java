/*
 * Loads a native library, first through the normal System.loadLibrary lookup and, when that fails,
 * by absolute path from a copy kept under the app's data directory. LoadLibrary drives the
 * fallback. It builds a file name tagged with the app's version code and searches the data
 * directory tree for it with findInAppStorage and findInStorage. Only if nothing is found does it
 * extract the matching entry from the installed APK with findInApkAndCopyToAppStorage. Failures
 * are caught, so callers see only a true or false result.
 */
package ru.pelraro.voip2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.Logger;

class LibLoader2 {

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    static boolean LoadLibrary(String lib_name, Context context) {

        Logger.log("sova-libs", "Loading " + lib_name + "!");
        boolean loaded_ok = false;

        // Stays 0 if the package lookup throws, which then yields a versioned name such as
        // libfoo_0_.so.
        int VersionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            VersionCode = pInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The standard lookup is tried first; any Throwable, including UnsatisfiedLinkError, falls
        // through to the copy-based path.
        try {
            System.loadLibrary(lib_name);
            loaded_ok = true;
        } catch (Throwable ignored) {
        }

        if (loaded_ok) {
            return true;
        }

        try {
            String lib_file_name = "lib" + lib_name + ".so";
            // The version code in the name keeps copies from different app builds apart: for
            // lib_name "foo" and version code 42 this is libfoo_42_.so, while the APK entry is
            // still searched as libfoo.so.
            String lib_file_name_versioned = "lib" + lib_name + "_" + VersionCode + "_.so";

            // A copy made by an earlier run of the same build is loaded at once without opening
            // the APK.
            String file_path = findInAppStorage(lib_file_name_versioned, context);

            if (file_path != null) {
                // System.load needs an absolute path, which findInStorage returns because it
                // builds paths from the absolute data directory.
                System.load(file_path);
                return true;
            }

            // overwrite is false, so an existing file with the versioned name is reused rather
            // than rewritten.
            file_path = findInApkAndCopyToAppStorage(lib_file_name, lib_file_name_versioned, context, false);

            if (file_path == null) {
                return false;
            }

            System.load(file_path);

            deleteFilesButOne(new File(file_path), file_path);

            return true;

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }



    /**
     * Walks each top-level entry of the data directory and returns the first path findInStorage
     * finds, or null when none matches.
     */
    private static String findInAppStorage(String file_name_needed, Context context) {

        final String dataDir = context.getApplicationInfo().dataDir;

        for (String s : new File(dataDir).list()) {
            String tmp_path = findInStorage(dataDir + "/" + s, file_name_needed);
            if (tmp_path != null) {
                return tmp_path;
            }
        }

        return null;
    }

    /**
     * Recursive depth-first search. Directories are descended in list order, and a file matches
     * when its whole path contains fname as a substring, so a path ending in app_lib/libfoo_42_.so
     * matches libfoo_42_.so.
     */
    private static String findInStorage(String path, String fname) {

        File dir = new File(path);
        if (dir.isDirectory()) {

            for (String item : dir.list()) {

                String tmp_path = findInStorage(path + "/" + item, fname);
                if (tmp_path != null) {
                    return tmp_path;
                }
            }

        } else {

            if (path.contains(fname)) {
                return path;
            }
        }

        return null;
    }

    /**
     * Matches APK entries by substring, so entries for several ABIs can all match. An entry for the
     * device's primary ABI is preferred; otherwise the last match in zip order wins. The copy goes
     * into getDir("lib"), which lies under the data directory, so
     * a later findInAppStorage can find it. Returns null on any failure.
     */
    private static String findInApkAndCopyToAppStorage(String fname_part, String fname_to_use, Context context, boolean overwrite) {

        String resourcePath = context.getPackageResourcePath();

        // Do not throw. Catch exceptions inside
        ZipFile zip_file = null;
        try {

            zip_file = new ZipFile(resourcePath);
            Enumeration<? extends ZipEntry> enums = zip_file.entries();

            ZipEntry good_entry = null;
            String abi_dir = "lib/" + Build.CPU_ABI + "/";

            while (enums.hasMoreElements()) {
                ZipEntry item = enums.nextElement();

                // Example: with entries lib/armeabi-v7a/libfoo.so then lib/arm64-v8a/libfoo.so on
                // an arm64-v8a device, the second replaces the first; in the reverse order the
                // arm64-v8a entry is kept.
                if (item.getName().contains(fname_part)
                        && (good_entry == null || !good_entry.getName().startsWith(abi_dir))) {
                    good_entry = item;
                }
            }

            if (good_entry == null) {
                return null;
            }

            InputStream data_stream = zip_file.getInputStream(good_entry);

            Context app_context = context.getApplicationContext();
            File file_dir = app_context.getDir("lib", Context.MODE_PRIVATE);

            File a_file = new File(file_dir.getAbsolutePath() + "/" + fname_to_use);


            // Writes only when no file exists or overwrite is set; otherwise the existing file's
            // path is returned unchanged.
            if ((a_file.exists() && overwrite) || !a_file.exists()) {

                a_file.delete();

                BufferedOutputStream out_data = new BufferedOutputStream(new FileOutputStream(a_file));

                // copied stays false if a read or write throws, so the finally block closes the
                // stream and removes the partial file. The exception then reaches the outer catch
                // and the method returns null.
                boolean copied = false;
                try {
                    final int BUFF_SIZE = 1024;
                    byte[] buff = new byte[BUFF_SIZE];
                    int blen;
                    while ((blen = data_stream.read(buff)) != -1) {
                        out_data.write(buff, 0, blen);
                    }

                    out_data.close();
                    copied = true;
                } finally {
                    if (!copied) {
                        try {
                            out_data.close();
                        } catch (Exception ignored) {
                        }
                        a_file.delete();
                    }
                }
            }

            data_stream.close();
            zip_file.close();

            return a_file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the zip on every exit path, including the early null return and after the
            // explicit close above.
            if (zip_file != null) {
                try {
                    zip_file.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;

    }

    /**
     * Deletes each entry in dir whose name differs from readyfile, ignoring case; does nothing
     * when dir is not a directory.
     */
    private static void deleteFilesButOne(File dir, String readyfile) {

        if (!dir.isDirectory()) {
            return;
        }

        for (String item : dir.list()) {

            if (!readyfile.equalsIgnoreCase(item)) {
                File f = new File(dir, item);
                f.delete();
            }
        }
    }

}
