/*
 * The parcel holds the super state, then the entry count, then one key and bundle pair per entry.
 * The read constructor follows the same order.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * View state that carries, besides the super state, one bundle per key.
 */
public class BadgeSavedState extends View.BaseSavedState {
    /**
     * Callers fill this before writeToParcel. Keys are unique because it is a map.
     */
    public final Map<String, Bundle> bundles = new HashMap<>();

    public BadgeSavedState(Parcelable superState) {
        super(superState);
    }

    private BadgeSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The count read here must match the count written in writeToParcel.
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            bundles.put(source.readString(), source.readBundle(loader));
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(bundles.size());
        for (Map.Entry<String, Bundle> entry : bundles.entrySet()) {
            out.writeString(entry.getKey());
            out.writeBundle(entry.getValue());
        }
    }

    /**
     * A ClassLoaderCreator, so bundle contents are unpacked with the loader the framework
     * provides.
     */
    public static final Creator<BadgeSavedState> CREATOR = new ClassLoaderCreator<BadgeSavedState>() {
        @Override
        public BadgeSavedState createFromParcel(Parcel source, ClassLoader loader) {
            return new BadgeSavedState(source, loader);
        }

        @Override
        public BadgeSavedState createFromParcel(Parcel source) {
            // Without a loader, null is passed on to readBundle.
            return new BadgeSavedState(source, null);
        }

        @Override
        public BadgeSavedState[] newArray(int size) {
            return new BadgeSavedState[size];
        }
    };
}
