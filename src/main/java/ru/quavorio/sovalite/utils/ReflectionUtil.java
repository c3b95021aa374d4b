/*
 * Static reflection helpers that read, write and invoke members by name or by position in
 * getDeclaredFields(), making each member accessible first. Most helpers catch every exception,
 * print its stack trace and then return null or do nothing, so a null result can mean a null value
 * or a failed lookup. setFinalField is the exception: access errors propagate to the caller.
 * Overloads without a class argument use instance.getClass(), which sees only members declared in
 * the runtime class itself, so superclass members need an explicit class.
 */
package ru.quavorio.sovalite.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("all")
public class ReflectionUtil {
    /**
     * Before the normal write, this overwrites the private type field of the given Field object
     * with null. For a static target (null instance) it also sets that Field's slot field to 0, so
     * the passed Field object itself is changed. If the runtime's Field class has no type field,
     * the exception leaves the try block and the slot step is skipped as well; the miss is only
     * logged. Access errors from the final set are thrown to the caller.
     */
    public static void setFinalField(Field field, Object instance, Object object) throws SecurityException, IllegalArgumentException, IllegalAccessException {
        try {
            Field typeField = Field.class.getDeclaredField("type");
            typeField.setAccessible(true);
            typeField.set(field, null);
            if (instance == null) {
                // static field: reset the internal "slot" of the Field
                typeField = Field.class.getDeclaredField("slot");
                typeField.setAccessible(true);
                typeField.set(field, 0);
            }
        } catch (NoSuchFieldException e) {
            Logger.d("sova-roundmsgs", "Caught nosuchfield on setting final field, trying to ignore...");
        }
        field.setAccessible(true);
        field.set(instance, object);
    }

    public static <T> T getObject(Object instance, String name) {
        // instance must be non-null: getClass() runs outside any try, so a null instance throws
        // NullPointerException to the caller.
        return (T) getObject(instance, instance.getClass(), name);
    }

    /**
     * index refers to the array returned by getDeclaredFields(), whose order the platform does not
     * specify, so an index only holds for the runtime it was found on, for example by printFields.
     * An out-of-range index is caught and yields null.
     */
    public static <T> T getObject(Object instance, Class<?> clazz, int index) {
        T object = null;
        try {
            Field field = clazz.getDeclaredFields()[index];
            field.setAccessible(true);
            // The cast to T is unchecked because of erasure, so a wrong type shows up as a
            // ClassCastException at the caller's assignment, not here.
            object = (T) field.get(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static <T> T getObject(Object instance, int index) {
        return getObject(instance, instance.getClass(), index);
    }

    public static <T> T getObject(Object instance, Class<?> clazz, String name) {
        T object = null;
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            object = (T) field.get(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void setObject(Object instance, String name, Object object) {
        setObject(instance, instance.getClass(), name, object);
    }

    public static void setObject(Object instance, Class<?> clazz, String name, Object object) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(instance, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printFields(Class<?> clazz) {
        try {
            for (int i = 0; i < clazz.getDeclaredFields().length; i ++) {
                Field field = clazz.getDeclaredFields()[i];
                Logger.d("sova-reflection", "Found field " + field.getName() + "(" + field.getType().getName() + ";" + i + ") in class " + clazz.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dumpFields(Object instance) {
        dumpFields(instance.getClass(), instance);
    }

    public static void dumpFields(Class<?> clazz, Object instance) {
        try {
            for (int i = 0; i < clazz.getDeclaredFields().length; i ++) {
                Field field = clazz.getDeclaredFields()[i];
                // The previous accessibility flag is restored after each successful read. Any
                // exception ends the whole loop, so the remaining fields are not logged.
                boolean wasAccsible = field.isAccessible();
                field.setAccessible(true);
                Logger.d("sova-reflection", "Found field " + field.getName() + "(" + field.getType().getName() + ";" + i + ";" + field.get(instance) + ") in class " + clazz.getName());
                field.setAccessible(wasAccsible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setObject(Object instance, int index, Object object) {
        setObject(instance, instance.getClass(), index, object);
    }

    public static void setObject(Object instance, Class<?> clazz, int index, Object object) {
        try {
            Field field = clazz.getDeclaredFields()[index];
            field.setAccessible(true);
            field.set(instance, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static <T> T invokeMethod(Object instance, String name) {
        // The empty Class array makes getDeclaredMethod match only an overload that takes no
        // parameters.
        return invokeMethod(instance, name, new Class<?>[0]);
    }

    public static <T> T invokeMethod(Object instance, String name, Class<?>[] paramTypes, Object... params) {
        return invokeMethod(instance, instance.getClass(), name, paramTypes, params);
    }

    public static <T> T invokeMethod(Object instance, Class<?> clazz, String name, Class<?>[] paramTypes, Object... params) {
        T result = null;
        try {
            // On failure getMethod returns null, and method.invoke then throws a
            // NullPointerException that is caught below. Exceptions thrown by the target method
            // arrive wrapped in InvocationTargetException and are also swallowed, so the call
            // returns null.
            Method method = getMethod(clazz, name, paramTypes);
            result = (T) method.invoke(instance, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Method getMethod(Class<?> clazz, String name, Class<?> ... paramTypes) {
        Method method = null;
        try {
            // getDeclaredMethod needs the exact parameter types and does not search superclasses
            // or interfaces.
            method = clazz.getDeclaredMethod(name, paramTypes);
            method.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return method;
    }
}
