package unnamed;

import java.util.List;

import ru.quavorio.sovalite.core.api.ApiCallback;

/**
 * FlexMusic: the banner that the music page shows (flexTargetUrl is its image, flexImageLink the
 * page that a click opens; AppSettings fills both from the FlexMusic settings), and the resolving
 * of tracks whose url the API left empty.
 *
 * The tree holds no protocol for resolving such tracks through the FlexMusic server, so none is
 * made up here: no track counts as eligible, and a resolve request fails.
 */
public class AdLoader {
    public static String flexTargetUrl;
    public static String flexImageLink;

    public static boolean isAdEligible(Audio track) {
        return false;
    }

    public static void loadAdsAsync(List<Audio> tracks, ApiCallback callback) {
        callback.onFailed(new UnsupportedOperationException("FlexMusic track resolving is not available"));
    }
}
