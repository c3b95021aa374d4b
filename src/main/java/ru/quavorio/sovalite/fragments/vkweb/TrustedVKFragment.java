/*
 * Opens a VKUIFragment that the app marks as trusted, for an address built from a format string.
 */
package ru.quavorio.sovalite.fragments.vkweb;

import android.os.Bundle;

import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.APIExecutor;

public class TrustedVKFragment extends VKUIFragment {

    public static TrustedVKFragment create(String url) {
        TrustedVKFragment fragment = new TrustedVKFragment();
        Bundle args = new Bundle();
        // The url must contain two format slots: the first is filled with the VKUI host from Prefs
        // and the second with the API language code.
        args.putString("url", String.format(url, Prefs.getVKUIHost(), APIExecutor.getLangCode()));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isTrustedFragment() {
        return true;
    }
}
