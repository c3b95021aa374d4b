/*
 * Runs an OAuth implicit-grant login in a WebView and turns the redirect into a stored account.
 * The authorize URL is built from the OAuth host and client id in Prefs, and a RELOAD_OAUTH
 * broadcast loads it again with the current values. When the page goes to the blank.html redirect,
 * the token and user id are taken from the URL fragment, and UsersGet fetches the profile with
 * that token. The account is then saved, switched to and registered for pushes. The UI steps run
 * on the main looper: opened fragments are reset to slot 0 and navigation is shown again. Status
 * and navigation bar heights become a margin and a padding.
 */
package ru.quavorio.sovalite.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.general.UsersGet;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.SLBaseFragment;
import ru.quavorio.sovalite.utils.Logger;

public class LoginFragment extends SLBaseFragment implements Constants, HideableNavigationFragment {
    /**
     * Last status bar height seen, kept so onCreateView can apply it once root exists.
     */
    int statusbar;
    View root;
    /**
     * Registered on the activity in onCreateView and unregistered in onDestroy.
     */
    BroadcastReceiver receiver;

    public static Fragment getLoginFragment() {
        // Callers get a DirectLoginFragment rather than an instance of this class.
        return new DirectLoginFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = root = inflater.inflate(R.layout.login_layout, container, false);
        // response_type=token makes the server put the token in the fragment of the redirect URI,
        // which shouldOverrideUrlLoading watches for.
        String u = String.format("https://%s/authorize?client_id=%s&display=mobile&redirect_uri=https://%s/blank.html&response_type=token&v=5.92&revoke=1&scope=notify,friends,photos,audio,video,docs,status,notes,pages,wall,groups,messages,offline,notifications,stories", Prefs.getOAuth(), Prefs.getClientId(), "oauth.vk.com");
        WebView wv = v.findViewById(R.id.oauth_view);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Built again from Prefs when the broadcast arrives, so a changed host or client
                // id is used without recreating the fragment.
                wv.loadUrl(String.format("https://%s/authorize?client_id=%s&display=mobile&redirect_uri=https://%s/blank.html&response_type=token&v=5.92&revoke=1&scope=notify,friends,photos,audio,video,docs,status,notes,pages,wall,groups,messages,offline,notifications,stories", Prefs.getOAuth(), Prefs.getClientId(), "oauth.vk.com"));
            }
        };
        getActivity().registerReceiver(receiver, new IntentFilter("ru.quavorio.sovalite.action.RELOAD_OAUTH"));

        v.findViewById(R.id.iv_settings).setOnClickListener(vv -> ((ContainerActivity) getActivity()).navigate(APIPreferencesFragment.newInstance(true)));

        // JavaScript is needed for the login page itself and for the stylesheet injection in
        // onPageFinished.
        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injects the custom stylesheet into the OAuth page
                Logger.d("sova", "Executing js: var a=document.createElement('link');a.type='text/css';a.rel='stylesheet';a.href='https://styles.example/oauth-style.css';document.head.appendChild(a);");
                // Runs after every finished page, adding a link element to the page head so it
                // loads an external stylesheet.
                view.evaluateJavascript("var a=document.createElement('link');a.type='text/css';a.rel='stylesheet';a.href='https://styles.example/oauth-style.css';document.head.appendChild(a);", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only the redirect to /blank.html on the OAuth host is handled here; every other
                // URL falls through to the default loading.
                if ("oauth.vk.com".equals(uri.getHost()) && "/blank.html".equals(uri.getPath())) {
                    Logger.d("sova", "Caught login");
                    Handler h = new Handler(Looper.getMainLooper());
                    // A fragment not starting with access_token counts as a login that produced no
                    // token, and the screen is left through onBackPressed.
                    if (!uri.getFragment().startsWith("access_token")) {
                        getActivity().onBackPressed();
                        return false;
                    }
                    // Pairs are read by position: the first gives the token and the third the user
                    // id, so access_token=abc&expires_in=0&user_id=7 yields token abc and id 7.
                    String[] data = uri.getFragment().split("&");
                    String accessToken = data[0].split("=")[1];
                    int userId = Integer.parseInt(data[2].split("=")[1]);
                    final ProgressDialog progressDialog = new ProgressDialog(view.getContext());
                    progressDialog.setMessage(getResources().getString(R.string.loading));
                    h.post(progressDialog::show);
                    new UsersGet(userId, "status", "photo_200").param("access_token", accessToken).exec(new ApiCallback<List<UserProfile>>() {
                        @Override
                        public void onSuccess(List<UserProfile> result) {
                            UserProfile user = result.get(0);
                            Account account = new Account();
                            account.id = userId;
                            // Computed before addAccount, so the new account is active only when
                            // no account was stored before it.
                            account.isActive = AccountsManager.getAccountsReference().isEmpty();
                            account.lastLogin = System.currentTimeMillis();
                            account.accessToken = accessToken;
                            account.name = user.firstName + " " + user.lastName;
                            account.avatar = user.photo200;
                            AccountsManager.addAccount(account);
                            if (!AccountsManager.getAccountsReference().isEmpty())
                                AccountsManager.switchAccount(account);
                            AccountsManager.registerPushes(account);
                            Prefs.setRegisteredPushes(true);
                            // Activity and view state are changed on the main looper because the
                            // API callback is not assumed to run there.
                            h.post(() -> {
                                progressDialog.cancel();
                                ContainerActivity parent = (ContainerActivity) getActivity();
                                // Every slot's back stack is dropped and slot 0 reopened; if its
                                // list is empty, the slot's default fragment class is
                                // instantiated, and a failure there is only logged.
                                parent.getData().openedFragments.clear();
                                parent.getData().openedSlot = 0;
                                if (!parent.getData().openedFragments.containsKey(0))
                                    parent.getData().openedFragments.put(0, new ArrayList<>());
                                if (parent.getData().openedFragments.get(0).isEmpty()) {
                                    try {
                                        parent.getData().openedFragments.get(0).add(ContainerActivity.slotToFragment.get(0).newInstance());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                parent.updatePager();
                                parent.updateCurrentTab();
                                parent.showNavigation();
                            });
                        }

                        @Override
                        public void onFailed(Exception e) {
                            h.post(progressDialog::cancel);
                        }
                    });
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        Logger.d("sova", "Loading login url: " + u);
        wv.loadUrl(u);
        // Applies the height stored by an earlier consumeStatusBar call, now that root is set.
        consumeStatusBar(statusbar);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void consumeStatusBar(int height) {
        statusbar = height;
        // Before the view exists only the height is stored; onCreateView applies it later.
        if (root != null) {
            ((ViewGroup.MarginLayoutParams) root.findViewById(R.id.iv_settings).getLayoutParams()).topMargin = height;
        }
    }

    @Override
    public void consumeNavigationBar(int height) {
        if (root != null) {
            // Bottom padding keeps content above the navigation bar; unlike the status bar height
            // it is not stored, so a call made before onCreateView is lost.
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), height);
        }
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }
}
