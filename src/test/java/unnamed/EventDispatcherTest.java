/*
 * Checks that EventDispatcher passes each raw long-poll update to the annotated methods whose
 * parameter type fits it, in dispatch order, and that a method that throws doesn't stop delivery.
 * Listener records what it gets in a CopyOnWriteArrayList because the dispatch thread adds while
 * the test thread reads. The test polls that list for up to 20 seconds, then asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Long-poll updates go through LongPollManager.dispatchUpdate and EventDispatcher to the @MethodAnnotation methods
 * whose parameter type the event is.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

    public static class Listener {
        final List<LongPollEvent> got = new CopyOnWriteArrayList<>();

        @MethodAnnotation
        public void onProfile(ProfileEvent event) {
            got.add(event);
        }

        @MethodAnnotation
        public void onOnline(UserOnlineEvent event) {
            // Throws on every online event, so the test can see that the same event still reaches
            // onProfile and the next update still arrives.
            throw new IllegalStateException("a failing listener");
        }

        @MethodAnnotation
        public void onOffline(UserOfflineEvent event) {
            got.add(event);
        }
    }

    @Test
    public void eventReachesTheListenersOfItsTypeAndParentsPastAFailingOne() throws Exception {
        Listener listener = new Listener();
        EventDispatcher.register(listener);
        try {
            // The first array yields a UserOnlineEvent for user 2 and the second a
            // UserOfflineEvent for user 3, as the assertions below check.
            LongPollManager.dispatchUpdate(new JSONArray("[8, -2, 768, 1765000000]"), null, false);
            LongPollManager.dispatchUpdate(new JSONArray("[9, -3, 1, 1765000000]"), null, false);
            // Plain sleeps are enough here because delivery runs on the dispatch thread, not the
            // main looper.
            long deadline = System.currentTimeMillis() + 20000;
            while (listener.got.size() < 2 && System.currentTimeMillis() < deadline)
                Thread.sleep(10);
            // one dispatch thread: the events come in order, the online one only to the ProfileEvent method
            assertEquals(2, listener.got.size());
            assertTrue(listener.got.get(0) instanceof UserOnlineEvent);
            assertEquals(2, ((UserOnlineEvent) listener.got.get(0)).userId);
            assertTrue(listener.got.get(1) instanceof UserOfflineEvent);
            assertEquals(3, ((UserOfflineEvent) listener.got.get(1)).userId);
        } finally {
            // Unregisters even on failure, so the static dispatcher keeps no listener from this
            // test.
            EventDispatcher.unregister(listener);
        }
    }
}
