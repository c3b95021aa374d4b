/*
 * Provides static, typed getters and setters over the app's default SharedPreferences, where each
 * setting has a fixed key and a default that applies while the key is absent. load must run first:
 * the methods that go through mPrefs throw NullPointerException until it is assigned. load also
 * copies two stored ad values into FMUtils and applies the stored swipe style to SwipebackLayout.
 * A second group of settings lives in the JSON extraData of the current Account and is read and
 * rewritten through AccountsManager. Four integer lists from that JSON are cached in static fields
 * and saved only by their update methods, and purgeInstancesForAccount drops those caches.
 */
package ru.quavorio.sovalite.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.audio.flexmusic.FMUtils;
import ru.quavorio.sovalite.core.api.news.NewsfeedGetLists;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.swipeback.SwipeTransformer;
import ru.quavorio.sovalite.themes.SLTheme;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.view.SwipebackLayout;

/**
 * All members are static, so the class is used without an instance and every caller shares the
 * same cached state.
 */
public class Prefs implements Constants {
    /**
     * Null until load assigns it; any accessor that reaches it earlier fails with a
     * NullPointerException.
     */
    private static SharedPreferences mPrefs;

    public static SharedPreferences getSharedPrefs() {
        return mPrefs;
    }

    /**
     * mPrefs is assigned first because the three steps after it read stored values through it.
     */
    public static void load(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Copies the stored ad values into FMUtils' static fields so code reading them there sees
        // persisted values; the two FlexMusic ad setters keep those fields in step afterwards.
        FMUtils.adUrl = getFlexMusicAdUrl();
        FMUtils.adImage = getFlexMusicAdImage();
        loadTransformer();
    }

    public static void setTGProxyPort(int port) {
        mPrefs.edit().putInt("tg_proxy_port", port).apply();
    }

    /**
     * Returns the installed application's enabled flag, so an installed but disabled package
     * yields false. An absent package raises NameNotFoundException, which is mapped to false.
     * Flags 0 requests no extra metadata.
     */
    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Saves the value and then reapplies it, so SwipebackLayout uses the new style at once.
     * Without loadTransformer the old style would stay active until the next load.
     */
    public static void setSwipeTransformer(int i) {
        mPrefs.edit().putInt("swipeTransformer", i).apply();
        loadTransformer();
    }

    /**
     * Maps the stored int to a SwipeTransformer. Values 1 to 6 each pick a style; 0 (the default
     * when unset), negatives and anything above 6 fall back to DEFAULT. For example, a stored 3
     * gives ZOOM and a stored 9 gives DEFAULT.
     */
    private static void loadTransformer() {
        SwipeTransformer swipeTransformer;
        switch (Prefs.getSwipeTransformer()) {
            case 1:
                swipeTransformer = SwipeTransformer.NO_BG_ANIM;
                break;
            case 2:
                swipeTransformer = SwipeTransformer.ALPHA;
                break;
            case 3:
                swipeTransformer = SwipeTransformer.ZOOM;
                break;
            case 4:
                swipeTransformer = SwipeTransformer.UP;
                break;
            case 5:
                swipeTransformer = SwipeTransformer.BG_TO_FG;
                break;
            case 6:
                swipeTransformer = SwipeTransformer.ACCORDION;
                break;
            default:
                swipeTransformer = SwipeTransformer.DEFAULT;
                break;
        }
        // Static field, so the chosen style applies to every SwipebackLayout instance rather than
        // to one view.
        SwipebackLayout.swipeTransformer = swipeTransformer;
    }

    public static int getSwipeTransformer() {
        return mPrefs.getInt("swipeTransformer", 0);
    }

    /**
     * Checks one fixed package name through the application's PackageManager, which requires
     * SVApp.instance to be set.
     */
    public static boolean isShitInstalled() {
        return isPackageInstalled("com.YoStarEN.AzurLane", SVApp.instance.getPackageManager());
    }

    /**
     * Returns -1 when no method was ever saved, which keeps "never chosen" apart from any stored
     * choice.
     */
    public static int getTGConnectMethod() {
        return mPrefs.getInt("connect_method", -1);
    }

    public static void setTGConnectMethod(int i) {
        mPrefs.edit().putInt("connect_method", i).apply();
    }

