/*
 * Hosts a web app page in a kept WebView, themes it, and answers its bridge requests with native
 * screens, API calls and fixed replies. Arguments from create and notVkui are read in onCreate.
 * onCreateView re-parents or binds the WebView and configures it once, and onViewCreated loads the
 * URL until the first load completes. Page scripts call VKJSBridge methods under the name
 * AndroidBridge; replies go back through callVKUI, which wraps them in a detail object and
 * dispatches a VKWebAppEvent on the page's window, posted to the WebView. The loaded and inited
 * flags, the saved inset sizes and the kept WebView carry state across view recreation.
 */
package ru.quavorio.sovalite.fragments.vkweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import im.delight.android.webview.AdvancedWebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.QRCodeActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.VKAPIException;
import ru.quavorio.sovalite.core.api.users.UsersGetMeJSON;
import ru.quavorio.sovalite.core.api.webapp.WebAppCallAPI;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.OverrideStatusbarFragment;
import ru.quavorio.sovalite.fragments.base.SLBaseFragment;
import ru.quavorio.sovalite.fragments.friends.FriendsFragment;
import ru.quavorio.sovalite.fragments.menu.OauthBottomFragment;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ViewUtils;

/**
 * Subclasses adjust behaviour through showLoader, onLoadFinished, useVKUIPadding and
 * isTrustedFragment; navigation hiding and swipe disabling are always requested.
 */
public class VKUIFragment extends SLBaseFragment implements HideableNavigationFragment, OverrideStatusbarFragment {
    /**
     * Sent to pages as the version field of VKWebAppGetClientVersionResult.
     */
    private static final String OFFICAL_VK_SPOOF_VERSION = "5.27";
    /**
     * Argument key for the page URL; onCreate reads it once into appURL and appUri.
     */
    static final String EXTRA_URL = "url";
    /**
     * Argument key read with a default of true, so only notVkui turns isVkui off.
     */
    static final String EXTRA_IS_VKUI = "is_vkui";
    /**
     * Set once a page finish reports exactly appURL. From then on setupWebView and onViewCreated
     * skip their work, and links to other hosts open outside the fragment.
     */
    private boolean loaded = false;
    /**
     * Set when the page is revealed by onWebViewSetup, or at view creation when no loader is used.
     * It decides loader versus WebView visibility when the view is rebuilt.
     */
    private boolean inited = false;
    private View loaderView;
    /**
     * Kept across view recreation; onCreateView moves this same instance into the new layout, so
     * page state survives.
     */
    AdvancedWebView webView;
    String appURL;
    /**
     * Its host is compared with navigation targets in shouldOverrideUrlLoading.
     */
    Uri appUri;
    /**
     * Checked when the VKWebAppInit delay ends, before the page is revealed.
     */
    private boolean isError = false;
    private boolean isVkui;
    /**
     * Last inset sizes, stored so onCreateView can reapply them to a newly built view.
     */
    private int statusbar;
    private int navbar;

