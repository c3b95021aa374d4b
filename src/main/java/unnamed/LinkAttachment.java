/*
 * Models a shared link attachment built from JSON or from a Parcel, and renders it in one of two
 * inflated layouts: a detailed one when createView is asked for selection, and a compact one
 * otherwise. bindView then fills the title, caption and preview views that both layouts share. It
 * uses the photo's widest size when there is one, or a gradient derived from the URL when there is
 * not. It also makes the whole view open url in a new activity.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;

public class LinkAttachment extends Attachment implements AttachmentRenderer {
    public String url;
    public String title;
    public String caption;
    public String previewUrl;
    public String description;
    public boolean isFavorite;
    public int ownerId;
    public int postId;
    public String customId;
    public Photo photo;

    /**
     * Set by createView from its selection flag and read by bindView to pick the placeholder's
     * bottom corner radius; it lives only on this instance and is not parceled.
     */
    private boolean compact;

    public LinkAttachment() {
    }

    public LinkAttachment(int ownerId, int postId) {
        this.ownerId = ownerId;
        this.postId = postId;
    }

    /**
     * Strings default to empty when their keys are missing, which the isEmpty() checks in
     * createDetailedView and bindView depend on; photo is set only when "photo" holds an object,
     * and otherwise stays null so that bindView draws a placeholder.
     */
    public LinkAttachment(String type, JSONObject o) {
        super(type, o);
        url = o.optString("url");
        title = o.optString("title");
        caption = o.optString("caption");
        previewUrl = o.optString("preview_url");
        isFavorite = o.optBoolean("is_favorite");
        description = o.optString("description");
        if (o.has("photo") && o.optJSONObject("photo") != null)
            photo = new Photo(o.optJSONObject("photo"));
    }

    /**
     * Reads fields after the base class's part, in the order writeToParcel writes them; ownerId,
     * postId and customId are not written, so a restored instance has their default values.
     */
    protected LinkAttachment(Parcel in) {
        super(in);
        url = in.readString();
        title = in.readString();
        caption = in.readString();
        previewUrl = in.readString();
        description = in.readString();
        photo = in.readParcelable(Photo.class.getClassLoader());
        isFavorite = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(caption);
        dest.writeString(previewUrl);
        dest.writeString(description);
        dest.writeParcelable(photo, flags);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
    }

    public View createDetailedView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(SVApp.instance);
        View v = inflater.inflate(R.layout.attachment_link_detailed, parent, false);
        // The card background uses the theme's divider color, and all four preview corners take
        // the full radius here.
        v.setBackground(DrawableUtils.roundedBackground(R.attr.colorDivider, R.dimen.round_corner_size));
        SimpleDraweeView preview = v.findViewById(R.id.preview);
        int corner = SVApp.instance.getResources()
                .getDimensionPixelSize(R.dimen.round_corner_size);
        preview.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadii(corner, corner, corner, corner));
        TextView titleView = v.findViewById(R.id.title);
        if (!title.isEmpty()) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.link);
        }
        ((TextView) v.findViewById(R.id.caption)).setText(caption);
        v.findViewById(R.id.caption).setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
        return v;
    }

    public View createCompactView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(SVApp.instance);
        View v = inflater.inflate(R.layout.attachment_link_compact, parent, false);
        v.setBackground(DrawableUtils.roundedBackground(R.attr.colorDivider, R.dimen.round_corner_size));
        SimpleDraweeView preview = v.findViewById(R.id.preview);
        GenericDraweeHierarchy hierarchy = preview.getHierarchy();
        int corner = SVApp.instance.getResources()
                .getDimensionPixelSize(R.dimen.round_corner_size);
        int cornerSmall = SVApp.instance.getResources()
                .getDimensionPixelSize(R.dimen.round_corner_size_small);
        // fromCornersRadii takes top-left, top-right, bottom-right and bottom-left, so the top
        // corners are full size and the bottom ones small, matching the compact card shape.
        hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(corner, corner, cornerSmall, cornerSmall));
        return v;
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.link);
    }

    @Override
    public String getType() {
        return "link";
    }

    @Override
    public String getKey() {
        // A customId, when set, replaces the derived key entirely; otherwise owner 3 and post 9
        // give "share3_9".
        if (customId != null) return customId;
        return "share" + ownerId + "_" + postId;
    }

    @Override
    public View createView(ViewGroup parent, boolean compact, boolean selection) {
        View ret;
        if (selection) ret = createDetailedView(parent);
        else ret = createCompactView(parent);
        // Stores the selection flag, so a later bindView gives the placeholder full bottom corners
        // for the detailed layout and small ones for the compact layout.
        this.compact = selection;
        return ret;
    }

    @Override
    public void bindView(AttachmentHolder holder, boolean compact, View view) {
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.caption)).setText(caption);
        view.findViewById(R.id.caption)
                .setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
        SimpleDraweeView preview = view.findViewById(R.id.preview);
        if (photo != null) {
            preview.setImageURI(photo.getWidest().url);
        } else {
            // No preview photo: show a placeholder derived from the URL
            int corner = SVApp.instance.getResources()
                    .getDimensionPixelSize(R.dimen.round_corner_size);
            int cornerSmall = SVApp.instance.getResources()
                    .getDimensionPixelSize(this.compact?R.dimen.round_corner_size:R.dimen.round_corner_size_small);
            // The gradient index is the URL's hashCode, so it depends only on the link text.
            GradientDrawable drawable = DrawableUtils.gradientForIndex(url.hashCode());
            // GradientDrawable takes eight values, an x/y pair per corner going clockwise from
            // top-left, so the top two corners get the full radius and the bottom two get the
            // radius chosen above.
            drawable.setCornerRadii(new float[] {corner, corner, corner, corner, cornerSmall, cornerSmall, cornerSmall, cornerSmall});
            // Clearing the controller drops any image request left from an earlier binding, so a
            // late-finishing load cannot replace the placeholder.
            preview.setController(null);
            preview.setImageDrawable(drawable);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK is needed because openLink starts the activity from the
        // application context rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.setOnClickListener(v -> openLink(intent, v));
    }

    /**
     * Starts the intent from the application instance, which is why bindView adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static void openLink(Intent intent, View v) {
        SVApp.instance.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LinkAttachment> CREATOR = new Parcelable.Creator<LinkAttachment>() {
        @Override
        public LinkAttachment createFromParcel(Parcel in) {
            return new LinkAttachment(in);
        }

        @Override
        public LinkAttachment[] newArray(int size) {
            return new LinkAttachment[size];
        }
    };
}
