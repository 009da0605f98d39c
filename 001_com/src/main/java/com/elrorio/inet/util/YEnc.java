package com.elrorio.inet.util;

import java.util.Vector;
import java.util.zip.CRC32;

/**
 * This Codec implementation provides methods for encoding a byte array
 * into an array of char and for decoding an array of char into a
 * byte array compatible with the source data used for encoding
 * using the YEnc algorithm.
 *
 * @see Codec
 * @see Uuencode
 */
public class YEnc implements Codec {
    private YEncHeader header;
    private YEncTrailer trailer;
    private YEncPart part;
    private int maxLineLength = YEncUtil.LINE_SIZE;

    public YEnc() {
    }

    /**
     * Creates an instance of YEnc initialized to use lines of max length
     * <code>max_line_length</code> when encoding.  When decoding this value
     * is ignored.
     *
     * @param max_line_length The maximum number of characters per line in the encoded output when encoding.
     */
    public YEnc(int max_line_length) {
        maxLineLength = max_line_length;
    }

    /**
     * Decodes the specified YEnc values into a byte array.
     *
     * @param values The YEnc encoded values.
     * @return The decoded byte array.
     * @exception Exception An unexpected condition was encountered decoding the YEnc data.
     */
    public byte[] decode(char[] values) throws Exception {
        header = null;
        trailer = null;
        part = null;
        byte[] b = new byte[values.length];
        byte[] decodedValues = new byte[0];
        int written = 0;
        int index = 0;
        CRC32 crc = new CRC32();
        CRC32 pcrc = new CRC32();
        Vector vector = charArrayToVector(values);
        Vector lines = vector;

        header = null;
        trailer = null;
        part = null;

        for (int i = 0; i < lines.size(); i++) {
            char line[] = (char[]) lines.get(i);
               if (YEncUtil.isHeader(line)){
                   header = new YEncHeader();
                   header.parseHeader(line);
                   long declaredSize = header.getSize();
                   if (declaredSize < 0) {
                       throw new Exception("Invalid YEnc size: " + declaredSize);
                   }
                   decodedValues = new byte[(int) Math.min(declaredSize, (long) values.length)];
                } else if (YEncUtil.isTrailer(line)){
                   trailer = new YEncTrailer();
                   trailer.parseTrailer(line);
               } else if (YEncUtil.isPart(line)){
                   part = new YEncPart();
                   part.parsePart(line);

                   long actualSize = part.getEnd() - part.getBegin();
                   if (actualSize < 0 || actualSize == Long.MAX_VALUE) {
                       throw new Exception("Invalid YEnc part range: begin=" + part.getBegin() + " end=" + part.getEnd());
                   }
                   decodedValues = new byte[(int) Math.min(actualSize + 1, (long) values.length)];
               } else if (header != null && trailer == null){
                   for (int j = 0; j < line.length; j++) {
                       if (line[j] == '=') {
                           if (j == line.length - 1) {
                               throw new Exception("escape character found but as last character in a line");
                           }

                           j++;
                           line[j] = (char) ((line[j] - 64) % 255); // undo the escape offset
                       }

                       char c = YEncUtil.yDecode(line[j]);
                       if (index >= decodedValues.length) {
                           throw new Exception("decoded data exceeds declared YEnc size");
                       }
                       decodedValues[index++] = (byte) c;
                       crc.update(c);
                       pcrc.update(c);
                       written++;
                   }
            }
        }

        if (trailer != null) {
            if (part == null && trailer.getCRC() != -1 && trailer.getCRC() != crc.getValue()) {
                throw new Exception("CRC32 message attribute does not match expected value, message is corrupt.");
            } else if (trailer.getPCRC() != -1L && trailer.getPCRC() != pcrc.getValue()) {
                throw new Exception("PCRC32 message attribute does not match expected value, message is corrupt.");
            }
        }
        if (header == null) {
            throw new Exception("Invalid or missing YEnc header.");
        }
        if (trailer == null) {
            if (index < decodedValues.length) {
                throw new Exception("Missing YEnc trailer and decoded data is shorter than declared size, message is truncated.");
            }
        }

        return decodedValues;
    }

