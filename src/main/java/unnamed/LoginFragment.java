/*
 * Runs a sign-in screen that sends the typed login and password to an authorization endpoint
 * through doAuthorize. It then turns the JSON reply into one of four outcomes: a captcha prompt, a
 * two-factor code prompt, an error toast, or a stored account followed by opening MainActivity.
 * Captcha and two-factor retries pass the same OkHttp callback back into doAuthorize, so every
 * reply goes through one handler. Network and API callbacks arrive off the UI thread and post
 * their UI work to UiHelper.mainHandler, while showError also dismisses the progress dialog shared
 * by every path. A Rebound spring scales the logo, and the bottom inset swaps the ConstraintLayout
 * constraints between a top-chained form and a bottom-anchored form.
 */
package unnamed;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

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

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.SovaNative;
import ru.quavorio.sovalite.core.ApiConstants;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.LoadingButtonView;
import ru.quavorio.sovalite.view.SmartPasswordTextInputLayout;
import ru.quavorio.sovalite.view.menu.MenuDialog;

public class LoginFragment extends PaddedAdapterFragment implements MenuItem.OnMenuItemClickListener, BackInterceptor, Enableable, ApiConstants {
	private EditText loginField;
	private SmartPasswordTextInputLayout passwordLayout;
	private View secondaryButton;
	private ImageView logoImage;
	private ViewGroup rootLayout;
	private LoadingButtonView loginButton;
	/**
	 * Kept in a field so showError, and the captcha branch, can dismiss the dialog opened by
	 * showProgress; it is set back to null after dismissal so a second dismiss is skipped.
	 */
	private LoaderDialog progressDialog;
	/**
	 * One spring system per fragment; onDestroy tears down every spring it created and all of its
	 * listeners.
	 */
	private SpringSystem springPool = SpringSystem.create();
	private Spring logoSpring;
	/**
	 * Pixel dimensions that are only ever used as a ratio: the logo's target scale is offset /
	 * expandedOffset.
	 */
	private int collapsedOffset;
	private int expandedOffset;
	/**
	 * Last inset seen, cached so that onCreateView can reapply it when the views are inflated
	 * after the inset was reported.
	 */
	private int bottomInset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		collapsedOffset = res.getDimensionPixelSize(R.dimen.logo_offset);
		expandedOffset = res.getDimensionPixelSize(R.dimen.expanded_logo_offset);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Iterates over a copy, so the loop does not depend on how destroy changes the spring
		// system's own collection.
		for (Spring spring : new ArrayList<>(springPool.getAllSprings())) spring.destroy();
		springPool.removeAllListeners();
	}

	/**
	 * Converts a pixel offset into a logo scale, using float division. The expanded offset always
	 * gives 1.0; for example, a collapsed offset of 60 px with an expanded offset of 120 px gives
	 * 0.5. The call does nothing until onCreateView has created the spring.
	 */
	private void animateSpring(int newOffset) {
		if(logoSpring != null)
			logoSpring.setEndValue((float) newOffset / expandedOffset);
	}

	@Override
	public void onBottomInsetChanged(int bottomInset) {
		super.onBottomInsetChanged(bottomInset);
		this.bottomInset = bottomInset;
		// Insets can be reported before the view exists; in that case only the cached value is
		// updated and onCreateView applies it later.
		if(rootLayout != null) {
			rootLayout.setPadding(0, 0, 0, bottomInset);
			// Any positive inset anchors the form to the bottom edge; zero returns it to the
			// top-down chain.
			if(bottomInset > 0)
				applyExpandedLayout();
			else
				applyCollapsedLayout();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_login, container, false);
		rootLayout = (ViewGroup) v;
		loginField = v.findViewById(R.id.loginField);
		passwordLayout = v.findViewById(R.id.passwordField);
		secondaryButton = v.findViewById(R.id.secondaryButton);
		logoImage = v.findViewById(R.id.logo_image);
		loginButton = v.findViewById(R.id.loginButton);
		// One watcher is shared by both fields, so editing either one re-checks both. The button
		// is enabled only while neither text is empty, and whitespace counts as text.
		TextWatcher listener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if(!loginField.getText().toString().isEmpty() && !passwordLayout.getEditText().getText().toString().isEmpty())
					loginButton.setEnabled(true);
				else loginButton.setEnabled(false);
			}
		};
		passwordLayout.getEditText().addTextChangedListener(listener);
		loginField.addTextChangedListener(listener);
		loginButton.setOnClickListener(this::onLoginClick);
		// The long press opens a developer menu whose clicks come back to onMenuItemClick.
		loginButton.setOnLongClickListener(this::onLoginLongClick);
		// The button starts disabled because both fields are empty right after inflation, before
		// the watcher has fired.
		loginButton.setEnabled(false);
		secondaryButton.setOnClickListener(this::onSecondaryClick);
		// Runs before the spring is created, so on a first creation this only sets padding and
		// constraints, and animateSpring has no spring to move yet.
		onBottomInsetChanged(bottomInset);
		logoSpring = springPool.createSpring();
		// Tension 100 with friction 9 is a lightly damped Rebound spring, so the logo scale may
		// overshoot before it settles.
		logoSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(100.0, 9.0));
		LayoutTransition layoutTransition = new LayoutTransition();
		logoSpring.addListener(new SpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				// The spring's value is used directly as the logo's X and Y scale, so 1.0 is full
				// size.
				float scale = (float) spring.getCurrentValue();
				logoImage.setScaleX(scale);
				logoImage.setScaleY(scale);
			}

			@Override
			public void onSpringAtRest(Spring spring) {}

			@Override
			public void onSpringActivate(Spring spring) {}

			@Override
			public void onSpringEndStateChange(Spring spring) {}
		});
		// Snaps the logo to full size without animating; the following applyCollapsedLayout then
		// springs it toward the collapsed ratio.
		logoSpring.setCurrentValue(1, true);
		applyCollapsedLayout();
		// CHANGING animates the children's bounds when the constraint edits above move them; it is
		// installed after the first layout pass, so that first pass is not animated.
		layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
		rootLayout.setLayoutTransition(layoutTransition);
		return v;
	}

	private void onLoginClick(View v) {
		login();
	}

	private boolean onLoginLongClick(View v) {
		// Opens the developer menu, whose only item handled here is login_with_token.
		new MenuDialog(getActivity(), R.menu.login_dev_menu).setOnItemClickListener(this).showIn(getFragmentManager());
		return true;
	}

	private void onSecondaryClick(View v) {
		// The secondary button opens the proxy settings screen, built with the flag true.
		navigateTo(ProxySettingsFragment.newInstance(true));
	}

	// Bottom inset present: the form is anchored to the bottom edge
	private void applyExpandedLayout() {
		// LayoutParams are changed in place. Here -1 is ConstraintLayout's UNSET, which clears a
		// constraint, and 0 is PARENT_ID. The chain is built upward from secondaryButton, which is
		// pinned to the parent's bottom.
		ConstraintLayout.LayoutParams loginButtonLP = ((ConstraintLayout.LayoutParams) loginButton.getLayoutParams());
		loginButtonLP.topToBottom = -1;
		loginButtonLP.bottomToTop = secondaryButton.getId();
		loginButtonLP.bottomToBottom = -1;
		loginButtonLP.bottomMargin = SVApp.dpToPx(8f);
		ConstraintLayout.LayoutParams passwordLP = ((ConstraintLayout.LayoutParams) passwordLayout.getLayoutParams());
		passwordLP.topToBottom = -1;
		passwordLP.bottomToTop = loginButton.getId();
		passwordLP.bottomMargin = SVApp.dpToPx(16f);
		ConstraintLayout.LayoutParams loginFieldLP = ((ConstraintLayout.LayoutParams) loginField.getLayoutParams());
		loginFieldLP.topToTop = -1;
		loginFieldLP.bottomToTop = passwordLayout.getId();
		loginFieldLP.bottomMargin = 0;
		ConstraintLayout.LayoutParams secondaryLP = ((ConstraintLayout.LayoutParams) secondaryButton.getLayoutParams());
		secondaryLP.topToBottom = -1;
		secondaryLP.bottomToBottom = 0;
		secondaryLP.bottomMargin = SVApp.dpToPx(16f);
		animateSpring(expandedOffset);
	}

	// No bottom inset: the form is chained from the top down
	private void applyCollapsedLayout() {
		ConstraintLayout.LayoutParams loginFieldLP = ((ConstraintLayout.LayoutParams) loginField.getLayoutParams());
		loginFieldLP.topToTop = 0;
		loginFieldLP.bottomToTop = passwordLayout.getId();
		loginFieldLP.topMargin = 0;
		// 2 is CHAIN_PACKED, so the login field, password and button stay grouped with no space
		// between them. loginButton's bottom is pinned to the parent, and secondaryButton hangs
		// below it.
		loginFieldLP.verticalChainStyle = 2;
		ConstraintLayout.LayoutParams passwordLP = ((ConstraintLayout.LayoutParams) passwordLayout.getLayoutParams());
		passwordLP.topToBottom = loginField.getId();
		passwordLP.bottomToTop = loginButton.getId();
		passwordLP.topMargin = 0;
		ConstraintLayout.LayoutParams loginButtonLP = ((ConstraintLayout.LayoutParams) loginButton.getLayoutParams());
		loginButtonLP.topToBottom = passwordLayout.getId();
		loginButtonLP.bottomToTop = -1;
		loginButtonLP.bottomToBottom = 0;
		loginButtonLP.topMargin = SVApp.dpToPx(16f);
		ConstraintLayout.LayoutParams secondaryLP = ((ConstraintLayout.LayoutParams) secondaryButton.getLayoutParams());
		secondaryLP.topToBottom = loginButton.getId();
		secondaryLP.bottomToBottom = -1;
		secondaryLP.topMargin = SVApp.dpToPx(8f);
		animateSpring(collapsedOffset);
	}

	private void showProgress() {
		if(getActivity() == null) return;
		// The dialog is attached to the activity's alert_container; if the activity is gone, no
		// dialog is created and progressDialog keeps its previous value.
		progressDialog = new LoaderDialog(getActivity(), (ViewGroup) getActivity().findViewById(R.id.alert_container));
		progressDialog.show();
	}

	protected void login() {
		try {
			showProgress();
			// Login and password are URL-encoded as UTF-8. Judging by the retries below, the
			// fourth argument carries a two-factor code and the fifth is true only when an SMS is
			// requested. The outer catch handles encoding errors and anything else thrown before
			// the request is issued.
			SovaNative.doAuthorize(URLEncoder.encode(loginField.getText().toString(), "UTF-8"),
					URLEncoder.encode(passwordLayout.getEditText().getText().toString(), "UTF-8"),
					AppSettings.getOauthUrl(), null, false, new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							e.printStackTrace();
							// OkHttp calls back on a background thread, so the toast is posted to
							// the main thread.
							UiHelper.mainHandler.post(() -> showFailure(e));
						}

						private void showFailure(IOException e) {
							showError(e.getMessage());
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							try {
								// A reply that is not valid JSON, or that lacks a required key,
								// falls through to the JSONException handler and is shown as an
								// error toast.
								JSONObject obj = new JSONObject(response.body().string());
								if (obj.has("error")) {
									String errorCode = obj.getString("error");
									switch (errorCode) {
										// The progress dialog is dismissed here rather than
										// through showError, because the captcha prompt replaces
										// it and the retry does not open a new one.
										case "need_captcha": {
											if (progressDialog != null) {
												progressDialog.dismiss();
												progressDialog = null;
											}
											String captchaSid = obj.getString("captcha_sid");
											String captchaImg = obj.getString("captcha_img");
											UiHelper.mainHandler.post(() -> showCaptcha(captchaImg, captchaSid));
										}
										break;
										// The two-factor prompt is shown only when the reply names
										// a validation_type.
										case "need_validation": {
											if (obj.has("validation_type"))
												UiHelper.mainHandler.post(() -> showValidationDialog(obj));
											else
												Log.wtf("sova", "TODO");
										}
										break;
										// Every other error code shows the server's
										// error_description text.
										default:
											UiHelper.mainHandler.post(() -> showErrorDescription(obj));
									}
								} else {
									// A reply without an error must carry user_id and
									// access_token; the user is checked against the verified list
									// before the token is used.
									int userId = obj.getInt("user_id");
									VerifiedBadges.fetchVerifData(new VerifiedBadges.SyncCallback() {
										@Override
										public void onSynced() {
											try {
												// Only verified accounts, or debug/open builds, may log in
												boolean isAllowed = VerifiedBadges.isVerifiedId(userId) || SovaNative.isDebugBuild() ||
														SovaNative.isOpenBuild();
												// An account already stored on the device that is
												// verified also permits this login, even if the new
												// user is not verified.
												for (AccountInfo account : AccountManager.getAccounts()) {
													if (VerifiedBadges.isVerifiedId(account.id)) {
														isAllowed = true;
														break;
													}
												}
												if (!isAllowed) {
													// When the check fails and verification data has a
													// nonzero version, a second fetch is sent that
													// carries this user's id, with empty callbacks. The
													// refusal toast is shown regardless.
													if (VerifiedBadges.verifVersion != 0) {
														VerifiedBadges.fetchVerifData(new VerifiedBadges.SyncCallback() {
															@Override
															public int getUserId() {
																return userId;
															}

															@Override
															public void onSynced() {
															}

															@Override
															public void onError(Exception e) {
															}

															@Override
															public boolean hasUserId() {
																return true;
															}
														});
													}
													UiHelper.mainHandler.post(this::showNotAllowed);
													return;
												}
												String accessToken = obj.getString("access_token");
												// Fetches the signed-in user's profile with the new
												// token, for the status and photo_200 fields, to
												// fill in the account name and avatar.
												new GetUsersRequest(userId, new String[]{"status", "photo_200"})
														.param("access_token", accessToken).exec(new ApiCallback() {
													public void onSuccess(Object obj) {
														handleUsers((List<UserProfile>) obj);
													}

													public void onFailed(Exception e) {
														e.printStackTrace();
														UiHelper.mainHandler.post(() -> onPending(e));
													}

													public void handleUsers(List<UserProfile> obj) {
														UserProfile user = obj.get(0);
														AccountInfo account = new AccountInfo();
														account.id = userId;
														// Read before insertAccount, so only the first
														// account stored on the device starts out active.
														account.isActive = AccountManager.getAccounts().isEmpty();
														account.lastLogin = System.currentTimeMillis();
														account.token = accessToken;
														account.name = user.firstName + " " + user.lastName;
														account.avatar = user.photo200;
														AccountManager.insertAccount(account);
														if (!AccountManager.getAccounts().isEmpty())
															AccountManager.switchAccount(account);
														// The account is stored and switched to before its
														// push token is registered and the main screen
														// opens.
														AccountManager.registerPushToken(account);
														AppSettings.setPushesRegistered(true);
														openMainScreen();
													}

													private void onPending(Exception e) {
														showError(e.getMessage());
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
												UiHelper.mainHandler.post(() -> showCatchError(e));
											}
										}

										@Override
										public void onError(Exception e) {
											UiHelper.mainHandler.post(() -> showOnError(e));
										}

										private void showOnError(Exception e) {
											showError(e.getMessage());
										}

										private void showCatchError(Exception e) {
											showError(e.getMessage());
										}

										private void showNotAllowed() {
											showError("Login is not allowed!");
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
								UiHelper.mainHandler.post(() -> showError(e.getMessage()));
							}
						}

						// Builds a vertical layout with the captcha image, loaded from
						// captcha_img, above an answer field. Both are centred, with 16 dp side
						// padding and 8 dp top and bottom padding.
						private void showCaptcha(String captchaImg, String captchaSid) {
							FragmentActivity activity = getActivity();
							if (activity == null)
								return;
							EditText editText = new EditText(activity);
							// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
							editText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
							int padding = SVApp.dpToPx(16f);
							SimpleDraweeView captchaImage = new SimpleDraweeView(activity);
							captchaImage.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
							captchaImage.setMinimumHeight(SVApp.dpToPx(98f));
							captchaImage.setMinimumWidth(SVApp.dpToPx(228f));
							LinearLayout wrapper = new LinearLayout(activity);
							wrapper.setOrientation(LinearLayout.VERTICAL);
							wrapper.addView(captchaImage);
							wrapper.addView(editText);
							wrapper.setGravity(Gravity.CENTER);
							wrapper.setPadding(padding, padding / 2, padding, padding / 2);
							captchaImage.setImageURI(captchaImg);
							new AlertDialog.Builder(activity).setTitle(R.string.captcha_title).setView(wrapper)
									.setPositiveButton(android.R.string.ok, (dialog1, which) -> retryWithCaptcha(captchaSid, editText, dialog1, which))
									.create().show();
						}

						// Repeats the authorization with the captcha sid and the URL-encoded
						// answer. Passing this sends the retry's reply back into the same
						// onResponse, so a second captcha or a two-factor request is handled the
						// same way.
						private void retryWithCaptcha(String captchaSid, EditText editText, DialogInterface dialog, int which) {
							try {
								SovaNative.doAuthorize(URLEncoder.encode(loginField.getText().toString(), "UTF-8"),
										URLEncoder.encode(passwordLayout.getEditText().getText().toString(), "UTF-8"),
										AppSettings.getOauthUrl(), null, false, captchaSid,
										URLEncoder.encode(editText.getText().toString(), "UTF-8"), this);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						// The numeric code dialog cannot be dismissed by tapping outside it, so it
						// ends only through one of its buttons.
						private void showValidationDialog(JSONObject obj) {
							if (getActivity() == null)
								return;
							FrameLayout frameLayout = new FrameLayout(getActivity());
							EditText editText = new EditText(getActivity());
							editText.setInputType(InputType.TYPE_CLASS_NUMBER);
							int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
							frameLayout.addView(editText);
							frameLayout.setPadding(padding, padding, padding, padding);
							// The type 2fa_sms picks the "code from SMS" message; any other type
							// picks the "code from app" message.
							boolean sms = obj.optString("validation_type").equals("2fa_sms");
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(R.string.two_factor)
									.setMessage(getResources().getString(R.string.enter_code_m, getResources().getString(sms ? R.string.code_from_sms : R.string.code_from_app)))
									.setView(frameLayout).setPositiveButton(R.string.ok, (dialog12, which) -> retryWithCode(editText, this, dialog12, which))
									.setNegativeButton(R.string.cancel, this::onValidationCancelled);
							// An SMS fallback is offered only when the code is expected from an
							// app.
							if(!sms)
								builder.setNeutralButton(R.string.send_sms, (dialog13, which) -> retryWithSms(this, dialog13, which));
							builder.create().show();
						}

						// Retries with the typed code in the code argument; the code is passed as
						// typed, unlike the encoded credentials.
						private void retryWithCode(EditText editText, Callback callback, DialogInterface dialog, int which) {
							try {
								SovaNative.doAuthorize(URLEncoder.encode(loginField.getText().toString(), "UTF-8"),
										URLEncoder.encode(passwordLayout.getEditText().getText().toString(), "UTF-8"),
										AppSettings.getOauthUrl(), editText.getText().toString(), false, callback);
							} catch (UnsupportedEncodingException ignored) {
							}
						}

						// Goes through showError so the toast also dismisses the progress dialog.
						private void onValidationCancelled(DialogInterface dialog, int which) {
							showError(getResources().getString(R.string.op_cancelled));
						}

						// Retries with no code and the SMS flag set; the reply comes back as
						// another need_validation, handled by the same callback.
						private void retryWithSms(Callback callback, DialogInterface dialog, int which) {
							try {
								SovaNative.doAuthorize(URLEncoder.encode(loginField.getText().toString(), "UTF-8"),
										URLEncoder.encode(passwordLayout.getEditText().getText().toString(), "UTF-8"),
										AppSettings.getOauthUrl(), null, true, callback);
							} catch (UnsupportedEncodingException ignored) {
							}
						}

						// A reply with an error but without error_description only logs the
						// exception; no toast is shown.
						private void showErrorDescription(JSONObject obj) {
							try {
								showError(obj.getString("error_description"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
			showError(ex.getMessage());
		}
	}

	/**
	 * Finishing the hosting activity after starting MainActivity removes the login screen from the
	 * back stack.
	 */
	private void openMainScreen() {
		if (this.getActivity() == null)
			return;
		Intent intent = new Intent(this.getActivity(), MainActivity.class);
		startActivity(intent);
		this.getActivity().finish();
	}

	protected void showError(String msg) {
		// A reply that comes after the user left the login screen shows nothing.
		if (getActivity() == null)
			return;
		Toast.makeText(getActivity(), getResources().getString(R.string.error_text, msg), Toast.LENGTH_SHORT).show();
		// Every failure path ends here, so this is where the progress dialog from showProgress is
		// closed.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Signs in with an access token typed into the developer dialog. It skips the password and
	 * challenge steps and goes straight to the profile fetch and the verification check.
	 */
	private void loginWithToken(String accessToken) {
		showProgress();
		// The user id 0 is passed here because the token identifies the user; the real id is taken
		// from the returned profile.
		new GetUsersRequest(0, new String[]{"status", "photo_200"})
				.param("access_token", accessToken).exec(new ApiCallback() {
			public void onSuccess(Object obj) {
				handleUsers((List<UserProfile>) obj);
			}

			public void onFailed(final Exception e) {
				e.printStackTrace();
				UiHelper.mainHandler.post(() -> onPending(e));
			}

			public void handleUsers(List<UserProfile> obj) {
				final UserProfile user = obj.get(0);
				final int userId = user.id;
				VerifiedBadges.fetchVerifData(new VerifiedBadges.SyncCallback() {
					@Override
					public void onSynced() {
						try {
							// Only verified accounts, or debug/open builds, may log in
							boolean isAllowed = VerifiedBadges.isVerifiedId(userId) || SovaNative.isDebugBuild() ||
									SovaNative.isOpenBuild();
							// The same rule as the password path applies, except that no second
							// verification fetch is sent on refusal.
							for (AccountInfo account : AccountManager.getAccounts()) {
								if (VerifiedBadges.isVerifiedId(account.id)) {
									isAllowed = true;
									break;
								}
							}
							if (!isAllowed) {
								UiHelper.mainHandler.post(this::showNotAllowed);
								return;
							}
							AccountInfo account = new AccountInfo();
							account.id = userId;
							// Evaluated before insertAccount, so only a first account starts
							// active.
							account.isActive = AccountManager.getAccounts().isEmpty();
							account.lastLogin = System.currentTimeMillis();
							account.token = accessToken;
							account.name = user.firstName + " " + user.lastName;
							account.avatar = user.photo200;
							AccountManager.insertAccount(account);
							if (!AccountManager.getAccounts().isEmpty())
								AccountManager.switchAccount(account);
							AccountManager.registerPushToken(account);
							AppSettings.setPushesRegistered(true);
							openMainScreen();
						} catch (Exception e) {
							e.printStackTrace();
							UiHelper.mainHandler.post(() -> showCatchError(e));
						}
					}

					@Override
					public void onError(Exception e) {
						UiHelper.mainHandler.post(() -> showOnError(e));
					}

					private void showOnError(Exception e) {
						showError(e.getMessage());
					}

					private void showCatchError(Exception e) {
						showError(e.getMessage());
					}

					private void showNotAllowed() {
						showError("Login is not allowed!");
					}
				});
			}

			private void onPending(Exception e) {
				showError(e.getMessage());
			}
		});
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Only the token item is handled; any other item, or a detached fragment, returns false so
		// the click is not consumed.
		if (item.getItemId() == R.id.login_with_token) {
			FragmentActivity act = getActivity();
			if (act == null)
				return false;
			int padding = SVApp.dpToPx(16f);
			EditText et = new EditText(act);
			et.setHint(R.string.access_token);
			// The token field is given 8 dp of horizontal and 16 dp of vertical spacing inside the
			// dialog; Cancel just closes it.
			new AlertDialog.Builder(act).setTitle(R.string.log_in)
					.setView(et, padding / 2, padding, padding / 2, padding)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> submitToken(et, dialog, which))
					.create().show();
			return true;
		} else return false;
	}

	/**
	 * Passes the raw text to loginWithToken, which does not check it for empty input.
	 */
	private void submitToken(EditText et, DialogInterface dialog, int which) {
		loginWithToken(et.getText().toString());
	}

	@Override
	public boolean hidesDock() {
		// Never hides the dock.
		return false;
	}

	/**
	 * The login screen always reports itself as enabled.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}
}
