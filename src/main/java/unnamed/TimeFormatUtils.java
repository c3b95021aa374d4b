package unnamed;

import android.content.Context;

import java.util.Calendar;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * Dates of the API, in unix seconds, as text.
 */
public class TimeFormatUtils {

    /**
     * "today 12:30", "yesterday 12:30" or "5 March 2020 12:30".
     */
    public static String formatRelativeTime(Context context, long date) {
        return SVApp.formatRelativeDate(date * 1000L, context);
    }

    public static String formatAbsoluteTime(Context context, long date) {
        return SVApp.formatDate("d MMMM yyyy HH:mm", date * 1000L);
    }

    /**
     * Short form for lists: the time today, the day and month this year, else the full date.
     */
    public static String formatRelativeDate(long date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(date * 1000L);
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR))
            return SVApp.formatDate("dd.MM.yy", date * 1000L);
        if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR))
            return SVApp.formatDate("d MMM", date * 1000L);
        return SVApp.formatDate("HH:mm", date * 1000L);
    }

    /**
     * "last seen today 12:30", in the form for the profile's sex.
     */
    public static String formatLastSeen(UserProfile profile) {
        return SVApp.getStringRes(profile.isFemale ? R.string.last_seen_female : R.string.last_seen_male) + " "
                + formatRelativeTime(SVApp.instance, profile.lastSeenTime);
    }
}
