/*
 * Turns long-poll update arrays into event objects by numeric type and delivers posted events to
 * annotated methods of registered owners on one background handler thread. Event classes are
 * registered in the static block: each is instantiated and its getType() recorded, and parseEvent
 * uses that table. An owner's class is scanned by reflection for public MethodAnnotation methods
 * taking one LongPollEvent subclass. The resulting bindings are cached per class and linked per
 * owner. postEvent queues a dispatch and records the post time in AppSettings.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;

import ru.quavorio.sovalite.core.AppSettings;

public class EventDispatcher {
    /**
     * Maps each owner to the binding list cached for its class in listenersByClass. The same list
     * object is shared, not copied. Reads and writes of this map synchronize on the map itself.
     */
    private static HashMap<Object, List<ListenerBinding>> listenersByOwner = new HashMap<>();
    /**
     * Maps an event type id to its class. A later registration with the same id replaces the
     * earlier class.
     */
    private static SparseArray<Class<? extends LongPollEvent>> eventTypes = new SparseArray<>();
    private static HashMap<Class<?>, List<ListenerBinding>> listenersByClass = new HashMap<>();
    /**
     * One thread serves every dispatch, so events reach listeners in the order they were posted.
     */
    private static HandlerThread dispatchThread = new HandlerThread("", 5);
    private static Handler dispatchHandler;

    static {
        dispatchThread.start();
        dispatchHandler = new Handler(dispatchThread.getLooper());

        registerEventType(ForwardedMessageEvent.class);
        registerEventType(NewMessageEvent.class);
        registerEventType(TypingUpdateEvent.class);
        registerEventType(ReadUpdateEvent.class);
        registerEventType(ReadMarkEvent.class);
        registerEventType(ChatPairEvent.class);
        registerEventType(ProfileEvent.class);
        registerEventType(NotificationFlagEvent.class);
        registerEventType(PeerSoundEvent.class);
        registerEventType(UnreadCounterEvent.class);
        // The friends lists' readings of events 8 and 9; listeners of the parent types still
        // get them.
        registerEventType(UserOnlineEvent.class);
        registerEventType(UserOfflineEvent.class);
    }

    /**
     * Returns null for an empty array or an id with no registered class. Any failure while
     * instantiating or parsing is rethrown wrapped in RuntimeException. Example: [80, 3] yields an
     * UnreadCounterEvent with count 3.
     */
    public static LongPollEvent parseEvent(JSONArray values) {
        if (values.length() < 1) {
            return null;
        }
        try {
            int id = values.getInt(0);
            if (eventTypes.get(id) == null) {
                return null;
            }
            // A new instance is made per update, so every registered class needs an accessible
            // no-argument constructor.
            LongPollEvent instance = eventTypes.get(id).newInstance();
            instance.parse(values);
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The class is instantiated only to read its getType() value. If instantiation fails, the
     * stack trace is printed and the class stays unregistered.
     */
    public static void registerEventType(Class<? extends LongPollEvent> clazz) {
        try {
            LongPollEvent instance = clazz.newInstance();
            int type = instance.getType();
            eventTypes.put(type, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void postEvent(LongPollEvent event) {
        // Delivery happens later on dispatchThread, but the timestamp is recorded immediately on
        // the caller's thread. LongPollManager's periodic task compares against this timestamp.
        dispatchHandler.post(() -> dispatchOnHandler(event));
        AppSettings.setLastLongpollEvent(System.currentTimeMillis());
    }

    private static void dispatchOnHandler(LongPollEvent event) {
        dispatchToListeners(event, false, 0);
    }

    /**
     * Dispatch runs over a copy taken under the lock, so owners that register or unregister on
     * other threads meanwhile do not disturb it.
     */
    private static void dispatchToListeners(LongPollEvent event, boolean unsafe, int index) {
        HashMap<Object, List<ListenerBinding>> data;
        synchronized (listenersByOwner) {
            data = new HashMap<>(listenersByOwner);
        }
        // If a ConcurrentModificationException surfaces, the whole dispatch restarts from a fresh
        // snapshot. Owners visited before that point then receive the event a second time.
        Iterator<Map.Entry<Object, List<ListenerBinding>>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, List<ListenerBinding>> entry;
            try {
                entry = iterator.next();
            } catch (ConcurrentModificationException e) {
                dispatchToListeners(event, true, index);
                return;
            }
            Object owner = entry.getKey();
            for (ListenerBinding binding : entry.getValue()) {
                // Matching uses isInstance, so a method declared for a parent type such as
                // FlagEvent also receives FlagAddEvent and FlagResetEvent.
                if (binding.eventClass.isInstance(event)) {
                    try {
                        // An exception from one listener is logged, and the loop moves on to the
                        // next binding and owner.
                        binding.method.invoke(owner, event);
                    } catch (Exception e) {
                        Logger.logException("longpoll-exception", e);
                    }
                }
            }
            index++;
        }
    }

    /**
     * The object's runtime class is scanned only the first time it is seen. Registering an equal
     * owner again replaces its earlier entry.
     */
    public static void register(Object object) {
        Class<?> clazz = object.getClass();
        if (!listenersByClass.containsKey(clazz)) {
            scanListenerMethods(clazz);
        }
        synchronized (listenersByOwner) {
            listenersByOwner.put(object, listenersByClass.get(clazz));
        }
    }

    /**
     * Bindings come from clazz rather than from the object's own class. If the object is not an
     * instance of clazz, Method.invoke fails at dispatch and the failure is only logged.
     */
    public static void registerForClass(Object object, Class<?> clazz) {
        if (!listenersByClass.containsKey(clazz)) {
            scanListenerMethods(clazz);
        }
        synchronized (listenersByOwner) {
            listenersByOwner.put(object, listenersByClass.get(clazz));
        }
    }

    public static void scanListenerMethods(Class<?> clazz) {
        if (listenersByClass.containsKey(clazz)) {
            return;
        }
        List<ListenerBinding> list = new ArrayList<>();
        // getMethods returns only public methods, including inherited ones, so non-public
        // annotated methods are never bound.
        for (Method m : clazz.getMethods()) {
            if (m.isAnnotationPresent(MethodAnnotation.class) && m.getParameterTypes().length == 1) {
                Class<?> evClass = m.getParameterTypes()[0];

                Class<?> eventClass = evClass;
                boolean matches = false;
                // Walks the superclass chain of the parameter type and accepts it only when
                // LongPollEvent is a strict ancestor. NewMessageEvent matches on the first step. A
                // String parameter reaches Object and is skipped. A parameter typed LongPollEvent
                // itself is also skipped.
                while (true) {
                    eventClass = eventClass.getSuperclass();
                    if (Objects.equals(eventClass, Object.class) || eventClass == null) {
                        break;
                    }
                    if (eventClass.equals(LongPollEvent.class)) {
                        matches = true;
                        break;
                    }
                }
                if (!matches) {
                    continue;
                }

                ListenerBinding binding = new ListenerBinding();
                binding.method = m;
                binding.eventClass = (Class<? extends LongPollEvent>) evClass;
                list.add(binding);
            }
        }
        // Even an empty list is cached, so a class without listeners is not rescanned on later
        // registrations.
        listenersByClass.put(clazz, list);
    }

    public static void scheduleScan(Class<?> clazz) {
        // The scan is queued on the dispatch thread, so it runs in order with pending dispatches.
        dispatchHandler.post(() -> scanClass(clazz));
    }

    private static void scanClass(Class clazz) {
        scanListenerMethods(clazz);
    }

    /**
     * An owner removed while a dispatch is already iterating its snapshot can still receive that
     * one event.
     */
    public static void unregister(Object object) {
        synchronized (listenersByOwner) {
            listenersByOwner.remove(object);
        }
    }

    /**
     * Pairs one annotated method with the event class its single parameter accepts.
     */
    private static class ListenerBinding {
        Method method;
        Class<? extends LongPollEvent> eventClass;
    }
}
