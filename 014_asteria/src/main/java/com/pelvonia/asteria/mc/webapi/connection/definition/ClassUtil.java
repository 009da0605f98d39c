/*
 * Reflectively instantiates a class named by a string, through either its public no-argument
 * constructor or a public constructor matching given parameter types. These failures come back as
 * null, not as exceptions: class not found, no matching constructor, inaccessible or abstract
 * class, and, in the parameterized form only, a constructor that throws. The overloads that take a
 * Class also return null when the created object is not an instance of it.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ClassUtil {
    public static Object newInstance(String classname) {
        try {
            Class clazz = Class.forName(classname);
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            return null;
        }
    }

    public static Object newInstance(String classname, Class clazz) {
        Object ret = newInstance(classname);
        // The object is already constructed when this check fails, so a mismatched class still has
        // its constructor run.
        if (ret != null && !(clazz.isInstance(ret))) {
            ret = null;
        }
        return ret;
    }

    public static Object newInstance(String classname, Class[] paramTypes, Object[] params) {
        try {
            Class clazz = Class.forName(classname);
            Constructor c = clazz.getConstructor(paramTypes);
            return c.newInstance(params);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | ClassNotFoundException |
                InvocationTargetException e) {
            return null;
        }
    }

    public static Object newInstance(String classname, Class[] paramTypes, Object[] params, Class clazz) {
        Object ret = newInstance(classname, paramTypes, params);
        if (ret != null && !(clazz.isInstance(ret))) {
            ret = null;
        }
        return ret;
    }

    public static Object newInstance(String classname, String arg) {
        Class<?>[] paramTypes = {String.class};
        Object[] params = {arg};
        return newInstance(classname, paramTypes, params);
    }

    public static Object newInstance(String classname, String arg, Class clazz) {
        Class<?>[] paramTypes = {String.class};
        Object[] params = {arg};
        return newInstance(classname, paramTypes, params, clazz);
    }

}
