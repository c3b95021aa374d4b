/*
 * Shows an article in a WebView with JavaScript enabled under a blurred top panel that holds back
 * and author buttons. The article travels in the fragment arguments and is read in onViewCreated,
 * which builds the page URL from it. The status and navigation bar heights can arrive before the
 * views exist, so they are stored and applied again in onCreateView. Requests to one ad host get
 * an empty response, and two JavaScript bridge methods only log what the page sends.
 */
package ru.quavorio.sovalite.fragments;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.ByteArrayInputStream;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.attachments.ArticleAttachment;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.SLBaseFragment;
import ru.quavorio.sovalite.utils.Logger;

/**
 * Navigation is always hidden while an article is open.
 */
public class ArticleFragment extends SLBaseFragment implements HideableNavigationFragment {
    private WebView webView;
    private BlurView topPanelBlur;
    private RelativeLayout topInner;
    private SimpleDraweeView ownerAvatar;
    private int navbar;
    private int statusbar;
    private ArticleAttachment articleAttachment;

    public ArticleFragment() {}

    /**
     * Fragment re-creation uses the empty constructor, so the article is also kept in the
     * arguments, which onViewCreated reads.
     */
    @SuppressLint("ValidFragment")
    public ArticleFragment(ArticleAttachment articleAttachment) {
        this.articleAttachment = articleAttachment;
        Bundle args = new Bundle();
        args.putParcelable("article", articleAttachment);
        setArguments(args);
    }

    @Override
    public void consumeStatusBar(int statusHeight) {
        super.consumeStatusBar(statusHeight);
        // The height is stored first so that onCreateView can apply it once the panel exists.
        statusbar = statusHeight;
        if (topInner == null)
            return;
        ((FrameLayout.LayoutParams) topInner.getLayoutParams()).topMargin = statusHeight;
    }

    /**
     * Bottom padding keeps article content above the navigation bar, and the height is kept for
     * later as with the status bar.
     */
    @Override
    public void consumeNavigationBar(int navigationHeight) {
        super.consumeNavigationBar(navigationHeight);
        navbar = navigationHeight;
        if (webView == null)
            return;
        webView.setPadding(0, 0, 0, navigationHeight);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_fragment, container, false);
        webView = view.findViewById(R.id.wv_article);
        webView.getSettings().setJavaScriptEnabled(true);
        // Requests to the listed ad host get an empty stream with blank MIME type and encoding
        // instead of being loaded. All other requests use the default handling.
        webView.setWebViewClient(new WebViewClient() {
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Logger.d("sova", "Should intercept requst: " + request.getUrl());
                if (request.getUrl().getHost().equals("ad.pelraro.ru")) {
                    Logger.d("sova", "Blocking ads in article");
                    return new WebResourceResponse("", "", new ByteArrayInputStream(new byte[0]));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        // The page can call this fragment's @JavascriptInterface methods under the name
        // AndroidBridge.
        webView.addJavascriptInterface(this, "AndroidBridge");
        topPanelBlur = view.findViewById(R.id.bv_top_article_panel);
        // The top panel blurs the WebView content behind it. The transformation matrix is not
        // fixed, so the blur follows scrolling.
        topPanelBlur.setupWith(webView)
                .setBlurAlgorithm(new RenderScriptBlur(container.getContext()))
                .setBlurRadius(getResources().getDimension(R.dimen.blur_radius))
                .setHasFixedTransformationMatrix(false);
        topInner = view.findViewById(R.id.rl_top_article_panel_inner);
        ownerAvatar = view.findViewById(R.id.iv_article_avatar);
        topInner.findViewById(R.id.iv_back).setOnClickListener(v -> getActivity().onBackPressed());
        // Reapplies any bar heights received before the views were created.
        consumeStatusBar(statusbar);
        consumeNavigationBar(navbar);
        return view;
    }

    private void setWebViewTopPadding(int topPadding) {
        String js = "document.body.firstElementChild.style.marginTop = '" + topPadding + "px'; void 0;";
        webView.evaluateJavascript(js, null);
    }

    private void setWebViewBottomPadding(int bottomPadding) {
        String js = "var el = document.createElement(\"div\"); el.style.height = '" + bottomPadding + "px'; document.body.appendChild(el);";
        webView.evaluateJavascript(js, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The article is always taken from the arguments, so a fragment re-created through the
        // empty constructor still has it.
        articleAttachment = getArguments().getParcelable("article");
        ownerAvatar.setImageURI(articleAttachment.ownerPhoto);
        ownerAvatar.setOnClickListener(v -> {
            Fragment fragment = new ProfileFragment();
            Bundle args = new Bundle();
            args.putInt("owner_id", articleAttachment.ownerId);
            fragment.setArguments(args);
            ((ContainerActivity) getActivity()).navigate(fragment);
        });
        // Remote debugging of web contents is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Display options are appended as query parameters. If the URL already contains
        // "?wall_owner_id=" they start with "&", otherwise with "?". So "a?wall_owner_id=5"
        // becomes
        // "a?wall_owner_id=5&web_view=1&dark=0&photo_view=1&audio_bridge=1&supports_infinite_scroll=1"
        // when the dark theme is off.
        webView.loadUrl(articleAttachment.viewUrl
                + (articleAttachment.viewUrl.contains("?wall_owner_id=") ? "&" : "?")
                + "web_view=1&dark=" + (Prefs.isDarkThemeEnabled() ? 1 : 0)
                + "&photo_view=1&audio_bridge=1&supports_infinite_scroll=1");
    }

    /**
     * Called from page JavaScript, not on the main thread, and only logs the message.
     */
    @JavascriptInterface
    public void VKWebAppInit(String message) {
        Logger.d("sova", "Got vk web init: " + message);
    }

    @JavascriptInterface
    public void articlePhotoView(String message) {
        Logger.d("sova", "Got image from article: " + message);
    }

    /**
     * Hides navigation even when the article is not opened from login.
     */
    @Override
    public boolean shouldHideNavigation() {
        return true;
    }
}
