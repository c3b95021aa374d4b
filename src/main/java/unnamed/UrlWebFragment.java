/*
 * Web fragment whose URL can be built from a template, with links to one host handled inside the
 * app instead of a browser.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Objects;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;

public class UrlWebFragment extends VkWebAppFragment {
    public static UrlWebFragment newInstanceFromTemplate(String url) {
        UrlWebFragment fragment = new UrlWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", String.format(url, AppSettings.getVkuiHost(), APIExecutor.getLangCode()));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void openInBrowser(Uri url) {
        // Links to this host become an ACTION_VIEW intent passed to the activity's
        // handleViewIntent, and the link is dropped if the fragment is detached; other hosts go to
        // the base implementation.
        if (Objects.equals(url.getHost(), "vk.com")) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.handleViewIntent(new Intent(Intent.ACTION_VIEW, url));
            }
        } else {
            super.openInBrowser(url);
        }
    }

    @Override
    protected boolean isSecureMode() {
        return true;
    }

    @Override
    public boolean hidesDock() {
        return false;
    }
}
