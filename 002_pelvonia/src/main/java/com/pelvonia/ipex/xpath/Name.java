/*
 * Pairs a namespace (first) with a local name (second) and orders names by namespace first, then
 * by local name.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.util.Pair;

public class Name extends Pair {
    /**
     * The default name has no namespace and an empty local name.
     */
    public Name() {
        first = null;
        second = "";
    }

    public Name(String f, String s) {
        first = f;
        second = s;
    }

    public Name(Name old) {
        first = old.first;
        second = old.second;
    }

    public boolean equals(Object o) {
    	Name pair = (Name)o;
    	
    	return compareString(first, pair.first) == 0 && compareString(second, pair.second) == 0;
    }

    public int compareTo(Pair o) {
    	Name pair = (Name)o;
    	
        int f = compareString(first, pair.first);

        if (f == 0) {
            f = compareString(second, pair.second);
        }

        return f;
    }

    /**
     * Null is read as the empty string, so a null namespace equals an empty one:
     * compareString(null, "") returns 0.
     */
    public static int compareString(Object a, Object b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }

        return ((Comparable)a).compareTo(b);        
    }
}
