/*
 * Static helpers for splitting, joining, replacing and parsing strings. The three split variants
 * differ in how they treat separators and quotes. split breaks on any separator character. The
 * char-quoted splitQuoted switches a quoted mode on and off, and keeps separators as text while it
 * is on. The string-quoted splitQuoted skips runs of separators and reads a doubled closing quote
 * as one literal quote. The remaining methods each work only on their own arguments.
 */
package com.elrorio.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String operations helper.
 *
 */
public final class StringTools {

    /**
     * Splits passed source string onto substrings using passed separators as tokens delimiters.
     *
     * @param source          - string to analyze.
     * @param separators      - delimiter chars to use during the split operation.
     * @param allowEmptyTokens - if {@code true} include empty tokens along with others.
     * @return array of splitted tokens, empty array (not null) if empty string is passed in.
     */
    public static String[] split(String source, String separators, boolean allowEmptyTokens) {
        Parameters.assertNotNull(source);

        List ret = new ArrayList();
        StringBuilder word = new StringBuilder();

        final int size = source.length();
        // The inner loop collects characters up to a separator, and the outer ++i steps over that
        // separator. For "a,,b" with "," this gives "a", "" and "b", and the empty token is kept
        // only when allowEmptyTokens is true. A leading separator produces an empty first token, a
        // trailing one adds no token, and an empty source returns an empty array.
        for(int i = 0; i < size; ++i) {
            while(i < size && separators.indexOf(source.charAt(i)) < 0) {
                word.append(source.charAt(i));
                ++i;
            }

            String token = word.toString();
            word.setLength(0);

            if(token.length() > 0 || allowEmptyTokens) {
                ret.add(token);
            }
        }

        return (String[])ret.toArray(new String[ret.size()]);
    }

    public static String[] splitQuoted(String source, String separators, final char openQuote, final char closingQuote, boolean allowEmptyTokens) {
        Parameters.assertTrue(separators.indexOf(openQuote) < 0 && separators.indexOf(closingQuote) < 0, "Bad data quotes/separators.");

        List ret = new ArrayList();
        StringBuilder word = new StringBuilder();

        // Quote characters switch this flag and are not copied; while the flag is set, separators
        // are copied as text. With "," and single quotes on both sides, "a,'b,c'" gives "a" and
        // "b,c". The same char may open and close, because each quote check also tests the flag.
        boolean quoted = false;
        final int size = source.length();
        for(int i = 0; i < size; ++i) {
            if(separators.indexOf(source.charAt(i)) >= 0 && !quoted ) {
                if (word.length() > 0 || allowEmptyTokens) {
                    ret.add(word.toString());
                }
                word.setLength(0);
            } else if(source.charAt(i) == openQuote && !quoted) {
                quoted = true;
            } else if(source.charAt(i) == closingQuote && quoted) {
                quoted = false;
            } else {
                word.append(source.charAt(i));
            }
        }

        // The last token is added after the loop, so, unlike split, a trailing separator gives a
        // final empty token when allowEmptyTokens is true.
        if (word.length() > 0 || allowEmptyTokens) {
            ret.add(word.toString());
        }

        return (String[])ret.toArray(new String[ret.size()]);
    }

    public static String[] splitQuoted(String source, String separators, final String openQuotes, final String closingQuotes) {
        List ret = new ArrayList();
        StringBuilder word = new StringBuilder();

        final int size = source.length();
        int i = 0;
        while(i < size) {

            //strip starting separators
            while(i < size && separators.indexOf(source.charAt(i)) >= 0) {
                ++i;
            }
            if(i >= size)
                break;

            // A token that begins with an open-quote character runs to the matching closing quote,
            // and an unterminated quote takes the rest of the string. For "x 'a''b' y" with a
            // space separator and single quotes, the result is "x", "a'b" and "y".
            if(openQuotes.indexOf(source.charAt(i)) != -1) {
                ++i;
                while (i < size) {
                    if (closingQuotes.indexOf((source.charAt(i))) != -1) { //find next quote
                        if (i < size - 1 && closingQuotes.indexOf(source.charAt(i + 1)) != -1) { //and stop passing only if next char isn't quote again (escaped case)
                            ++i;
                        } else {
                            break;
                        }
                    }
                    word.append(source.charAt(i));
                    ++i;
                }
            } else {
                while(i < size && separators.indexOf(source.charAt(i)) < 0) {
                    word.append(source.charAt(i));
                    ++i;
                }
            }

            ret.add(word.toString());
            word.setLength(0);
            // Steps past the closing quote or the separator that ended the token. Because leading
            // separators are skipped, runs of separators never give empty tokens, though a quoted
            // "''" gives one.
            ++i;
        }

        return (String[])ret.toArray(new String[ret.size()]);
    }

    /**
     * A null array gives an empty string. The separator goes only between entries, so a single
     * entry gives just that entry.
     */
    public static String combine(String separator, String... entries) {
        if (entries == null) {
            return "";
        }
        
        StringBuilder buffer = new StringBuilder();
        for(int i=0; i < entries.length; ++i) {
            if(i > 0)
                buffer.append(separator);
            buffer.append(entries[i]);
        }
        return buffer.toString();
    }
    
