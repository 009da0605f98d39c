package com.elrorio.inet.util;

import java.util.StringTokenizer;

/**
 *  Provides a set of static utility methods that can be used to parse YEnc
 *  groups and headers.
 *
 */
class YEncUtil {

    public static final int LINE_SIZE = 128;

    /**
     * Returns true if the given character should be escaped regardless of position.
     *
     * @param c a character.
     * @return true if the given character should be escaped.
     */
    public static boolean yMustEscape(char c) {
        return c == '\u0000' || c == '\r' || c == '\n' || c == '=';
    }

    /**
     * Returns true if the given character should be escaped if it's the first character in a line.
     *
     * @param c a character.
     * @return true if the given character should be escaped if it's the first character in a line.
     */
    public static boolean yEscapeIfFirst(char c) {
        return c == '\t' || c == '.' || c == ' ';
    }

    /**
     * Returns true if the given character should be escaped if it's the last character in a line.
     *
     * @param c a character.
     * @return true if the given character should be escaped if it's the last character in a line.
     */
    public static boolean yEscapeIfLast(char c) {
        return c == '\t' || c == ' ';
    }

    /**
     * Returns true if the given character should be escaped at the given position in a line.
     *
     * @param c a character.
     * @param index the position of the character in the line.
     * @param length the maximum line length.
     * @return true if the given character should be escaped at the given position.
     */
    public static boolean yShouldEscape(char c, int index, int length) {
        return yMustEscape(c) || ((index == 0) && yEscapeIfFirst(c)) || ((index + 1 >= length) && yEscapeIfLast(c));
    }

    /**
     * Converts a String to a Long.
     *
     * @param   s   String representation of a long.
     * @param   name    The name of the header attribute for which the value
     * represents.
     * @return  The long value represented by the string.
     * @exception   Exception   The String value cannot be converted to a long
     * value.
     */
    public static Long strToLong(String s, String name)
            throws Exception {
        return strToLong(s, 10, name);
    }

    /**
     * Converts a String to a Long.
     *
     * @param   s   String representation of a long.
     * @param   radix   The radix of the string representation.
     * @param   name    The name of the header attribute for which the value
     * represents.
     * @return  The long value represented by the string.
     * @exception   Exception   The String value cannot be converted to a long
     * value.
     */
    public static Long strToLong(String s, int radix, String name)
            throws Exception {
        try {
            return Long.valueOf(s, radix);
        } catch (NumberFormatException e) {
            throw new Exception("value=" + s.toLowerCase() + " supplied for "
                    + name + " is not a number");
        }
    }

    /**
     * Converts a String to an Integer.
     *
     * @param   s   String representation of an Integer.
     * @param   name    The name of the header attribute for which the value
     * represents.
     * @return  The Integer value represented by the string.
     * @exception   Exception   The String value cannot be converted to a
     * Integer value.
     */
    public static Integer strToInt(String s, String name)
            throws Exception {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new Exception("value supplied for "
                    + name + " is not a number");
        }
    }

    /**
     * Determines if a given line is a yEnc line.
     *
     * @param   line    The line to be tested.
     * @return  A boolean value indicating whether or not the given line is a
     * yEnc line.
     */
    public static boolean isYEncElement(char[] line) {
        if (line[0] == '=' && line[1] == 'y') {
            return true;
        }
        return false;
    }

    /**
     * Determines if a given line is a yEnc header.
     *
     * @param   line    The line to be tested.
     * @return  A boolean value indicating whether or not the given line is a
     * yEnc header.
     */
    public static boolean isHeader(char[] line) {
        StringTokenizer st = new StringTokenizer(new String(line), " \t");

        if (st.countTokens() < 2) {
            return false;
        }
        String header = st.nextToken();
        return header.equals("=ybegin");
    }

    /**
     * Determines if a given line is a yEnc trailer.
     *
     * @param   line    The line to be tested.
     * @return  A boolean value indicating whether or not the given line is a
     * yEnc trailer.
     */
    public static boolean isTrailer(char[] line) {
        StringTokenizer st = new StringTokenizer(new String(line), " \t");

        if (st.countTokens() < 2) {
            return false;
        }
        String header = st.nextToken();
        return header.equals("=yend");
    }


    /**
     * Determines if a given line is a yEnc part line.
     *
     * @param   line    The line to be tested.
     * @return  A boolean value indicating whether or not the given line is a
     * yEnc part.
     */
    public static boolean isPart(char[] line) {
        StringTokenizer st = new StringTokenizer(new String(line), " \t");

        if (st.countTokens() < 2) {
            return false;
        }
        String header = st.nextToken();
        return header.equals("=ypart");
    }

    /**
     * Parses a yEnc header component.
     *
     * @param   s   The yEnc header component.
     * @return  A Pair representation of the header component.
     */
    public static NVPair getProperty(String s) {
        int pos;
        String value;
        String name;

        if ((pos = s.indexOf("=")) == -1) {
            return null;
        }
        value = s.substring(pos + 1);
        name = s.substring(0, pos);

        return new NVPair(name, value.trim());
    }

    /**
     * A static helper method that yEncodes a byte according to the yEnc specification.
     *
     * @param c a character to be yEncoded.
     * @return the yEncoded representation of the given character.
     */
    public static char yEncode(char c) {
        return (char) ((c + 42) & 255);
    }

    /**
     * A static helper method that yDecodes a character according to the yEnc specification.
     *
     * @param c a character to be yDecoded.
     * @return the yDecoded representation of the given character.
     */
    public static char yDecode(char c) {
        return (char) ((c - 42) & 255);
    }

    /**
     * A static helper method that yEscapes a character according to the yEnc specification.
     *
     * @param c a character to be yEscaped.
     * @return the yEscapsed representation of the given character.
     */
    public static final char yEscape(char c) {
        return (char) ((c + 64) & 255);
    }

    private YEncUtil() {
    }
}
