/*
 * Shows an OAuth authorization page in a WebView and turns a successful redirect into a stored
 * account. onCreateView builds the authorize URL from Prefs, loads it, and registers a broadcast
 * receiver that reloads the same URL after the OAuth settings change; onDestroy unregisters that
 * receiver. The WebViewClient adds a stylesheet to each finished page and watches for the
 * blank.html redirect, whose URL fragment holds the token and user id. Those are used for a
 * UsersGet request, and its success callback builds and activates an Account and then resets the
 * host activity's navigation to slot 0. Status-bar height is cached in a field so it can be
 * applied once the root view exists.
 */
package ru.quavorio.sovalite.fragments.auth;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Stack;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.users.UsersGet;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.SLBaseFragment;
import ru.quavorio.sovalite.fragments.settings.APIPreferencesFragment;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ViewUtils;

/**
 * VK oauth login fragment
 */
@SuppressWarnings("FieldCanBeLocal")
public class LoginFragment extends SLBaseFragment implements Constants, HideableNavigationFragment {
    /**
     * Inflated root, kept so the inset callbacks can adjust it; null until onCreateView runs.
     */
    View root;
    /**
     * Created and registered in onCreateView, and unregistered in onDestroy.
     */
    BroadcastReceiver receiver;
    /**
     * Last status-bar height passed to consumeStatusBar, reapplied at the end of onCreateView.
     */
    int statusbar;

