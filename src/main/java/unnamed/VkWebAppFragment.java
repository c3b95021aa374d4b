/*
 * Hosts a mini app or a plain web page in a WebView and answers the page's bridge calls. onCreate
 * picks the URL; onCreateView sets cookies, reuses or finds the WebView and configures it once;
 * onViewCreated loads the page after the account has session credentials, fetching them first when
 * absent. Page script calls VkJsBridge methods, exposed as AndroidBridge, on a WebView background
 * thread, and replies return through dispatchEvent as a VKWebAppEvent CustomEvent. pageLoaded, set
 * by the first finished page on the starting host, keeps setup and loading from repeating when the
 * view is recreated.
 */
package unnamed;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.blikoon.qrcodescanner.QrCodeActivity;

import im.delight.android.webview.AdvancedWebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.AppVersion;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiException;

public class VkWebAppFragment extends PaddedAdapterFragment implements BackInterceptor, Enableable {
    /**
     * Hosts that receive the remixat cookie carrying the current account's token.
     */
    private static final String[] COOKIE_DOMAINS = {".vk.com", "vk.me"};

    /**
     * Kept across view recreation: onCreateView moves this same instance into the new layout
     * instead of using the freshly inflated one, so history and page state survive.
     */
    AdvancedWebView webView;
    String url;
    /**
     * Parsed form of url; its host decides which navigations stay in the WebView and when the
     * first load counts as done.
     */
    Uri uri;
    private VkApp app;
    private View loadingView;
    /**
     * Becomes true once a page on the starting host has finished. After that, initWebView and the
     * session load in onViewCreated are skipped, and links to other hosts go to openInBrowser.
     */
    private boolean pageLoaded = false;
    /**
     * Whether the WebView rather than the loading view is shown; set at once outside VKUI mode,
     * otherwise by onPageReady after the page sends VKWebAppInit.
     */
    private boolean showWebView = false;
    /**
     * Checked by initPage before it sends the config and reveals the page.
     */
    private boolean cookiesSet = false;
    /**
     * True when the status bar wants dark icons; starts as the opposite of the theme's darkness
     * and is rewritten by VKWebAppSetViewSettings.
     */
    boolean darkStatusBar = !ThemeManager.getCurrentTheme().isDark;
    private View statusBarView;
    /**
     * Last insets handed in, kept so onCreateView can apply them to a freshly built layout.
     */
    private int topInset;
    private int bottomInset;

    /**
     * Defaults to true unless disableVkui stored false; in VKUI mode the page stays hidden until
     * it sends VKWebAppInit.
     */
    private boolean isVkuiMode;

    private Handler mainHandler = UiHelper.mainHandler;

    public static VkWebAppFragment newInstance(VkApp app) {
        VkWebAppFragment fragment = new VkWebAppFragment();
        Bundle args = new Bundle();
        args.putParcelable("app", app);
        fragment.setArguments(args);
        return fragment;
    }

