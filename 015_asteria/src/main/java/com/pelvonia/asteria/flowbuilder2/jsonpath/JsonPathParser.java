/*
 * Splits a JSONPath string into a flat list of nodes, each a name plus an optional bracket
 * selector, without evaluating the path. parse walks the string and hands each segment to
 * parseNameSegment, which reads name characters and passes any [...] to extractBracketContent.
 * Both return the index to resume at. A leading $ becomes a root node, and a .. step is kept by
 * prefixing the next name with ..; main prints the nodes for sample paths.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import java.util.ArrayList;
import java.util.List;

public class JsonPathParser {

    public static class JsonPathNode {
        private String name;
        private String selector;

        public JsonPathNode(String name, String selector) {
            this.name = name;
            this.selector = selector;
        }

        public String getName() { return name; }
        public String getSelector() { return selector; }
        /**
         * Only the first node can be root, since $ is not a name character and later segments
         * never contain it.
         */
        public boolean isRoot() { return name.equals("$"); }

        @Override
        public String toString() {
            if(selector == null) {
                return name;
            }
            // A null selector prints the bare name, while an empty selector from a[] still prints
            // a[].
            return name + "[" + selector + "]";
        }
    }

    public static List<JsonPathNode> parse(String jsonPathString) {
        List<JsonPathNode> nodes = new ArrayList<>();
        // Null or blank input gives an empty list. The string itself is not trimmed, so leading
        // spaces keep a $ from being read as root.
        if(jsonPathString == null || jsonPathString.trim().isEmpty()) {
            return nodes;
        }

        int currentIndex = 0;
        String path = jsonPathString;

        // ルート要素の処理
        if(path.startsWith("$")) {
            nodes.add(new JsonPathNode(String.valueOf(path.charAt(0)), null));
            currentIndex++;
        }

        // Example: $..author gives a root node, then the two dots pass the descendant flag, giving
        // ..author. store.book[0].title without $ gives store, book[0] and title with no root
        // node.
        while(currentIndex < path.length()) {
            if(path.charAt(currentIndex) == '.') {
                currentIndex++;
                if(currentIndex < path.length() && path.charAt(currentIndex) == '.') {
                    currentIndex++;
                    currentIndex = parseNameSegment(path, currentIndex, nodes, true);
                    continue;
                }
                currentIndex = parseNameSegment(path, currentIndex, nodes, false);
                continue;
            }
            currentIndex = parseNameSegment(path, currentIndex, nodes, false);
        }

        return nodes;
    }

    private static int parseNameSegment(String path, int startIndex, List<JsonPathNode> nodes, boolean isDescendant) {
        StringBuilder nameBuilder = new StringBuilder();
        if(isDescendant) {
            nameBuilder.append("..");
        }

        int currentIndex = startIndex;
        // Stops at the first character that is not a letter, digit, underscore or *, so a *
        // wildcard stays part of the name.
        while(currentIndex < path.length() && isValidNameChar(path.charAt(currentIndex)) &&
                path.charAt(currentIndex) != '[' && path.charAt(currentIndex) != '.') {
            nameBuilder.append(path.charAt(currentIndex));
            currentIndex++;
        }

        String name = nameBuilder.toString();
        // A name followed by [ takes the bracket content as its selector and resumes after the
        // closing bracket, or at the end of the string when none closes it.
        if(currentIndex < path.length() && path.charAt(currentIndex) == '[') {
            BracketContent bracketContent = extractBracketContent(path, currentIndex);
            nodes.add(new JsonPathNode(name, bracketContent.content));
            return bracketContent.endIndex;
        }

        // Example: in $.a-b, a stops at -, and the next call reads no name, adds an empty-named
        // node and steps past -, giving $, a, an empty node and b; a trailing dot likewise adds
        // one empty node.
        nodes.add(new JsonPathNode(name, null));
        // 名前に使えない文字で止まった場合は読み飛ばし、同じ位置での無限ループを防ぐ
        if(currentIndex == startIndex && currentIndex < path.length() && path.charAt(currentIndex) != '.') {
            currentIndex++;
        }
        return currentIndex;
    }

    private static BracketContent extractBracketContent(String path, int openBracketIndex) {
        int currentIndex = openBracketIndex + 1;
        StringBuilder contentBuilder = new StringBuilder();
        boolean inQuote = false;
        char quoteChar = '\0';

        while(currentIndex < path.length()) {
            char c = path.charAt(currentIndex);

            // A quote opens a quoted run unless the previous character is a backslash, and only
            // the same quote character closes it, so the ] inside 'a]b' does not end the selector.
            // Quotes are kept in the content.
            if((c == '\'' || c == '"') && 
               (currentIndex == openBracketIndex + 1 || path.charAt(currentIndex-1) != '\\')) {
                if(!inQuote) {
                    inQuote = true;
                    quoteChar = c;
                } else if(c == quoteChar) {
                    inQuote = false;
                }
            }

            if(c == ']' && !inQuote) {
                currentIndex++;
                break;
            }

            contentBuilder.append(c);
            currentIndex++;
        }

        // endIndex points just past the closing ], or equals the string length when the bracket
        // never closes.
        return new BracketContent(contentBuilder.toString(), currentIndex);
    }

    private static class BracketContent {
        final String content;
        final int endIndex;

        BracketContent(String content, int endIndex) {
            this.content = content;
            this.endIndex = endIndex;
        }
    }

    private static boolean isValidNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '*';
    }

    /**
     * Prints each sample path and its parsed nodes to standard output.
     */
    public static void main(String[] args) {
        String[] examples = {
            "$.store.book[0].title",
            "$.store.book[*].author",
            "$..author",
            "$.store.*",
            "$.store..price",
            "$..book[?(@.price<10)]",
            "$..book[(@.length-1)]",
            "$..book[-1:]",
            "$..book[0,1]",
            "store.book[0].title",
            "store.books",
            "store..items"
        };

        for(String example : examples) {
            System.out.println("\nParsing: " + example);
            List<JsonPathNode> nodes = parse(example);
            for(JsonPathNode node : nodes) {
                System.out.println(node);
            }
        }
    }
}
