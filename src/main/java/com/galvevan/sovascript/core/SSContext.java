/*
 * Hosts one script: create attaches the logging and handler extensions, addExtension attaches
 * more, and start spawns the thread that runs loop. Only extensions already in the list when loop
 * walks it get bound. Any thread may call post, stop or forceStop; these reach the loop only
 * through the blocking queue and the volatile stop flag. Status changes travel through the
 * main-thread handler to the LiveData, so observers see them in the order they were set.
 */
package com.galvevan.sovascript.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galvevan.sovascript.extensions.HandlerExtension;
import com.galvevan.sovascript.extensions.LogExtension;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs one script on its own thread with Mozilla Rhino (interpreted mode). The thread binds the
 * extensions, evaluates the code, then serves queued events (callbacks, timers, app events) until
 * stop(); the extensions are unbound at the end. Status changes are delivered on the main thread.
 */
public class SSContext {
    private static final String TAG = "SSContext";

    private final Context mContext;
    private final String mCode;
    private final List<SSExtension> mExtensions = new ArrayList<>();
    /**
     * Unbounded, so post never blocks; filled from any thread and drained only by loop.
     */
    private final LinkedBlockingQueue<SSLoopEvent> mQueue = new LinkedBlockingQueue<>();
    private final MutableLiveData<SSScriptState> mStatus = new MutableLiveData<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mStopRequested;
    private Thread mThread;
    /**
     * Created by loop on the script thread; provideInterface and evaluate need it, so they work
     * from onBind onward.
     */
    private Scriptable mScope;

    private SSContext(Context context, String code) {
        mContext = context;
        mCode = code;
        addExtension(new LogExtension());
        addExtension(new HandlerExtension());
    }

    public static SSContext create(Context context, String code) {
        return new SSContext(context, code);
    }

    public void addExtension(SSExtension extension) {
        extension.attach(this);
        mExtensions.add(extension);
    }

    public LiveData<SSScriptState> getStatusLiveData() {
        return mStatus;
    }

    public void start() {
        setStatus(SSScriptState.PREPARING);
        mThread = new Thread(this::loop, "SovaScript");
        mThread.start();
    }

    public void stop() {
        // A repeated stop returns here, so FINISHING is posted once.
        if (mStopRequested)
            return;
        mStopRequested = true;
        setStatus(SSScriptState.FINISHING);
        // Wakes the loop, which then sees the request.
        post(() -> { });
    }

    public void forceStop() {
        // Unlike stop, interrupts the thread: a take waiting on the queue throws
        // InterruptedException and the run ends as TERMINATED.
        mStopRequested = true;
        if (mThread != null)
            mThread.interrupt();
    }

    Context getContext() {
        return mContext;
    }

    /**
     * The returned event lets the caller cancel the work before the loop reaches it.
     */
    SSLoopEvent post(Runnable runnable) {
        SSLoopEvent event = new SSLoopEvent(runnable);
        mQueue.add(event);
        return event;
    }

    <T> void provideInterface(String name, Class<T> type, T implementation) {
        ScriptableObject.putProperty(mScope, name, new NativeJavaObject(mScope, implementation, type));
    }

    void evaluate(String code) {
        if (code == null)
            return;
        // Uses the Rhino context entered on the current thread, which loop enters only on the
        // script thread.
        org.mozilla.javascript.Context.getCurrentContext().evaluateString(mScope, code, "sovascript", 1, null);
    }

    private void loop() {
        SSScriptState end = SSScriptState.FINISHED_SUCCESSFULLY;
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        // Only extensions whose onBind returned are unbound; if one throws, it and those after it
        // are skipped.
        List<SSExtension> bound = new ArrayList<>();
        try {
            cx.setOptimizationLevel(-1);
            mScope = cx.initStandardObjects();
            for (SSExtension extension : mExtensions) {
                extension.onBind();
                bound.add(extension);
            }
            setStatus(SSScriptState.RUNNING);
            if (mCode != null)
                cx.evaluateString(mScope, mCode, "script", 1, null);
            // Checked only between events, so an event that is running finishes first.
            while (!mStopRequested)
                mQueue.take().run();
        } catch (InterruptedException e) {
            end = SSScriptState.TERMINATED;
        } catch (RuntimeException e) {
            Log.w(TAG, "Script failed", e);
            end = SSScriptState.FINISHED_WITH_ERROR;
        } finally {
            for (SSExtension extension : bound) {
                try {
                    extension.onUnbind();
                } catch (RuntimeException e) {
                    Log.w(TAG, e);
                }
            }
            org.mozilla.javascript.Context.exit();
        }
        // Posted after unbinding and Context.exit, so the final state is reported only once
        // cleanup is done.
        setStatus(end);
    }

    private void setStatus(SSScriptState state) {
        // LiveData.setValue is only allowed on the main thread, hence the post.
        mMainHandler.post(() -> mStatus.setValue(state));
    }
}
