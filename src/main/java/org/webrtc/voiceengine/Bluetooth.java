/*
 * Routes call audio to a Bluetooth headset over an SCO link and puts the speakerphone and audio
 * mode back when the link ends. start() checks the headset profile and registers two broadcast
 * receivers: one for headset connection changes and one for the adapter turning off. connect() and
 * disconnect() turn SCO on or off and set whether a newly connected headset starts SCO on its own.
 * startSco() saves the speakerphone and mode before changing them, and stopSco() restores them.
 * All flags are guarded by the instance monitor, which both the synchronized methods and the
 * receivers lock.
 */
package org.webrtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import ru.pelraro.voip2.Log;

class Bluetooth {
	
	private static final String TAG = "voe_bluetooth";
	
	private final Context context;
	
	private final AudioManager audioManager;
	/**
	 * True from the first start() until stop(), so receivers are registered once and unregistered
	 * only if registered.
	 */
	private boolean started;
	
	/**
	 * Makes startSco and stopSco no-ops when repeated, so saved settings are captured and restored
	 * once per link.
	 */
	private boolean scoStarted;
	
	private boolean bluetoothHeadsetConnected;
	
	/**
	 * Set by connect(), cleared by disconnect() and by the first start(); read by the connection
	 * receiver on STATE_CONNECTED.
	 */
	private boolean autostartScoOnDeviceConnected;
	
	private BluetoothAdapter bluetoothAdapter;
	
	/**
	 * Boxed so null means nothing is saved; filled on the first startSco, restored and nulled by
	 * stopSco.
	 */
	private Boolean loudspeakerAtStart;
	
	private Integer audioModeAtStart;
	
