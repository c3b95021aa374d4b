/*
 * Reads, writes and calls members of other classes by name or by declared-field index through Java
 * reflection, forcing access on each Field or Method it touches. Overloads without a Class use
 * obj.getClass(). getDeclaredField and getDeclaredMethod see only members declared on that exact
 * class, so inherited members need the explicit-Class overload. Lookup and access errors are
 * printed and become null results or skipped writes, except in setFinalField, which lets access
 * errors propagate. printFields and dumpFields log each field with its index for the
 * position-based overloads.
 */
package ru.quavorio.sovalite.utils.general;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.quavorio.sovalite.utils.debugging.Logger;

public class ReflectionUtil {

    /**
     * Before writing, reflects on the Field class itself to set this Field's own type entry to
     * null and, when object is null (a static target), its slot entry to 0. If either entry is
     * absent, the NoSuchFieldException is only logged and the plain write is still tried.
     */
    public static void setFinalField(Field field, Object object, Object newValue) throws SecurityException, IllegalArgumentException, IllegalAccessException {
        try {
            Field modifiers = Field.class.getDeclaredField("type");
            modifiers.setAccessible(true);
            modifiers.set(field, null);
            if (object == null) { // if it's a static field
                modifiers = Field.class.getDeclaredField("slot");
                modifiers.setAccessible(true);
                modifiers.set(field, 0);
            }
        } catch (NoSuchFieldException e) {
            Logger.d("sova-roundmsgs", "Caught nosuchfield on setting final field, trying to ignore...");
        }
        field.setAccessible(true);
        field.set(object, newValue);
    }

    public static <T> T getObject(Object obj, String fieldName) {
        return getObject(obj, obj.getClass(), fieldName);
    }

    /**
     * position indexes the array from getDeclaredFields, whose order the Java API does not
     * guarantee, so indices should be checked with printFields. An out-of-range index or a failed
     * read prints the exception and returns null, and the unchecked cast to T fails only at the
     * caller.
     */
    public static <T> T getObject(Object obj, Class<?> cl, int position) {
        try {
            Field field = cl.getDeclaredFields()[position];
            field.setAccessible(true);
            return (T) field.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T getObject(Object obj, int position) {
        return getObject(obj, obj.getClass(), position);
    }

    public static <T> T getObject(Object obj, Class<?> cl, String fieldName) {
        try {
            Field field = cl.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setObject(Object obj, String fieldName, Object newValue) {
        setObject(obj, obj.getClass(), fieldName, newValue);
    }

    /**
     * A missing field or a rejected value is printed and the write is skipped, so the caller
     * cannot tell that it failed.
     */
    public static void setObject(Object obj, Class<?> cl, String fieldName, Object newValue) {
        try {
            Field field = cl.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, newValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printFields(Class<?> cl) {
        try {
            for (int i = 0; i < cl.getDeclaredFields().length; i++) {
                Field f = cl.getDeclaredFields()[i];
                Logger.d("sova-reflection", "Found field " + f.getName() + "(" + f.getType().getName() + ";" + i + ") in class " + cl.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dumpFields(Object obj) {
        dumpFields(obj.getClass(), obj);
    }

    /**
     * obj may be null only for static fields. An exception on any field ends the loop, leaves the
     * remaining fields unlogged and skips restoring that field's accessibility.
     */
    public static void dumpFields(Class<?> cl, Object obj) {
        try {
            for (int i = 0; i < cl.getDeclaredFields().length; i++) {
                Field f = cl.getDeclaredFields()[i];
                boolean wasAccessible = f.isAccessible();
                f.setAccessible(true);
                Logger.d("sova-reflection", "Found field " + f.getName() + "(" + f.getType().getName() + ";" + i + ";"+ f.get(obj) + ") in class " + cl.getName());
                f.setAccessible(wasAccessible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setObject(Object obj, int position, Object newValue) {
        setObject(obj, obj.getClass(), position, newValue);
    }

    public static void setObject(Object obj, Class<?> cl, int position, Object newValue) {
        try {
            Field field = cl.getDeclaredFields()[position];
            field.setAccessible(true);
            field.set(obj, newValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static <T> T invokeMethod(Object obj, String methodName) {
        return invokeMethod(obj, methodName, new Class<?>[0]);
    }

    public static <T> T invokeMethod(Object obj, String methodName, Class<?>[] parameteTypes, Object... objects) {
        return invokeMethod(obj, obj.getClass(), methodName, parameteTypes, objects);
    }

    /**
     * When getMethod fails it returns null, and the invoke call on that null throws; the exception
     * is caught and printed. A missing method and a method that returns null therefore both yield
     * null.
     */
    public static <T> T invokeMethod(Object obj, Class<?> cls, String methodName, Class<?>[] parameterType, Object... objects) {
        try {
            Method method = getMethod(cls, methodName, parameterType);
            return (T) method.invoke(obj, objects);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Method getMethod(Class<?> c, String methodName, Class<?>... parameterType) {
        try {
            Method method = c.getDeclaredMethod(methodName, parameterType);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