    /**
     * Encodes the specified values into its YEnc-compatible equivalent,
     * using "unknown" as the file name.
     *
     * @param values Data to be encoded.
     * @return YEnc encoded data.
     */
    public char[] encode(byte[] values) {
        return encode(values, "unknown");
    }

    /**
     * Encodes the specified values into its YEnc-compatible equivalent.
     *
     * @param values Data to be encoded.
     * @return YEnc encoded data.
     */
    public char[] encode(byte[] values, String name) {
        CRC32 crc = new CRC32();
        CRC32 partCrc = new CRC32();
        StringBuffer sb = new StringBuffer();

        if (name == null || name.length() == 0) {
            name = "unknown";
        }
        sb.append("=ybegin line=" + maxLineLength + " size=" + values.length + " name=" + name + "\r\n");
        int linect = 0;
        for (int i = 0; i < values.length; i++) {
            crc.update(values[i]);
            char c = YEncUtil.yEncode((char) values[i]);

            if (YEncUtil.yShouldEscape(c, linect, maxLineLength)) {
                sb.append("=");
                sb.append(YEncUtil.yEscape(c));
                linect++;
            } else {
                sb.append(c);
            }

            linect++;
            if (linect >= maxLineLength) {
                sb.append("\r\n");
                linect = 0;
            }
        }
        sb.append("\r\n");
        sb.append("=yend size=" + values.length + " crc32=" + Long.toHexString(crc.getValue()));

        char[] encodedValues = new char[sb.length()];
        sb.getChars(0, sb.length(), encodedValues, 0);

        return encodedValues;
    }

    private Vector charArrayToVector(char [] b){
        char [] line = new char [1024];
        Vector strings = new Vector();
        int strLen = 0;
        int j = 0;
        for (int i = 0; i < b.length; i++){
           if (b[i] == '\r'){
               continue;
           } else if (b[i] == '\n') {
               char [] line2 = new char[j];
               for (int k = 0; k < j ; k++){
                   line2[k] = line[k];
               }
               strLen ++;
               strings.add(line2);
               j = 0;
           } else {
              if (j < 1024){
                  line[j++] = b[i];
              } else {
                  strings.add(line);
                  line = new char[1024];
                  j = 0;
                  line[j++] = b[i];
              }
           }
        }
        if (j > 0) {
            char [] line2 = new char[j];
            System.arraycopy(line, 0, line2, 0, j);
            strings.add(line2);
        }

        return strings;
    }

    /**
     * Returns the maximum number of characters written to each line when encoding
     *
     * @return The maximum number of characters written to each line when encoding.
     */
    public int getMaxLineLength() {
        return maxLineLength;
    }

    /**
     * Sets the maximum number of characters written to each line when encoding
     *
     * @param l The number of characters desired for a maximum line length when encoding.
     */
    public void setMaxLineLength(int l) {
        maxLineLength = l;
    }

    /**
     * Gets the 'part' BEGIN value  after calling decode()
     * @return The 'part' BEGIN value as a long.
     */
    public long getBegin(){
        return part.getBegin();
    }

    /**
     * Gets the 'part' END value  after calling decode()
     * @return The 'part' END value as a long.
     */
    public long getEnd(){
        return part.getEnd();
    }

    /**
     * Gets the header LINE value  after calling decode()
     * @return The line length value as a long.
     */
    public long getLineLength(){
        return header.getLines();
    }

    /**
     * Gets the header NAME value  after calling decode()
     * @return The file name as a String
     */
    public String getFileName(){
        return header.getFileName();
    }

    /**
     * Gets the header SIZE value  after calling decode()
     * @return The data size as a long.
     */
    public long getSize(){
        return header.getSize();
    }
}
