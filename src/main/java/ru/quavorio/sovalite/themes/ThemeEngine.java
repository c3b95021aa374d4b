/*
 * Recolors the app's live view tree when the theme changes and resolves theme colors from
 * attributes. changeTheme installs a new SLTheme, builds a map from view id to ColorElement lists
 * with createChangerMap, and walks the window with applyTheme. For each matching view, applyTheme
 * reads its current color and attaches a ValueAnimator that fades it to the new color through
 * applyColorStatic. getColor serves colors from a per-attribute cache that initTheme and
 * setCurrentThemeStatic clear, so one of them must run before colors are read. A time broadcast
 * receiver compares the clock with a stored range and switches between the last light and last
 * dark themes.
 */
package ru.quavorio.sovalite.themes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import eightbitlab.com.blurview.BlurView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ReflectionUtil;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.utils.generic.AndroidShortcutsUtil;
import ru.quavorio.sovalite.view.SwipePlayerLayout;

/**
 * Every member is static, so the current theme, the color cache and the pending flag are shared by
 * all activities in the process.
 */
public class ThemeEngine {
    /**
     * Sent through SVApp.instance only after every animator started by changeTheme has ended, so
     * receivers see the final colors rather than a frame of the fade.
     */
    public static final String ACTION_THEME_CHANGED = "ru.quavorio.sovalite.action.THEME_CHANGED";
    private static final int ENGINE_VERSION = 3;
    /**
     * Null until initTheme or setCurrentThemeStatic runs. getColor reads this theme's color table
     * without a null check, so one of those two must come first.
     */
    private static SLTheme mCurrentTheme;
    private static XmlPullParserFactory pullFactory;

    /**
     * Per-attribute fallbacks that getThemeColor uses when a theme's own color table lacks an
     * attribute. They are filled once by the static initializer, one map for dark themes and one
     * for light.
     */
    protected static HashMap<Integer, Integer> defaultDarkColors = new HashMap<>();
    protected static HashMap<Integer, Integer> defaultLightColors = new HashMap<>();
    /**
     * Set to true when changeTheme starts its recoloring. It goes back to false when the last
     * animator ends.
     */
    public static boolean changePending = false;

    /**
     * initEditorVars fills this with the attr id for each name in themeAttrsName, at the same
     * index. The fixed length of 90 caps how many names the resource array may hold.
     */
    public static int[] themeAttrsResIds = new int[90];
    public static String[] themeAttrsName, themeAttrsDesc;
    public static int[] themeAttrsEditorMap;
    /**
     * applyNavigation sets this to true only on API 26 and up, when the navigation bar color is
     * light enough to need dark icons.
     */
    public static boolean lightNavBar = false;
    /**
     * Maps an attribute id to its resolved color. getColor fills it, and initTheme and
     * setCurrentThemeStatic empty it so that colors of an earlier theme are not served.
     */
    private static SparseIntArray cachedColors = new SparseIntArray();

    /**
     * Loads the theme editor's attribute names, descriptions and editor map from resources, then
     * resolves each name to an attr id declared in this app's package.
     */
    public static void initEditorVars() {
        // The three arrays come from parallel resource arrays, and only the names are resolved to
        // ids here.
        themeAttrsName = SVApp.mRes.getStringArray(R.array.ThemingAttrs);
        themeAttrsDesc = SVApp.mRes.getStringArray(R.array.ThemingAttrs_Desc);
        themeAttrsEditorMap = SVApp.mRes.getIntArray(R.array.ThemingAttrs_ModernMap);
        int j = 0;
        for (String attr : themeAttrsName) {
            // getIdentifier returns 0 for a name with no matching attribute, so that slot of
            // themeAttrsResIds holds 0.
            int res = SVApp.mRes.getIdentifier(attr, "attr", SVApp.instance.getPackageName());
            themeAttrsResIds[j] = res;
            j++;
        }
    }

