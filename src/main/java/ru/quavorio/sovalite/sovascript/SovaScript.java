/*
 * Represents one stored script and its run state. It mirrors the engine's SSScriptState into its
 * own smaller State enum and a status string shown next to the name. start builds a new SSContext
 * with the VK, dialogs, storage, toast and files extensions and observes its status until it
 * finishes. Two seconds after finishing, the state goes back to NOT_STARTED so the script can run
 * again. The code text is loaded from the database on first use.
 */
package ru.quavorio.sovalite.sovascript;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.galvevan.sovascript.core.SSContext;
import com.galvevan.sovascript.core.SSScriptState;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.sovascript.extensions.FilesExtension;
import ru.quavorio.sovalite.sovascript.extensions.StorageExtension;
import ru.quavorio.sovalite.sovascript.extensions.ToastExtension;
import ru.quavorio.sovalite.sovascript.extensions.dialogs.DialogsExtension;
import ru.quavorio.sovalite.sovascript.extensions.vk.VkApiExtension;

public class SovaScript implements Observer<SSScriptState> {
	private long mId;
	private Context mContext;
	private String mStatus;
	/**
	 * Set in the constructor, so getState does not return null. setValue must run on the main
	 * thread, which includes this constructor.
	 */
	private MutableLiveData<State> mStateLiveData = new MutableLiveData<>();
	/**
	 * Assigned only in start, so stop and forceStop need start to have been called first.
	 */
	private SSContext mSSContext;
	private String mName;
	private String mCode;

	public SovaScript(Context c, long id, String name) {
		mId = id;
		mContext = c;
		mName = name;
		mStatus = mContext.getString(R.string.sovascript_status_not_running);
		mStateLiveData.setValue(State.NOT_STARTED);
	}

	public long id() {
		return mId;
	}

	/**
	 * Name "A" with status "s" gives "A (s)"; an empty status gives just "A".
	 */
	public String nameWithStatus() {
		if (mStatus.length() == 0) return mName;
		return String.format("%s (%s)", mName, mStatus);
	}

	public String getCode() {
		// Cached after the first read. The helper throws IllegalArgumentException if no row has
		// this id.
		if (mCode == null) mCode = SovaScriptDBHelper.getInstance(mContext).getScriptCode(mId);
		return mCode;
	}

	public LiveData<State> getLiveState() {
		return mStateLiveData;
	}

	public State getState() {
		return mStateLiveData.getValue();
	}

	public boolean isRunning() {
		State s = getState();
		return s == State.RUNNING || s == State.FINISHING;
	}

	public boolean canStart() {
		State s = getState();
		// Of the five states, only NOT_STARTED passes this check.
		return !isRunning() && s != State.FINISHED_SUCCESSFULLY && s != State.FINISHED_WITH_ERROR;
	}

	public void start() {
		if (canStart()) {
			// Each run gets a new context. The storage extension gets the script id so stored
			// values belong to this script.
			mSSContext = SSContext.create(mContext, getCode());
			mSSContext.addExtension(new VkApiExtension());
			mSSContext.addExtension(new DialogsExtension());
			mSSContext.addExtension(new StorageExtension(mId));
			mSSContext.addExtension(new ToastExtension());
			mSSContext.addExtension(new FilesExtension());
			// observeForever has no lifecycle, so finished() removes this observer; without that,
			// an old context would keep changing this script's state.
			mSSContext.getStatusLiveData().observeForever(this);
			mSSContext.start();
		} else {
			throw new IllegalStateException("Unable to start already running script or a script that is in finished state");
		}
	}

	public void stop() {
		mSSContext.stop();
	}

	public void forceStop() {
		mSSContext.forceStop();
	}

	@Override
	public void onChanged(SSScriptState it) {
		switch (it) {
			case PREPARING:
			// PREPARING is shown as RUNNING, so callers never see a separate preparing state.
			case RUNNING: {
				mStatus = mContext.getString(R.string.sovascript_status_running);
				mStateLiveData.setValue(State.RUNNING);
				break;
			}
			case FINISHING:
				mStatus = mContext.getString(R.string.sovascript_status_finishing);
				mStateLiveData.setValue(State.FINISHING);
				break;
			case FINISHED_SUCCESSFULLY:
				finished(true);
				break;
			case FINISHED_WITH_ERROR:
			// A terminated script is reported like one that failed.
			case TERMINATED:
				finished(false);
				break;
		}
	}

	private void finished(boolean successful) {
		mStatus = mContext.getString(successful ? R.string.sovascript_status_finished_successfully : R.string.sovascript_status_finished_unsuccessfully);
		mStateLiveData.setValue(successful ? State.FINISHED_SUCCESSFULLY : State.FINISHED_WITH_ERROR);
		mSSContext.getStatusLiveData().removeObserver(this);
		// The finished state stays for 2000 ms and then returns to NOT_STARTED on the main thread,
		// which lets canStart succeed again.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			mStatus = mContext.getString(R.string.sovascript_status_not_running);
			mStateLiveData.setValue(State.NOT_STARTED);
		}, 2000);
	}

	@Override
	public boolean equals(Object obj) {
		// Scripts with the same database id are equal, so list removal by object matches on id.
		return obj instanceof SovaScript && ((SovaScript) obj).id() == id();
	}

	public enum State {
		NOT_STARTED,
		RUNNING,
		FINISHING,
		FINISHED_SUCCESSFULLY,
		FINISHED_WITH_ERROR
	}
}