    /**
     * Same joining as the array form; a null collection gives an empty string.
     */
    public static String combine(String separator, Collection entries) {
        if (entries == null) {
            return "";
        }
        
        StringBuilder buffer = new StringBuilder();
        
        int i = 0;
        for (Iterator it = entries.iterator(); it.hasNext();) {
            if(i > 0) {
                buffer.append(separator);
            }
            
            buffer.append(it.next());
            ++i;
        }
        
        return buffer.toString();
    }

    /**
     * Create new array of strings which are trimmed copies of passed.
     *
     * @param entries - entries to copy and trim.
     * @return new array of trimmed strings.
     */
    public static String[] copyTrimmed(String... entries) {
        String[] result = new String[entries.length];
        for(int i=0; i < entries.length; ++i) {
            result[i] = entries[i].trim();
        }
        return result;
    }

    public static String getFirstWord(String line, String separators) {
        StringBuilder word = new StringBuilder();

        // Returns the text before the first separator character: the whole line if none occurs, or
        // an empty string if the line starts with one.
        for (int i=0; i < line.length() && separators.indexOf(line.charAt(i)) < 0; i++) {
            word.append(line.charAt(i));
        }

        return word.toString();
    }

    public static String getFirstWord(String line, char separator) {
        int separatorIndex = line.indexOf(separator);
        return separatorIndex >= 0 ? line.substring(0, separatorIndex) : line;
    }

    /**
     * Each end is trimmed on its own, so a string that has only the opening quote still loses it.
     */
    public static String strip(String source, String openQuote, String closingQuote) {
        Parameters.assertNotNull(source);

        if(source.startsWith(openQuote)) {
            source = source.substring(openQuote.length());
        }

        if(source.endsWith(closingQuote)) {
            source = source.substring(0, source.length() - closingQuote.length());
        }

        return source;
    }

    public static String replace(String source, String oldValue, String newValue) {
        StringBuilder buffer = new StringBuilder();

        int index;
        // Matches are literal, taken left to right and without overlap. The replacement is never
        // rescanned, because the search continues only on the remaining text: replace("aaa", "aa",
        // "b") gives "ba".
        while((index = source.indexOf(oldValue)) >= 0) {
            buffer.append(source.substring(0, index));
            buffer.append(newValue);
            int nextPartIndex = (index + oldValue.length());
            source = (nextPartIndex < source.length() ? source.substring(nextPartIndex) : "");
        }
        buffer.append(source);

        return buffer.toString();
    }

    /**
     * Replace last occurrence of pattern.
     */
    public static String replaceLast(final String input, String regex, String replacement) {
        // Unlike replace, this uses a regex, and the replacement follows Matcher rules, so $ and
        // backslash are special characters.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        if (!matcher.find())
            return input;

        int lastMatchStart = 0;
        do {
            lastMatchStart = matcher.start();
        } while (matcher.find());

        // find(int) resets the matcher and searches from the last match start. This also resets
        // the append position, so appendReplacement copies all the input before the match. For
        // example, replaceLast("a1b1", "1", "X") gives "a1bX".
        matcher.find(lastMatchStart);
        StringBuffer buffer = new StringBuffer(input.length());
        matcher.appendReplacement(buffer, replacement);
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public static boolean isValidString(String value) {
        // False for null, empty and whitespace-only values.
        return value != null && !value.trim().isEmpty();
    }

    public static byte[] encode(String[] data, String separator, Charset charset) {
        StringBuilder buffer = new StringBuilder();
        for(int i=0; i < data.length; ++i) {
            if(i > 0)
                buffer.append(separator);
            buffer.append(data[i]);
        }

        // Joins the entries like combine, then encodes the result with the given charset.
        return buffer.toString().getBytes(charset);
    }

    public static String insert(String src, String what, int chars) {
        StringBuilder buffer = new StringBuilder();
        for(int i=0; i < src.length(); ++i) {
            buffer.append(src.charAt(i));
            // The insert text follows each character whose index is a positive multiple of chars,
            // plus once at the end: insert("abcdef", "-", 2) gives "abc-de-f-".
            if(i > 0 && i % chars == 0) {
                buffer.append(what);
            }
        }

        buffer.append(what);

        return buffer.toString();
    }

    public static Integer intValueOf(String data, final Integer defaultValue) {
        try {
            // Any failure, including a null or non-numeric string, returns defaultValue.
            return Integer.valueOf(data);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Long longValueOf(String data, final Long defaultValue) {
        try {
            // Any failure, including a null or non-numeric string, returns defaultValue.
            return Long.valueOf(data);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Boolean booleanValueOf(String data, final Boolean defaultValue) {
        try {
            // Boolean.valueOf treats null and any text other than "true", ignoring case, as false.
            return Boolean.valueOf(data);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private StringTools() {}
    
}
