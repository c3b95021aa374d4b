/*
 * Keeps remotely supplied sets of user ids, one set per badge kind plus custom per-id banners, and
 * turns them into badge drawables or badge-decorated names. load chooses between an HTTP fetch and
 * the payload cached in AppSettings. Both paths go through loadFromJson, which rebuilds the sets
 * and passes remote_prefs to AppVersion. The fetch runs on OkHttp's thread, caches the raw JSON
 * and sync time, and posts results to the main handler. After a fetch, if no stored account is
 * found by isVerifiedId and the build is neither debug nor open, every account is deleted and the
 * process exits.
 */
package ru.quavorio.sovalite.core;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.SovaNative;
import ru.quavorio.sovalite.core.api.UserProfile;

import unnamed.AccountManager;
import unnamed.AccountInfo;
import unnamed.LongPollManager;
import unnamed.UiHelper;

public class VerifiedBadges {
	/**
	 * Filled only by loadFromJson; isVerifiedId checks every set here except slhIds, and
	 * hasVerifiedAccount checks only slhIds.
	 */
	private static Set<Integer>
		mainVerifIds = new HashSet<>(), simpleVerifIds = new HashSet<>(), devIds = new HashSet<>(), meowVerifIds = new HashSet<>(),
		flexVerifIds = new HashSet<>(), renaIds = new HashSet<>(), slhIds = new HashSet<>();
	/**
	 * Maps a user id to a custom badge code; an entry here replaces every other badge for that id.
	 */
	private static SparseArray<String> customBadges = new SparseArray<>();

	private static OkHttpClient httpClient = new OkHttpClient();

	/**
	 * Built during class initialization, so SVApp.instance must already exist; buildBadgedText
	 * shares these icons, and ytkaIcon is also the fallback for an unreadable custom code.
	 */
	private static Drawable mainIcon = createBadgeDrawable(), devIcon = createBadgeDrawable(),
			ytkaIcon = createBadgeDrawable(), simpleIcon = createBadgeDrawable(),
			meowIcon = createBadgeDrawable(), flexIcon = createBadgeDrawable(),
			renaIcon = createBadgeDrawable();

	/**
	 * Sent as the a query parameter, but only when a callback supplies a user id.
	 */
	public static int verifVersion;

	static {
		applyIconTints();
	}

	public static OkHttpClient getHttpClient() {
		return httpClient;
	}

	public static void setVerifVersion(int verifVersion) {
		VerifiedBadges.verifVersion = verifVersion;
	}

	/**
	 * Resolves theme colours through SVApp and tints the shared icons; runs once from the static
	 * block and can be called again to re-resolve them.
	 */
	public static void applyIconTints() {
		mainIcon.setTint(SVApp.resolveColor(R.attr.iconAccent));
		devIcon.setTint(SVApp.resolveColor(R.attr.badgeDev));
		ytkaIcon.setTint(SVApp.resolveColor(R.attr.badgeMainVerif));
		simpleIcon.setTint(SVApp.resolveColor(R.attr.badgePohuizmVerif));
		meowIcon.setTint(SVApp.resolveColor(R.attr.badgeCat));
		flexIcon.setTint(SVApp.resolveColor(R.attr.badgeFlex));
		renaIcon.setTint(SVApp.resolveColor(R.attr.badgeRena));
	}

	/**
	 * Clears the main, simple, dev, meow, flex and rena sets and the custom map first, so ids
	 * missing from the new payload lose those badges; a key absent from obj leaves its set empty.
	 * Custom entries take the form id:code, so "42:0AFF0000" maps 42 to "0AFF0000".
	 */
	private static void loadFromJson(JSONObject obj) {
		mainVerifIds.clear();
		simpleVerifIds.clear();
		devIds.clear();
		meowVerifIds.clear();
		flexVerifIds.clear();
		renaIds.clear();
		customBadges.clear();
		parseIds(obj.optJSONArray("ytka_verif_main"), mainVerifIds);
		parseIds(obj.optJSONArray("ytka_verif_simple"), simpleVerifIds);
		parseIds(obj.optJSONArray("devs"), devIds);
		parseIds(obj.optJSONArray("meow_verif"), meowVerifIds);
		parseIds(obj.optJSONArray("flex_verif"), flexVerifIds);
		parseIds(obj.optJSONArray("slh"), slhIds);
		parseIds(obj.optJSONArray("rena"), renaIds);
		JSONArray customBadges = obj.optJSONArray("custom");
		if (customBadges != null) {
			for(int i = 0; i < customBadges.length(); i++) {
				String rule = customBadges.optString(i);
				String[] split = rule.split(":");
				VerifiedBadges.customBadges.put(Integer.parseInt(split[0]), split[1]);
			}
		}
		AppVersion.applyRemotePrefs(obj.optJSONObject("remote_prefs"));
	}

