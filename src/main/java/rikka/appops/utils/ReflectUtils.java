/*
 * Reflection helpers that open non-public members: setAccessible(true) lets getFieldValue read a
 * private field and lets getDeclaredMethod return a private method that can be invoked.
 */
package rikka.appops.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {

    public static Object getFieldValue(Object obj, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException here, and the three-argument overload then
        // returns its default.
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    /** defaultValue where the object's class has no such field. */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Object obj, String fieldName, T defaultValue) throws IllegalAccessException {
        try {
            // The cast is unchecked, so a wrong T only fails with ClassCastException where the
            // caller uses the result.
            return (T) getFieldValue(obj, fieldName);
        } catch (NoSuchFieldException e) {
            return defaultValue;
        }
    }

    public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method;
    }
}
