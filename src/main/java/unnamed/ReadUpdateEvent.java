/*
 * Parses type 64 events into a peer id and the user ids from slot 2, skipping the current account.
 * Each remaining user gets the current time in LongPollManager.activityTimes, keyed by sourceId,
 * then peer, then user. ReadEntry holds one peer and user pair from its constructor and parses
 * nothing.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseLongArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadUpdateEvent extends LongPollEvent {
    public List<Integer> userIds = new ArrayList<>();
    public int peerId;

    @Override
    public void parse(JSONArray arr) throws JSONException {
        int peerId = arr.getInt(1);
        JSONArray jarr = arr.getJSONArray(2);
        for (int i = 0; i < jarr.length(); i++) {
            int id = jarr.getInt(i);
            if (id == AccountManager.getCurrentId()) continue;
            userIds.add(id);
            // Locks the shared map while get-with-default creates missing levels and put stores
            // them back, so updates under the same lock do not interleave.
            synchronized (LongPollManager.activityTimes) {
                SparseArray<SparseLongArray> srcTimes = LongPollManager.activityTimes.get(sourceId, new SparseArray<>());
                SparseLongArray times = srcTimes.get(peerId, new SparseLongArray());
                times.put(id, System.currentTimeMillis());
                srcTimes.put(peerId, times);
                LongPollManager.activityTimes.put(sourceId, srcTimes);
            }
        }
        // Set only after the loop, so a JSONException partway leaves the field unchanged while
        // earlier users are already added and stamped.
        this.peerId = peerId;
    }

    @Override
    public int getType() {
        return 64;
    }

    public static class ReadEntry extends LongPollEvent {
        public int peerId;
        public int userId;

        public ReadEntry(int peerId, int userId) {
            this.peerId = peerId;
            this.userId = userId;
        }

        @Override
        public void parse(JSONArray _o) {

        }

        @Override
        public int getType() {
            return -1;
        }
    }
}
