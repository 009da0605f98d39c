/*
 * Predicate on strings; POSITIVE accepts every input.
 */
package com.elrorio.util.regex;

public interface Matcher {

    Matcher POSITIVE = new Matcher() {
        @Override public boolean matches(String data) {
            return true;
        }
    };

    boolean matches(String data);

}
