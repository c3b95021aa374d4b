/*
 * Reads and writes fields and calls methods by name through reflection, making private members
 * accessible first. Any failure is printed: getters and invokers then return null, and setters do
 * nothing, so callers must handle null. The lookups use getDeclaredField and getDeclaredMethod, so
 * they find only members declared on the given class itself, not inherited ones.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflect {
    public static <T> T getField(Object parent, String name) {
        // Uses the object's runtime class, so a field declared in a superclass needs the overload
        // that takes cls.
        return getField(parent, parent.getClass(), name);
    }

    public static <T> T getField(Object parent, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            // This is an unchecked cast, so a wrong T surfaces as a ClassCastException where the
            // caller uses the result.
            return (T) f.get(parent);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setField(Object parent, String name, Object value) {
        setField(parent, parent.getClass(), name, value);
    }

    public static void setField(Object parent, Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(parent, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static <T> T invokeMethod(Object parent, Class<?> cls, String name, Class<?>[] argTypes, Object... arguments) {
        try {
            // When getMethod returns null, invoke throws a NullPointerException, which is caught
            // and turned into null.
            Method m = getMethod(cls, name, argTypes);
            // A void method also yields null, the same as a failure.
            return (T) m.invoke(parent, arguments);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... argTypes) {
        try {
            Method method = cls.getDeclaredMethod(name, argTypes);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
