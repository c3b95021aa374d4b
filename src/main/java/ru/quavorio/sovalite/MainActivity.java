/*
 * Hosts the app's main screen. It wraps the inherited content view in a side drawer whose lock
 * state follows AppSettings, and routes every incoming intent (notification actions, content URIs
 * for theme files, and web links by host and path) to fragments, dialogs, other activities or API
 * requests whose callbacks post UI work to UiHelper.mainHandler. Drawer tab choices are kept in
 * pendingDrawerAction and run only once the drawer has finished closing. Startup shows one-time
 * warnings and any saved crash log, and sends the user to login and finishes when no account
 * exists.
 */
package ru.quavorio.sovalite;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiException;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;
import ru.quavorio.sovalite.video.VideoActivity;
import ru.quavorio.sovalite.view.drawer.DrawerAdapter;
import ru.quavorio.sovalite.view.menu.MenuDialog;

import unnamed.AccountManager;
import unnamed.Audio;
import unnamed.PodcastEpisodeFragment;
import unnamed.AccountInfo;
import unnamed.PodcastFragment;
import unnamed.ArticleFragment;
import unnamed.AttachmentMenuSheet;
import unnamed.Logger;
import unnamed.CheckLinkRequest;
import unnamed.ChatLinkSheet;
import unnamed.ColorUtils;
import unnamed.ColorUtils2;
import unnamed.Conversation;
import unnamed.FavesFragment;
import unnamed.GetAppRequest;
import unnamed.GetArticlesRequest;
import unnamed.GetConversationsById;
import unnamed.AccountListener;
import unnamed.LoginFragment2;
import unnamed.PostViewFragment;
import unnamed.ProfileFragment;
import unnamed.ResolveScreenNameRequest;
import unnamed.SearchFragment;
import unnamed.SettingsFragment2;
import unnamed.Stopwatch;
import unnamed.TextUtils2;
import unnamed.Theme;
import unnamed.ThemeListFragment;
import unnamed.Triple;
import unnamed.TrackActionSheet;
import unnamed.TrackLookupRequest;
import unnamed.UiHelper;
import unnamed.UrlWebFragment;
import unnamed.VkApp;
import unnamed.VkWebAppFragment;
import unnamed.Video;

/**
 * Extends MainActivity2 for tab and fragment navigation, listens to its own drawer to run deferred
 * tab switches, and listens to AccountManager so the drawer header follows account changes.
 */
public class MainActivity extends MainActivity2 implements DrawerLayout.DrawerListener, AccountListener {
	@SuppressLint("StaticFieldLeak")
	public static MainActivity activeInstance;

	/**
	 * The two theme file patterns are tried in this order by handleContentUri, and a path matching
	 * neither is ignored.
	 */
	private static final Pattern slqFilePattern = Pattern.compile(".*\\.slq");
	private static final Pattern themeFilePattern = Pattern.compile(".*\\.sltheme");

	/**
	 * Anchored, so only a whole path such as "/join/abc" matches, with "abc" captured.
	 */
	private static final Pattern joinLinkPattern = Pattern.compile("^/join/([A-Za-z0-9._/]+)$");
	/**
	 * Unanchored and used with find(), so any path holding a "/name" segment, for example
	 * "/someone", matches.
	 */
	private static final Pattern pathSegmentPattern = Pattern.compile("/([A-Za-z0-9._]+)");

	private DrawerLayout drawerLayout;
	public DrawerAdapter drawerAdapter = new DrawerAdapter();
	/**
	 * Holds the tab switch requested from the drawer until onDrawerClosed runs it, and is dropped
	 * if the user starts dragging the drawer.
	 */
	private Runnable pendingDrawerAction;

