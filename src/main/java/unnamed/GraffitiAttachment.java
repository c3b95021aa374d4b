/*
 * Models a graffiti image attachment that is filled either from a JSON object or from a Parcel,
 * and renders it as a rounded image. createView builds an empty rounded UploadDraweeView, and
 * bindView later sizes that same view and loads url into it, so bindView expects the view that
 * createView returned. getKey joins owner, id and access key behind a "doc" or "graffiti" prefix,
 * chosen by isDocument.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.generic.RoundingParams;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.UploadDraweeView;

public class GraffitiAttachment extends Attachment implements AttachmentRenderer {
    public String accessKey;
    public int height;
    public int graffitiId;
    public String url;
    public boolean isDocument;
    public int ownerId;
    public int width;

    public GraffitiAttachment() {
    }

    /**
     * Missing JSON keys fall back to 0 for the numbers and to an empty string for the strings, so
     * url and accessKey are not null here; isDocument is left false.
     */
    public GraffitiAttachment(String type, JSONObject o) {
        super(type, o);
        ownerId = o.optInt("owner_id");
        graffitiId = o.optInt("id");
        url = o.optString("url");
        width = o.optInt("width");
        height = o.optInt("height");
        accessKey = o.optString("access_key");
    }

    /**
     * Fields are read in the exact order writeToParcel writes them, so changing one side without
     * the other shifts every later value.
     */
    protected GraffitiAttachment(Parcel in) {
        super(in);
        ownerId = in.readInt();
        width = in.readInt();
        height = in.readInt();
        accessKey = in.readString();
        url = in.readString();
        graffitiId = in.readInt();
        isDocument = in.readByte() != 0;
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.graffiti);
    }

    @Override
    public String getType() {
        return "graffiti";
    }

    @Override
    public String getKey() {
        // Example: owner 5, id 7 and key "abc" give "doc5_7_abc" or "graffiti5_7_abc"; an empty
        // key leaves a trailing underscore, as in "graffiti5_7_".
        if (isDocument) {
            return "doc" + ownerId + "_" + graffitiId + "_" +
                    accessKey;
        } else {
            return "graffiti" + ownerId + "_" + graffitiId + "_" +
                    accessKey;
        }
    }

    @Override
    public View createView(ViewGroup parent, boolean compact, boolean selection) {
        // The view is built on the application context and carries only the corner rounding; its
        // size and image are set in bindView.
        UploadDraweeView photo = new UploadDraweeView(SVApp.instance);
        photo.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(SVApp.instance.getResources()
                .getDimension(R.dimen.round_corner_size)));
        return photo;
    }

    @Override
    public void bindView(AttachmentHolder holder, boolean compact, View view) {
        UploadDraweeView photo = (UploadDraweeView) view;
        // Example: a 200 px preview size with a 400x300 graffiti gives a height of 200*300/400 =
        // 150 px; the float math keeps the fraction until the final cast truncates it.
        int size = SVApp.instance.getResources()
                .getDimensionPixelSize(R.dimen.small_preview_size);
        // Keep the graffiti's aspect ratio at a fixed width
        photo.setLayoutParams(new LinearLayout.LayoutParams(size,
                (int) ((float) size * height / width)));
        photo.setImageURI(url);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ownerId);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(accessKey);
        dest.writeString(url);
        dest.writeInt(graffitiId);
        // The boolean is written as one byte, 1 or 0, which the parcel constructor turns back with
        // readByte() != 0.
        dest.writeByte((byte) (isDocument ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GraffitiAttachment> CREATOR = new Parcelable.Creator<GraffitiAttachment>() {
        @Override
        public GraffitiAttachment createFromParcel(Parcel in) {
            return new GraffitiAttachment(in);
        }

        @Override
        public GraffitiAttachment[] newArray(int size) {
            return new GraffitiAttachment[size];
        }
    };
}
