package com.elrorio.util.reflection;

import com.elrorio.util.CollectionTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.collections.Algorithms;
import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

/**
 * {@link UnaryFunction} that acts as method finder for declared or inherited methods.
 */
public class MethodFinder extends UnaryFunction<Class, Method> {

    private final UnaryPredicate<? super Method> predicate;

    /**
     * Tries to find {@link Method} instance for provided class and predicate.
     * Searches recursively.
     *
     * @param aClass search context
     * @param predicate selection criteria
     * @return {@link Method}
     */
    public static Method find(Class aClass, UnaryPredicate<? super Method> predicate) {
        if (aClass == null) {
            return null;
        }
        // Methods declared here, of any access, are searched first, and the superclass only when
        // none matches, so an override in a subclass wins. The recursion ends with null after a
        // type with no superclass, such as Object or an interface. Among several matches in one
        // class, the result follows getDeclaredMethods order, which is unspecified.
        Method ret = Algorithms.find(aClass.getDeclaredMethods(), predicate);
        return ret != null ? ret : find(aClass.getSuperclass(), predicate);
    }

    /**
     * Locates all setters that match predicate.
     * Scans public methods and methods declared in the class itself.
     *
     * @param aClass search target
     * @param predicate extra criteria
     * @return array of matching setters
     */
    public static Method[] findSetters(Class aClass, UnaryPredicate<Method> predicate) {
        // The pattern must match the whole name, so a method named just set is excluded.
        Collection<Method> methods = Algorithms.copyIf(getMethods(aClass), new MethodNameEquals("set.+").and(predicate));
        return methods.toArray(new Method[methods.size()]);
    }

    /**
     * Locates all getters that match predicate.
     * Scans public methods and methods declared in the class itself.
     *
     * @param aClass search target
     * @param predicate extra criteria
     * @return array of matching getters
     */
    public static Method[] findGetters(Class aClass, UnaryPredicate<Method> predicate) {
        // The predicate applies to both prefixes: (get or is) and predicate.
        Collection<Method> methods = Algorithms.copyIf(getMethods(aClass),
                                            new MethodNameEquals("get.+").or(
                                                    new MethodNameEquals("is.+")).and(predicate));
        return methods.toArray(new Method[methods.size()]);
    }

    /**
     * Union of all public methods, inherited ones included, and every method declared here. A
     * public method declared here appears only once.
     */
    private static Collection<Method> getMethods(Class aClass) {
        Set<Method> ret = CollectionTools.set(aClass.getMethods());
        Set<Method> methods = CollectionTools.set(aClass.getDeclaredMethods());
        ret.addAll(methods);
        return ret;
    }

    /**
     * @param predicate method selection criteria
     */
    public MethodFinder(UnaryPredicate<? super Method> predicate) {
        Parameters.assertNotNull(predicate);
        this.predicate = predicate;
    }

    @Override
    public Method evaluate(Class value) {
        return find(value, predicate);
    }

    @Override
    public String toString() {
        return "MethodFind{" +
               "predicate=" + predicate +
               '}';
    }
}
