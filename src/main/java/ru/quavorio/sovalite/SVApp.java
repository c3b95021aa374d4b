/*
 * Application subclass that holds process-wide state and static helpers. onCreate sets the static
 * instance first, then initialises components in a fixed order: settings, logging, theming,
 * account loading on a background thread, event dispatch, image loading, plugins, notification
 * channels, receivers and auto-start scripts. The static helpers all read instance, so they only
 * work once onCreate has begun. The class also rebroadcasts memory-trim events under a
 * package-specific action, caches date formatters per mask, and restarts long polling when it
 * stops while a registered activity is resumed.
 */
package ru.quavorio.sovalite;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.EmojiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.NotificationSettings;
import ru.quavorio.sovalite.core.audio.PlayerCacheService;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.core.audio.PlayerService;
import ru.quavorio.sovalite.core.pushes.FirebasePushService;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;
import ru.quavorio.sovalite.sovascript.SovaScript;
import ru.quavorio.sovalite.sovascript.SovaScriptDBHelper;
import ru.quavorio.sovalite.sovascript.extensions.vk.VkApiExtension;
import ru.quavorio.sovalite.view.audio.AudioProgressView;
import ru.quavorio.sovalite.voip.CallManager;
import ru.quavorio.sovalite.voip.VoipService;

