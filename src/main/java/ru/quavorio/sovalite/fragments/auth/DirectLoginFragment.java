/*
 * Drives a direct sign-in screen that takes a login and password or a pasted token and turns a
 * successful answer into a stored account. A click runs checkFields and then login, which fades in
 * the loading state and calls SovaNative.doAuthorize with the URL-encoded credentials. The network
 * callbacks run off the UI thread, so every view change is posted through ViewUtils.uiHandler. A
 * validation error opens a code dialog that retries with the same callback; success runs a
 * DataSync update, a verification check, a UsersGet profile request, account registration and
 * finally a reset of the host activity's tabs. Any failure ends in onError, which shows the
 * message and calls restoreAll three seconds later.
 */
package ru.quavorio.sovalite.fragments.auth;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.SovaNative;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.users.UsersGet;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.SLBaseFragment;
import ru.quavorio.sovalite.fragments.settings.APIPreferencesFragment;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

public class DirectLoginFragment extends SLBaseFragment implements Constants, HideableNavigationFragment, MenuItem.OnMenuItemClickListener {
	private View loginOverlay;
	private EditText login, password;
	private TextInputLayout loginL, passL;

	private RelativeLayout root;
	private ProgressBar loading;
	private TextView error, settings;
	private LinearLayout container;

	/**
	 * Last inset heights received. They are kept so each consume method can reapply both paddings,
	 * and so onCreateView can apply heights that arrived before the view existed.
	 */
	private int statusbar, navbar;

	@Override
	public void consumeStatusBar(int height) {
		super.consumeStatusBar(height);
		statusbar = height;
		// root is null until onCreateView runs, so an early call only records the height.
		if (root != null)
			root.setPadding(0, height, 0, navbar);
	}

