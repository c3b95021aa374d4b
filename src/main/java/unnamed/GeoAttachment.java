package unnamed;

import java.util.Locale;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * A position to send with a message. It is no attachment of the API: the chat sends it as the
 * message's lat and long, so it has no key.
 */
public class GeoAttachment extends Attachment {
    public double latitude;
    public double longitude;

    public GeoAttachment(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.location) + " " + String.format(Locale.US, "%.4f, %.4f", latitude, longitude);
    }

    @Override
    public String getKey() {
        return null;
    }
}
