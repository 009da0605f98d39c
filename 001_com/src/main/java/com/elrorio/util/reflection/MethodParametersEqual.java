package com.elrorio.util.reflection;

import com.elrorio.util.functor.UnaryPredicate;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/**
 * {@link UnaryPredicate} that evaluates incoming {@link Method} instance
 * parameter types against expectation.
 */
public class MethodParametersEqual extends UnaryPredicate<Method> {

    private final boolean explicit;
    private final Class[] parameterTypes;

    /**
     * @param explicit whether or not exact match of parameter types is required.
     *                 if set to {@code false} then acts as check for assignable
     *                 types
     * @param parameterTypes parameter types
     */
    public MethodParametersEqual(boolean explicit, Class... parameterTypes) {
        this.explicit = explicit;
        // The array is kept as given, so later changes the caller makes to it change the matching.
        this.parameterTypes = parameterTypes;
    }

    /**
     * Creates instance from a collection of parameter types.
     *
     * @param explicit whether or not exact match of parameter types is required.
     *                 if set to {@code false} then acts as check for assignable
     *                 types
     * @param parameterTypes parameter types to match against
     */
    public MethodParametersEqual(boolean explicit, Collection<Class> parameterTypes) {
        this(explicit, parameterTypes.toArray(new Class[parameterTypes.size()]));
    }

    @Override
    public boolean evaluate(Method value) {
        // Parameter counts must agree. In non-explicit mode a null entry accepts any parameter
        // type; in explicit mode it never matches.
        return ReflectionTools.match(value.getParameterTypes(), parameterTypes, explicit);
    }

    @Override
    public String toString() {
        return "MethodParametersEqual {" +
               "explicit=" + explicit +
               ", parameterTypes=" + Arrays.asList(parameterTypes) +
               '}';
    }
}
