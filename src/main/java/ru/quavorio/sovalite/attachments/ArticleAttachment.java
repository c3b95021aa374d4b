/*
 * Represents an article attached to a message. It is built from its JSON object or restored from a
 * Parcel, and drawn as a card. The JSON constructor fills the fields, and writeToParcel and the
 * Parcel constructor copy them in one fixed order. createView inflates the card, and bind then
 * fills it with cover, title and owner name and makes a click open ArticleFragment for this
 * attachment. imSerialize gives the text reference used when sending it.
 */
package ru.quavorio.sovalite.attachments;

import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.fragments.vkweb.ArticleFragment;
import ru.quavorio.sovalite.utils.general.DrawableUtils;

public class ArticleAttachment extends Attachment implements RecyclableAttachment {
    public int id;
    public int ownerId;
    public String ownerName;
    public String ownerPhoto;
    public String state;
    public boolean canReport;
    public Photo photo;
    public String text;
    public long date;
    public int publishedDate;
    public String title;
    public String subtitle;
    public int views;
    public int shares;
    public boolean isFavorite;
    public String url;
    public String viewUrl;

    public String accessKey;

    /**
     * Missing keys fall back to org.json defaults: empty strings, zero numbers and false flags. No
     * string field is left null here except text, which this constructor never sets.
     */
    public ArticleAttachment(JSONObject root) {
        id = root.optInt("id");
        ownerId = root.optInt("owner_id");
        ownerName = root.optString("owner_name");
        ownerPhoto = root.optString("owner_photo");
        state = root.optString("state");
        canReport = root.optBoolean("can_report");
        title = root.optString("title");
        subtitle = root.optString("subtitle");
        views = root.optInt("views");
        shares = root.optInt("shares");
        isFavorite = root.optBoolean("is_favorite");
        url = root.optString("url");
        viewUrl = root.optString("view_url");
        accessKey = root.optString("access_key");
        publishedDate = root.optInt("published_date");
        // photo stays null when the key is absent, which makes bind fall back to the owner's
        // picture.
        if (root.has("photo")) photo = new Photo(root.optJSONObject("photo"));
        // The date is read as an int and widened to the long field.
        date = root.optInt("date");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected ArticleAttachment(Parcel in) {
        // The base constructor reads nothing, matching the base writeToParcel, which this class
        // does not call.
        super(in);
        id = in.readInt();
        ownerId = in.readInt();
        ownerName = in.readString();
        ownerPhoto = in.readString();
        state = in.readString();
        canReport = in.readByte() != 0;
        photo = in.readParcelable(Photo.class.getClassLoader());
        text = in.readString();
        date = in.readLong();
        publishedDate = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        views = in.readInt();
        shares = in.readInt();
        isFavorite = in.readByte() != 0;
        url = in.readString();
        viewUrl = in.readString();
        accessKey = in.readString();
    }

    public static final Creator<ArticleAttachment> CREATOR = new Creator<ArticleAttachment>() {
        @Override
        public ArticleAttachment createFromParcel(Parcel in) {
            return new ArticleAttachment(in);
        }

        @Override
        public ArticleAttachment[] newArray(int size) {
            return new ArticleAttachment[size];
        }
    };

    /**
     * Inflates the card without attaching it to parent and rounds the cover with the message
     * radius. It also lays an overlay drawable with the same radius over the cover; the content is
     * filled in later by bind.
     */
    public View createView(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_attachment, parent, false);
        SimpleDraweeView ivArticleCover = v.findViewById(R.id.iv_article_cover);
        ivArticleCover.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(parent.getResources().getDimensionPixelSize(R.dimen.message_radius)));
        ImageView ivArticleOverlay = v.findViewById(R.id.iv_article_overlay);
        ivArticleOverlay.setImageDrawable(DrawableUtils.getRoundedDrawable(0x7F000000, parent.getResources().getDimensionPixelSize(R.dimen.message_radius)));
        return v;
    }

    @Override
    public String imSerialize() {
        // Produces "article<ownerId>_<id>", plus "_<accessKey>" when the key is non-empty. For
        // example, ownerId -1, id 5, key "k" gives "article-1_5_k".
        return "article" + ownerId + "_" + id + (accessKey != null && !accessKey.isEmpty() ? "_" + accessKey : "");
    }

    @Override
    public View createView(ViewGroup parent, boolean full, boolean isOut) {
        // The full and outgoing flags have no effect on the article card.
        return createView(parent);
    }

    @Override
    public void bind(View root, boolean isImportant) {
        SimpleDraweeView ivArticleCover = root.findViewById(R.id.iv_article_cover);
        // Uses the widest photo variant when a photo exists, otherwise the owner's picture URL.
        ivArticleCover.setImageURI(photo != null? photo.getMaxVariantByWidth().url : ownerPhoto);
        TextView tvArticleTitle = root.findViewById(R.id.tv_article_title);
        tvArticleTitle.setText(title);
        TextView tvArticleSubtitle = root.findViewById(R.id.tv_article_subtitle);
        // The second line shows the owner name rather than the subtitle field.
        tvArticleSubtitle.setText(ownerName);

        root.setOnClickListener(v -> {
            // The view's context must be a ContainerActivity, or this cast throws when the card is
            // clicked.
            ContainerActivity activity = (ContainerActivity) root.getContext();
            activity.navigate(ArticleFragment.create(this));
        });
    }

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getString(R.string.article);
    }

    @Override
    public CharSequence getPanelSubtitle() {
        // Articles show no subtitle in the attachment panel.
        return null;
    }

    /**
     * The field order here defines the parcel layout read by the Parcel constructor; each boolean
     * goes out as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(ownerId);
        dest.writeString(ownerName);
        dest.writeString(ownerPhoto);
        dest.writeString(state);
        dest.writeByte((byte) (canReport ? 1 : 0));
        dest.writeParcelable(photo, flags);
        dest.writeString(text);
        dest.writeLong(date);
        dest.writeInt(publishedDate);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(views);
        dest.writeInt(shares);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeString(url);
        dest.writeString(viewUrl);
        dest.writeString(accessKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
