/*
 * Runs the app's main screen: a bottom navigation bar, one fragment stack per tab, a swipeable
 * music player panel over the content, a forward sheet and a status-bar alert. All navigation
 * state sits in NavState, which getSavedState returns; it maps tab ids to fragment stacks and
 * holds the current tab and the last window insets. Two SwipeBackLayouts in a ViewSwitcher take
 * turns showing the current tab: onTabSelected binds the hidden one to the chosen tab's stack and
 * then switches to it. Window insets arrive in onApplyInsets, are stored in NavState and passed to
 * fragments through applyFragmentInsets. Swipe and player callbacks (onSwipeProgress, onSlide,
 * onStateChanged) move the dock, scale the cover and show or hide the mini player. onCreate must
 * create the state before it builds the layouts, and it binds the player views only after the
 * bottom bar exists.
 */
package ru.quavorio.sovalite;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.quavorio.sovalite.bottomnav.BottomNavTab;
import ru.quavorio.sovalite.bottomnav.ModAHBottomNavigation;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.audio.PlayerArtwork;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.core.audio.RepeatMode;
import ru.quavorio.sovalite.forward.ForwardSheet;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;
import ru.quavorio.sovalite.sovascript.SovaScriptService2;
import ru.quavorio.sovalite.view.SwipeBackLayout;
import ru.quavorio.sovalite.view.SwipePlayerLayout;
import ru.quavorio.sovalite.view.audio.AudioProgressView;
import ru.quavorio.sovalite.view.audio.SwipeArrowView;
import ru.quavorio.sovalite.view.recycler.ViewPrefetcher;
import ru.quavorio.sovalite.view.statusbaralert.StatusBarAlert;
import ru.quavorio.sovalite.view.statusbaralert.StatusBarAlertView;

import unnamed.AccountManager;
import unnamed.AttachmentHolder;
import unnamed.Audio;
import unnamed.BackInterceptor;
import unnamed.BackPressHandler;
import unnamed.BottomNavHelper;
import unnamed.ColorUtils2;
import unnamed.CompactNavFragment;
import unnamed.Enableable;
import unnamed.EventDispatcher;
import unnamed.FavesFragment;
import unnamed.FeedFragment;
import unnamed.GroupListFragment;
import unnamed.HelpFragment;
import unnamed.HomeMenuFragment;
import unnamed.HomeTabsFragment;
import unnamed.ImCache;
import unnamed.LongPollManager;
import unnamed.Logger;
import unnamed.MainNavFragment;
import unnamed.MediaTabsFragment;
import unnamed.MethodAnnotation;
import unnamed.PaddedScreen;
import unnamed.PhotosFragment;
import unnamed.PlayerFragment;
import unnamed.PodcastsFragment;
import unnamed.ProfileTabsFragment;
import unnamed.QueueFragment;
import unnamed.Reflect;
import unnamed.ResourcesWrapper;
import unnamed.SearchFragment;
import unnamed.SettingsFragment2;
import unnamed.SettingIntEvent;
import unnamed.StatefulActivity;
import unnamed.TabsFragment;
import unnamed.TextUtils2;
import unnamed.UiHelper;
import unnamed.UnreadCounterEvent;
import unnamed.VideosFragment;
import unnamed.LoginFragment;

/**
 * Registers itself as the listener for bottom-tab selection, color-picker results, player events,
 * player-panel sliding and fragment swipe-back transitions, and forwards most of these to the top
 * fragment of the current tab.
 */
@SuppressLint("Registered")
public class MainActivity2 extends StatefulActivity<MainActivity2.NavState> implements com.aurelhubert.ahbottomnavigation.AHBottomNavigation.OnTabSelectedListener, ColorPickerDialogListener, PlayerController.PlayerListener, SwipePlayerLayout.SlidingListener, SwipeBackLayout.SwipeListener {
    /**
     * Maps tab ids to fragment classes. ensureTabFragment creates an instance from this map when
     * the drawer setting is off and a tab's stack is empty; key 0 is filled by updateTabFragments
     * rather than by the static block.
     */
    public static final SparseArray<Class<? extends androidx.fragment.app.Fragment>> mainTabFragments = new SparseArray<>();
    /**
     * The tab-id-to-class map that ensureTabFragment uses when AppSettings.isDrawerEnabled() is
     * true; its key 0 is set by updateTabFragments as well.
     */
    public static final SparseArray<Class<? extends androidx.fragment.app.Fragment>> alternateTabFragments = new SparseArray<>();

    protected SwipeBackLayout swipeBackLayout;
    protected ModAHBottomNavigation bottomNavigation;
    public ForwardSheet forwardManager;

    /**
     * Static, so every instance shares it: each onCreate replaces it with a wrapper around that
     * activity's own resources, and getResources returns it from then on.
     */
    public static ResourcesWrapper resourcesWrapper;

    private ViewSwitcher viewSwitcher;
    private SwipePlayerLayout playerLayout;

    private View collapseArea;
    private SimpleDraweeView coverImage;
    private CardView coverCard;
    private AudioProgressView progressView;
    private SwipeArrowView swipeArrow;
    private TextView titleText;
    private View firstControl;
    private View secondControl;
    private View thirdControl;
    private View rightPanel;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    private ViewPager pager;

    /**
     * Attached to this activity in onCreate and detached in onDestroy.
     */
    public AttachmentHolder lifecycleHelper = new AttachmentHolder();
    /**
     * One pool shared by the screens of this activity; onCreate raises the limit for view types 0
     * and 1 to 15 and then fills it through setupRecycler.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    private int topInset;

    /**
     * The track whose title and cover the mini player shows now; updateTrack compares each
     * incoming track with it so that text and image are reloaded only on a real change.
     */
    private Audio currentTrack;
    private String coverUrl;
    /**
     * Time of the last back press that showed the close-confirm toast; a second press within 1000
     * ms closes the activity.
     */
    private long lastBackPressTime;
    /**
     * The player visibility that was last applied, used by setPlayerVisible to skip repeated
     * requests and by restorePlayerIfNeeded.
     */
    private boolean playerShown;
    /**
     * When true, setPlayerVisible skips a request that matches playerShown; when false, every
     * request is applied. onDestroy clears it.
     */
    private boolean stateDirty;
    /**
     * Set in onResume and cleared in onPause; maybeSyncDialogs starts long polling only while it
     * is true.
     */
    private boolean resumed;

    /**
     * The light-status-bar value that updateSystemUi last applied; it starts as false.
     */
    private boolean appliedLightStatusBar;
    /**
     * Set by onSwipeProgress whenever the dock is moved down at all; while it is true the player
     * layout stays hidden even if a track is playing.
     */
    private boolean miniPlayerHidden;
    /**
     * True only while onTabSelected swaps layouts, so that onSwipeProgress moves the dock but
     * leaves the player's hidden state alone until the switch is done.
     */
    private boolean tabSwitching;

    /**
     * Extra receivers for activity results, called in order after the current tab's top fragment.
     */
    private List<ActivityResultListener> resultListeners = new ArrayList<>();

