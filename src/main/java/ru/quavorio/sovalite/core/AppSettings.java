/*
 * Reads and writes the app's user preferences and a few per-account values behind static getters
 * and setters, so callers never touch keys or defaults directly. Most values live in the default
 * SharedPreferences, which init must open before any other call, since every accessor dereferences
 * the shared prefs field. Some setters also push the new value into other classes (swipe animation
 * style, ad links, bottom tabs, a main-screen refresh) so it takes effect at once. Per-account
 * lists and the pinned post are kept as JSON inside the current account's extra string and are
 * saved through AccountManager. The list values and the auto-night times are cached in static
 * fields after the first read.
 */
package ru.quavorio.sovalite.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.bottomnav.BottomNavTab;
import ru.quavorio.sovalite.core.audio.RepeatMode;
import ru.quavorio.sovalite.view.SwipeBackLayout;
import ru.quavorio.sovalite.view.swipeback.SwipeAnimation;

import unnamed.BuiltInTheme;
import unnamed.NewsfeedListsRequest;
import unnamed.AdLoader;
import unnamed.AccountInfo;
import unnamed.AccountManager;
import unnamed.ColorUtils2;
import unnamed.Theme;
import unnamed.ThemeUtils;
import unnamed.TextUtils2;

@SuppressWarnings("unused")
public class AppSettings implements ApiConstants {
    /**
     * Stored by ordinal under "message_style", so setMessageStyle(1) reads back as FLAT;
     * reordering or inserting constants changes what saved values mean.
     */
    public enum MessageStyle {
        CLASSIC, FLAT, FULL
    }
    /**
     * Null until init runs; every accessor below reads or edits it, so any call before init throws
     * a NullPointerException.
     */
    private static SharedPreferences prefs;

    /**
     * Lazily filled from four int preferences by the getters and replaced by the setters; edits to
     * those keys made elsewhere are not seen until the process restarts.
     */
    private static Timepoint autoNightFrom, autoNightTo;

    /**
     * Cached per-account lists parsed from the account's extra JSON; null means not loaded yet,
     * and resetCachedLists returns all four to that state.
     */
    private static List<Integer> dnrList, dnrExcList;

    private static List<Integer> dntList, dntExcList;

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    @SuppressWarnings("ConstantConditions")
    public static void init(Context context) {
        // Must come first: getFmAdUrl, getFmAdImage and applySwipeBackTransformer below all read
        // prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Seeds the same AdLoader fields that setFmAdUrl and setFmAdImage update, so the stored
        // values apply from startup.
        AdLoader.flexImageLink = getFmAdUrl();
        AdLoader.flexTargetUrl = getFmAdImage();
        applySwipeBackTransformer();
    }

    /**
     * Parses the comma-separated id string written by setAutoStartScripts, e.g. "3,17" gives [3,
     * 17]; an empty or missing value gives an empty list, and a non-numeric piece throws
     * NumberFormatException.
     */
    public static List<Long> getAutoStartScripts() {
        String ids = prefs.getString("auto_start_scripts", "");
        List<Long> scripts = new ArrayList<>();
        if (!ids.isEmpty()) {
            String[] idsArr = ids.split(",");
            for (String s : idsArr) {
                scripts.add(Long.parseLong(s));
            }
        }
        return scripts;
    }

    public static void setAutoStartScripts(List<Long> scripts) {
        prefs.edit().putString("auto_start_scripts", TextUtils2.join(scripts, ",")).apply();
    }

    public static boolean isLinkPreviewEnabled() {
        return prefs.getBoolean("loadLinkPreview", true);
    }

    public static RepeatMode getRepeatMode() {
        // The mode is stored as an ordinal, with 1 as the default when nothing was saved; a stored
        // number outside the enum's range throws ArrayIndexOutOfBoundsException.
        return RepeatMode.values()[prefs.getInt("repeat_mode", 1)];
    }

    public static void setRepeatMode(RepeatMode repeatMode) {
        prefs.edit().putInt("repeat_mode", repeatMode.ordinal()).apply();
    }

    public static void setTgProxyPort(int port) {
        prefs.edit().putInt("tg_proxy_port", port).apply();
    }

