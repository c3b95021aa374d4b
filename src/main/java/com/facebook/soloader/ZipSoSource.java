/*
 * Serves native libraries packed in a zip file to the unpacking steps of UnpackingSoSource.
 * makeUnpacker opens the zip in a ZipEntryCollection. That collection scans the entries once
 * against the regex, keeps the best-scoring ABI entry for each library name, and reports the ABIs
 * it saw back to the owning source. The manifest and the iterator both read that one cached array,
 * and the iterator opens one stream per entry. The ZipFile stays open until close is called on the
 * collection.
 */
package com.facebook.soloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

/**
 * {@link UnpackingSoSource} backed by a zip of shared libraries
 *
 * <p>Entries whose names match the pattern give the ABI in group 1 and the library name in
 * group 2. For each library, the entry with the most preferred supported ABI is kept.
 */
public class ZipSoSource extends UnpackingSoSource {

  protected final File zipFile;
  protected final String pattern;

  public ZipSoSource(Context context, String canonicalName, final File zipFile, final String pattern) {
    super(context, canonicalName);
    this.zipFile = zipFile;
    this.pattern = pattern;
  }

  @Override
  protected UnpackingSoSource.Unpacker makeUnpacker() throws IOException {
    return new ZipEntryCollection(this);
  }

  private static final class ZipEntryInfo
          extends UnpackingSoSource.Dso implements Comparable {
    final ZipEntry entry;
    /**
     * ABI score from SysUtil.findAbiScore; a lower score wins when two entries share a library
     * name.
     */
    final int priority;

    ZipEntryInfo(final String name, final ZipEntry entry, final int priority) {
      super(name, computeHash(entry));
      this.entry = entry;
      this.priority = priority;
    }

    /**
     * Identity is built from entry metadata without reading the bytes, so a change in name, size,
     * compressed size or CRC yields a different hash.
     */
    private static String computeHash(final ZipEntry entry) {
      return String.format(
              "pseudo-zip-hash-1-%s-%s-%s-%s",
              entry.getName(), entry.getSize(), entry.getCompressedSize(), entry.getCrc());
    }

    /**
     * Orders by library name only, so priority has no effect on the sort.
     */
    @Override
    public int compareTo(Object obj) {
      return name.compareTo(((ZipEntryInfo) obj).name);
    }
  }

  protected class ZipEntryCollection extends UnpackingSoSource.Unpacker {
    private final ZipFile zipFile;
    @Nullable private ZipEntryInfo[] entries;
    private final UnpackingSoSource delegate;

    ZipEntryCollection(UnpackingSoSource delegate) throws IOException {
      // The zip is opened at construction, so whoever holds this collection must call close.
      this.zipFile = new ZipFile(ZipSoSource.this.zipFile); // may throw IOException
      this.delegate = delegate;
    }

    /**
     * The first call scans the zip and caches the result; later calls return the same array.
     */
    final ZipEntryInfo[] getEntries() {
      if (entries == null) {
        final Set<String> ourAbis = new LinkedHashSet<String>();
        final Map<String, ZipEntryInfo> libs = new HashMap<String, ZipEntryInfo>();

        // Collect all the eligible libraries, preferring earlier abis.

        Pattern p = Pattern.compile(pattern);

        String[] supportedAbis = SysUtil.getSupportedAbis();
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
          final ZipEntry entry = entries.nextElement();

          Matcher m = p.matcher(entry.getName());
          if (m.matches()) {
            String entrySystemAbi = m.group(1);
            String entrySoName = m.group(2);

            // A negative score means the entry's ABI is not supported on this device, and the
            // entry is skipped.
            final int abi = SysUtil.findAbiScore(supportedAbis, entrySystemAbi);
            if (abi < 0) {
              continue;
            }

            // Insertion order is kept and duplicates are dropped, so each supported ABI is listed
            // once, in zip order, even when all its entries lose to a better ABI.
            ourAbis.add(entrySystemAbi);

            final ZipEntryInfo info = libs.get(entrySoName);
            // If libfoo appears once with score 1 and once with score 0, the score-0 entry is kept
            // whichever comes first in the zip.
            if (info == null || abi < info.priority) {
              libs.put(entrySoName, new ZipEntryInfo(entrySoName, entry, abi));
            }
          }
        }

        // The ABIs are reported to the owning source before any entries are returned.
        delegate.setSoSourceAbis(ourAbis.toArray(new String[ourAbis.size()]));

        final ZipEntryInfo[] found = libs.values().toArray(new ZipEntryInfo[libs.size()]);
        Arrays.sort(found);

        int actualCount = 0;

        // Rejected slots are nulled and the rest are then copied out in order. With three found
        // and the middle one rejected, actualCount is 2 and newEntries holds the first and third.
        for (int i = 0; i < found.length; i++) {
          final ZipEntryInfo info = found[i];
          if (acceptEntry(info.entry, info.name)) {
            actualCount++;
          } else {
            found[i] = null; // exclude this lib
          }
        }

        final ZipEntryInfo[] newEntries = new ZipEntryInfo[actualCount];
        int newI = 0;
        for (int oldI = 0; oldI < found.length; oldI++) {
          final ZipEntryInfo info = found[oldI];
          if (info != null) {
            newEntries[newI++] = info;
          }
        }
        this.entries = newEntries;
      }
      return entries;
    }

    @Override
    public void close() throws IOException {
      zipFile.close();
    }

    @Override
    protected final UnpackingSoSource.DsoManifest getDsoManifest() {
      return new UnpackingSoSource.DsoManifest(getEntries());
    }

    @Override
    protected final UnpackingSoSource.InputDsoIterator openDsoIterator() {
      return new ZipEntryIterator();
    }

    /**
     * Hook for subclasses to drop a library by entry or name; by default everything is kept.
     */
    protected boolean acceptEntry(final ZipEntry entry, final String name) {
      return true; // by default, accept everything
    }

    private final class ZipEntryIterator extends UnpackingSoSource.InputDsoIterator {
      private int index;

      @Override
      public boolean hasNext() {
        // Ensures the array is built even when the iterator is used before the manifest.
        getEntries();
        return index < entries.length;
      }

      @Override
      public UnpackingSoSource.InputDso next() throws IOException {
        getEntries();
        final ZipEntryInfo info = entries[index++];
        final InputStream stream = zipFile.getInputStream(info.entry);
        // If InputDso construction throws, the stream is closed before rethrowing; otherwise the
        // InputDso holds the open stream.
        try {
          return new UnpackingSoSource.InputDso(info, stream);
        } catch (Throwable t) {
          if (stream != null) {
            stream.close();
          }
          throw t;
        }
      }
    }
  }
}