    /**
     * Builds a new map from view id to the color changes for views with that id. Each list is
     * fixed-size, and a later put for the same id would replace the earlier list. applyTheme finds
     * views here by getId(), so only views carrying one of these ids are recolored.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, List<ColorElement>> createChangerMap() {
        HashMap<Integer, List<ColorElement>> changerMap = new HashMap<>();
        changerMap.put(R.id.name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.colorAccent)));
        changerMap.put(R.id.loader_recycler, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_news_list)));
        // Cards get both a fill and a stroke entry. A stroke color of 0 also switches the card
        // from a stroke to an elevation in applyColorStatic.
        changerMap.put(R.id.post_card, Arrays.asList(new ColorElement(ColorElement.Type.CARD_BACKGROUND, R.attr.bg_card),
                new ColorElement(ColorElement.Type.STROKE_COLOR, R.attr.cardStrokeColor)));
        changerMap.put(R.id.repost_card, Collections.singletonList(new ColorElement(ColorElement.Type.CARD_BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.bottom_shadow, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.toolbarStroke)));
        changerMap.put(R.id.wb_attaches_stroke, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.toolbarStroke)));
        changerMap.put(R.id.toolbar_stroke, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.toolbarStroke)));
        changerMap.put(R.id.post_card_head, Collections.singletonList(new ColorElement(ColorElement.Type.CARD_BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.root, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.window_bg)));
        // Both text entries are listed because applyColorStatic applies TEXT_COLOR only to
        // unselected views and TEXT_COLOR_SELECTED only to selected ones, so the title follows the
        // theme in either state.
        changerMap.put(android.R.id.title, Arrays.asList(new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorPrimary),
                new ColorElement(ColorElement.Type.TEXT_COLOR_SELECTED, android.R.attr.textColorPrimary)));
        changerMap.put(android.R.id.summary, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorSecondary)));
        changerMap.put(android.R.id.icon, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_FILTER, R.attr.colorAccent)));
        changerMap.put(R.id.mf_recycler, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_news_list)));
        changerMap.put(R.id.toolbar_title, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.toolbarTextColor)));
        changerMap.put(R.id.toolbar, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_toolbar)));
        changerMap.put(R.id.pinned_msg, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_toolbar)));
        changerMap.put(R.id.iv_back, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.toolbarTextColor)));
        changerMap.put(R.id.switchWidget, Collections.singletonList(new ColorElement(ColorElement.Type.SWITCH_COLOR, R.attr.switchColor)));
        changerMap.put(R.id.mf_icon, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.mf_text, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.mainTextColor)));
        changerMap.put(R.id.padder, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.padderColor)));
        changerMap.put(android.R.id.text1, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.mainTextColor)));
        changerMap.put(R.id.writebar, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.imWritebar)));
        changerMap.put(R.id.reply_bar, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.imWritebar)));
        changerMap.put(R.id.voice_navigation_overlay, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.imWritebar)));
        changerMap.put(R.id.tv_content, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.newsTextColor)));
        changerMap.put(R.id.tv_views_and_time, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.newsTextColor)));
        // An unselected icon follows newsTextColor and a selected one follows contrastColor. Which
        // of the two applies depends on isSelected() at the moment of the change.
        changerMap.put(R.id.likes, Arrays.asList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.newsTextColor),
                new ColorElement(ColorElement.Type.IMAGE_TINT_SELECTED, R.attr.contrastColor)));
        changerMap.put(R.id.comments, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.newsTextColor)));
        changerMap.put(R.id.shares, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.newsTextColor)));
        changerMap.put(R.id.iv_post_more, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.newsTextColor)));
        // The main button and the down button use the same two attributes swapped between fill and
        // icon, so each looks like the inverse of the other.
        changerMap.put(R.id.fab, Arrays.asList(new ColorElement(ColorElement.Type.FAB_BACKGROUND, R.attr.colorAccent),
                new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.bg_card)));
        changerMap.put(R.id.fab_down, Arrays.asList(new ColorElement(ColorElement.Type.FAB_BACKGROUND, R.attr.bg_card),
                new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.voice_fab, Arrays.asList(new ColorElement(ColorElement.Type.FAB_BACKGROUND, R.attr.contrastColor),
                new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.voiceActiveIconColor)));
        changerMap.put(R.id.wb_fab_done, Arrays.asList(new ColorElement(ColorElement.Type.FAB_BACKGROUND, R.attr.contrastColor),
                new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.voiceActiveIconColor)));
        changerMap.put(R.id.voice_cancel_static, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.bottom_root, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.toolbar_menu_item, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.toolbarTextColor)));
        changerMap.put(R.id.radioButton, Collections.singletonList(new ColorElement(ColorElement.Type.RADIO_BUTTON, R.attr.colorAccent)));
        changerMap.put(R.id.im_title_flat, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.colorAccent)));
        changerMap.put(R.id.refresh, Collections.singletonList(new ColorElement(ColorElement.Type.SWIPE_REFRESH_ACCENT, R.attr.contrastColor)));
        changerMap.put(R.id.iv_pin, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.toolbarTextColor)));
        changerMap.put(R.id.tv_pin_text, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.toolbarTextColorSecondary)));
        changerMap.put(R.id.tv_pin_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imPinNameColor)));
        changerMap.put(R.id.tv_pin_time, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.toolbarTextColorSecondary)));
        changerMap.put(R.id.iv_pin_close, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.toolbarTextColor)));
        changerMap.put(R.id.profile_header_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.colorAccent)));
        changerMap.put(R.id.im_text_out, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imOutTextColor)));
        changerMap.put(R.id.im_text, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imTextColor)));
        changerMap.put(R.id.im_service_text, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imServiceTextColor)));
        changerMap.put(R.id.music_player_min, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.musicPlayerMin)));
        changerMap.put(R.id.iv_player_playpause, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.iv_player_expand, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.min_track_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR_SELECTED, R.attr.colorAccent)));
        changerMap.put(R.id.nt_name, Arrays.asList(new ColorElement(ColorElement.Type.HINT_COLOR, android.R.attr.textColorSecondary),
                new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorPrimary)));
        changerMap.put(R.id.nt_author, Arrays.asList(new ColorElement(ColorElement.Type.HINT_COLOR, android.R.attr.textColorSecondary),
                new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorPrimary)));
        changerMap.put(R.id.playlists_show_all, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.player_seek, Collections.singletonList(new ColorElement(ColorElement.Type.SEEKBAR, R.attr.contrastColor)));
        changerMap.put(R.id.music_search, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.searchBarColor)));
        changerMap.put(R.id.search_recycler, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_news_list)));
        changerMap.put(R.id.iv_audio_cover, Arrays.asList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.imSelectionColor),
                new ColorElement(ColorElement.Type.IMAGE_TINT_SELECTED, R.attr.imSelectionColorOut)));
        changerMap.put(R.id.tv_fwd_name, Arrays.asList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imSelectionColor),
                new ColorElement(ColorElement.Type.TEXT_COLOR_SELECTED, R.attr.imSelectionColorOut)));
        // The bottom navigation takes three entries: inactive icon color, active icon color and
        // background. For AHBottomNavigation the background goes through setDefaultBackgroundColor
        // rather than setBackgroundColor.
        changerMap.put(R.id.nav_inner, Arrays.asList(
                new ColorElement(ColorElement.Type.BOTTOM_BAR, R.attr.dockIconColor),
                new ColorElement(ColorElement.Type.BOTTOM_BAR_CHECKED, R.attr.dockIconColorActive),
                new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_dockbar)));
        changerMap.put(R.id.post_fab, Collections.singletonList(new ColorElement(ColorElement.Type.FAB_BACKGROUND, R.attr.contrastColor)));
        // BACKGROUND_FILTER tints the existing background drawable with SRC_IN and keeps its
        // shape. BACKGROUND would replace the drawable with a flat color instead.
        changerMap.put(R.id.account_container, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.contrastColor)));
        changerMap.put(R.id.comment_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.wb_cur_attaches, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.imWritebar)));
        changerMap.put(R.id.more_title, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.mainTextColor)));
        changerMap.put(R.id.im_time, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imTimeColor)));
        changerMap.put(R.id.im_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imNameColor)));
        changerMap.put(R.id.reply_line, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.contrastColor)));
        changerMap.put(R.id.tv_reply_chat_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.attach_page_title, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.photos_show_all, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.post_bottombar, Collections.singletonList(new ColorElement(ColorElement.Type.BOTTOM_APP_BAR, R.attr.bg_card)));
        changerMap.put(R.id.tv_reply_name_out, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imOutTextColor)));
        changerMap.put(R.id.recording_indicator, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.voiceRecordingColor)));
        changerMap.put(R.id.vkui_loader, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.window_bg)));
        changerMap.put(R.id.swipeback, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.window_bg)));
        changerMap.put(R.id.dialog_actions_recycler, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.dialogMenuColor)));
        changerMap.put(R.id.dialog_action_icon, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.dialogMenuIconColor)));
        changerMap.put(R.id.dialog_action_text, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.dialogMenuTextColor)));
        changerMap.put(R.id.dialog_actions_divider, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.dialogMenuDividerColor)));
        changerMap.put(R.id.photos_divider, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.dialogMenuDividerColor)));
        changerMap.put(R.id.search_container, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.searchBarColor)));
        changerMap.put(R.id.tv_reply_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imSelectionColor)));
        changerMap.put(R.id.search_overlay_tabs, Arrays.asList(
                new ColorElement(ColorElement.Type.BACKGROUND, R.attr.searchTabsColor),
                new ColorElement(ColorElement.Type.TABS_INDICATOR_COLOR, R.attr.contrastColor),
                new ColorElement(ColorElement.Type.TABS_SELECTED_TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.tabs, Arrays.asList(
                new ColorElement(ColorElement.Type.BACKGROUND, R.attr.searchTabsColor),
                new ColorElement(ColorElement.Type.TABS_INDICATOR_COLOR, R.attr.contrastColor),
                new ColorElement(ColorElement.Type.TABS_SELECTED_TEXT_COLOR, R.attr.contrastColor)));
        changerMap.put(R.id.emojis_tab, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.emoji_fab_backspace, Collections.singletonList(new ColorElement(ColorElement.Type.FAB_BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.post_bottom_menu, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.search_bar, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.searchTabsColor)));
        changerMap.put(R.id.stickers_preview_recycler, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.stickers_main_recycler, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.photos_done_container, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.attaches_photos_permissions_overlay, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        // BACKGROUND_TINT puts a tint list on the view's background and keeps the tint mode the
        // view already had.
        changerMap.put(R.id.attachment_bottomsheet, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_TINT, R.attr.bg_card)));
        changerMap.put(R.id.attachment_page, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.bg_card)));
        changerMap.put(R.id.input, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.imWritebarOutlineColor)));
        changerMap.put(R.id.drawer_content, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.drawerBackgroundColor)));
        changerMap.put(R.id.drawer_item_background, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.drawerUnselectedBackgroundColor)));
        changerMap.put(R.id.drawer_icon, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.drawerUnselectedColor)));
        changerMap.put(R.id.drawer_title, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.drawerUnselectedColor)));
        changerMap.put(R.id.scrim_top, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_TINT, R.attr.profileStatusbarOverlay)));
        changerMap.put(R.id.scrim_bottom, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_TINT, R.attr.profileStatusbarOverlay)));
        changerMap.put(R.id.music_player_root, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.tv_player_title_big, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR_SELECTED, R.attr.mainTextColor)));
        changerMap.put(R.id.tv_player_artist_big, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR_SELECTED, R.attr.contrastColor)));
        changerMap.put(R.id.iv_player_back_big, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.iv_player_play_big, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.iv_player_next_big, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.iv_player_menu, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.tv_player_duration, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorSecondary)));
        changerMap.put(R.id.tv_player_current, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorSecondary)));
        changerMap.put(R.id.current_playlist_title, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.colorAccent)));
        changerMap.put(R.id.track_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorPrimary)));
        changerMap.put(R.id.track_artist, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, android.R.attr.textColorSecondary)));
        changerMap.put(R.id.more_info_title, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.dialogMenuTextColor)));
        changerMap.put(R.id.more_close, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.dialogMenuIconColor)));
        changerMap.put(R.id.more_icon, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.dialogMenuIconColor)));
        changerMap.put(R.id.iv_audio_more, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.iv_audio_card_download, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.colorAccent)));
        changerMap.put(R.id.mentions_recycler, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND, R.attr.bg_news_list)));
        // The blurred panel gets its overlay color. applyTheme reads the old value back from a
        // field by reflection before the fade.
        changerMap.put(R.id.bv_top_article_panel, Collections.singletonList(new ColorElement(ColorElement.Type.BLUR, R.attr.bg_news_list)));
        // The send button gets a primary-text colored icon over a background filtered with the
        // contrast color.
        changerMap.put(R.id.iv_send, Arrays.asList(new ColorElement(ColorElement.Type.IMAGE_TINT, android.R.attr.textColorPrimary), new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.contrastColor)));
        changerMap.put(R.id.profile_buttons, Collections.singletonList(new ColorElement(ColorElement.Type.BACKGROUND_FILTER, R.attr.mainProfileButtonColor)));
        changerMap.put(R.id.drawer_logo, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.imSelectionColor)));
        changerMap.put(R.id.drawer_account_name, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.drawerUnselectedColor)));
        changerMap.put(R.id.oauth_card, Collections.singletonList(new ColorElement(ColorElement.Type.CARD_BACKGROUND, R.attr.bg_card)));
        changerMap.put(R.id.profile_btn, Collections.singletonList(new ColorElement(ColorElement.Type.TEXT_COLOR, R.attr.profileIconColor)));
        changerMap.put(R.id.profile_btn_more, Collections.singletonList(new ColorElement(ColorElement.Type.IMAGE_TINT, R.attr.profileIconColor)));
        return changerMap;
    }

    /**
     * Sets the navigation bar from navbarColor and picks icon contrast from the color's relative
     * luminance, using 0.8 as the cutoff. Example: white has luminance 1.0, so on API 26 and up
     * the light-navigation flag is set and the icons turn dark; black has 0.0 and clears the flag.
     */
    public static void applyNavigation(Activity activity) {
        int color = getColor(R.attr.navbarColor);
        double l = ColorUtils.calculateLuminance(color);
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, so only there can a light
        // bar keep readable icons.
        if (Build.VERSION.SDK_INT >= 26) {
            lightNavBar = l >= 0.8;
            if (l >= 0.8) {
                // The flag is one positive bit, so the masked value is 0 when it is unset. The
                // visibility is rewritten only when the flag must change, and all other bits are
                // kept.
                if ((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) <= 0) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            } else {
                if ((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) > 0) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
            activity.getWindow().setNavigationBarColor(color);
        } else {
            // Below API 26 the icons cannot be darkened, so a bar with luminance of 0.8 or more is
            // replaced by black to keep them visible.
            lightNavBar = false;
            if (l >= 0.8)
                activity.getWindow().setNavigationBarColor(Color.BLACK);
            else
                activity.getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * Reads the whole stream into memory, decodes it as UTF-8 and builds an SLTheme from the JSON
     * object. The stream is closed on the normal path, and malformed JSON surfaces as a
     * JSONException.
     */
    public static SLTheme loadTheme(InputStream stream) throws IOException, JSONException, XmlPullParserException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024 * 4];
        int nRead;
        // read returns -1 at the end of the stream. Only nRead bytes are copied each time because
        // the last chunk may fill the 4 KiB buffer only partly.
        while ((nRead = stream.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }
        stream.close();
        buffer.close();
        return new SLTheme(new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)));
    }

