/*
 * invokeMethod walks the target's class chain, checks each declared method's name and parameter
 * types against the arguments through accepts, which uses box to compare primitives as their
 * wrappers, and invokes the first match.
 */
package com.veltevio.sdk.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * Calls the method of the given name whose parameters take the arguments, searching the
     * target's class and then its superclasses. Boxed arguments match primitive parameters, and
     * non-public methods are made accessible.
     */
    public static Object invokeMethod(Object target, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // The first fitting method wins; getDeclaredMethods returns no particular order,
                // so two overloads that both accept the arguments may resolve either way, while a
                // subclass match always hides a superclass one.
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        // Only superclasses are searched, so methods declared only in interfaces are never found
        // and end here too.
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = box(types[i]);
            // A null argument fits any reference parameter but never a primitive; a non-null one
            // must be an instance of the boxed type, e.g. Integer 5 fits int but not long.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        // Every remaining primitive is char, since void never appears as a parameter type.
        return Character.class;
    }
}