    public static void setDrawerEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("drawer", enabled).apply();
    }

    public static void setStatusbarDimEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("statusbarDim", enabled).apply();
    }

    public static boolean isDrawerEnabled() {
        return mPrefs.getBoolean("drawer", false);
    }

    /**
     * Returns 0 while setPrevVersion has never been called, so a caller comparing versions sees
     * every real version as newer.
     */
    public static int getPrevVersion() {
        return mPrefs.getInt("prev_version", 0);
    }

    public static void setPrevVersion(int version) {
        mPrefs.edit().putInt("prev_version", version).apply();
    }

    public static boolean isProfileBlurEnabled() {
        return mPrefs.getBoolean("profileBlur", false);
    }

    /**
     * Returns null when unset, unlike the TG proxy user and password, which fall back to empty
     * strings.
     */
    public static String getTGSovaToken() {
        return mPrefs.getString("tg_stoken", null);
    }

    public static void setTGSovaToken(String token) {
        mPrefs.edit().putString("tg_stoken", token).apply();
    }

    public static String getTGBotKey() {
        return mPrefs.getString("tg_bot_key", null);
    }

    public static boolean isLastFmBroadcastEnabled() {
        return mPrefs.getBoolean("broadcastNowPlayingLastFm", true);
    }

    public static boolean isLastFmScrobblerEnabled() {
        return mPrefs.getBoolean("scrobbleLastFm", true);
    }

    public static boolean isNewsSwipesDisabled() {
        return mPrefs.getBoolean("disableNewsSwipes", false);
    }

    public static boolean isNewsStoryDisabled() {
        return mPrefs.getBoolean("disableNewsStories", false);
    }

    public static boolean isNewsAutoReloadDisabled() {
        return mPrefs.getBoolean("disableNewsAutoReload", false);
    }

    public static void setTGBotKey(String key) {
        mPrefs.edit().putString("tg_bot_key", key).apply();
    }

    public static String getTGProxyIP() {
        return mPrefs.getString("tg_proxy_ip", null);
    }

    public static int getTGProxyPort() {
        return mPrefs.getInt("tg_proxy_port", 0);
    }

    /**
     * Falls back to an empty string rather than null, in contrast to getTGProxyIP.
     */
    public static String getTGProxyPass() {
        return mPrefs.getString("tg_proxy_pass", "");
    }

    public static String getTGProxyUser() {
        return mPrefs.getString("tg_proxy_user", "");
    }

    public static void setTGProxyIP(String ip) {
        mPrefs.edit().putString("tg_proxy_ip", ip).apply();
    }

    /**
     * Both strings go through one editor and one apply, so they are stored together.
     */
    public static void setTGProxyUserPass(String username, String password) {
        mPrefs.edit().putString("tg_proxy_user", username).putString("tg_proxy_pass", password).apply();
    }

    public static boolean isTGProxyPassEnabled() {
        return mPrefs.getBoolean("tg_use_proxy_pass", false);
    }

    public static void setTGProxyPassEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("tg_use_proxy_pass", enabled).apply();
    }

    /**
     * Saved under a float key; getPlaybackSpeed reads the same key with 1f as the default, i.e. a
     * 1x rate.
     */
    public static void setPlaybackSpeed(float speed) {
        mPrefs.edit().putFloat("playback_speed_f", speed).apply();
    }

    public static boolean isBottomCountersEnabled() {
        return mPrefs.getBoolean("enableCounters", true);
    }

    public static boolean isAccurateLastSeenEnabled() {
        return mPrefs.getBoolean("accurateLastSeen", false);
    }

    public static boolean isVKUIThemingEnabled() {
        return mPrefs.getBoolean("vkuiTheming", true);
    }

    public static boolean isWritebarVoiceDisabled() {
        return mPrefs.getBoolean("disableWritebarVoice", false);
    }

    public static boolean isSBDimEnabled() {
        return mPrefs.getBoolean("statusbarDim", false);
    }

    /**
     * Derived from message_style: 1 means flat and 2 means full. The default 0, or any other
     * value, makes both this and isFullMessagesEnabled false.
     */
    public static boolean isFlatMessagesEnabled() {
        return getMessageStyle() == 1;
    }

    public static boolean isFullMessagesEnabled() {
        return getMessageStyle() == 2;
    }

    public static void setMessageStyle(int i) {
        mPrefs.edit().putInt("message_style", i).apply();
    }

    public static int getMessageStyle() {
        return mPrefs.getInt("message_style", 0);
    }

    public static int getOpeningFragment() {
        return mPrefs.getInt("opening_fragment", 0);
    }

    public static void setOpeningFragment(int i) {
        mPrefs.edit().putInt("opening_fragment", i).apply();
    }

    /**
     * The list id and its display name are written in one edit, so getDefaultNewsList returns a
     * matching pair.
     */
    public static void setDefaultNewsList(int i, String s) {
        mPrefs.edit().putInt("default_news_list", i).putString("default_news_list_name", s).apply();
    }

    /**
     * Builds a FeedList from the stored id (default 0) and name. When no name is stored it uses
     * the localized R.string.news resource, which requires SVApp.instance.
     */
    public static NewsfeedGetLists.FeedList getDefaultNewsList() {
        return new NewsfeedGetLists.FeedList(mPrefs.getInt("default_news_list", 0),
                mPrefs.getString("default_news_list_name", SVApp.instance.getResources().getString(R.string.news)));
    }

    public static void setBottomShiftEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("bottomShift", enabled).apply();
    }

    public static boolean isBottomShiftEnabled() {
        return mPrefs.getBoolean("bottomShift", true);
    }

    public static boolean isUndeleteEnabled() {
        return mPrefs.getBoolean("undelete", false);
    }

    public static float getPlaybackSpeed() {
        return mPrefs.getFloat("playback_speed_f", 1f);
    }

    public static boolean isRegisteredForPushes() {
        return mPrefs.getBoolean("pushesRegistered", false);
    }

    public static boolean decodeCoffee() {
        return mPrefs.getBoolean("decodeCoffee", true);
    }

    public static boolean decodeVT() {
        return mPrefs.getBoolean("decodeVT", true);
    }

    public static boolean isBaitBlockEnabled() {
        return mPrefs.getBoolean("blockbaits", false);
    }

    public static boolean isAdBlockEnabled() {
        return mPrefs.getBoolean("adblock", false);
    }

    public static boolean isLegacyRefreshEnabled() {
        return mPrefs.getBoolean("oldRefresh", false);
    }

    public static void setRegisteredPushes(boolean enabled) {
        mPrefs.edit().putBoolean("pushesRegistered", enabled).apply();
    }

    /**
     * Each experiment flag is the key "dev_flag_" plus its name, so isExperimentEnabled("x") reads
     * dev_flag_x and defaults to false.
     */
    public static boolean isExperimentEnabled(String name) {
        return mPrefs.getBoolean("dev_flag_" + name, false);
    }

    /**
     * Reads "pinned" from the current account's extraData JSON. optString yields an empty string
     * when the key is missing, and any exception while reading also gives an empty string.
     */
    public static String getPinned() {
        String pinned;
        try {
            JSONObject extra = new JSONObject(AccountsManager.getCurrent().extraData);
            pinned = extra.optString("pinned");
        } catch (Exception e) {
            pinned = "";
        }
        return pinned;
    }

    /**
     * Read-modify-write on extraData: only "pinned" is replaced, so keys such as dnr and dnt
     * survive before the account goes to updateAccount. Any failure is swallowed, so nothing is
     * saved and the caller is not told.
     */
    public static void setPinned(String pinned) {
        try {
        Account a = AccountsManager.getCurrent();
        JSONObject extra = new JSONObject(a.extraData);
        extra.put("pinned", pinned);
        a.extraData = extra.toString();
        AccountsManager.updateAccount(a);
        } catch (Exception ignore) {
        }
    }

    public static boolean isLightModeEnabled() {
        return mPrefs.getBoolean("lightMode", false);
    }

    /**
     * Reads the first line of the "releasetype" asset and compares it to "full"; an IOException
     * returns false. The asset is read again on each call, and nothing is cached.
     */
    public static boolean isFullVersion() {
        try {
            InputStream is = SVApp.instance.getAssets().open("releasetype");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            return reader.readLine().equals("full");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stored as one comma-joined string, so plugin names must not contain commas, since
     * getEnabledPlugins splits on them.
     */
    public static void setEnabledPlugins(List<String> plugins) {
        mPrefs.edit().putString("plugins", TextUtils.join(new ArrayList<>(plugins), ",")).apply();
    }

    /**
     * An empty stored string gives an immutable empty list. Otherwise Arrays.asList wraps the
     * split result in a fixed-size list: "a,b" gives [a, b], and callers cannot add or remove
     * entries.
     */
    public static List<String> getEnabledPlugins() {
        String raw = mPrefs.getString("plugins", "");
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(raw.split(","));
    }

    public static String getWallpaper() {
        return mPrefs.getString("wallpaper", null);
    }

    /**
     * A null input removes the key, so getWallpaper returns its null default again rather than a
     * stored value.
     */
    public static void setWallpaper(String input) {
        SharedPreferences.Editor e = mPrefs.edit();
        if (input == null)
            e.remove("wallpaper");
        else
            e.putString("wallpaper", input);
        e.apply();
    }

    public static void setWallpaperBlur(boolean enabled) {
        mPrefs.edit().putBoolean("wallpaper_blur", enabled).apply();
    }

    public static boolean isWallpaperBlurEnabled() {
        return mPrefs.getBoolean("wallpaper_blur", false);
    }

    public static void setWallpaperMotionEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("wallpaper_motion", enabled).apply();
    }

    public static boolean isWallpaperMotionEnabled() {
        return mPrefs.getBoolean("wallpaper_motion", false);
    }

    public static boolean isWallpaperDarkenEnabled() {
        return mPrefs.getBoolean("wallpaper_darken", false);
    }

    public static boolean isRightLikesEnabled() {
        return mPrefs.getBoolean("right_likes", false);
    }

    public static boolean isOfflineEnabled() {
        return mPrefs.getBoolean("offline", false);
    }

    public static boolean doTruncate() {
        return mPrefs.getBoolean("truncatePosts", true);
    }

    public static boolean isSwipeBackEnabled() {
        return mPrefs.getBoolean("swipeBack", true);
    }

    public static boolean isSystemSmilesEnabled() {
        return mPrefs.getBoolean("systemSmiles", false);
    }

    public static boolean isNotificationsEnabled() {
        return mPrefs.getBoolean("notifications_master", true);
    }

    public static boolean isNotificationsDnrEnabled() {
        return mPrefs.getBoolean("notifications_dnr", false);
    }

    public static boolean isNotificationsIgnoreVKPushSettEnabled() {
        return mPrefs.getBoolean("notifications_ignore_vk_push", false);
    }

    public static boolean isNotificationNewStyleEnabled() {
        // When the user never set it, the default follows the OS: true on Android 7.0 (N) and
        // later, false below it.
        return mPrefs.getBoolean("notifications_v2", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    /**
     * A bare host without a scheme. The literal is used only while no override is stored under
     * oauthUrl; the same pattern holds for getVKFoaf, getVKUIHost and getAPI.
     */
    public static String getOAuth() {
        return mPrefs.getString("oauthUrl", "oauth.vk.com");
    }

    /**
     * True when either the local flag or the remote SEND_OGG flag is set. While the remote flag is
     * on, setOggEggDiscovered(false) cannot make this false.
     */
    public static boolean isOggEggDiscovered() {
        return mPrefs.getBoolean("oggEgg", false) || RemotePrefs.getBoolPref(RemotePrefs.RemotePref.SEND_OGG);
    }

    public static void setOggEggDiscovered(boolean state) {
        mPrefs.edit().putBoolean("oggEgg", state).apply();
    }

    /**
     * Needs both the local toggle (default true) and isOggEggDiscovered, so the toggle has no
     * effect until the feature is discovered.
     */
    public static boolean isOggVoiceEnabled() {
        return mPrefs.getBoolean("oggVoice", true) && isOggEggDiscovered();
    }

    public static boolean isAutoMusicCacheEnabled() {
        return mPrefs.getBoolean("autoCache", false);
    }

    public static String getVKFoaf() {
        return mPrefs.getString("vkfoaf", "vk.com/foaf.php");
    }

    public static String getVKUIHost() {
        return mPrefs.getString("vkuiHost", "static.vk.com");
    }

    public static String getAPI() {
        return mPrefs.getString("apiUrl", "api.vk.com");
    }

    /**
     * Has no key of its own; it asks ThemeEngine for the current theme's dark flag.
     */
    public static boolean isDarkThemeEnabled() {
        return ThemeEngine.getCurrentTheme().dark;
    }

    public static void setCurrentTheme(String theme) {
        mPrefs.edit().putString("theme", theme).apply();
    }

    public static String getCurrentTheme() {
        return mPrefs.getString("theme", "light");
    }

    public static int getDialogStyle() {
        return mPrefs.getInt("dialogStyle", 1);
    }

    public static void setDialogStyle(int style) {
        mPrefs.edit().putInt("dialogStyle", style).apply();
    }

    /**
     * The key is built from the theme id and the variant key. For example, id "dark" and key
     * "accent" read "theme_dark_accent", which defaults to "default".
     */
    public static String getThemeVariant(SLTheme base, String key) {
        return mPrefs.getString("theme_" + base.id + "_" + key, "default");
    }

    public static void setThemeVariant(SLTheme base, String key, String value) {
        mPrefs.edit().putString("theme_" + base.id + "_" + key, value).apply();
    }

    public static void setBetaWarningShown(boolean shown) {
        mPrefs.edit().putBoolean("betaWarn", shown).apply();
    }

    public static boolean isBetaWarningShown() {
        return mPrefs.getBoolean("betaWarn", false);
    }

    public static int getCurrentAutoNightMode() {
        return mPrefs.getInt("autoNight", 0);
    }

    public static void setCurrentAutoNightMode(int mode) {
        mPrefs.edit().putInt("autoNight", mode).apply();
    }

    /**
     * Caches for the auto night window. Each is filled on the first get and replaced by its
     * setter, so prefs edited elsewhere are not seen until process restart.
     */
    private static Timepoint sANMF, sANMT;

    /**
     * Unset values give a window from 22:00 to 07:00 (see getANMTo), which crosses midnight.
     */
    public static Timepoint getANMFrom() {
        if (sANMF == null)
            sANMF = new Timepoint(mPrefs.getInt("autoNightModeFromHour", 22), mPrefs.getInt("autoNightModeFromMinute", 0));
        return sANMF;
    }

    public static Timepoint getANMTo() {
        if (sANMT == null)
            sANMT = new Timepoint(mPrefs.getInt("autoNightModeToHour", 7), mPrefs.getInt("autoNightModeToMinute", 0));
        return sANMT;
    }

    /**
     * Writes the hour and minute keys, then updates the cache, so getANMFrom returns the new value
     * without rereading the prefs; setANMTo does the same for the end time.
     */
    public static void setANMFrom(Timepoint timepoint) {
        mPrefs.edit().putInt("autoNightModeFromHour", timepoint.getHour())
                .putInt("autoNightModeFromMinute", timepoint.getMinute()).apply();
        sANMF = timepoint;
    }

    public static void setANMTo(Timepoint timepoint) {
        mPrefs.edit().putInt("autoNightModeToHour", timepoint.getHour())
                .putInt("autoNightModeToMinute", timepoint.getMinute()).apply();
        sANMT = timepoint;
    }

    public static void setLastLightTheme(SLTheme lastLightTheme) {
        mPrefs.edit().putString("lastLightTheme", lastLightTheme.id).apply();
    }

    public static void setLastDarkTheme(SLTheme lastDarkTheme) {
        mPrefs.edit().putString("lastDarkTheme", lastDarkTheme.id).apply();
    }

    /**
     * Resolves the stored id through ThemeEngine.getTheme, falling back to SLTheme.DEFAULT's id
     * when unset; getLastDarkTheme falls back to SLTheme.DARK.
     */
    public static SLTheme getLastLightTheme() {
        return ThemeEngine.getTheme(mPrefs.getString("lastLightTheme", SLTheme.DEFAULT.id));
    }

    public static SLTheme getLastDarkTheme() {
        return ThemeEngine.getTheme(mPrefs.getString("lastDarkTheme", SLTheme.DARK.id));
    }

    public static boolean isVoicePrepareEnabled() {
        return mPrefs.getBoolean("prepareVoice", false);
    }

    public static boolean isOverrideMsgStyleEnabled() {
        return mPrefs.getBoolean("overrideMsgStyle", false);
    }

    public static boolean isCatLoaderEnabled() {
        return mPrefs.getBoolean("catLoader", false);
    }

    public static long getLastCheckedSync() {
        return mPrefs.getLong("lastCheckedSync", 0);
    }

    public static void setLastCheckedSync(long ts) {
        mPrefs.edit().putLong("lastCheckedSync", ts).apply();
    }

    /**
     * The default "{}" is an empty JSON object, so a caller that parses the payload gets a valid
     * object before any sync has been stored.
     */
    public static String getSyncPayload() {
        return mPrefs.getString("dataSyncPayload", "{}");
    }

    public static void setSyncPayload(String payload) {
        mPrefs.edit().putString("dataSyncPayload", payload).apply();
    }

    public static void setLogsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("logsEnabled", enabled).apply();
    }

    public static boolean isLogsEnabled() {
        return mPrefs.getBoolean("logsEnabled", false);
    }

    public static void setShowedAbiWarning(boolean enabled) {
        mPrefs.edit().putBoolean("showedAbiWarn", enabled).apply();
    }

    public static boolean isShowedAbiWarning() {
        return mPrefs.getBoolean("showedAbiWarn", false);
    }

    /**
     * Lazily loaded from the current account's extraData and kept until purgeInstancesForAccount.
     * Callers change the returned list in place and then call the matching update method to save
     * it.
     */
    private static List<Integer> dnrInstance;
    private static List<Integer> dnrExceptionsInstance;

    /**
     * On first call, builds the list from the "dnr" JSON array in extraData, using optInt for each
     * element. A missing key leaves it empty, and later calls return the same list object.
     */
    public static List<Integer> getDNR() {
        if (dnrInstance == null) {
            dnrInstance = new ArrayList<>();
            try {
                JSONObject oldPrefs = new JSONObject(AccountsManager.getCurrent().extraData);
                if (oldPrefs.has("dnr")) {
                    JSONArray dnr = oldPrefs.optJSONArray("dnr");
                    for (int i = 0; i < dnr.length(); i++) {
                        dnrInstance.add(dnr.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dnrInstance;
    }

    /**
     * Same lazy load as getDNR but from the "dnrExc" array into its own cache.
     */
    public static List<Integer> getDNRExceptions() {
        if (dnrExceptionsInstance == null) {
            dnrExceptionsInstance = new ArrayList<>();
            try {
                JSONObject oldPrefs = new JSONObject(AccountsManager.getCurrent().extraData);
                if (oldPrefs.has("dnrExc")) {
                    JSONArray dnr = oldPrefs.optJSONArray("dnrExc");
                    for (int i = 0; i < dnr.length(); i++) {
                        dnrExceptionsInstance.add(dnr.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dnrExceptionsInstance;
    }

    /**
     * Serializes the cached list into a fresh array under "dnr", replacing the stored one, and
     * saves the account. It does nothing when getDNR has never been called, since then no list is
     * loaded to write.
     */
    public static void updateDNR() {
        if (dnrInstance != null) {
            try {
                Account a = AccountsManager.getCurrent();
                JSONObject oldPrefs = new JSONObject(a.extraData);
                JSONArray dnrj = new JSONArray();
                for (Integer i : dnrInstance) {
                    // The cast unboxes each Integer so the array stores a plain number.
                    dnrj.put((int) i);
                }
                oldPrefs.put("dnr", dnrj);
                a.extraData = oldPrefs.toString();
                AccountsManager.updateAccount(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same write-back as updateDNR, for the "dnrExc" list.
     */
    public static void updateDNRExceptions() {
        if (dnrExceptionsInstance != null) {
            try {
                Account a = AccountsManager.getCurrent();
                JSONObject oldPrefs = new JSONObject(a.extraData);
                JSONArray dnrj = new JSONArray();
                for (Integer i : dnrExceptionsInstance) {
                    dnrj.put((int) i);
                }
                oldPrefs.put("dnrExc", dnrj);
                a.extraData = oldPrefs.toString();
                AccountsManager.updateAccount(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears all four cached lists so the next get reloads from whichever account is current then.
     * Without this after an account switch, the previous account's lists would be returned and
     * saved into the new account by the update methods.
     */
    public static void purgeInstancesForAccount() {
        dntInstance = null;
        dntExceptionsInstance = null;
        dnrInstance = null;
        dnrExceptionsInstance = null;
    }

    private static List<Integer> dntInstance;
    private static List<Integer> dntExceptionsInstance;

    /**
     * Lazy load of the "dnt" array, following the same pattern and failure behaviour as getDNR.
     */
    public static List<Integer> getDNT() {
        if (dntInstance == null) {
            dntInstance = new ArrayList<>();
            try {
                JSONObject oldPrefs = new JSONObject(AccountsManager.getCurrent().extraData);
                if (oldPrefs.has("dnt")) {
                    JSONArray dnt = oldPrefs.optJSONArray("dnt");
                    for (int i = 0; i < dnt.length(); i++) {
                        dntInstance.add(dnt.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dntInstance;
    }

    /**
     * Lazy load of the "dntExc" array into its own cache.
     */
    public static List<Integer> getDNTExceptions() {
        if (dntExceptionsInstance == null) {
            dntExceptionsInstance = new ArrayList<>();
            try {
                JSONObject oldPrefs = new JSONObject(AccountsManager.getCurrent().extraData);
                if (oldPrefs.has("dntExc")) {
                    JSONArray dnt = oldPrefs.optJSONArray("dntExc");
                    for (int i = 0; i < dnt.length(); i++) {
                        dntExceptionsInstance.add(dnt.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dntExceptionsInstance;
    }

    /**
     * Writes the cached dnt list back under "dnt"; it is a no-op until getDNT has loaded it.
     */
    public static void updateDNT() {
        if (dntInstance != null) {
            try {
                Account a = AccountsManager.getCurrent();
                JSONObject oldPrefs = new JSONObject(a.extraData);
                JSONArray dntj = new JSONArray();
                for (Integer i : dntInstance) {
                    dntj.put((int) i);
                }
                oldPrefs.put("dnt", dntj);
                a.extraData = oldPrefs.toString();
                AccountsManager.updateAccount(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the cached exceptions back under "dntExc"; it is a no-op until getDNTExceptions has
     * loaded them.
     */
    public static void updateDNTExceptions() {
        if (dntExceptionsInstance != null) {
            try {
                Account a = AccountsManager.getCurrent();
                JSONObject oldPrefs = new JSONObject(a.extraData);
                JSONArray dntj = new JSONArray();
                for (Integer i : dntExceptionsInstance) {
                    dntj.put((int) i);
                }
                oldPrefs.put("dntExc", dntj);
                a.extraData = oldPrefs.toString();
                AccountsManager.updateAccount(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getLastCrashLog() {
        return mPrefs.getString("lastCrashLog", null);
    }

    public static void setLastCrashLog(String generateCrashLog) {
        mPrefs.edit().putString("lastCrashLog", generateCrashLog).apply();
    }

    /**
     * Stored in SharedPreferences, unlike the dnt lists themselves, which live per account in
     * extraData; the mode defaults to 0 and so does getDNRMode.
     */
    public static int getDNTMode() {
        return mPrefs.getInt("dntMode", 0);
    }

    public static void setDNTMode(int mode) {
        mPrefs.edit().putInt("dntMode", mode).apply();
    }

    public static int getDNRMode() {
        return mPrefs.getInt("dnrMode", 0);
    }

    public static void setDNRMode(int mode) {
        mPrefs.edit().putInt("dnrMode", mode).apply();
    }

    public static boolean isCloseConfirmEnabled() {
        return mPrefs.getBoolean("confirmClose", false);
    }

    public static void setFlexMusicUrl(String fmUrl) {
        mPrefs.edit().putString("fmUrl", fmUrl).apply();
    }

    public static String getFlexMusicUrl() {
        return mPrefs.getString("fmUrl", "");
    }

    /**
     * Updates the FMUtils field before saving, so the in-memory copy matches the stored value as
     * it does after load.
     */
    public static void setFlexMusicAdImage(String fmAdImage) {
        FMUtils.adImage = fmAdImage;
        mPrefs.edit().putString("fmAdImage", fmAdImage).apply();
    }

    public static String getFlexMusicAdImage() {
        return mPrefs.getString("fmAdImage", null);
    }

    public static void setFlexMusicAdUrl(String fmAdUrl) {
        FMUtils.adUrl = fmAdUrl;
        mPrefs.edit().putString("fmAdUrl", fmAdUrl).apply();
    }

    public static String getFlexMusicAdUrl() {
        return mPrefs.getString("fmAdUrl", null);
    }

    public static void setFlexMusicDonate(String fmDonate) {
        mPrefs.edit().putString("fmDonate", fmDonate).apply();
    }

    public static String getFlexMusicDonate() {
        return mPrefs.getString("fmDonate", null);
    }

    /**
     * The default is the app-private "audio_cache" directory, which getDir creates if needed. The
     * default argument is evaluated first, so this runs on every call even when a path is stored.
     */
    public static String getAudioCachePath() {
        return mPrefs.getString("audioCache", SVApp.instance.getDir("audio_cache", Context.MODE_PRIVATE).getAbsolutePath());
    }

    /**
     * Returns a fixed 0 and reads nothing from preferences.
     */
    public static int getClientId() {
        // VK application id placeholder
        return 0;
    }
}
