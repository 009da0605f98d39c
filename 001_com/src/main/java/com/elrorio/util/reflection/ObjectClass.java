package com.elrorio.util.reflection;

import com.elrorio.util.functor.UnaryFunction;

/**
 * {@link UnaryFunction} that extracts actual class from {@link Object}.
 */
public class ObjectClass extends UnaryFunction<Object, Class> {
    /**
     * Extracts actual class from instance specified.
     *
     * @param value component to extract class from
     * @return {@link Object#getClass()} value if not {@code null}. Returns
     *      {@code null} if input is {@code null}
     */
    @Override
    public Class evaluate(Object value) {
        // A null value maps to null, which ReflectionTools.match accepts for any parameter in
        // non-explicit mode.
        return value != null ? value.getClass() : null;
    }
}
