/*
 * Parcelable text value with a width and height, made through a small builder or read back from a
 * Parcel. writeToParcel and the private Parcel constructor must keep the same field order: text,
 * then width, then height. The builder only sets text, so built records keep width and height at
 * zero, which DimensionUtils reads as unset.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TextRecord implements Parcelable {
    private String text;
    private int width;
    private int height;

    public TextRecord() {
    }

    private TextRecord(Parcel parcel) {
        text = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
    }

    public boolean isTextEmpty() {
        return TextUtils.isEmpty(text);
    }

    public String getText() {
        return text;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static TextRecord of(String text) {
        return new Builder().setText(text).build();
    }

    /**
     * Returns a new list of distinct empty records, one per row; zero or negative rows give an
     * empty list.
     */
    public static List<TextRecord> emptyList(int rows) {
        List<TextRecord> result = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            result.add(new TextRecord());
        }
        return result;
    }

    /**
     * Android looks this field up by the name CREATOR when unparceling; the two named helpers only
     * forward to the constructor and the array allocation.
     */
    public static final Creator<TextRecord> CREATOR = new Creator<TextRecord>() {
        public TextRecord readRecord(Parcel parcel) { return new TextRecord(parcel); }
        public TextRecord[] newRecordArray(int length) { return new TextRecord[length]; }
        @Override public TextRecord createFromParcel(Parcel parcel) { return readRecord(parcel); }
        @Override public TextRecord[] newArray(int size) { return newRecordArray(size); }
    };

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static class Builder {
        private String text;
        private int width;
        private int height;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Copies the builder's fields into a fresh record, so one builder can produce several
         * independent records.
         */
        public TextRecord build() {
            TextRecord rv = new TextRecord();
            rv.text = text;
            rv.width = width;
            rv.height = height;
            return rv;
        }
    }
}
