/*
 * Tracks whether a Bluetooth headset is connected and reports it to native code through
 * nativeOnBluetoothHeadsetConnected, passing back the pointer given at construction. start() runs
 * prepare() to check SCO support and read the initial headset state, then starts a worker
 * HandlerThread, registers two broadcast receivers that run on it, and posts the initial state.
 * stop() drops pending posts, unregisters both receivers and joins the thread, after which start()
 * can run again. The bluetoothHeadsetConnected and started fields are shared between the caller's
 * thread and the receiver callbacks.
 */
package ru.pelraro.devicemonitoring;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;

import ru.pelraro.voip2.Log;

class DeviceMonitor {
    private static final String TAG = "device_monitor";

    private final Context context;
    /**
     * Opaque handle that is only passed back unchanged on each native callback.
     */
    private final long nativePointer;
    private final AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean bluetoothHeadsetConnected;
    private boolean started;
    private HandlerThread handlerThread;
    private Handler notificationHandler;

    DeviceMonitor(final Context context, long nativePointer) {
        this.context = context;
        this.nativePointer = nativePointer;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns false when SCO is unavailable off call, when there is no default adapter, or when
     * reading the adapter state throws; the adapter is looked up once and kept across calls.
     */
    private boolean prepare() {
        // Check that we have everything to work with bluetooth
        if (false == audioManager.isBluetoothScoAvailableOffCall()) {
            Log.log(TAG, "start: isBluetoothScoAvailableOffCall - false!");
            return false;
        }

        if (null == bluetoothAdapter) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null == bluetoothAdapter) {
                Log.log(TAG, "start: BluetoothAdapter.getDefaultAdapter returned NULL");
                return false;
            }
        }

        boolean ret = true;

        // set initial state
        try {
            boolean adapterStateOk = bluetoothAdapter.isEnabled();
            // A headset counts as connected only while the adapter is enabled, so a disabled
            // adapter always gives false here.
            bluetoothHeadsetConnected = adapterStateOk && (BluetoothHeadset.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET));
        } catch (Throwable e) {
            // Any Throwable, such as a SecurityException, makes prepare fail, so start() returns
            // false before registering anything.
            Log.log(TAG, "Need bluetooth permission!");
            ret = false;
        }

        return ret;
    }

    public boolean start() {
        // Repeated calls return true without registering the receivers a second time.
        if (started)
            return true;

        if (!prepare())
            return false;

        // stop() nulls the thread, so a later start creates a fresh one instead of reusing a
        // looper that has quit.
        if (null == handlerThread) {
            handlerThread = new HandlerThread("device_monitor");
            handlerThread.start();
        }

        notificationHandler = new Handler(handlerThread.getLooper());

        Log.log(TAG, "start: bluetoothHeadsetConnected=" + bluetoothHeadsetConnected + ", started=" + started);

        // Both receivers only accept broadcasts from senders holding the BLUETOOTH permission, and
        // their onReceive runs on the worker looper, not the main thread.
        context.registerReceiver(connectionChangeListener, connectionChangeFilter, "android.permission.BLUETOOTH", notificationHandler);
        context.registerReceiver(bluetoothAdapterStateListener, adapterChangeFilter, "android.permission.BLUETOOTH", notificationHandler);

        started = true;

        // notify about initial state
        notificationHandler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read when this runs on the worker thread, not when it is posted, so
                // a headset broadcast handled first would already be reflected.
                nativeOnBluetoothHeadsetConnected(nativePointer, bluetoothHeadsetConnected);
            }
        });

        return true;
    }

    public void stop() {
        Log.log(TAG, "stop");
        if (started) {
            // A null token removes every pending callback and message, including an initial-state
            // post that has not run yet.
            notificationHandler.removeCallbacksAndMessages(null);

            bluetoothHeadsetConnected = false;

            context.unregisterReceiver(connectionChangeListener);
            context.unregisterReceiver(bluetoothAdapterStateListener);
            try {
                // quitSafely still runs messages that are already due, and join waits for the
                // thread to end; an interrupt during join is logged, not rethrown.
                handlerThread.quitSafely();
                handlerThread.join();
            } catch (Throwable e) {
                Log.log(TAG, "Failed to stop worker thread, exception=" + e.getMessage());
            }
            handlerThread = null;

            started = false;
        }
    }

    public void destroy() {
        Log.log(TAG, "destroy");
    }

    public native void nativeOnBluetoothHeadsetConnected(long native_voip2, boolean connected);

    /**
     * Maps the four headset profile states to names, and any other value to "unknown".
     */
    private static String stateToString(int state) {
        switch (state) {
            case BluetoothHeadset.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothHeadset.STATE_CONNECTING: return "CONNECTING";
            case BluetoothHeadset.STATE_CONNECTED: return "CONNECTED";
            case BluetoothHeadset.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return "unknown";
        }
    }

    private final IntentFilter adapterChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    private final BroadcastReceiver bluetoothAdapterStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as ERROR, and only STATE_OFF is acted on, so turning the
                // adapter on reports nothing by itself.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.log(TAG, "Adapter down!");
                    boolean connectedPrev = bluetoothHeadsetConnected;
                    bluetoothHeadsetConnected = false;
                    // Only a true-to-false change is sent: with a headset connected, adapter off
                    // sends false once, and a second STATE_OFF sends nothing.
                    if (connectedPrev != bluetoothHeadsetConnected) {
                        nativeOnBluetoothHeadsetConnected(nativePointer, bluetoothHeadsetConnected);
                    }
                }
            }
        }
    };

    private final IntentFilter connectionChangeFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    private final BroadcastReceiver connectionChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || !started)
                return;

            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                boolean connectedPrev = bluetoothHeadsetConnected;
                // A missing extra counts as disconnected, while CONNECTING and DISCONNECTING count
                // as connected, since only STATE_DISCONNECTED gives false.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                bluetoothHeadsetConnected = state != BluetoothHeadset.STATE_DISCONNECTED;

                Log.log(TAG, "connected change event: bt_connected=" + bluetoothHeadsetConnected + ", state=" + state + ", connectedPrev=" + connectedPrev);

                // A connected result is forwarded even when unchanged, and a change to false is
                // forwarded too.
                if (bluetoothHeadsetConnected || connectedPrev) {
                    // For example, prev false with state DISCONNECTED sends nothing, while prev
                    // true with state DISCONNECTED sends false.
                    nativeOnBluetoothHeadsetConnected(nativePointer, bluetoothHeadsetConnected);
                }
            }
        }
    };
}
