package com.elrorio.inet.util;

import java.util.StringTokenizer;

/**
 *  YEncTrailer represents trailer line.
 *
 */
class YEncTrailer {

    private Long size;
    private Long crc32;
    private Long pcrc32;

    /**
     * Returns the size of the encoded portion of the message.
     */
    public long getSize() {
        return size.longValue();
    }

    /**
     * Returns the CRC32 value of the message.
     *
     * @return CRC32 value of the message.
     */
    public long getCRC() {
        if (crc32 != null) {
            return crc32.longValue();
        }

        return -1;
    }

    /**
     * Returns the PCRC32 value of the message.
     *
     * @return PCRC32 value of the message.
     */
    public long getPCRC() {
        if (pcrc32 != null) {
            return pcrc32.longValue();
        }

        return -1L;
    }

    /**
     * Parses a yEnc trailer line into this object.
     *
     * @param line  The yEnc trailer line.
     * @exception   Exception   An error was encountered while parsing the
     * yEnc trailer.
     */
    public void parseTrailer(char[] line) throws Exception {
        StringTokenizer st = new StringTokenizer(new String(line), " \t");
        NVPair pair;

        while (st.hasMoreTokens()) {
            if ((pair = YEncUtil.getProperty(st.nextToken())) == null) {
                return;
            }
            if (pair.getName().equals("size")) {
                size = YEncUtil.strToLong(pair.getValue(), pair.getName());
            }
            if (pair.getName().equals("crc32")) {
                crc32 = YEncUtil.strToLong(pair.getValue(), 16,
                    pair.getName());
            }
            if (pair.getName().equals("pcrc32")) {
                pcrc32 = YEncUtil.strToLong(pair.getValue(), 16,
                    pair.getName());
            }
        }
    }

    /**
     * Returns a String containing a representation of this trailer.
     *
     * @return A String containing a representation of this trailer.
     */
    public String toString() {
        return new String("YEnc Trailer\r\nSize=" + size
            + "\r\nCRC32=" + crc32
            + "\r\nPCRC32=" + pcrc32);
    }
}
