/*
 * Lets script code run named functions after a delay or at a fixed rate, and cancel them. onBind
 * registers this object as SSEHandler and evaluates a bundled script asset. Each tick hands the
 * call to the script thread and stores the returned SSLoopEvent by name, while the ScheduledFuture
 * is stored under the same name. onUnbind cancels every future and shuts the scheduler down, so
 * scheduling afterwards cannot work.
 */
package com.galvevan.sovascript.extensions;

import com.galvevan.sovascript.bridge.SSEHandler;
import com.galvevan.sovascript.core.SSExtension;
import com.galvevan.sovascript.core.SSLoopEvent;
import com.galvevan.sovascript.util.SSUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Exposes named JS functions from sseHandlerFunctionsMap for later runs: timing happens on one
 * background scheduler thread, and each call is evaluated through runOnScriptThread.
 */
public class HandlerExtension extends SSExtension implements SSEHandler {
    private ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();

    private Map<String, ScheduledFuture> mScheduledTasks = new ConcurrentHashMap<>();
    private Map<String, SSLoopEvent> mScheduledEvents = new ConcurrentHashMap<>();

    @Override
    public void onBind() {
        provideInterface("SSEHandler", SSEHandler.class, this);
        evaluate(SSUtils.readAsset(getContext(), "sovascript/ssext_handler.js"));
    }

    @Override
    public void onUnbind() {
        for (ScheduledFuture scheduledTask : mScheduledTasks.values())
            scheduledTask.cancel(false);

        mScheduler.shutdown();
    }

    @Override
    public void postDelayed(String functionName, int delayMs) {
        ScheduledFuture scheduledFuture = mScheduler.schedule(() -> mScheduledEvents.put(functionName, runOnScriptThread(() -> evaluate("sseHandlerFunctionsMap[\"" + functionName + "\"]();"))), delayMs, TimeUnit.MILLISECONDS);
        // Posting the same name again overwrites this entry, so cancel reaches only the most
        // recent future.
        mScheduledTasks.put(functionName, scheduledFuture);
    }

    @Override
    public void postRepeating(String functionName, int initialDelayMs, int repeatOverMs) {
        // Each tick replaces the stored SSLoopEvent, so cancel only reaches the run most recently
        // handed to the script thread.
        ScheduledFuture scheduledFuture = mScheduler.scheduleAtFixedRate(() -> mScheduledEvents.put(functionName, runOnScriptThread(() -> evaluate("sseHandlerFunctionsMap[\"" + functionName + "\"]();"))), initialDelayMs, repeatOverMs, TimeUnit.MILLISECONDS);
        mScheduledTasks.put(functionName, scheduledFuture);
    }

    @Override
    public void cancel(String functionName) {
        // Both the pending script-thread event and the timer are cancelled; cancel(false) does not
        // interrupt a tick already running, and neither map entry is removed.
        SSLoopEvent loopEvent = mScheduledEvents.get(functionName);
        if (loopEvent != null)
            loopEvent.cancel();
        ScheduledFuture scheduledTask = mScheduledTasks.get(functionName);
        if (scheduledTask != null)
            scheduledTask.cancel(false);
    }
}
