/*
 * Opens the podcasts page of the configured web host in the current language, storing the URL
 * under the same "url" argument that UrlWebFragment.newInstanceFromTemplate uses.
 */
package unnamed;

import android.os.Bundle;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;

public class PodcastsFragment extends UrlWebFragment {
    public PodcastsFragment() {
        Bundle args = new Bundle();
        args.putString("url", String.format("https://%s/podcasts?lang=%s", AppSettings.getVkuiHost(), APIExecutor.getLangCode()));

        setArguments(args);
    }
}
