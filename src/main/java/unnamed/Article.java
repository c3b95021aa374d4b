/*
 * Turns an article attachment from a JSON object into a set of public fields, draws it as a card,
 * and carries it through Android parcels. The JSON constructor and the parcel constructor fill the
 * same fields. writeToParcel and Article(Parcel) must list those fields in the same order.
 * createView only inflates and styles the card. bindView then fills in the image, title and author
 * and sets a click that opens the article screen.
 */
package unnamed;

import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;

public class Article extends Attachment implements AttachmentRenderer {
    /**
     * Parcel factory that rebuilds an Article through the protected parcel constructor, so the
     * read order there must mirror writeToParcel.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel parcel) {
            return new Article(parcel);
        }

        @Override
        public Article[] newArray(int i) {
            return new Article[i];
        }
    };
    public int id, ownerId, publishedDate;
    public String ownerName, ownerPhoto, state, title, subtitle, url, viewUrl, accessKey;
    public long date;
    public boolean canReport, favorite;
    public Photo photo;
    /**
     * Never read from JSON; only a parcel can give it a value, so an Article built from JSON holds
     * null here.
     */
    public String extraText;
    public int views, shares;

    /**
     * Every field uses an opt* getter, so a missing key gives 0, false or "" rather than throwing.
     * date is read with optInt and widened to long.
     */
    public Article(String type, JSONObject object) {
        super(type, object);

        id = object.optInt("id");
        ownerId = object.optInt("owner_id");
        ownerName = object.optString("owner_name");
        ownerPhoto = object.optString("owner_photo");
        state = object.optString("state");
        canReport = object.optBoolean("can_report");
        title = object.optString("title");
        subtitle = object.optString("subtitle");
        views = object.optInt("views");
        shares = object.optInt("shares");
        favorite = object.optBoolean("is_favorite");
        url = object.optString("url");
        viewUrl = object.optString("view_url");
        accessKey = object.optString("access_key");
        publishedDate = object.optInt("published_date");
        // Without a "photo" key the field stays null, and bindView then falls back to ownerPhoto.
        if (object.has("photo"))
            photo = new Photo(object.optJSONObject("photo"));
        date = object.optInt("date");
    }

    /**
     * Inflates with attachToRoot false, so the caller adds the view itself. The image corners and
     * the semi-transparent black icon backdrop share the attachment_photo_radius dimension, so
     * they round alike.
     */
    public View inflateView(ViewGroup parent) {
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.attached_article, parent, false);
        ((SimpleDraweeView) result.findViewById(R.id.image_view)).getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(parent.getResources().getDimensionPixelSize(R.dimen.attachment_photo_radius)));
        ((ImageView) result.findViewById(R.id.icon_view)).setImageDrawable(DrawableUtils.roundedRect(0x7F000000, parent.getResources().getDimensionPixelSize(R.dimen.attachment_photo_radius)));
        return result;
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.article);
    }

    @Override
    public String getKey() {
        // Example: ownerId 5, id 7, accessKey "abc" gives "article5_7_abc". A null or empty key
        // (JSON parsing gives "" when access_key is absent) adds no suffix.
        return "article" + ownerId + "_" + id + (accessKey != null && !accessKey.isEmpty() ? ("_" + accessKey) : "");
    }

    @Override
    public View createView(ViewGroup lastLayout, boolean isOutgoing, boolean isPost) {
        // isOutgoing and isPost are ignored, so articles look the same in every context.
        return inflateView(lastLayout);
    }

    @Override
    public void bindView(AttachmentHolder tracker, boolean isMultipleItems, View view) {
        SimpleDraweeView imageView = view.findViewById(R.id.image_view);
        // Uses the widest size of the article photo when there is one, otherwise the owner's photo
        // URL.
        imageView.setImageURI(photo != null ? photo.getWidest().url : ownerPhoto);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.author)).setText(ownerName);
        // The listener is set on each bind, so a recycled view always opens the article it was
        // last bound to.
        view.setOnClickListener(v -> onArticleClick(view, v));
    }

    /**
     * Requires the view's context to be a MainActivity2; any other context makes the cast throw
     * ClassCastException.
     */
    private void onArticleClick(View view, View ignored) {
        ((MainActivity2) view.getContext()).showFragment(ArticleFragment.newInstance(this));
    }

    /**
     * Booleans go out as one byte, 1 or 0, and the photo as a nested Parcelable. Reordering any
     * write without changing the constructor below shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(ownerId);
        parcel.writeString(ownerName);
        parcel.writeString(ownerPhoto);
        parcel.writeString(state);
        parcel.writeByte((byte) (canReport ? 1 : 0));
        parcel.writeParcelable(photo, i);
        parcel.writeString(extraText);
        parcel.writeLong(date);
        parcel.writeInt(publishedDate);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeInt(views);
        parcel.writeInt(shares);
        parcel.writeByte((byte) (favorite ? 1 : 0));
        parcel.writeString(url);
        parcel.writeString(viewUrl);
        parcel.writeString(accessKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * super(parcel) reads nothing, so the first read takes the first value writeToParcel wrote,
     * which is id.
     */
    protected Article(Parcel parcel) {
        super(parcel);
        id = parcel.readInt();
        ownerId = parcel.readInt();
        ownerName = parcel.readString();
        ownerPhoto = parcel.readString();
        state = parcel.readString();
        canReport = parcel.readByte() != 0;
        photo = parcel.readParcelable(Photo.class.getClassLoader());
        extraText = parcel.readString();
        date = parcel.readLong();
        publishedDate = parcel.readInt();
        title = parcel.readString();
        subtitle = parcel.readString();
        views = parcel.readInt();
        shares = parcel.readInt();
        favorite = parcel.readByte() != 0;
        url = parcel.readString();
        viewUrl = parcel.readString();
        accessKey = parcel.readString();
    }
}
