package com.elrorio.inet.util;

import java.util.StringTokenizer;

/**
 *  YEncHeader represents a yEnc header line.
 *
 */
class YEncHeader {

    private Long size;
    private Long lines;
    private Integer total;
    private Integer part;
    private String name;

    /**
     * Returns the file name described by this header.
     *
     * @return The file name described by this header.
     */
    public String getFileName() {
        return name;
    }

    /**
     * Returns the part number described by this header.
     *
     * @return The part number described by this header.
     */
    public int getPartNumber() {
        return part.intValue();
    }

    /**
     * Returns the total number of parts described by this header.
     *
     * @return The total number of parts described by this header.
     */
    public int getTotalParts() {
        return total.intValue();
    }

    /**
     * Returns the line length described by this header
     *
     * @return The line length described by this header
     */
    public long getLines() {
        return lines.longValue();
    }

    /**
     * Returns the file size described by this header.
     *
     * @return The file size described by this header.
     */
    public long getSize() {
        return size.longValue();
    }

    /**
     * Parses a yEnc header line into this object.
     *
     * @param line  The yEnc header line.
     * @exception   Exception   An error was encountered while parsing the
     * yEnc header.
     */
    public void parseHeader(char[] line) throws Exception {
        StringTokenizer st = new StringTokenizer(new String(line), " \t");
        NVPair pair;

        while (st.hasMoreTokens()) {
            if ((pair = YEncUtil.getProperty(st.nextToken())) == null) {
                return;
            }
            if (pair.getName().equals("name")) {
                name = pair.getValue();
            }
            if (pair.getName().equals("size")) {
                size = YEncUtil.strToLong(pair.getValue(), pair.getName());
            }
            if (pair.getName().equals("line")) {
                lines = YEncUtil.strToLong(pair.getValue(), pair.getName());
            }
            if (pair.getName().equals("part")) {
                part = YEncUtil.strToInt(pair.getValue(), pair.getName());
            }
            if (pair.getName().equals("total")) {
                total = YEncUtil.strToInt(pair.getValue(), pair.getName());
            }
        }
    }

    /**
     * Returns a String containing a representation of this header.
     *
     * @return A String containing a representation of this header.
     */
    public String toString() {
        return new String("YEnc Header\r\nName=" + name
                + "\r\nSize=" + size
                + "\r\nTotal Lines=" + lines
                + "\r\nTotal Parts=" + total
                + "\r\nPart Number=" + part);
    }
}
