/*
 * Values that can be ordered against one another and that report both their raw object and a type
 * tag taken from the fixed ImmutableValueType constants.
 */
package com.pelvonia.asteria.util.value;

/**
 * Сравниваемые неизменяемые значения.
 */
public interface ImmutableValue extends Comparable<ImmutableValue> {
    /**
     * Because the constructor is private, the seven constants below are the only instances, so
     * tags can be compared by identity; toString returns the name each was built with.
     */
    class ImmutableValueType {

        public static final ImmutableValueType TYPE_UNKNOWN  = new ImmutableValueType("TYPE_UNKNOWN");
        public static final ImmutableValueType TYPE_INTEGER  = new ImmutableValueType("TYPE_INTEGER");
        public static final ImmutableValueType TYPE_DOUBLE   = new ImmutableValueType("TYPE_DOUBLE");
        public static final ImmutableValueType TYPE_DECIMAL  = new ImmutableValueType("TYPE_DECIMAL");
        public static final ImmutableValueType TYPE_STRING   = new ImmutableValueType("TYPE_STRING");
        public static final ImmutableValueType TYPE_DATETIME = new ImmutableValueType("TYPE_DATETIME");
        public static final ImmutableValueType TYPE_BINARY   = new ImmutableValueType("TYPE_BINARY");
     
        private final String myName;

        private ImmutableValueType(String name) {
            myName = name;
        }

        @Override
        public String toString() {
            return myName;
        }
    }

    Object getImmutableValueObject();

    ImmutableValueType getImmutableValueType();
}