	private final IntentFilter adapterChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	
	private final BroadcastReceiver adapterStateListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing EXTRA_STATE yields Integer.MIN_VALUE, which never equals STATE_OFF, so
			// only a real off event stops SCO.
			if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) &&
					intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_OFF) {
				Log.log(TAG, "adapter down!");
				
				// Receivers run apart from the synchronized public methods, so they lock the same
				// outer instance before touching shared flags.
				synchronized (Bluetooth.this) {
					bluetoothHeadsetConnected = false;
					
					stopSco();
				}
			}
			
		}
		
	};
	
	private final IntentFilter connectionChangeFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
	
	private final BroadcastReceiver connectionChangeListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				Log.log(TAG, "onReceive >>>");
				
				int state;
				
				synchronized (Bluetooth.this) {
					// A missing extra counts as disconnected; CONNECTING and DISCONNECTING leave
					// all flags unchanged.
					state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
					
					if (state == BluetoothHeadset.STATE_CONNECTED) {
						bluetoothHeadsetConnected = true;
						
						if (autostartScoOnDeviceConnected) {
							startSco();
						}
					}
					else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
						bluetoothHeadsetConnected = false;
						
						stopSco();
					}
					
				}
				
				Log.log(TAG, "onReceive: connected change event: bt_connected=" + bluetoothHeadsetConnected +
						", state=" + stateToString(state) + " <<<");
			}
		}
		
	};
	
	Bluetooth(Context context, AudioManager audioManager) {
		this.context = context;
		this.audioManager = audioManager;
	}
	
	/**
	 * Clears the cached flag first, so it reads false whenever prepare() fails. Any profile state
	 * other than DISCONNECTED, including CONNECTING, counts as connected.
	 */
	public boolean bluetoothHeadsetConnected() {
		synchronized (this) {
			synchronized (this) {
				bluetoothHeadsetConnected = false;
				
				if (prepare()) {
					int state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
					
					bluetoothHeadsetConnected = state != BluetoothHeadset.STATE_DISCONNECTED;
				}
				
				return bluetoothHeadsetConnected;
			}
		}
	}
	
	/**
	 * Caches the default adapter on first success. If isEnabled() throws, enabled stays true and
	 * the check passes.
	 */
	private boolean prepare() {
		if (!audioManager.isBluetoothScoAvailableOffCall()) {
			Log.log(TAG, "start: isBluetoothScoAvailableOffCall - false!");
			
			return false;
		}
		
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				Log.log(TAG, "start: BluetoothAdapter.getDefaultAdapter returned NULL");
				
				return false;
			}
		}
		
		boolean enabled = true;
		
		try {
			enabled = bluetoothAdapter.isEnabled();
		} catch (Throwable e) {
			Log.log(TAG, "prepare: need BLUETOOTH permission!");
		}
		
		return enabled;
	}
	
	/**
	 * SCO is started on every call while a headset is reported connected, even if already started;
	 * the started flag only keeps registration and the autostart reset from repeating.
	 */
	public synchronized boolean start() {
		Log.log(TAG, "start started=" + started);
		
		if (bluetoothHeadsetConnected()) {
			startSco();
		}
		
		if (started) {
			return true;
		}
		
		context.registerReceiver(connectionChangeListener, connectionChangeFilter);
		
		context.registerReceiver(adapterStateListener, adapterChangeFilter);
		
		started = true;
		
		autostartScoOnDeviceConnected = false;
		
		Log.log(TAG, "start: bluetoothHeadsetConnected=" + bluetoothHeadsetConnected);
		
		return true;
	}
	
	/**
	 * SCO is stopped even when start() never ran; the receiver and flag cleanup happens only after
	 * a successful start().
	 */
	public synchronized void stop() {
		Log.log(TAG, "stop started=" + started);
		
		stopSco();
		
		if (started) {
			context.unregisterReceiver(connectionChangeListener);
			
			context.unregisterReceiver(adapterStateListener);
			
			bluetoothHeadsetConnected = false;
			
			started = false;
		}
	}
	
	/**
	 * Autostart is set after the immediate check, so a headset that connects later still triggers
	 * startSco through the receiver.
	 */
	public synchronized void connect() {
		Log.log(TAG, "connect");
		
		if (bluetoothHeadsetConnected()) {
			startSco();
		}
		
		autostartScoOnDeviceConnected = true;
	}
	
	public synchronized void disconnect() {
		Log.log(TAG, "disconnect");
		
		stopSco();
		
		autostartScoOnDeviceConnected = false;
	}
	
	/**
	 * Saves only when the fields are null, so values from before the first link survive repeated
	 * start and stop cycles. Communication mode is set before SCO routing is enabled.
	 */
	private void startSco() {
		Log.log(TAG, "startSco scoStarted=" + scoStarted);
		
		if (!scoStarted) {
			if (loudspeakerAtStart == null) {
				loudspeakerAtStart = audioManager.isSpeakerphoneOn();
			}
			if (audioModeAtStart == null) {
				audioModeAtStart = audioManager.getMode();
			}
			
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			
			audioManager.setBluetoothScoOn(true);
			
			audioManager.setSpeakerphoneOn(false);
			
			audioManager.startBluetoothSco();
			
			scoStarted = true;
		}
	}
	
	private void stopSco() {
		Log.log(TAG, "stopSco scoStarted=" + scoStarted);
		
		if (scoStarted) {
			audioManager.setBluetoothScoOn(false);
			// Mode and speakerphone are restored only after the SCO link is released.
			audioManager.stopBluetoothSco();
			
			if (loudspeakerAtStart != null) {
				audioManager.setSpeakerphoneOn(loudspeakerAtStart);
				loudspeakerAtStart = null;
			}
			
			if (audioModeAtStart != null) {
				audioManager.setMode(audioModeAtStart);
				audioModeAtStart = null;
			}
			
			scoStarted = false;
		}
	}
	
	/**
	 * Used only for log text; any value outside the four headset states gives "unknown".
	 */
	private static String stateToString(int state) {
		switch (state) {
			case BluetoothHeadset.STATE_CONNECTED:
				return "CONNECTED";
			case BluetoothHeadset.STATE_CONNECTING:
				return "CONNECTING";
			case BluetoothHeadset.STATE_DISCONNECTED:
				return "DISCONNECTED";
			case BluetoothHeadset.STATE_DISCONNECTING:
				return "DISCONNECTING";
		}
		return "unknown";
	}
	
}
