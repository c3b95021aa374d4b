/*
 * A photo model that holds a list of size variants. It is built from API JSON, a local URI, a GIF
 * document, a plain URL with dimensions, or a Parcel, and it can be written back to JSON or a
 * Parcel. As a grid layout item, the layout first calls setBounds with the computed cell size.
 * That call picks a size-type letter from the larger side. getUrl then resolves that letter to a
 * variant, or falls back to the variant nearest the maximum photo width, and createView loads that
 * URL into a Drawee view. Animated photos resolve type lookups through their origin preview.
 */
package ru.quavorio.sovalite.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.DraweeImageView;
import ru.quavorio.sovalite.view.FlowLayout;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

import unnamed.AttachmentGridLayout;
import unnamed.AttachmentHolder;
import unnamed.AttachmentsLayout;
import unnamed.DrawableUtils;
import unnamed.GifDocument;
import unnamed.UiHelper;
import com.facebook.drawee.backends.pipeline.Fresco;

public class Photo implements Parcelable, AttachmentGridLayout.LayoutItem {
    public List<PhotoSize> sizes = new ArrayList<>();
    public String text;
    public int photoId;
    public int postId;
    public int albumId;
    public int ownerId;
    public int userId;
    public long date;
    public String accessKey;
    public boolean animated = false;
    public Photo origin;
    public int selectedIndex = -1;
    public boolean selected;
    public boolean userLiked;
    public int likeCount;
    public int repostCount;
    public int commentCount;
    public boolean hasLikes;
    public boolean commentable;
    public boolean repostable;
    /**
     * Zero means no bounds yet, so getLayoutWidth and getLayoutHeight fill in dp defaults on first
     * call; setBounds overwrites both.
     */
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Stays 'm' until setBounds picks a letter from the real cell size; getUrl looks this letter
     * up.
     */
    private char sizeType = 'm';
    private boolean sized;
    /**
     * Set to -1 by the JSON constructor when no usable 'x' or 'o' variant exists; the URI and
     * custom-URL constructors leave it at 0.
     */
    private float aspectRatio;
    private boolean horizontalFit;
    private boolean verticalFit;

    public Photo() {
    }

    public Photo(Uri uri) {
        photoId = -1;
        // The single variant has no type letter and a square 500dp size, so findByType misses it
        // and getUrl falls back to nearest-width matching.
        sizes.add(new PhotoSize(uri.toString()));
    }

    public Photo(Parcel parcel) {
        postId = parcel.readInt();
        photoId = parcel.readInt();
        albumId = parcel.readInt();
        ownerId = parcel.readInt();
        userId = parcel.readInt();
        text = parcel.readString();
        date = parcel.readLong();
        accessKey = parcel.readString();
        // readParcelableArray yields a Parcelable[] rather than PhotoSize[], so each element is
        // cast as it is added; the read order must match writeToParcel field for field.
        Parcelable[] parcelableSizes = parcel.readParcelableArray(getClass().getClassLoader());
        for (Parcelable parcelableSize : parcelableSizes) {
            sizes.add((PhotoSize) parcelableSize);
        }
        animated = parcel.readInt() == 1;
        // A null origin written by writeParcelable comes back as null here.
        origin = parcel.readParcelable(getClass().getClassLoader());
    }

    /*
     * GIF photo
     */
    public Photo(GifDocument document) {
        photoId = document.id;
        date = document.date;
        // The GIF gets one 'o' variant carrying the preview's widest dimensions, while origin
        // keeps the preview so findByType answers from the preview's typed sizes.
        PhotoSize size = document.preview.getWidest();
        sizes.add(new PhotoSize(document.url, size.width, size.height));
        origin = document.preview;
        aspectRatio = document.preview.aspectRatio;
        animated = true;
    }

    /*
     * Custom photo
     */
    public Photo(String url, int width, int height) {
        photoId = -1;
        sizes.add(new PhotoSize(url, width, height));
    }

