package com.galvevan.sovascript.core;

/**
 * One piece of work queued on a script's own thread; a cancelled event is skipped when its turn
 * comes.
 */
public class SSLoopEvent {
    private final Runnable mRunnable;
    private volatile boolean mCancelled;

    SSLoopEvent(Runnable runnable) {
        mRunnable = runnable;
    }

    public void cancel() {
        mCancelled = true;
    }

    void run() {
        if (!mCancelled)
            mRunnable.run();
    }
}
