/*
 * Holds two untyped references in public, mutable fields.
 */
package com.pelvonia.asteria.security.aac;

class Pair {
    public Object first;
    public Object second;
    
    Pair(Object o1, Object o2) {
        first = o1;
        second = o2;
    }
}
