/*
 * A gift attachment shown as a fixed-size square image with rounded corners. Four fields come from
 * JSON and are parcelled, and the 256-pixel thumbnail is the one displayed. createView builds the
 * image view in code, and bindView, which requires that view, sets its image.
 */
package unnamed;

import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class Gift extends Attachment implements AttachmentRenderer {
    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel parcel) {
            return new Gift(parcel);
        }

        @Override
        public Gift[] newArray(int i) {
            return new Gift[i];
        }
    };
    public int id;
    /**
     * All three thumbnail URLs are parcelled, but bindView loads only thumb256.
     */
    public String thumb48, thumb96, thumb256;

    public Gift(String type, JSONObject json) {
        super(type, json);
        id = json.optInt("id");
        thumb48 = json.optString("thumb_48");
        thumb96 = json.optString("thumb_96");
        thumb256 = json.optString("thumb_256");
    }

    protected Gift(Parcel parcel) {
        // super(parcel) consumes nothing, matching super.writeToParcel, which writes nothing, so
        // id is the first value read.
        super(parcel);
        id = parcel.readInt();
        thumb48 = parcel.readString();
        thumb96 = parcel.readString();
        thumb256 = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(id);
        parcel.writeString(thumb48);
        parcel.writeString(thumb96);
        parcel.writeString(thumb256);
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.getStringRes(R.string.gift);
    }

    @Override
    public String getKey() {
        return "gift" + id;
    }

    @Override
    public View createView(ViewGroup parent, boolean isOutgoing, boolean isPost) {
        // Builds the view without a layout: a square of gift_size pixels on each side, rounded
        // with the same radius as photo attachments.
        SimpleDraweeView view = new SimpleDraweeView(parent.getContext());
        int widthAndHeight = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.gift_size);
        view.setLayoutParams(new ViewGroup.LayoutParams(widthAndHeight, widthAndHeight));
        view.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(SVApp.instance.getResources().getDimensionPixelSize(R.dimen.attachment_photo_radius)));
        return view;
    }

    /**
     * Casts the view to SimpleDraweeView, so it only accepts a view made by createView.
     */
    @Override
    public void bindView(AttachmentHolder holder, boolean isMultipleItems, View view) {
        ((SimpleDraweeView) view).setImageURI(thumb256);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