	@Override
	public void consumeNavigationBar(int height) {
		super.consumeNavigationBar(height);
		navbar = height;
		if (root != null)
			root.setPadding(0, statusbar, 0, navbar);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// LayoutInflater.from(getActivity()) inflates with the activity's context, so the layout
		// uses the activity theme rather than whatever context the passed inflater carries.
		LayoutInflater themedInflater = LayoutInflater.from(getActivity());
		View v = themedInflater.inflate(R.layout.direct_auth, container, false);

		root = (RelativeLayout) v;
		loading = v.findViewById(R.id.pb_login_loading);
		login = v.findViewById(R.id.et_login);
		password = v.findViewById(R.id.et_password);
		loginL = v.findViewById(R.id.textinput_error_login);
		passL = v.findViewById(R.id.textinput_error_pass);

		loading.setVisibility(View.GONE);
		settings = v.findViewById(R.id.login_settings);
		error = v.findViewById(R.id.tv_error);
		loginOverlay = v.findViewById(R.id.login_overlay);
		this.container = v.findViewById(R.id.ll_login_pass);
		// The error text starts fully transparent; the animations below then drive its alpha
		// between 0 and 1 instead of toggling visibility.
		error.setAlpha(0.0f);
		loading.setAlpha(0.0f);
		final View doLogin = v.findViewById(R.id.do_login);

		// Edits in either field re-evaluate the button; it is enabled only when both fields are
		// non-empty.
		TextWatcher fieldsWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both fields are re-read on every edit, whichever one fired. For example, login
				// "a" with an empty password disables the button, and typing one password
				// character enables it.
				if (login.getText().toString().isEmpty() || password.getText().toString().isEmpty())
					doLogin.setEnabled(false);
				else
					doLogin.setEnabled(true);
			}
		};
		login.addTextChangedListener(fieldsWatcher);
		password.addTextChangedListener(fieldsWatcher);

		doLogin.setOnClickListener(view -> {
			// checkFields still runs here and sets the inline errors before any request is made.
			if (checkFields())
				login();
		});

		doLogin.setOnLongClickListener(view -> {
			// The fragment itself is the menu listener, so a choice from this sheet arrives in
			// onMenuItemClick.
			new MenuBottomSheet(getActivity(), R.menu.auth_long_click_menu)
					.setMenuListener(this).show(getFragmentManager());

			return true;
		});

		settings.setOnClickListener(view -> navigate(APIPreferencesFragment.newInstance(true)));

		// Reapplies insets that may have been delivered before root was assigned.
		consumeStatusBar(statusbar);
		consumeNavigationBar(navbar);

		return v;
	}

	/**
	 * Stops at the first empty field. With login empty, only the login error is set. With login
	 * filled and password empty, the password error is set and any earlier login error is cleared.
	 */
	private boolean checkFields() {
		if (login.getText().toString().isEmpty()) {
			loginL.setError(getString(R.string.error_empty_login));
			return false;
		} else if (password.getText().toString().isEmpty()) {
			passL.setError(getString(R.string.error_empty_password));
			loginL.setError(null);
			return false;
		}
		return true;
	}

	@Override
	public boolean shouldHideNavigation() {
		return true;
	}

	/**
	 * Reverses animStartLogin over 250 ms and also fades the error out. The form and settings link
	 * return to full opacity, while loading and the overlay go transparent.
	 */
	protected void restoreAll() {
		ValueAnimator blendAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
		blendAnim.setDuration(250);
		blendAnim.addUpdateListener(anim -> {
			float progressNorm = (float) anim.getAnimatedValue();
			loading.setAlpha(1.0f - progressNorm);
			error.setAlpha(1.0f - progressNorm);
			loginOverlay.setAlpha(1.0f - progressNorm);
			container.setAlpha(progressNorm);
			settings.setAlpha(progressNorm);
		});
		blendAnim.start();
	}

	/**
	 * Fades loading and the overlay in while the form and settings link fade out, all over 250 ms.
	 * The error's alpha is left as it was.
	 */
	private void animStartLogin() {
		ValueAnimator blendAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
		blendAnim.setDuration(250);
		blendAnim.addUpdateListener(anim -> {
			float progressNorm = (float) anim.getAnimatedValue();
			float progressInv = 1.0f - progressNorm;
			loading.setAlpha(progressNorm);
			loginOverlay.setAlpha(progressNorm);
			container.setAlpha(progressInv);
			settings.setAlpha(progressInv);
		});
		blendAnim.start();
	}

	/**
	 * The fourth argument is the confirmation code and the fifth is true only for the force-SMS
	 * retry; the first attempt sends neither. An exception thrown here happens on the calling UI
	 * thread, so the outer catch calls onError directly.
	 */
	protected void login() {
		try {
			animStartLogin();
			SovaNative.doAuthorize(URLEncoder.encode(login.getText().toString(), "UTF-8"),
					URLEncoder.encode(password.getText().toString(), "UTF-8"), Prefs.getOAuth(),
					null, false, new Callback() {
				@Override
				public void onFailure(@NotNull Call call, @NotNull IOException e) {
					e.printStackTrace();
					// onError changes views, so it is posted to the UI thread from this network
					// callback.
					ViewUtils.uiHandler.post(() -> onError(e.getMessage()));
				}

				@Override
				public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
					try {
						// A body with an "error" key goes to the switch below. Without that key
						// the body is treated as success and must carry user_id and access_token.
						final JSONObject ret = new JSONObject(response.body().string());
						if (ret.has("error")) {
							switch (ret.getString("error")) {
								case "need_validation":
									if (ret.has("validation_type")) {
										ViewUtils.uiHandler.post(() -> {
											FrameLayout codeHolder = new FrameLayout(getActivity());
											final EditText codeInput = new EditText(getActivity());
											codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
											int padding = getResources().getDimensionPixelSize(R.dimen.edit_padding);
											codeHolder.addView(codeInput);
											codeHolder.setPadding(padding, padding, padding, padding);
											// The validation type picks the method named in the
											// prompt and decides whether the force-SMS button is
											// offered; it is offered only when the type is not
											// "2fa_sms".
											boolean is2FASMS = ret.optString("validation_type").equals("2fa_sms");
											// Holds this same Callback, so every retry from the
											// dialog comes back to this onResponse and can show
											// the dialog again.
											Callback cb = this;
											AlertDialog.Builder codeDialog = new AlertDialog.Builder(getActivity())
													.setCancelable(false)
													.setTitle(R.string.confirmation)
													.setMessage(getResources().getString(R.string.enter_2fa,
															getResources().getString(is2FASMS
																	? R.string.twofactor_sms : R.string.twofactor_app)))
													.setView(codeHolder)
													.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
														try {
															// Repeats the request with the same credentials plus
															// the typed numeric code.
															SovaNative.doAuthorize(URLEncoder.encode(login.getText().toString(), "UTF-8"),
																	URLEncoder.encode(password.getText().toString(), "UTF-8"), Prefs.getOAuth(),
																	codeInput.getText().toString(), false, cb);
														} catch (UnsupportedEncodingException ignored) {
														}
													}).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
														// Cancelling reports an error, which also schedules
														// restoreAll so the form comes back.
														onError(getResources().getString(R.string.twofa_canceled));
													});
											if (!is2FASMS)
												codeDialog.setNeutralButton(R.string.force_sms, (dialogInterface, i) -> {
													try {
														// Repeats the request without a code but with the
														// flag set to true.
														SovaNative.doAuthorize(URLEncoder.encode(login.getText().toString(), "UTF-8"),
																URLEncoder.encode(password.getText().toString(), "UTF-8"), Prefs.getOAuth(),
																null, true, cb);
													} catch (UnsupportedEncodingException ignored) {
													}
												});
											codeDialog.create().show();
										});
									} else {
										Log.wtf("sova", "TODO");
									}
									break;
								case "need_captcha":
									ViewUtils.uiHandler.post(() -> {
										try {
											// Captcha challenges are not handled; the user only
											// sees a message.
											onError(getResources().getString(R.string.captcha_not_supported));
										} catch (Exception e) {
											e.printStackTrace();
										}
									});
									break;
								default:
									ViewUtils.uiHandler.post(() -> {
										try {
											// Shows the server's error_description. If that key is
											// missing, the JSONException is only printed and
											// onError is not called.
											onError(ret.getString("error_description"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									});
									break;
							}
						} else {
							final int id = ret.getInt("user_id");
							// The verification checks run only in onSuccess, after the update
							// finishes. An update failure goes straight to onError.
							DataSync.scheduleUpdate(new DataSync.UpdateCallback() {
								@Override
								public void onSuccess() {
									try {
										// Only verified accounts (or debug/open builds) may log in
										boolean isVerified = DataSync.isVerifiedAny(id) || SovaNative.isDebugBuild() || SovaNative.isOpenBuild();
										// An account already stored that passes the check also
										// allows this login, even if the new id does not.
										for (Account acc : AccountsManager.getAccountsReference()) {
											if (DataSync.isVerifiedAny(acc.id)) {
												isVerified = true;
												break;
											}
										}
										if (!isVerified) {
											ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError("Login is not allowed!"));
											return;
										}
										String token = ret.getString("access_token");
										// The profile is requested for the returned id, authorised
										// with the new token, asking for status and photo_200.
										new UsersGet(id, new String[]{"status", "photo_200"})
												.param("access_token", token)
												.exec(new ApiCallback<List<UserProfile>>() {
													@Override
													public void onSuccess(List<UserProfile> list) {
														// Only the first profile is used. The display name
														// is "first last" and the avatar is photo200.
														UserProfile u = list.get(0);
														Account account = new Account();
														account.id = id;
														// The new account is active only when no account was
														// stored before it is added.
														account.isActive = AccountsManager.getAccountsReference().isEmpty();
														account.lastLogin = System.currentTimeMillis();
														account.accessToken = token;
														account.name = u.firstName + " " + u.lastName;
														account.avatar = u.photo200;
														AccountsManager.addAccount(account);
														if (!AccountsManager.getAccountsReference().isEmpty())
															AccountsManager.switchAccount(account);
														AccountsManager.registerPushes(account);
														Prefs.setRegisteredPushes(true);
														// Hands control to the host activity once the
														// account and push registration are in place.
														updateContainerActivity();
													}

													@Override
													public void onFailed(Exception e) {
														e.printStackTrace();
														ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError(e.getMessage()));
													}
												});
									} catch (Exception e) {
										// Also catches a missing access_token in the response.
										e.printStackTrace();
										ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError(e.getMessage()));
									}
								}

								@Override
								public void onError(Exception e) {
									ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError(e.getMessage()));
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ViewUtils.uiHandler.post(() -> onError(e.getMessage()));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			onError(e.getMessage());
		}
	}

	/**
	 * Posts to the UI thread and rebuilds the host's tabs. It clears every opened-fragment stack
	 * and selects slot 0. Because of the clear, slot 0 then needs a fresh stack, which is seeded
	 * with a new instance of the class mapped to slot 0. Finally the current tab, navigation and
	 * swipe-back are set up again.
	 */
	private void updateContainerActivity() {
		ViewUtils.uiHandler.post(() -> {
			ContainerActivity activity = (ContainerActivity) getActivity();
			activity.getData().openedFragments.clear();
			activity.getData().openedSlot = 0;

			if (activity.getData().openedFragments.indexOfKey(0) == -1) {
				activity.getData().openedFragments.put(0, new Stack<>());
			}

			if (activity.getData().openedFragments.get(0).isEmpty()) {
				try {
					activity.getData().openedFragments.get(0).add(ContainerActivity.slotToFragment.get(0).newInstance());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			activity.updateCurrentTab();
			activity.showNavigation();
			activity.setupSwipeback();
		});
	}


	/**
	 * Callers reach this on the UI thread, directly or through uiHandler. The message goes into
	 * the login_error format string. Loading fades out and the error fades in over 250 ms, and the
	 * form stays hidden until restoreAll runs 3000 ms later.
	 */
	protected void onError(String err) {
		error.setText(getResources().getString(R.string.login_error, err));
		ValueAnimator blendAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
		blendAnim.setDuration(250);
		blendAnim.addUpdateListener(anim -> {
			float progressNorm = (float) anim.getAnimatedValue();
			loading.setAlpha(1.0f - progressNorm);
			error.setAlpha(progressNorm);
		});
		blendAnim.start();
		ViewUtils.uiHandler.postDelayed(this::restoreAll, 3000);
	}

	/**
	 * Requests profile id 0 with the given token and takes the real id from the returned profile.
	 * It then runs the same DataSync update, verification check and account setup as login,
	 * without a second profile request.
	 */
	private void authorizeWithToken(final String token) {
		animStartLogin();
		new UsersGet(0, new String[]{"status", "photo_200"})
				.param("access_token", token)
				.exec(new ApiCallback<List<UserProfile>>() {
					@Override
					public void onSuccess(List<UserProfile> list) {
						UserProfile u = list.get(0);
						int id = u.userId;
						DataSync.scheduleUpdate(new DataSync.UpdateCallback() {
							@Override
							public void onSuccess() {
								try {
									// Same rule as in login: a verified new id, a debug or open
									// build, or any stored verified account allows the login.
									boolean isVerified = DataSync.isVerifiedAny(id) || SovaNative.isDebugBuild() || SovaNative.isOpenBuild();
									for (Account acc : AccountsManager.getAccountsReference()) {
										if (DataSync.isVerifiedAny(acc.id)) {
											isVerified = true;
											break;
										}
									}
									if (!isVerified) {
										ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError("Login is not allowed!"));
										return;
									}
									Account account = new Account();
									account.id = id;
									account.isActive = AccountsManager.getAccountsReference().isEmpty();
									account.lastLogin = System.currentTimeMillis();
									account.accessToken = token;
									account.name = u.firstName + " " + u.lastName;
									account.avatar = u.photo200;
									AccountsManager.addAccount(account);
									if (!AccountsManager.getAccountsReference().isEmpty())
										AccountsManager.switchAccount(account);
									AccountsManager.registerPushes(account);
									Prefs.setRegisteredPushes(true);
									updateContainerActivity();
								} catch (Exception e) {
									e.printStackTrace();
									ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError(e.getMessage()));
								}
							}

							@Override
							public void onError(Exception e) {
								ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError(e.getMessage()));
							}
						});
					}

					@Override
					public void onFailed(Exception e) {
						e.printStackTrace();
						ViewUtils.uiHandler.post(() -> DirectLoginFragment.this.onError(e.getMessage()));
					}
				});
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// Only the login_with_token item is handled. It returns false for other items, or when the
		// fragment is no longer attached to an activity.
		if (menuItem.getItemId() == R.id.login_with_token) {
			FragmentActivity activity = getActivity();
			if (activity == null)
				return false;
			// 16 dp sets the dialog input's inset: 8 dp at the sides and 16 dp at top and bottom.
			final int padding = SVApp.dp(16);
			final EditText tokenInput = new EditText(activity);
			tokenInput.setHint(R.string.token);
			new AlertDialog.Builder(activity)
					.setTitle(R.string.login_with_token)
					.setView(tokenInput, padding / 2, padding, padding / 2, padding)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> authorizeWithToken(tokenInput.getText().toString()))
					.create().show();
			return true;
		}
		return false;
	}
}
