/*
 * Bound service that owns the list of scripts for the app and keeps itself in the foreground while
 * any script is running. onCreate loads all scripts and observes each one's state with the service
 * as lifecycle owner. Every state change updates the set of running scripts, refreshes the
 * notification and publishes the list again through LiveData. Clients bind, get the service from
 * SSBinder2, then create, delete or run scripts through it.
 */
package ru.quavorio.sovalite.sovascript;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.quavorio.sovalite.R;

public class SovaScriptService2 extends LifecycleService {
	private static final int FOREGROUND_NOTIFICATION_ID = 12324;
	private static final String NOTIFICATION_CHANNEL_ID = "sovascript";

	private SSBinder2 mBinder = new SSBinder2();
	private SovaScriptDBHelper mDbHelper;
	private List<SovaScript> mScripts;
	/**
	 * Scripts count as running from RUNNING until a FINISHED state. FINISHING does not remove
	 * them, so the notification stays while they wind down.
	 */
	private Set<SovaScript> mRunningScripts = new HashSet<>();
	private NotificationManager mNotificationManager;
	private MutableLiveData<List<SovaScript>> mScriptsLiveData = new MutableLiveData<>();
	/**
	 * Static, so isRunning can be checked without a binding. It is true between onCreate and
	 * onDestroy.
	 */
	private static boolean mRunning;

	public static boolean isRunning() {
		return mRunning;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		createNotificationChan();
		mDbHelper = SovaScriptDBHelper.getInstance(this);
		mScripts = mDbHelper.loadScripts();
		for (SovaScript s : mScripts) {
			observeScript(s);
		}
		mScriptsLiveData.setValue(mScripts);
		mRunning = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRunning = false;
	}

	public void createScript(String name, String script) {
		SovaScript s = mDbHelper.createScript(name, script);
		observeScript(s);
		// Inserted at the front to match the newest-first order of loadScripts.
		mScripts.add(0, s);
		mScriptsLiveData.setValue(mScripts);
	}

	public void deleteScript(SovaScript script) {
		// Running scripts cannot be deleted. The in-memory list changes only when the database row
		// was actually removed.
		if (script.isRunning()) {
			throw new IllegalStateException("Unable to delete running script");
		}
		if (mDbHelper.deleteScript(script.id())) {
			mScripts.remove(script);
			mScriptsLiveData.setValue(mScripts);
		}
	}

	public LiveData<List<SovaScript>> getLiveScripts() {
		return mScriptsLiveData;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The super call lets LifecycleService move its lifecycle on binding; the observers in
		// observeScript get updates only while that lifecycle is started.
		super.onBind(intent);
		return mBinder;
	}

	private void observeScript(SovaScript script) {
		script.getLiveState().observe(this, it -> {
			updateNotification();
			switch (it) {
				case RUNNING: {
					mRunningScripts.add(script);
					updateNotification();
					break;
				}
				case FINISHED_SUCCESSFULLY:
				case FINISHED_WITH_ERROR:
					mRunningScripts.remove(script);
					updateNotification();
					break;
			}
			// The same list is published again after every state change, so observers can redraw
			// names with their new status.
			mScriptsLiveData.setValue(mScripts);
		});
	}

	private void updateNotification() {
		int s = mRunningScripts.size();
		if (s == 0) {
			// Passing true also removes the notification once no script is running.
			stopForeground(true);
		} else {
			// With, e.g., 2 running scripts, the notification text is built with the count 2.
			startForeground(FOREGROUND_NOTIFICATION_ID, createForegroundNotification(s));
		}
	}

	private void createNotificationChan() {
		// Notification channels exist only from Android O, so older versions skip this step.
		// IMPORTANCE_LOW keeps the notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SovaScript", NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(chan);
		}
	}

	private Notification createForegroundNotification(int scriptsRunning) {
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_review)
				.setContentTitle(getString(R.string.sovascript_notification_title))
				.setContentText(getString(R.string.sovascript_notification_text, scriptsRunning))
				.build();

	}

	/**
	 * Returns the service instance itself, so it works only for clients in the same process.
	 */
	public class SSBinder2 extends Binder {
		public SovaScriptService2 getService() {
			return SovaScriptService2.this;
		}
	}
}
