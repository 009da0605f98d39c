package com.elrorio.inet.util;

import java.util.StringTokenizer;

/**
 *  YEncPart represents a yEnc 'part' line.
 *
 */
class YEncPart {

    private Long begin;
    private Long end;

    /**
     * Returns the beginning of a file described by this part.
     *
     * @return The beginning of a file.
     */
    public long getBegin() {
        return begin.longValue();
    }

    /**
     * Returns the end of a file described by this part.
     *
     * @return The end of a file.
     */
    public long getEnd() {
        return end.longValue();
    }

    /**
     * Parses a yEnc part line into this object.
     *
     * @param line  The yEnc part line.
     */
    public void parsePart(char[] line) throws Exception {
        StringTokenizer st = new StringTokenizer(new String(line), " \t");
        NVPair pair;

        while (st.hasMoreTokens()) {
            if ((pair = YEncUtil.getProperty(st.nextToken())) == null) {
                return;
            }
            if (pair.getName().equals("begin")) {
                begin = YEncUtil.strToLong(pair.getValue(), pair.getName());
            }
            if (pair.getName().equals("end")) {
                end = YEncUtil.strToLong(pair.getValue(), pair.getName());
            }
        }
    }

    /**
     * Returns a String containing a representation of this part.
     *
     * @return A String containing a representation of this part.
     */
    public String toString() {
        return new String("YEnc Part\r\nBegin=" + begin + "\r\nEnd=" + end);
    }
}
