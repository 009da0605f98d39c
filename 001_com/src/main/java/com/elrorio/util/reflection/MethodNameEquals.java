package com.elrorio.util.reflection;

import com.elrorio.util.functor.UnaryPredicate;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * {@link UnaryPredicate} that evaluates incoming {@link Method} instance
 * against method name pattern specified.
 */
public class MethodNameEquals extends UnaryPredicate<Method> {
    private final Pattern regex;

    /**
     * Based on pattern specified compiles corresponding {@link Pattern} instance.
     *
     * @param regex method name pattern
     */
    public MethodNameEquals(String regex) {
        // An invalid pattern fails here with PatternSyntaxException.
        this.regex = Pattern.compile(regex);
    }

    /**
     * Checks whether {@link Method#getName()} matches name specified.
     *
     * @param value {@link Method} to be evaluated
     * @return {@code true} if it passes otherwise returns {@code false}
     */
    @Override
    public boolean evaluate(Method value) {
        // The whole name must match: get.+ matches getName, but neither get nor forget.
        return regex.matcher(value.getName()).matches();
    }

    @Override
    public String toString() {
        return "MethodNamePredicate{" +
               "regex='" + regex + '\'' +
               '}';
    }
}