    static {
        // Runs once, when the class is first loaded. It reads colors through SVApp.instance, which
        // must already be set by then.
        initDefaultColors();
    }

    /**
     * Fills fallback colors for seven attributes, with one value per attribute for dark themes and
     * one for light themes. getThemeColor reads these when a theme's table lacks the attribute.
     */
    private static void initDefaultColors() {
        defaultDarkColors.put(R.attr.window_bg, ContextCompat.getColor(SVApp.instance, R.color.bg_news_dark));
        defaultDarkColors.put(R.attr.bg_toolbar, ContextCompat.getColor(SVApp.instance, R.color.material_dark));
        defaultDarkColors.put(R.attr.colorAccent, ContextCompat.getColor(SVApp.instance, R.color.toolbar_text_color_dark));
        defaultDarkColors.put(R.attr.bg_dockbar, ContextCompat.getColor(SVApp.instance, R.color.material_dark));
        defaultDarkColors.put(R.attr.dockIconColorActive, Color.WHITE);
        defaultDarkColors.put(R.attr.dockIconColor, ContextCompat.getColor(SVApp.instance, R.color.dark_dock_icon));
        defaultDarkColors.put(R.attr.toolbarTextColor, ContextCompat.getColor(SVApp.instance, R.color.toolbar_text_color_dark));
        defaultLightColors.put(R.attr.window_bg, ContextCompat.getColor(SVApp.instance, R.color.bg_news));
        defaultLightColors.put(R.attr.bg_toolbar, ContextCompat.getColor(SVApp.instance, R.color.material_light));
        defaultLightColors.put(R.attr.colorAccent, ContextCompat.getColor(SVApp.instance, R.color.toolbar_text_color));
        defaultLightColors.put(R.attr.bg_dockbar, ContextCompat.getColor(SVApp.instance, R.color.material_light));
        defaultLightColors.put(R.attr.dockIconColorActive, ContextCompat.getColor(SVApp.instance, R.color.im_out_color_first));
        defaultLightColors.put(R.attr.dockIconColor, ContextCompat.getColor(SVApp.instance, R.color.toolbar_text_color));
        defaultLightColors.put(R.attr.toolbarTextColor, ContextCompat.getColor(SVApp.instance, R.color.toolbar_text_color));
    }

