/*
 * Loads native libraries from the app's native library directory by handing every load, prepare
 * and toString call to an SoDirectory built over that path. The constructor prefers the
 * application context. refreshLibraryDirectory reads the path again and, if it has moved, builds
 * and prepares a new SoDirectory so later loads use the new location.
 */
package com.facebook.soloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** {@link SoSource} for the application's native library directory. */
public class DirectorySoSource extends SoSource {

  private SoDirectory directory;
  private int flags;
  private Context context;

  public DirectorySoSource(Context context, int flags) {
    this.context = context.getApplicationContext();
    if (this.context == null) {
      Log.w("SoLoader", "context.getApplicationContext returned null, holding reference to original context.");
      this.context = context;
    }
    this.flags = flags;
    directory = new SoDirectory(new File(this.context.getApplicationInfo().nativeLibraryDir), flags);
  }

  public boolean refreshLibraryDirectory() throws IOException {
    try {
      File priorDirectory = this.directory.file;
      // A new package context for the app's own package is created so that nativeLibraryDir is
      // read again; NameNotFoundException from it is rethrown as an unchecked exception.
      Context newContext = this.context.createPackageContext(this.context.getPackageName(), 0);

      File currentDirectory = new File(newContext.getApplicationInfo().nativeLibraryDir);
      boolean equals = priorDirectory.equals(currentDirectory);
      if (!equals) {
        Log.d("SoLoader", "Native library directory updated from " + priorDirectory + " to " + currentDirectory);
        // Bit 1 stays set in flags for this rebuild and every later one, and the new directory is
        // prepared with those flags before the context is replaced.
        this.flags |= 1;
        this.directory = new SoDirectory(currentDirectory, flags);
        this.directory.prepare(flags);
        this.context = newContext;
      }

      // True only when the directory path changed and the SoDirectory was replaced.
      return !equals;
    } catch (PackageManager.NameNotFoundException nnfe) {
      throw new RuntimeException(nnfe);
    }
  }

  @Override
  public int loadLibrary(String soName, int flags, StrictMode.ThreadPolicy policy) throws IOException {
    return directory.loadLibrary(soName, flags, policy);
  }

  @Override
  protected void prepare(int flags) throws IOException {
    directory.prepare(flags);
  }

  @Override
  public String toString() {
    return directory.toString();
  }
}
