/*
 * Watches device conditions and reports them to native code through the handle given at
 * construction: wired headset plugging, phone call state, data and connectivity changes, screen on
 * and off, proximity readings and memory pressure. start registers broadcast receivers, the sensor
 * listener and the lifecycle and memory callbacks, and stop removes them. The _running flag makes
 * a second start or stop return early. destroy zeroes the handle so broadcasts and sensor changes
 * stop reaching native code. Deferred work runs on a main-looper Handler, which also debounces
 * proximity reports. The context must be an Application, since start and stop cast it.
 */
package ru.pelraro.voip2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class OsMonitor extends BroadcastReceiver
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, SensorEventListener {

    /**
     * The proximity threshold is the smaller of the sensor's maximum range and 5 cm: a sensor with
     * a 1 cm range gets 1 cm, and one with an 8 cm range gets 5 cm. Lookup errors are logged and
     * leave the sensor null.
     */
    OsMonitor(final Context context, long handler) {
        _nativeHandler = handler;
        _context = context;
        _sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        _connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (null != _sensorManager) {
                _proximitySensor = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (null != _proximitySensor) {
                    _proximityThreshold = Math.min(
                            _proximitySensor.getMaximumRange(),
                            TYPICAL_PROXIMITY_THRESHOLD_CENTIMETERS);
                }
            }
        } catch (Throwable e) {
            Log.log(LOG_TAG, "OsMonitor.c-tor failed, err=" + e.getMessage());
        }

        logProximitySensorInfo(_proximitySensor);
    }

    /**
     * Fetches the AudioManager on first use and caches it; reports false when the service is
     * unavailable.
     */
    private boolean isWiredHeadsetConnected() {
        if (_audioManager == null) {
            _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (_audioManager != null) {
            return _audioManager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * Returns the current wired headset state in both cases, whether this call starts monitoring
     * or finds it already running.
     */
    boolean start(boolean listenProximityChanges) {

        boolean wiredHeadsetConnected = this.isWiredHeadsetConnected();

        Log.log(LOG_TAG, "start:"
                + " _running=" + _running
                + ", listenProximityChanges=" + listenProximityChanges
                + ", wiredHeadsetConnected=" + wiredHeadsetConnected);

        if (_running) {
            return wiredHeadsetConnected;
        }
        _running = true;
        _listenProximityChanges = listenProximityChanges;
        // Memory callbacks follow the same flag as proximity, so the one argument turns on both.
        _listenMemoryEvents = listenProximityChanges;

        // The sentinel -256 differs from the -1 used for no network and from the types
        // ConnectivityManager reports, so the first connectivity event after start always counts
        // as a change.
        _cur_net_type		= VALUE_UNINITIALIZED;
        _cur_net_subtype	= VALUE_UNINITIALIZED;

        if (null != _sensorManager) {
            if (null != _proximitySensor) {
                _sensorManager.registerListener(
                        this,
                        _proximitySensor,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Every filter registers this same receiver, so the single unregisterReceiver in stop
        // removes all of them together.
        _context.registerReceiver(this, headsetConnectFilter);
        _context.registerReceiver(this, gsmEventFilter);
        // Data-state and connectivity broadcasts are received only when proximity listening is on.
        if (_listenProximityChanges) {
            _context.registerReceiver(this, phoneSvcFilter);
            _context.registerReceiver(this, connectivityFilter);
        }
        _context.registerReceiver(this, screenOnFilter);
        _context.registerReceiver(this, screenOffFilter);
        ((Application) _context).registerActivityLifecycleCallbacks(this);

        // Posted to the main looper, so the initial call state is read and reported after
        // registration. _running is checked again because stop may run before the post. Without
        // proximity listening, native code is told the proximity is not close.
        _handler.post(() -> {
            if (_running) {
                TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    _gsmCallActive = tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                    Log.log(LOG_TAG, "start.run: _gsmCallActive=" + _gsmCallActive);
                    nativeOnGsmCallStarted(_nativeHandler, _gsmCallActive);
                }
                if (!_listenProximityChanges) {
                    nativeOnProximityChanged(_nativeHandler, false);
                }
            }
        });
        if (_listenProximityChanges) {
            // Delivers the current proximity value if a reading already exists;
            // proximityNotifyProc sends nothing while _proximityClose is null.
            _handler.post(proximityNotifyProc);
        }
        if (_listenMemoryEvents) {
            _context.registerComponentCallbacks(this);
        }

        return wiredHeadsetConnected;
    }

    public void stop() {
        Log.log(LOG_TAG, "stop.run: _running=" +  _running);
        if (_running) {
            _running = false;
            // Resets to false rather than null, so a later start compares its first reading
            // against not-close.
            _proximityClose = false;
            if (null != _sensorManager) {
                if (null != _proximitySensor) {
                    _sensorManager.unregisterListener(this, _proximitySensor);
                }
            }
            _context.unregisterReceiver(this);
            if (_listenProximityChanges) {
                _handler.removeCallbacks(proximityNotifyProc);
            }
            // Drops any pending foreground check, along with the tracked activity ids cleared
            // next.
            _handler.removeCallbacks(_checkForegroundProc);
            _activityIds.clear();
            if (_listenMemoryEvents) {
                _context.unregisterComponentCallbacks(this);
            }
            ((Application) _context).unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * A zero handle makes onReceive return early and keeps onSensorChanged from scheduling
     * proximity reports.
     */
    void destroy() {
        _nativeHandler = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!_running)
            return;

        if (event.sensor == _proximitySensor) {
            if (null != _proximitySensor) {
                // Boxed so that null marks the first reading since construction. Autoboxed
                // booleans are the shared Boolean.TRUE and Boolean.FALSE, so the != below compares
                // values.
                Boolean old_proximity = _proximityClose;
                float sensor_centimeters = event.values[0];
                _proximityClose = sensor_centimeters < _proximityThreshold;

                Log.log(LOG_TAG, "proximityClose"
                        + " _proximityClose" + "=" + _proximityClose
                        + ", oldProximity" + "=" + old_proximity
                        + ", sensorCentimeters" + "=" + sensor_centimeters);
                // Debounces: each change cancels the pending report and schedules a new one 500 ms
                // later. Readings that flip at 0, 200 and 400 ms produce one native call at 900 ms
                // carrying the last value.
                if (_proximityClose != old_proximity || null == old_proximity) {
                    if (_nativeHandler != 0 && _listenProximityChanges) {
                        _handler.removeCallbacks(proximityNotifyProc);
                        _handler.postDelayed(proximityNotifyProc, 500);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive after destroy or stop are dropped.
        if (_nativeHandler == 0 || !_running)
            return;

        if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            if (intent.getExtras() == null)
                return;
            // The headset plug broadcast's state extra is 1 when plugged; a missing extras bundle
            // or state leaves the event ignored.
            Integer plugged = (Integer) intent.getExtras().get("state");
            if (plugged == null)
                return;
            boolean wiredHeadset = plugged == 1;
            Log.log(LOG_TAG, "ACTION_HEADSET_PLUG wiredHeadset=" + wiredHeadset);
            nativeOnAudioPathChanged(_nativeHandler, wiredHeadset);
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Ringing and off-hook both count as an active call; idle or a missing state counts as
            // inactive. Native code is told only when this value flips.
            Integer callState = TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr) ? Integer.valueOf(TelephonyManager.CALL_STATE_RINGING)
                    : (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr) ? Integer.valueOf(TelephonyManager.CALL_STATE_OFFHOOK) : null);
            boolean gsmCallActive = callState != null;
            Log.log(LOG_TAG, "GSM monitor:"
                    + " _gsmCallActive"  + "=" + _gsmCallActive
                    + ", gsmCallActive" + "=" + gsmCallActive);
            if (_gsmCallActive != gsmCallActive) {
                _gsmCallActive = gsmCallActive;
                nativeOnGsmCallStarted(_nativeHandler, _gsmCallActive);
            }
        } else if (ANY_DATA_STATE_ACTION.equals(intent.getAction())
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            // The data-state action is matched by its string name, and both actions go through the
            // same change check.
            OnSystemConnectivityChanged();

        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Screen on and off are reported through the background callback: screen off as gone
            // to background, screen on as returned.
            nativeOnGoneToBackground(_nativeHandler, false);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            nativeOnGoneToBackground(_nativeHandler, true);
        }
    }

    /**
     * Reports a network only when the type or subtype differs from the cached pair, with no
     * connected network reported as type -1, subtype 0. Example: going from Wi-Fi to no network
     * sends (-1, 0) once, and a repeated broadcast with still no network sends nothing.
     */
    private void OnSystemConnectivityChanged() {
        if (null == _connectivityManager) {
            return;
        }
        int cur_net_type		= -1;
        int cur_net_subtype	= 0;		// sub-family
        NetworkInfo network_info = _connectivityManager.getActiveNetworkInfo();
        if (network_info != null && network_info.isConnected()) {
            cur_net_type		= network_info.getType();
            cur_net_subtype	= network_info.getSubtype();
        }
        boolean net_changed = (_cur_net_type != cur_net_type || _cur_net_subtype != cur_net_subtype);
        if (net_changed) {
            _cur_net_type		= cur_net_type;
            _cur_net_subtype	= cur_net_subtype;
            Log.log(LOG_TAG, "OnSystemConnectivityChanged"
                    + " net_type"	+ "=" + cur_net_type
                    + ", net_subtype"	+ "=" + cur_net_subtype);
            nativeOnNetworkChanged(_nativeHandler, cur_net_type, cur_net_subtype);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.log(LOG_TAG, "onConfigurationChanged");
    }

    @Override
    public void onTrimMemory(int level) {
        if (_running) {
            // Both memory callbacks pass through the same 1-second throttle in
            // tooFrequentlyMemoryWarning.
            if (tooFrequentlyMemoryWarning()) {
                return;
            }
            MemInfo memInfo = new MemInfo(this._context);
            Log.log(LOG_TAG, "onTrimMemory"
                    + " level=" + level
                    + ", totalMemMB"	+ "=" + memInfo.totalMemMB
                    + ", availMemMB"	+ memInfo.availMemMB);
            // false marks a trim event, with the trim level forwarded as level.
            nativeOnMemoryWarning(_nativeHandler, false, level, memInfo.totalMemMB, memInfo.availMemMB);
        }
    }

    @Override
    public void onLowMemory() {
        if (_running) {
            if (tooFrequentlyMemoryWarning()) {
                return;
            }
            MemInfo memInfo = new MemInfo(this._context);
            Log.log(LOG_TAG, "onLowMemory"
                    + " totalMemMB"	+ "=" + memInfo.totalMemMB
                    + ", availMemMB"	+ memInfo.availMemMB);
            // true marks a low-memory event; level is passed as -1 because onLowMemory carries
            // none.
            nativeOnMemoryWarning(_nativeHandler, true, -1, memInfo.totalMemMB, memInfo.availMemMB);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.log(LOG_TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.log(LOG_TAG, "onActivityStarted"
                + " activityId" + "=" + activity.hashCode()
                + ", _running" + "=" + _running);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.log(LOG_TAG, "onActivityStopped"
                + " activityId" + "=" + activity.hashCode()
                + ", _running" + "=" + _running
                + ", activitiesCnt" + "=" + _activityIds.size());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.log(LOG_TAG, "onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.log(LOG_TAG, "onActivityPaused");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.log(LOG_TAG, "onActivityDestroyed");
    }

    /**
     * Switches to background only when currently marked foreground and no activity ids are
     * tracked. Native code is told only while running.
     */
    private void checkForegroundProc() {
        boolean go_background = _foreground && _activityIds.isEmpty();
        if (go_background) {
            _foreground = false;
            if (_running) {
                Log.log(LOG_TAG, "nativeOnGoneToBackground");
                nativeOnGoneToBackground(_nativeHandler, true);
            }
        }
    }

    /**
     * Runs on the main looper, either after the debounce delay or at start. Sends nothing until at
     * least one reading has set _proximityClose.
     */
    private void proximityNotifyProc() {
        Log.log(LOG_TAG, "proximityNotifyProc.run"
                + ": _running"			+ "=" + _running
                + ", _proximityClose"	+ "=" + _proximityClose);
        if (_running) {
            if (null != _proximityClose) {
                nativeOnProximityChanged(_nativeHandler, _proximityClose);
            }
        }
    }

    /**
     * On API levels above 21 this returns false at once. Otherwise it reads the top activity of
     * the most recent task. No task means background, a top activity declared in this package
     * means foreground, and any failure while checking counts as foreground.
     */
    private boolean goneToBackground(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        final ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> tasksInfo =
                activityManager.getRunningTasks(1);
        if (tasksInfo.isEmpty()) {
            return true;
        }
        final ComponentName topActivity = tasksInfo.get(0).topActivity;
        // Check if top activity belongs to us.
        try {
            PackageInfo packageInfo =
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (topActivity.getClassName().equals(activityInfo.name)) {
                    return false;
                }
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    // native
    public native void nativeOnAudioPathChanged(long nativeHandler, boolean wiredHeadset);
    /**
     * Each native callback takes the construction handle as its first argument.
     */
    public native void nativeOnGsmCallStarted(long nativeHandler, boolean gsmCallActive);
    public native void nativeOnProximityChanged(long nativeHandler, boolean isClose);
    public native void nativeOnMemoryWarning(long nativeHandler, boolean isLowMemory, int level, int totalMemMB, int availMemMB);
    public native void nativeOnGoneToBackground(long nativeHandler, boolean goneToBackground);
    public native void nativeOnNetworkChanged(long nativeHandler, int net_type, int net_subtype);

    private static final String LOG_TAG = "os_monitor";

    private SensorManager _sensorManager;
    private Sensor _proximitySensor;
    private AudioManager _audioManager;
    private ConnectivityManager _connectivityManager;
    private final Context _context;
    private long _nativeHandler;
    private boolean _gsmCallActive;
    /**
     * Null until the first sensor reading after construction.
     */
    private Boolean _proximityClose;
    /**
     * Distance in centimetres below which a reading counts as close.
     */
    private float _proximityThreshold;
    private boolean _listenProximityChanges;
    private boolean _listenMemoryEvents;
    private boolean _running;
    /**
     * Last reported network type and subtype, reset to VALUE_UNINITIALIZED by start.
     */
    private int _cur_net_type;
    private int _cur_net_subtype;
    private final String ANY_DATA_STATE_ACTION = "android.intent.action.ANY_DATA_STATE";

    /**
     * Ids of tracked activities, emptied by stop and read by checkForegroundProc and the
     * activity-stopped log line.
     */
    private List<Integer> _activityIds = new ArrayList<>();
    private boolean _foreground;
    /**
     * Bound to the main looper, so every posted callback runs on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _checkForegroundProc = OsMonitor.this::checkForegroundProc;
    /**
     * elapsedRealtime of the last memory warning that was let through; starts at 0.
     */
    private long _memoryWarningPrevMs;

    private final static float TYPICAL_PROXIMITY_THRESHOLD_CENTIMETERS = 5.f;
    private final static int VALUE_UNINITIALIZED = -256;
    private final static long CHECK_APPLICATION_FOREGROUND_DELAY_MS = 1000;

    private final IntentFilter connectivityFilter =
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private final IntentFilter gsmEventFilter =
            new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

    private final IntentFilter headsetConnectFilter =
            new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);

    private final IntentFilter phoneSvcFilter =
            new IntentFilter(ANY_DATA_STATE_ACTION);

    private final Runnable proximityNotifyProc = this::proximityNotifyProc;

    private final IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    private final IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);

    /**
     * Snapshot of system memory taken at construction, in whole megabytes.
     */
    private static class MemInfo {
        MemInfo(final Context context) {
            _context = context;
            readMemInfo();
        }

        private final Context _context;
        int totalMemMB;
        int availMemMB;

        private static long MEGABYTE = 1048576L;

        private void readMemInfo() {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memInfo);
            // Integer division truncates: 1,610,612,736 available bytes divided by 1,048,576 gives
            // 1536 MB.
            availMemMB = (int) (memInfo.availMem / MEGABYTE);
            totalMemMB = (int) (memInfo.totalMem / MEGABYTE);
        }
    }

    /**
     * Logs the sensor's properties. Max delay, reporting mode and the wake-up flag are added only
     * on API 21 and later, where those getters exist.
     */
    private static void logProximitySensorInfo(final Sensor sensor) {
        if (null == sensor) {
            return;
        }
        String buf = "Proximity sensor: " + sensor;
        StringBuilder sb = new StringBuilder(buf);
        sb.append("name=");
        sb.append(sensor.getName());
        sb.append(", vendor: ");
        sb.append(sensor.getVendor());
        sb.append(", ");
        sb.append("power: ");
        sb.append(sensor.getPower());
        sb.append(", resolution: ");
        sb.append(sensor.getResolution());
        sb.append(", max range: ");
        sb.append(sensor.getMaximumRange());
        sb.append(", min delay: ");
        sb.append(sensor.getMinDelay());
        sb.append(", type: ");
        sb.append(sensor.getStringType());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append(", max delay: ");
            sb.append(sensor.getMaxDelay());
            sb.append(", reporting mode: ");
            sb.append(sensor.getReportingMode());
            sb.append(", isWakeUpSensor: ");
            sb.append(sensor.isWakeUpSensor());
        }

        Log.log(LOG_TAG, sb.toString());
    }

    /**
     * Returns true to suppress a warning: always while memory events are off, and otherwise when
     * 1000 ms or less have passed since the last accepted one. Example, with the last accepted at
     * 5000 ms: a warning at 5600 is suppressed, while one at 6100 is accepted and becomes the new
     * reference.
     */
    private boolean tooFrequentlyMemoryWarning() {
        if (!_listenMemoryEvents) {
            return true;
        }
        long timestampMs = SystemClock.elapsedRealtime();
        boolean result = timestampMs - _memoryWarningPrevMs > 1000;
        if (result) {
            _memoryWarningPrevMs = timestampMs;
        }
        return !result;
    }

}
