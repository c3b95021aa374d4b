/*
 * Placeholder attachment with no data of its own: its title is the metalink string, its key is
 * null, and writeToParcel writes nothing. The Parcel constructor only hands the parcel to the base
 * class.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class StubAttachment extends Attachment {

    public StubAttachment() {
    }

    protected StubAttachment(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<StubAttachment> CREATOR = new Parcelable.Creator<StubAttachment>() {
        @Override
        public StubAttachment createFromParcel(Parcel in) {
            return new StubAttachment(in);
        }

        @Override
        public StubAttachment[] newArray(int size) {
            return new StubAttachment[size];
        }
    };

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.metalink);
    }

    @Override
    public String getKey() {
        // Returns null rather than an empty string, so callers must handle a null key.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
