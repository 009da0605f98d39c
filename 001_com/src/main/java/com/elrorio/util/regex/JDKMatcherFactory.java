/*
 * Compiles java.util.regex patterns with a flag mask into Matchers that require the whole input to
 * match; compilation failures surface as OperationException.
 */
package com.elrorio.util.regex;

import java.util.regex.Pattern;

public class JDKMatcherFactory implements MatcherFactory {

    private int mask;

    public JDKMatcherFactory(int mask) {
        this.mask = mask;
    }

    public JDKMatcherFactory() {
        this(0);
    }

    @Override public Matcher matcherFor(String pattern) throws OperationException {
        try {
            return new JDKMatcher(Pattern.compile(pattern, mask));
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    /**
     * Replaces the mask instead of adding to it, so flags passed to the constructor are dropped;
     * returns this for chaining.
     */
    public JDKMatcherFactory setCaseInsensitive() {
        this.mask = Pattern.CASE_INSENSITIVE;
        return this;
    }

    public static class JDKMatcher implements Matcher {

        private final Pattern pattern;

        public JDKMatcher(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override public boolean matches(String data) {
            // matches() demands a full match: "a.c" accepts "abc" but not "xabc".
            return pattern.matcher(data).matches();
        }

        @Override public String toString() {
            return "JDKMatcher {pattern=" + pattern + '}';
        }

    }

}
