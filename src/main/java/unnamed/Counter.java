/*
 * Thread-safe counter that calls its listener on the single increment whose new count equals the
 * limit.
 */
package unnamed;

import android.util.Log;

public class Counter {
    private int cnt = 0;
    private int limit;
    private LimitListener listener;

    public interface LimitListener {
        void onLimitReached();
    }

    public Counter(int limit, LimitListener listener) {
        this.limit = limit;
        this.listener = listener;
    }

    synchronized public void increment() {
        // An equality test, so the listener never fires again after the limit is passed, and a
        // limit of zero or below is never hit.
        if (++cnt == limit) {
            listener.onLimitReached();
        }
        Log.d("COUNTER", "G=" + limit + ", I=" + cnt);
    }

    synchronized public int getCount() {
        return cnt;
    }

}