    public Photo(JSONObject object) {
        photoId = object.optInt("id");
        postId = object.optInt("post_id");
        accessKey = object.optString("access_key");
        date = object.optLong("date");
        albumId = object.optInt("album_id");
        ownerId = object.optInt("owner_id");
        userId = object.optInt("user_id");
        text = object.optString("text");
        // "sizes" is preferred; "images" is read only when "sizes" is absent.
        JSONArray jsonSizes = object.optJSONArray(!object.has("sizes") ? "images" : "sizes");
        for (int i = 0; i < jsonSizes.length(); i++) {
            sizes.add(new PhotoSize(jsonSizes.optJSONObject(i)));
        }
        // Aspect ratio comes from the 'x' variant, else 'o'; a 604x453 variant gives 604/453 ≈
        // 1.333, and a missing variant or a zero side gives -1.
        PhotoSize size = findByType('x');
        if (size == null) size = findByType('o');
        if (size != null && size.width > 0 && size.height > 0)
            aspectRatio = (float) size.width / (float) size.height;
        else aspectRatio = -1f;
        // The comment and repost counters and the can_* flags are read only inside the likes
        // block, and hasLikes records that this block was present.
        if (object.has("likes")) {
            userLiked = object.optJSONObject("likes").optInt("user_likes") == 1;
            likeCount = object.optJSONObject("likes").optInt("count");
            if (object.has("comments")) commentCount = object.optJSONObject("comments").optInt("count");
            if (object.has("reposts")) repostCount = object.optJSONObject("reposts").optInt("count");
            commentable = object.optInt("can_comment") == 1;
            repostable = object.optInt("can_repost") == 1;
            hasLikes = true;
        }
    }

    /**
     * Appends variants to the existing list without clearing it, sets photoId to 0, and returns
     * this for chaining.
     */
    public Photo addSizes(JSONArray jsonSizes) {
        photoId = 0;
        for (int i = 0; i < jsonSizes.length(); i++) {
            sizes.add(new PhotoSize(jsonSizes.optJSONObject(i)));
        }
        return this;
    }

    /**
     * Only ids, date, text and sizes are written under the "sizes" key, which the JSON constructor
     * reads first; accessKey, like data, animated and origin are not included.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", photoId);
        object.put("post_id", postId);
        object.put("date", date);
        object.put("album_id", albumId);
        object.put("owner_id", ownerId);
        object.put("user_id", userId);
        object.put("text", text);
        JSONArray sizes = new JSONArray();
        for (PhotoSize size : this.sizes) {
            sizes.put(new JSONObject()
                    .put("type", size.type)
                    .put("width", size.width)
                    .put("height", size.height)
                    .put("url", size.url)
            );
        }
        object.put("sizes", sizes);
        return object;
    }

    public boolean isSized() {
        return sized;
    }

    @Override
    public boolean isExpandable() {
        // Reports the horizontalFit flag last passed to setBounds.
        return horizontalFit;
    }

    @Override
    public boolean isSelectable() {
        // Reports the verticalFit flag last passed to setBounds.
        return verticalFit;
    }

    /**
     * Picks the variant with the smallest absolute width difference, keeping the earlier one on
     * ties; for a target of 600 with widths 510 and 604 it returns 604 (difference 4 against 90).
     * An empty list gives null.
     */
    public PhotoSize findByWidth(int width) {
        int diffWidth = Integer.MAX_VALUE;
        PhotoSize photo = null;
        for (PhotoSize size : sizes) {
            if (Math.abs(width - size.width) < diffWidth) {
                diffWidth = Math.abs(width - size.width);
                photo = size;
            }
        }
        return photo;
    }

    /**
     * Strict comparison keeps the first of equally wide variants; an empty list gives null.
     */
    public PhotoSize getWidest() {
        int width = -1;
        PhotoSize photo = null;
        for (PhotoSize size : sizes) {
            if (size.width > width) {
                width = size.width;
                photo = size;
            }
        }
        return photo;
    }

