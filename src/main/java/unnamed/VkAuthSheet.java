/*
 * Runs the implicit OAuth flow for one web app and reports the outcome once to a VkAuthListener.
 * newInstance stores the authorize URL in the arguments. load runs either from onCreateView when
 * the sheet is shown or from reopenAuth with a detached WebView; it appends an optional source_url
 * and watches navigation. When the blank.html redirect arrives, its fragment is searched for
 * access_token, and answer hands the token, or a cancel, to the listener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Locale;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

/**
 * OAuth for a web app (implicit flow): the authorize page runs in a bottom sheet, or out of sight
 * when the app was authorized before (reopenAuth), and the token is read from the redirect to
 * oauth.vk.com/blank.html.
 */
public class VkAuthSheet extends BottomSheetDialogFragment {
    private VkAuthListener listener;
    private String sourceUrl;
    /**
     * Makes answer act only once, so a cancel arriving after the token has already been reported
     * does nothing.
     */
    private boolean answered;

    public static VkAuthSheet newInstance(int appId, String scope) {
        VkAuthSheet sheet = new VkAuthSheet();
        Bundle args = new Bundle();
        // The scope is URL-encoded and the host comes from settings; the fixed redirect_uri is the
        // page that load waits for.
        args.putString("url", String.format(Locale.US, "https://%s/authorize?client_id=%d&scope=%s&redirect_uri=https://oauth.vk.com/blank.html&display=mobile&response_type=token&v=5.103",
                AppSettings.getOauthUrl(), appId, Uri.encode(scope)));
        sheet.setArguments(args);
        return sheet;
    }

    public VkAuthSheet setListener(VkAuthListener listener) {
        this.listener = listener;
        return this;
    }

    public VkAuthSheet setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
        return this;
    }

    public void showIn(FragmentManager fragmentManager) {
        show(fragmentManager, "vk_auth");
    }

    public void reopenAuth() {
        // This WebView is never attached to a view, so the page loads out of sight and only its
        // redirect is acted on. setListener and setSourceUrl must be called before this.
        load(new WebView(SVApp.instance));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        load(webView);
        return webView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answer(null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void load(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Any other page, the authorize form included, loads normally inside the WebView.
                if (!"oauth.vk.com".equals(uri.getHost()) || !"/blank.html".equals(uri.getPath()))
                    return false;
                String token = null;
                String fragment = uri.getFragment();
                if (fragment != null) {
                    // The token sits in the URL fragment, e.g. access_token=abc&expires_in=0
                    // yields abc; with no such pair the token stays null and is reported as a
                    // cancel.
                    for (String pair : fragment.split("&")) {
                        if (pair.startsWith("access_token="))
                            token = pair.substring("access_token=".length());
                    }
                }
                answer(token);
                return true;
            }
        });
        String url = getArguments().getString("url");
        if (sourceUrl != null) url += "&source_url=" + Uri.encode(sourceUrl);
        webView.loadUrl(url);
    }

    private void answer(String token) {
        if (answered) return;
        answered = true;
        if (listener != null) {
            if (token != null) listener.onTokenReceived(token);
            else listener.onAuthCancelled();
        }
        // Skipped when the sheet was never shown, as on the reopenAuth path.
        if (isAdded()) dismissAllowingStateLoss();
    }

    public interface VkAuthListener {
        void onTokenReceived(String token);

        void onAuthCancelled();
    }
}