	@Override
	protected boolean isMiniPlayerAllowed() {
		// The mini player and the drawer never both show: the mini player is only allowed when the
		// drawer setting is off.
		return !AppSettings.isDrawerEnabled();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Timing covers the whole of onCreate and is stopped just before reportFullyDrawn.
		Stopwatch.startTracking("MainActivity::onCreate");
		super.onCreate(savedInstanceState);
		activeInstance = this;

		// Shown until confirmed once; the confirm handler stores the flag, and since the dialog is
		// not cancelable, only that button can dismiss it.
		if (!AppSettings.isBetaWarn())
			new AlertDialog.Builder(this)
					.setTitle(SovaNative.isOpenBuild() ? 2131886727 : 2131886183)
					.setMessage(SovaNative.isOpenBuild() ? 2131886728 : 2131886184)
					.setCancelable(false)
					.setPositiveButton(2131886677, MainActivity::onBetaWarningConfirmed)
					.create().show();

		// Warns once on devices whose ABI list lacks "armeabi-v7a"; the flag is stored only when
		// the button is pressed.
		if (!AppSettings.isShowedAbiWarn() && !Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi-v7a")) {
			new AlertDialog.Builder(this)
					.setTitle(2131887054)
					.setMessage(2131886107)
					.setCancelable(false)
					.setPositiveButton(2131886677, MainActivity::onAbiWarningConfirmed)
					.create().show();
		}
		showCrashLogDialog();
		if (AppSettings.getAutoNight() == 1)
			ColorUtils2.applyAutoNight(this);
		// Only an empty stack for the current tab gets a first fragment, so a restored navigation
		// state is kept as it was.
		if (getNavState().stacksByTab.get(getNavState().currentTab).isEmpty()) {
			if (AccountManager.getCurrentAccount() == null) {
				// With no account, the login screen is opened in a wrapper activity and this
				// activity finishes, but the rest of onCreate still runs on it.
				FragmentWrapperActivity.start(this, LoginFragment2.getFragmentClass(), new Bundle(), 0);
				finish();
			} else {
				// show first fragment
				try {
					// The opening-fragment setting is a key into mainTabFragments; the class is
					// created by reflection, and a failure only prints the stack trace, leaving
					// the tab empty.
					showFragment(mainTabFragments.get(AppSettings.getOpeningFragment()).newInstance());
				} catch (IllegalAccessException | InstantiationException e) {
					e.printStackTrace();
				}
			}
		}
		// The launch intent is handled here, and later intents arrive through onNewIntent.
		if (getIntent() != null)
			handleIntent(getIntent());

		// The inflated DrawerLayout takes the place of the first child of android.R.id.content:
		// that child is moved into the drawer as its main content, the drawer list is added with
		// START gravity, and the drawer is put back at index 0.
		drawerLayout = (DrawerLayout) LayoutInflater.from(this).inflate(2131558522, null, false);
		FrameLayout content = findViewById(android.R.id.content);
		View contentView = content.getChildAt(0);
		content.removeView(contentView);
		drawerLayout.addView(contentView);
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.START;
		drawerLayout.addView(createDrawerList(), params);
		content.addView(drawerLayout, 0);
		drawerAdapter.setDrawerLayout(drawerLayout);
		// With the setting off, the drawer stays locked closed and cannot be swiped open.
		drawerLayout.setDrawerLockMode(AppSettings.isDrawerEnabled() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setFitsSystemWindows(true);
		drawerLayout.addDrawerListener(this);
		// Must come after the drawer is attached to content, because it installs the listener on
		// the drawer's parent.
		updateDrawerInsets();
		drawerAdapter.setTabListener(this);
		View decorView = getWindow().getDecorView();
		// LOW_PROFILE dims the status bar; the listener below puts it back whenever the system
		// clears it.
		if (AppSettings.isStatusbarDim())
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		decorView.setOnSystemUiVisibilityChangeListener(visibility -> onUiVisibilityChanged(decorView, visibility));
		AccountManager.addListener(this);
		Stopwatch.stopTracking("MainActivity::onCreate");
		// A SecurityException from reportFullyDrawn is ignored so startup is not interrupted.
		try {
			reportFullyDrawn();
		} catch (SecurityException ignored) {}
	}

	private static void onBetaWarningConfirmed(DialogInterface dialog, int which) {
		AppSettings.setBetaWarn(true);
	}

	private static void onAbiWarningConfirmed(DialogInterface dialog, int which) {
		AppSettings.setShowedAbiWarn(true);
	}

	/**
	 * Any visibility change that leaves something other than exactly LOW_PROFILE re-adds the flag,
	 * as long as dimming is on.
	 */
	private static void onUiVisibilityChanged(View decorView, int visibility) {
		if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE && AppSettings.isStatusbarDim()) {
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * Applies the current dimming setting to the decor view at once, for callers that change the
	 * setting while this activity is shown.
	 */
	public void applyStatusbarDim() {
		View decorView = getWindow().getDecorView();
		if (AppSettings.isStatusbarDim()) {
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * With the drawer on, the switch is deferred: the drawer is asked to close and onDrawerClosed
	 * runs the stored action. Returning true reports the selection as accepted even though it has
	 * not happened yet.
	 */
	@Override
	public boolean onTabSelected(int id, boolean safeOnly) {
		if (!AppSettings.isDrawerEnabled()) {
			return super.onTabSelected(id, safeOnly);
		}
		pendingDrawerAction = () -> selectTabInternal(id, safeOnly);
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		return true;
	}

	/**
	 * Runs the inherited tab switch, then marks the same tab in the drawer so both stay in step.
	 */
	private void selectTabInternal(int id, boolean safeOnly) {
		super.onTabSelected(id, safeOnly);
		drawerAdapter.selectTab(id);
	}

	/**
	 * Builds the drawer as a vertical RecyclerView over drawerAdapter, with a fixed id and a
	 * background colour taken from a theme attribute.
	 */
	private View createDrawerList() {
		RecyclerView dialogs = new RecyclerView(this);
		dialogs.setLayoutManager(new LinearLayoutManager(this));
		dialogs.setAdapter(drawerAdapter);
		dialogs.setId(R.id.dialogs_sync);
		dialogs.setBackgroundColor(SVApp.resolveColor(2130968848));
		return dialogs;
	}

	/**
	 * The drawer header height follows the top inset, so its first row clears the status bar.
	 */
	@Override
	protected void setTopInset(int inset) {
		super.setTopInset(inset);
		drawerAdapter.setHeaderHeight(inset);
	}

	/**
	 * Takes the insets listener off containerContent and puts it on the view that holds the
	 * drawer, so insets are applied once at the outer level.
	 */
	private void updateDrawerInsets() {
		View.OnApplyWindowInsetsListener listener = createInsetsListener();
		findViewById(R.id.containerContent).setOnApplyWindowInsetsListener(null);
		((View) drawerLayout.getParent()).setOnApplyWindowInsetsListener(listener);
	}

	/**
	 * Switching the drawer setting runs a 300 ms animation from 0 to 1 through onSwipeProgress.
	 * Lock mode and insets change only when it ends, so the new lock state does not cut the
	 * animation short. All tab stacks are cleared first, and the drawer selects the tab mapped to
	 * SettingsFragment2.
	 */
	public void applyDrawerSetting() {
		final boolean drawerEnabled = AppSettings.isDrawerEnabled();
		ValueAnimator drawerAnim = ValueAnimator.ofFloat(0, 1).setDuration(300);
		drawerAnim.addUpdateListener(this::onDrawerAnimationUpdate);
		drawerAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				drawerLayout.setDrawerLockMode(drawerEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				updateDrawerInsets();
			}
		});
		getNavState().stacksByTab.clear();
		// keyAt(indexOfValue(...)) finds the tab id whose fragment class is SettingsFragment2.
		drawerAdapter.selectTab(alternateTabFragments.keyAt(alternateTabFragments.indexOfValue(SettingsFragment2.class)));
		drawerAnim.start();
	}

	/**
	 * Feeds each animated value from 0 to 1 to onSwipeProgress as swipe progress.
	 */
	private void onDrawerAnimationUpdate(ValueAnimator animator) {
		float value = (float) animator.getAnimatedValue();
		onSwipeProgress(value);
	}

	@Override
	public void reportFullyDrawn() {
		super.reportFullyDrawn();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference and the account listener stops this finished instance from
		// being reached or notified.
		activeInstance = null;
		AccountManager.removeListener(this);
	}

	/**
	 * Reads the file named by the last-crash-log setting line by line and shows it in a dialog.
	 * The setting is cleared only after the dialog is shown, so if reading throws, the same log is
	 * tried again on the next start.
	 */
	private void showCrashLogDialog() {
		if(AppSettings.getLastCrashLog() != null) {
			File file = new File(AppSettings.getLastCrashLog());
			try {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
				BufferedReader br = new BufferedReader(reader);
				String line;
				List<String> lines = new ArrayList<>();
				while((line = br.readLine()) != null) {
					lines.add(line);
				}
				// OK deletes the log file; the neutral button copies it out and shares it.
				new AlertDialog.Builder(this)
						.setTitle(2131886154)
						.setMessage(TextUtils2.join(lines, "\n"))
						.setPositiveButton(android.R.string.ok, (dialog, which) -> deleteLogFile(file, dialog, which))
						.setNeutralButton(2131886859, (dialog, which) -> shareLogFile(file, dialog, which))
						.create().show();
				AppSettings.setLastCrashLog(null);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void deleteLogFile(File file, DialogInterface dialog, int which) {
		file.delete();
	}

	private void shareLogFile(File file, DialogInterface dialog, int which) {
		// On Android M and later the storage permission is required; without it the permission is
		// requested and nothing is shared, so the user must press the button again after granting.
		boolean canRead = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ColorUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if(!canRead) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			return;
		}
		try {
			StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("file/*");
			// The copy goes to a "Sova Lite/logs" folder on external storage, named by the current
			// time in milliseconds, for example "1700000000000.log".
			File cpy = new File(Environment.getExternalStorageDirectory(), "Sova Lite" + File.separator + "logs" + File.separator + System.currentTimeMillis() + ".log");
			//noinspection ResultOfMethodCallIgnored
			cpy.getParentFile().mkdirs();
			FileInputStream in = new FileInputStream(file);
			FileOutputStream out = new FileOutputStream(cpy);
			byte[] buf = new byte[in.available()];
			in.read(buf);
			out.write(buf);
			out.close();
			in.close();
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cpy));
			// The original log is deleted once copied, so the crash dialog cannot show it again.
			file.delete();
			startActivity(Intent.createChooser(sendIntent, SVApp.instance.getResources().getString(2131886859)));
			StrictMode.setVmPolicy(vmPolicy);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * The two short action names are checked on their own, and the chain that follows begins with
	 * ACTION_VIEW. Fragment changes are posted to the main handler instead of run at once.
	 */
	private void handleIntent(Intent starterIntent) {
		String action = starterIntent.getAction();
		if (starterIntent.hasExtra("type"))
			Logger.log("sovalite-notif", starterIntent.getStringExtra("type"));
		// Without an action, only the notification "type" extra above is logged.
		if (action == null) return;
		if (action.equals("launchMusicPage")) UiHelper.mainHandler.post(this::openMusicPage);
		if (action.equals("launchMessages")) UiHelper.mainHandler.post(this::openMessages);
		if (action.equals(Intent.ACTION_VIEW)) handleViewIntent(starterIntent);
		else if (action.equals("ru.quavorio.sovalite.action.OPEN_PLAYER") && PlayerController.getCurrentTrack() != null) {
			showPlayer();
		} else if (action.equals("ru.quavorio.sovalite.action.OPEN_CHAT")) {
			// A missing "chat_id" extra gives 0, which is still sent to openConversation.
			openConversation(starterIntent.getIntExtra("chat_id", 0));
		} else if (action.equals("ru.quavorio.sovalite.action.OPEN_FRIENDS")) {
			UiHelper.mainHandler.post(this::openFriends);
		} else if (action.equals("ru.quavorio.sovalite.action.OPEN_URL")) {
			PostViewFragment fragment = PostViewFragment.newPostFragment(starterIntent.getStringExtra("not_url").substring(19));
			UiHelper.mainHandler.post(() -> openLinkFragment(fragment));
		} else if (action.equals("ru.quavorio.sovalite.action.GENERIC_SHOW")) {
			try {
				// "generic_data" must be JSON with "title" and "message" strings; on a parse error
				// only the stack trace is printed.
				JSONObject jsonObject = new JSONObject(starterIntent.getStringExtra("generic_data"));
				new AlertDialog.Builder(this)
						.setTitle(jsonObject.getString("title"))
						.setMessage(jsonObject.getString("message"))
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void openMusicPage() {
		showFragment(new SearchFragment());
	}

	private void openMessages() {
		showFragment(new DialogsFragment2());
	}

	private void openFriends() {
		showFragment(new FavesFragment());
	}

	private void openLinkFragment(PostViewFragment f) {
		showFragment(f);
	}

	/**
	 * Both formats are parsed from the content stream and then offered in the same file menu; any
	 * error is shown through ThemeListFragment.showError.
	 */
	private void handleContentUri(Uri data) {
		if (slqFilePattern.matcher(data.getPath()).find()) {
			try {
				Theme theme = ColorUtils2.parseTheme(getContentResolver().openInputStream(data));
				showFileMenu(theme);
			} catch (Exception e) {
				e.printStackTrace();
				ThemeListFragment.showError(this, e);
			}
		} else if (themeFilePattern.matcher(data.getPath()).find()) {
			try {
				Theme theme = ColorUtils2.parseThemeFile(getContentResolver().openInputStream(data));
				showFileMenu(theme);
			} catch (Exception e) {
				e.printStackTrace();
				ThemeListFragment.showError(this, e);
			}
		}
	}

	/**
	 * Shows the menu from the given menu resource; the chosen item decides whether the theme is
	 * saved or applied.
	 */
	private void showFileMenu(Theme theme) {
		new MenuDialog(this, 2131623968)
				.setOnItemClickListener(item -> onFileMenuItemSelected(theme, item))
				.showIn(getSupportFragmentManager());
	}

	/**
	 * Apply and save share one path: both write the theme file, and only apply also switches to
	 * the theme. If a file with that name exists, a confirm dialog deletes it before writing.
	 * Returns true for handled items and false for unknown ids.
	 */
	private boolean onFileMenuItemSelected(Theme theme, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.apply_theme:
			case R.id.save_file: {
				// The theme name becomes a file name, so a name with a path separator is refused
				// before any file is touched.
				if (!isPlainFileName(theme.themeName)) {
					ThemeListFragment.showError(this, new IllegalArgumentException("Invalid theme name: " + theme.themeName));
					return true;
				}
				File f = ColorUtils2.getThemeFile(theme.themeName);
				Runnable runnable = () -> saveFileAndNotify(f, theme, item);
				if (f.exists()) {
					new AlertDialog.Builder(this)
							.setTitle(2131886692)
							.setPositiveButton(2131887068, (dialog, which) -> deleteFileThenRun(f, runnable, dialog, which))
							.setNegativeButton(2131886627, null)
							.create().show();
				} else {
					runnable.run();
				}
				return true;
			}
			case R.id.cancel:
				return true;
			default:
				return false;
		}
	}

	/**
	 * A name passes when File.getName() gives it back unchanged and it is not "." or "..": "dark"
	 * passes, while "a/dark" gives "dark" and fails.
	 */
	private static boolean isPlainFileName(String name) {
		if (name == null) return true;
		return new File(name).getName().equals(name) && !name.equals(".") && !name.equals("..");
	}

	/**
	 * Writes the theme's proto bytes through GZIP into the file; apply then switches to the theme,
	 * save shows a toast. Any failure is shown through ThemeListFragment.showError.
	 */
	private void saveFileAndNotify(File file, Theme theme, MenuItem menuItem) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			GZIPOutputStream gos = new GZIPOutputStream(fos);
			gos.write(theme.toProto().toByteArray());
			gos.close();
			fos.close();
			if (menuItem.getItemId() == R.id.apply_theme) {
				ColorUtils2.applyTheme(this, theme);
			} else {
				Toast.makeText(this, 2131886825, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ThemeListFragment.showError(this, e);
		}
	}

	/**
	 * Deletes the existing file, then runs the save that was waiting for confirmation.
	 */
	private static void deleteFileThenRun(File file, Runnable runnable, DialogInterface dialog, int which) {
		file.delete();
		runnable.run();
	}

	/**
	 * Looks up one conversation by peer id and opens ChatFragment with the first result. API error
	 * code 10 gets its own toast, and every other failure gets the general load error toast.
	 */
	private void openConversation(int peerId) {
		new GetConversationsById(0, peerId).exec(new ApiCallback<List<Conversation>>() {
			@Override
			public void onSuccess(List<Conversation> list) {
				showConversations(list);
			}

			private void openChat(List<Conversation> list) {
				showFragment(ChatFragment.newInstance(list.get(0)));
			}

			public void showConversations(List<Conversation> list) {
				UiHelper.mainHandler.post(() -> openChat(list));
			}

			@Override
			public void onFailed(Exception error) {
				if (error instanceof ApiException && ((ApiException) error).code == 10) {
					UiHelper.mainHandler.post(this::showAccessError);
				} else {
					UiHelper.mainHandler.post(this::showLoadError);
				}
			}

			private void showAccessError() {
				Toast.makeText(MainActivity.this, 2131886223, Toast.LENGTH_SHORT).show();
			}

			private void showLoadError() {
				Toast.makeText(MainActivity.this, 2131886511, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Routes a view intent by scheme, then by lowercased host, then by lowercased path. Unknown
	 * hosts are ignored.
	 */
	public void handleViewIntent(Intent starterIntent) {
		Uri data = starterIntent.getData();
		// A Uri missing its scheme, host or path is dropped silently, because every branch below
		// needs all three.
		if (data == null || data.getScheme() == null || data.getHost() == null || data.getPath() == null) return;
		Logger.log("sova", "Got view intent: " + data.toString());
		if (data.getScheme().equals("content")) {
			handleContentUri(data);
			return;
		}
		switch (data.getHost().toLowerCase()) {
			case "vk.cc":
				// The short link is resolved by the API and sent out again as a new ACTION_VIEW
				// intent for whichever app takes the resolved address.
				new CheckLinkRequest(data.toString()).exec(new ApiCallback<String>() {
					@Override
					public void onSuccess(String s) {
						openUrl(s);
					}

					public void openUrl(String url) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}

					@Override
					public void onFailed(Exception error) {
						error.printStackTrace();
						UiHelper.mainHandler.post(this::showLoadError);
					}

					private void showLoadError() {
						Toast.makeText(MainActivity.this, 2131886511, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case "vk.com":
			case "m.vk.com": {
				// The leading "/" is removed and case is folded, so prefix checks see "wall-1_2"
				// for "/Wall-1_2".
				String path = data.getPath().substring(1).toLowerCase();
				if (path.startsWith("away.php")) {
					try {
						String query = data.getEncodedQuery();
						if (query == null) {
							UiHelper.mainHandler.post(this::showLinkError);
							return;
						}
						// The target is the value of the first query parameter, split on the first
						// "=" only and then URL-decoded: "to=a%2Fb&x=1" gives "a/b".
						String target = query.split("&")[0].split("=", 2)[1];
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(target, "UTF-8"))));
					} catch (UnsupportedEncodingException e) {
						UiHelper.mainHandler.post(this::showLinkError);
					}
				} else if (path.startsWith("@")) {
					new GetArticlesRequest(data.toString()).exec(new ApiCallback<GetArticlesRequest.Response>() {
						@Override
						public void onSuccess(GetArticlesRequest.Response response) {
							onArticles(response);
						}

						public void onArticles(GetArticlesRequest.Response response) {
							ArticleFragment f = ArticleFragment.newInstance(response.articles.get(0));
							UiHelper.mainHandler.post(() -> openArticle(f));
						}

						private void openArticle(ArticleFragment f) {
							MainActivity.this.showFragment(f);
						}

						private void showLoadError() {
							Toast.makeText(MainActivity.this, 2131886511, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailed(Exception error) {
							UiHelper.mainHandler.post(this::showLoadError);
						}
					});
				} else if (path.equals("im")) {
					// group chat peer ids are offset by 2000000000
					String sel = data.getQueryParameter("sel");
					if (sel != null) {
						// "c5" gives 5 + 2_000_000_000 = 2000000005; "42" is used as is.
						int id = sel.startsWith("c") ? (Integer.parseInt(sel.substring(1)) + 2_000_000_000) : Integer.parseInt(sel);
						openConversation(id);
					} else if (data.getQuery() == null) {
						UiHelper.mainHandler.post(this::openMessages);
					} else {
						// With a query but no "sel", the value after the first "=" loses its first
						// character and is treated as a chat number: "x=c7" gives 7 +
						// 2_000_000_000.
						openConversation(Integer.parseInt(data.getQuery().split("=")[1].substring(1)) + 2_000_000_000);
					}
				} else if (path.startsWith("poll")) {
					UiHelper.mainHandler.post(this::showPollError);
				} else if (path.startsWith("wall")) {
					// Cuts five characters off the raw path, which still has its leading slash, so
					// "/wall-1_2" gives "-1_2".
					PostViewFragment fragment = PostViewFragment.newPostFragment(data.getPath().substring(5));
					UiHelper.mainHandler.post(() -> openWallFragment(fragment));
				} else if (path.startsWith("video")) {
					// The lowercased path is passed as the "video" extra, and request code 535
					// matches the branch in onActivityResult.
					Intent intent = new Intent(this, VideoActivity.class);
					intent.putExtra("video", path);
					startActivityForResult(intent, 535);
				} else if (path.startsWith("audio")) {
					// "audio123_456" gives "123_456". A first track with an empty url opens the
					// action sheet; otherwise the whole list plays from index 0.
					String trackID = path.substring(5);
					new TrackLookupRequest(trackID).exec(new ApiCallback<List<Audio>>() {
						@Override
						public void onSuccess(List<Audio> audios) {
							onTracks(audios);
						}

						public void onTracks(List<Audio> audios) {
							Audio audio = audios.get(0);
							if (audio.url.isEmpty()) {
								TrackActionSheet.newInstance(MainActivity.this, audio).show();
							} else {
								PlayerController.play(audios, 0, true);
							}
						}


						private void showLoadError() {
							Toast.makeText(MainActivity.this, 2131886511, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailed(Exception error) {
							UiHelper.mainHandler.post(this::showLoadError);
						}
					});
				} else if (path.startsWith("podcasts")) {
					int user_id = Integer.parseInt(path.substring(8));
					showFragment(PodcastFragment.newInstance(user_id));
				} else if (path.startsWith("podcast")) {
					String[] args = path.substring(7).split("_");
					showFragment(PodcastEpisodeFragment.newInstance(Integer.parseInt(args[0]), Integer.parseInt(args[1])));
				} else {
					// Any other path is resolved as a screen name to a type, an id and a second
					// number, and the type picks the screen.
					new ResolveScreenNameRequest(path).exec(new ApiCallback<Triple<String, Integer, Integer>>() {
						@Override
						public void onSuccess(Triple<String, Integer, Integer> screen) {
							onResolved(screen);
						}

						public void onResolved(Triple<String, Integer, Integer> screen) {
							// internal_vkui uses UrlWebFragment; application and
							// community_application turn the VK UI mode off; vk_app keeps the
							// defaults. Profiles return early and unknown types go back out as the
							// original intent.
							boolean isVkui = false, newVkui = true;
							switch (screen.first) {
								case "group":
								case "page":
								case "public": {
									Bundle args = new Bundle();
									// Communities are given a negative owner id, users a positive
									// one.
									args.putInt("owner_id", -screen.second);
									ProfileFragment profileFragment = new ProfileFragment();
									profileFragment.setArguments(args);
									UiHelper.mainHandler.post(() -> openGroupProfile(profileFragment));
									return;
								}
								case "user": {
									Bundle args = new Bundle();
									args.putInt("owner_id", screen.second);
									ProfileFragment profileFragment = new ProfileFragment();
									profileFragment.setArguments(args);
									UiHelper.mainHandler.post(() -> openUserProfile(profileFragment));
									return;
								}
								case "internal_vkui":
									isVkui = true;
									break;
								case "vk_app":
									break;
								case "application":
								case "community_application":
									newVkui = false;
									break;
								default:
									UiHelper.mainHandler.post(() -> launchIntent(starterIntent));
									return;
							}
							final boolean openAsVkui = isVkui;
							final boolean openNewVkui = newVkui;
							// Both numbers from the resolve result and the original link are sent
							// to load the app.
							new GetAppRequest(screen.second, screen.third, data.toString()).exec(new ApiCallback<VkApp>() {
								@Override
								public void onSuccess(VkApp result) {
									onVkApp(result);
								}

								public void onVkApp(VkApp app) {
									UiHelper.mainHandler.post(() -> openApp(openAsVkui, app, openNewVkui));
								}

								private void openApp(boolean isVkui, VkApp app, boolean newVkui) {
									VkWebAppFragment fragment = isVkui ? UrlWebFragment.newInstance(app) : VkWebAppFragment.newInstance(app);
									if (!newVkui)
										fragment.disableVkui();
									MainActivity.this.showFragment(fragment);
								}

								@Override
								public void onFailed(Exception error) {
									error.printStackTrace();
									UiHelper.mainHandler.post(this::showLoadError);
								}

								private void showLoadError() {
									Toast.makeText(MainActivity.this, 2131886511, Toast.LENGTH_SHORT).show();
								}
							});
						}

						private void openGroupProfile(ProfileFragment profileFragment) {
							MainActivity.this.showFragment(profileFragment);
						}

						private void openUserProfile(ProfileFragment profileFragment) {
							MainActivity.this.showFragment(profileFragment);
						}

						// When this app is the default handler for the link, the intent is pointed
						// at the default browser's activity so the link does not loop back here.
						private void launchIntent(Intent starterIntent) {
							// avoid reopening this app for the link; hand it to the default browser instead
							if (getPackageManager().resolveActivity(starterIntent, PackageManager.MATCH_DEFAULT_ONLY)
									.activityInfo.packageName.equals(getPackageName())) {
								Intent browsableLookup = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
								ResolveInfo defaultBrowser = getPackageManager().resolveActivity(browsableLookup, PackageManager.MATCH_DEFAULT_ONLY);
								starterIntent.setComponent(new ComponentName(defaultBrowser.activityInfo.applicationInfo.packageName, defaultBrowser.activityInfo.name));
							}
							startActivity(starterIntent);
						}

						@Override
						public void onFailed(Exception error) {
							error.printStackTrace();
							UiHelper.mainHandler.post(this::showLoadError);
						}

						private void showLoadError() {
							Toast.makeText(MainActivity.this, 2131886511, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			}
			case "vk.me": {
				final String path = data.getPath();
				// Join links open ChatLinkSheet; other single-segment paths are resolved and open
				// a chat, with communities negated as on vk.com.
				if (joinLinkPattern.matcher(path).find()) {
					ChatLinkSheet.newInstance(data.toString())
							.showIn(getSupportFragmentManager());
				} else if (pathSegmentPattern.matcher(path).find()) {
					new ResolveScreenNameRequest(path.substring(1).toLowerCase()).exec(new ApiCallback<Triple<String, Integer, Integer>>() {
						@Override
						public void onSuccess(Triple<String, Integer, Integer> s) {
							onResolved(s);
						}

						public void onResolved(Triple<String, Integer, Integer> s) {
							// Types other than community or user do nothing.
							switch (s.first) {
								case "group":
								case "page":
								case "public":
									openConversation(-s.second);
									break;
								case "user":
									openConversation(s.second);
							}
						}

						@Override
						public void onFailed(Exception error) {
							error.printStackTrace();
							UiHelper.mainHandler.post(this::showLoadError);
						}

						private void showLoadError() {
							Toast.makeText(MainActivity.this, 2131886511, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			}


		}
	}

	private void showLinkError() {
		Toast.makeText(this, 2131886511, Toast.LENGTH_SHORT).show();
	}

	private void showPollError() {
		Toast.makeText(this, 2131886631, Toast.LENGTH_SHORT).show();
	}

	private void openWallFragment(PostViewFragment f) {
		showFragment(f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For 3674 the chosen conversation is loaded and the returned attachments are handed to
		// ChatFragment before it is shown. restorePlayerIfNeeded runs right away, without waiting
		// for the request.
		if (requestCode == 3674 && resultCode == RESULT_OK && data != null) {
			final int conversationID = data.getIntExtra("conversation_id", 0);
			final List attach = data.getParcelableArrayListExtra("attachments");
			new GetConversationsById(0, conversationID).exec(new ApiCallback<List<Conversation>>() {
				@Override
				public void onSuccess(List<Conversation> list) {
					showConversations(list);
				}

				public void showConversations(List<Conversation> list) {
					ChatFragment f = ChatFragment.newInstance(list.get(0));
					f.pendingAttachments = attach;
					Logger.log("sova", "Navigating to the attachments chat... (" + conversationID + ")");
					UiHelper.mainHandler.post(() -> openChatFragment(f));
				}

				private void openChatFragment(ChatFragment f) {
					MainActivity.this.showFragment(f);
				}

				@Override
				public void onFailed(Exception error) {
					error.printStackTrace();
				}
			});
			restorePlayerIfNeeded();
		} else if (requestCode == 535 && resultCode == RESULT_OK && data != null) {
			final int userId = data.getIntExtra("user_id", 0);
			if (userId == 0) {
				Video video = data.getParcelableExtra("attach");
				AttachmentMenuSheet.show(getSupportFragmentManager(), video, true);
			} else {
				showFragment(ProfileFragment.newInstance(userId));
			}
		}
	}

	@Override
	protected void selectHomeTab() {
		// With the drawer on, the home button toggles the drawer instead of selecting the home
		// tab.
		if (AppSettings.isDrawerEnabled()) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
		} else {
			super.selectHomeTab();
		}
	}

	@Override
	protected boolean isStateIdByClassName() {
		return true;
	}

	/**
	 * Builds the intent that handleIntent answers by showing the player, as long as a track is
	 * playing.
	 */
	public static Intent getOpenPlayerIntent() {
		Intent intent = new Intent(SVApp.instance, MainActivity.class);
		intent.setAction("ru.quavorio.sovalite.action.OPEN_PLAYER");
		return intent;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {

	}

	/**
	 * Runs the deferred tab switch once and clears it, so a later close with no new selection does
	 * nothing.
	 */
	@Override
	public void onDrawerClosed(View drawerView) {
		if (pendingDrawerAction != null) {
			pendingDrawerAction.run();
			pendingDrawerAction = null;
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// Starting a manual drag cancels the deferred switch, so a close the user drags themselves
		// does not trigger it.
		if (newState == DrawerLayout.STATE_DRAGGING && pendingDrawerAction != null) {
			pendingDrawerAction = null;
		}
	}

	@Override
	public void onAccountChanged(AccountInfo oldItem, AccountInfo newItem) {
		// Refreshes the drawer header when the current account changes.
		drawerAdapter.refreshProfile();
	}
}