    /**
     * Collects every view with the given id, in depth-first order, into views and returns that
     * same list. The root is tested only when includeRoot is true. Recursive calls pass false
     * because each child was already tested in its parent's loop, so no view is added twice.
     */
    private static List<View> findViewsById(ViewGroup root, int id, List<View> views, boolean includeRoot) {
        View view;
        if (root.getId() == id && includeRoot)
            views.add(root);
        for (int i = 0; i < root.getChildCount(); i++) {
            view = root.getChildAt(i);
            if (view.getId() == id) {
                views.add(view);
            }
            if (view instanceof ViewGroup) {
                findViewsById((ViewGroup) view, id, views, false);
            }
        }
        return views;
    }

    /**
     * Prepares a context at startup. It picks DEFAULT if no theme is installed yet, applies the
     * dark or light app style chosen in Prefs, and empties the color cache so the next getColor
     * call resolves afresh.
     */
    public static void initTheme(Context context) {
        if (mCurrentTheme == null)
            mCurrentTheme = SLTheme.DEFAULT;

        context.setTheme(Prefs.isDarkThemeEnabled() ? R.style.AppTheme_Dark : R.style.AppTheme);

        cachedColors.clear();
    }

    public static SLTheme getCurrentTheme() {
        return mCurrentTheme;
    }

    /**
     * Installs a theme without touching any views. construct runs first, then the theme becomes
     * current, then the cache is cleared so getColor stops returning the old theme's colors.
     */
    public static void setCurrentThemeStatic(SLTheme newTheme) {
        newTheme.construct();
        mCurrentTheme = newTheme;
        cachedColors.clear();
    }

