/*
 * Reads a user's FOAF profile page without a session and pulls out the created and last-login
 * timestamps. parseDates turns them into epoch milliseconds in a Parcelable Dates object, which
 * can be passed between Android components.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.sovalite.core.api.SiteRequest;

public class UserDates extends SiteRequest {
    @SuppressLint("ConstantLocale")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
    private static final Pattern createdPattern = Pattern.compile("<ya:created dc:date=\"(.*?)\"\\/>");
    private static final Pattern lastLoggedPattern = Pattern.compile("<ya:lastLoggedIn dc:date=\"(.*?)\"\\/>");

    @Override
    public Object parseResponse(Object response) {
        return parseDates(response);
    }

    public UserDates(int id) {
        super("foaf.php?id=" + id);
    }

    public Dates parseDates(Object response) {
        String html = (String) response;
        Dates dates = new Dates();
        try {
            // A page without the created tag makes findGroup return "", which makes parse throw.
            // The ParseException is rethrown unchecked.
            dates.createdAt = dateFormat.parse(findGroup(html, createdPattern)).getTime();
            String lastLogged = findGroup(html, lastLoggedPattern);
            // A missing last-login tag is allowed and leaves lastLoggedIn at 0.
            if (!lastLogged.isEmpty())
                dates.lastLoggedIn = dateFormat.parse(lastLogged).getTime();
            return dates;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns "" instead of null so callers can test with isEmpty.
     */
    private String findGroup(String source, Pattern pattern) {
        Matcher matcher = pattern.matcher(source);
        return matcher.find() ? matcher.group(1) : "";
    }

    @Override
    public boolean skipsSession() {
        return true;
    }

    /**
     * Both fields are epoch milliseconds.
     */
    public static class Dates implements Parcelable {
        public long createdAt, lastLoggedIn;

        /**
         * Reads fields in the same order writeToParcel writes them, createdAt then lastLoggedIn,
         * so the two must change together.
         */
        protected Dates(Parcel in) {
            createdAt = in.readLong();
            lastLoggedIn = in.readLong();
        }

        /**
         * Private, so outside code gets instances only from parseDates or from CREATOR.
         */
        private Dates() {}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(createdAt);
            dest.writeLong(lastLoggedIn);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Dates> CREATOR = new Creator<Dates>() {
            @Override
            public Dates createFromParcel(Parcel in) {
                return new Dates(in);
            }

            @Override
            public Dates[] newArray(int size) {
                return new Dates[size];
            }
        };
    }
}
