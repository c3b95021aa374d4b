/*
 * Fetches the account's privacy setting for the "online" key and parses the reply into a
 * PrivacySettings value. parseResponse hands the raw JSON object to the PrivacySettings
 * constructor. That constructor reads the first entry of the "settings" array, maps its category
 * name onto PrivacyCategory and fills either the allowed or the excluded owner list.
 * PrivacySettings can be copied with fresh lists, so a copy can be edited without touching the
 * original.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class AccountPrivacyRequest extends ApiRequest {
    public AccountPrivacyRequest() {
        super("account.getPrivacySettings");
        // Only the "online" key is requested, and the parser below reads just the first entry of
        // the returned settings array.
        param("need_default", false);
        param("privacy_keys", "online");
    }

    @Override
    public Object parseResponse(Object response) {
        return parsePrivacySettings(response);
    }

    public PrivacySettings parsePrivacySettings(Object response) {
        return new PrivacySettings((JSONObject) response);
    }

    public static enum PrivacyCategory {
        ALL, FRIENDS_AND_CONTACTS, SOME, ONLY_ME
    }

    public static final class PrivacySettings implements Parcelable, Cloneable {
        public static final Creator<PrivacySettings> CREATOR = new Creator<PrivacySettings>() {
            @Override
            public PrivacySettings createFromParcel(Parcel in) {
                return new PrivacySettings(in);
            }

            @Override
            public PrivacySettings[] newArray(int size) {
                return new PrivacySettings[size];
            }
        };

        /**
         * Defaults kept by the no-argument constructor: category ONLY_ME with both owner lists
         * empty.
         */
        public PrivacyCategory category = PrivacyCategory.ONLY_ME;
        public ArrayList<Integer> allowedOwners = new ArrayList<>();
        public ArrayList<Integer> excludedOwners = new ArrayList<>();

        public PrivacySettings() {
        }

        /**
         * Reads nothing from the parcel, matching writeToParcel, which writes nothing, so an
         * instance rebuilt from a parcel carries these field defaults.
         */
        protected PrivacySettings(Parcel in) {
        }

        public PrivacySettings(JSONObject json) {
            JSONObject value = json.optJSONArray("settings").optJSONObject(0).optJSONObject("value");
            // The category string is upper-cased to match enum constants, e.g.
            // "friends_and_contacts" becomes FRIENDS_AND_CONTACTS, and a missing category falls
            // back to "some", giving SOME; a name with no matching constant makes valueOf throw
            // IllegalArgumentException.
            category = PrivacyCategory.valueOf(value.optString("category", "some").toUpperCase());
            if (value.has("owners")) {
                JSONObject owners = value.optJSONObject("owners");
                // With SOME, the "allowed" ids are collected; for any other category only an
                // "excluded" array is read, and only if present.
                if (category == PrivacyCategory.SOME) {
                    JSONArray allowed = owners.optJSONArray("allowed");
                    for (int i = 0; i < allowed.length(); i++)
                        allowedOwners.add(allowed.optInt(i));
                } else if (owners.has("excluded")) {
                    JSONArray excluded = owners.optJSONArray("excluded");
                    for (int i = 0; i < excluded.length(); i++)
                        excludedOwners.add(excluded.optInt(i));
                }
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Object.clone gives a shallow copy, so both lists are replaced with new ones and list
         * edits on the copy don't reach the original; the enum value is shared as is.
         */
        public PrivacySettings copy() throws CloneNotSupportedException {
            PrivacySettings clone = (PrivacySettings) super.clone();
            clone.allowedOwners = new ArrayList<>(allowedOwners);
            clone.excludedOwners = new ArrayList<>(excludedOwners);
            clone.category = category;
            return clone;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