    /**
     * Same rule as getWidest, applied to height.
     */
    public PhotoSize getTallest() {
        int height = -1;
        PhotoSize photo = null;
        for (PhotoSize size : sizes) {
            if (size.height > height) {
                height = size.height;
                photo = size;
            }
        }
        return photo;
    }

    public PhotoSize findByType(char type) {
        // An animated photo searches its origin instead of its own sizes, since its own single
        // variant is only the GIF URL.
        if (animated) return origin.findByType(type);
        for (PhotoSize size : sizes) {
            if (size.type == type) {
                return size;
            }
        }
        return null;
    }

    public String getFileExtension() {
        return animated ? "gif" : "jpg";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(postId);
        parcel.writeInt(photoId);
        parcel.writeInt(albumId);
        parcel.writeInt(ownerId);
        parcel.writeInt(userId);
        parcel.writeString(text);
        parcel.writeLong(date);
        parcel.writeString(accessKey);
        // The list is copied into a typed array because writeParcelableArray takes an array.
        Parcelable[] parcelableSizes = new PhotoSize[sizes.size()];
        for (int k = 0; k < sizes.size(); k++) {
            parcelableSizes[k] = sizes.get(k);
        }
        parcel.writeParcelableArray(parcelableSizes, 0);
        parcel.writeInt(animated ? 1 : 0);
        parcel.writeParcelable(origin, 0);
    }

    @Override
    public int getLayoutHeight() {
        // 100dp default until setBounds supplies the real height.
        if (cachedHeight == 0) cachedHeight = SVApp.dpToPx(100);
        return cachedHeight;
    }

    @Override
    public float getAspectRatio() {
        return aspectRatio;
    }

    public String getUrl() {
        PhotoSize size = findByType(sizeType);
        // For example, setBounds(300, 200) selects 'q'; if no 'q' variant exists, the variant
        // closest to AttachmentsLayout.getMaxPhotoWidth() is used.
        return size == null ? findByWidth(AttachmentsLayout.getMaxPhotoWidth()).url : size.url;
    }

    @Override
    public int getLayoutWidth() {
        // 135dp default until setBounds supplies the real width.
        if (cachedWidth == 0)
            cachedWidth = SVApp.dpToPx(135);
        return cachedWidth;
    }

    @Override
    public int getSizeFor(char type) {
        // Falls back first to the 'r' variant and then to the widest variant's width.
        PhotoSize size = findByType(type);
        if (size == null) size = findByType('r');
        return size == null ? getWidest().width : size.width;
    }

    /**
     * Classifies by the larger side: 0 gives '0', up to 75 's', 130 'm', 200 'p', 320 'q', 510
     * 'r', 604 'x', 807 'y', 1080 'z', and anything larger 'w'. For example, 300x200 gives 'q',
     * 700 gives 'y' and 1200 gives 'w'.
     */
    private char chooseSizeType(int width, int height) {
        int dimension = Math.max(width, height);
        char type;
        if (dimension == 0) {
            type = '0';
        } else if (dimension <= 75) {
            type = 's';
        } else if (dimension <= 130) {
            type = 'm';
        } else if (dimension <= 200) {
            type = 'p';
        } else if (dimension <= 320) {
            type = 'q';
        } else if (dimension <= 510) {
            type = 'r';
        } else if (dimension <= 604) {
            type = 'x';
        } else {
            if (dimension > 807)
                return dimension <= 1080 ? 'z' : 'w';
            type = 'y';
        }
        return type;
    }

    @Override
    public void setBounds(float width, float height, boolean horizontalFit, boolean verticalFit) {
        // Bounds arrive as floats from the grid and are rounded to whole pixels before the size
        // letter is chosen.
        cachedWidth = Math.round(width);
        cachedHeight = Math.round(height);
        this.horizontalFit = horizontalFit;
        this.verticalFit = verticalFit;
        // Recomputed on every call, so a later layout pass with new bounds also changes which URL
        // getUrl returns.
        sizeType = chooseSizeType(cachedWidth, cachedHeight);
        sized = true;
    }

