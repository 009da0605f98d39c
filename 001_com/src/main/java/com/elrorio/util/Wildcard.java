package com.elrorio.util;

import java.io.Serializable;

/**
 * Wildcard matcher.
 * <br><br>
 * Asterisk symbol allows to replace zero or multiple characters. Question symbol is used to replace single characters.
 * These wildcards can be arbitrarily combined.
 */
public class Wildcard implements Serializable {

    @SuppressWarnings({"UnusedDeclaration"})
    public static final char ASTERISK_CHAR = '*';

    @SuppressWarnings({"UnusedDeclaration"})
    public static final String ASTERISK = String.valueOf(ASTERISK_CHAR);

    @SuppressWarnings({"UnusedDeclaration"})
    public static final char QUESTION_CHAR = '?';

    @SuppressWarnings({"UnusedDeclaration"})
    public static final String QUESTION = String.valueOf(QUESTION_CHAR);


    /**
     * True if the text has at least one '*' or '?'. Any other character, such as '[' or '.', does
     * not make it a wildcard.
     */
    public static boolean isWildcard(String str) {
        return str.contains(ASTERISK) || str.contains(QUESTION);
    }

    /**
     * Converts wildcard into a regular expression.
     * <br><br>
     * Escapes any characters that may have special meaning in regular expression. Replaces "*" sign with
     * regular expression equivalent (".*").
     *
     * @param wildcard wildcard pattern to be used.
     * @return regular expression.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static String toRegularExpression(String wildcard) {
        // The capacity is only a starting size. Escapes, ".*" and the two anchors make the result
        // longer than the pattern.
        StringBuilder buffer = new StringBuilder(wildcard.length());

        // With '^' here and '$' at the end, the whole input must match, not just a substring. For
        // example, "a*" becomes "^a.*$".
        buffer.append('^');

        int size = wildcard.length();

        for (int i = 0; i < size; i++) {
            char c = wildcard.charAt(i);

            switch (c) {
                // These characters are escaped so they match literally. Characters not listed
                // here, and not '*' or '?', are copied unchanged.
                case '.':
                case '^':
                case '(':
                case ')':
                case '$':
                case '[':
                case ']':
                case '{':
                case '}':
                case '|':
                case '\\':
                case '+':

                    buffer.append("\\")
                            .append(c);

                    break;
                case '*':

                    buffer.append(".*");

                    break;
                case '?':

                    buffer.append('.');

                    break;
                default:

                    buffer.append(c);
            }
        }

        buffer.append('$');

        return buffer.toString();
    }

    private String wildcard;

    /**
     * Creates wildcard instance with specified pattern.
     *
     * @param wildcard actual wildcard pattern.
     */
    public Wildcard(String wildcard) {
        Assert.isValidString(wildcard);

        this.wildcard = wildcard;
    }

    public String getWildcard() {
        return wildcard;
    }

    /**
     * Matches string pattern against a wildcard.
     * <br><br>
     *
     * @param str source string (not <code>null</code>).
     * @return <code>true</code> if string matches wildcard pattern, <code>false</code> - otherwise.
     */
    public boolean matches(String str) {
        Assert.notNull(str);

        return matches(str, 0, wildcard, 0);
    }

    /**
     * Recursive matcher. It succeeds only when the pattern and the string are both used up
     * together. Each character consumed adds one level of recursion.
     */
    private boolean matches(String str, int strIdx, String wildcard, int wildcardIdx) {
        // The pattern is used up, so this is a match only if the string is used up as well.
        if (wildcardIdx >= wildcard.length()) {
            return strIdx >= str.length();
        } else if (strIdx >= str.length()) {
            // string exhausted: only trailing asterisks may remain in the pattern
            return wildcard.charAt(wildcardIdx) == '*' && matches(str, strIdx, wildcard, wildcardIdx + 1);
        }

        char currentWildcard = wildcard.charAt(wildcardIdx);

        switch (currentWildcard) {
            case '*':

                wildcardIdx++;

                // A trailing asterisk matches whatever is left, including nothing.
                if (wildcardIdx >= wildcard.length()) {
                    return true;
                } else {
                    char nextWildcard = wildcard.charAt(wildcardIdx);

                    // A following '*' or '?' is not a literal, so every position from strIdx on is tried.
                    if (nextWildcard == '*' || nextWildcard == '?') {
                        for (int nextMatch = strIdx; nextMatch <= str.length(); nextMatch++) {
                            if (matches(str, nextMatch, wildcard, wildcardIdx)) {
                                return true;
                            }
                        }

                        return false;
                    }

                    // Tries each later occurrence of the next pattern character, from strIdx on,
                    // as the place where the asterisk stops. For example, "*b" against "abab"
                    // tries index 1 (which fails, because "ab" is left over) and then index 3
                    // (which matches).
                    for (int nextMatch = str.indexOf(nextWildcard, strIdx); nextMatch != -1; nextMatch = str.indexOf(nextWildcard, nextMatch + 1)) {
                        if (matches(str, nextMatch, wildcard, wildcardIdx)) {
                            return true;
                        }
                    }
                }

                break;
            case '?':

                // '?' consumes exactly one character. The check at the top guarantees one is
                // there.
                strIdx++;
                wildcardIdx++;

                return matches(str, strIdx, wildcard, wildcardIdx);
            default:

                // Literal characters must be equal, so case matters.
                if (currentWildcard == str.charAt(strIdx)) {
                    strIdx++;
                    wildcardIdx++;

                    if (matches(str, strIdx, wildcard, wildcardIdx)) {
                        return true;
                    }
                }

                break;
        }

        return false;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Wildcard that = (Wildcard) o;

        // Equality depends only on the pattern text, which is also what hashCode uses.
        return wildcard.equals(that.wildcard);
    }

    public int hashCode() {
        return wildcard.hashCode();
    }

    public String toString() {
        return wildcard;
    }

}
