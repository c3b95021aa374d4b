/*
 * Requests the sticker store catalog and keeps its section list, where each section is a name and
 * title pair that can pass through a Parcel. parseCatalog builds a CatalogResult whose sections
 * come from the reply's "sections" array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetCatalogRequest extends ApiRequest {
    public GetCatalogRequest() {
        super("store.getCatalog");
        param("type", "stickers");
    }

    @Override
    public Object parseResponse(Object i) {
        return parseCatalog(i);
    }

    public CatalogResult parseCatalog(Object i) {
        JSONObject o = (JSONObject) i;
        CatalogResult result = new CatalogResult();
        // Replaces the default empty sections list with the parsed one.
        result.sections = new ItemList<>(o.optJSONArray("sections"), CatalogSection.class);
        return result;
    }

    public static class CatalogResult {
        public List<Object> items = new ArrayList<>();
        public List<CatalogSection> sections = new ArrayList<>();
    }

    /**
     * One catalog section, built from JSON or from a Parcel and written back to a Parcel.
     */
    public static class CatalogSection implements Parcelable {
        public String name;
        public String title;

        /**
         * optString gives an empty string, not null, for a missing key.
         */
        public CatalogSection(JSONObject o) {
            name = o.optString("name");
            title = o.optString("title");
        }

        /**
         * Reads name and then title, the order writeToParcel writes them; changing the order on
         * only one side would swap the two strings.
         */
        protected CatalogSection(Parcel in) {
            name = in.readString();
            title = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(title);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<CatalogSection> CREATOR = new Creator<CatalogSection>() {
            @Override
            public CatalogSection createFromParcel(Parcel in) {
                return new CatalogSection(in);
            }

            @Override
            public CatalogSection[] newArray(int size) {
                return new CatalogSection[size];
            }
        };
    }
}