    @Override
    public void bindTo(Context context, FlowLayout parent,
                       int index, ArrayList<AttachmentGridLayout.LayoutItem> photos) {
        // Non-photo layout items are dropped before the list reaches the viewer.
        ArrayList<Photo> photoList = new ArrayList<>();
        for (AttachmentGridLayout.LayoutItem photo : photos)
            if (photo instanceof Photo) photoList.add((Photo) photo);
        // The lambda ignores the viewer's index and always passes the tapped index, so
        // createHolder anchors to the same child.
        UiHelper.showPhotoPreview((Activity) context, index1 -> createHolder(parent, index, index1),
                photoList, index);
    }

    // Anchor for the viewer is always the child that was tapped
    private static PhotoViewerOverlay.ItemRect createHolder(FlowLayout parent, int base, int index) {
        View view = parent.getChildAt(base);
        // getChildAt returns null for an index outside the parent's children, and then no ItemRect
        // is produced.
        return view != null ? new PhotoViewerOverlay.ItemRect(view) : null;
    }

    @Override
    public AttachmentGridLayout.SizeListener createView(AttachmentHolder holder, ViewGroup parent,
                                                        Context context) {
        DraweeImageView imageView = holder.createImageView(context);
        DrawableUtils.applyPlaceholder(imageView.getHierarchy());
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(getUrl())
                .setAutoPlayAnimations(true)
                .build());
        // A sized cell is filled and cropped; before setBounds the image is fitted whole instead.
        imageView.setScaleType(isSized() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both creator methods delegate, so unparcelling always goes through the Parcel constructor.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        public Photo readPhoto(Parcel parcel) {
            return new Photo(parcel);
        }

        @Override
        public Photo createFromParcel(Parcel parcel) {
            return readPhoto(parcel);
        }

        public Photo[] newPhotoArray(int len) {
            return new Photo[len];
        }

        @Override
        public Photo[] newArray(int i) {
            return newPhotoArray(i);
        }
    };

    /**
     * One server-side rendition of a photo: a type letter, a URL and pixel dimensions.
     */
    public static class PhotoSize implements Parcelable {
        public char type;
        public String url;
        public int width;
        public int height;

        public PhotoSize(String url) {
            this.url = url;
            // No type letter is set, so type stays the zero char and never matches a findByType
            // lookup.
            width = height = SVApp.dpToPx(500);
        }

        public PhotoSize(String url, int width, int height) {
            // Marked 'o', which the JSON constructor's aspect-ratio fallback and findByType('o')
            // can match.
            type = 'o';
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public PhotoSize(JSONObject json) {
            // Only the first character of "type" is kept; without the key, type stays the zero
            // char.
            if (json.has("type")) type = json.optString("type").charAt(0);
            // The URL is read from "url", with "src" as the fallback key.
            url = json.optString("url", json.optString("src"));
            width = json.optInt("width");
            height = json.optInt("height");
        }

        public PhotoSize(Parcel parcel) {
            // The type char is parcelled as an int and narrowed back here, in the same order
            // writeToParcel uses.
            type = (char) parcel.readInt();
            url = parcel.readString();
            width = parcel.readInt();
            height = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(type);
            out.writeString(url);
            out.writeInt(width);
            out.writeInt(height);
        }

        /**
         * Both creator methods delegate to the Parcel constructor and to plain array allocation.
         */
        public static final Creator<PhotoSize> CREATOR = new Creator<PhotoSize>() {
            public PhotoSize readPhotoSize(Parcel parcel) {
                return new PhotoSize(parcel);
            }

            @Override
            public PhotoSize createFromParcel(Parcel parcel) {
                return readPhotoSize(parcel);
            }

            public PhotoSize[] newPhotoSizeArray(int len) {
                return new PhotoSize[len];
            }

            @Override
            public PhotoSize[] newArray(int i) {
                return newPhotoSizeArray(i);
            }
        };
    }
}
