/*
 * Runs callables on one lazily started HandlerThread and shuts that thread down once it has been
 * idle for quitDelayMs. postToThread creates the thread and Handler on first use under lock,
 * cancels any pending quit message and queues the job as MSG_RUNNABLE. runAndScheduleQuit runs
 * each job and re-arms a delayed MSG_QUIT_IF_IDLE. quitIfIdle tears the thread down unless more
 * jobs are queued, so the next post starts a fresh thread. runAsync hands results back on the
 * caller's looper, while runWithTimeout blocks the caller; exceptions from callables are dropped
 * and surface as a null result.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages background {@link HandlerThread handler threads}.
 * <p>
 * The thread is started lazily and quits once it has been idle for the given delay.
 */
public class BackgroundWorker {
    /**
     * Guards thread and handler, which both posting threads and the worker thread read and
     * replace.
     */
    private final Object lock = new Object();
    private final String threadName;
    private final int threadPriority;
    private final int quitDelayMs;
    private int activeCount;
    private HandlerThread thread;
    private Handler handler;

    public BackgroundWorker(String threadName, int threadPriority, int quitDelayMs) {
        this.threadName = threadName;
        this.threadPriority = threadPriority;
        this.quitDelayMs = quitDelayMs;
        activeCount = 0;
        // thread & handler initialized lazily
    }

    private void postToThread(Runnable r) {
        synchronized (lock) {
            // A null thread means none has started yet, or the last one quit after idling; a new
            // one is created with the stored name and priority.
            if (thread == null) {
                thread = new HandlerThread(threadName, threadPriority);
                thread.start();
                // The handler is bound to the new thread's looper, so its messages are handled on
                // the worker thread through messageCallback.
                handler = new Handler(thread.getLooper(), messageCallback);
                activeCount++;
            }
            // Dropping the pending quit message stops the idle timeout from firing while this job
            // waits; runAndScheduleQuit arms it again after the job runs.
            handler.removeMessages(MSG_QUIT_IF_IDLE);
            handler.sendMessage(handler.obtainMessage(MSG_RUNNABLE, r));
        }
    }

    public <T> void runAsync(final Callable<T> callable, final ResultCallback<T> resultCallback) {
        // new Handler() binds to the calling thread's looper, so runAsync needs a caller with a
        // Looper, and onResult runs back on that thread.
        final Handler resultHandler = new Handler();
        postToThread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                // Any exception from the callable is swallowed; the callback then receives null,
                // which looks the same as a genuine null result.
                try {
                    result = callable.call();
                } catch (Exception e) {
                }
                final T finalResult = result;
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(finalResult);
                    }
                });
            }
        });
    }

    /**
     * Blocks until the callable finishes on the worker thread or timeoutMillis passes; on timeout
     * it throws InterruptedException with message "timeout", while the job itself keeps running on
     * the worker thread.
     */
    public <T> T runWithTimeout(final Callable<T> callable, int timeoutMillis) throws InterruptedException {
        final ReentrantLock finishLock = new ReentrantLock();
        final Condition finishCondition = finishLock.newCondition();
        final AtomicReference<T> result = new AtomicReference<>();
        // running turns false only after result has been set, so reading result once running is
        // false sees the callable's value.
        final AtomicBoolean running = new AtomicBoolean(true);
        postToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception e) {
                }
                finishLock.lock();
                try {
                    running.set(false);
                    finishCondition.signal();
                } finally {
                    finishLock.unlock();
                }
            }
        });
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        finishLock.lock();
        try {
            // The job may finish before the caller takes finishLock; checking running first avoids
            // waiting for a signal that was already sent.
            if (!running.get()) {
                // completed already somehow
                return result.get();
            }
            while (running.get()) {
                // An interrupt during the wait is swallowed and the loop continues with the last
                // remaining time.
                try {
                    // awaitNanos returns the time still left, so spurious wakeups do not extend
                    // the total wait; a 500 ms timeout woken after 200 ms leaves about 300 ms.
                    timeoutNanos = finishCondition.awaitNanos(timeoutNanos);
                } catch (InterruptedException e) {
                }
                if (!running.get()) {
                    return result.get();
                }
                // A non-positive remaining time means the deadline passed while the job was still
                // running.
                if (timeoutNanos <= 0) {
                    throw new InterruptedException("timeout");
                }
            }
            return result.get();
        } finally {
            finishLock.unlock();
        }
    }

    private static final int MSG_QUIT_IF_IDLE = 0;
    private static final int MSG_RUNNABLE = 1;

    /**
     * Dispatches the two message kinds on the worker thread; any other what value is consumed and
     * ignored.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUIT_IF_IDLE:
                    quitIfIdle();
                    return true;
                case MSG_RUNNABLE:
                    runAndScheduleQuit((Runnable) msg.obj);
                    return true;
            }
            return true;
        }
    };

    /**
     * Runs on the worker thread; after each job it replaces any pending quit message with a new
     * one delayed by quitDelayMs, so the thread quits only after that much idle time following the
     * last job.
     */
    void runAndScheduleQuit(Runnable r) {
        r.run();
        synchronized (lock) {
            handler.removeMessages(MSG_QUIT_IF_IDLE);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_QUIT_IF_IDLE), quitDelayMs);
        }
    }

    void quitIfIdle() {
        synchronized (lock) {
            // A job posted after the quit message was queued, but before it was handled, keeps the
            // thread alive; running that job schedules the next quit.
            if (handler.hasMessages(MSG_RUNNABLE)) {
                // more work to do
                return;
            }
            // Clearing thread and handler under lock makes the next postToThread start a new
            // thread instead of posting to the one that is quitting.
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }
}