    /**
     * Returns a DirectLoginFragment instance, not a LoginFragment.
     */
    public static Fragment getLoginFragment() {
        return new DirectLoginFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Creates user login web form
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_layout, container, false);
        this.root = v;
        // Host and client id come from Prefs and the redirect is fixed to oauth.vk.com/blank.html;
        // response_type=token means the token comes back in the redirect URL's fragment rather
        // than its query.
        String authUrl = String.format("https://%s/authorize?client_id=%s&display=mobile&redirect_uri=https://%s/blank.html&response_type=token&v=5.103&revoke=1&scope=notify,friends,photos,audio,video,docs,status,notes,pages,wall,groups,messages,offline,notifications,stories",
                Prefs.getOAuth(), Prefs.getClientId(), "oauth.vk.com");
        WebView oauthView = v.findViewById(R.id.oauth_view);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds the URL from Prefs on every broadcast, so a host or client id changed
                // in settings takes effect without recreating the fragment.
                oauthView.loadUrl(String.format("https://%s/authorize?client_id=%s&display=mobile&redirect_uri=https://%s/blank.html&response_type=token&v=5.103&revoke=1&scope=notify,friends,photos,audio,video,docs,status,notes,pages,wall,groups,messages,offline,notifications,stories",
                        Prefs.getOAuth(), Prefs.getClientId(), "oauth.vk.com"));
            }
        };
        // Only broadcasts with this exact action string trigger the reload above.
        getActivity().registerReceiver(receiver, new IntentFilter("ru.quavorio.sovalite.action.RELOAD_OAUTH"));
        v.findViewById(R.id.iv_settings).setOnClickListener(c -> {
            ((ContainerActivity) getActivity()).navigate(APIPreferencesFragment.newInstance(true));
        });
        oauthView.getSettings().setJavaScriptEnabled(true);
        oauthView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page, appending a stylesheet link to the document head.
                String javascript = "var a=document.createElement('link');a.type='text/css';" +
                        "a.rel='stylesheet';a.href='https://styles.example/oauth-style.css';" +
                        "document.head.appendChild(a);";
                Logger.d("sova", "Executing js: " + javascript);
                view.evaluateJavascript(javascript, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                Uri uri = Uri.parse(request);
                // Only the redirect to oauth.vk.com/blank.html is handled; every other URL falls
                // through to the super call below.
                if ("oauth.vk.com".equals(uri.getHost()) && "/blank.html".equals(uri.getPath())) {
                    Logger.d("sova", "Caught login");
                    // A fragment that does not begin with access_token, as with an OAuth error
                    // reply, makes the activity go back instead of creating an account.
                    if (!uri.getFragment().startsWith("access_token")) {
                        getActivity().onBackPressed();
                        return false;
                    }
                    // Parameters are read by position: for the fragment
                    // "access_token=abc&expires_in=0&user_id=42" the token is "abc" (first pair)
                    // and the id is 42 (third pair).
                    String[] splitFragment = uri.getFragment().split("&");
                    String token = splitFragment[0].split("=")[1];
                    int id = Integer.parseInt(splitFragment[2].split("=")[1]);
                    ProgressDialog dialog = new ProgressDialog(view.getContext());
                    dialog.setMessage(getResources().getString(R.string.loading));
                    // The dialog is shown through the UI handler rather than directly.
                    ViewUtils.uiHandler.post(dialog::show);
                    // The new token is passed explicitly as access_token, so the request runs for
                    // the account being added.
                    new UsersGet(id, new String[]{"status", "photo_200"}).param("access_token", token).exec(new ApiCallback<List<UserProfile>>() {
                        @Override
                        public void onSuccess(List<UserProfile> data) {
                            UserProfile user = data.get(0);
                            Account account = new Account();
                            account.id = id;
                            // The account is marked active only when no accounts were stored
                            // before it is added.
                            account.isActive = AccountsManager.getAccountsReference().isEmpty();
                            account.lastLogin = System.currentTimeMillis();
                            account.accessToken = token;
                            account.name = user.firstName + " " + user.lastName;
                            account.avatar = user.photo200;
                            AccountsManager.addAccount(account);
                            if (!AccountsManager.getAccountsReference().isEmpty())
                                AccountsManager.switchAccount(account);
                            AccountsManager.registerPushes(account);
                            Prefs.setRegisteredPushes(true);
                            // Navigation changes are posted to the UI thread because the API
                            // callback is not assumed to run there.
                            ViewUtils.uiHandler.post(() -> {
                                dialog.cancel();
                                ContainerActivity activity = (ContainerActivity) getActivity();
                                // Clears all tab stacks and selects slot 0, so the user starts
                                // from a fresh first tab after logging in.
                                activity.getData().openedFragments.clear();
                                activity.getData().openedSlot = 0;
                                if (activity.getData().openedFragments.indexOfKey(0) == -1)
                                    activity.getData().openedFragments.put(0, new Stack<>());
                                if (activity.getData().openedFragments.get(0).isEmpty())
                                    try {
                                        // Seeds the empty slot-0 stack with a new instance from
                                        // the slot-0 entry of slotToFragment; if that fails the
                                        // stack stays empty and the exception is only printed.
                                        activity.getData().openedFragments.get(0).add(ContainerActivity.slotToFragment.get(0).newInstance());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                activity.updateCurrentTab();
                                activity.showNavigation();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            // On failure only the dialog is closed; the WebView stays where it is.
                            ViewUtils.uiHandler.post(dialog::cancel);
                        }
                    });
                }
                // Returns the default result for every URL, including the caught redirect, so the
                // WebView loads it itself.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        Logger.d("sova", "Loading login url: " + authUrl);
        oauthView.loadUrl(authUrl);
        // Applies a status-bar height received before root existed, since consumeStatusBar skips
        // the margin while root is null.
        consumeStatusBar(statusbar);
        return v;
    }

    @Override
    public void consumeStatusBar(int height) {
        // Stored even when the view is not yet created, for reuse in onCreateView.
        statusbar = height;
        if (root != null) {
            ((ViewGroup.MarginLayoutParams) root.findViewById(R.id.iv_settings).getLayoutParams()).topMargin = height;
        }
    }

    @Override
    public void consumeNavigationBar(int height) {
        // The navigation-bar height becomes bottom padding of the whole root, and the other
        // paddings are kept.
        if (root != null)
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), height);
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }
}
