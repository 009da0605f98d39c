package com.elrorio.util.reflection;

import com.elrorio.util.Parameters;
import com.elrorio.util.collections.Algorithms;
import com.elrorio.util.collections.TransformIterator;
import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/**
 * {@link UnaryFunction} that wraps {@link Method#invoke(Object, Object...)}
 * logic. Invokes methods that match predicate for provided target.
 */
public class MethodInvoker<T> extends UnaryFunction<Object, T> {

    private final UnaryPredicate<? super Method> predicate;
    private final Object[] args;

    /**
     * Tries to look for {@link Method} instance using {@link MethodFinder} and
     * invoke it using provided arguments.
     *
     * @param target invocation target. May be {@link Class} to invoke static methods.
     * @param predicate method selection criteria
     * @param args arguments to use when invoking method
     * @param <T> expected return type
     * @return {@link Method}'s invocation result
     * @throws ReflectionException in case of any problems
     */
    public static <T> T invoke(Object target, UnaryPredicate<? super Method> predicate, Object... args)
            throws ReflectionException {
        try {
            // A Class target makes the lookup run on that class for static methods. The Class
            // object is still passed as the receiver, which invoke ignores for static methods.
            // Methods of java.lang.Class itself are therefore not reached this way.
            Class aClass = target instanceof Class ? (Class) target : target.getClass();
            Method method = MethodFinder.find(aClass, predicate);
            // Lets private or protected methods found by MethodFinder be called.
            method.setAccessible(true);
            // Unchecked cast: a wrong T fails only at the caller's assignment.
            return (T) method.invoke(target, args);
        }
        catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Looks for method matching name and parameter types and invokes it on
     * provided target using provided arguments.
     *
     * @param target invocation target. May be {@link Class} to invoke static methods
     * @param methodName method name
     * @param argTypes method parameter types
     * @param args actual arguments to pass into method when running invocation
     * @param <T> expected return type
     * @return {@link Method}'s invocation result
     * @throws ReflectionException in case of any problems
     */
    public static <T> T invoke(Object target, String methodName, Class[] argTypes, Object... args)
            throws ReflectionException {
        // Exact types are required. A primitive parameter must be given as its wrapper class, so
        // an int parameter needs Integer.class. methodName is a regular expression.
        return invoke(target,
                      new MethodNameEquals(methodName).and(new MethodParametersEqual(true, argTypes)),
                      args);
    }

    /**
     * Locates and invokes method using provided target, method name and actual arguments.
     * Method name must match pattern and parameters must accept the argument types.
     *
     * @param target invocation target. May be {@link Class} to invoke static methods
     * @param methodName method name pattern to look for
     * @param args invocation arguments
     * @param <T> expected return type
     * @return {@link Method}'s invocation result
     * @throws ReflectionException in case of any problems
     */
    public static <T> T invoke(Object target, String methodName, Object... args) throws ReflectionException {
        // Types come from the runtime classes of args, and a null argument matches any parameter
        // type. Primitive parameters accept boxed arguments but not widening, so an Integer does
        // not match a long.
        Collection<Class> actualTypes = Algorithms.copy(TransformIterator.iterator(args, new ObjectClass()));
        return invoke(target,
                      new MethodNameEquals(methodName).and(new MethodParametersEqual(false, actualTypes)),
                      args);
    }

    /**
     * Looks for setter method for instance provided and invokes it with argument provided.
     *
     * @param target invocation target
     * @param propertyName property name
     * @param argument invocation argument
     * @throws ReflectionException in case of any problems
     */
    public static void setProperty(Object target, String propertyName, Object argument) throws ReflectionException {
        // propertyName must use the method's capitalization: Name finds setName.
        invoke(target, "set" + propertyName, argument);
    }

    /**
     * Looks for getters in target and invokes the one that matches property name provided.
     *
     * @param target invocation target
     * @param propertyName property name
     * @param argument invocation argument
     * @param <T> expected return type
     * @return getters result
     * @throws ReflectionException in case of any problems
     */
    public static <T> T getProperty(Object target, String propertyName, Object argument)
            throws ReflectionException {
        // Matches by name only. The first getX or isX found is invoked with this single argument.
        return invoke(target, new MethodNameEquals("get" + propertyName).or(new MethodNameEquals("is" + propertyName)), argument);
    }

    public static <T> T getProperty(Object target, String propertyName)
            throws ReflectionException {
        return invoke(target, new MethodNameEquals("get" + propertyName).or(new MethodNameEquals("is" + propertyName)));
    }

    public MethodInvoker(UnaryPredicate<? super Method> predicate, Object... args) {
        Parameters.assertNotNull(predicate);
        this.predicate = predicate;
        this.args = args;
    }

    @Override
    public T evaluate(Object value) {
        try {
            return invoke(value, predicate, args);
        }
        catch (Exception e) {
            // Rewrapped as unchecked because evaluate declares no checked exceptions.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return "MethodInvoker{" +
               "predicate=" + predicate +
               ", args=" + Arrays.asList(args) +
               '}';
    }
}