    public static VKUIFragment create(String url) {
        VKUIFragment fragment = new VKUIFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called after create, because it writes into the arguments bundle that create sets;
     * onCreate then reads isVkui as false.
     */
    public VKUIFragment notVkui() {
        getArguments().putBoolean(EXTRA_IS_VKUI, false);
        return this;
    }

    private View statusbarView;
    /**
     * Set from status_bar_style in VKWebAppSetViewSettings; true makes bindStatusbar request dark
     * status bar icons.
     */
    boolean lightStatusBar = false;
    /**
     * Bridge methods run off the UI thread, so dialogs, closing and status bar work are posted
     * through this handler.
     */
    private Handler handler = ViewUtils.uiHandler;

    /**
     * Turns a theme color into CSS hex without alpha. Integer.toHexString gives eight digits when
     * the top byte is nonzero, and the first two (alpha) are dropped: 0xFF2196F3 becomes
     * "ff2196f3", then "2196f3". Shorter strings are returned unchanged.
     */
    private String adaptCssValue(int attrId) {
        String colorStr = Integer.toHexString(ThemeEngine.getColor(attrId));
        if (colorStr.length() == 8)
            return colorStr.substring(2);
        else
            return colorStr;
    }

    /**
     * Reads the stylesheet asset, fills in the theme placeholders and appends it as a style
     * element to the page head through a javascript: URL. Any read or load error is printed and
     * the page stays unstyled.
     */
    private void injectCSS(WebView webView) {
        try {
            StringBuilder builder = new StringBuilder();
            InputStream inputStream = SVApp.instance.getAssets().open("sl_vkui.css");
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String str;
            // readLine drops the line breaks, so the whole CSS ends up on one line.
            while ((str = in.readLine()) != null) {
                builder.append(str);
            }
            in.close();
            // replaceAll treats each placeholder as a regular expression; these contain no special
            // characters, so they match literally. %textColor% cannot match inside
            // %textColorPrimary%, since the character after textColor differs.
            String css = builder
                    .toString()
                    .replaceAll("%accent%", "#" + adaptCssValue(R.attr.contrastColor))
                    .replaceAll("%lightBg%", "#" + adaptCssValue(R.attr.bg_card))
                    .replaceAll("%bg%", "#" + adaptCssValue(R.attr.window_bg))
                    .replaceAll("%lighterBg%", "#" + adaptCssValue(R.attr.bg_toolbar))
                    .replaceAll("%thirdBg%", "#" + adaptCssValue(R.attr.bg_dockbar))
                    .replaceAll("%textColor%", "#" + adaptCssValue(R.attr.newsTextColor))
                    .replaceAll("%textColorPrimary%", "#" + adaptCssValue(R.attr.newsTextColor));
            // The CSS is passed Base64-encoded and decoded with atob in the page, so quotes or
            // other characters in it cannot break the JavaScript string literal. NO_WRAP keeps the
            // encoded text on one line.
            String js = "javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + Base64.encodeToString(css.getBytes(), Base64.NO_WRAP) + "');" +
                    "parent.appendChild(style)" +
                    "})()";
            webView.loadUrl(js);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without create there are no arguments, and appURL and appUri stay null.
        if (getArguments() != null) {
            appURL = getArguments().getString(EXTRA_URL);
            isVkui = getArguments().getBoolean(EXTRA_IS_VKUI, true);
        }

        if (appURL != null) {
            appUri = Uri.parse(appURL);
        }
    }

    @Override
    public void consumeStatusBar(int statusbar) {
        super.consumeStatusBar(statusbar);
        this.statusbar = statusbar;
        // Before the view exists only the value is stored, and onCreateView calls this again
        // later. With padding on, the WebView is pushed below the status bar and the statusbarView
        // strip is sized to fill that gap. Both casts need the views to sit in a RelativeLayout.
        if (webView != null && useVKUIPadding()) {
            ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = statusbar;
            ((RelativeLayout.LayoutParams) statusbarView.getLayoutParams()).height = statusbar;
        }
    }

    @Override
    public void consumeNavigationBar(int navbar) {
        super.consumeNavigationBar(navbar);
        this.navbar = navbar;
        // Keeps page content above the navigation bar; applied whether or not useVKUIPadding is
        // true.
        if (webView != null) {
            Logger.d("sova-vkui", "New navbar: " + navbar);
            ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin = navbar;
        }
    }

    /**
     * Показывать ли loader
     *
     * @return true, если на время загрузки нужно прятать WebView; false, если не нужно
     */
    protected boolean showLoader() {
        return isVkui;
    }

    /**
     * Configures the WebView once: settings, request filtering, link routing, page-finish
     * handling, the JavaScript bridge and back-key handling.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // A WebView that already finished loading was configured for an earlier view and is reused
        // as is.
        if (loaded)
            return;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Trusted fragments get file and content access and no Safe Browsing (API 26+); all others
        // get the reverse.
        boolean isTrusted = isTrustedFragment();
        settings.setAllowFileAccess(isTrusted);
        settings.setAllowContentAccess(isTrusted);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            settings.setSafeBrowsingEnabled(!isTrusted);
        // Remote debugging follows the app's debuggable flag.
        WebView.setWebContentsDebuggingEnabled(
                (SVApp.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @Nullable
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Page requests to stats.* API methods never reach the network; createFakeStats
                // answers them with a fixed success body.
                if (url.toString().startsWith("https://api.vk.com/method/stats.")) {
                    Logger.d("sova-vkui", "Blocking request " + request.getUrl());
                    return createFakeStats();
                } else if (url.toString().startsWith("https://ad.pelraro.ru")) {
                    return new WebResourceResponse(
                            "text/text",
                            "utf-8",
                            new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)
                        ));
                }
                return super.shouldInterceptRequest(view, request);
            }

            // JSON body {"response": 1}, which a caller reads as a successful call.
            private WebResourceResponse createFakeStats() {
                return new WebResourceResponse(
                    "application/json",
                     "utf-8",
                     new ByteArrayInputStream(("{\"response\": 1}").getBytes(StandardCharsets.UTF_8)
                ));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Logger.d("sova-vkui", "Checking " + uri.getHost() + " and " + appUri.getHost());
                // Before the first load finishes, redirects to other hosts stay inside the
                // WebView. Afterwards any link to a host other than appUri's goes to an external
                // ACTION_VIEW handler, and the WebView does not navigate.
                if (loaded && !Objects.equals(uri.getHost(), appUri.getHost())) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                } else if (url.startsWith("https://ad.pelraro.ru")) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Styles are injected after every page finish, not just the first, so pages
                // reached inside the WebView are themed too.
                if (Prefs.isVKUIThemingEnabled()) {
                    injectCSS(view);
                }
                super.onPageFinished(view, url);
                // Only an exact match with appURL counts. If the page finishes on another URL, for
                // example after a redirect, loaded stays false and onLoadFinished is not called.
                if (url.equals(appURL) && !loaded) {
                    loaded = true;
                    onLoadFinished();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                // When the platform supplies no poster, a blank 50×50 bitmap is returned instead
                // of null.
                Bitmap bitmap = super.getDefaultVideoPoster();
                if (bitmap == null) {
                    return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                }
                return bitmap;
            }
        });
        // Exposes VKJSBridge to page scripts as window.AndroidBridge; each @JavascriptInterface
        // method is callable by name with one string argument.
        webView.addJavascriptInterface(new VKJSBridge(), "AndroidBridge");
        // On key release, Back steps through page history. On key press, or when there is no
        // history, returning false leaves the event to the activity.
        webView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
            return false;
        });
        // Adds the x-requested-with header to AdvancedWebView's own header list.
        webView.addHttpHeader("x-requested-with", "com.vkontakte.android");
    }

    /**
     * Reveals the page and hides the loader; VKWebAppInit calls it after its delay. Setting inited
     * keeps the page visible if the view is rebuilt.
     */
    protected void onWebViewSetup() {
        inited = true;
        webView.setVisibility(View.VISIBLE);
        loaderView.setVisibility(View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vkui_fragment, container, false);
        loaderView = v.findViewById(R.id.vkui_loader);
        // Without a loader the page is shown at once, so no init event is awaited.
        if (!showLoader()) {
            inited = true;
        }
        // Уже созданный WebView переносим на место заглушки из разметки
        if (webView != null) {
            // For reuse, the new layout's placeholder is removed, the kept WebView is detached
            // from its old parent, and then it is appended to the placeholder's parent.
            View wvPlaceholder = v.findViewById(R.id.wv_vkui);
            ViewGroup parent = (ViewGroup) wvPlaceholder.getParent();
            parent.removeView(wvPlaceholder);

            ViewGroup webViewContainer = (ViewGroup) webView.getParent();
            webViewContainer.removeView(webView);

            parent.addView(webView);
        } else {
            webView = v.findViewById(R.id.wv_vkui);
        }
        // On a rebuilt view, inited decides whether the user sees the loader or the existing page.
        loaderView.setVisibility(inited ? View.GONE : View.VISIBLE);
        webView.setVisibility(inited ? View.VISIBLE : View.GONE);
        statusbarView = v.findViewById(R.id.vkui_statusbar);
        // With theming on, the status bar strip takes the card color in dark themes and the accent
        // color otherwise; VKWebAppSetViewSettings can later override it.
        if (Prefs.isVKUIThemingEnabled()) {
            if (ThemeEngine.getCurrentTheme().dark) {
                statusbarView.setBackgroundColor(ThemeEngine.getColor(R.attr.bg_card));
            } else {
                statusbarView.setBackgroundColor(ThemeEngine.getColor(R.attr.contrastColor));
            }
        }
        // The blur overlay is hidden only for trusted fragments.
        v.findViewById(R.id.blur_vkui_menu).setVisibility(isTrustedFragment() ? View.GONE : View.VISIBLE);
        // Requires the host activity to be a ContainerActivity; the close button removes this
        // screen.
        v.findViewById(R.id.webview_close).setOnClickListener(view -> ((ContainerActivity) Objects.requireNonNull(getActivity())).forceDestroyCurrent());
        setupWebView();

        // Insets may have arrived before the view existed, so the stored sizes are applied now
        // that the WebView is in place.
        consumeStatusBar(statusbar);
        consumeNavigationBar(navbar);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.d("sova-vkui", "Loading " + appURL);
        // A page that already loaded is not reloaded when the view is recreated. With a loader,
        // the WebView stays hidden until VKWebAppInit reveals it.
        if (!loaded) {
            if (showLoader()) {
                webView.setVisibility(View.GONE);
            }
            webView.loadUrl(appURL);
        }
        bindStatusbar();
    }

    @Override
    public void bindStatusbar() {
        // setSystemUiVisibility replaces every flag, so the layout flags are repeated in both
        // branches and the light navigation flag is ORed in afterwards. lightStatusBar asks for
        // dark icons only on API 23+.
        if (getActivity() == null) return;
        View decorView = getActivity().getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && lightStatusBar)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        else
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (ThemeEngine.lightNavBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        restoreLightStatusbar();
    }

    /**
     * Puts the status bar icons back to the current theme's setting, undoing any style the page
     * chose, when the fragment is destroyed.
     */
    private void restoreLightStatusbar() {
        if (getActivity() == null) return;
        View decorView = getActivity().getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ThemeEngine.getCurrentTheme().lightStatusBar)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        else
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (ThemeEngine.lightNavBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * Вызывается после окончания загрузки основного URL
     */
    protected void onLoadFinished() { }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }

    @Override
    public boolean swipeDisabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5092 is the request code VKWebAppOpenQR uses. Success sends the scanned text as qr_data;
        // any other result sends VKWebAppOpenQRFailed with error_type canceled. These events carry
        // no request_id.
        if (requestCode == 5092) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    callVKUI("VKWebAppOpenQRResult", new JSONObject()
                            .put("qr_data", data.getStringExtra("result")), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    callVKUI("VKWebAppOpenQRFailed", new JSONObject()
                            .put("error_type", "canceled")
                            .put("error_data", new JSONObject()), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 6013 && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");
            try {
                JSONArray array = new JSONArray();
                for (int id : ids) {
                    array.put(id);
                }
                Logger.d("sova", "Got friends list " + ids);
                callVKUI("VKWebAppFriendsFound", new JSONObject()
                        .put("ids", array), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the client error payload. For example, (4, "User denied", "12") gives
     * {"error_type":"client_error","error_data":{"error_code":4,"error_reason":"User
     * denied"},"request_id":"12"}, and the request_id key is left out when it is null. Returns an
     * empty object if building fails.
     */
    final JSONObject generateVKUIErrorJSON(int error, String reason, String request_id) {
        try {
            JSONObject errorData = new JSONObject()
                    .put("error_code", error)
                    .put("error_reason", reason);
            JSONObject data = new JSONObject();
            data.put("error_type", "client_error");
            data.put("error_data", errorData);
            if (request_id != null) {
                data.put("request_id", request_id);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Shows the page's title and message. Up to three actions map in order to the positive,
     * negative and neutral buttons, and any further actions are ignored. Each button sends its
     * handler object back to the page when tapped. Must run on the UI thread; VKWebAppAlert posts
     * it there.
     */
    private void showVKUIAlert(JSONObject alertData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.abc_alert_dialog_material, null));
        builder.setTitle(alertData.optString("title"));
        builder.setMessage(alertData.optString("message"));
        JSONArray actions = alertData.optJSONArray("actions");
        if (actions != null) {
            JSONObject o1 = (JSONObject) actions.opt(0);
            if (o1 != null) {
                builder.setPositiveButton(o1.optString("title"),
                        new AlertListener(o1.optJSONObject("handler"), this, builder));
            }
            JSONObject o2 = (JSONObject) actions.opt(1);
            if (o2 != null) {
                builder.setNegativeButton(o2.optString("title"),
                        new AlertListener(o2.optJSONObject("handler"), this, builder));
            }
            JSONObject o3 = (JSONObject) actions.opt(2);
            if (o3 != null) {
                builder.setNeutralButton(o3.optString("title"),
                        new AlertListener(o3.optJSONObject("handler"), this, builder));
            }
        }
        builder.create().show();
    }


    @SuppressWarnings("unused")
    protected class VKJSBridge {
        /**
         * stub picks the log tag, so unimplemented calls can be filtered apart.
         */
        private void log(String method, String data, boolean stub) {
            Logger.d(!stub ? "sovalite-vkui" : "sovalite-vkui-stub", "Got " + method + ": " + data);
        }

        // Заглушки

        @JavascriptInterface
        public void VKWebAppResizeWindow(String data) {
            log("VKWebAppResizeWindow", data, true);
        }

        @JavascriptInterface
        public void VKWebAppScroll(String data) {
            log("VKWebAppScroll", data, true);
        }

        @JavascriptInterface
        public void VKWebAppRedirect(String data) {
            log("VKWebAppRedirect", data, true);
        }

        @JavascriptInterface
        public void VKWebAppOpenContacts(String data) {
            log("VKWebAppOpenContacts", data, true);
        }

        @JavascriptInterface
        public void VKWebAppGetPhoneNumber(String data) {
            log("VKWebAppGetPhoneNumber", data, true);
        }

        @JavascriptInterface
        public void VKWebAppOpenPayForm(String data) {
            log("VKWebAppOpenPayForm", data, true);
        }

        @JavascriptInterface
        public void VKWebAppGetEmail(String data) {
            log("VKWebAppGetEmail", data, true);
        }

        @JavascriptInterface
        public void VKWebAppAddToFavourites(String data) {
            log("VKWebAppAddToFavourites", data, true);
        }

        @JavascriptInterface
        public void VKWebAppOpenLiveCoverCamera(String data) {
            log("VKWebAppOpenLiveCoverCamera", data, true);
        }

        @JavascriptInterface
        public void VKWebAppLibverifyRequest(String data) {
            log("VKWebAppLibverifyRequest", data, true);
        }

        @JavascriptInterface
        public void VKWebAppGroupCreated(String data) {
            try {
                // A nonzero group id closes this screen; a missing id reads as 0 and leaves it
                // open.
                int groupId = new JSONObject(data).optInt("id", 0);
                if (groupId != 0 && getActivity() != null) {
                    handler.post(() -> ((ContainerActivity) getActivity()).forceDestroyCurrent());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppLibverifyCheck(String data) {
            log("VKWebAppLibverifyCheck", data, true);
        }

        // Реализации

        @JavascriptInterface
        public void articlePhotoView(String data) {
            log("articlePhotoView", data, false);
            try {
                // Expects {"photos":[[...],...],"index":n}: each inner array builds one Photo, and
                // index picks the photo shown first. A missing key throws, and nothing is shown.
                JSONObject o = new JSONObject(data);
                ArrayList<Photo> photos = new ArrayList<>();
                JSONArray array = o.getJSONArray("photos");
                for (int i = 0; i < array.length(); i++) {
                    photos.add(new Photo().constructSimple(array.getJSONArray(i)));
                }
                int index = o.getInt("index");
                ViewUtils.showImageViewer(getActivity(), photos, index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppClose(String data) {
            log("VKWebAppClose", data, false);
            // The close is posted to the UI thread; a detached fragment ignores the request.
            if (getActivity() != null) {
                handler.post(() -> ((ContainerActivity) getActivity()).forceDestroyCurrent());
            }
        }

        @JavascriptInterface
        public void articleUpdate(String data) {
            log("articleUpdate", data, true);
        }

        @JavascriptInterface
        public final void VKWebAppAlert(String data) {
            log("VKWebAppAlert", data, false);
            try {
                JSONObject o = new JSONObject(data);
                // Only the "alert" style shows anything; other styles are parsed and then ignored.
                String style = o.optString("style");
                handler.post(() -> {
                    switch (style) {
                        case "alert":
                            showVKUIAlert(o);
                            break;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppViewUpdateNavigationState(String data) {
            log("VKWebAppViewUpdateNavigationState", data, true);
        }

        @JavascriptInterface
        public void VKWebAppFriendsSearch(String data) {
            log("VKWebAppFriendsSearch", data, false);
            try {
                JSONObject object = new JSONObject(data);
                // multi decides whether the picker gets the selectable_multi or the selectable
                // flag. ids is required and is passed on as a preset id list. Any failure,
                // including a detached fragment, is printed, and no picker opens.
                boolean multi = object.optBoolean("multi");
                JSONArray ids = object.getJSONArray("ids");
                ArrayList<Integer> list = new ArrayList<>(ids.length());
                for (int i = 0; i < ids.length(); i++) {
                    list.add(ids.getInt(i));
                }
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", AccountsManager.getCurrentId());
                bundle.putBoolean(multi ? "selectable_multi" : "selectable", true);
                bundle.putIntegerArrayList("ids", list);
                FragmentWrapperActivity.start(Objects.requireNonNull(getActivity()), FriendsFragment.class, bundle, 6013);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppOpenQR(String data) {
            log("VKWebAppOpenQR", data, false);
            // The result comes back to this fragment's onActivityResult under 5092.
            startActivityForResult(new Intent(getActivity(), QRCodeActivity.class), 5092);
        }

        @JavascriptInterface
        public void VKWebAppCallAPIMethod(String data) {
            log("VKWebAppCallAPIMethod", data, true);
            try {
                JSONObject object = new JSONObject(data);
                // optString gives "" when request_id is absent. The reply envelope then carries an
                // empty request_id, while the inner data leaves it out.
                String request_id = object.optString("request_id");
                // Calls with no method, and stats.* calls, get no reply at all.
                if (!object.has("method"))
                    return;
                String method = object.optString("method");
                if (method.startsWith("stats."))
                    return;
                // params is required; if it is missing, the exception is printed and the call is
                // dropped.
                JSONObject params = object.getJSONObject("params");
                // When the page sends no token, the literal "invalid" is passed instead of leaving
                // the parameter out.
                if (!params.has("access_token"))
                    params.put("access_token", "invalid");
                // Replies only on success, as VKWebAppCallAPIMethodResult with the result under
                // data.response. Failures are printed, and the page gets nothing.
                new WebAppCallAPI<>(method, params).exec(new ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("response", response);
                            if (!request_id.isEmpty())
                                json.put("request_id", request_id);
                            callVKUI("VKWebAppCallAPIMethodResult", json, request_id);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppGetAuthToken(String data) {
            log("VKWebAppGetAuthToken", data, false);
            try {
                JSONObject auth_data = new JSONObject(data);
                // app_id and scope are required; a malformed request is printed and gets no reply.
                int app_id = auth_data.getInt("app_id");
                String scope = auth_data.getString("scope");
                // Posted to the WebView's thread, since it builds a fragment and reads getUrl.
                webView.post(() -> {
                    // The sheet gets the current page URL with the configured host swapped for a
                    // fixed static host. Its listener reports the outcome as
                    // VKWebAppAccessTokenReceived or VKWebAppAccessTokenFailed.
                    OauthBottomFragment f = OauthBottomFragment.create(app_id, scope)
                            .setTokenListener(new OauthBottomFragment.TokenListener() {
                                @Override
                                public void onTokenReceived(String token) {
                                    // This local data hides the request string only inside
                                    // onTokenReceived; onCanceled still reads the original request
                                    // to echo its request_id.
                                    JSONObject data = new JSONObject();
                                    try {
                                        data.put("access_token", token);
                                        data.put("scope", scope);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callVKUI("VKWebAppAccessTokenReceived", data, null);
                                }

                                @Override
                                public void onCanceled() {
                                    callVKUI("VKWebAppAccessTokenFailed", generateVKUIErrorJSON(4, "User denied", getRequestID(data)),null);
                                }
                            })
                            .useVKUI(getWebView().getUrl().replace(Prefs.getVKUIHost(), "static.vk.com"));
                    // Trusted fragments get the token without showing the sheet.
                    if (isTrustedFragment()) {
                        f.forceToken();
                    } else {
                        f.show(getChildFragmentManager());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final void VKWebAppUpdatePostPromotionStatus(String data) {
            log("VKWebAppUpdatePostPromotionStatus", data, true);
        }

        // Технические
        @JavascriptInterface
        public void VKWebAppInit(String data) {
            log("VKWebAppInit", data, false);
            // After 150 ms the config is sent and the page revealed; if isError is true when the
            // delay ends, nothing happens.
            handler.postDelayed(() -> {
                if (!isError) {
                    Logger.d("sovalite-vkui", "Sending VKWebInit");
                    // The theme config reaches the page before it becomes visible.
                    sendVKWebAppUpdateConfig();
                    onWebViewSetup();
                }
            }, 150);
        }

        @JavascriptInterface
        public final void VKWebAppGetClientVersion(String data) {
            // Replies with platform android and the constant version, echoing the request_id from
            // data.
            log("VKWebAppGetClientVersion", data, false);
            try {
                JSONObject object = new JSONObject();
                object.put("platform", "android");
                object.put("version", OFFICAL_VK_SPOOF_VERSION);
                callVKUI("VKWebAppGetClientVersionResult", object, getRequestID(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final void VKWebAppSetViewSettings(String data) {
            log("VKWebAppSetViewSettings", data, false);
            try {
                JSONObject object = new JSONObject(data);
                String color;
                if (object.optString("action_bar_color").length() == 4) {
                    String[] parts = object.optString("action_bar_color").split("");
                    color = "#" + parts[2] + parts[2] + parts[3] + parts[3] + parts[4] + parts[4];
                } else
                    color = object.optString("action_bar_color");
                // Only "dark" sets lightStatusBar; any other or missing style clears it.
                lightStatusBar = object.optString("status_bar_style").equals("dark");
                String finalColor = color;
                // Color and icon changes are applied on the UI thread. With no color given, a dark
                // style falls back to a white strip, and bindStatusbar then applies the icon
                // color.
                handler.post(() -> {
                    if (!finalColor.isEmpty()) {
                        try {
                            statusbarView.setBackgroundColor(Color.parseColor(finalColor));
                        } catch (NumberFormatException e) {
                        }
                    } else if (lightStatusBar) statusbarView.setBackgroundColor(Color.WHITE);
                    bindStatusbar();
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final void VKWebAppShare(String data) {
            log("VKWebAppShare", data, false);
            try {
                // Sharing only logs the link; nothing is shown and no reply is sent.
                Logger.d("sova-vkui", "Trying to share " + new JSONObject(data).getString("link"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final void VKWebAppGetUserInfo(String data) {
            log("VKWebAppGetUserInfo", data, false);
            try {
                // A blocking API call made directly on the bridge thread. The user object is sent
                // as the result, and any failure leaves the page without a reply.
                JSONObject object = new UsersGetMeJSON().execSync();
                callVKUI("VKWebAppGetUserInfoResult", object, getRequestID(data));
            } catch (JSONException | VKAPIException | IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public final void VKWebAppGetGeodata(String data) {
            log("VKWebAppGetGeodata", data, true);
            // Replies with fixed coordinates as strings and available set to 1; no location lookup
            // is made.
            JSONObject providedData = new JSONObject();
            try {
                providedData.put("available", 1);
                providedData.put("lat", "50.4016974");
                providedData.put("long", "30.2518262");
                callVKUI("VKWebAppGeodataResult", providedData, getRequestID(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for null input, for JSON that fails to parse, or for a missing request_id key,
     * since optString is given null as the fallback.
     */
    final String getRequestID(String data) {
        if (data == null)
            return null;
        try {
            return new JSONObject(data).optString("request_id", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Tells the page which color scheme to use, based on whether the current theme is dark.
     */
    private void sendVKWebAppUpdateConfig() {
        JSONObject data = new JSONObject();
        try {
            data.put("scheme", ThemeEngine.getCurrentTheme().dark ? "client_dark" : "client_light");
            data.put("app", "vkclient");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callVKUI("VKWebAppUpdateConfig", data, null);
    }

    private WebView getWebView() {
        return webView;
    }

    /**
     * Logs the event, then hands the envelope built by generateVKUIJSON to the dispatching
     * overload.
     */
    private void callVKUI(String eventName, JSONObject data, String requestID) {
        Logger.d("sovalite-vkui", "callVKUI: eventName=" + eventName + ", data=" + data.toString() + ", requestID=" + requestID);
        JSONObject eventJson = generateVKUIJSON(eventName, data, requestID);
        callVKUI(eventJson);
    }

    /**
     * Builds the event envelope. For example, ("VKWebAppGetClientVersionResult",
     * {"platform":"android",...}, "7") gives
     * {"type":"VKWebAppGetClientVersionResult","data":{...},"request_id":"7"}, and request_id is
     * left out when it is null.
     */
    private JSONObject generateVKUIJSON(String eventName, JSONObject data, String requestID) {
        try {
            JSONObject finalData = new JSONObject();
            finalData.put("type", eventName);
            finalData.put("data", data);
            if (requestID != null)
                finalData.put("request_id", requestID);
            return finalData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Wraps the envelope as {"detail":...} and inlines its JSON text as the CustomEvent options in
     * a dispatchEvent script. Posting to the WebView lets bridge and callback threads send events;
     * with no WebView the event is dropped.
     */
    private void callVKUI(JSONObject eventJSON) {
        try {
            JSONObject customEvent = new JSONObject();
            customEvent.put("detail", eventJSON);
            String eventData = "window.dispatchEvent(new CustomEvent('VKWebAppEvent', " + customEvent + "));";
            if (webView != null) {
                webView.post(new sendToVKUI(this, eventData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fragment's WebView when it runs, not when it is built, so it targets whatever
     * WebView the fragment holds at that moment.
     */
    final static class sendToVKUI implements Runnable {
        final VKUIFragment fragment;
        final String data;

        sendToVKUI(VKUIFragment fragment, String data) {
            this.fragment = fragment;
            this.data = data;
        }

        @Override
        public final void run() {
            WebView webView = fragment.getWebView();
            if (webView != null)
                sendDataToWebView(webView, data);
        }
    }

    /**
     * evaluateJavascript runs the script text as is, and the fallback prefixes javascript: to run
     * it as a URL; no result is read back in either case.
     */
    private static void sendDataToWebView(WebView webView, String data) {
        // Сначала пробуем evaluateJavascript, при ошибке выполняем скрипт через loadUrl
        try {
            webView.evaluateJavascript(data, null);
        } catch (Exception e) {
            webView.loadUrl("javascript:" + data);
        }
    }

    /**
     * The action's handler object is sent unchanged through callVKUI(JSONObject), without the
     * type/data envelope that other replies get. The dialog is then canceled; a null handler only
     * closes it.
     */
    static final class AlertListener implements DialogInterface.OnClickListener {
        final JSONObject dialog;
        final VKUIFragment fragment;
        final AlertDialog.Builder builder;

        AlertListener(JSONObject dialog, VKUIFragment fragment, AlertDialog.Builder builder) {
            this.dialog = dialog;
            this.fragment = fragment;
            this.builder = builder;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            if (dialog != null)
                fragment.callVKUI(dialog);
            dialogInterface.cancel();
        }
    }

    /**
     * Subclasses return false so that consumeStatusBar neither offsets the WebView nor sizes the
     * status bar strip.
     */
    protected boolean useVKUIPadding() {
        return true;
    }

    /**
     * Subclasses return true to enable file and content access, turn off Safe Browsing, hide the
     * blur overlay and take tokens without showing the sheet.
     */
    protected boolean isTrustedFragment() {
        return false;
    }
}