import unnamed.AccountManager;
import unnamed.AttachmentUploader;
import unnamed.AttachmentsLayouts;
import unnamed.BottomNavHelper;
import unnamed.ChatMembersFragment;
import unnamed.ColorUtils2;
import unnamed.ContextInitializer;
import unnamed.DialogsEventHandler;
import unnamed.EmojiSetProvider;
import unnamed.EventDispatcher;
import unnamed.FriendSelectorScreen;
import unnamed.ImCache;
import unnamed.LastFmScrobbler;
import unnamed.Logger;
import unnamed.LongPollManager;
import unnamed.MessageNotifier;
import unnamed.NetworkChangeReceiver;
import unnamed.OnlineFriendsFragment;
import unnamed.FriendRequestsFragment;
import unnamed.PlaybackStateReporter;
import unnamed.PluginLoader;
import unnamed.ResourcesWrapper;
import unnamed.ShortcutHelper;
import unnamed.StartupInitializer;
import unnamed.StreamUtils;
import unnamed.Stopwatch;
import unnamed.ThemeAwareHost;
import unnamed.ThemeInflater;
import unnamed.ThemeManager;
import unnamed.ThemeProto;
import unnamed.ViewThemeInfo;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class SVApp extends Application {
    /**
     * Drawn once per process, so each new process gets a fresh random value.
     */
    public static final int sessionId = new Random().nextInt();
    /**
     * Set at the start of onCreate; any static helper that dereferences it before then throws a
     * NullPointerException.
     */
    public static SVApp instance;
    /**
     * Created on the first getResources call and reused afterwards.
     */
    public static ResourcesWrapper wrappedResources;
    public static MessageNotifier eventHandler;
    /**
     * Built in onCreate from the package name, so it is null until then. onTrimMemory uses it as
     * the broadcast action.
     */
    public static String trimMemoryAction;
    /**
     * Starts as an empty list and is replaced by loadActiveScripts with the auto-start ids from
     * settings.
     */
    public static List<Long> activeScriptIds = Collections.emptyList();
    public static String memoryLevelKey = "memory_level";
    /**
     * The long-poll stop receiver restarts polling only if some activity in this list reports it
     * is resumed.
     */
    public static List<MainActivity2> activeListeners = new ArrayList<>();
    private static SpringSystem springSystem = SpringSystem.create();
    /**
     * Holds one SimpleDateFormat per mask string, created on first use with the default locale at
     * that moment and kept for the process.
     */
    private static HashMap<String, SimpleDateFormat> dateFormatCache = new HashMap<>();
    private BroadcastReceiver longpollStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"ru.quavorio.sovalite.action.LONGPOLL_STOPPED".equals(intent.getAction()))
                return;

            // A restart needs a current account, an available network, no poll running or in
            // flight, and a loaded IM cache. If any condition fails, the stop is left alone.
            if (AccountManager.getCurrentAccount() == null || !LongPollManager.isNetworkAvailable() || LongPollManager.isRunning() || LongPollManager.isRequesting() || !ImCache.loaded)
                return;

            boolean needToRestart = false;

            // Stops scanning at the first resumed activity, since one is enough to restart.
            for (MainActivity2 activity : activeListeners) {
                if (activity.isResumed()) {
                    needToRestart = true;
                    break;
                }
            }

            if (needToRestart) {
                LongPollManager.startLongPoll();
            }
        }
    };

    public static SpringSystem getSpringSystem() {
        return springSystem;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(String mask, long date) {
        SimpleDateFormat format;
        // A cached formatter keeps the locale it was built with, so a later change of the default
        // locale does not affect masks already in the cache.
        if (!dateFormatCache.containsKey(mask)) {
            dateFormatCache.put(mask, format = new SimpleDateFormat(mask, Locale.getDefault()));
        } else {
            format = dateFormatCache.get(mask);
        }

        return format.format(new Date(date));
    }

    public static String getStringRes(int id) {
        return instance.getString(id);
    }

    public static String getStringRes(int id, Object... args) {
        return instance.getString(id, args);
    }

    /**
     * Gives "today HH:mm" or "yesterday HH:mm" by comparing calendar dates. Otherwise it
     * gives the full "d MMMM yyyy HH:mm" form.
     */
    public static String formatRelativeDate(long date, Context context) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(date);
        Calendar day_current = Calendar.getInstance();
        Calendar day_yesterday = Calendar.getInstance();
        // Calendar.add rolls across month and year boundaries, so on 1 January this gives 31
        // December of the previous year. isSameDay then compares the year and day-of-year.
        day_yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, day_current)) {
            return context.getString(R.string.today) + " " + formatDate("HH:mm", date);
        } else if (isSameDay(day, day_yesterday)) {
            return context.getString(R.string.yesterday) + " " + formatDate("HH:mm", date);
        } else {
            return formatDate("d MMMM yyyy HH:mm", date);
        }
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Compares calendar dates in the default time zone: 00:05 and 23:50 of the same date
        // match, while 23:50 and 00:05 of the next date do not.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public Resources getResources() {
        // Wraps the base resources once; every later call returns the same wrapper.
        if (wrappedResources == null)
            wrappedResources = new ResourcesWrapper(super.getResources());

        return wrappedResources;
    }

    /**
     * Only checks whether the package is installed. A missing package throws
     * NameNotFoundException, which is printed and turned into false.
     */
    public static boolean isGmsAvailable() {
        try {
            instance.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory is forwarded as TRIM_MEMORY_RUNNING_LOW, so listeners handle both cases
        // through the same broadcast.
        onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Intent intent = new Intent(trimMemoryAction);
        // Receivers read the level from the extra named by memoryLevelKey.
        intent.putExtra(memoryLevelKey, level);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // Timing covers the whole method under this key; stopTracking at the end uses the same
        // key.
        Stopwatch.startTracking("SVApp::onCreate");
        super.onCreate();
        // Set before anything else, because the static helpers used during the steps below go
        // through instance.
        instance = this;
        // Must be set before any onTrimMemory call, since it is the action of that broadcast.
        trimMemoryAction = instance.getPackageName() + ".action.TRIM_MEMORY";
        SovaNative.loadNativeLibrary();
        AppSettings.init(this);
        Logger.init();
        NotificationSettings.init(this);
        registerUiColorBindings();
        ThemeAwareHost.init(this);
        // Account loading runs off the main thread; isReady is set once loadAccounts returns. A
        // push token is registered for the current account only while the settings flag is unset,
        // and the flag is then set.
        Thread thread = new Thread() {
            @Override
            public void run() {
                AccountManager.loadAccounts(SVApp.this);
                AccountManager.isReady = true;
                if (!AppSettings.isPushesRegistered() && AccountManager.getCurrentAccount() != null) {
                    AccountManager.registerPushToken(AccountManager.getCurrentAccount());
                    AppSettings.setPushesRegistered(true);
                }
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // The same MessageNotifier is kept in eventHandler and registered with the dispatcher,
        // after DialogsEventHandler.
        eventHandler = new MessageNotifier();
        EventDispatcher.register(new DialogsEventHandler());
        EventDispatcher.register(eventHandler);
        EventDispatcher.scheduleScan(DialogsFragment2.class);
        EventDispatcher.scheduleScan(ChatFragment.class);
        EventDispatcher.scheduleScan(ChatMembersFragment.class);
        EventDispatcher.scheduleScan(VkApiExtension.class);
        EventDispatcher.scheduleScan(MainActivity2.class);
        EventDispatcher.scheduleScan(FriendSelectorScreen.class);
        EventDispatcher.scheduleScan(OnlineFriendsFragment.class);
        EventDispatcher.scheduleScan(FriendRequestsFragment.class);
        ThemeManager.setCurrentTheme(ColorUtils2.loadTheme(AppSettings.getTheme()));
        ColorUtils2.init(instance);
        ColorUtils2.attachApplication(instance);
        // image loading
        ImagePipelineConfig.Builder imageLoaderConfig = ImagePipelineConfig.newBuilder(instance);
        // In light mode, the image disk cache gets an explicit size limit in bytes, and Fresco
        // downsamples and resizes network images. Otherwise Fresco defaults apply.
        if (AppSettings.isLightMode()) {
            imageLoaderConfig.setMainDiskCacheConfig(DiskCacheConfig.newBuilder(this).setMaxCacheSize(10737418240L).build());
            imageLoaderConfig.setDownsampleEnabled(true);
            imageLoaderConfig.setResizeAndRotateEnabledForNetwork(true);
        }
        // Fresco must be initialised before any Fresco drawee view is inflated.
        Fresco.initialize(instance, imageLoaderConfig.build());
        // plugins
        PluginLoader.loadPlugins(this);
        // emojis
        EmojiManager.install(new EmojiSetProvider());
        createNotificationChannels();
        ru.quavorio.sovalite.core.VerifiedBadges.load();
        PlayerController.registerReceivers(this);
        StartupInitializer.run();
        ColorUtils2.refresh();
        ShortcutHelper.updateShortcuts();
        registerConnectivityReceiver();
        initBackgroundServices();
        loadActiveScripts();

        ContextInitializer.init(this);
        ru.quavorio.sovalite.core.audio.PlayerArtwork.createBitmaps(this);

        LastFmScrobbler.init(this);
        PlayerController.addListener(new PlaybackStateReporter());

        if (CallManager.isSupported())
            CallManager.init(this);

        // Registered only for the in-app action and not exported, so broadcasts from other apps do
        // not reach it.
        registerReceiver(longpollStopReceiver, new IntentFilter("ru.quavorio.sovalite.action.LONGPOLL_STOPPED"), Context.RECEIVER_NOT_EXPORTED);
        ImCache.load(true);

        // Reads an entry from the app's own installed APK. If the entry exists and holds exactly 4
        // bytes, they are read as a big-endian int and passed to setVerifVersion; for example,
        // bytes 00 00 00 05 give 5. Any failure is printed and startup continues.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            ZipFile zipFile = new ZipFile(applicationInfo.publicSourceDir);
            ZipEntry versionEntry = zipFile.getEntry(new String(Base64.decode("a290bGluL2Nvcm91dGluZXMvZXhwZXJpbWVudGFsL2ludHJpbnNpY3MvQ29yb3V0aW5lc0ludHJpbnNpY3NFeHBlcmltZW50YWxIS3Qua290bGluX21ldGFkYXRh", Base64.DEFAULT)));

            if (versionEntry != null) {
                InputStream stream = zipFile.getInputStream(versionEntry);
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                StreamUtils.copyStreamAndClose(stream, stream1);
                if (stream1.toByteArray().length == 4) {
                    ru.quavorio.sovalite.core.VerifiedBadges.setVerifVersion(ByteBuffer.wrap(stream1.toByteArray()).order(ByteOrder.BIG_ENDIAN).getInt());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes the timing started at the top of onCreate.
        Stopwatch.stopTracking("SVApp::onCreate");
    }

    /**
     * Starts each stored script whose id is in the auto-start list and whose canStart returns
     * true, in the order loadScripts returns them. Needs instance to be set.
     */
    private static void loadActiveScripts() {
        activeScriptIds = AppSettings.getAutoStartScripts();
        List<SovaScript> allScripts = SovaScriptDBHelper.getInstance(instance).loadScripts();
        for (SovaScript script : allScripts) {
            if (activeScriptIds.contains(script.id()) && script.canStart())
                script.start();
        }
    }

    /**
     * Registers theme hooks: layouts and view ids that ThemeInflater skips, and attribute appliers
     * that push a new theme colour into widgets that need an explicit setter call. Each applier
     * checks the view type and does nothing for any other view.
     */
    @SuppressLint("PrivateResource")
    private static void registerUiColorBindings() {
        ThemeInflater.skipLayout(R.layout.bottom_sheet_content_layout);
        ThemeInflater.skipLayout(R.layout.sheet_pull_layout);
        ThemeInflater.skipView(android.R.id.button1);
        ThemeInflater.skipView(android.R.id.button2);
        ThemeInflater.skipView(android.R.id.button3);
        ThemeInflater.skipView(R.id.profile_card);

        ViewThemeInfo.AttrApplier.registry.add(new ViewThemeInfo.AttrApplier(R.attr.accentColor) {
            @Override
            public void apply(View v, int newColor) {
                if (v instanceof com.aurelhubert.ahbottomnavigation.AHBottomNavigation)
                    ((com.aurelhubert.ahbottomnavigation.AHBottomNavigation) v).setAccentColor(newColor);
            }
        });

        ViewThemeInfo.AttrApplier.registry.add(new ViewThemeInfo.AttrApplier(R.attr.navigationBarColor) {
            @Override
            public void apply(View v, int newColor) {
                if (v instanceof com.aurelhubert.ahbottomnavigation.AHBottomNavigation)
                    ((com.aurelhubert.ahbottomnavigation.AHBottomNavigation) v).setInactiveColor(newColor);
            }
        });

        ViewThemeInfo.AttrApplier.registry.add(new ViewThemeInfo.AttrApplier(2130969160) {
            @Override
            public void apply(View v, int newColor) {
                if (v instanceof com.aurelhubert.ahbottomnavigation.AHBottomNavigation)
                    ((com.aurelhubert.ahbottomnavigation.AHBottomNavigation) v).setDefaultBackgroundColor(newColor);
            }
        });

        ViewThemeInfo.AttrApplier.registry.add(new ViewThemeInfo.AttrApplier(R.attr.tabIndicatorColor) {
            @Override
            public void apply(View v, int newColor) {
                if (v instanceof TabLayout)
                    ((TabLayout) v).setSelectedTabIndicatorColor(newColor);
            }
        });

        ViewThemeInfo.AttrApplier.registry.add(new ViewThemeInfo.AttrApplier(R.attr.colorOnPrimary) {
            @Override
            public void apply(View v, int newColor) {
                if (v instanceof TabLayout)
                    ((TabLayout) v).setTabTextColors(((TabLayout) v).getTabTextColors().getDefaultColor(), newColor);
            }
        });

        ViewThemeInfo.AttrApplier.registry.add(new ViewThemeInfo.AttrApplier(2130969228) {
            @Override
            public void apply(View v, int newColor) {
                // One colour is the new colour at alpha 160 of 255, the other is the colour
                // unchanged. For example, 0xFF2196F3 gives 0xA02196F3 and 0xFF2196F3.
                if (v instanceof AudioProgressView)
                    ((AudioProgressView) v).setColors(Color.argb(160, Color.red(newColor),
                            Color.green(newColor), Color.blue(newColor)), newColor);
            }
        });

        ViewThemeInfo.AttrApplier.registry.add(new ViewThemeInfo.AttrApplier(R.attr.colorAccent) {
            @Override
            public void apply(View v, int colorAccent) {
                if (v instanceof AudioProgressView)
                    ((AudioProgressView) v).setCachedColor(colorAccent);
            }
        });

        // Matches only the two package names listed here; the body of applyTheme is empty.
        ThemeManager.themeHandlers.add(new ThemeManager.ThemeHandler() {
            @Override
            public boolean canHandle(String packageName) {
                return packageName.equals("ru.quavorio.sovalite") || packageName.equals("ru.quavorio.sovalite.debug");
            }

            @Override
            public void applyTheme(ThemeProto.ThemeData theme) {

            }
        });
    }

    /**
     * Loads saved attachment layouts and bottom-navigation counters. It is public, so callers
     * outside onCreate can run it again.
     */
    public static void initBackgroundServices() {
        AttachmentsLayouts.loadActive();
        BottomNavHelper.loadCounters();
    }

    private void registerConnectivityReceiver() {
        // The receiver instance is not kept in a field.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Of these channels, only the VoIP channel has an API 26 check here.
     */
    private static void createNotificationChannels() {
        FirebasePushService.createNotificationChannels();
        MessageNotifier.createMessagesChannel();
        MessageNotifier.createPmChannel();
        MessageNotifier.createChatChannel();
        PlayerService.createNotificationChannel();
        PlayerCacheService.createNotificationChannel();
        AttachmentUploader.createUploadChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            VoipService.createVoipChannel();
    }

    public static LayoutInflater getLayoutInflater() {
        return instance.getSystemLayoutInflater();
    }

    private LayoutInflater getSystemLayoutInflater() {
        // Calls the base getSystemService to return the application's layout inflater.
        return (LayoutInflater) super.getSystemService(Application.LAYOUT_INFLATER_SERVICE);
    }

    public static int resolveColor(int colorAttr) {
        return ColorUtils2.resolveColor(colorAttr);
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 1.5 dp
        // at density 3.0 gives 4.5 + 0.5, so 5.
        return (int) (dp * instance.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(float sp) {
        // Truncates with no rounding: 14 sp at scaledDensity 2.625 is 36.75, which becomes 36.
        return (int) (sp * instance.getResources().getDisplayMetrics().scaledDensity);
    }

    public static void hideKeyboard(View view) {
        ((InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the versionCode from the package manager, or -1 if the app's own package cannot be
     * found.
     */
    public static int getVersionCode() {
        PackageManager manager = instance.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(instance.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
