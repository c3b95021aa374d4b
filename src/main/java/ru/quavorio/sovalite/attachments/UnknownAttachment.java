/*
 * Fallback attachment that holds no data of its own and shows a generic unknown-attachment title
 * in the panel, with no subtitle. It returns null from imSerialize, and its parcel form adds
 * nothing beyond what the base class constructor reads.
 */
package ru.quavorio.sovalite.attachments;

import android.os.Parcel;
import android.os.Parcelable;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class UnknownAttachment extends Attachment {

    public UnknownAttachment() {

    }

    protected UnknownAttachment(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UnknownAttachment> CREATOR = new Parcelable.Creator<UnknownAttachment>() {
        @Override
        public UnknownAttachment createFromParcel(Parcel in) {
            return new UnknownAttachment(in);
        }

        @Override
        public UnknownAttachment[] newArray(int size) {
            return new UnknownAttachment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getString(R.string.unknown_attach);
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return null;
    }

    /**
     * Gives null rather than an id string.
     */
    @Override
    public String imSerialize() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