    /**
     * Switches the theme live for one activity. After installing the theme and styles, it recolors
     * the whole window tree with animations and counts their ends to clear changePending and
     * broadcast ACTION_THEME_CHANGED. It then sets system bar flags and colors and notifies a
     * ContainerActivity.
     */
    public static void changeTheme(Activity activity, SLTheme newTheme) {
        setCurrentThemeStatic(newTheme);
        // The activity and the application both get the matching style. getColor resolves unlisted
        // attributes through SVApp.instance, so that context must carry the new style.
        activity.setTheme(newTheme.dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        SVApp.instance.setTheme(!newTheme.dark ? R.style.AppTheme : R.style.AppTheme_Dark);

        View parentView = activity.getWindow().getDecorView();
        // Climbs while the parent is itself a View and stops at the topmost View of the window, so
        // applyTheme covers every view in it.
        while (true) {
            ViewParent v = parentView.getParent();
            if (v != null && v instanceof View) {
                parentView = (View) v;
            } else {
                break;
            }
        }

        // Releases the activity's pooled attachment views before the tree walk. applyTheme visits
        // only views in the hierarchy and in pager fragments.
        if (activity instanceof ContainerActivity) {
            ((ContainerActivity) activity).recyclableAttachmentViewsPool.releaseViews();
        }
        changePending = true;
        // A new map is built on each change. applyTheme fills anims with one ValueAnimator per
        // matching view, listed once for each color element of that view.
        HashMap<Integer, List<ColorElement>> toApply = createChangerMap();

        List<Animator> anims = new ArrayList<>();
        applyTheme(toApply, parentView, anims);
        List<Animator> endAnims = new ArrayList<>();

        // Each list entry gets its own end listener. An animator shared by several elements
        // appears once per element and carries one listener per appearance, so endAnims reaches
        // the size of anims only when every animator has ended.
        for (final Animator anim : anims) {
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAnims.add(anim);
                    // Only the end event that makes the two sizes equal clears changePending and
                    // sends the broadcast.
                    if (endAnims.size() == anims.size()) {
                        changePending = false;
                        Logger.d("sova", "Theme change successful!");
                        SVApp.instance.sendBroadcast(new Intent(ACTION_THEME_CHANGED));
                    }
                }
            });
            anim.start();
        }

        // updateCurrentTab runs while the animations are still running and does not wait for them
        // to finish.
        if (activity instanceof ContainerActivity) {
            ((ContainerActivity) activity).updateCurrentTab();
        }

        // Light status bar and navigation bar icons are requested only for a light theme that asks
        // for a light status bar, each from the API level where its flag exists. LAYOUT_STABLE and
        // LAYOUT_FULLSCREEN are always included, and the result replaces the whole visibility
        // value.
        int f = (!newTheme.dark && newTheme.lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0); // for m+ devices
        f |= (!newTheme.dark && newTheme.lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0); // for 8+
        f |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        f |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(f);
        // Before API 23 a status bar cannot switch to dark icons, so a theme asking for a light
        // status bar uses statusBarColorLegacy there.
        activity.getWindow().setStatusBarColor(mCurrentTheme.lightStatusBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                mCurrentTheme.statusBarColorLegacy : mCurrentTheme.statusBarColor);
        // These run after setCurrentThemeStatic, so any color they read through getColor already
        // comes from the new theme.
        DataSync.updateVerifiedColors();
        AndroidShortcutsUtil.updateShortcuts(SVApp.instance);
        // applyNavigation runs after setSystemUiVisibility, so its light-navigation decision,
        // based on navbarColor, overrides the navigation flag set just above.
        applyNavigation(activity);
        if (activity instanceof ContainerActivity) {
            ((ContainerActivity) activity).onThemeChanged();
        }
    }

    /**
     * Returns the color a given theme uses for attr. It checks the theme's own table first, then
     * the dark or light default for that attribute, then getColor. getColor resolves against the
     * current theme, not the one passed in. Example: a dark theme without window_bg in its table
     * gets the value from defaultDarkColors.
     */
    @ColorInt
    public static int getThemeColor(SLTheme theme, @AttrRes int attr) {
        SparseIntArray cc = theme.colors;
        int dc;
        if (theme.dark && defaultDarkColors.containsKey(attr)) {
            dc = defaultDarkColors.get(attr);
        } else if (!theme.dark && defaultLightColors.containsKey(attr)) {
            dc = defaultLightColors.get(attr);
        } else {
            dc = getColor(attr);
        }
        return cc.get(attr, dc);
    }

    /**
     * Theme files are stored as the given name plus .json in the app-private themes directory,
     * which getDir creates if it is missing.
     */
    public static File getThemeFile(String name) {
        return new File(SVApp.instance.getDir("themes", Context.MODE_PRIVATE), name + ".json");
    }

    /**
     * Listens for the per-minute time tick and for changes of the time or the time zone. On each
     * broadcast it runs triggerScheduledANM for every active activity when shouldTriggerANM says a
     * switch is due.
     */
    public static void registerTimeListener(Application application) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The decision is made once per broadcast, and then each activity is switched on
                // its own.
                if (shouldTriggerANM()) {
                    for (Activity a : SVApp.activeActivities) {
                        triggerScheduledANM(a);
                    }
                }
            }
        }, filter);
    }

    /**
     * Reports whether the current dark setting disagrees with the schedule, which means
     * triggerScheduledANM would change the theme. The result is false whenever
     * Prefs.getCurrentAutoNightMode() is not 1.
     */
    private static boolean shouldTriggerANM() {
        if (Prefs.getCurrentAutoNightMode() != 1) return false;
        Timepoint from = Prefs.getANMFrom();
        Timepoint to = Prefs.getANMTo();
        // secondsTo is computed from the from time and secondsFrom from the to time. Both count
        // seconds since midnight; for example, 22:30 gives 22*3600 + 30*60 = 81000.
        long secondsTo = from.getHour() * 60 * 60 + from.getMinute() * 60;
        long secondsFrom = to.getHour() * 60 * 60 + to.getMinute() * 60;
        // Gives the local second of the day: epoch time plus the offset from TimeUtils, converted
        // to seconds, modulo 86400. Example: a local time of 07:15:20 gives 26120.
        long secondsNow = (System.currentTimeMillis() + TimeUtils.getOffsetMillis()) / 1000 % (24 * 60 * 60);
        // Inside the range a light theme is expected, so a switch is due exactly when dark is on.
        // Both ends are excluded. If the to time is later than the from time, the range wraps past
        // midnight; if they are equal, the range is empty and dark is always expected.
        if (secondsFrom < secondsTo ? secondsNow > secondsFrom && secondsNow < secondsTo
                : secondsFrom > secondsTo && (secondsNow > secondsFrom || secondsNow < secondsTo)) {
            return Prefs.isDarkThemeEnabled();
        }

        return !Prefs.isDarkThemeEnabled();
    }

    /**
     * Applies the schedule without checking the mode setting. Inside the range it moves a dark
     * setting to the last light theme, and outside the range it moves a light setting to the last
     * dark theme. When the setting already matches, it does nothing. Example: with secondsFrom
     * 25200 and secondsTo 72000, a time of 43200 is inside the range.
     */
    public static void triggerScheduledANM(Activity activity) {
        Timepoint from = Prefs.getANMFrom();
        Timepoint to = Prefs.getANMTo();
        long secondsTo = from.getHour() * 60 * 60 + from.getMinute() * 60;
        long secondsFrom = to.getHour() * 60 * 60 + to.getMinute() * 60;
        long secondsNow = (System.currentTimeMillis() + TimeUtils.getOffsetMillis()) / 1000 % (24 * 60 * 60);
        if (secondsFrom < secondsTo ? secondsNow > secondsFrom && secondsNow < secondsTo
                : secondsFrom > secondsTo && (secondsNow > secondsFrom || secondsNow < secondsTo)) {
            if (Prefs.isDarkThemeEnabled())
                changeTheme(activity, Prefs.getLastLightTheme());
        } else {
            if (!Prefs.isDarkThemeEnabled())
                changeTheme(activity, Prefs.getLastDarkTheme());
        }
    }

    /**
     * Resolves a theme id. The two built-in ids map to their constants, and any other id is read
     * from its JSON file. A missing file, or any failure while reading or parsing, falls back to
     * DEFAULT.
     */
    @NonNull
    public static SLTheme getTheme(String id) {
        if (id.equals(SLTheme.DEFAULT.id))
            return SLTheme.DEFAULT;
        if (id.equals(SLTheme.DARK.id))
            return SLTheme.DARK;

        File f = getThemeFile(id);
        if (f.exists()) {
            try {
                FileInputStream stream = new FileInputStream(f);
                byte[] data = new byte[stream.available()];
                stream.read(data);
                stream.close();

                return new SLTheme(new JSONObject(new String(data, StandardCharsets.UTF_8)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return SLTheme.DEFAULT;
    }

    /**
     * Resolves a color attribute for the current theme. When a wallpaper is set, message time and
     * name colors are white and skip the cache. Otherwise it checks the cache, then the current
     * theme's table, then the style of SVApp.instance, and caches the answer from either of the
     * last two.
     */
    @ColorInt
    public static int getColor(@AttrRes int attr) {
        if ((attr == R.attr.imTimeColor || attr == R.attr.imNameColor) && Prefs.getWallpaper() != null) {
            return Color.WHITE;
        }

        // -2 marks a missing entry: SparseIntArray.get returns the given default when attr has no
        // key.
        int index = cachedColors.get(attr, -2);
        if (index != -2) {
            return index;
        }
        index = mCurrentTheme.colors.get(attr, -2);
        if (index != -2) {
            cachedColors.put(attr, index);
            return index;
        }
        int[] attrsTable = new int[]{attr};
        TypedArray array = SVApp.instance.obtainStyledAttributes(attrsTable);
        // An attribute that the style does not define yields 0, transparent black, and that 0 is
        // cached like any other color.
        int c = array.getColor(0, 0);
        array.recycle();

        cachedColors.put(attr, c);
        return c;
    }

    /**
     * Walks the subtree depth-first. For each view whose id is in toApply, it adds a ValueAnimator
     * running from 0 to 100 that fades each listed element from the view's current color to the
     * current theme's color. Animators are only created here, and the caller starts them.
     */
    @SuppressLint("RestrictedApi")
    public static void applyTheme(HashMap<Integer, List<ColorElement>> toApply, View v, List<Animator> animators) {
        // For a pager with a FragmentPagerAdapter, the fragment returned by getItem for each
        // position is themed when it has a view. This is in addition to the pager's own children,
        // which are visited below.
        if (v instanceof ViewPager) {
            if (((ViewPager) v).getAdapter() instanceof FragmentPagerAdapter) {
                FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) v).getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = adapter.getItem(i);
                    if (fragment.getView() != null)
                        applyTheme(toApply, fragment.getView(), animators);
                }
            }
        } else if (v instanceof RecyclerView) {
            ((RecyclerView) v).getRecycledViewPool().clear();
        } else if (v instanceof SwipePlayerLayout) {
            ((SwipePlayerLayout) v).colorDock();
        }
        int id = v.getId();
        // This check comes after the special cases above, so a theme_card view still gets them,
        // but neither it nor its descendants are recolored.
        if (id == R.id.theme_card)
            return;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Children are processed before the view itself, so their animators come earlier in
            // the list.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTheme(toApply, group.getChildAt(i), animators);
            }
        }
        if (toApply.containsKey(id)) {
            // There is one animator per view. Every element in the list adds its own update
            // listener to it, and the animator is appended to animators once per element.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
            List<ColorElement> els = toApply.get(id);
            for (final ColorElement e : els) {
                // The start color is read back from the view in the way that matches the element
                // type. When no branch matches, it stays 0, transparent black, so the fade starts
                // from transparent.
                int color = 0;
                // The target comes from getColor, which depends on the cache having been cleared
                // for the new theme.
                final int newColor = getColor(e.attr);
                if (e.type.equals(ColorElement.Type.BOTTOM_APP_BAR) && v instanceof BottomAppBar) {
                    color = ((BottomAppBar) v).getBackgroundTint().getDefaultColor();
                } else if (e.type.equals(ColorElement.Type.MATERIAL_PROGRESS_TINT) && v instanceof MaterialProgressBar) {
                    color = ((MaterialProgressBar) v).getSupportIndeterminateTintList().getDefaultColor();
                } else if (e.type.equals(ColorElement.Type.BACKGROUND_FILTER) && v.getBackground() != null) {
                    // The color of a PorterDuffColorFilter is read through ReflectionUtil. Any
                    // Throwable leaves the start color at 0.
                    if (v.getBackground().getColorFilter() instanceof PorterDuffColorFilter) {
                        try {
                            Integer col = (Integer) ReflectionUtil.invokeMethod(v.getBackground().getColorFilter(),
                                    PorterDuffColorFilter.class, "getColor", new Class[0]);
                            if (col != null)
                                color = col;
                        } catch (Throwable ignored) {
                        }
                    }
                } else if (e.type.equals(ColorElement.Type.BOTTOM_BAR_CHECKED) && v instanceof AHBottomNavigation) {
                    color = ((AHBottomNavigation) v).getAccentColor();
                } else if (e.type.equals(ColorElement.Type.BOTTOM_BAR) && v instanceof AHBottomNavigation) {
                    color = ((AHBottomNavigation) v).getInactiveColor();
                } else if (e.type.equals(ColorElement.Type.SEEKBAR) && v instanceof AppCompatSeekBar) {
                    color = ((AppCompatSeekBar) v).getProgressTintList().getDefaultColor();
                } else if (e.type.equals(ColorElement.Type.HINT_COLOR) && v instanceof TextView) {
                    color = ((TextView) v).getCurrentHintTextColor();
                } else if (e.type.equals(ColorElement.Type.RADIO_BUTTON) && v instanceof AppCompatRadioButton) {
                    AppCompatRadioButton rb = (AppCompatRadioButton) v;
                    color = rb.getSupportButtonTintList().getColorForState(rb.getDrawableState(), 0);
                } else if (e.type.equals(ColorElement.Type.FAB_BACKGROUND) && v instanceof FloatingActionButton) {
                    color = ((FloatingActionButton) v).getBackgroundTintList().getDefaultColor();
                } else if (e.type.equals(ColorElement.Type.CARD_BACKGROUND) && v instanceof CardView) {
                    color = ((CardView) v).getCardBackgroundColor().getDefaultColor();
                } else if (e.type.equals(ColorElement.Type.SWITCH_COLOR) && v instanceof SwitchCompat) {
                    SwitchCompat swtch = (SwitchCompat) v;
                    color = swtch.getThumbTintList() != null ?
                            swtch.getThumbTintList().getColorForState(swtch.getDrawableState(), 0) :
                            SVApp.getThemeColor(R.attr.colorAccent);
                } else if (e.type.equals(ColorElement.Type.TEXT_COLOR) && v instanceof TextView &&
                        !v.isSelected()) {
                    // A selected text view skips TEXT_COLOR and takes TEXT_COLOR_SELECTED instead,
                    // which matches how applyColorStatic picks the element.
                    color = ((TextView) v).getCurrentTextColor();
                } else if (e.type.equals(ColorElement.Type.TEXT_COLOR_SELECTED) && v instanceof TextView &&
                        v.isSelected()) {
                    color = ((TextView) v).getCurrentTextColor();
                } else if (e.type.equals(ColorElement.Type.IMAGE_TINT) && v instanceof ImageView &&
                        !v.isSelected()) {
                    ImageView iv = (ImageView) v;
                    // An image tint list is used when present. Otherwise the color of the view's
                    // color filter is read through reflection.
                    if (iv.getImageTintList() != null) {
                        color = iv.getImageTintList().getColorForState(iv.getDrawableState(), 0);
                    } else if (iv.getColorFilter() != null) {
                        Integer col = (Integer) ReflectionUtil.invokeMethod(iv.getColorFilter(),
                                PorterDuffColorFilter.class, "getColor", new Class[0]);
                        if (col != null)
                            color = col;
                    }
                } else if (e.type.equals(ColorElement.Type.IMAGE_TINT_SELECTED) && v instanceof ImageView
                        && v.isSelected()) {
                    ImageView iv = (ImageView) v;
                    if (iv.getImageTintList() != null) {
                        color = iv.getImageTintList().getColorForState(iv.getDrawableState(), 0);
                    } else if (iv.getColorFilter() != null) {
                        Integer col = (Integer) ReflectionUtil.invokeMethod(iv.getColorFilter(),
                                PorterDuffColorFilter.class, "getColor", new Class[0]);
                        if (col != null)
                            color = col;
                    }
                } else if (e.type.equals(ColorElement.Type.BACKGROUND)) {
                    // A view without a background starts its fade from 0.
                    if (v.getBackground() != null)
                        color = ((ColorDrawable) v.getBackground()).getColor();
                } else if (e.type.equals(ColorElement.Type.BLUR) && v instanceof BlurView) {
                    // The overlay color is read from BlurView's overlayColor field by reflection,
                    // and a null result leaves 0.
                    Integer col = (Integer) ReflectionUtil.getObject(v, BlurView.class, "overlayColor");
                    if (col != null)
                        color = col;
                } else if (e.type.equals(ColorElement.Type.IMAGE_FILTER) && v instanceof ImageView) {
                    if (((ImageView) v).getColorFilter() instanceof PorterDuffColorFilter) {
                        try {
                            Integer col = (Integer) ReflectionUtil.invokeMethod(((ImageView) v).getColorFilter(),
                                    PorterDuffColorFilter.class, "getColor", new Class[0]);
                            if (col != null)
                                color = col;
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // The start color is captured for each element, so each listener fades from its
                // own starting value.
                final int oldColor = color;
                animator.addUpdateListener(animation -> {
                    // Each frame blends every channel linearly and floors it: channel =
                    // old/100*(100-p) + new/100*p. Example: red going from 200 to 100 at p = 25
                    // gives 150 + 25 = 175.
                    float p = (float) animation.getAnimatedValue();
                    float invP = 100 - p;
                    applyColorStatic(v, e, Color.argb(
                            (int) Math.floor(Color.alpha(oldColor) / 100f * invP + Color.alpha(newColor) / 100f * p),
                            (int) Math.floor(Color.red(oldColor) / 100f * invP + Color.red(newColor) / 100f * p),
                            (int) Math.floor(Color.green(oldColor) / 100f * invP + Color.green(newColor) / 100f * p), (int) Math.floor(Color.blue(oldColor) / 100f * invP + Color.blue(newColor) / 100f * p)));
                });
                animators.add(animator);
            }
        }
    }

    /**
     * Blends two colors by percent with the same per-channel formula as the animation in
     * applyTheme. A percent of 0 gives oldColor and 100 gives newColor. Example: red going from 0
     * to 200 at 25 percent gives 0 + 50 = 50.
     */
    public static int mixColor(int percent, int oldColor, int newColor) {
        float invP = 100 - percent;
        return Color.argb(
                (int) Math.floor(Color.alpha(oldColor) / 100f * invP + Color.alpha(newColor) / 100f * percent),
                (int) Math.floor(Color.red(oldColor) / 100f * invP + Color.red(newColor) / 100f * percent),
                (int) Math.floor(Color.green(oldColor) / 100f * invP + Color.green(newColor) / 100f * percent), (int) Math.floor(Color.blue(oldColor) / 100f * invP + Color.blue(newColor) / 100f * percent));
    }

    /**
     * Sets colors instantly, with no animation, on one view. It looks up the view's id in toApply,
     * returns when the id is absent, and sets each element to SVApp.getThemeColor for that
     * element's attribute. Unlike applyTheme, it does not visit child views.
     */
    public static void applyColorStatic(HashMap<Integer, List<ColorElement>> toApply, View v) {
        List<ColorElement> els = toApply.get(v.getId());
        if (els == null)
            return;
        for (final ColorElement e : els) {
            applyColorStatic(v, e, SVApp.getThemeColor(e.attr));
        }
    }

    /**
     * Writes one element's color to the view. Each animation frame calls it with an intermediate
     * color, and the public overload calls it with the final color. A type acts only on the view
     * class its branch names, but the link color and the layout request at the end run in every
     * case.
     */
    @SuppressLint("RestrictedApi")
    private static void applyColorStatic(View v, ColorElement e, int newColor) {
        // Runs on every call, whatever the element type, so the notification badge follows the
        // current theme's notificationColor.
        if (v instanceof AHBottomNavigation) {
            ((AHBottomNavigation) v).setNotificationBackgroundColor(ThemeEngine.getColor(R.attr.notificationColor));
        }
        if (e.type.equals(ColorElement.Type.BOTTOM_APP_BAR) && v instanceof BottomAppBar) {
            ((BottomAppBar) v).setBackgroundTint(ColorStateList.valueOf(newColor));
        } else if (e.type.equals(ColorElement.Type.MATERIAL_PROGRESS_TINT) && v instanceof MaterialProgressBar) {
            MaterialProgressBar pb = (MaterialProgressBar) v;
            ColorStateList tint = ColorStateList.valueOf(newColor);
            pb.setSupportIndeterminateTintList(tint);
            // The same tint is used for the indeterminate drawable, the progress and the progress
            // background.
            pb.setSupportProgressTintList(tint);
            pb.setSupportProgressBackgroundTintList(tint);
        } else if (e.type.equals(ColorElement.Type.BACKGROUND_FILTER) && v.getBackground() != null) {
            // SRC_IN keeps the drawable's alpha and replaces its color, so shapes and rounded
            // corners survive the recolor.
            v.getBackground().setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        } else if (e.type.equals(ColorElement.Type.BOTTOM_BAR_CHECKED) && v instanceof AHBottomNavigation) {
            ((AHBottomNavigation) v).setAccentColor(newColor);
        } else if (e.type.equals(ColorElement.Type.BOTTOM_BAR) && v instanceof AHBottomNavigation) {
            ((AHBottomNavigation) v).setInactiveColor(newColor);
        } else if (e.type.equals(ColorElement.Type.SEEKBAR) && v instanceof AppCompatSeekBar) {
            SeekBar seek = (SeekBar) v;
            seek.setProgressTintList(ColorStateList.valueOf(newColor));
            seek.setSecondaryProgressTintList(ColorStateList.valueOf(newColor));
            seek.setThumbTintList(ColorStateList.valueOf(newColor));
        } else if (e.type.equals(ColorElement.Type.HINT_COLOR) && v instanceof TextView) {
            ((TextView) v).setHintTextColor(newColor);
        } else if (e.type.equals(ColorElement.Type.FAB_BACKGROUND) && v instanceof FloatingActionButton) {
            ((FloatingActionButton) v).setBackgroundTintList(ColorStateList.valueOf(newColor));
        } else if (e.type.equals(ColorElement.Type.IMAGE_TINT_SELECTED) && v instanceof ImageView &&
                v.isSelected()) {
            ((ImageView) v).setImageTintList(ColorStateList.valueOf(newColor));
        } else if (e.type.equals(ColorElement.Type.IMAGE_TINT) && v instanceof ImageView &&
                !v.isSelected()) {
            ((ImageView) v).setImageTintList(ColorStateList.valueOf(newColor));
        } else if (e.type.equals(ColorElement.Type.CARD_BACKGROUND) && v instanceof MaterialCardView) {
            ((MaterialCardView) v).setCardBackgroundColor(newColor);
        } else if (e.type.equals(ColorElement.Type.SWITCH_COLOR) && v instanceof SwitchCompat) {
            SwitchCompat sc = (SwitchCompat) v;
            // Unchecked switches use the fixed switch_unchecked color, and only the enabled,
            // checked state follows the theme.
            int normColor = SVApp.instance.getResources().getColor(R.color.switch_unchecked);
            sc.setThumbTintList(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}},
                    new int[]{newColor, normColor}));
            // Track colors are the thumb colors with alpha lowered by 120. An opaque color with
            // alpha 255 gives a track alpha of 135.
            sc.setTrackTintList(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}},
                    new int[]{Color.argb(Color.alpha(newColor) - 120,
                            Color.red(newColor), Color.green(newColor), Color.blue(newColor)),
                            Color.argb(Color.alpha(normColor) - 120, Color.red(normColor), Color.green(normColor), Color.blue(normColor))}));
        } else if (e.type.equals(ColorElement.Type.TEXT_COLOR) && v instanceof TextView &&
                !v.isSelected()) {
            TextView tv = (TextView) v;
            tv.setTextColor(ColorStateList.valueOf(newColor));
            // Compound drawables next to the text get the same color through a filter, so the
            // icons match the text.
            for (Drawable d : tv.getCompoundDrawablesRelative()) {
                if (d != null) {
                    d.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                }
            }
        } else if (e.type.equals(ColorElement.Type.TEXT_COLOR_SELECTED) && v instanceof TextView &&
                v.isSelected()) {
            TextView tv = (TextView) v;
            tv.setTextColor(ColorStateList.valueOf(newColor));
            for (Drawable d : tv.getCompoundDrawablesRelative()) {
                if (d != null) {
                    d.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                }
            }
        } else if (e.type.equals(ColorElement.Type.BACKGROUND)) {
            // For AHBottomNavigation the background goes through the component's own
            // default-background setter rather than View.setBackgroundColor.
            if (v instanceof AHBottomNavigation) {
                ((AHBottomNavigation) v).setDefaultBackgroundColor(newColor);
            } else {
                v.setBackgroundColor(newColor);
            }
        } else if (e.type.equals(ColorElement.Type.BLUR) && v instanceof BlurView) {
            ((BlurView) v).setOverlayColor(newColor);
        } else if (e.type.equals(ColorElement.Type.RADIO_BUTTON) && v instanceof AppCompatRadioButton) {
            AppCompatRadioButton rb = (AppCompatRadioButton) v;
            int normColor = SVApp.instance.getResources().getColor(R.color.switch_unchecked);
            rb.setSupportButtonTintList(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}},
                    new int[]{newColor, normColor}));
        } else if (e.type.equals(ColorElement.Type.STROKE_COLOR) && v instanceof MaterialCardView) {
            ((MaterialCardView) v).setStrokeColor(newColor);
            // A stroke color of 0 means no outline: the stroke width becomes 0 and a 2.5 dp
            // elevation gives the card its edge. Any other color gives a 1 dp stroke and no
            // elevation. During a fade toward 0, only the last frame reaches exactly 0.
            if (newColor == 0) {
                ((MaterialCardView) v).setElevation(SVApp.dp(2.5f));
                ((MaterialCardView) v).setStrokeWidth(0);
            } else {
                ((MaterialCardView) v).setStrokeWidth(SVApp.dp(1.0f));
                ((MaterialCardView) v).setElevation(0);
            }
        } else if (e.type.equals(ColorElement.Type.BACKGROUND_TINT)) {
            // The tint mode is read before the new tint list is set and is set again afterwards.
            PorterDuff.Mode m = v.getBackgroundTintMode();
            v.setBackgroundTintList(ColorStateList.valueOf(newColor));
            v.setBackgroundTintMode(m);
        } else if (e.type.equals(ColorElement.Type.TABS_INDICATOR_COLOR) && v instanceof TabLayout) {
            ((TabLayout) v).setSelectedTabIndicatorColor(newColor);
        } else if (e.type.equals(ColorElement.Type.TABS_SELECTED_TEXT_COLOR) && v instanceof TabLayout) {
            TabLayout tl = (TabLayout) v;
            // The unselected text color is read from the current tab color list and kept, while
            // the selected text color becomes newColor.
            int[][] states = new int[][]{
                    new int[]{R.attr.tabSelectedTextColor}
            };
            tl.setTabTextColors(tl.getTabTextColors().getColorForState(states[0], 0), newColor);
        } else if (e.type.equals(ColorElement.Type.TINT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setForegroundTintList exists from API 23, so TINT has no effect on older devices.
            v.setForegroundTintList(ColorStateList.valueOf(newColor));
        } else if (e.type.equals(ColorElement.Type.IMAGE_FILTER) && v instanceof ImageView) {
            ((ImageView) v).setColorFilter(newColor);
        }
        // Every TextView passed in gets a link color, whatever the element type. Outgoing message
        // text uses imOutTextColor, and all other text uses contrastColor.
        if (v instanceof TextView) {
            int c = ThemeEngine.getColor(R.attr.contrastColor);
            if (v.getId() == R.id.im_text_out) {
                ((TextView) v).setLinkTextColor(ThemeEngine.getColor(R.attr.imOutTextColor));
            } else {
                ((TextView) v).setLinkTextColor(c);
            }
        }
        // Asks for a new layout pass after the color changes.
        v.requestLayout();
    }

    /**
     * Returns ENGINE_VERSION, which is 3.
     */
    public static int getEngineVersion() {
        return ENGINE_VERSION;
    }

    /**
     * Pairs how a view is recolored with the theme attribute that supplies the color. The
     * constructor is package-private, so elements are built by createChangerMap and other code in
     * this package.
     */
    public static class ColorElement {
        public Type type;
        public int attr;

        ColorElement(Type type, int attr) {
            this.type = type;
            this.attr = attr;
        }

        /**
         * applyColorStatic chooses what to set from the type. applyTheme reads the start color
         * only for the types it handles and starts from 0 for the rest, such as STROKE_COLOR.
         */
        public enum Type {BACKGROUND, TEXT_COLOR, IMAGE_TINT, BLUR, CARD_BACKGROUND, SWITCH_COLOR,
            IMAGE_TINT_SELECTED, TEXT_COLOR_SELECTED, FAB_BACKGROUND, RADIO_BUTTON,
            SWIPE_REFRESH_ACCENT, HINT_COLOR, SEEKBAR, BOTTOM_BAR,
            BOTTOM_BAR_CHECKED, BACKGROUND_FILTER, MATERIAL_PROGRESS_TINT, BOTTOM_APP_BAR,
            STROKE_COLOR, BACKGROUND_TINT, TABS_INDICATOR_COLOR, TABS_SELECTED_TEXT_COLOR, TINT, IMAGE_FILTER}
    }
}
