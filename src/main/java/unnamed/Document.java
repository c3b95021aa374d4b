/*
 * A file attachment parsed from doc JSON: title, size, extension, URL, date and a DocType taken
 * from the numeric "type" field. A tap hands the URL to the system with ACTION_VIEW. Parcelling
 * carries the scalar fields, and getType is fixed to "doc", which GifDocument inherits.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class Document extends ActionAttachment {
    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel parcel) {
            return new Document(parcel);
        }

        @Override
        public Document[] newArray(int i) {
            return new Document[i];
        }
    };
    public int id, ownerId, size;
    public long date;
    public String title, ext, url;
    /**
     * Not written by writeToParcel, so a Document rebuilt from a parcel has docType null.
     */
    public DocType docType;

    public Document(String type, JSONObject json) {
        super(type, json);
        id = json.optInt("id");
        ownerId = json.optInt("owner_id");
        title = json.optString("title");
        size = json.optInt("size");
        ext = json.optString("ext");
        url = json.optString("url");
        date = json.optInt("date");
        // The API type is 1-based: 1 gives TEXT, 3 gives GIF and 8 gives UNKNOWN. A missing key
        // gives 0, and any value outside 1..8 throws ArrayIndexOutOfBoundsException.
        docType = DocType.values()[json.optInt("type") - 1];
    }

    public Document() {

    }

    protected Document(Parcel parcel) {
        id = parcel.readInt();
        ownerId = parcel.readInt();
        title = parcel.readString();
        size = parcel.readInt();
        ext = parcel.readString();
        url = parcel.readString();
        date = parcel.readLong();
    }

    @Override
    public CharSequence getTitleText() {
        return title;
    }

    @Override
    public CharSequence getSubtitleText() {
        // The subtitle is the generic file-attachment label, not the extension or size.
        return getTitle();
    }

    @Override
    public void onClick(View view) {
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.file_attachment);
    }

    @Override
    public String getKey() {
        return "doc" + ownerId + "_" + id;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(ownerId);
        parcel.writeString(title);
        parcel.writeInt(size);
        parcel.writeString(ext);
        parcel.writeString(url);
        parcel.writeLong(date);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_insert_drive_file_white_24dp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getType() {
        // Fixed to "doc", matching the fromJson key that creates both Document and GifDocument.
        return "doc";
    }

    public enum DocType {
        TEXT, ARCHIVE, GIF, IMAGE, AUDIO, VIDEO, EBOOK, UNKNOWN
    }
}
