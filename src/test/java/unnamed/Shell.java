package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.audio.PlayerController;
import ru.quavorio.sovalite.core.audio.PlayerService;

/**
 * Test helper: MainActivity as a user has it (started with the account that StubSession stored), driven by what a
 * user sees and taps. close() leaves it as Android does when the user leaves the app (its page stacks go with it).
 */
public final class Shell implements AutoCloseable {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    /** Taps the bottom bar's item at this position (the default dock: news, discover, dialogs, notifications, more). */
    public Shell tab(int position) {
        ((AHBottomNavigation) activity.findViewById(R.id.bottom_nav)).setCurrentItem(position);
        return this;
    }

    /** The shown view that displays this text, waited for. */
    public View text(String text) throws InterruptedException {
        return await(() -> find(activity.getWindow().getDecorView(), text));
    }

    public View text(int stringId) throws InterruptedException {
        return text(activity.getString(stringId));
    }

    /** Waits for the view that shows this text and taps it (or the row that holds it) as a finger would. */
    public void tap(String text) throws InterruptedException {
        click(text(text));
    }

    public void tap(int stringId) throws InterruptedException {
        tap(activity.getString(stringId));
    }

    /** The shown view with this text in the newest window that holds it (a dialog or popup over the activity), waited for. */
    public View window(String text) throws InterruptedException {
        return await(() -> {
            String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
            for (int i = names.length - 1; i >= 0; i--) {
                View root = WindowManagerGlobal.getInstance().getRootView(names[i]);
                if (root.isLayoutRequested()) return null; // a window just opened: wait until it is laid out
                View found = find(root, text);
                // on the screen, not in a sheet moved below it
                if (found != null && found.getGlobalVisibleRect(new android.graphics.Rect())) return found;
            }
            return null;
        });
    }

    /** What the lookup finds in the newest window where it finds something, waited for. */
    private static View inWindows(Function<View, View> lookup) throws InterruptedException {
        return await(() -> {
            String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
            for (int i = names.length - 1; i >= 0; i--) {
                View found = lookup.apply(WindowManagerGlobal.getInstance().getRootView(names[i]));
                if (found != null) return found;
            }
            return null;
        });
    }

    public View window(int stringId) throws InterruptedException {
        return window(activity.getString(stringId));
    }

    /** Taps the view, or the row of a list (a popup menu's item) or the view with a click listener that holds it. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The player service that a tap on a track binds to: a new app process has none bound (an earlier test in this JVM
     * may have left one), and Android would create it for the binding.
     */
    public static PlayerService player() throws ReflectiveOperationException {
        Field bound = PlayerController.class.getDeclaredField("playerService");
        bound.setAccessible(true);
        bound.set(null, null);
        PlayerService service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class), service.onBind(null));
        return service;
    }

    /** The shown view with this id in the newest window that holds it, waited for; where pages stacked on each other hold it, the top one's. */
    public View view(int id) throws InterruptedException {
        return inWindows(root -> last(root, id));
    }

    private static View last(View view, int id) {
        View found = view.getId() == id && view.isShown() ? view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = last(((ViewGroup) view).getChildAt(i), id);
                if (inner != null) found = inner;
            }
        return found;
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The value once it is not null, running the main looper (and real time: replies come on other threads). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 20 s of real time: on a loaded machine the server's replies take a while
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            T v = value.get();
            if (v != null) return v;
            idle(100);
        }
        throw new AssertionError("timed out");
    }

    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis / 2);
    }

    @Override
    public void close() {
        activity.finish();
        controller.pause().stop().destroy();
        // as a new process would: the next MainActivity gets its own page stacks, not those that a late reply to this one recreated
        StateRegistry.stateIdsByName.remove(MainActivity.class.getName());
    }
}
