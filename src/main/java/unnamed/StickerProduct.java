/*
 * Describes one sticker pack, read from the store's JSON reply or from a Parcel and written back
 * to a Parcel. The JSON constructor reads two levels: id, state flags, purchase date, title and
 * stickers come from the nested "product" object, while text, prices and images come from the
 * outer object. writeToParcel and the Parcel constructor share one field order that both sides
 * must keep.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerProduct implements Parcelable {
    public int id;

    public String title;

    public String description;

    public String author;

    public boolean purchased;
    public boolean active;
    public boolean promoted;
    public long purchaseDate;

    public ArrayList<Sticker> stickers;

    public boolean canPurchase;
    public boolean canGift;
    public String paymentType;
    public int price;
    public String priceStr;
    public boolean free;
    public String merchantProductId;
    public String background;
    public String photo140;
    public String photo70;

    /**
     * Leaves every field at its default, with stickers null, for subclasses such as
     * LocalStickerProduct that assign the fields themselves.
     */
    public StickerProduct() {
    }

    public StickerProduct(JSONObject r) throws JSONException {
        // getJSONObject here and getJSONArray for "stickers" throw JSONException when those keys
        // are missing; every other key falls back to 0, false or an empty string.
        JSONObject product = r.getJSONObject("product");
        id = product.optInt("id");
        // Each flag is true only for the value 1.
        purchased = product.optInt("purchased") == 1;
        active = product.optInt("active") == 1;
        promoted = product.optInt("promoted") == 1;
        purchaseDate = product.optLong("purchase_date");
        title = product.optString("title");
        stickers = new ItemList<>(product.getJSONArray("stickers"), Sticker.class);

        description = r.optString("description");
        author = r.optString("author");
        canPurchase = r.optInt("can_purchase") == 1;
        canGift = r.optInt("can_gift") == 1;
        free = r.optInt("free") == 1;
        paymentType = r.optString("payment_type");
        price = r.optInt("price");
        priceStr = r.optString("price_str");
        merchantProductId = r.optString("merchant_product_id");
        background = r.optString("background");
        photo70 = r.optString("photo_70");
        photo140 = r.optString("photo_140");
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, purchaseDate, title, description,
     * author, then the flags canPurchase, free, canGift, purchased, active, promoted, then
     * paymentType, priceStr, merchantProductId, photo70, photo140, price, background and stickers.
     * A new field must go in at the same position on both sides.
     */
    protected StickerProduct(Parcel in) {
        id = in.readInt();
        purchaseDate = in.readLong();
        title = in.readString();
        description = in.readString();
        author = in.readString();
        canPurchase = in.readByte() != 0;
        free = in.readByte() != 0;
        canGift = in.readByte() != 0;
        purchased = in.readByte() != 0;
        active = in.readByte() != 0;
        promoted = in.readByte() != 0;
        paymentType = in.readString();
        priceStr = in.readString();
        merchantProductId = in.readString();
        photo70 = in.readString();
        photo140 = in.readString();
        price = in.readInt();
        background = in.readString();
        // readArrayList returns a plain ArrayList, so after a trip through a Parcel stickers no
        // longer holds an ItemList.
        stickers = in.readArrayList(StickerProduct.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(purchaseDate);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeByte((byte) (canPurchase ? 1 : 0));
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeByte((byte) (canGift ? 1 : 0));
        dest.writeByte((byte) (purchased ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (promoted ? 1 : 0));
        dest.writeString(paymentType);
        dest.writeString(priceStr);
        dest.writeString(merchantProductId);
        dest.writeString(photo70);
        dest.writeString(photo140);
        dest.writeInt(price);
        dest.writeString(background);
        dest.writeList(stickers);
    }

    public static final Creator<StickerProduct> CREATOR = new Creator<StickerProduct>() {
        @Override
        public StickerProduct createFromParcel(Parcel in) {
            return new StickerProduct(in);
        }

        @Override
        public StickerProduct[] newArray(int size) {
            return new StickerProduct[size];
        }
    };
}
