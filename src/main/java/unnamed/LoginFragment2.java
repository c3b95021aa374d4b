/*
 * Signs a user in through an OAuth page in a WebView and turns the redirect into a stored account.
 * onCreateView loads the authorize URL, adds a stylesheet to each loaded page and watches
 * navigations for the redirect page. A token on that page triggers a profile request, after which
 * the account is saved and made current, and the first tab's navigation is rebuilt. A broadcast
 * receiver reloads the page on the app's reload action, and insets are stored so they apply once
 * the view exists.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Stack;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.bottomnav.BottomNavTab;
import ru.quavorio.sovalite.core.ApiConstants;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;

public class LoginFragment2 extends PaddedAdapterFragment implements BackInterceptor, ApiConstants {
    public static Class<? extends Fragment> getFragmentClass() {
        return LoginFragment.class;
    }

    View rootView;
    /**
     * Registered in onCreateView and unregistered in onDestroy; reloads the authorize page when
     * the app's OAuth reload action arrives.
     */
    BroadcastReceiver reloadReceiver;
    /**
     * Last top inset received, kept so that a value set before the view exists is applied at the
     * end of onCreateView.
     */
    int topInset;

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(reloadReceiver);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_vk, container, false);
        rootView = view;
        // The OAuth host and client id are read from settings each time the URL is built, while
        // the redirect host stays fixed.
        final String url = String.format("https://%s/authorize?client_id=%s&display=mobile&redirect_uri=https://%s/blank.html&response_type=token&v=5.103&revoke=1&scope=notify,friends,photos,audio,video,docs,status,notes,pages,wall,groups,messages,offline,notifications,stories",
                AppSettings.getOauthUrl(), Integer.valueOf(AppSettings.getClientId()), "oauth.vk.com");
        WebView webView = view.findViewById(R.id.content);
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds the URL instead of reusing the captured one, so changed settings take
                // effect on reload.
                webView.loadUrl(String.format("https://%s/authorize?client_id=%s&display=mobile&redirect_uri=https://%s/blank.html&response_type=token&v=5.103&revoke=1&scope=notify,friends,photos,audio,video,docs,status,notes,pages,wall,groups,messages,offline,notifications,stories",
                        AppSettings.getOauthUrl(), Integer.valueOf(AppSettings.getClientId()), "oauth.vk.com"));
            }
        };
        // Not exported, so only broadcasts from inside the app reach this receiver.
        getActivity().registerReceiver(reloadReceiver, new IntentFilter("ru.quavorio.sovalite.action.RELOAD_OAUTH"), Context.RECEIVER_NOT_EXPORTED);
        view.findViewById(R.id.toolbar).setOnClickListener(this::openProxySettings);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Adds a stylesheet link to the page head after every finished load.
                final String script = "var a=document.createElement('link');a.type='text/css';a.rel='stylesheet';a.href='https://styles.example/sova-lite/oauth-style.css';document.head.appendChild(a);";
                Logger.log("sova", "Executing js: " + script);
                view.evaluateJavascript(script, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only the redirect page on the fixed host is inspected; every other URL gets the
                // default handling.
                if ("oauth.vk.com".equals(uri.getHost()) && "/blank.html".equals(uri.getPath())) {
                    Logger.log("sova", "Caught login");
                    // A fragment that does not start with the token leaves the screen through the
                    // activity's back press.
                    if (!uri.getFragment().startsWith("access_token")) {
                        getActivity().onBackPressed();
                        return false;
                    }
                    // The fragment is split on '&' and each pair on '='. The first pair's value is
                    // the token and the third pair's value is parsed as the user id; for example,
                    // access_token=abc&x=1&user_id=42 gives token abc and id 42.
                    String[] params = uri.getFragment().split("&");
                    String accessToken = params[0].split("=")[1];
                    int userId = Integer.parseInt(params[2].split("=")[1]);
                    ProgressDialog dialog = new ProgressDialog(view.getContext());
                    dialog.setMessage(getResources().getString(R.string.started_loading));
                    // Showing and closing the dialog, and finishLogin, are all posted to the main
                    // handler, which keeps UI work on the main thread.
                    UiHelper.mainHandler.post(dialog::show);
                    new GetUsersRequest(userId, new String[]{"status", "photo_200"}).param("access_token", accessToken).exec(new ApiCallback<List<UserProfile>>() {
                        @Override
                        public void onSuccess(List<UserProfile> result) {
                            UserProfile user = result.get(0);
                            AccountInfo account = new AccountInfo();
                            account.id = userId;
                            // The account is marked active by default only when it is the first
                            // one stored.
                            account.isActive = AccountManager.getAccounts().isEmpty();
                            account.lastLogin = System.currentTimeMillis();
                            account.token = accessToken;
                            account.name = user.firstName + " " + user.lastName;
                            account.avatar = user.photo200;
                            AccountManager.insertAccount(account);
                            if (!AccountManager.getAccounts().isEmpty()) {
                                AccountManager.switchAccount(account);
                            }
                            // Registers push for the new account, and the flag records that this
                            // has been done.
                            AccountManager.registerPushToken(account);
                            AppSettings.setPushesRegistered(true);
                            UiHelper.mainHandler.post(() -> finishLogin(dialog));
                        }

                        private void finishLogin(ProgressDialog dialog) {
                            // Rebuild the navigation stack of the start tab for the new account
                            dialog.cancel();
                            MainActivity2 activity = (MainActivity2) getActivity();
                            activity.getNavState().stacksByTab.clear();
                            // Uses tab 0 when the drawer is enabled, otherwise the ordinal of the
                            // first visible bottom tab. After the clear above, that tab gets a
                            // fresh stack seeded with a new instance of its main fragment class.
                            int resolvedTab = AppSettings.isDrawerEnabled() ? 0 : BottomNavTab.visibleTabs.get(0).ordinal();
                            activity.getNavState().currentTab = resolvedTab;
                            if (activity.getNavState().stacksByTab.indexOfKey(resolvedTab) == -1) {
                                activity.getNavState().stacksByTab.put(resolvedTab, new Stack<>());
                            }
                            if (activity.getNavState().stacksByTab.get(resolvedTab).isEmpty()) {
                                try {
                                    activity.getNavState().stacksByTab.get(resolvedTab).add(MainActivity2.mainTabFragments.get(resolvedTab).newInstance());
                                } catch (Exception e) {
                                    // If the fragment cannot be instantiated, the stack stays
                                    // empty and the error is only printed.
                                    e.printStackTrace();
                                }
                            }
                            activity.onTabsChanged();
                            activity.showMiniPlayer();
                        }

                        @Override
                        public void onFailed(Exception e) {
                            // On failure only the dialog closes; no account is stored.
                            UiHelper.mainHandler.post(dialog::cancel);
                        }
                    });
                }
                // The default result lets the WebView go on loading the URL.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        Logger.log("sova", "Loading login url: " + url);
        webView.loadUrl(url);
        // Applies an inset that arrived before the view existed.
        setTopPadding(topInset);
        return view;
    }

    private void openProxySettings(View view) {
        ((MainActivity2) getActivity()).presentFragment(ProxySettingsFragment.newInstance(true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setTopPadding(int topInset) {
        // Stores the inset and, once the view exists, moves the toolbar down by it through its top
        // margin.
        this.topInset = topInset;
        if(rootView != null)
            ((ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.toolbar).getLayoutParams()).topMargin = topInset;
    }

    @Override
    public void setBottomPadding(int bottomInset) {
        if (rootView != null) {
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), bottomInset);
        }
    }

    @Override
    public boolean hidesDock() {
        // Always hides the dock.
        return true;
    }
}