	/**
	 * Each element is read as a string and parsed as a decimal int, so numeric and string ids both
	 * work; a non-numeric element throws NumberFormatException, and a null array adds nothing.
	 */
	private static void parseIds(JSONArray arr, Set<Integer> output) {
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				String id = arr.optString(i);
				output.add(Integer.parseInt(id));
			}
		}
	}

	/**
	 * True only when some stored account's id is in slhIds; no other badge set is consulted.
	 */
	public static boolean hasVerifiedAccount() {
		for (AccountInfo item : AccountManager.getAccounts()) {
			if (slhIds.contains(item.id)) return true;
		}
		return false;
	}

	public static boolean isVerifiedId(int id) {
		return mainVerifIds.contains(id) || simpleVerifIds.contains(id) ||
				devIds.contains(id) || meowVerifIds.contains(id) ||
				flexVerifIds.contains(id) || renaIds.contains(id);
	}

	/**
	 * Adds one freshly built drawable per badge, each tinted by its own colour filter, in the
	 * order verified, meow, rena, dev, flex, main, simple; a custom code instead adds a single
	 * banner and returns.
	 */
	public static void addBadgeDrawables(List<Drawable> drawables, boolean verified, int userId) {
		String custom = customBadges.get(userId);
		if (custom != null) {
			drawables.add(loadBannerDrawable(custom));
			return;
		}
		if (verified) {
			Drawable badge = createBadgeDrawable();
			badge.setColorFilter(SVApp.resolveColor(R.attr.iconAccent), PorterDuff.Mode.SRC_IN);
			drawables.add(badge);
		}
		if (getMeowVerifIds().contains(userId)) {
			Drawable badge2 = createBadgeDrawable();
			badge2.setColorFilter(SVApp.resolveColor(R.attr.badgeCat), PorterDuff.Mode.SRC_IN);
			drawables.add(badge2);
		}
		if (getRenaIds().contains(userId)) {
			Drawable badge2 = createBadgeDrawable();
			badge2.setColorFilter(SVApp.resolveColor(R.attr.badgeRena), PorterDuff.Mode.SRC_IN);
			drawables.add(badge2);
		}
		if (getDevIds().contains(userId)) {
			Drawable badge2 = createBadgeDrawable();
			badge2.setColorFilter(SVApp.resolveColor(R.attr.badgeDev), PorterDuff.Mode.SRC_IN);
			drawables.add(badge2);
		}
		if (getFlexVerifIds().contains(userId)) {
			Drawable badge2 = createBadgeDrawable();
			badge2.setColorFilter(SVApp.resolveColor(R.attr.badgeFlex), PorterDuff.Mode.SRC_IN);
			drawables.add(badge2);
		}
		if (getMainVerifIds().contains(userId)) {
			Drawable badge2 = createBadgeDrawable();
			badge2.setColorFilter(SVApp.resolveColor(R.attr.badgeMainVerif), PorterDuff.Mode.SRC_IN);
			drawables.add(badge2);
		}
		if (getSimpleVerifIds().contains(userId)) {
			Drawable badge2 = createBadgeDrawable();
			badge2.setColorFilter(SVApp.resolveColor(R.attr.badgePohuizmVerif), PorterDuff.Mode.SRC_IN);
			drawables.add(badge2);
		}
	}

	/**
	 * Appends one " d" per badge, then covers each d with an ImageSpan, filling slots from the end
	 * of the string. For example, "Ann" with verified and a dev id gives "Ann d d" of length 7:
	 * dev takes 6..7 at pos 0, then verified takes 7-2-1=4..5.
	 */
	public static CharSequence buildBadgedText(String origText, boolean verified, int userId) {
		String custom = customBadges.get(userId);
		if (custom != null) {
			String str = origText + " d";
			SpannableString badged = new SpannableString(str);
			ImageSpan span = new ImageSpan(loadBannerDrawable(custom), ImageSpan.ALIGN_BASELINE);
			badged.setSpan(span, str.length() - 1, str.length(), 0);
			return badged;
		}
		String text = origText != null ? origText : "";
		if (verified) text += " d";
		if (getMeowVerifIds().contains(userId)) text += " d";
		if (getRenaIds().contains(userId)) text += " d";
		if (getDevIds().contains(userId)) text += " d";
		if (getFlexVerifIds().contains(userId)) text += " d";
		if (getMainVerifIds().contains(userId)) text += " d";
		if (getSimpleVerifIds().contains(userId)) text += " d";
		SpannableString badged = new SpannableString(text);
		// Each badge occupies " d"; spans are placed from the end of the text backwards
		int pos = 0;
		if (getSimpleVerifIds().contains(userId)) {
			ImageSpan span = new ImageSpan(simpleIcon);
			// With pos at 0 this matches the pos * 2 form used below: the final character.
			badged.setSpan(span, text.length() - pos - 1, text.length() - pos, 0);
			pos++;
		}
		if (getMainVerifIds().contains(userId)) {
			ImageSpan span = new ImageSpan(ytkaIcon);
			badged.setSpan(span, text.length() - pos * 2 - 1, text.length() - pos * 2, 0);
			pos++;
		}
		if (getDevIds().contains(userId)) {
			ImageSpan span = new ImageSpan(devIcon);
			badged.setSpan(span, text.length() - pos * 2 - 1, text.length() - pos * 2, 0);
			pos++;
		}
		if (getFlexVerifIds().contains(userId)) {
			ImageSpan span = new ImageSpan(flexIcon);
			badged.setSpan(span, text.length() - pos * 2 - 1, text.length() - pos * 2, 0);
			pos++;
		}
		if (getMeowVerifIds().contains(userId)) {
			ImageSpan span = new ImageSpan(meowIcon);
			badged.setSpan(span, text.length() - pos * 2 - 1, text.length() - pos * 2, 0);
			pos++;
		}
		if (getRenaIds().contains(userId)) {
			ImageSpan span = new ImageSpan(renaIcon);
			badged.setSpan(span, text.length() - pos * 2 - 1, text.length() - pos * 2, 0);
			pos++;
		}
		if (verified) {
			ImageSpan span = new ImageSpan(mainIcon);
			badged.setSpan(span, text.length() - pos * 2 - 1, text.length() - pos * 2, 0);
		}
		return badged;
	}

	public static CharSequence buildBadgedName(UserProfile profile) {
		String name = profile.isGroup ? profile.name : profile.firstName + " " + profile.lastName;
		// A group with a positive id is looked up by its negative id (group 5 becomes -5); users
		// keep their own id.
		return buildBadgedText(name, profile.verified, profile.isGroup && profile.id > 0 ? -profile.id : profile.id);
	}

	private static Drawable createBadgeDrawable() {
		// newDrawable().mutate() gives each badge its own state, so tinting one does not change
		// the others; the bounds ImageSpan draws with are 18dp square and start one pixel up.
		Drawable badge = SVApp.instance.getDrawable(R.drawable.dlg_bubble_chain).getConstantState().newDrawable().mutate();
		int dp18 = SVApp.dpToPx(18.0F);
		badge.setBounds(0, -1, dp18, dp18);
		return badge;
	}

	// Custom badge format: two hex digits of banner style followed by a six-digit hex colour
	private static Drawable loadBannerDrawable(String id) {
		try {
			// For example, "0AFF0000" gives style 10, resource banner_10 and colour #FF0000; a
			// short code, bad hex or unknown resource throws, and the shared ytkaIcon is returned
			// instead.
			int style = Integer.parseInt(id.substring(0, 2), 16);
			int color = Color.parseColor("#" + id.substring(2, 8));
			Drawable drawable = SVApp.instance.getDrawable(SVApp.instance.getResources().getIdentifier("banner_" + style, "drawable", "ru.quavorio.sovalite")).mutate();
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			int dp18 = SVApp.dpToPx(18.0F);
			drawable.setBounds(0, 0, dp18, dp18);
			return drawable;
		} catch (Exception e) {
			return ytkaIcon;
		}
	}

	private static Set<Integer> getMeowVerifIds() {
		return meowVerifIds;
	}

	private static Set<Integer> getMainVerifIds() {
		return mainVerifIds;
	}

	private static Set<Integer> getSimpleVerifIds() {
		return simpleVerifIds;
	}

	private static Set<Integer> getRenaIds() {
		return renaIds;
	}

	private static Set<Integer> getDevIds() {
		return devIds;
	}

	private static Set<Integer> getFlexVerifIds() {
		return flexVerifIds;
	}

	/**
	 * Parses the payload stored by the last successful fetch, synchronously on the caller's
	 * thread; a JSONException is printed and passed to callback, and a null callback is skipped.
	 */
	public static void loadCachedVerif(SyncCallback callback) {
		try {
			JSONObject obj = new JSONObject(AppSettings.getDataSyncPayload());
			VerifiedBadges.loadFromJson(obj);
			if (callback != null) callback.onSynced();
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) callback.onError(e);
		}
	}

	public static void load() {
		// Fetches when the network is up and either two hours (7,200,000 ms) have passed since the
		// stored sync time or the version code differs from the one saved after the last fetch;
		// otherwise it only reads the cache.
		if (LongPollManager.isNetworkAvailable() && (System.currentTimeMillis() - AppSettings.getLastCheckedSync() >= 2 * 60 * 60 * 1000L ||
				SVApp.getVersionCode() != AppSettings.getPrevVersion()))
			fetchVerifData(null);
		else {
			loadCachedVerif(null);
		}
	}

	/**
	 * Fails at once through the callback when offline; otherwise the request is queued, and its
	 * results reach the callback through UiHelper.mainHandler.
	 */
	public static void fetchVerifData(SyncCallback callback) {
		if (!LongPollManager.isNetworkAvailable()) {
			if (callback != null) callback.onError(new RuntimeException("No network access"));
			return;
		}
		Request request = new Request.Builder()
				.get()
				.url(callback != null && callback.hasUserId() ? String.format("https://badges.example/sova/lite/verif.php?a=%s&b=%s", VerifiedBadges.verifVersion, callback.getUserId()) : "https://badges.example/sova/lite/verif.php")
				.build();
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				// On a network failure an open build reports success instead of the error; with a
				// null callback the failure is silent.
				if (callback != null) {
					if(SovaNative.isOpenBuild()) {
						UiHelper.mainHandler.post(callback::onSynced);
					} else {
						UiHelper.mainHandler.post(() -> callback.onError(e));
					}

				}
			}

			@Override
			public void onResponse(final Call call, Response response) {
				try {
					// The status code is not checked; a body that isn't JSON fails in the
					// JSONObject constructor and lands in the catch below.
					String json = response.body().string();
					response.body().close();
					JSONObject obj = new JSONObject(json);
					VerifiedBadges.loadFromJson(obj);
					// Payload and timestamp are stored before the account check, so a later
					// loadCachedVerif reads this payload.
					AppSettings.setDataSyncPayload(json);
					AppSettings.setLastCheckedSync(System.currentTimeMillis());
					// Debug and open builds skip the account check; otherwise any account id
					// accepted by isVerifiedId enables it.
					boolean watchEnabled = SovaNative.isDebugBuild() || SovaNative.isOpenBuild();
					for (AccountInfo item : AccountManager.getAccounts()) {
						if (VerifiedBadges.isVerifiedId(item.id)) {
							watchEnabled = true;
							break;
						}
					}
					// Without any verified account, all accounts are removed and the app quits
					if (!watchEnabled && !AccountManager.getAccounts().isEmpty()) {
						for (AccountInfo item : AccountManager.getAccounts()) {
							AccountManager.deleteAccount(item);
						}
						System.exit(0);
					}
					// Stored only after the account check, so load compares the version code
					// against the last fetch that got this far.
					AppSettings.setPrevVersion(SVApp.getVersionCode());
					if (callback != null) UiHelper.mainHandler.post(callback::onSynced);
				} catch (Exception e) {
					if (callback != null) UiHelper.mainHandler.post(() -> callback.onError(e));
					Log.w("SovaDataSync", e);
				}
			}
		});
	}

	/**
	 * Receives fetch results on the main handler; override both defaults to have fetchVerifData
	 * send verifVersion and the user id.
	 */
	public interface SyncCallback {
		void onSynced();

		void onError(Exception e);

		default boolean hasUserId() {
			return false;
		}

		default int getUserId() {
			return 0;
		}
	}
}
