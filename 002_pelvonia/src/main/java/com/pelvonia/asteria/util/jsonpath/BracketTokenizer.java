/*
 * Splits an expression at top-level square brackets into alternating outside and inside tokens,
 * counting nested brackets so an inner ']' does not close the token. Outside tokens keep their
 * opening '['; the closing ']' starts the next outside token. Example: "a[b[c]]d" gives "a["
 * (outside), "b[c]" (inside), "]d" (outside).
 */
package com.pelvonia.asteria.util.jsonpath;

import java.util.ArrayList;
import java.util.List;

public class BracketTokenizer {
    public List<BracketToken> parse(String expr) {
        int spos = 0;
        List<BracketToken> result = new ArrayList<BracketToken>();
        boolean inside = false;
        int bracketCount = 0;

        for (int index = 0; index < expr.length(); index++) {
            char c = expr.charAt(index);

            switch (c) {
            case ']':
                // A ']' with no open bracket is ordinary text.
                if (! inside) {
                    break;
                }
                if (bracketCount == 0) {
                    inside = false;
                    result.add(new BracketToken(expr.substring(spos, index), true));
                    spos = index;
                } else {
                    bracketCount --;
                }
                break;
            case '[':
                if (inside) {
                    bracketCount ++;
                } else {
                    inside = true;
                    result.add(new BracketToken(expr.substring(spos, index + 1), false));
                    spos = index + 1;
                }
                break;
            }
        }
        
        if (spos < expr.length()) {
            // Text after the last bracket; if a bracket was never closed, it is marked inside.
            result.add(new BracketToken(expr.substring(spos), inside));
        }
        return result;
    }

    public static class BracketToken {
        private String token;
        private boolean inside;

        public BracketToken(String token, boolean inside) {
            this.token = token;
            this.inside = inside;
        }

        public String getToken() {
            return token;
        }

        public boolean isInside() {
            return inside;
        }
    }
}
