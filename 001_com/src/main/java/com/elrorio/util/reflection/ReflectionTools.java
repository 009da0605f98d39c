/*
 * Keeps a fixed table from the nine primitive type names to their primitive and wrapper classes.
 * It also compares a method's declared parameter types with actual argument types. Primitive
 * declared types are replaced by their wrappers before comparison, so boxed arguments can match
 * them. The table is filled once in the static initializer, and lookups for unknown names return
 * null.
 */
package com.elrorio.util.reflection;

import com.elrorio.util.CollectionTools;
import com.elrorio.util.Pair;
import com.elrorio.util.Parameters;

import java.util.Map;

public class ReflectionTools {
    public static class PrimitiveClassEntry {
        public final Class primitiveClass;
        public final Class wrapperClass;

        public PrimitiveClassEntry(Class primitiveClass, Class wrapperClass) {
            Parameters.assertNotNull(primitiveClass);
            this.primitiveClass = primitiveClass;
            Parameters.assertNotNull(wrapperClass);
            this.wrapperClass = wrapperClass;
        }
    }

    /**
     * Keyed by the primitive's Class.getName(), such as "int". "void" is included and maps to
     * Void.
     */
    private static final Map<String, PrimitiveClassEntry> PRIMITIVE_TYPES;

    /**
     * Only lower-case primitive names match; for example, "Integer" returns false.
     */
    public static boolean isPrimitive(String name) {
        return PRIMITIVE_TYPES.containsKey(name);
    }
    
    public static Class typeToClass(Class type) {
        // For example, int.class becomes Integer.class through its name "int". Non-primitive
        // types, including primitive arrays such as int[], are returned unchanged.
        return type.isPrimitive() ? typeNameToWrapperClass(type.getName()) : type;
    }

    /**
     * Returns the wrapper class for a given primitive type name
     *
     * @param typeName name of the primitive type 
     *
     * @return the wrapper mapped to the given type name
     */
    public static Class typeNameToWrapperClass(String typeName) {
        PrimitiveClassEntry entry = PRIMITIVE_TYPES.get(typeName);

        return entry != null ? entry.wrapperClass : null;
    }

    /**
     * Returns the primitive class for a given primitive type name
     *
     * @param typeName name of the primitive type
     *
     * @return the primitive class mapped to the given type name
     */
    public static Class typeNameToPrimitiveClass(String typeName) {
        PrimitiveClassEntry entry = PRIMITIVE_TYPES.get(typeName);

        return entry != null ? entry.primitiveClass : null;
    }

    /**
     * Arrays of different lengths never match. When explicit is set, each boxed declared type must
     * be the identical class. In both modes, a null actual type passes the assignability check.
     * Example: declared (int, Object) against actual (Integer, String) fails explicitly at index 1
     * but matches otherwise.
     */
    public static boolean match(Class[] declaredTypes, Class[] actualTypes, boolean explicit) {
        if (declaredTypes.length != actualTypes.length) {
            return false;
        }
        for (int i = 0; i < declaredTypes.length; i++) {
            Class declaredType = declaredTypes[i].isPrimitive() ? typeToClass(declaredTypes[i]) : declaredTypes[i];
            Class actualType = actualTypes[i];
            if (explicit && declaredType != actualType) {
                return false;
            }
            if (actualType != null && !declaredType.isAssignableFrom(actualType)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isArray(Object target) {
        // A Class argument is tested itself, and any other object by its runtime class; for
        // example, String[].class and new int[0] both give true.
        return target instanceof Class ? ((Class)target).isArray() : target.getClass().isArray();
    }

    static {
        PRIMITIVE_TYPES = CollectionTools.map(Pair.pair("boolean", new PrimitiveClassEntry(Boolean.TYPE, Boolean.class)),
                              Pair.pair("byte", new PrimitiveClassEntry(Byte.TYPE, Byte.class)),
                              Pair.pair("char", new PrimitiveClassEntry(Character.TYPE, Character.class)),
                              Pair.pair("short", new PrimitiveClassEntry(Short.TYPE, Short.class)),
                              Pair.pair("int", new PrimitiveClassEntry(Integer.TYPE, Integer.class)),
                              Pair.pair("long", new PrimitiveClassEntry(Long.TYPE, Long.class)),
                              Pair.pair("float", new PrimitiveClassEntry(Float.TYPE, Float.class)),
                              Pair.pair("double", new PrimitiveClassEntry(Double.TYPE, Double.class)),
                              Pair.pair("void", new PrimitiveClassEntry(Void.TYPE, Void.class)));
    }

    private ReflectionTools() {
    }
}
