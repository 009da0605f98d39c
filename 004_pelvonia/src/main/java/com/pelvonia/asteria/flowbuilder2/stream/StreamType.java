/*
 * Defines stream formats as single-bit int flags that combine into one mask with bitwise OR, and
 * converts between such masks and display names. toString joins the names produced by
 * toStringArray with a separator. strToType handles "Any" here and passes every other name to the
 * flowlibrary2 StreamType.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import java.util.ArrayList;

/**
 * Utility class for StreamType.
 */
public class StreamType {
    public static final int UNKNOWN     = 0x00;
    public static final int BINARY      = 0x01;
    public static final int TEXT        = 0x02;
    public static final int HTML        = 0x04;
    public static final int PARAMETER_LIST = 0x08;
    public static final int RECORDS     = 0x10;
    public static final int CSV         = 0x20;
    public static final int FIXED_STRING= 0x40;
    public static final int MIME        = 0x80;
    public static final int XML         = 0x100;
    public static final int JSON        = 0x200;
    /**
     * ALL is 0x3FF, the OR of the ten flags from BINARY (0x01) to JSON (0x200).
     */
    public static final int ALL         = 0x3FF;

    /**
     * ANY is -1, so every bit is set; toString checks it first, because decoding its bits would
     * list all ten names.
     */
    public static final int ANY         = -1;

    public static String toString(int type) {
        return toString(type, "|");
    }

    public static String toString(int type, String sep) {
        // Example: 0x21 has BINARY and CSV set, so toStringArray gives ["Binary", "CSV"] and the
        // result is "Binary|CSV".
        if (type == ANY) return "Any";

        String[] strs = toStringArray(type);
        if (strs.length == 0) return "";
        if (strs.length == 1) return strs[0];

        StringBuffer buf = new StringBuffer();
        buf.append(strs[0]);
        for (int i = 1; i < strs.length; i++) {
            buf.append(sep).append(strs[i]);
        }
        return buf.toString();
    }

    public static String[] toStringArray(int type) {
        ArrayList list = new ArrayList();

        // Names are added in fixed bit order whatever order the flags were combined in. Bits above
        // 0x200 are ignored, and 0 yields an empty array.
        if ((type & BINARY) == BINARY) list.add("Binary");
        if ((type & TEXT) == TEXT) list.add("Text");
        if ((type & HTML) == HTML) list.add("HTML");
        if ((type & PARAMETER_LIST) == PARAMETER_LIST) list.add("ParameterList");
        if ((type & RECORDS) == RECORDS) list.add("Record");
        if ((type & CSV) == CSV) list.add("CSV");
        if ((type & FIXED_STRING) == FIXED_STRING) list.add("FixedLength");
        if ((type & MIME) == MIME) list.add("MIME");
        if ((type & XML) == XML) list.add("XML");
        if ((type & JSON) == JSON) list.add("JSON");

        String[] ret = new String[list.size()];
        return (String[]) list.toArray(ret);
    }

    public static int strToType(String str) {
        // str must not be null, since equalsIgnoreCase is called on it.
        if (str.equalsIgnoreCase("Any")) {
            return ANY;
        }
        return com.pelvonia.asteria.flowlibrary2.stream.StreamType.strToType(str);
    }
}