    public void addResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Registered in onCreate for both the long-poll started and stopped actions, but only the
     * stopped action leads to anything: a status-bar alert.
     */
    private BroadcastReceiver longpollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // The handling is posted to the main handler so that the alert views are touched on
            // the UI thread whatever thread delivered the broadcast.
            UiHelper.mainHandler.post(() -> handleAction(action));
        }

        private void handleAction(String action) {
            if (action.equals("ru.quavorio.sovalite.action.LONGPOLL_STOPPED")) {
                showStatusAlert(R.string.longpoll_stopped);
            }
        }
    };

    /**
     * The pages of the expanded player's pager: index 0 is the player, index 1 is the queue.
     * bindPlayerViews casts pages[0] and the last element to those types, so the order must stay.
     */
    private androidx.fragment.app.Fragment[] pages = {new PlayerFragment(), new QueueFragment()};
    /**
     * Created on the first showStatusAlert and reused afterwards.
     */
    private StatusBarAlertView statusBarAlert;

    private View bottomShadowView;
    /**
     * Makes sure the soft keyboard is hidden only once per swipe gesture; onSwipeProgress resets
     * it when progress reaches 0 or 1.
     */
    private boolean keyboardHidden = false;
    /**
     * Whether the login-screen navigation bar color is applied now. It starts as true, so the
     * first updateNavTransparency call outside the login case restores the normal window colors.
     */
    private boolean customNavBar = true;
    private InputMethodManager inputMethodManager;
    /**
     * Read from the controller when the activity is constructed and updated on each
     * onStateChanged; an idle player keeps the mini player hidden.
     */
    private boolean playerIdle = PlayerController.getState() == PlayerController.PlayerState.IDLE;
    /**
     * Offsets and sizes in pixels that onSlide and the pager listener use to move the cover from
     * the mini player to its expanded place.
     */
    private final int miniPlayerOffsetY = SVApp.dpToPx(8);
    private final int contentMarginX = SVApp.dpToPx(16);
    private final int coverTravelY = SVApp.dpToPx(38);
    private final int coverBaseWidth = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.track_image);
    private final int coverBaseElevation = SVApp.dpToPx(0.5F);
    private final int coverMaxElevation = SVApp.dpToPx(16);
    /**
     * The elevation the cover card gains between collapsed and expanded: 16 dp minus 0.5 dp, in
     * pixels.
     */
    private final int elevationRange = coverMaxElevation - coverBaseElevation;
    /**
     * Width and horizontal travel of the cover; bindPlayerViews replaces both on screens up to 680
     * dp tall.
     */
    public int coverWidth = SVApp.dpToPx(24);
    public int coverOffsetX = SVApp.dpToPx(8);

    static {
        mainTabFragments.put(1, FeedFragment.class);
        mainTabFragments.put(2, DialogsFragment2.class);
        mainTabFragments.put(3, HomeTabsFragment.class);
        mainTabFragments.put(4, HomeMenuFragment.class);
        mainTabFragments.put(5, FavesFragment.class);
        mainTabFragments.put(6, ProfileTabsFragment.class);
        mainTabFragments.put(7, SearchFragment.class);
        mainTabFragments.put(8, VideosFragment.class);
        mainTabFragments.put(9, PhotosFragment.class);
        mainTabFragments.put(10, PodcastsFragment.class);
        mainTabFragments.put(11, MediaTabsFragment.class);
        mainTabFragments.put(12, TabsFragment.class);
        mainTabFragments.put(13, HelpFragment.class);
        alternateTabFragments.put(1, GroupListFragment.class);
        alternateTabFragments.put(2, DialogsFragment2.class);
        alternateTabFragments.put(3, FeedFragment.class);
        alternateTabFragments.put(4, FavesFragment.class);
        alternateTabFragments.put(5, ProfileTabsFragment.class);
        alternateTabFragments.put(6, PhotosFragment.class);
        alternateTabFragments.put(7, SearchFragment.class);
        alternateTabFragments.put(8, VideosFragment.class);
        alternateTabFragments.put(9, MediaTabsFragment.class);
        alternateTabFragments.put(10, TabsFragment.class);
        alternateTabFragments.put(11, HelpFragment.class);
        alternateTabFragments.put(12, SettingsFragment2.class);
        // Fills key 0 of both maps, which the lines above leave empty.
        updateTabFragments();
    }

    /**
     * Picks the class for tab 0 in both maps from the compact-news setting. Only stacks that are
     * still empty are affected, since ensureTabFragment reads the maps only for an empty stack.
     */
    public static void updateTabFragments() {
        if(AppSettings.isCompactNews()) {
            alternateTabFragments.put(0, CompactNavFragment.class);
            mainTabFragments.put(0, CompactNavFragment.class);
        } else {
            alternateTabFragments.put(0, MainNavFragment.class);
            mainTabFragments.put(0, MainNavFragment.class);
        }
    }

    /**
     * Recomputes only the tab-0 entry; a fragment already on tab 0's stack stays where it is.
     */
    public static void notifySettingsChanged() {
        updateTabFragments();
    }

    public NavState getNavState() {
        return getSavedState();
    }

    /**
     * Acts only on the layout of the currently shown tab.
     */
    public void refreshCurrentPage() {
        swipeBackLayout.rebuildLayouts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * The returned layout changes on each tab switch, so callers should not keep it.
     */
    public SwipeBackLayout getCurrentPage() {
        return swipeBackLayout;
    }

    /**
     * Works out the bottom padding for one fragment. When the system reports a bottom inset above
     * zero (for example 48 px), that value is used alone. Otherwise the padding is the stored
     * inset plus the dock height and mini player height, unless the dock is hidden for this
     * fragment or this activity. It also pushes the stored top and bottom insets to the player
     * layout and the forward sheet.
     */
    private void applyFragmentInsets(androidx.fragment.app.Fragment fragment) {
        int inset;
        if (getSavedState().bottomInset > 0) {
            inset = getSavedState().bottomInset;
        } else {
            // On this branch the stored bottom inset is zero or less, so in practice the dock and
            // mini player heights make up the padding.
            int baseInset = getSavedState().bottomInset;
            // Any one of these makes the dock count as hidden: mini player not allowed, bottom bar
            // not visible, a BackInterceptor fragment that asks to hide the dock, or the activity
            // being a FragmentWrapperActivity.
            boolean hideDock = !isMiniPlayerAllowed() || bottomNavigation.getVisibility() != View.VISIBLE
                    || (fragment instanceof BackInterceptor && ((BackInterceptor) fragment).hidesDock())
                    || this instanceof FragmentWrapperActivity;
            inset = baseInset + (hideDock ? 0 : getResources().getDimensionPixelSize(R.dimen.dock_height) + playerLayout.getMiniPlayerHeight());
        }
        // Only PaddedScreen fragments take padding; onLayoutReady runs after both paddings are
        // set, so the fragment sees consistent values.
        if (fragment instanceof PaddedScreen) {
            PaddedScreen paddedScreen = (PaddedScreen) fragment;
            paddedScreen.setTopPadding(getSavedState().topInset);
            paddedScreen.setBottomPadding(inset);
            paddedScreen.onLayoutReady();
        }
        // This runs for every fragment passed in, even ones that are not PaddedScreen, so the
        // player and sheet always follow the latest stored insets.
        setTopInset(getSavedState().topInset);
        setBottomInset(getSavedState().bottomInset);
    }

    /**
     * Besides storing the inset, shifts the player panel down by it and copies it into the forward
     * sheet's sheetHeight field.
     */
    protected void setTopInset(int topInset) {
        this.topInset = topInset;
        playerLayout.setOffsetY(topInset);
        // forwardManager is created in onCreate after the insets listener is installed, so an
        // early call may find it null.
        if (forwardManager != null) {
            forwardManager.sheetHeight = topInset;
        }
    }

    protected void setBottomInset(int inset) {
        if (forwardManager != null) {
            forwardManager.setBottomInset(inset);
        }
    }

    /**
     * Creates the NavState on first use and makes sure the current tab has a stack, so callers may
     * peek at it afterwards without a null check (an empty stack is still possible).
     */
    private void ensureStateInitialized() {
        if (!hasSavedState()) {
            saveState(new NavState());
        }
        ensureStackExists(getSavedState().currentTab);
    }

    /**
     * Safe as the very first state call because it creates the NavState itself when it is missing;
     * a tab that already has a stack keeps it.
     */
    private void ensureStackExists(int tab) {
        if (!hasSavedState()) {
            saveState(new NavState());
        }
        if (getSavedState().stacksByTab.get(tab) == null) {
            getSavedState().stacksByTab.put(tab, new Stack<>());
        }
    }

    /**
     * Collapses the player panel when it is even partly expanded, so that the new screen is not
     * hidden under it, and then hands the fragment to the current tab's layout.
     */
    public void pushFragment(androidx.fragment.app.Fragment fragment) {
        ensureStateInitialized();
        if (playerLayout.getSwipeOffset() > 0) {
            playerLayout.collapse();
        }
        // Uses replaceFragment here, while showFragment below uses addFragment; both work on the
        // current tab's stack.
        swipeBackLayout.replaceFragment(fragment);
    }

    public void showFragment(androidx.fragment.app.Fragment fragment) {
        ensureStateInitialized();
        if (playerLayout.getSwipeOffset() > 0) {
            playerLayout.collapse();
        }
        swipeBackLayout.addFragment(fragment);
    }

    public void presentFragment(androidx.fragment.app.Fragment fragment) {
        showFragment(fragment);
    }

    /**
     * Does nothing when the mini player is not allowed. Otherwise it re-runs the dock logic with
     * progress 0; with fewer than two fragments the dock position depends only on whether the top
     * fragment hides it.
     */
    public void showMiniPlayer() {
        if (!isMiniPlayerAllowed()) {
            return;
        }
        onSwipeProgress(0);
    }

    /**
     * Returns early before setupBottomNav has run. The travel is the sum of the dock height, the
     * dock offset and the mini player height; onSwipeProgress(1) then sets the dock translation
     * again from the current stack, and the player layout is hidden through setHiddenSilence.
     */
    public void hideMiniPlayer() {
        if (bottomNavigation == null) {
            return;
        }
        int travel = (int) ((float) getResources().getDimensionPixelSize(R.dimen.dock_height)
                + getResources().getDimensionPixelSize(R.dimen.dock_height_offset)
                + playerLayout.getMiniPlayerHeight());
        bottomNavigation.setTranslationY(-travel);
        onSwipeProgress(1);
        playerLayout.setHiddenSilence(true);
    }

    /**
     * True when the mini player is not allowed here or the fragment is a BackInterceptor that asks
     * to hide the dock; onSwipeProgress and onFragmentPopped use it for each fragment they look
     * at.
     */
    protected boolean shouldHideDock(androidx.fragment.app.Fragment fragment) {
        boolean backInterceptorVisible = fragment instanceof BackInterceptor && ((BackInterceptor) fragment).hidesDock();
        return !isMiniPlayerAllowed() || backInterceptorVisible;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the current tab's top fragment first, if there is one, then to every
        // registered listener in order.
        Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(getSavedState().currentTab, null);
        if (!stack.isEmpty())
            stack.peek().onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : resultListeners)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pops the top fragment of the current tab through its layout; goBackNow below uses forcePop
     * instead of popFragment.
     */
    public void goBack() {
        ensureStateInitialized();
        swipeBackLayout.popFragment();
    }

    public void goBackNow() {
        ensureStateInitialized();
        swipeBackLayout.forcePop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Forwards the permission result only to the top fragment of the current tab;
     * ensureStateInitialized makes sure that tab's stack exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ensureStateInitialized();
        Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(getSavedState().currentTab);
        if (!stack.isEmpty())
            stack.peek().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Undoes each registration made in onCreate: the active list, swipe listener, lifecycle
     * helper, player listener, event bus, broadcast receiver and forward sheet events.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed first so that the loop below does not count this activity as a running one.
        SVApp.activeListeners.remove(this);
        swipeBackLayout.removeSwipeListener(this);
        lifecycleHelper.detach(this);
        PlayerController.removeListener(this);
        currentTrack = null;
        stateDirty = false;
        EventDispatcher.unregister(this);
        unregisterReceiver(longpollReceiver);
        forwardManager.unregisterFromEvents();
        // Asks the long-poll manager for a restart only when no other instance reports being
        // resumed and the script service is not running.
        boolean running = false;
        for (MainActivity2 activity : SVApp.activeListeners) {
            if (activity.isResumed()) {
                running = true;
                break;
            }
        }
        if (!running && !SovaScriptService2.isRunning()) {
            LongPollManager.requestRestart();
        }
    }

    /**
     * Ignores counters whose sourceId differs from ImCache.dbSuffix, and all counters while the
     * message badge id is -1. The update is posted to the main handler because the badge is a
     * view.
     */
    @MethodAnnotation
    public void onDialogsCounterChanged(final UnreadCounterEvent e) {
        if (e.sourceId != ImCache.dbSuffix) return;
        if (BottomNavHelper.BADGE_ID_MESSAGES == -1) return;
        UiHelper.mainHandler.post(() -> updateDialogsCounter(e));
    }

    /**
     * A count of 0, or counters turned off in settings, clears the badge by passing null instead
     * of text.
     */
    private void updateDialogsCounter(UnreadCounterEvent e) {
        if (AppSettings.isCountersEnabled() && e.count != 0) {
            bottomNavigation.setNotification(TextUtils2.formatCount(e.count), BottomNavHelper.BADGE_ID_MESSAGES);
        } else {
            bottomNavigation.setNotification((String) null, BottomNavHelper.BADGE_ID_MESSAGES);
        }
    }

    @Override
    public Resources getResources() {
        // Before the first onCreate, when the wrapper is still null, the platform resources are
        // returned.
        return resourcesWrapper == null ? super.getResources() : resourcesWrapper;
    }

    /**
     * Decides whether the status bar should have dark icons and applies it only when the answer
     * changes. It needs API 23 or higher and the theme's light-status-bar flag. An enabled
     * Enableable fragment on top, or a player panel swiped at least halfway open, turns it off.
     */
    @SuppressLint("InlinedApi")
    public void updateSystemUi() {
        androidx.fragment.app.Fragment fragment = currentFragment();
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        boolean lightStatusBar;
        lightStatusBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ColorUtils2.lightStatusBar;
        if (fragment instanceof Enableable && ((Enableable) fragment).isEnabled()) lightStatusBar = false;
        if (playerLayout.getSwipeOffset() >= 0.5) lightStatusBar = false;
        // appliedLightStatusBar holds the last light-status-bar value applied, so the window flags are
        // rewritten only when that value changes.
        if (appliedLightStatusBar == lightStatusBar) return;
        bottomShadowView.setVisibility(lightStatusBar ? View.VISIBLE : View.GONE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // A light navigation bar is set only on API 26 and up, and never while a LoginFragment is
        // on top.
        if(ColorUtils2.useLightNavBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !(fragment instanceof LoginFragment)) {
            decorView.setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        appliedLightStatusBar = lightStatusBar;
        // Both layouts are redrawn so that their drawing picks up the new status-bar state.
        playerLayout.invalidate();
        swipeBackLayout.invalidate();
    }

    /**
     * Protected so that a subclass can put in its own insets handling; onCreate installs it on the
     * content view.
     */
    protected View.OnApplyWindowInsetsListener createInsetsListener() {
        return (v, insets) -> onApplyInsets(v, insets);
    }

    /**
     * Returns the insets untouched until the current tab has a stack. Otherwise it stores the top
     * and bottom insets and reapplies them to every fragment of the current tab only; other tabs
     * get theirs when they are shown again.
     */
    private WindowInsets onApplyInsets(View v, WindowInsets insets) {
        if (getSavedState().stacksByTab.indexOfKey(getSavedState().currentTab) == -1)
            return insets;
        getSavedState().topInset = insets.getSystemWindowInsetTop();
        getSavedState().bottomInset = insets.getSystemWindowInsetBottom();
        Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(getSavedState().currentTab);
        if (stack != null) {
            for (androidx.fragment.app.Fragment paddedScreen : stack) {
                applyFragmentInsets(paddedScreen);
            }
        }
        // Only the bottom inset is passed on to the children, with top, left and right set to 0
        // and the stable insets consumed, because the top inset is applied as padding above.
        return insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()).consumeStableInsets();
    }

    /**
     * The navigation state kept by StatefulActivity. currentTab starts at the configured opening
     * tab and previousTab at the same value; onTabSelected compares previousTab with the new tab
     * id to choose the slide direction.
     */
    public static class NavState {
        /**
         * Tab id to fragment stack; the top of each stack is the fragment that tab shows.
         */
        public SparseArray<Stack<androidx.fragment.app.Fragment>> stacksByTab = new SparseArray<>();
        public int currentTab = AppSettings.getOpeningFragment();
        public int previousTab = currentTab;
        /**
         * Insets in pixels from the last dispatch, read back by applyFragmentInsets.
         */
        public int topInset;
        public int bottomInset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Reflect.setField(this, ContextThemeWrapper.class, "mTheme", null);
        // The wrapper is made from super.getResources() because getResources() itself would return
        // the previous instance's wrapper.
        resourcesWrapper = new ResourcesWrapper(super.getResources());
        ColorUtils2.init(this);
        // Puts this activity in the shared list that onDestroy of every instance scans for a
        // resumed one.
        SVApp.activeListeners.add(this);

        // Must come before attachPageStack and setCurrentItem, which read currentTab and its
        // stack.
        ensureStateInitialized();
        ColorUtils2.applyWindowColors(this);
        setContentView(R.layout.activity_main);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Fully transparent on API 23 and up; older versions get a semi-transparent black bar
        // because they cannot draw dark status-bar icons.
        getWindow().setStatusBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Color.TRANSPARENT : 0x44000000);

        playerLayout = findViewById(R.id.playerLayout);
        playerLayout.setSlidingListener(this);
        findViewById(R.id.content_view).setOnApplyWindowInsetsListener(createInsetsListener());

        // Two SwipeBackLayouts take turns in the switcher. Only the first is bound to a stack now;
        // the second is bound when the user first switches tabs.
        viewSwitcher = new ViewSwitcher(this);
        viewSwitcher.setId(R.id.page_switcher);
        swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.setId(R.id.swipebacklayout);
        swipeBackLayout.addSwipeListener(this);
        attachPageStack(swipeBackLayout, getSavedState().currentTab);
        viewSwitcher.addView(swipeBackLayout);

        SwipeBackLayout swipeBackLayout2 = new SwipeBackLayout(this);
        swipeBackLayout2.setId(R.id.swipebacklayout);
        swipeBackLayout2.addSwipeListener(this);
        viewSwitcher.addView(swipeBackLayout2);

        // Inflated without attaching so that it can be added after the switcher and the dim layer,
        // which puts the collapsed player on top of both.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.collapsed_player, playerLayout, false);
        playerLayout.addView(viewSwitcher);
        View gradientView = new View(this);
        gradientView.setBackgroundColor(0x40000000);
        playerLayout.addView(gradientView);
        playerLayout.addView(root);

        // Created before setupBottomNav and the insets loop so that setTopInset and setBottomInset
        // can reach it.
        forwardManager = new ForwardSheet(this);

        setupBottomNav();
        bottomNavigation.setCurrentItem(getSavedState().currentTab);

        // Applies the stored insets to every fragment of every tab, not only the visible one.
        for (int i = 0; i < getSavedState().stacksByTab.size(); i++) {
            int key = getSavedState().stacksByTab.keyAt(i);
            Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(key);
            if (stack != null)
                for (androidx.fragment.app.Fragment paddedScreen : stack) {
                    applyFragmentInsets(paddedScreen);
                }
        }
        playerLayout.setDockView(bottomNavigation);
        // Lets the panel take touches across a strip the height of the dock at the bottom.
        playerLayout.setBottomTouchPadding(getResources().getDimensionPixelSize(R.dimen.dock_height));

        lifecycleHelper.attach(this);

        // Runs after setupBottomNav, so bottomNavigation exists when the player views are bound.
        bindPlayerViews(savedInstanceState);

        PlayerController.addListener(this);
        EventDispatcher.registerForClass(this, MainActivity2.class);
        // If the top fragment of the current tab hides the dock, the mini player starts hidden.
        Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(getSavedState().currentTab);
        if (!stack.isEmpty() && shouldHideDock(stack.peek())) {
            hideMiniPlayer();
        }
        recycledViewPool.setMaxRecycledViews(0, 15);
        recycledViewPool.setMaxRecycledViews(1, 15);
        setupRecycler();

        // Not exported, so only broadcasts from inside the app reach this receiver.
        IntentFilter filter = new IntentFilter("ru.quavorio.sovalite.action.LONGPOLL_STARTED");
        filter.addAction("ru.quavorio.sovalite.action.LONGPOLL_STOPPED");
        registerReceiver(longpollReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        bottomShadowView = findViewById(R.id.overlay);
        bottomShadowView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only this overlay carries the light-status-bar flag; updateSystemUi toggles dark
            // icons by showing or hiding it.
            bottomShadowView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // appliedLightStatusBar starts as false, so this call changes something only when dark
        // icons are needed.
        updateSystemUi();
        // Shows the stopped alert at startup when polling has not begun but an account is signed
        // in.
        if (!LongPollManager.hasPollStarted() && AccountManager.getCurrentAccount() != null) {
            showStatusAlert(R.string.longpoll_stopped);
        }
    }

    /**
     * Pre-creates chat view holders into the shared pool, using the limits for view types 0 and 1
     * that onCreate sets just before.
     */
    public void setupRecycler() {
        ViewPrefetcher.prefetch(recycledViewPool, findViewById(R.id.content_view), 8, ChatFragment.holderFactory, 0, 1);
    }

    /**
     * The player layout starts hidden, without animation, when the dock has hidden it, the player
     * is idle or the controller reports IDLE now. playerShown is then taken from the real layout
     * state before the views are bound.
     */
    private void bindPlayerViews(Bundle savedInstanceState) {
        RelativeLayout root = findViewById(R.id.player_binding_root);
        if (savedInstanceState != null) {
            stateDirty = false;
        }
        playerLayout.setHiddenSilence(miniPlayerHidden || playerIdle || PlayerController.getState() == PlayerController.PlayerState.IDLE);
        stateDirty = true;
        playerShown = !playerLayout.isHidden();
        bindPlayerViews(root);
    }

    public void showPlayer() {
        playerLayout.expand();
    }

    /**
     * When the panel is meant to be visible, returns it to the collapsed mini-player state.
     */
    public void restorePlayerIfNeeded() {
        if (playerShown) {
            playerLayout.collapse();
        }
    }

    /**
     * Skips the request when playerShown already matches and stateDirty is set. Otherwise the
     * layout is hidden when visible is false or the dock has pushed the mini player away. For
     * example, an IDLE state change passes false and hides it.
     */
    public void setPlayerVisible(boolean visible) {
        if (!(playerShown != visible || !stateDirty)) {
            return;
        }
        playerLayout.setHidden(!visible || miniPlayerHidden);
        stateDirty = true;
        playerShown = visible;
    }

    /**
     * Re-tints the three control backgrounds and the bottom bar colors from the current theme;
     * both null checks let it run before the views are bound.
     */
    public void applyTint() {
        if (firstControl != null) {
            int color = SVApp.resolveColor(R.attr.colorBottombar);
            firstControl.setBackgroundTintList(ColorStateList.valueOf(color));
            secondControl.setBackgroundTintList(ColorStateList.valueOf(color));
            thirdControl.setBackgroundTintList(ColorStateList.valueOf(color));
        }
        if (bottomNavigation != null) {
            bottomNavigation.setAccentColor(ColorUtils2.resolveColor(R.attr.bottomNavigationColor));
            bottomNavigation.setInactiveColor(ColorUtils2.resolveColor(R.attr.bottomNavigationFadeColor));
        }
    }

    /**
     * Looks up and wires all mini and expanded player views under rootView, and does nothing when
     * rootView is null.
     */
    private void bindPlayerViews(View rootView) {
        if (rootView == null) {
            return;
        }
        collapseArea = rootView.findViewById(R.id.collapse_area);
        collapseArea.setOnClickListener(this::onCollapseAreaClick);
        coverImage = rootView.findViewById(R.id.player_cover);
        coverImage.getHierarchy().setPlaceholderImage(PlayerArtwork.getCoverDrawable());
        coverCard = rootView.findViewById(R.id.player_cover_card);
        coverCard.setPivotX(0);
        coverCard.setPivotY(0);
        swipeArrow = rootView.findViewById(R.id.swipe_arrow);
        titleText = rootView.findViewById(R.id.current_track_title);
        playPauseButton = rootView.findViewById(R.id.play_pause_button);
        nextButton = rootView.findViewById(R.id.next_button);
        rightPanel = rootView.findViewById(R.id.controls_panel);
        playPauseButton.setOnClickListener(MainActivity2::togglePlayback);
        nextButton.setOnClickListener(MainActivity2::skipNext);
        repeatButton = rootView.findViewById(R.id.repeat_button);
        shuffleButton = rootView.findViewById(R.id.shuffle_button);
        repeatButton.setOnClickListener(this::cycleRepeatMode);
        updateRepeatIcon();
        shuffleButton.setOnClickListener(this::toggleShuffle);
        // Adapts the cover to short screens by comparing the screen height in pixels with dp
        // limits. Up to 500 dp the width is the larger of 180 dp and a sixteenth of the screen
        // width; up to 680 dp, the larger of 140 dp and a twelfth. On taller screens the 24 dp and
        // 8 dp defaults stay.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        if (size.y <= SVApp.dpToPx(680)) {
            if (size.y <= SVApp.dpToPx(500)) {
                this.coverWidth = Math.max(SVApp.dpToPx(180), size.x / 16);
            } else {
                // Example at 3 px per dp on a 600 dp tall, 1080 px wide screen: max(420, 90) gives
                // 420 px, so coverOffsetX becomes 420 - 48 = 372 px.
                this.coverWidth = Math.max(SVApp.dpToPx(140), size.x / 12);
            }
            this.coverOffsetX = this.coverWidth - this.contentMarginX;
            ((PlayerFragment) this.pages[0]).setHorizontalMargin(this.coverWidth);
        }
        pager = rootView.findViewById(R.id.pager);
        // With this behavior only the pager's current page reaches the resumed state. The adapter
        // always returns the same two fragment instances from pages.
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager(), androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public androidx.fragment.app.Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        firstControl = rootView.findViewById(R.id.first_control);
        // Hidden but still tinted below, so applyTint can treat all three controls the same way.
        firstControl.setVisibility(View.GONE);
        secondControl = rootView.findViewById(R.id.second_control);
        thirdControl = rootView.findViewById(R.id.third_control);
        progressView = rootView.findViewById(R.id.audio_progress);
        int color = SVApp.resolveColor(R.attr.colorBottombar);
        firstControl.setBackgroundTintList(ColorStateList.valueOf(color));
        secondControl.setBackgroundTintList(ColorStateList.valueOf(color));
        thirdControl.setBackgroundTintList(ColorStateList.valueOf(color));
        // Index i goes with pager page i: secondControl marks the player page, thirdControl the
        // queue page.
        View[] sideControls = new View[]{secondControl, thirdControl};
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // On page 0 the right panel fades in as the queue slides over (alpha 0 at rest, 1
                // at the end); on page 1 it stays fully opaque.
                rightPanel.setAlpha(position == 0 ? positionOffset : 1f);
                View activeView = sideControls[position];
                View nextView = position + 1 < sideControls.length ? sideControls[position + 1] : null;
                // The active page's control fades from 1 to 0.25 while the next one rises from
                // 0.25 to 1; at offset 0.4 they are 0.7 and 0.55.
                activeView.setAlpha(0.75f * (1f - positionOffset) + 0.25f);
                if (nextView != null) {
                    nextView.setAlpha(0.75f * positionOffset + 0.25f);
                }
                // With two pages this loop dims a control only while page 1 is current, setting
                // index 0 to 0.25.
                for (int i = 0; i < sideControls.length; i++) {
                    if (i != position && i != position + 1) {
                        sideControls[i].setAlpha(0.25f);
                    }
                }
                // The cover keeps its slide-open position and is moved left by the panel width
                // times the page offset, so it leaves the screen as the queue page comes in and
                // stays off on page 1.
                coverCard.setTranslationX(contentMarginX + playerLayout.getSwipeOffset() * coverOffsetX - playerLayout.getWidth() * (position == 0 ? positionOffset : 1));
            }

            @Override
            public void onPageSelected(int position) {
                // Vertical swiping of the panel is locked while the queue page is selected.
                playerLayout.setSwipesLocked(position != 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once the pager settles back on the player page, the queue is scrolled to the
                // current track, so it opens there next time.
                if (state == ViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == 0)
                    ((QueueFragment) pages[pages.length - 1]).scrollToCurrentTrack();
            }
        });
    }

    private void onCollapseAreaClick(View v) {
        playerLayout.expand();
    }

    /**
     * Any state other than PLAYING, idle included, requests PLAYING; PLAYING requests PAUSED.
     */
    private static void togglePlayback(View v) {
        PlayerController.broadcastState(PlayerController.getState().equals(PlayerController.PlayerState.PLAYING) ?
                PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
    }

    private static void skipNext(View v) {
        PlayerController.next();
    }

    /**
     * Moves to the next repeat mode and refreshes the button right away, without waiting for a
     * player callback.
     */
    private void cycleRepeatMode(View v) {
        PlayerController.setRepeatMode(PlayerController.getRepeatMode().next());
        updateRepeatIcon();
    }

    /**
     * The button's selected state and tint follow the new value at once: accent color when shuffle
     * is on, primary text color when it is off.
     */
    private void toggleShuffle(View v) {
        final boolean newShuffle = !PlayerController.isShuffle();
        PlayerController.setShuffle(newShuffle);
        shuffleButton.setSelected(newShuffle);
        shuffleButton.setImageTintList(ColorStateList.valueOf(newShuffle ? SVApp.resolveColor(R.attr.colorActionAccent) : SVApp.resolveColor(R.attr.textColorPrimary)));
    }

    /**
     * ONCE gets its own icon and all other modes share the plain one; the button shows as selected
     * and accented for every mode except DISABLED.
     */
    private void updateRepeatIcon() {
        int icon;
        switch (PlayerController.getRepeatMode()) {
            case ONCE:
                icon = R.drawable.ic_repeat_once;
                break;
            default:
                icon = R.drawable.ic_repeat;
                break;
        }
        repeatButton.setImageResource(icon);
        repeatButton.setSelected(PlayerController.getRepeatMode() != RepeatMode.DISABLED);
        repeatButton.setImageTintList(ColorStateList.valueOf(repeatButton.isSelected() ? SVApp.resolveColor(R.attr.colorActionAccent) : SVApp.resolveColor(R.attr.textColorPrimary)));
    }

    @SuppressLint("SetTextI18n")
    public void updateTrack(final Audio track, PlayerController.PlayerState state) {
        playPauseButton.setImageResource(
                state.equals(PlayerController.PlayerState.PAUSED) ? R.drawable.ic_play : R.drawable.ic_pause);
        if (track != null && (currentTrack == null || !currentTrack.equals(track))) {
            titleText.setText(track.artist + " \u2022 " + track.title);
            if (coverImage != null)
                coverImage.setImageURI(track.thumbUrl);
            coverUrl = track.thumbUrl;
            currentTrack = track;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (PlayerController.getCurrentTrack() != null) {
            if (!PlayerController.getCurrentTrack().equals(currentTrack))
                PlayerController.bindListener(this);
        }
        // Set before maybeSyncDialogs, which does nothing unless resumed is true.
        resumed = true;
        maybeSyncDialogs();
    }

    @Override
    public void onPlaylistChanged(List<Audio> list) {
    }

    @Override
    public void onTrackUpdated() {
    }

    @Override
    public void onTrackChanged(Audio track) {
        updateTrack(track, PlayerController.getState());
    }

    /**
     * playerIdle is updated before setPlayerVisible and before the track refresh, because the dock
     * logic reads it to decide whether the mini player is hidden.
     */
    @Override
    public void onStateChanged(PlayerController.PlayerState state) {
        Logger.log("sova-player", "Changing player state to " + state.toString());
        playerIdle = state == PlayerController.PlayerState.IDLE;
        setPlayerVisible(!playerIdle);
        updateTrack(PlayerController.getCurrentTrack(), state);
    }

    /**
     * Both bars get fractions of the duration; for example, 30000 of 120000 ms gives 0.25. The
     * buffered position is read from the player service.
     */
    @Override
    public void onProgress(long progress, long duration) {
        if (progressView != null) {
            progressView.setProgress((float) (progress / (double) duration));
            progressView.setCachedProgress((float) (PlayerController.getPlayerService().getBufferedPosition() / (double) duration));
        }
    }

    /**
     * After the saved state returns, the stored insets are applied again to every fragment of
     * every tab and the color helper is re-initialized.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (int i = 0; i < getSavedState().stacksByTab.size(); i++) {
            int key = getSavedState().stacksByTab.keyAt(i);
            Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(key);
            if (stack != null)
                for (androidx.fragment.app.Fragment paddedScreen : stack) {
                    applyFragmentInsets(paddedScreen);
                }
        }
        ColorUtils2.init(this);
    }

    public void updateBottomNav() {
        BottomNavHelper.applyTitleState(bottomNavigation);
    }

    /**
     * Sets up the bottom bar, clears a badge for each visible tab, and then replays the cached
     * badge counts through the same handlers as live events.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupBottomNav() {
        bottomNavigation = findViewById(R.id.bottom_nav);
        bottomNavigation.setElevation(0);
        bottomNavigation.setNotificationBackgroundColor(SVApp.resolveColor(R.attr.colorAccentBold));
        int counterSize = SVApp.dpToPx(12);
        bottomNavigation.setNotificationMarginLeft(counterSize, counterSize);
        BottomNavHelper.applyTitleState(bottomNavigation);
        fillBottomNav();
        bottomNavigation.setOnTabSelectedListener(this);
        for (int i = 0; i < BottomNavTab.visibleTabs.size(); i++) {
            bottomNavigation.setNotification((String) null, i);
        }
        for (int i = 0; i < BottomNavHelper.badgeCounts.size(); i++) {
            if (BottomNavHelper.badgeCounts.keyAt(i) == BottomNavHelper.BADGE_ID_MESSAGES)
                onDialogsCounterChanged((UnreadCounterEvent) new UnreadCounterEvent(BottomNavHelper.badgeCounts.valueAt(i)).setSourceId(ImCache.dbSuffix));
            if (BottomNavHelper.badgeCounts.keyAt(i) == BottomNavHelper.BADGE_ID_NOTIFICATIONS)
                onNotificationsCounterChanged(new SettingIntEvent(BottomNavHelper.badgeCounts.valueAt(i)));
        }
        // Calls the subclass hook once the bar is filled.
        onTabsChanged();
    }

    public void fillBottomNav() {
        BottomNavHelper.fillNavigation(bottomNavigation);
    }

    @MethodAnnotation
    public void onNotificationsCounterChanged(final SettingIntEvent event) {
        // Does nothing while the notifications badge id is -1; the update is posted so that the
        // badge changes on the UI thread.
        if (BottomNavHelper.BADGE_ID_NOTIFICATIONS == -1) return;
        UiHelper.mainHandler.post(() -> updateNotifications(event));
    }

    private void updateNotifications(SettingIntEvent e) {
        if (AppSettings.isCountersEnabled() && e.value != 0) {
            bottomNavigation.setNotification(TextUtils2.formatCount(e.value), BottomNavHelper.BADGE_ID_NOTIFICATIONS);
        } else {
            bottomNavigation.setNotification((String) null, BottomNavHelper.BADGE_ID_NOTIFICATIONS);
        }
    }

    /**
     * Fills an empty tab by creating a new instance of the class mapped to that tab id, using the
     * map chosen by the drawer setting. Any failure is printed and the stack stays empty.
     */
    private void ensureTabFragment(int position) {
        if (getSavedState().stacksByTab.get(position).isEmpty() && position != -1) {
            try {
                androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) ((Class) (AppSettings.isDrawerEnabled() ? alternateTabFragments : mainTabFragments).get(position)).newInstance();
                getSavedState().stacksByTab.get(position).add(fragment);
                // The layout is rebuilt after the fragment is added so that it shows it, and the
                // insets are applied last.
                swipeBackLayout.rebuildLayouts();
                applyFragmentInsets(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works down a chain of cases. A wrapper activity, or having no signed-in account, uses the
     * default back behavior. An expanded forward sheet drops to half height, and a sheet that is
     * shown in any other way is hidden. Next, the top fragment may consume the press, and an
     * expanded player collapses.
     */
    @Override
    public void onBackPressed() {
        if (this instanceof FragmentWrapperActivity || AccountManager.getCurrentAccount() == null) {
            super.onBackPressed();
            return;
        }
        BottomSheetBehavior b = forwardManager.getSheetBehavior();
        if (b.getState() == BottomSheetBehavior.STATE_EXPANDED)
            b.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        else if (b.getState() != BottomSheetBehavior.STATE_HIDDEN)
            b.setState(BottomSheetBehavior.STATE_HIDDEN);
        else {
            androidx.fragment.app.Fragment fragment = currentFragment();
            // The top fragment is assumed to be a PaddedScreen here.
            if (fragment != null && ((PaddedScreen) fragment).consumeBackPress()) return;
            if (playerLayout.isExpanded()) {
                playerLayout.collapse();
            } else if (getSavedState().stacksByTab.get(getSavedState().currentTab).size() <= 1) {
                if (getSavedState().currentTab == 0) {
                    if (AppSettings.isConfirmClose() && System.currentTimeMillis() - lastBackPressTime >= 1000) {
                        Toast.makeText(this, R.string.close_confirm, Toast.LENGTH_SHORT).show();
                        lastBackPressTime = System.currentTimeMillis();
                    } else
                        super.onBackPressed();
                } else selectHomeTab();
            } else goBack();
        }
    }

    /**
     * Selects position 0 of the bar and leaves the tab change to the selection listener.
     */
    protected void selectHomeTab() {
        bottomNavigation.setCurrentItem(0);
    }

    /**
     * Gives a layout the fragment manager once, makes sure the tab has a stack and hands that
     * stack to the layout.
     */
    private void attachPageStack(SwipeBackLayout layout, int position) {
        if (!layout.hasFragmentManager()) layout.setFragmentManager(getSupportFragmentManager());
        ensureStackExists(position);
        layout.setFragmentsStack(getSavedState().stacksByTab.get(position));
    }

    /**
     * Color picker results reach the top fragment only if it implements the listener; otherwise
     * they are dropped.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        androidx.fragment.app.Fragment fragment = currentFragment();
        if (fragment instanceof ColorPickerDialogListener) {
            ((ColorPickerDialogListener) fragment).onColorSelected(dialogId, color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        androidx.fragment.app.Fragment fragment = currentFragment();
        if (fragment instanceof ColorPickerDialogListener) {
            ((ColorPickerDialogListener) fragment).onDialogDismissed(dialogId);
        }
    }

    /**
     * Returns null when the current tab's stack is empty.
     */
    protected androidx.fragment.app.Fragment currentFragment() {
        ensureStateInitialized();
        Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(getSavedState().currentTab);
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    /**
     * After a pop, the dock may auto-hide only if the new top fragment does not hide it, and the
     * system bars are re-evaluated for that fragment.
     */
    @Override
    public void onFragmentPopped(androidx.fragment.app.Fragment previous, androidx.fragment.app.Fragment current) {
        boolean dockHideAllowed = !shouldHideDock(current);
        playerLayout.setDockHideAllowed(dockHideAllowed);
        updateSystemUi();
        updateNavTransparency(1);
    }

    /**
     * Marks the transition as finished on PaddedScreen fragments and updates the system bars only
     * then, because updateSystemUi depends on the new top fragment.
     */
    @Override
    public void onOpenEnd(androidx.fragment.app.Fragment fragment) {
        if (fragment instanceof PaddedScreen) {
            ((PaddedScreen) fragment).setTransitionFinished(true);
            updateSystemUi();
        }
    }

    /**
     * A newly added fragment gets its insets right away, and the navigation bar color is reset
     * with progress 0.
     */
    @Override
    public void onFragmentAdded(androidx.fragment.app.Fragment fragment) {
        applyFragmentInsets(fragment);
        updateNavTransparency(0f);
    }

    @Override
    public void onOpenStart(androidx.fragment.app.Fragment fragment) {
        if (fragment instanceof PaddedScreen) {
            ((PaddedScreen) fragment).setTransitionFinished(false);
        }
    }

    /**
     * The login navigation bar color applies only when a LoginFragment is on top and progress is
     * at least 0.5. It is then set to colorNavBackground, and the light-navigation flag is cleared
     * when the theme does not use it. In all other cases the normal window colors come back.
     * customNavBar makes each branch run only when the state changes.
     */
    private void updateNavTransparency(float progress) {
        if (!(currentFragment() instanceof LoginFragment) || progress < 0.5f) {
            if (customNavBar) {
                ColorUtils2.applyWindowColors(this);
                customNavBar = false;
            }
        } else if (!customNavBar) {
            int color = ColorUtils2.resolveColor(R.attr.colorNavBackground);
            getWindow().setNavigationBarColor(color);
            if (!ColorUtils2.useLightNavBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            customNavBar = true;
        }
    }

    /**
     * Runs during each swipe-back step, at progress 0 to 1. Between the two ends it hides the
     * keyboard once; at either end it resets that guard.
     */
    @Override
    public void onSwipeProgress(float progress) {
        if (progress != 1 && progress != 0) {
            if (!keyboardHidden) {
                inputMethodManager.hideSoftInputFromWindow(swipeBackLayout.getWindowToken(), 0);
                keyboardHidden = true;
            }
        } else {
            keyboardHidden = false;
        }
        // Leaves the dock alone until the state and the current tab's stack exist.
        if (getSavedState() == null || getSavedState().stacksByTab == null || getSavedState().stacksByTab
                .get(getSavedState().currentTab) == null)
            return;
        // The swipe progress drives the navigation bar color only when there is a fragment to
        // swipe back to; otherwise it is treated as complete.
        updateNavTransparency(getSavedState().stacksByTab.get(getSavedState().currentTab).size() > 1 ? progress : 1);
        Stack<androidx.fragment.app.Fragment> stack = swipeBackLayout.getFragmentsStack();
        float realProgress;
        int translation;
        // With fewer than two fragments there is no swipe to blend. An empty stack, or a top
        // fragment for which shouldHideDock is true, pushes the dock fully out.
        if (stack.size() < 2) {
            boolean hideDock = !stack.isEmpty() && shouldHideDock(stack.peek());
            realProgress = stack.isEmpty() || hideDock ? 1 : 0;
            playerLayout.setDockHideAllowed(!hideDock);
        } else {
            // The dock position blends between the top two fragments. Neither hides the dock: 0.
            // Both hide it: 1. Only the lower one hides it: 1 minus progress. Only the top one
            // hides it: progress itself.
            androidx.fragment.app.Fragment lastFragment = stack.peek();
            androidx.fragment.app.Fragment prevFragment = stack.get(stack.size() - 2);

            boolean newHideDock = shouldHideDock(lastFragment);
            boolean oldHideDock = shouldHideDock(prevFragment);

            // The panel may auto-hide the dock only when neither of the two fragments hides it.
            playerLayout.setDockHideAllowed(!newHideDock && !oldHideDock);

            if (!(oldHideDock || newHideDock)) {
                realProgress = 0f;
            } else if (oldHideDock && newHideDock) {
                realProgress = 1f;
            } else if (oldHideDock) {
                realProgress = 1f - progress;
            } else {
                realProgress = progress;
            }
        }
        // The dock moves down by its own height plus the mini player height plus 0.2 dp, times
        // realProgress; at 0.5 it sits halfway out.
        translation = (int) ((getResources().getDimensionPixelSize(R.dimen.dock_height) + playerLayout.getMiniPlayerHeight() + SVApp.dpToPx(0.2f)) * realProgress);

        if (bottomNavigation != null) {
            bottomNavigation.setTranslationY(translation);
            // Any displacement at all counts as hidden for the mini player.
            miniPlayerHidden = realProgress > 0;
            // During a tab switch only the dock moves; onTabSelected calls this again with 1 after
            // clearing the flag.
            if (tabSwitching) {
                return;
            }
            // The player layout is hidden when the player is idle or the dock has moved, and
            // setHidden is called only on a change.
            boolean targetHidden = playerIdle || miniPlayerHidden;
            if (targetHidden != playerLayout.isHidden()) {
                playerLayout.setHidden(targetHidden);
            }
        }
    }

    /**
     * Moves the cover from the mini player to the expanded layout as progress goes from 0
     * (collapsed) to 1 (expanded), and does nothing before the pager is bound. The target width is
     * the panel width minus two cover widths.
     */
    @Override
    public void onSlide(SwipePlayerLayout playerLayout, float progress) {
        if (pager == null) {
            return;
        }
        int targetWidth = playerLayout.getWidth() - this.coverWidth * 2;
        this.coverCard.setTranslationX(this.contentMarginX + this.coverOffsetX * progress);
        this.coverCard.setTranslationY(this.miniPlayerOffsetY + this.coverTravelY * progress);
        // The scale grows linearly from 1 to targetWidth over the base width. With a 144 px base
        // and a 936 px target, progress 0.5 gives (144 + 396) / 144 = 3.75.
        float scale = ((float) this.coverBaseWidth + ((float) (targetWidth - this.coverBaseWidth) * progress)) / (float) this.coverBaseWidth;
        coverCard.setScaleX(scale);
        coverCard.setScaleY(scale);
        coverCard.setCardElevation(coverBaseElevation + elevationRange * progress);
        // Near the collapsed end the pager returns to the player page, so the mini player never
        // opens on the queue.
        if (progress <= 0.1) {
            pager.setCurrentItem(0);
        }
        // The collapsed-player strip fades out and stops taking taps from 0.9 on, so taps on an
        // almost open panel do not expand it again.
        collapseArea.setAlpha(1 - progress);
        if (progress >= 0.9) {
            collapseArea.setClickable(false);
        } else {
            collapseArea.setClickable(true);
        }
        // Posted, so the status bar is re-checked against the swipe-offset rule after this
        // callback returns.
        UiHelper.mainHandler.post(this::updateSystemUi);
    }

    @Override
    public void onSwipeStarted(SwipePlayerLayout playerLayout) {
        if (swipeArrow != null)
            swipeArrow.setTouchingNow(true);
    }

    @Override
    public void onSwipeFinished(SwipePlayerLayout playerLayout) {
        if (swipeArrow != null)
            swipeArrow.setTouchingNow(false);
    }

    /**
     * Once the panel is hidden, the top fragment's insets are recomputed, because they include the
     * mini player height.
     */
    @Override
    public void onHidden(SwipePlayerLayout playerLayout) {
        if (swipeBackLayout != null && !swipeBackLayout.getFragmentsStack().isEmpty()) {
            applyFragmentInsets(swipeBackLayout.getFragmentsStack().peek());
        }
    }

    /**
     * Turns the bar position into a tab id: the ordinal of the visible tab, or the raw position
     * when the drawer is on. Selecting the current tab again lets a BackPressHandler top fragment
     * handle it; another tab starts a switch.
     */
    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        int tabId;

        if (!AppSettings.isDrawerEnabled()) {
            tabId = BottomNavTab.visibleTabs.get(position).ordinal();
        } else {
            tabId = position;
        }

        if (tabId == getSavedState().currentTab) {
            ensureStackExists(tabId);
            Stack<androidx.fragment.app.Fragment> stack = getSavedState().stacksByTab.get(tabId);
            if (!stack.isEmpty()) {
                androidx.fragment.app.Fragment fragment = stack.peek();
                if (fragment instanceof BackPressHandler)
                    ((BackPressHandler) fragment).handleBackPress();
            }
        } else {
            tabSwitching = true;
            // Slides right-to-left when moving to a higher tab id; with the dock animation setting
            // off, a fade is used instead.
            boolean forward = getSavedState().previousTab < tabId;
            getSavedState().previousTab = position;
            getSavedState().currentTab = tabId;
            if (AppSettings.isDockAnimated()) {
                viewSwitcher.setInAnimation(this, forward ? R.anim.slide_in_right : R.anim.slide_in_left);
                viewSwitcher.setOutAnimation(this, forward ? R.anim.slide_out_left : R.anim.slide_out_right);
            } else {
                viewSwitcher.setInAnimation(this, R.anim.fade_in);
                viewSwitcher.setOutAnimation(this, R.anim.fade_in);
            }
            // The switcher's hidden layout is bound to the new tab's stack while the old one stays
            // on screen, and the two swap only at showNext.
            swipeBackLayout = (SwipeBackLayout) viewSwitcher.getNextView();
            attachPageStack(swipeBackLayout, tabId);
            // Makes sure the tab has a fragment before its top is peeked for insets.
            ensureTabFragment(tabId);
            applyFragmentInsets(getSavedState().stacksByTab.get(tabId).peek());
            onTabsChanged();
            viewSwitcher.showNext();
            tabSwitching = false;
            // Re-positions the dock for the new tab once tabSwitching is cleared, so the player's
            // hidden state is updated as well.
            onSwipeProgress(1);
        }
        // Returning true accepts the selection in the bottom bar.
        return true;
    }

    /**
     * Calls from other threads are posted to the main handler. The first call builds an alert that
     * never hides by itself and shows progress; later calls reuse it, re-attaching it if it was
     * detached and showing it if it is not visible.
     */
    public void showStatusAlert(final int resId) {
        if (!isMainThread()) {
            UiHelper.mainHandler.post(() -> showStatusAlertOnUi(resId));
            return;
        }
        if (statusBarAlert == null) {
            statusBarAlert = new StatusBarAlert.Builder(this)
                    .setDuration(Integer.MAX_VALUE)
                    .setAutoHide(false)
                    .setShowProgress(true)
                    .setText(resId)
                    .show();
        } else {
            statusBarAlert.setText(resId);
            statusBarAlert.showProgress();
            if (statusBarAlert.detached) {
                statusBarAlert.attachTo(this);
            }
            if (statusBarAlert.getVisibility() != View.VISIBLE) {
                statusBarAlert.show(this);
            }
        }
    }

    private void showStatusAlertOnUi(int resId) {
        showStatusAlert(resId);
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Also hops to the main thread. The final text is set and the progress indicator removed
     * before the alert is hidden; nothing happens if no alert was ever shown.
     */
    public void hideStatusAlert(final int resId) {
        if (!isMainThread()) {
            UiHelper.mainHandler.post(() -> hideStatusAlertOnUi(resId));
            return;
        }
        if (statusBarAlert != null) {
            statusBarAlert.setText(resId);
            statusBarAlert.hideProgress();
            StatusBarAlert.hide(this, null);
        }
    }

    private void hideStatusAlertOnUi(int resId) {
        hideStatusAlert(resId);
    }

    /**
     * Starts long polling only while resumed, when polling has not started or the last event is at
     * least 5 minutes (300000 ms) old, no poll is running or being requested, the network is up
     * and the message cache is loaded. Example: an event 6 minutes ago gives 360000 ms, enough to
     * go ahead.
     */
    private void maybeSyncDialogs() {
        if (resumed && (!LongPollManager.hasPollStarted() ||
                System.currentTimeMillis() - AppSettings.getLastLongpollEvent() >= 1000 * 60 * 5) &&
                !LongPollManager.isRunning() && !LongPollManager.isRequesting() && LongPollManager.isNetworkAvailable()) {
            if (!ImCache.loaded)
                return;
            int lastMsgId = ImCache.getLastMessageId();
            Runnable startLongPollRunnable = LongPollManager::startLongPoll;
            // With a known last message id and dbSuffix 0, updates since that id are fetched first
            // and polling starts afterwards; otherwise polling starts directly.
            if (lastMsgId != 0 && ImCache.dbSuffix == 0)
                LongPollManager.fetchUpdates(lastMsgId, startLongPollRunnable);
            else
                startLongPollRunnable.run();
        }
    }

    /**
     * The base class always allows the mini player, so shouldHideDock depends only on the fragment
     * here.
     */
    protected boolean isMiniPlayerAllowed() {
        return true;
    }

    /**
     * An empty hook, called at the end of setupBottomNav and on each tab switch, for subclasses.
     */
    public void onTabsChanged() {
    }

    /**
     * Added with addResultListener; each listener gets every activity result after the current
     * tab's top fragment.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
