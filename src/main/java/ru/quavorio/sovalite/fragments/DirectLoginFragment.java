/*
 * Login screen that sends the typed login and password to SovaNative.doAuthorize and, on success,
 * checks the new user against DataSync verification data, fetches the profile through UsersGet,
 * stores an Account and resets ContainerActivity to its first slot. Network callbacks may run off
 * the main thread, so the view changes they cause are posted to a main-looper Handler. The
 * statusbar and navbar fields keep inset heights that may arrive before the view exists, and
 * onCreateView applies them as root padding. The screen moves between form, spinner and error text
 * through 250 ms alpha animations, and onError schedules restoreAll three seconds later.
 */
package ru.quavorio.sovalite.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SovaNative;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.general.UsersGet;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.SLBaseFragment;

public class DirectLoginFragment extends SLBaseFragment implements Constants, HideableNavigationFragment {
    LinearLayout container;
    ProgressBar loading;
    TextView error;
    TextView settings;
    TextView title;
    EditText login, password;
    RelativeLayout root;
    ImageView showPass;

    /**
     * Whether the password shows as plain text. Because it is a field, it outlives view
     * recreation, and onCreateView applies its current value to the new EditText.
     */
    boolean doShowPass = false;

    /**
     * Last status bar and navigation bar inset heights in pixels, kept so padding can be applied
     * once root is inflated.
     */
    int statusbar, navbar;

    @Override
    public void consumeStatusBar(int insetHeightPixels) {
        super.consumeStatusBar(insetHeightPixels);
        statusbar = insetHeightPixels;
        // Insets can arrive before onCreateView has run; then only the height is stored and
        // onCreateView applies it later.
        if (root != null)
            root.setPadding(0, statusbar, 0, navbar);
    }