    /**
     * Returns false both when the package is not installed (NameNotFoundException) and when it is
     * installed but disabled.
     */
    private static boolean isPackageEnabled(String pkgName, PackageManager pm) {
        try {
            return pm.getApplicationInfo(pkgName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isContextMenuOverridden() {
        return prefs.getBoolean("override_context_menu", false);
    }

    public static void setLastLongpollEvent(long time) {
        prefs.edit().putLong("last_longpoll_event", time).apply();
    }

    public static long getLastLongpollEvent() {
        // When nothing has been stored, the current time is returned, so a first caller sees the
        // last event as happening now.
        return prefs.getLong("last_longpoll_event", System.currentTimeMillis());
    }

    public static void setUnreadDialogs(boolean value) {
        prefs.edit().putBoolean("unread_dialogs", value).apply();
    }

    public static boolean isUnreadDialogs() {
        return prefs.getBoolean("unread_dialogs", false);
    }

    public static boolean isNewsPhotoRounding() {
        return  prefs.getBoolean("news_photo_rounding", false);
    }

    public static boolean isDockAnimated() { return prefs.getBoolean("dock_anim", false); }

    public static void setSwipeTransformer(int swipeTransformer) {
        prefs.edit().putInt("swipeTransformer", swipeTransformer).apply();
        // Reapplies at once so SwipeBackLayout picks up the new style without waiting for the next
        // init.
        applySwipeBackTransformer();
    }

    public static void setToolbarGravity(int toolbarGravity) {
        prefs.edit().putInt("toolbar_gravity", toolbarGravity).apply();
    }

    /**
     * Maps the stored choice to a Gravity flag: 0 gives START, 2 gives END, and 1 or any other
     * number (e.g. 7) falls to the default branch and gives CENTER.
     */
    public static int getToolbarGravityFlag() {
        switch (prefs.getInt("toolbar_gravity", 1)) {
            default:
            case 1:
                return Gravity.CENTER;
            case 0:
                return Gravity.START;
            case 2:
                return Gravity.END;
        }
    }

    /**
     * Translates the stored number into a SwipeAnimation held statically by SwipeBackLayout: 1
     * TRANSLATE_LAYOUT, 2 ALPHA, 3 ZOOM_FADE, 4 VERTICAL_SHIFT, 5 SCALE_TRANSLATE, 6 PIVOT_SCALE;
     * 0 (the default) and any other value give TRANSLATE.
     */
    private static void applySwipeBackTransformer() {
        SwipeBackLayout.swipeStyle = AppSettings.getSwipeTransformer() == 1 ? SwipeAnimation.TRANSLATE_LAYOUT :
                AppSettings.getSwipeTransformer() == 2 ? SwipeAnimation.ALPHA :
                        AppSettings.getSwipeTransformer() == 3 ? SwipeAnimation.ZOOM_FADE :
                                AppSettings.getSwipeTransformer() == 4 ? SwipeAnimation.VERTICAL_SHIFT :
                                        AppSettings.getSwipeTransformer() == 5 ? SwipeAnimation.SCALE_TRANSLATE :
                                                AppSettings.getSwipeTransformer() == 6 ? SwipeAnimation.PIVOT_SCALE :
                                                        SwipeAnimation.TRANSLATE;
    }

    public static int getSwipeTransformer() {
        return prefs.getInt("swipeTransformer", 0);
    }

    public static boolean isAzurLaneInstalled() {
        return isPackageEnabled("com.YoStarEN.AzurLane", SVApp.instance.getPackageManager());
    }

    public static int getConnectMethod() {
        // -1 is returned when no method has been stored.
        return prefs.getInt("connect_method", -1);
    }

    public static void setConnectMethod(int connectMethod) {
        prefs.edit().putInt("connect_method", connectMethod).apply();
    }

    public static void setShowedAbiWarn(boolean value) {
        prefs.edit().putBoolean("showedAbiWarn", value).apply();
    }

    public static void setDrawerEnabled(boolean value) {
        prefs.edit().putBoolean("drawer", value).apply();
    }

    public static void setStatusbarDim(boolean value) {
        prefs.edit().putBoolean("statusbarDim", value).apply();
    }

    public static boolean isDrawerEnabled() {
        return prefs.getBoolean("drawer", false);
    }

    public static int getPrevVersion(){
        return prefs.getInt("prev_version", 0);
    }

    public static void setPrevVersion(int prevVer){prefs.edit().putInt("prev_version", prevVer).apply();}
    public static boolean isShowedAbiWarn() {
        return prefs.getBoolean("showedAbiWarn", false);
    }

    public static boolean isProfileBlur() {
        return prefs.getBoolean("profileBlur", false);
    }

    public static String getTgStoken() {
        // Null when never set; the related key, proxy address and credential getters below default
        // to null, 0 or an empty string, so callers must tell "unset" apart by those values.
        return prefs.getString("tg_stoken", null);
    }

    public static void setTgStoken(String stoken) {
        prefs.edit().putString("tg_stoken", stoken).apply();
    }

    public static String getTgBotKey() {
        return prefs.getString("tg_bot_key", null);
    }

    public static boolean isBroadcastNowPlayingLastFm() {
        return prefs.getBoolean("broadcastNowPlayingLastFm", true);
    }

    public static boolean isScrobbleLastFm() {
        return prefs.getBoolean("scrobbleLastFm", true);
    }

    public static boolean isDisableNewsSwipes() {return  prefs.getBoolean("disableNewsSwipes", false);}
    public static boolean isDisableNewsStories() {return  prefs.getBoolean("disableNewsStories", false);}

    public static boolean isDisableNewsAutoReload(){return prefs.getBoolean("disableNewsAutoReload", false);}

    public static void setTgBotKey(String key) {
        prefs.edit().putString("tg_bot_key", key).apply();
    }

    public static String getTgProxyIp() {
        return prefs.getString("tg_proxy_ip", null);
    }

    public static int getTgProxyPortValue() {
        return prefs.getInt("tg_proxy_port", 0);
    }

    public static String getTgProxyPass() {
        return prefs.getString("tg_proxy_pass", "");
    }

    public static String getTgProxyUser() {
        return prefs.getString("tg_proxy_user", "");
    }

    public static void setTgProxyIp(String ip) {
        prefs.edit().putString("tg_proxy_ip", ip).apply();
    }

    /**
     * User and password are written in one edit so they are applied together.
     */
    public static void setTgProxyCredentials(String user, String pass) {
        prefs.edit().putString("tg_proxy_user", user).putString("tg_proxy_pass", pass).apply();
    }

    public static boolean isTgUseProxyPass() {
        return prefs.getBoolean("tg_use_proxy_pass", false);
    }

    public static void setTgUseProxyPass(boolean use) {
        prefs.edit().putBoolean("tg_use_proxy_pass", use).apply();
    }

    public static void setPlaybackSpeed(float speed) {
        prefs.edit().putFloat("playback_speed_f", speed).apply();
    }

    public static boolean isCountersEnabled(){return prefs.getBoolean("enableCounters", true);}

    public static boolean isAccurateLastSeen() { return prefs.getBoolean("accurateLastSeen", false); }

    public static boolean isVkuiTheming() { return prefs.getBoolean("vkuiTheming", true); }


    public static boolean isDisableWritebarVoice() { return prefs.getBoolean("disableWritebarVoice", false); }

    public static boolean isStatusbarDim(){return prefs.getBoolean("statusbarDim", false);}

    public static boolean isFlatMessageStyle() {
        return getMessageStyle() == MessageStyle.FLAT;
    }

    public static boolean isFullMessageStyle() {
        return getMessageStyle() == MessageStyle.FULL;
    }

    public static void setMessageStyle(int style) {
        prefs.edit().putInt("message_style", style).apply();
    }

    public static MessageStyle getMessageStyle() {
        // Default 0 is CLASSIC; a stored ordinal outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return MessageStyle.values()[prefs.getInt("message_style", 0)];
    }

    public static int getOpeningFragment() {
        return prefs.getInt("opening_fragment", 0);
    }

    public static void setOpeningFragment(int id) {
        prefs.edit().putInt("opening_fragment", id).apply();
    }

    public static void setDefaultNewsList(int id, String name) {
        prefs.edit().putInt("default_news_list", id).putString("default_news_list_name", name).apply();
    }

    /**
     * Id 0 with the localized "all posts" string is the fallback when no list was chosen; the name
     * is resolved on every call, even when a stored name exists.
     */
    public static NewsfeedListsRequest.NewsfeedList getDefaultNewsList() {
        return new NewsfeedListsRequest.NewsfeedList(prefs.getInt("default_news_list", 0),
                prefs.getString("default_news_list_name", SVApp.instance.getResources().getString(R.string.all_posts)));
    }

    public static void setBottomShift(boolean bottomShift) {
        prefs.edit().putBoolean("bottomShift", bottomShift).apply();
    }

    public static boolean isBottomShift() {
        return prefs.getBoolean("bottomShift", false);
    }

    public static boolean isUndelete() {
        return prefs.getBoolean("undelete", false);
    }

    public static float getPlaybackSpeed() {
        return prefs.getFloat("playback_speed_f", 1.0f);
    }

    public static boolean isCompactNews() {
        return prefs.getBoolean("compact_news", true);
    }

    public static void setCompactNews(boolean isCompactNews) {
        prefs.edit().putBoolean("compact_news", isCompactNews).apply();
        // Tells MainActivity2 so the changed layout is applied without a restart.
        MainActivity2.notifySettingsChanged();
    }

    public static boolean isPushesRegistered() {
        return prefs.getBoolean("pushesRegistered", false);
    }

    public static boolean isDecodeCoffee() {
        return prefs.getBoolean("decodeCoffee", true);
    }

    public static boolean isDecodeBeeCrypt() {
        return prefs.getBoolean("decodeBeeCrypt", true);
    }

    public static boolean isDecodeInvisible() {
        return prefs.getBoolean("decodeInvisible", true);
    }

    public static boolean isAddDecodedTypeToMsg() {
        return prefs.getBoolean("addDecodedTypeToMsg", false);
    }

    public static boolean isDecodeVT() {
        return prefs.getBoolean("decodeVT", true);
    }

    public static boolean isBlockBaits() {
        return prefs.getBoolean("blockbaits", false);
    }

    public static boolean isAdblock() { return prefs.getBoolean("adblock", false); }

    public static List<BottomNavTab> getNavElements() {
        // Stored as tab ordinals joined by commas; the default "0,1,2,3,4" gives the first five
        // BottomNavTab constants in enum order.
        String els = prefs.getString("nav_elements", "0,1,2,3,4");
        List<BottomNavTab> list = new ArrayList<>();
        for (String e : els.split(",")) list.add(BottomNavTab.values()[Integer.parseInt(e)]);
        return list;
    }

    public static void setNavElements(List<BottomNavTab> list) {
        // Appends each ordinal plus a comma, e.g. "2,0,1," for three tabs; the substring below
        // drops the final comma to match the format getNavElements splits.
        StringBuilder builder = new StringBuilder();
        for (BottomNavTab tab : list) {
            builder.append(tab.ordinal()).append(",");
        }
        String s = builder.toString();
        prefs.edit().putString("nav_elements", s.substring(0, s.length() - 1)).apply();
        // Rebuilds the live tabs from the value just saved.
        BottomNavTab.updateTabs();
    }

    public static boolean isOldRefresh() {
        return prefs.getBoolean("oldRefresh", false);
    }

    public static void setPushesRegistered(boolean registered) {
        prefs.edit().putBoolean("pushesRegistered", registered).apply();
    }

    /**
     * The pinned post is kept inside the current account's extra JSON rather than in prefs; any
     * failure (no account, unparsable JSON) yields an empty string, as does a missing key through
     * optString.
     */
    public static String getPinnedPost() {
        try {
            return new JSONObject(AccountManager.getCurrentAccount().extra).optString("pinned");
        } catch (Exception ignored) {}
        return "";
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ConstantConditions"})
    public static void setPinnedPost(String post) {
        // Reads, updates and writes back the whole extra JSON so other keys in it survive; any
        // exception is swallowed and nothing is saved.
        try {
            AccountInfo currentAccount = AccountManager.getCurrentAccount();
            JSONObject obj = new JSONObject(currentAccount.extra);
            obj.put("pinned", post);
            currentAccount.extra = obj.toString();
            AccountManager.updateAccount(currentAccount);
        } catch (Exception ignored) {}
    }

    public static boolean isLightMode() {
        return prefs.getBoolean("lightMode", false);
    }

    public static String getWallpaper() {
        return prefs.getString("wallpaper", null);
    }

    public static void setWallpaper(String uri) {
        SharedPreferences.Editor editor = prefs.edit();
        // Null clears the key, so getWallpaper then falls back to its null default.
        if (uri == null) {
            editor.remove("wallpaper");
        } else {
            editor.putString("wallpaper", uri);
        }
        editor.apply();
    }

    public static void setWallpaperBlur(boolean blur) {
        prefs.edit().putBoolean("wallpaper_blur", blur).apply();
    }

    public static boolean isWallpaperBlur() {
        return prefs.getBoolean("wallpaper_blur", false);
    }

    public static void setWallpaperMotion(boolean motion) {
        prefs.edit().putBoolean("wallpaper_motion", motion).apply();
    }

    public static boolean isWallpaperMotion() {
        return prefs.getBoolean("wallpaper_motion", false);
    }

    public static boolean isWallpaperDarken() {
        return prefs.getBoolean("wallpaper_darken", false);
    }

    public static boolean isRightLikes() {
        return prefs.getBoolean("right_likes", false);
    }

    public static boolean isOffline() {
        return prefs.getBoolean("offline", false);
    }

    public static boolean isTruncatePosts() {
        return prefs.getBoolean("truncatePosts", true);
    }

    public static boolean isSwipeBack() {
        return prefs.getBoolean("swipeBack", true);
    }

    public static boolean isSystemSmiles() {
        return prefs.getBoolean("systemSmiles", false);
    }

    public static boolean isNotificationsMaster() {
        return prefs.getBoolean("notifications_master", true);
    }

    public static boolean isNotificationsDnr() {
        return prefs.getBoolean("notifications_dnr", false);
    }

    public static String getOauthUrl() {
        return prefs.getString("oauthUrl", "oauth.vk.com");
    }

    public static boolean isOggEgg() {
        // True when either the user flag is set or the build reports the SEND_OGG feature, so
        // setOggEgg(false) cannot turn it off on such builds.
        return prefs.getBoolean("oggEgg", false) || AppVersion.hasFeature(AppVersion.Feature.SEND_OGG);
    }

    public static void setOggEgg(boolean value) {
        prefs.edit().putBoolean("oggEgg", value).apply();
    }

    public static boolean isOggVoice() {
        // Requires both its own flag (default true) and isOggEgg, so it is false whenever isOggEgg
        // is false.
        return prefs.getBoolean("oggVoice", true) && isOggEgg();
    }

    public static boolean isAutoCache() {
        return prefs.getBoolean("autoCache", false);
    }

    public static String getVkDesktopHost() {
        return  prefs.getString("vkdesktop", "vk.com");
    }

    public static String getVkuiHost() {
        return prefs.getString("vkuiHost", "static.vk.com");
    }

    public static String getApiUrl() {
        return prefs.getString("apiUrl", "api.vk.com");
    }

    public static int getClientId() {
        // application id placeholder
        return 0;
    }

    public static boolean useStickerBackgrounds() {
        return prefs.getBoolean("stickerBackgrounds", false);
    }

    public static boolean isCurrentThemeFlag(){return ColorUtils2.getCurrentTheme().isDark;}

    public static void setTheme(String theme) {
        prefs.edit().putString("theme", theme).apply();
    }

    public static String getTheme() {
        // When no theme is stored, whatever ThemeUtils reports as current is returned instead of a
        // fixed name.
        return prefs.getString("theme", ThemeUtils.currentTheme());
    }

    public static int getDialogStyle() {
        return prefs.getInt("dialogStyle", 1);
    }

    public static void setDialogStyle(int style) {
        prefs.edit().putInt("dialogStyle", style).apply();
    }

    public static void setBetaWarn(boolean warn) {
        prefs.edit().putBoolean("betaWarn", warn).apply();
    }

    public static boolean isBetaWarn() {
        return prefs.getBoolean("betaWarn", false);
    }

    public static int getAutoNight() {
        return prefs.getInt("autoNight", 0);
    }

    public static void setAutoNight(int value) {
        prefs.edit().putInt("autoNight", value).apply();
    }

    public static Timepoint getAutoNightFrom() {
        // Built from prefs on first use with a default of 22:00; later calls return the cached
        // Timepoint.
        if (autoNightFrom == null) {
            autoNightFrom = new Timepoint(prefs.getInt("autoNightModeFromHour", 22), prefs.getInt("autoNightModeFromMinute", 0));
        }
        return autoNightFrom;
    }

    public static Timepoint getAutoNightTo() {
        // Defaults to 07:00 when the hour and minute keys were never written.
        if (autoNightTo == null) {
            autoNightTo = new Timepoint(prefs.getInt("autoNightModeToHour", 7), prefs.getInt("autoNightModeToMinute", 0));
        }
        return autoNightTo;
    }

    public static void setAutoNightFrom(Timepoint h) {
        // Writes prefs and the cache together; changing these keys any other way leaves the cached
        // value stale.
        prefs.edit().putInt("autoNightModeFromHour", h.getHour()).putInt("autoNightModeFromMinute", h.getMinute()).apply();
        autoNightFrom = h;
    }

    public static void setAutoNightTo(Timepoint h) {
        prefs.edit().putInt("autoNightModeToHour", h.getHour()).putInt("autoNightModeToMinute", h.getMinute()).apply();
        autoNightTo = h;
    }

    public static void setLastLightTheme(Theme theme) {
        prefs.edit().putString("lastLightTheme", theme.themeName).apply();
    }

    public static void setLastDarkTheme(Theme theme) {
        prefs.edit().putString("lastDarkTheme", theme.themeName).apply();
    }

    /**
     * Looks the theme up by its saved name, falling back to the built-in light theme's name when
     * none was saved.
     */
    public static Theme getLastLightTheme() {
        String assets = null;

        assets = prefs.getString("lastLightTheme", BuiltInTheme.LIGHT_THEME.themeName);
        assert assets != null;
        return ColorUtils2.findTheme(assets);
    }

    public static Theme getLastDarkTheme() {
        String assets = null;

        assets = prefs.getString("lastDarkTheme", BuiltInTheme.DARK_THEME.themeName);
        assert assets != null;
        return ColorUtils2.findTheme(assets);
    }

    public static boolean isPrepareVoice() {
        return prefs.getBoolean("prepareVoice", false);
    }

    public static boolean isOverrideMsgStyle() {
        return prefs.getBoolean("overrideMsgStyle", false);
    }

    public static boolean isCatLoader() {
        return prefs.getBoolean("catLoader", false);
    }

    public static void setLastCheckedSync(long lastChecked) {
        prefs.edit().putLong("lastCheckedSync", lastChecked).apply();
    }

    public static long getLastCheckedSync() {
        return prefs.getLong("lastCheckedSync", 0);
    }

    public static String getDataSyncPayload() {
        // "{}" is returned when nothing was saved, so callers always get JSON object text.
        return prefs.getString("dataSyncPayload", "{}");
    }

    public static void setDataSyncPayload(String payload) {
        prefs.edit().putString("dataSyncPayload", payload).apply();
    }

    public static void setLogsEnabled(boolean enable) {
        prefs.edit().putBoolean("logsEnabled", enable).apply();
    }

    public static boolean isLogsEnabled() {
        return prefs.getBoolean("logsEnabled", false);
    }

    /**
     * Builds the list from the "dnr" array in the current account's extra JSON. The empty list is
     * cached before parsing, so a JSONException leaves whatever was read so far cached and it is
     * not retried until resetCachedLists. Callers edit the returned list in place and then call
     * saveDnrList to persist it.
     */
    public static List<Integer> getDnrList() {
        if (dnrList == null) {
            List<Integer> contacts = new ArrayList<>();
            dnrList = contacts;
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                if (obj.has("dnr")) {
                    JSONArray dialogs = obj.optJSONArray("dnr");
                    for (int i = 0; i < dialogs.length(); i++) {
                        contacts.add(dialogs.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dnrList;
    }
    /**
     * Same load-and-cache pattern as getDnrList, reading the "dnrExc" array.
     */
    public static List<Integer> getDnrExcList() {
        if (dnrExcList == null) {
            List<Integer> contacts = new ArrayList<>();
            dnrExcList = contacts;
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                if (obj.has("dnrExc")) {
                    JSONArray dialogs = obj.optJSONArray("dnrExc");
                    for (int i = 0; i < dialogs.length(); i++) {
                        contacts.add(dialogs.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dnrExcList;
    }

    /**
     * Does nothing unless getDnrList has loaded the list; otherwise replaces the "dnr" array in
     * the extra JSON with the cached list's contents and saves the account, leaving other keys
     * untouched.
     */
    public static void saveDnrList() {
        if (dnrList != null) {
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                JSONArray ids = new JSONArray();
                for (int i : dnrList) {
                    ids.put(i);
                }
                obj.put("dnr", ids);
                account.extra = obj.toString();
                AccountManager.updateAccount(account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Persists the cached "dnrExc" list the same way, only when it has been loaded.
     */
    public static void saveDnrExcList() {
        if (dnrExcList != null) {
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                JSONArray ids = new JSONArray();
                for (int i : dnrExcList) {
                    ids.put(i);
                }
                obj.put("dnrExc", ids);
                account.extra = obj.toString();
                AccountManager.updateAccount(account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After this, the next getter call rereads from whichever account is current then; unsaved
     * edits to the cached lists are dropped.
     */
    public static void resetCachedLists() {
        dntList = dntExcList = dnrList = dnrExcList = null;
    }

    /**
     * Loads and caches the "dnt" array like getDnrList, with the same partial-list behaviour on a
     * JSONException.
     */
    public static List<Integer> getDntList() {
        if (dntList == null) {
            List<Integer> contacts = new ArrayList<>();
            dntList = contacts;
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                if (obj.has("dnt")) {
                    JSONArray dialogs = obj.optJSONArray("dnt");
                    for (int i = 0; i < dialogs.length(); i++) {
                        contacts.add(dialogs.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dntList;
    }

    /**
     * Loads and caches the "dntExc" array the same way.
     */
    public static List<Integer> getDntExcList() {
        if (dntExcList == null) {
            List<Integer> contacts = new ArrayList<>();
            dntExcList = contacts;
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                if (obj.has("dntExc")) {
                    JSONArray dialogs = obj.optJSONArray("dntExc");
                    for (int i = 0; i < dialogs.length(); i++) {
                        contacts.add(dialogs.optInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dntExcList;
    }

    /**
     * Writes the cached "dnt" list back into the account's extra JSON only if it was loaded.
     */
    public static void saveDntList() {
        if (dntList != null) {
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                JSONArray ids = new JSONArray();
                for (int i : dntList) {
                    ids.put(i);
                }
                obj.put("dnt", ids);
                account.extra = obj.toString();
                AccountManager.updateAccount(account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the cached "dntExc" list back only if it was loaded.
     */
    public static void saveDntExcList() {
        if (dntExcList != null) {
            try {
                AccountInfo account = AccountManager.getCurrentAccount();
                JSONObject obj = new JSONObject(account.extra);
                JSONArray ids = new JSONArray();
                for (int i : dntExcList) {
                    ids.put(i);
                }
                obj.put("dntExc", ids);
                account.extra = obj.toString();
                AccountManager.updateAccount(account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getLastCrashLog() {
        return prefs.getString("lastCrashLog", null);
    }

    public static void setLastCrashLog(String log) {
        prefs.edit().putString("lastCrashLog", log).apply();
    }

    public static int getDntMode() {
        return prefs.getInt("dntMode", 0);
    }

    public static void setDntMode(int mode) {
        prefs.edit().putInt("dntMode", mode).apply();
    }

    public static int getDnrMode() {
        return prefs.getInt("dnrMode", 0);
    }

    public static boolean isConfirmClose(){
        return prefs.getBoolean("confirmClose", false);
    }
    public static void setDnrMode(int mode) {
        prefs.edit().putInt("dnrMode", mode).apply();
    }

    // Fixed RGB value 0x66BEFB
    public static int getDefaultAccentColor() {
        return 6733563;
    }

    public static void setFmUrl(String url) {
        prefs.edit().putString("fmUrl", url).apply();
    }

    public static String getFmUrl() {
        return prefs.getString("fmUrl", "");
    }

    public static void setFmAdImage(String url) {
        // Keeps AdLoader in step with the stored value, as init does at startup.
        AdLoader.flexTargetUrl = url;
        prefs.edit().putString("fmAdImage", url).apply();
    }

    public static String getFmAdImage() {
        return prefs.getString("fmAdImage", null);
    }

    public static void setFmAdUrl(String url) {
        // Updates AdLoader's link immediately as well as storing it.
        AdLoader.flexImageLink = url;
        prefs.edit().putString("fmAdUrl", url).apply();
    }

    public static String getFmAdUrl() {
        return prefs.getString("fmAdUrl", null);
    }

    public static void setFmDonate(String url) {
        prefs.edit().putString("fmDonate", url).apply();
    }

    public static String getFmDonate() {
        return prefs.getString("fmDonate", null);
    }

    /**
     * The default is the app-private "audio_cache" directory; since Java evaluates arguments
     * first, getDir runs, and creates that directory if needed, on every call even when a path is
     * stored.
     */
    public static String getAudioCacheDir() {
        //noinspection ConstantConditions
        return prefs.getString("audioCache", SVApp.instance.getDir("audio_cache", Context.MODE_PRIVATE).getAbsolutePath());
    }

    public static boolean isHideKeyboardOnScroll() {
        return prefs.getBoolean("hideKeyboardOnScroll", false);
    }
}
