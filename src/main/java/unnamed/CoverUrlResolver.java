package unnamed;

import android.net.Uri;

/**
 * Cover addresses for the music screens: the local file of a cached cover when MusicCache has one,
 * else the url itself.
 */
public class CoverUrlResolver {

    public static String resolveCoverUrl(String url) {
        if (url == null)
            return null;
        Uri uri = MusicCache.getCoverUri(url);
        return uri != null ? uri.toString() : url;
    }
}