    @Override
    public void consumeNavigationBar(int insetHeightPixels) {
        super.consumeNavigationBar(insetHeightPixels);
        navbar = insetHeightPixels;
        if (root != null)
            root.setPadding(0, statusbar, 0, navbar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = (RelativeLayout) inflater.inflate(R.layout.direct_auth, container, false);
        loading = root.findViewById(R.id.pb_login_loading);
        login = root.findViewById(R.id.et_login);
        password = root.findViewById(R.id.et_password);
        loading.setVisibility(View.GONE);
        settings = root.findViewById(R.id.tv_login_settings);
        error = root.findViewById(R.id.tv_error);
        title = root.findViewById(R.id.tv_login_appname);
        this.container = root.findViewById(R.id.ll_login_pass);
        // Error text and spinner start at alpha 0; login, onError and restoreAll fade them in and
        // out by alpha rather than by visibility.
        error.setAlpha(0);
        loading.setAlpha(0);

        root.findViewById(R.id.tv_login_ok).setOnClickListener((v) -> login());
        showPass = root.findViewById(R.id.iv_show_pass);
        // The text class is combined with either the visible or the hidden password variation, so
        // flipping doShowPass switches masking while keeping the same input class.
        password.setInputType((doShowPass ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        showPass.setOnClickListener((v) -> {
            doShowPass = !doShowPass;
            password.setInputType((doShowPass ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
            showPass.setImageResource(doShowPass ? R.drawable.eye_off : R.drawable.eye);
        });
        // The cast requires this fragment to be hosted by a ContainerActivity.
        settings.setOnClickListener((v) -> ((ContainerActivity) getActivity()).navigate(APIPreferencesFragment.newInstance(true)));

        // Reapplies insets stored before root existed, using the saved heights.
        consumeStatusBar(statusbar);
        consumeNavigationBar(navbar);
        return root;
    }

    /**
     * Fades the form, settings link and title back to full opacity while the spinner and error
     * text fade to zero. It runs after the error delay and when the 2FA dialog is cancelled or
     * dismissed.
     */
    protected void restoreAll() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(250);
        animator.addUpdateListener((a) -> {
            float v = (float) a.getAnimatedValue();
            loading.setAlpha(1 - v);
            error.setAlpha(1 - v);
            container.setAlpha(v);
            settings.setAlpha(v);
            title.setAlpha(v);
        });
        animator.start();
    }

    /**
     * Hides the form behind the spinner, then starts authorization; the result arrives
     * asynchronously through the Callback below.
     */
    protected void login() {
        try {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(250);
            animator.addUpdateListener((a) -> {
                float v = (float) a.getAnimatedValue();
                loading.setAlpha(v);
                container.setAlpha(1 - v);
                settings.setAlpha(1 - v);
                title.setAlpha(1 - v);
            });
            animator.start();

            // Credentials are URL-encoded as UTF-8. The fourth argument is null on this first
            // attempt, while the 2FA retry below passes the entered code in the same position.
            SovaNative.doAuthorize(URLEncoder.encode(login.getText().toString(), "UTF-8"), URLEncoder.encode(password.getText().toString(), "UTF-8"), Prefs.getOAuth(), null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // This callback may run off the main thread, so the error display is posted to
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> onError(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not a JSON object, or a missing key read with getString
                        // or getInt, throws JSONException, which lands in the catch at the end and
                        // shows its message.
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.has("error")) {
                            // Captcha challenges are not answered; the user only sees an
                            // explanatory error.
                            if (json.getString("error").equals("need_captcha")) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        // getResources throws IllegalStateException when the
                                        // fragment is no longer attached, which is why this call
                                        // is wrapped.
                                        onError(getResources().getString(R.string.captcha_not_supported));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                });

                            } else if (json.getString("error").equals("need_validation")) {
                                // The code dialog is built only when the response names a
                                // validation type. 2fa_sms selects the SMS wording, and any other
                                // value selects the app wording.
                                if (json.has("validation_type")) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        FrameLayout parent = new FrameLayout(getActivity());
                                        EditText captchaEt = new EditText(getActivity());
                                        captchaEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        int padding = (getResources().getDimensionPixelSize(R.dimen.edit_padding));
                                        parent.addView(captchaEt);
                                        parent.setPadding(padding, padding, padding, padding);
                                        // Confirming resends the same credentials with the entered
                                        // code, while the cancel button or dismissing the dialog
                                        // restores the form.
                                        new AlertDialog.Builder(getActivity()).setTitle(R.string.confirmation).setMessage(getResources().getString(R.string.enter_2fa, (getResources().getString(json.optString("validation_type").equals("2fa_sms") ? R.string.twofactor_sms : R.string.twofactor_app)))).setView(parent).setPositiveButton(R.string.ok, (dialog, which) -> {
                                            try {
                                                // Inside this lambda, this is the anonymous Callback
                                                // rather than the fragment, so the retried response
                                                // goes through the same error, 2FA and success
                                                // handling again.
                                                SovaNative.doAuthorize(URLEncoder.encode(login.getText().toString(), "UTF-8"), URLEncoder.encode(password.getText().toString(), "UTF-8"), Prefs.getOAuth(), captchaEt.getText().toString(), this);
                                            } catch (UnsupportedEncodingException ex) {
                                                ex.printStackTrace();
                                            }
                                        }).setNegativeButton(R.string.cancel, (dialog, which) -> restoreAll()).setOnCancelListener((dialog) -> restoreAll()).create().show();
                                    });
                                } else {
                                    Log.wtf("sova", "TODO");
                                }
                            }
                            else {
                                // Any other error code is shown as received, inside the
                                // login_error string.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        onError(json.getString("error"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        } else {
                            // No error key means success; user_id here and access_token below are
                            // read from the same response object.
                            int user_id = json.getInt("user_id");
                            // The verification check runs only after the DataSync update reports
                            // success. A failed update is shown as a login error, and no account
                            // is created.
                            DataSync.scheduleUpdate(new DataSync.UpdateCallback() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        // Login is allowed when the new user is verified, when the
                                        // build is a debug or open build, or, in the loop below,
                                        // when any stored account is verified. For example, an
                                        // unverified user on a release build still gets in if one
                                        // saved account passes isVerifiedAny.
                                        boolean loginAllowed = DataSync.isVerifiedAny(user_id) || SovaNative.isDebugBuild() || SovaNative.isOpenBuild();
                                        if (!loginAllowed) {
                                            for (Account acc : AccountsManager.getAccountsReference()) {
                                                if (DataSync.isVerifiedAny(acc.id)) {
                                                    loginAllowed = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!loginAllowed) {
                                            new Handler(Looper.getMainLooper()).post(() -> DirectLoginFragment.this.onError("Login is not allowed!"));
                                            // Returning here means no token is read and no account
                                            // is created.
                                            return;
                                        }
                                        String token = json.getString("access_token");
                                        // The new token is passed explicitly because the account
                                        // is not yet stored or switched to.
                                        new UsersGet(user_id, "status", "photo_200").param("access_token", token).exec(new ApiCallback<List<UserProfile>>() {
                                            @Override
                                            public void onSuccess(List<UserProfile> userProfiles) {
                                                // The first profile supplies the name and avatar; an
                                                // empty list would throw here, and that exception is
                                                // not caught inside this callback.
                                                UserProfile user = userProfiles.get(0);
                                                Account acc = new Account();
                                                acc.id = user_id;
                                                // The new account is marked active only when no
                                                // account is stored yet.
                                                acc.isActive = AccountsManager.getAccountsReference().isEmpty();
                                                acc.lastLogin = System.currentTimeMillis();
                                                acc.accessToken = token;
                                                acc.name = user.firstName + " " + user.lastName;
                                                acc.avatar = user.photo200;
                                                AccountsManager.addAccount(acc);
                                                if (!AccountsManager.getAccountsReference().isEmpty())
                                                    AccountsManager.switchAccount(acc);
                                                AccountsManager.registerPushes(acc);
                                                Prefs.setRegisteredPushes(true);
                                                // The host's fragment stack is reset only after the
                                                // account and push settings are saved.
                                                updateContainerActivity();
                                            }

                                            @Override
                                            public void onFailed(Exception e) {
                                                new Handler(Looper.getMainLooper()).post(() -> DirectLoginFragment.this.onError(e.getMessage()));
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // Exceptions from reading the token or starting the
                                        // request are shown on the main thread, like the other
                                        // failures.
                                        new Handler(Looper.getMainLooper()).post(() -> DirectLoginFragment.this.onError(ex.getMessage()));
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    new Handler(Looper.getMainLooper()).post(() -> DirectLoginFragment.this.onError(e.getMessage()));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(() -> onError(e.getMessage()));
                    }
                }
            });
        } catch (Exception ex) {
            // login is started from a click, so this catch runs on the calling thread and calls
            // onError directly, for example when encoding fails.
            onError(ex.getMessage());
        }
    }

    /**
     * Clears every opened fragment list of the host, selects slot 0 and seeds it with a new
     * instance of the class registered for slot 0, then refreshes the pager, the current tab and
     * the navigation. The posted task needs the fragment to be attached to a ContainerActivity
     * when it runs.
     */
    final void updateContainerActivity() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ContainerActivity c = (ContainerActivity) getActivity();
            ((ContainerActivity.DataContainer) c.getData()).openedFragments.clear();
            ((ContainerActivity.DataContainer) c.getData()).openedSlot = 0;
            // Right after the clear, slot 0 has no entry, so a new empty list is added and then
            // filled by the next step.
            if (!((ContainerActivity.DataContainer) c.getData()).openedFragments.containsKey(0))
                ((ContainerActivity.DataContainer) c.getData()).openedFragments.put(0, new ArrayList<>());
            if (((ContainerActivity.DataContainer) c.getData()).openedFragments.get(0).isEmpty())
                try {
                    ((ContainerActivity.DataContainer) c.getData()).openedFragments.get(0).add(ContainerActivity.slotToFragment.get(0).newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            c.updatePager();
            c.updateCurrentTab();
            c.showNavigation();
        });
    }

    /**
     * Shows err inside the login_error template, fades the spinner out and the error in, and
     * brings the form back 3000 ms later. It touches views, so callers on other threads post it to
     * the main looper.
     */
    protected void onError(String err) {
        error.setText(getResources().getString(R.string.login_error, err));
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(250);
        animator.addUpdateListener((a) -> {
            float v = (float) a.getAnimatedValue();
            loading.setAlpha(1 - v);
            error.setAlpha(v);
        });
        animator.start();
        // Each call schedules its own restore, so two quick errors lead to two restoreAll runs.
        new Handler(Looper.getMainLooper()).postDelayed(this::restoreAll, 3000);
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }
}