    public static VkWebAppFragment newInstanceForUrl(String url) {
        VkWebAppFragment fragment = new VkWebAppFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before onCreate runs, since onCreate reads is_vkui from these same arguments.
     */
    public VkWebAppFragment disableVkui() {
        assert getArguments() != null;
        getArguments().putBoolean("is_vkui", false);
        return this;
    }

    @Override
    public boolean isFullscreenMode() {
        return true;
    }

    @Override
    public boolean hidesDock() {
        return true;
    }

    /**
     * Subclasses may override this: secure mode enables file and content access, disables Safe
     * Browsing, hides the close and menu buttons and makes token requests skip the visible sheet.
     */
    protected boolean isSecureMode() {
        return false;
    }

    /**
     * Used for navigations that leave the starting host once the first page has loaded.
     */
    protected void openInBrowser(Uri uri) {
        if (getActivity() != null) getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Drops the alpha byte: 0xff1a2b3c gives the string ff1a2b3c and then 1a2b3c; strings of any
     * other length are returned unchanged.
     */
    private String toHexColor(int color) {
        String s = Integer.toHexString(ThemeManager.getThemeColor(color));
        return s.length() == 8 ? s.substring(2) : s;
    }

    /**
     * Reads the bundled sl_vkui.css, joining its lines with no separator, fills each %name%
     * placeholder with a theme colour and injects the result as a style element in the page head.
     * The CSS travels as Base64 decoded by atob, so quotes inside it cannot break the javascript:
     * URL.
     */
    private void injectStyles(WebView webView) {
        try {
            StringBuilder buf = new StringBuilder();
            InputStream css = SVApp.instance.getAssets().open("sl_vkui.css");
            BufferedReader in = new BufferedReader(new InputStreamReader(css, StandardCharsets.UTF_8));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + Base64.encodeToString(buf.toString().replaceAll("%accent%",
                    "#" + toHexColor(2130968784)).replaceAll("%lightBg%", "#" + toHexColor(2130968656))
                    .replaceAll("%bg%", "#" + toHexColor(2130969490)).replaceAll("%lighterBg%",
                            "#" + toHexColor(2130968659)).replaceAll("%thirdBg%",
                            "#" + toHexColor(2130968657)).replaceAll("%textColor%",
                            "#" + toHexColor(2130969167)).replaceAll("%textColorPrimary%",
                            "#" + toHexColor(2130969167)).getBytes(), Base64.NO_WRAP) + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception e) {
            // A missing asset or a read error only skips the styling; the page itself is
            // untouched.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An app argument wins over a plain url; its webViewUrl is preferred, and app.url, which
        // VkApp never leaves null, is the fallback.
        if (getArguments() != null) {
            app = getArguments().getParcelable("app");
            if (app != null) {
                if (app.webViewUrl != null) url = app.webViewUrl;
                else url = app.url;
            } else {
                // a page's https://%s/... template given a host setting that holds a scheme keeps that scheme; an
                // article (ArticleFragment) has no "url" and builds its own
                url = getArguments().getString("url");
                if (url != null) url = url.replaceFirst("^https://(?=\\w+://)", "");
            }
            isVkuiMode = getArguments().getBoolean("is_vkui", true);
        }
        // uri stays null when no url was given; the navigation checks in the WebView client
        // compare hosts against it.
        if (url != null) uri = Uri.parse(url);
    }

    @Override
    public void setTopPadding(int topPadding) {
        super.setTopPadding(topPadding);
        topInset = topPadding;
        if (webView != null) {
            if (showsNavbar()) {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = topPadding;
                ((RelativeLayout.LayoutParams) statusBarView.getLayoutParams()).height = topPadding;
            }
        }
    }

    @Override
    public void setBottomPadding(int bottomPadding) {
        super.setBottomPadding(bottomPadding);
        bottomInset = bottomPadding;
        if (webView != null) {
            Logger.log("sova-vkui", "New navbar: "+bottomPadding);
            ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin = bottomPadding;
        }
    }

    protected int getTopInset() {
        return topInset;
    }

    protected boolean isVkui() {
        return isVkuiMode;
    }

    protected boolean showsNavbar() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        if (pageLoaded) return;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        boolean isSecureMode = isSecureMode();
        webSettings.setAllowFileAccess(isSecureMode);
        webSettings.setAllowContentAccess(isSecureMode);
        // Replaces the whole user agent with the single word Mobile.
        webSettings.setUserAgentString("Mobile");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(!isSecureMode);
        }
        // Remote debugging follows the app's own debuggable flag.
        WebView.setWebContentsDebuggingEnabled(
                (SVApp.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // API stats methods requested by the page never reach the network; they get a
                // local JSON body of response 1, so the page's call still completes.
                if (uri.toString().startsWith("https://api.vk.com/method/stats.")) {
                    Logger.log("sova-vkui", "Blocking request " + request.getUrl());
                    return statsResponse();
                } else if (uri.toString().startsWith("https://ad.pelraro.ru")) {
                    // Requests to this host get an empty body instead of a network response.
                    return new WebResourceResponse("text/text", "utf-8",
                            new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            private WebResourceResponse statsResponse() {
                String s = "{\"response\": 1}";
                return new WebResourceResponse("application/json", "utf-8",
                        new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Logger.log("sova-vkui", "Checking "+uri.getHost()+" and "+VkWebAppFragment.this.uri.getHost());
                if (pageLoaded && !Objects.equals(uri.getHost(), VkWebAppFragment.this.uri.getHost())) {
                    openInBrowser(uri);
                    return true;
                }
                if (url.startsWith("https://ad.pelraro.ru")) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (AppSettings.isVkuiTheming()) {
                    injectStyles(view);
                }
                super.onPageFinished(view, url);
                if (Objects.equals(Uri.parse(url).getHost(), uri.getHost()) && !pageLoaded) {
                    pageLoaded = true;
                    logLaunch();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                Bitmap bitmap = super.getDefaultVideoPoster();
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                }
                return bitmap;
            }
        });
        // Exposes VkJsBridge's annotated methods to page script as window.AndroidBridge.
        webView.addJavascriptInterface(new VkJsBridge(), "AndroidBridge");
        webView.addHttpHeader("x-requested-with", "com.vkontakte.android");
    }

    @Override
    public boolean consumeBackPress() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else return false;
    }

    protected void logLaunch() {
        // Only mini apps are recorded; plain url pages have no app id.
        if (app != null) new TrackAppOpenRequest(app.id).exec();
    }

    protected void onPageReady() {
        // The WebView is shown at once but the loading view is hidden half a second later, so the
        // two overlap briefly.
        showWebView = true;
        webView.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(this::hideLoading, 500);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void setCookies() {
        // Writes remixat with the current account's token and an expiry one day ahead;
        // onCreateView calls this each time, which renews the expiry.
        CookieManager cm = CookieManager.getInstance();
        for (String host : COOKIE_DOMAINS) {
            cm.setCookie(host, "remixat=" + AccountManager.getCurrentAccount().token + cookieExpiry() + "; secure=true");
        }
    }

    private String cookieExpiry() {
        // Formats now plus one day as EEE, dd-MMM-yyyy HH:mm:ss zzz in US locale; zzz prints the
        // device's time zone name.
        return "; expires=" + formatCookieDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
    }

    private String formatCookieDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        return dateFormat.format(date);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cookies go in before any load so the first request can carry them.
        setCookies();
        View view = inflater.inflate(R.layout.fragment_web_android, container, false);
        loadingView = view.findViewById(R.id.loading_view);
        if (!isVkui()) {
            showWebView = true;
        }
        // When the fragment outlives its view, the old WebView is detached from its old parent and
        // put in place of the inflated stub, keeping the loaded page.
        if (webView != null) {
            AdvancedWebView stub = view.findViewById(R.id.web_view);
            ViewGroup parent = (ViewGroup) stub.getParent();
            parent.removeView(stub);
            ViewGroup oldParent = (ViewGroup) webView.getParent();
            oldParent.removeView(webView);
            parent.addView(webView);
        } else {
            webView = view.findViewById(R.id.web_view);
        }
        // In VKUI mode the loading view covers until onPageReady; outside it the page shows at
        // once.
        loadingView.setVisibility(showWebView ? View.GONE : View.VISIBLE);
        webView.setVisibility(showWebView ? View.VISIBLE : View.GONE);
        statusBarView = view.findViewById(R.id.status_bar_view);
        if (AppSettings.isVkuiTheming()) {
            statusBarView.setBackgroundColor(ThemeManager.getThemeColor(2130968659));
        }
        view.findViewById(R.id.btn_close).setVisibility(isSecureMode() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_back).setOnClickListener(this::onCloseClick);
        View menuBtn = view.findViewById(R.id.btn_menu);
        // The menu acts on app fields, so it appears only for mini apps.
        menuBtn.setVisibility(app != null && !isSecureMode() ? View.VISIBLE : View.GONE);
        menuBtn.setOnClickListener(this::showMenu);
        initWebView();
        // Re-applies insets that arrived while there was no view.
        setTopPadding(topInset);
        setBottomPadding(bottomInset);
        return view;
    }

    /**
     * Casts the host to MainActivity2; requireNonNull throws when the fragment is detached.
     */
    private void onCloseClick(View v) {
        ((MainActivity2) Objects.requireNonNull(getActivity())).goBackNow();
    }

    /**
     * Options follow the app's state: add or remove depending on inMenu, and delete only when
     * installed. The menu callbacks below flip inMenu, so the next opening offers the other
     * action.
     */
    private void showMenu(View v) {
        List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.item_info, R.string.about_this));
        if (app.inMenu) items.add(new ActionSheetDialog.ActionSheetItem(R.id.item_remove_from_menu, R.string.remove_from_menu));
        else items.add(new ActionSheetDialog.ActionSheetItem(R.id.item_add_to_menu, R.string.add_to_menu));
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.item_share, R.string.share));
        if (app.installed) items.add(new ActionSheetDialog.ActionSheetItem(R.id.item_delete, R.string.delete, true));
        UiHelper.createActionSheet(getActivity())
                .setItems(items)
                .setClickListener(this::onMenuItemSelected)
                .present();
    }

    private boolean onMenuItemSelected(ActionSheetDialog.ActionSheetItem item) {
        switch (item.value) {
            case R.id.item_info:
                showFragment(UrlWebFragment.newInstanceFromTemplate("https://%s/about_service/?lang=%s&app_id=" + app.id));
                return true;
            case R.id.item_delete:
                // Callbacks arrive off the main thread, so UI work is posted; a successful
                // uninstall closes the page, a failure shows a generic error toast.
                new UninstallAppRequest(app.id).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        onAppUninstalled(data);
                    }

                    public void onAppUninstalled(Void data) {
                        UiHelper.postToMainThread(this::onUninstalled);
                    }

                    private void onUninstalled() {
                        closePage();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        UiHelper.postToMainThread(this::showError);
                    }

                    private void showError() {
                        Toast.makeText(getActivity(), R.string.error_unspecified, Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            case R.id.item_add_to_menu:
                // app.inMenu is set on the callback thread before the toast is posted; a failure
                // is only logged and changes nothing.
                new AddAppToMenuRequest(app.id).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        onAddedToMenu(data);
                    }

                    public void onAddedToMenu(Void data) {
                        app.inMenu = true;
                        UiHelper.postToMainThread(this::showAdded);
                    }

                    private void showAdded() {
                        Toast.makeText(getActivity(), R.string.added_to_menu, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                return true;
            case R.id.item_remove_from_menu:
                // Mirror of adding: inMenu is cleared only after the server accepts the removal.
                new RemoveAppFromMenuRequest(app.id).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        onRemovedFromMenu(data);
                    }

                    public void onRemovedFromMenu(Void data) {
                        app.inMenu = false;
                        UiHelper.postToMainThread(this::showRemoved);
                    }

                    private void showRemoved() {
                        Toast.makeText(getActivity(), R.string.removed_from_menu, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                return true;
            case R.id.item_share:
                if (getActivity() == null) return false;
                // Shares the app's public page link built from its id, not the embedded url.
                TextUtils2.shareText(getActivity(), "https://vk.com/app" + app.id);
                return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.log("sova-vkui", "Loading "+url);
        if (!pageLoaded) {
            // In VKUI mode the WebView stays hidden until the page announces itself with
            // VKWebAppInit.
            if (isVkui()) webView.setVisibility(View.GONE);
            AccountInfo account = AccountManager.getCurrentAccount();
            Runnable runnable = () -> applySession(account);
            if (account.credentials == null) {
                SessionLoader.load(new SessionLoader.SessionCallback() {
                    @Override
                    public void onCredentials(SessionLoader.Credentials credentials) {
                        UiHelper.postToMainThread(() -> saveSession(account, credentials, runnable));
                    }

                    // Stores the credentials on the shared account object, so later openings skip
                    // the fetch.
                    private static void saveSession(AccountInfo account, SessionLoader.Credentials credentials, Runnable runnable) {
                        account.credentials = credentials;
                        runnable.run();
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                runnable.run();
            }
        }
        // The light-status-bar flag exists from API 23; below that, or when darkStatusBar is
        // false, the flags are cleared.
        if (darkStatusBar && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            statusBarView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            statusBarView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Sets the sid and stid session cookies and flushes the cookie store before loadUrl, so the
     * first request can carry them.
     */
    private void applySession(AccountInfo account) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(".vk.com", "remix");
        SessionLoader.Credentials credentials = account.credentials;
        cookieManager.setCookie("m.vk.com", "remixsid=" + credentials.sid);
        cookieManager.setCookie("m.vk.com", "remixstid=" + credentials.stid);
        cookieManager.flush();
        webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 34423 is the request code VKWebAppOpenQR starts the scanner with; scanned text goes back
        // as VKWebAppOpenQRResult, and any other result code as VKWebAppOpenQRFailed with
        // error_type canceled.
        if (requestCode == 34423) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    dispatchEvent("VKWebAppOpenQRResult", new JSONObject().put("qr_data",
                            data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult")), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    dispatchEvent("VKWebAppOpenQRFailed", new JSONObject().put("error_type", "canceled")
                            .put("error_data", new JSONObject()), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 6013) {
            // 6013 is the request code of VKWebAppFriendsSearch; chosen ids go back as
            // VKWebAppFriendsFound, and a cancel sends nothing.
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");
                try {
                    JSONArray array = new JSONArray();
                    // Each id is unboxed into the array, e.g. the list 1, 5 becomes the JSON array
                    // [1,5].
                    for (int id: ids) array.put(id);
                    Logger.log("sova", "Got friends list "+ids);
                    dispatchEvent("VKWebAppFriendsFound", new JSONObject().put("ids", array), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds error_type client_error with error_data holding error_code and error_reason, plus
     * request_id when one is given; a JSON failure yields an empty object.
     */
    private JSONObject buildErrorData(int errorCode, String errorReason, String requestId) {
        try {
            JSONObject errorData = new JSONObject().put("error_code", errorCode)
                    .put("error_reason", errorReason);
            JSONObject data = new JSONObject();
            data.put("error_type", "client_error");
            data.put("error_data", errorData);
            if (requestId != null) data.put("request_id", requestId);
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    @SuppressLint("PrivateResource")
    private void showAlertDialog(JSONObject details) {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.abc_alert_dialog_title_material, null);
        builder.setView(view);
        builder.setTitle(details.optString("title"));
        builder.setMessage(details.optString("message"));
        JSONArray actions = details.optJSONArray("actions");
        if (actions != null) {
            // opt returns null past the end of the array, so a list with fewer actions simply
            // leaves those buttons out.
            JSONObject action1 = ((JSONObject)actions.opt(0));
            if (action1 != null) {
                builder.setPositiveButton(action1.optString("title"), new ActionButtonListener(action1.optJSONObject("handler"),
                        this, builder));
            }
            JSONObject action2 = ((JSONObject)actions.opt(1));
            if (action2 != null) {
                builder.setNegativeButton(action2.optString("title"), new ActionButtonListener(action2.optJSONObject("handler"),
                        this, builder));
            }
            JSONObject action3 = ((JSONObject)actions.opt(2));
            if (action3 != null) {
                builder.setNeutralButton(action3.optString("title"), new ActionButtonListener(action3.optJSONObject("handler"),
                        this, builder));
            }
        }
        builder.create().show();
    }

    /**
     * Calls marked unimplemented are logged under a separate tag from handled ones.
     */
    private void logEvent(String type, String data, boolean isUnimplemented) {
        // access tokens are kept out of the log
        String loggedData = data != null && data.contains("access_token") ? "<hidden>" : data;
        Logger.log(isUnimplemented ? "sovalite-vkui-stub" : "sovalite-vkui", "Got " + type + ": " + loggedData);
    }

    /**
     * Returns the request_id string from the JSON text, or null for null input, malformed JSON or
     * a missing key.
     */
    private String extractRequestId(String data) {
        if (data == null) return null;
        try {
            JSONObject json = new JSONObject(data);
            return json.optString("request_id", null);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Tells the page which colour scheme to use: space_gray for a dark theme, bright_light
     * otherwise.
     */
    private void sendUpdateConfig() {
        JSONObject data = new JSONObject();
        try {
            data.put("scheme", ThemeManager.getCurrentTheme().isDark ? "space_gray" : "bright_light");
            data.put("app", "vkclient");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchEvent("VKWebAppUpdateConfig", data, null);
    }

    private WebView getWebView() {
        return webView;
    }

    // bit 4 of the mask drops the request id
    private static void dispatchEventDefaults(VkWebAppFragment fragment, String eventName, JSONObject data, String requestId, int mask, Object obj) {
        // Only a null obj is accepted; anything else throws before an event is sent. Both token
        // callbacks pass mask 4, so their events go out without a top-level request_id.
        if (obj != null) {
            throw new UnsupportedOperationException("For some reasons VK doesn't allow obj == null!");
        }
        if ((mask & 4) != 0) {
            requestId = null;
        }
        fragment.dispatchEvent(eventName, data, requestId);
    }

    /**
     * Logs the call, wraps data as type, data and an optional request_id, and hands it to
     * pushEventToPage; callable off the main thread, since the script itself runs through
     * webView.post.
     */
    private void dispatchEvent(String eventName, JSONObject data, String requestId) {
        // access tokens are kept out of the log
        String loggedData = data.has("access_token") ? "<hidden>" : data.toString();
        Logger.log("sovalite-vkui", "callVKUI: eventName=" + eventName + ", data=" + loggedData + ", requestID=" + requestId);
        JSONObject jsonDetail = buildEventJson(eventName, data, requestId);
        pushEventToPage(jsonDetail);
    }

    private JSONObject buildEventJson(String eventName, JSONObject data, String requestId) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("type", eventName);
            detail.put("data", data);
            if (requestId != null) detail.put("request_id", requestId);
            return detail;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * The page receives window.dispatchEvent(new CustomEvent('VKWebAppEvent', {detail: ...})),
     * with the JSON text serving as the object literal. Nothing is sent while there is no WebView.
     */
    private void pushEventToPage(JSONObject detail) {
        try {
            JSONObject event = new JSONObject();
            event.put("detail", detail);
            String js = "window.dispatchEvent(new CustomEvent('VKWebAppEvent', " + event + "));";
            if (webView != null) webView.post(new EvaluateJsTask(this, js));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If evaluateJavascript throws, the same script is run by loading it as a javascript: URL.
     */
    private static void runJavascript(WebView view, String js) {
        try {
            view.evaluateJavascript(js, null);
        } catch (Exception e) {
            view.loadUrl("javascript:" + js);
        }
    }

    /**
     * Each public annotated method is callable from page script and runs on a WebView background
     * thread, so view updates are posted to the main thread. The same thread also carries
     * GetUserInfo's blocking request.
     */
    protected class VkJsBridge {
        /**
         * Calls that only log, marked unimplemented, are accepted without any reply to the page.
         */
        @JavascriptInterface
        public void VKWebAppResizeWindow(String data) {
            logEvent("VKWebAppResizeWindow", data, true);
        }

        @JavascriptInterface
        final public void VKWebAppAlert(String json) {
            logEvent("VKWebAppAlert", json, false);
            try {
                JSONObject json1 = new JSONObject(json);
                String style = json1.optString("style");
                mainHandler.post(() -> showAlert(style, json1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void showAlert(String style, JSONObject json1) {
            // Only the alert style opens a dialog; other styles are parsed and dropped.
            switch (style) {
                case "alert":
                    showAlertDialog(json1);
                    break;
            }
        }

        @JavascriptInterface
        public void VKWebAppInit(String data) {
            logEvent("VKWebAppInit", data, false);
            mainHandler.post(this::initPage);
        }

        private void initPage() {
            if (!cookiesSet) {
                Logger.log("sovalite-vkui", "Sending VKWebInit");
                sendUpdateConfig();
                onPageReady();
            }
        }

        @JavascriptInterface
        public void VKWebAppOpenQR(String data) {
            logEvent("VKWebAppOpenQR", data, false);
            // The result returns through onActivityResult under this request code.
            VkWebAppFragment.this.startActivityForResult(
                    new Intent(getActivity(), QrCodeActivity.class), 34423);
        }

        @JavascriptInterface
        public void VKWebAppCallAPIMethod(String data) {
            logEvent("VKWebAppCallAPIMethod", data, true);
            try {
                JSONObject request = new JSONObject(data);
                // An absent request_id gives an empty string; the result then omits request_id
                // inside its data, while the event still carries the empty string as its id.
                String requestId = request.optString("request_id");
                // Calls without a method, and stats methods, get no reply at all.
                if (!request.has("method")) return;
                String apiMethod = request.optString("method");
                if (apiMethod.startsWith("stats.")) return;
                // A missing params object throws here and lands in the outer catch, so the page
                // gets no reply.
                JSONObject params = request.getJSONObject("params");
                // When the page sends no access_token, the literal word invalid is sent in its
                // place.
                if (!params.has("access_token")) params.put("access_token", "invalid");
                ApiMethodRequest req = new ApiMethodRequest(apiMethod, params);
                req.isExternal = true;
                // dispatchEvent posts the script itself, so the success callback needs no thread
                // switch; failures are only logged and the page gets no reply.
                req.exec(new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("response", data);
                            if (!requestId.isEmpty()) result.put("request_id", requestId);
                            dispatchEvent("VKWebAppCallAPIMethodResult", result, requestId);
                        } catch (JSONException e) {
                            e.printStackTrace();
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
            logEvent("VKWebAppGetAuthToken", data, false);
            try {
                JSONObject params = new JSONObject(data);
                // app_id and scope are required; missing either throws JSONException, and no sheet
                // is shown and nothing is sent.
                int appId = params.getInt("app_id");
                String scope = params.getString("scope");
                // The sheet is built and shown on the WebView's UI thread, not on the bridge
                // thread.
                webView.post(() -> requestAccessToken(appId, scope, params, data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void requestAccessToken(int appId, String scope, JSONObject params, String data) {
            // On a token the page gets VKWebAppAccessTokenReceived with the token and the
            // requested scope, and the app is marked installed so later requests take the silent
            // path. On cancel it gets VKWebAppAccessTokenFailed with client error 4, whose data
            // still carries the request id.
            VkAuthSheet sheet = VkAuthSheet.newInstance(appId, scope)
                    .setListener(new VkAuthSheet.VkAuthListener() {
                        @Override
                        public void onTokenReceived(String token) {
                            JSONObject result = new JSONObject();
                            try {
                                result.put("access_token", token);
                                result.put("scope", scope);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dispatchEventDefaults(VkWebAppFragment.this, "VKWebAppAccessTokenReceived", result, params.optString("request_id"), 4, null);
                            if (app != null) app.installed = true;
                        }

                        @Override
                        public void onAuthCancelled() {
                            dispatchEventDefaults(VkWebAppFragment.this, "VKWebAppAccessTokenFailed",
                                    buildErrorData(4, "User denied", extractRequestId(data)), null, 4, null);
                        }
                    })
                    .setSourceUrl(getWebView().getUrl().replace(AppSettings.getVkuiHost(), "static.vk.com"));
            // Secure mode or an app that has been authorized before takes the silent path, where
            // the sheet never appears.
            if (isSecureMode() || (app != null && app.installed)) {
                sheet.reopenAuth();
            } else {
                sheet.showIn(getChildFragmentManager());
            }
        }

        @JavascriptInterface
        final public void VKWebAppGetClientVersion(String data) {
            logEvent("VKWebAppGetClientVersion", data, false);
            try {
                JSONObject response = new JSONObject();
                response.put("platform", "android");
                response.put("version", AppVersion.getString(AppVersion.Key.OFFICIAL_VERSION_STR));
                dispatchEvent("VKWebAppGetClientVersionResult", response, extractRequestId(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        final public void VKWebAppSetViewSettings(String data) {
            logEvent("VKWebAppSetViewSettings", data, false);
            try {
                JSONObject settings = new JSONObject(data);
                String color = settings.optString("action_bar_color");
                // Example: #1af has length 4 and becomes #11aaff; six-digit values and colour
                // names pass through unchanged.
                if (settings.optString("action_bar_color").length() == 4) {
                    // expand #rgb to #rrggbb
                    String c = settings.optString("action_bar_color");
                    color = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
                }
                // Only status_bar_style dark asks for dark icons. The flag is written here on the
                // bridge thread and read by applyStatusBarColor after the post.
                darkStatusBar = settings.optString("status_bar_style").equals("dark");
                String finalColor = color;
                mainHandler.post(() -> applyStatusBarColor(finalColor));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * An empty colour with dark icons falls back to a white bar; a colour Color.parseColor
         * rejects leaves the bar as it was. The icon flag then follows darkStatusBar, as in
         * onViewCreated.
         */
        private void applyStatusBarColor(String color) {
            if (!color.isEmpty()) {
                try {
                    statusBarView.setBackgroundColor(Color.parseColor(color));
                } catch (IllegalArgumentException ignored) {
                }
            } else if (darkStatusBar) {
                statusBarView.setBackgroundColor(0xFFFFFFFF);
            }
            if (darkStatusBar && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                statusBarView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                statusBarView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        @JavascriptInterface
        final public void VKWebAppShare(String data) {
            // Only logs the link; nothing is shared and the page gets no reply. A missing link
            // throws and is logged.
            logEvent("VKWebAppShare", data, false);
            try {
                JSONObject request = new JSONObject(data);
                Logger.log("sova-vkui", "Trying to share "+request.getString("link"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        final public void VKWebAppGetUserInfo(String data) {
            logEvent("VKWebAppGetUserInfo", data, false);
            try {
                // Runs the request synchronously, blocking the bridge thread until it answers; any
                // API, IO or JSON failure is only logged and the page gets no reply.
                JSONObject json = ((JSONObject)new GetSelfRequest().execSync());
                dispatchEvent("VKWebAppGetUserInfoResult", json, extractRequestId(data));
            } catch (JSONException | ApiException | IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        final public void VKWebAppGetGeodata(String data) {
            logEvent("VKWebAppGetGeodata", data, true);
            // Geodata isn't supported, so fixed coordinates are sent
            JSONObject result = new JSONObject();
            try {
                // available is 1, and both coordinates are sent as strings.
                result.put("available", 1);
                result.put("lat", "50.4500000");
                result.put("long", "30.5200000");
                dispatchEvent("VKWebAppGeodataResult", result, extractRequestId(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppViewUpdateNavigationState(String data) {
            logEvent("VKWebAppViewUpdateNavigationState", data, true);
        }

        @JavascriptInterface
        public void VKWebAppLibverifyCheck(String data) {
            logEvent("VKWebAppLibverifyCheck", data, true);
        }

        @JavascriptInterface
        public void articleUpdate(String data) {
            logEvent("articleUpdate", data, true);
        }

        @JavascriptInterface
        public void articlePhotoView(String data) {
            // Each entry of photos is an array of sizes handed to Photo.addSizes; index chooses
            // the photo shown first.
            logEvent("articlePhotoView", data, false);
            try {
                JSONObject jsonObject = new JSONObject(data);
                ArrayList<Photo> photos = new ArrayList<>();
                JSONArray array = jsonObject.getJSONArray("photos");
                for (int i = 0; i < array.length(); i++) {
                    photos.add(new Photo().addSizes(array.getJSONArray(i)));
                }
                int position = jsonObject.getInt("index");
                UiHelper.showPhotoPreview(getActivity(), null, photos, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppScroll(String data) {
            logEvent("VKWebAppScroll", data, true);
        }

        @JavascriptInterface
        public void VKWebAppRedirect(String data) {
            logEvent("VKWebAppRedirect", data, true);
        }

        @JavascriptInterface
        public void VKWebAppClose(String data) {
            // Closing goes through MainActivity2 on the main thread, like the close button.
            logEvent("VKWebAppClose", data, false);
            if (getActivity() != null) {
                mainHandler.post(this::closeActivity);
            }
        }

        private void closeActivity() {
            ((MainActivity2) getActivity()).goBackNow();
        }

        @JavascriptInterface
        final public void VKWebAppUpdatePostPromotionStatus(String data) {
            logEvent("VKWebAppUpdatePostPromotionStatus", data, true);
        }

        @JavascriptInterface
        public void VKWebAppFriendsSearch(String data) {
            // multi picks selectable_multi over selectable, ids become the preselected users and
            // the current user's id goes as user_id. Any failure, such as missing ids, is caught
            // and only logged.
            logEvent("VKWebAppFriendsSearch", data, false);
            try {
                JSONObject req = new JSONObject(data);
                boolean canSelectMulti = req.optBoolean("multi");
                JSONArray idsRaw = req.getJSONArray("ids");
                ArrayList<Integer> selected = new ArrayList<>(idsRaw.length());
                for (int i = 0; i < idsRaw.length(); i++) {
                    selected.add(idsRaw.getInt(i));
                }
                Bundle args = new Bundle();
                args.putInt("user_id", AccountManager.getCurrentId());
                args.putBoolean(canSelectMulti ? "selectable_multi" : "selectable", true);
                args.putIntegerArrayList("ids", selected);
                FragmentWrapperActivity.start(Objects.requireNonNull(getActivity()), FriendSelectorScreen.class, args, 6013);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void VKWebAppGroupCreated(String data) {
            // Not logged; a non-zero group id closes the page, and a zero or missing id does
            // nothing.
            try {
                int groupId = new JSONObject(data).optInt("id", 0);
                if (groupId != 0 && getActivity() != null) {
                    mainHandler.post(this::closeActivityAfterGroup);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void closeActivityAfterGroup() {
            ((MainActivity2) getActivity()).goBackNow();
        }

        @JavascriptInterface
        public void VKWebAppOpenContacts(String data) {
            logEvent("VKWebAppOpenContacts", data, true);
        }

        @JavascriptInterface
        public void VKWebAppOpenPayForm(String data) {
            logEvent("VKWebAppOpenPayForm", data, true);
        }

        @JavascriptInterface
        public void VKWebAppAddToFavourites(String data) {
            logEvent("VKWebAppAddToFavourites", data, true);
        }

        @JavascriptInterface
        public void VKWebAppGetPhoneNumber(String data) {
            logEvent("VKWebAppGetPhoneNumber", data, true);
        }

        @JavascriptInterface
        public void VKWebAppGetEmail(String data) {
            logEvent("VKWebAppGetEmail", data, true);
        }

        @JavascriptInterface
        public void VKWebAppOpenLiveCoverCamera(String data) {
            logEvent("VKWebAppOpenLiveCoverCamera", data, true);
        }

        @JavascriptInterface
        public void VKWebAppLibverifyRequest(String data) {
            logEvent("VKWebAppLibverifyRequest", data, true);
        }
    }

    /**
     * Posted to the WebView; it reads the fragment's WebView when it runs and skips the script
     * when there is none.
     */
    static final class EvaluateJsTask implements Runnable {
        final VkWebAppFragment owner;
        final String js;

        EvaluateJsTask(VkWebAppFragment webFragment, String str) {
            owner = webFragment;
            js = str;
        }

        public final void run() {
            WebView view = owner.getWebView();
            if (view != null) runJavascript(view, js);
        }
    }

    /**
     * Sends the action's handler object to the page as the event detail, then cancels the dialog;
     * with a null handler the press only closes the dialog.
     */
    static final class ActionButtonListener implements DialogInterface.OnClickListener {
        final JSONObject handler;
        final VkWebAppFragment owner;
        final AlertDialog.Builder dialogBuilder;

        ActionButtonListener(JSONObject handler, VkWebAppFragment fragment, AlertDialog.Builder builder) {
            this.handler = handler;
            owner = fragment;
            dialogBuilder = builder;
        }

        public final void onClick(DialogInterface dialog, int which) {
            JSONObject handlerJson = handler;
            if (handlerJson != null) owner.pushEventToPage(handlerJson);
            dialog.cancel();
        }
    }
}
