/*
 * Hosts the app's main screen, where each navigation slot owns its own stack of fragments stored
 * in a DataContainer, and a SwipebackLayout shows the stack of the slot that is open. Selecting a
 * tab rebinds the SwipebackLayout to that slot's stack and creates the slot's root fragment the
 * first time it is needed. Window insets are saved in the container and pushed to fragments as
 * paddings, and swipe progress moves the bottom bar in and out. The activity also drives a sliding
 * music player from PlayerController callbacks, and shows a "connecting" status-bar alert while
 * long polling is not running. check() must run before a slot's stack is read, because it creates
 * both the container and that stack.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.audio.PlayerController;
import ru.quavorio.sovalite.audio.RepeatMode;
import ru.quavorio.sovalite.audio.api.objects.MusicTrack;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.fragments.audio.CurrentPlaylistFragment;
import ru.quavorio.sovalite.fragments.audio.MusicFragment;
import ru.quavorio.sovalite.fragments.audio.MusicPlayerControlsFragment;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.OverrideStatusbarFragment;
import ru.quavorio.sovalite.fragments.base.SLFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.faves.FavesFragment;
import ru.quavorio.sovalite.fragments.friends.FriendsTabsFragment;
import ru.quavorio.sovalite.fragments.general.GroupsTabsFragment;
import ru.quavorio.sovalite.fragments.general.MenuFragment;
import ru.quavorio.sovalite.fragments.general.NotificationTabFragment;
import ru.quavorio.sovalite.fragments.general.NotificationsFragment;
import ru.quavorio.sovalite.fragments.general.PhotosFragment;
import ru.quavorio.sovalite.fragments.general.VideosFragment;
import ru.quavorio.sovalite.fragments.likes.FeedLikesFragment;
import ru.quavorio.sovalite.fragments.messages.DialogsFragment;
import ru.quavorio.sovalite.fragments.news.DiscoverFragment;
import ru.quavorio.sovalite.fragments.news.NewsTabsFragment;
import ru.quavorio.sovalite.fragments.settings.SettingsFragment;
import ru.quavorio.sovalite.fragments.vkweb.VkAppsFragment;
import ru.quavorio.sovalite.im.LongPoll;
import ru.quavorio.sovalite.states.StateFragmentActivity;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.themes.ThemedLayoutInflater;
import ru.quavorio.sovalite.themes.ThemedResources;
import ru.quavorio.sovalite.utils.debugging.Logger;
import ru.quavorio.sovalite.utils.general.ReflectionUtil;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.generic.BottomNavigationUtils;
import ru.quavorio.sovalite.view.SwipePlayerLayout;
import ru.quavorio.sovalite.view.SwipebackLayout;
import ru.quavorio.sovalite.view.statusbaralert.StatusBarAlert;
import ru.quavorio.sovalite.view.statusbaralert.StatusBarAlertView;

/**
 * Screen state is read and written through hasData, getData and setData from
 * StateFragmentActivity, and this class registers itself as the listener for swipes, player
 * events, long poll counters and tab selection.
 */
@SuppressLint("Registered")
public class ContainerActivity extends StateFragmentActivity<ContainerActivity.DataContainer> implements ColorPickerDialogListener, SwipebackLayout.SwipebackListener, PlayerController.PlayerListener, SwipePlayerLayout.SlidingListener, LongPoll.LongPollListener, AHBottomNavigation.OnTabSelectedListener
{
    private ThemedLayoutInflater themedInflater;
    /**
     * Static, so every instance shares it; each onCreate replaces it, and getResources returns it
     * whenever it is non-null.
     */
    public static ThemedResources mRes;
    public RecyclableAttachmentViewsPool recyclableAttachmentViewsPool = new RecyclableAttachmentViewsPool();
    /**
     * Time of the last back press that showed the "double tap to close" toast; a second press must
     * follow it within 1000 ms.
     */
    private long lastBackMs;
    private StatusBarAlertView statusBarAlert;
    /**
     * True between onResume and onPause.
     */
    private boolean mRunning;
    /**
     * Bottom-bar slot index to root fragment class, keys 0 to 4; createPendingFragment uses it
     * when the drawer preference is off.
     */
    public static final SparseArray<Class<? extends Fragment>> slotToFragment = new SparseArray<>();
    /**
     * Used instead of slotToFragment when Prefs.isDrawerEnabled() is true, with keys 0 to 12, so
     * the same slot number can open a different root (slot 1 is DiscoverFragment in one map and
     * NotificationsFragment in this one).
     */
    public static final SparseArray<Class<? extends SLRootFragment>> drawerSlotToFragment = new SparseArray<>();

    static
    {
        slotToFragment.put(0, NewsTabsFragment.class);
        slotToFragment.put(1, DiscoverFragment.class);
        slotToFragment.put(2, DialogsFragment.class);
        slotToFragment.put(3, NotificationTabFragment.class);
        slotToFragment.put(4, MenuFragment.class);

        drawerSlotToFragment.put(0, NewsTabsFragment.class);
        drawerSlotToFragment.put(1, NotificationsFragment.class);
        drawerSlotToFragment.put(2, DialogsFragment.class);
        drawerSlotToFragment.put(3, DiscoverFragment.class);
        drawerSlotToFragment.put(4, FriendsTabsFragment.class);
        drawerSlotToFragment.put(5, GroupsTabsFragment.class);
        drawerSlotToFragment.put(6, PhotosFragment.class);
        drawerSlotToFragment.put(7, MusicFragment.class);
        drawerSlotToFragment.put(8, VideosFragment.class);
        drawerSlotToFragment.put(9, FeedLikesFragment.class);
        drawerSlotToFragment.put(10, FavesFragment.class);
        drawerSlotToFragment.put(11, VkAppsFragment.class);
        drawerSlotToFragment.put(12, SettingsFragment.class);
    }

