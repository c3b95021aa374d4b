/*
 * Models a web link attached to a post or message and renders it as a card. Data comes in from a
 * JSON object or a Parcel, and serializeToJson and writeToParcel write the same fields back out.
 * Rendering takes two steps. createView(parent, noGap, isMsg) inflates either the message layout
 * or the full layout and records which one in mIsMsg. bind then fills in the title, caption and
 * preview image, and sets a click that opens the URL. Because bind reads mIsMsg, it should follow
 * createView on the same instance.
 */
package ru.quavorio.sovalite.attachments;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.utils.general.DrawableUtils;

public class LinkAttachment extends Attachment implements RecyclableAttachment {
    public String url;
    public String title;
    public String caption;
    public String previewUrl;
    public String description;
    public Photo previewPhoto;
    public boolean isFavorite;

    public LinkAttachment() {}

    /**
     * optString turns missing keys into empty strings and optBoolean turns a missing is_favorite
     * into false, so createMidView and bind can call isEmpty on title and caption without null
     * checks.
     */
    public LinkAttachment(JSONObject object) {
        url = object.optString("url");
        title = object.optString("title");
        caption = object.optString("caption");
        previewUrl = object.optString("preview_url");
        isFavorite = object.optBoolean("is_favorite");
        description = object.optString("description");
        // The preview photo is built only when photo holds a JSON object; otherwise previewPhoto
        // stays null and bind falls back to a gradient.
        if (object.has("photo") && object.optJSONObject("photo") != null)
            previewPhoto = new Photo(object.optJSONObject("photo"));
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("url", url);
        object.put("title", title);
        object.put("caption", caption);
        object.put("preview_url", previewUrl);
        object.put("is_favorite", isFavorite);
        object.put("description", description);
        // putOpt leaves the photo key out when previewPhoto is null.
        object.putOpt("photo", previewPhoto);
        return object;
    }

    @Override
    public String getJsonType() {
        return "link";
    }

    @Override
    public String imSerialize() {
        return "";
    }

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getString(R.string.link);
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return null;
    }

    /**
     * Reads the fields after the superclass state, in exactly the order writeToParcel writes them;
     * changing one order without the other shifts every later field.
     */
    protected LinkAttachment(Parcel in) {
        super(in);
        url = in.readString();
        title = in.readString();
        caption = in.readString();
        previewUrl = in.readString();
        description = in.readString();
        previewPhoto = in.readParcelable(Photo.class.getClassLoader());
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
        dest.writeParcelable(previewPhoto, flags);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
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

    /**
     * Records whether the last createView call built the message layout; bind uses it to pick the
     * bottom corner radius of the gradient fallback.
     */
    private boolean mIsMsg;

    /**
     * Builds the message-style card. The preview gets message_radius on all four corners, the
     * title falls back to the generic link label when empty, and the subtitle row is hidden when
     * there is no caption.
     */
    public View createMidView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(SVApp.instance);
        View view = inflater.inflate(R.layout.link_attachment_mid, parent, false);
        view.setBackground(DrawableUtils.createRippleRoundedBg(R.attr.padderColor, R.dimen.message_radius));
        SimpleDraweeView preview = view.findViewById(R.id.attach_link_preview);
        int r = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_radius);
        preview.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadii(r, r, r, r));
        TextView titleView = view.findViewById(R.id.tv_link_title);
        if (!title.isEmpty()) titleView.setText(title);
        else titleView.setText(R.string.link);
        ((TextView)view.findViewById(R.id.tv_link_subtitle)).setText(caption);
        view.findViewById(R.id.tv_link_subtitle).setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Builds the full card. fromCornersRadii takes top-left, top-right, bottom-right, bottom-left,
     * so the preview has message_radius on top and message_radius_smaller on the bottom.
     */
    public View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(SVApp.instance);
        View view = inflater.inflate(R.layout.link_attachment, parent, false);
        view.setBackground(DrawableUtils.createRippleRoundedBg(R.attr.padderColor, R.dimen.message_radius));
        SimpleDraweeView preview = view.findViewById(R.id.attach_link_preview);
        int tl = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_radius);
        int br = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_radius_smaller);
        preview.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadii(tl, tl, br, br));
        return view;
    }

    @Override
    public View createView(ViewGroup parent, boolean noGap, boolean isMsg) {
        View v = isMsg ? createMidView(parent) : createView(parent);
        mIsMsg = isMsg;
        return v;
    }

    @Override
    public void bind(View view, boolean isMsg) {
        ((TextView)view.findViewById(R.id.tv_link_title)).setText(title);
        ((TextView)view.findViewById(R.id.tv_link_subtitle)).setText(caption);
        view.findViewById(R.id.tv_link_subtitle).setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
        SimpleDraweeView preview = view.findViewById(R.id.attach_link_preview);
        if (previewPhoto != null) preview.setImageURI(previewPhoto.getMaxVariantByWidth().url);
        else {
            // No preview photo: show a rounded gradient derived from the URL instead
            int tl = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_radius);
            // The bottom radius matches the layout built earlier: smaller for the full card,
            // message_radius for the message card. In the eight-value array each corner takes two
            // entries, so the first four make the top corners tl and the last four make the bottom
            // corners br.
            int br = SVApp.instance.getResources().getDimensionPixelSize(!mIsMsg ? R.dimen.message_radius_smaller : R.dimen.message_radius);
            // Seeding the gradient with the URL hash gives the same link the same colors on every
            // bind.
            GradientDrawable gradDrawable = DrawableUtils.getProfileGradient(url.hashCode());
            gradDrawable.setCornerRadii(new float[]{tl, tl, tl, tl, br, br, br, br});
            // Clearing the controller drops any image request left from an earlier bind of a
            // recycled view, so it cannot replace the gradient.
            preview.setController(null);
            preview.setImageDrawable(gradDrawable);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The activity is started from the application object rather than an Activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.setOnClickListener((v) -> SVApp.instance.startActivity(intent));
    }
}
