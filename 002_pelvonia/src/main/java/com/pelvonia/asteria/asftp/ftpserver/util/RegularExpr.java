/*
 * Matches a whole name against a wildcard pattern by walking two char arrays with recursive
 * backtracking. Ordinary characters and '?' each take one character. A '*' tries every split of
 * the rest of the name. A '[' takes the characters up to the next ']' as a set, which inSet
 * checks. The pattern is turned into an array once and reused for every name.
 */
package com.pelvonia.asteria.asftp.ftpserver.util;

/**
 * Simple wildcard pattern: '*' matches any sequence, '?' one character, and [abc] or [a-z] one
 * character of the set. All other characters match themselves. For example "192.168.*" matches
 * "192.168.0.1".
 */
public class RegularExpr {

    private final char[] mcPattern;

    public RegularExpr(String pattern) {
        mcPattern = pattern.toCharArray();
    }

    /**
     * Tells whether the whole name matches the pattern.
     */
    public boolean isMatch(String name) {
        return isMatch(mcPattern, 0, name.toCharArray(), 0);
    }

    private boolean isMatch(char[] pat, int pi, char[] str, int si) {
        while (pi < pat.length) {
            char pc = pat[pi];
            if (pc == '*') {
                // collapse consecutive stars, then try each rest of the string
                while (pi < pat.length && pat[pi] == '*') {
                    pi++;
                }
                // A '*' at the end matches whatever is left, including nothing.
                if (pi == pat.length) {
                    return true;
                }
                // Going up to str.length lets '*' match nothing or everything. For "a*c" against
                // "abc", the split at 1 fails on 'c' against 'b', and the split at 2 matches.
                for (int i = si; i <= str.length; i++) {
                    if (isMatch(pat, pi, str, i)) {
                        return true;
                    }
                }
                return false;
            }
            // Any pattern character other than '*' needs one name character, so a name that ends
            // too soon fails.
            if (si >= str.length) {
                return false;
            }
            if (pc == '?') {
                pi++;
                si++;
            } else if (pc == '[') {
                // The first ']' after the '[' closes the set, so ']' can never be a member, and
                // "[]" is an empty set that matches nothing.
                int end = indexOf(pat, ']', pi + 1);
                if (end < 0) {
                    // no closing bracket: a literal '['
                    if (str[si] != '[') {
                        return false;
                    }
                    pi++;
                    si++;
                    continue;
                }
                if (!inSet(pat, pi + 1, end, str[si])) {
                    return false;
                }
                pi = end + 1;
                si++;
            } else {
                if (pc != str[si]) {
                    return false;
                }
                pi++;
                si++;
            }
        }
        // The whole name must be used up, so "ab" does not match "abc".
        return si == str.length;
    }

    private static int indexOf(char[] pat, char c, int from) {
        for (int i = from; i < pat.length; i++) {
            if (pat[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private static boolean inSet(char[] pat, int start, int end, char c) {
        for (int i = start; i < end; i++) {
            // A range needs characters on both sides of '-' inside the set, so a '-' at the start
            // or end is literal. "[a-cx]" matches 'b' and 'x', and "[a-]" matches 'a' and '-'.
            if (i + 2 < end && pat[i + 1] == '-') {
                if (c >= pat[i] && c <= pat[i + 2]) {
                    return true;
                }
                // Skips the '-' and the upper end; the loop's i++ then moves past the range.
                i += 2;
            } else if (pat[i] == c) {
                return true;
            }
        }
        return false;
    }
}
