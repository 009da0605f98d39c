/*
 * Builds Matchers backed by com.elrorio.util.Wildcard, delegating each match test to it.
 */
package com.elrorio.util.regex;

import com.elrorio.util.Wildcard;

public class WildcardMatcherFactory implements MatcherFactory {

    @Override public Matcher matcherFor(String pattern) throws OperationException {
        try {
            return new WildcardMatcher(new Wildcard(pattern));
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    public static class WildcardMatcher implements Matcher {

        private final Wildcard wildcard;

        public WildcardMatcher(Wildcard wildcard) {
            this.wildcard = wildcard;
        }

        /**
         * Unlike matcherFor, this constructor lets exceptions from Wildcard construction propagate
         * unwrapped.
         */
        public WildcardMatcher(String wildcard) {
            this(new Wildcard(wildcard));
        }

        @Override public boolean matches(String data) {
            return wildcard.matches(data);
        }

        @Override public String toString() {
            return "WildcardMatcher {wildcard=" + wildcard + '}';
        }
    }

}