    /**
     * Creates the container if there is none, then makes sure the open slot has a stack; many
     * methods call this before reading openedFragments.get(openedSlot).
     */
    private void check()
    {
        if (!hasData())
            setData(new DataContainer());
        check(getData().openedSlot);
    }

    /**
     * Only creates an empty stack for slot i; the root fragment is added later by
     * createPendingFragment.
     */
    private void check(int i)
    {
        if (!hasData())
            setData(new DataContainer());
        if (getData().openedFragments.get(i) == null)
            getData().openedFragments.put(i, new Stack<>());
    }

    /**
     * Passes f to the SwipebackLayout so it takes the place of the current top fragment of the
     * open slot.
     */
    public void navigateAndDestroy(Fragment f)
    {
        check();
        swipeBack.appendAndDestroyCurrent(f);
    }

    /**
     * Pushes f on top of the open slot through the SwipebackLayout; check() makes sure that slot
     * has a stack first.
     */
    public void navigate(Fragment f)
    {
        check();
        swipeBack.appendFragment(f);
    }

    private InputMethodManager imm;
    /**
     * Registered in onCreate for both LONGPOLL_STARTED and LONGPOLL_STOPPED, but only STOPPED does
     * anything, and the alert is shown on the UI handler so views are touched from the main
     * thread.
     */
    private BroadcastReceiver lpReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            ViewUtils.uiHandler.post(() -> {
                if (action.equals("ru.quavorio.sovalite.action.LONGPOLL_STOPPED"))
                    showAlert(R.string.connecting);
            });
        }
    };

    /**
     * Does nothing when navigation is disabled; onSwipe decides the final offset from the stack,
     * so the 0 passed here stays 0 only when one or no fragments are involved and neither hides
     * the bar, or when only the top one hides it.
     */
    public void showNavigation()
    {
        if (!isNavigationEnabled()) return;
        onSwipe(0);
    }

    /**
     * The negative translation set first is replaced at once, because onSwipe(1f) recomputes the
     * bar's translation from the open stack and applies that value.
     */
    public void hideNavigation()
    {
        if (bottomNav == null) return;
        int translation = ((int) (getResources().getDimensionPixelSize(R.dimen.navigation_height) + getResources().getDimensionPixelSize(R.dimen.shadow_height_bottom) + swipePlayerLayout.getMiniPlayerHeight()));
        bottomNav.setTranslationY(-translation);
        onSwipe(1f);
    }

    /**
     * True when the fragment asks to hide the bar or when navigation is disabled; a null fragment
     * hides it only in the second case.
     */
    protected boolean checkNavigation(Fragment now)
    {
        boolean hide = now instanceof HideableNavigationFragment && (((HideableNavigationFragment) now).shouldHideNavigation());
        if (!isNavigationEnabled()) hide = true;
        return hide;
    }

    /**
     * Makes sure the keyboard is hidden once per swipe gesture; onSwipe resets it when the
     * progress reaches 0 or 1.
     */
    private boolean isKeyboardHidden = false;

    /**
     * destroyCurrent goes through swipeBack.onBack, while forceDestroyCurrent below uses
     * swipeBack.forceBack; both call check() first so the open slot has a stack.
     */
    public void destroyCurrent()
    {
        check();
        swipeBack.onBack();
    }

    public void forceDestroyCurrent()
    {
        check();
        swipeBack.forceBack();
    }

    /**
     * Screen state: the fragment stack of each slot, the open slot (read from
     * Prefs.getOpeningFragment when the container is built), and the last status-bar and nav-bar
     * inset heights.
     */
    public static class DataContainer
    {
        public SparseArray<Stack<Fragment>> openedFragments = new SparseArray<>();
        public int openedSlot = Prefs.getOpeningFragment();
        public int statusBarHeight;
        public int navbarHeight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the result to the top fragment of the open slot; check() makes sure the stack exists,
     * and an empty stack means nothing is sent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        check();
        Stack<Fragment> stack = getData().openedFragments.get(getData().openedSlot);
        if (!stack.isEmpty())
            stack.peek().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The top fragment of the open slot receives the result first, then each registered listener
     * in the order it was added; this expects the open slot to have a stack with a fragment on
     * top.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        getData().openedFragments.get(getData().openedSlot, null).peek().onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : activityResultListeners)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes each registration made in onCreate (active activities, swipeback listener, attachment
     * pool receiver, player listener, long poll listener, broadcast receiver), and resets
     * prevTrack and playerInit so the next bind and visibility call start fresh.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SVApp.activeActivities.remove(this);
        swipeBack.removeListener(this);
        themedInflater = null;
        recyclableAttachmentViewsPool.detachReceiver(this);
        PlayerController.unregisterListener(this);
        prevTrack = null;
        playerInit = false;
        SVApp.queueLongPollListenerRemove(this);
        themedInflater = null;
        unregisterReceiver(lpReceiver);
    }

    /**
     * Counters for any group other than ImCache.groupId are ignored; the badge is cleared with
     * null when counters are turned off or the count is 0, and otherwise shows
     * TextUtils.truncateNumber(count).
     */
    @Override
    public void onDialogsCounterChanged(final int count, int groupId)
    {
        if (groupId != ImCache.groupId) return;
        ViewUtils.uiHandler.post(() -> {
            if ((!Prefs.isBottomCountersEnabled() || count == 0))
                bottomNav.setNotification((String) null, BottomNavigationUtils.dialogsIndex);
            else
                bottomNav.setNotification(TextUtils.truncateNumber(count), BottomNavigationUtils.dialogsIndex);
        });
    }

    /**
     * Returns the themed wrapper once onCreate has built it; calls made before that point fall
     * back to the platform resources.
     */
    @Override
    public Resources getResources()
    {
        if (ContainerActivity.mRes != null)
            return ContainerActivity.mRes;
        else
            return super.getResources();
    }

    /**
     * The list holds each listener until removeActivityResultListener is called for it; listeners
     * are called after the top fragment in onActivityResult.
     */
    private List<ActivityResultListener> activityResultListeners = new ArrayList<>();

    public void addActivityResultListener(ActivityResultListener l)
    {
        activityResultListeners.add(l);
    }

    public void removeActivityResultListener(ActivityResultListener l)
    {
        activityResultListeners.remove(l);
    }

    public interface ActivityResultListener
    {
        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    /**
     * LAYOUT_FULLSCREEN and LAYOUT_STABLE are always set so content draws under the status bar,
     * and the insets listener adds the padding back. Light status-bar icons are requested only on
     * API 23+ with a light theme. The light nav-bar flag is ORed onto the flags already set so it
     * does not clear them. A fragment that overrides the status bar is applied last, so its choice
     * wins.
     */
    private void tryBindLightStatusbar()
    {
        Fragment currentFragment = getCurrentFragment();
        if (Build.VERSION.SDK_INT >= 23 && ThemeEngine.getCurrentTheme().lightStatusBar)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        if (ThemeEngine.lightNavBar && Build.VERSION.SDK_INT >= 26)
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        if (currentFragment instanceof OverrideStatusbarFragment)
            ((OverrideStatusbarFragment) currentFragment).bindStatusbar();
    }

    /**
     * Skips the work until the open slot has a stack. Otherwise it stores the top and bottom
     * insets and re-applies paddings to every fragment in the open stack. It returns the insets
     * with only the bottom value kept and stable insets consumed, so a top of 24 and a bottom of
     * 48 are passed on as (0, 0, 0, 48) and child views do not pad for the status bar again.
     */
    protected View.OnApplyWindowInsetsListener createWindowInsetsListener()
    {
        return (v, insets) -> {
            if (getData().openedFragments.indexOfKey(getData().openedSlot) == -1)
                return insets;
            getData().statusBarHeight = insets.getSystemWindowInsetTop();
            getData().navbarHeight = insets.getSystemWindowInsetBottom();

            Logger.d("sova", "Changing statusbar's height to " + getData().statusBarHeight + " and navbar's to " + getData().navbarHeight);

            for (Fragment fragment : getData().openedFragments.get(getData().openedSlot))
                consumePaddings(fragment);

            return insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()).consumeStableInsets();
        };
    }

    /**
     * When the recorded nav-bar inset is 0 or less, the bottom bar's height and the mini-player
     * height are added, but only if the bar is visible, the fragment does not hide it and this is
     * not a FragmentWrapperActivity. For example, an inset of 0 with a 56 px bar and a 48 px mini
     * player gives 104. A positive inset is passed on unchanged.
     */
    private void consumePaddings(Fragment fragment)
    {
        int navbar = getData().navbarHeight;
        if (navbar <= 0)
        {
            navbar = getData().navbarHeight;
            if (isNavigationEnabled() && bottomNav.getVisibility() == View.VISIBLE && (!(fragment instanceof HideableNavigationFragment) || !((HideableNavigationFragment) fragment).shouldHideNavigation()) && !(this instanceof FragmentWrapperActivity))
                navbar += getResources().getDimensionPixelSize(R.dimen.navigation_height) + swipePlayerLayout.getMiniPlayerHeight();
        }

        // Only SLFragment instances receive paddings and blur setup; the player's status-bar
        // spacer below is updated for every fragment.
        if (fragment instanceof SLFragment)
        {
            SLFragment slFragment = (SLFragment) fragment;
            slFragment.consumeStatusBar(getData().statusBarHeight);
            slFragment.consumeNavigationBar(navbar);
            slFragment.setupBlur();
        }

        consumeStatusbar(getData().statusBarHeight);
    }

    /**
     * playerStatusbar stays null until setupPlayer(View) has found it, so calls made before that
     * change nothing.
     */
    protected void consumeStatusbar(int h)
    {
        if (playerStatusbar != null)
            playerStatusbar.setMinimumHeight(h);
    }

    /**
     * Shows the stack of the open slot; it is created in onCreate and rebound to another stack
     * whenever the slot changes.
     */
    protected SwipebackLayout swipeBack;
    private SwipePlayerLayout swipePlayerLayout;
    private ViewPager playerPager;
    private Space playerStatusbar;
    private TextView minPlayerTitle;
    private ImageView minPlayerPlay;
    private MusicTrack prevTrack;
    private View musicPlayerShadow;
    /**
     * playerVisible is the last visibility applied; while playerInit is false, the next
     * setPlayerVisible call animates even if the value did not change.
     */
    private boolean playerVisible;
    private boolean playerInit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Clears the Theme cached in ContextThemeWrapper, so the next getTheme() builds a new one
        // from getResources(), which from the next line on returns the themed resources.
        ReflectionUtil.setObject(this, ContextThemeWrapper.class, "mTheme", null);
        ContainerActivity.mRes = new ThemedResources(super.getResources());
        // The order matters: mRes is set before the theme is set up and before setContentView, so
        // the inflated layout resolves against the themed resources.
        ThemeEngine.initTheme(this);
        SVApp.activeActivities.add(this);
        check();
        ThemeEngine.applyNavigation(this);
        // Inflation goes through getSystemService below, so this layout is built by the
        // ThemedLayoutInflater.
        setContentView(R.layout.container_root_layout);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        tryBindLightStatusbar();
        // Fully transparent on API 23+, a translucent black on older versions.
        getWindow().setStatusBarColor(Build.VERSION.SDK_INT >= 23 ? Color.TRANSPARENT : 0x44000000);
        findViewById(R.id.container_root).setOnApplyWindowInsetsListener(createWindowInsetsListener());
        swipePlayerLayout = findViewById(R.id.spl);
        swipePlayerLayout.setSlidingListener(this);
        swipeBack = new SwipebackLayout(this);
        swipeBack.setId(R.id.swipeback);
        swipeBack.addListener(this);
        // Binds the SwipebackLayout to the stack of the restored or default open slot before it is
        // added to the player's background view.
        setupSwipeback(swipeBack, getData().openedSlot);
        RelativeLayout player = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.music_player, swipePlayerLayout, false);
        swipePlayerLayout.getFrontView().addView(player);
        swipePlayerLayout.getBackgroundView().addView(swipeBack);
        swipePlayerLayout.setShadow(findViewById(R.id.bottom_shadow));
        setupTabs();
        bottomNav.setCurrentItem(getData().openedSlot);
        // Re-applies paddings to the fragments of every slot, not only the open one, using the
        // inset heights stored in the container.
        for (int i = 0; i < getData().openedFragments.size(); i++)
        {
            int key = getData().openedFragments.keyAt(i);
            Stack<Fragment> stack = getData().openedFragments.get(key);
            if (stack != null)
                for (Fragment f : stack)
                    consumePaddings(f);
        }
        swipePlayerLayout.setDockView(bottomNav, getResources().getDimensionPixelSize(R.dimen.navigation_height));
        recyclableAttachmentViewsPool.attachReceiver(this);
        setupPlayer(savedInstanceState);
        PlayerController.registerListener(this);
        SVApp.queueLongPollListenerAdd(this);
        // This stack exists because check() ran above; if its top fragment asks to hide the bar,
        // the bar starts hidden.
        Stack<Fragment> stack = getData().openedFragments.get(getData().openedSlot);
        if (!stack.isEmpty() && checkNavigation(stack.peek()))
            hideNavigation();
        IntentFilter filter = new IntentFilter("ru.quavorio.sovalite.action.LONGPOLL_STARTED");
        filter.addAction("ru.quavorio.sovalite.action.LONGPOLL_STOPPED");
        registerReceiver(lpReceiver, filter);
        // Adds a full-width FrameLayout with wrap-content height as a sibling of container_root.
        ViewGroup parent = (ViewGroup) findViewById(R.id.container_root).getParent();
        FrameLayout overlay = new FrameLayout(this);
        overlay.setId(R.id.sboverlay_frame);
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The "connecting" alert is shown at start only when an account is signed in and long
        // polling is not yet running.
        if (!LongPoll.isRunning() && AccountsManager.getCurrent() != null)
            showAlert(R.string.connecting);
    }

    /**
     * Setting playerInit to false makes setPlayerVisible(false) run animateHide even though
     * playerVisible is already false; later, onStateChanged drives visibility.
     */
    private void setupPlayer(Bundle savedInstanceState)
    {
        RelativeLayout player = findViewById(R.id.music_player_root);
        if (savedInstanceState != null) //activity reloaded
            playerInit = false;
        setPlayerVisible(false);
        setupPlayer(player);
    }

    public void openPlayer()
    {
        swipePlayerLayout.animateOpen();
    }

    /**
     * Does nothing while the player is hidden.
     */
    public void closePlayer()
    {
        if (playerVisible)
            swipePlayerLayout.animateClose();
    }

    /**
     * Skips the call only when the value is unchanged and an earlier call already ran, so the
     * first call always animates.
     */
    public void setPlayerVisible(boolean visible)
    {
        if (playerVisible == visible && playerInit)
            return;
        playerInit = true;
        playerVisible = visible;

        if (visible) swipePlayerLayout.animateShow();
        else swipePlayerLayout.animateHide();

        Logger.d("sova-player", "Setting player visibility to " + visible);
    }

    /**
     * dot1 is null until setupPlayer(View) has run; dot1 is tinted along with the others even
     * though it is hidden.
     */
    public void onThemeChanged()
    {
        if (dot1 != null)
        {
            ColorStateList color = ColorStateList.valueOf(SVApp.getThemeColor(R.attr.mainTextColor));
            dot1.setBackgroundTintList(color);
            dot2.setBackgroundTintList(color);
            dot3.setBackgroundTintList(color);
        }
    }

    private View dot1;
    private View dot2;
    private View dot3;

    /**
     * A null root returns early and leaves every player view field null. The play/pause button
     * sends PAUSED when the player is PLAYING and PLAYING in any other state.
     */
    private void setupPlayer(View p)
    {
        if (p == null) return;
        minPlayerTitle = p.findViewById(R.id.min_track_name);
        minPlayerPlay = p.findViewById(R.id.iv_player_playpause);
        playerStatusbar = p.findViewById(R.id.player_statusbar);
        musicPlayerShadow = p.findViewById(R.id.player_shadow);

        View.OnClickListener listener = b -> PlayerController.setCurrentState(PlayerController.getCurrentState().equals(PlayerController.PlayerState.PLAYING) ? PlayerController.PlayerState.PAUSED : PlayerController.PlayerState.PLAYING);
        minPlayerPlay.setOnClickListener(listener);
        p.findViewById(R.id.music_player_close).setOnClickListener(b -> swipePlayerLayout.animateClose());

        ImageView repeatBtn = p.findViewById(R.id.iv_player_repeat);
        ImageView shuffleBtn = p.findViewById(R.id.iv_player_shuffle);
        // Moves to the next repeat mode, shows the repeat-one icon only for ONCE, and marks the
        // button selected with the contrast tint for any mode other than DISABLED; the button's
        // look is set only by this click.
        repeatBtn.setOnClickListener(b -> {
            PlayerController.setRepeatMode(PlayerController.getRepeatMode().getNext());
            int resId;
            switch (PlayerController.getRepeatMode())
            {
                case ONCE:
                    resId = R.drawable.ic_repeat_one_24;
                    break;
                default:
                    resId = R.drawable.ic_repeat_24;
                    break;
            }
            repeatBtn.setImageResource(resId);
            repeatBtn.setSelected(PlayerController.getRepeatMode() != RepeatMode.DISABLED);
            repeatBtn.setImageTintList(ColorStateList.valueOf(SVApp.getThemeColor(repeatBtn.isSelected() ? R.attr.contrastColor : R.attr.playerUnselected)));
        });
        // Flips shuffle in PlayerController and uses the button's selected state and tint to show
        // the new value.
        shuffleBtn.setOnClickListener(b -> {
            boolean enable = !PlayerController.isShuffleEnabled();
            PlayerController.setShuffleEnabled(enable);
            shuffleBtn.setSelected(enable);
            shuffleBtn.setImageTintList(ColorStateList.valueOf(SVApp.getThemeColor(enable ? R.attr.contrastColor : R.attr.playerUnselected)));
        });

        playerPager = p.findViewById(R.id.player_pager);
        // Two fixed pages, controls and then the current playlist, served from musicFragments
        // through the activity's support FragmentManager.
        playerPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @NonNull
            @Override
            public Fragment getItem(int position)
            {
                return musicFragments[position];
            }

            @Override
            public int getCount()
            {
                return musicFragments.length;
            }
        });

        // dot1 is hidden, so only dot2 and dot3 track the two pages.
        dot1 = p.findViewById(R.id.dot1);
        dot1.setVisibility(View.GONE);
        dot2 = p.findViewById(R.id.dot2);
        dot3 = p.findViewById(R.id.dot3);

        // Index matches the page: page 0 is dot2 and page 1 is dot3.
        final View[] dots = new View[]{dot2, dot3};
        playerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            private final float UNCHECKED_ALPHA = 0.25f;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // The shadow fades in while leaving page 0 and stays fully opaque on later pages.
                musicPlayerShadow.setAlpha(position == 0 ? positionOffset : 1.0f); // we don't need a shadow on the first page
                final View dot = dots[position];
                final View nextDot = position + 1 < dots.length ? dots[position + 1] : null;
                // The current dot fades from 1 to 0.25 while the next one rises. At position 0
                // with an offset of 0.4, dot2 gets 0.25 + 0.6 × 0.75 = 0.7 and dot3 gets 0.25 +
                // 0.4 × 0.75 = 0.55.
                dot.setAlpha(UNCHECKED_ALPHA + (1f - positionOffset) * (1.0f - UNCHECKED_ALPHA));
                if (nextDot != null)
                    nextDot.setAlpha(UNCHECKED_ALPHA + positionOffset * (1.0f - UNCHECKED_ALPHA));
                // Any dot that is neither the current one nor the next is reset to the unchecked
                // alpha; at position 1 this dims dot2 to 0.25.
                for (int i = 0; i < dots.length; i++)
                {
                    if (i == position || i == position + 1)
                        continue;
                    dots[i].setAlpha(UNCHECKED_ALPHA);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // Locks the player layout's swipe on any page but the first.
                swipePlayerLayout.setSwipeLock(position != 0);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // When the pager comes to rest on page 0, the playlist page scrolls to the current
                // track; this cast expects the last fragment to be the CurrentPlaylistFragment.
                if (state == ViewPager.SCROLL_STATE_IDLE && playerPager.getCurrentItem() == 0)
                {
                    CurrentPlaylistFragment playlistFragment = (CurrentPlaylistFragment) musicFragments[musicFragments.length - 1];
                    playlistFragment.scrollToCurrent();
                }
            }
        });
    }

    private Fragment[] musicFragments = new Fragment[]{new MusicPlayerControlsFragment(), new CurrentPlaylistFragment()};

    /**
     * The button shows the play icon only when PAUSED and the pause icon otherwise. The title is
     * rewritten only for a non-null track that does not equal prevTrack, in the form "artist •
     * title".
     */
    @SuppressLint("SetTextI18n")
    public void bindPlayer(MusicTrack track, PlayerController.PlayerState state)
    {
        Logger.d("sova-player", "onBindPlayer");
        minPlayerPlay.setImageResource(state.equals(PlayerController.PlayerState.PAUSED) ? R.drawable.play : R.drawable.pause);
        if (track != null && (prevTrack == null || !prevTrack.equals(track)))
        {
            minPlayerTitle.setText(track.artist + " \u2022 " + track.title);
            prevTrack = track;
        }
    }

    /**
     * Asks PlayerController for a bind only when its current track differs from the last one
     * shown, then restarts long polling if it is needed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (PlayerController.getCurrentTrack() != null && !PlayerController.getCurrentTrack().equals(prevTrack))
            PlayerController.requestBind(this);
        checkLongPoll();
        mRunning = true;
    }

    @Override
    public void onTrackChanged(MusicTrack track)
    {
        bindPlayer(track, PlayerController.getCurrentState());
    }

    @Override
    public void onStateChanged(PlayerController.PlayerState state)
    {
        Logger.d("sova-player", "Changing player state to " + state.toString());
        // The player stays visible in every state except IDLE.
        setPlayerVisible(!state.equals(PlayerController.PlayerState.IDLE));
        bindPlayer(PlayerController.getCurrentTrack(), state);
    }

    public boolean isRunning()
    {
        return mRunning;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mRunning = false;
    }

    @Override
    public void onProgress(long position)
    {
    }

    @Override
    public void onTrackAdded()
    {
    }

    @Override
    public void onTrackListChanged(List<MusicTrack> tracks)
    {
    }

    public void updateViews()
    {
        swipeBack.updateFragments();
    }

    public void setupSwipeback()
    {
        setupSwipeback(swipeBack, getData().openedSlot);
    }

    /**
     * Paddings for all slots are re-applied and the theme is set up again after super has restored
     * the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        for (int i = 0; i < getData().openedFragments.size(); i++)
        {
            int key = getData().openedFragments.keyAt(i);
            Stack<Fragment> stack = getData().openedFragments.get(key);
            if (stack != null)
                for (Fragment f : stack)
                    consumePaddings(f);
        }
        ThemeEngine.initTheme(this);
    }

    protected AHBottomNavigation bottomNav;
    private View bottomStroke;

    public void bindShifting()
    {
        BottomNavigationUtils.bindShiftMode(bottomNav);
    }

    /**
     * Badges are filled from BottomNavigationUtils.counterMap so counts received before this
     * activity existed show at once; ImCache.groupId is passed so the group check in
     * onDialogsCounterChanged lets the count through.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs()
    {
        bottomNav = findViewById(R.id.nav_inner);
        bottomStroke = findViewById(R.id.bottom_shadow);
        bottomNav.setNotificationBackgroundColor(SVApp.getThemeColor(R.attr.notificationColor));
        int margin = SVApp.dp(12);
        bottomNav.setNotificationMarginLeft(margin, margin);
        BottomNavigationUtils.bindShiftMode(bottomNav);
        BottomNavigationUtils.inflateMenu(bottomNav, R.menu.bottom_menu);
        bottomNav.setOnTabSelectedListener(this);
        for (int i = 0; i < BottomNavigationUtils.counterMap.size(); i++)
        {
            if (BottomNavigationUtils.counterMap.keyAt(i) == BottomNavigationUtils.dialogsIndex)
                onDialogsCounterChanged(BottomNavigationUtils.counterMap.valueAt(i), ImCache.groupId);
            if (BottomNavigationUtils.counterMap.keyAt(i) == BottomNavigationUtils.notificationsIndex)
                onNotificationsCounterChanged(BottomNavigationUtils.counterMap.valueAt(i));
        }
        updateCurrentTab();
    }

    /**
     * Follows the same badge rules as dialogs, but without a group check.
     */
    @Override
    public void onNotificationsCounterChanged(final int count)
    {
        ViewUtils.uiHandler.post(() -> {
            if ((!Prefs.isBottomCountersEnabled() || count == 0))
                bottomNav.setNotification((String) null, BottomNavigationUtils.notificationsIndex);
            else
                bottomNav.setNotification(TextUtils.truncateNumber(count), BottomNavigationUtils.notificationsIndex);
        });
    }

    /**
     * Runs only when the slot's stack is empty. The map is chosen by the drawer preference and the
     * class is built through its no-argument constructor. A slot missing from the map gives a null
     * class, and that exception, like any other here, is printed and leaves the stack empty.
     */
    private void createPendingFragment(int slot)
    {
        if (getData().openedFragments.get(slot).isEmpty() && slot != -1)
            try
            {
                Class<? extends Fragment> clazz = Prefs.isDrawerEnabled() ? drawerSlotToFragment.get(slot) : slotToFragment.get(slot);
                Fragment f = clazz.newInstance();
                getData().openedFragments.get(slot).add(f);
                // The SwipebackLayout is refreshed after the fragment is added to the slot's
                // stack, and paddings are applied once it is in place.
                swipeBack.updateFragments();
                consumePaddings(f);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Order: the top fragment may consume the press; an open player is closed next; a slot other
     * than 0 with one fragment or fewer switches to slot 0; a deeper stack pops its top. This
     * casts the top fragment to SLFragment.
     */
    @Override
    public void onBackPressed()
    {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && ((SLFragment) fragment).onBackPressed())
            return;
        if (swipePlayerLayout.isVisible())
        {
            swipePlayerLayout.animateClose();
            return;
        }
        if (getData().openedFragments.get(getData().openedSlot).size() <= 1)
        {
            if (getData().openedSlot == 0)
            {
                // With confirmation on, a first press at 5000 ms shows the toast, a second at 5600
                // ms (600 < 1000) closes the activity, but one at 6200 ms shows the toast again;
                // with confirmation off, the first press closes it.
                if (Prefs.isCloseConfirmEnabled() && System.currentTimeMillis() - lastBackMs >= 1000)
                {
                    Toast.makeText(this, R.string.double_tap_to_close, Toast.LENGTH_SHORT).show();
                    lastBackMs = System.currentTimeMillis();
                } else super.onBackPressed();
            } else
            {
                onSwitchToFirst();
            }
        } else
        {
            destroyCurrent();
        }
    }

    protected void onSwitchToFirst()
    {
        bottomNav.setCurrentItem(0);
    }

    /**
     * The FragmentManager is set only on the first setup; check(slot) makes sure the slot has a
     * stack before it is handed to the SwipebackLayout.
     */
    private void setupSwipeback(SwipebackLayout swipeBack, int slot)
    {
        if (!swipeBack.isSetup())
            swipeBack.setFragmentManager(getSupportFragmentManager());
        check(slot);
        swipeBack.setFragmentsStack(getData().openedFragments.get(slot));
    }

    /**
     * Destroys all fragments in the SwipebackLayout, then clears the stored screen state at once,
     * then finishes.
     */
    public void safeFinish()
    {
        swipeBack.destroyAll();
        clearDataNow();
        finish();
    }

    /**
     * Color picker events go to the current fragment only if it implements the listener; otherwise
     * they are dropped.
     */
    @Override
    public void onColorSelected(int dialogId, int color)
    {
        Fragment f = getCurrentFragment();
        if (f instanceof ColorPickerDialogListener)
            ((ColorPickerDialogListener) f).onColorSelected(dialogId, color);
    }

    @Override
    public void onDialogDismissed(int dialogId)
    {
        Fragment f = getCurrentFragment();
        if (f instanceof ColorPickerDialogListener)
            ((ColorPickerDialogListener) f).onDialogDismissed(dialogId);
    }

    /**
     * Every LayoutInflater.from(this) call gets one lazily created ThemedLayoutInflater that wraps
     * the platform inflater; onDestroy drops it, so a later call builds a new one.
     */
    @Override
    public Object getSystemService(@NonNull String name)
    {
        if (name.equals(Context.LAYOUT_INFLATER_SERVICE))
        {
            if (themedInflater == null)
                themedInflater = new ThemedLayoutInflater((LayoutInflater) super.getSystemService(name), this);
            return themedInflater;
        } else return super.getSystemService(name);
    }

    /**
     * Returns null when the open slot's stack is empty.
     */
    protected Fragment getCurrentFragment()
    {
        check();
        Stack<Fragment> stack = getData().openedFragments.get(getData().openedSlot);
        return stack != null && !stack.isEmpty() ? stack.peek() : null;
    }

    @Override
    public void onClosed(Fragment newFragment, Fragment oldFragment)
    {
        // The dock may hide only if the fragment passed as oldFragment does not ask to hide the
        // bar.
        swipePlayerLayout.setDockHideAllowed(!checkNavigation(oldFragment));
    }

    @Override
    public void onOpened(Fragment closedFragment)
    {
        // Blur is turned back on here for the fragment passed in, and onOpenCreated turns it off
        // for a fragment that has just been created.
        if (closedFragment instanceof SLFragment)
            ((SLFragment) closedFragment).setBlurEnabled(true);
    }

    @Override
    public void onCreated(Fragment newFragment)
    {
        consumePaddings(newFragment);
    }

    @Override
    public void onOpenCreated(Fragment createdFragment)
    {
        if (createdFragment instanceof SLFragment)
            ((SLFragment) createdFragment).setBlurEnabled(false);
    }

    /**
     * percentage is how far the bar is moved down, with 0 fully shown and 1 fully moved down by
     * its own height. The keyboard is hidden once when a swipe first reports an in-between value.
     */
    @Override
    public void onSwipe(float percentage)
    {
        if (percentage != 1f && percentage != 0f)
        {
            if (!isKeyboardHidden)
            {
                imm.hideSoftInputFromWindow(swipeBack.getWindowToken(), 0);
                isKeyboardHidden = true;
            }
        } else
            isKeyboardHidden = false;

        Stack<Fragment> stack = swipeBack.getFragmentsStack();
        // With fewer than two fragments the swipe value is ignored: an empty stack moves the bar
        // fully down but still allows the dock to hide, and a single fragment gives 1 or 0
        // depending on whether it hides the bar.
        if (stack.size() < 2)
        {
            boolean shouldHide;
            if (stack.isEmpty())
            {
                shouldHide = false;
                percentage = 1f;
            } else
            {
                shouldHide = checkNavigation(stack.peek());
                percentage = shouldHide ? 1f : 0f;
            }
            swipePlayerLayout.setDockHideAllowed(!shouldHide);

        } else
        {
            Fragment currentFragment = stack.peek();
            Fragment previousFragment = stack.get(stack.size() - 2);
            boolean previousHide = checkNavigation(previousFragment);
            boolean currentHide = checkNavigation(currentFragment);
            swipePlayerLayout.setDockHideAllowed(!previousHide && !currentHide);

            // When both fragments hide the bar it stays down; when only the one underneath hides
            // it, the progress is inverted (a swipe at 0.3 gives 0.7); when only the top one hides
            // it, the raw progress is used; when neither does, the bar stays in place.
            if (previousHide || currentHide)
            {
                if (previousHide && currentHide)
                    percentage = 1f;
                else if (previousHide)
                    percentage = 1 - percentage;
            } else
                percentage = 0f;
        }
        int navHeight = getResources().getDimensionPixelSize(R.dimen.navigation_height);
        // Distance is the bar height plus the stroke, the mini-player height and 0.2 dp, scaled by
        // percentage; the bottom touch padding shrinks by the same fraction of the bar height.
        int realTranslation = ((int) ((navHeight + getResources().getDimensionPixelSize(R.dimen.stroke_height) + swipePlayerLayout.getMiniPlayerHeight() + SVApp.dp(0.2f)) * percentage));
        if (bottomNav != null)
        {
            bottomNav.setTranslationY(realTranslation);
            bottomStroke.setTranslationY(realTranslation);
        }
        if (swipePlayerLayout != null)
            swipePlayerLayout.setBottomTouchPadding(((int) (navHeight * (1f - percentage))));
    }

    @Override
    public void onSlide(float percentage)
    {
        // Once the player is slid down to 10% or less, it goes back to the controls page and its
        // swipe is unlocked.
        if (percentage <= 0.1)
        {
            playerPager.setCurrentItem(0);
            swipePlayerLayout.setSwipeLock(false);
        }
    }

    @Override
    public void onHideUpdate()
    {
        // Re-applies paddings to the top fragment of the shown stack.
        if (swipeBack != null && !swipeBack.getFragmentsStack().isEmpty())
            consumePaddings(swipeBack.getFragmentsStack().peek());
    }

    @Override
    public boolean onTabSelected(int i, boolean b)
    {
        // Selecting the slot that is already open scrolls its top fragment to the top when that
        // fragment is an SLRootFragment.
        if (i == getData().openedSlot)
        //if the tab is already opened, scroll to the top
        {
            check(i);
            Stack<Fragment> stack = getData().openedFragments.get(i);
            if (!stack.isEmpty())
            {
                Fragment currentFragment = stack.peek();
                if (currentFragment instanceof SLRootFragment)
                    ((SLRootFragment) currentFragment).scrollToTop();
            }
        } else
        {
            // Switching slots rebinds the SwipebackLayout, creates the root fragment if the stack
            // is empty, applies paddings to the new top and calls the updateCurrentTab hook; the
            // method returns true in both cases.
            getData().openedSlot = i;
            setupSwipeback(swipeBack, getData().openedSlot);
            createPendingFragment(getData().openedSlot);
            consumePaddings(getData().openedFragments.get(getData().openedSlot).peek());
            updateCurrentTab();
        }
        return true;
    }

    /**
     * Always true here; when it returns false, checkNavigation reports every fragment as hiding
     * the bar and showNavigation does nothing.
     */
    protected boolean isNavigationEnabled()
    {
        return true;
    }

    public void updateCurrentTab()
    {

    }

    /**
     * Calls made off the main thread are posted back to it. The first call builds an alert that
     * never hides by itself and shows progress; later calls change its text, restart the progress
     * and reuse it if it was recycled.
     */
    public void showAlert(int textId)
    {
        if (!checkMainThread())
        {
            ViewUtils.uiHandler.post(() -> showAlert(textId));
            return;
        }
        if (statusBarAlert == null)
        {
            statusBarAlert = new StatusBarAlert
                    .Builder(this)
                    .withDuration(Integer.MAX_VALUE)
                    .autoHide(false)
                    .showProgress(true)
                    .withText(textId)
                    .build();
        } else
        {
            statusBarAlert.updateText(textId);
            statusBarAlert.showIndeterminateProgress();
            if (statusBarAlert.recycled)
                statusBarAlert.reuse(this);
        }
    }

    private boolean checkMainThread()
    {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Does nothing when no alert is held. Otherwise it updates the text, stops the progress and
     * drops the reference, so the next showAlert builds a new alert.
     */
    public void hideAlert(int textId)
    {
        if (!checkMainThread())
        {
            ViewUtils.uiHandler.post(() -> hideAlert(textId));
            return;
        }
        if (statusBarAlert != null)
        {
            statusBarAlert.updateText(textId);
            statusBarAlert.hideIndeterminateProgress();
            statusBarAlert = null;
            StatusBarAlert.hide(this, null);
        }
    }

    private void checkLongPoll()
    {
        // Nothing starts while long polling is running, pending or updating, while offline, or
        // before the message cache is loaded.
        if (LongPoll.isRunning() || LongPoll.isStartPending() || LongPoll.isUpdatingNow() || !LongPoll.isOnline() || !ImCache.loadedCache)
            return;

        int lastMessageId = ImCache.getMaxMessageId();

        Runnable runnable = LongPoll::start;

        // If there is a stored max message id and groupId is 0, the start is handed to
        // LongPoll.updateResume along with that id; otherwise long polling starts at once.
        if (lastMessageId != 0 && ImCache.groupId == 0)
            LongPoll.updateResume(lastMessageId, runnable);
        else
            runnable.run();
    }
}
