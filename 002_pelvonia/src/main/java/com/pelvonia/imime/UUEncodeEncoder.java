/*
 * Converts bytes to and from the uuencode text format. encode(ByteBuffer, int, int) splits the
 * input into chunks of up to 45 bytes. Each chunk becomes one CRLF-terminated line: a length
 * character followed by four characters for every three bytes, with a final zero-length line at
 * the end. The mode/remote overloads wrap that body in "begin" and "end" lines, and the File
 * overloads first load the whole file into a ByteBuffer. decode reads the header with readLine and
 * parseBegin, hands "begin-base64" input to Base64Encoder, and otherwise decodes line by line
 * until it reaches a zero-length line.
 */
package com.pelvonia.imime;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * UUEncoding 클래스
 */
public class UUEncodeEncoder extends Encoder {
    private static final byte encmap[] =
        {'`','!','"','#','$','%','&','\'','(',')','*','+',',','-','.','/',
         '0','1','2','3','4','5','6','7','8','9',':',';','<','=','>','?',
         '@','A','B','C','D','E','F','G','H','I','J','K','L','M','N','O',
         'P','Q','R','S','T','U','V','W','X','Y','Z','[','\\',']','^','_',
         ' ','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o',
         'p','q','r','s','t','u','v','w','x','y','z','{','|','}','~'};

    /**
     * The 0x3F mask means only the first 64 table entries can be selected, so a value of 0 becomes
     * a backquote rather than a space.
     */
    public static byte ENC(byte d) { return encmap[d & 0x3F]; }
    public static final char[] NL   = { '\r', '\n' };
    public static final int             LINE_LEN = 45;

    public ByteBuffer encode(ByteBuffer strData, int nPos, int nLen) throws MIMEException
    {
        // An nLen of -1 means everything from nPos to the end of the buffer.
        int len = (nLen == -1 ? strData.length() - nPos : nLen);
        int strIdx = nPos;
        ByteBuffer out = new ByteBuffer(calcLength(len));
        ByteArrayOutputStream buf = new ByteArrayOutputStream(LINE_LEN);

      int n;
      // the final empty line (length 0) is also written before returning
      while (true){
            n = read(strData, strIdx, nPos + len, buf);
            if (n > 0) {
                strIdx += n;
            }
            // A short final chunk is zero-padded up to 45 bytes so that str[i+1] and str[i+2]
            // exist. For example, with n=4 the loop runs for i=0 and i=3 and writes 8 characters,
            // the last group reading two pad bytes.
            if (n > 0 && n < LINE_LEN) {
                // fill string with '\0' for padding
                for(int pad = 0; pad < LINE_LEN - n; pad++) {
                    buf.write(0);
                }
            }
            // The line starts with its byte count, which the decoder uses to discard padding. When
            // n is 0 this writes the backquote terminator line.
            out.append(ENC((byte) n));
            byte []str = buf.toByteArray();
            for (int i = 0; i < n; i += 3) {
                // Sign extension from a negative byte is harmless because ENC keeps only the low 6
                // bits, which here are the original bits 2 to 7.
                out.append(ENC((byte) (str[i] >> 2)));
                out.append(ENC((byte) (((str[i] << 4) & 0x30) | ((str[i+1] >> 4) & 0xF))));
                out.append(ENC((byte) (((str[i+1] << 2) & 0x3C) | ((str[i+2] >> 6) & 0x03))));
                out.append(ENC((byte) (str[i+2] & 0x3F)));
            }
            out.append(NL[0]);
            out.append(NL[1]);
            // The loop returns only after writing a line whose count is 0, so even empty input
            // produces one backquote line.
            if (n <= 0) {
                return out;
            }
            buf.reset();
        }
    }

    protected int read(ByteBuffer str, int spos, ByteArrayOutputStream buf) {
        return read(str, spos, str.length(), buf);
    }

    /**
     * Copies at most LINE_LEN bytes from spos, stopping early at end, and returns the number
     * copied; it returns 0 once spos reaches end.
     */
    private int read(ByteBuffer str, int spos, int end, ByteArrayOutputStream buf) {
        if (spos >= end) {
            return 0;
        }
        int idx = 0;
        for(; idx < LINE_LEN; idx ++) {
            int rpos = spos + idx;
            if (rpos >= end) {
                return idx;
            }
            buf.write(str.charAt(rpos));
        }
        return idx;
    }

    /**
     * read line from str, skip the \n or \r
     *
     * @param str
     * @param spos
     * @param buf
     * @return if there is no data to read, return 0, otherwise return the readed count from str
     */
    protected int readLine(ByteBuffer str, int spos, ByteArrayOutputStream buf) {
        if (spos >= str.length()) {
            return 0;
        }
        int idx = 0;
        while(true) {
            int rpos = spos + idx;
            if (rpos >= str.length()) {
                return idx;
            }
            byte b = str.charAt(rpos);
            // A CR immediately followed by LF counts as one two-byte terminator. A lone LF counts
            // as one byte. Terminators are never written to buf.
            if (NL[0] == b) {
                if (rpos < str.length()) {
                    byte nb = str.charAt(rpos + 1);
                    if (NL[1] == nb) {
                        idx ++;
                    }

                }
                idx ++;
                return idx;
            } else if (NL[1] == b) {
                idx ++;
                return idx;
            }
            buf.write(str.charAt(rpos));
            idx ++;
        }
    }

    protected int calcLength(int len) {
        // Gives a starting capacity for the output buffer. For example, len=90 gives 92/3=30, plus
        // 4, plus 2 lines times 3, for a total of 40.
        return (len + 2) / 3 + 4 + ((len + LINE_LEN - 1) / LINE_LEN) * (NL.length + 1);
    }

    public ByteBuffer encode(ByteBuffer strData, String remote) throws Exception {
        // Uses "644" as the mode when the caller gives none.
        return encode(strData, "644", remote);
    }

    public ByteBuffer encode(ByteBuffer strData, String mode, String remote) throws MIMEException {
        ByteBuffer out = new ByteBuffer(calcLength(strData.length()));
        StringBuilder buf = new StringBuilder();
        // Builds the header line "begin <mode> <remote>" ending in CRLF, which is the layout that
        // decode expects on its first line.
        buf.append("begin ").append(mode).append(' ').append(remote).append(NL[0]).append(NL[1]);
        out.append(buf.toString().getBytes());
        ByteBuffer enc = this.encode(strData, 0, -1);
        out.append(enc);
        buf.setLength(0);
        buf.append("end").append(NL[0]).append(NL[1]);
        out.append(buf.toString().getBytes());
        return out;
    }

    public ByteBuffer encode(String remote, File file) throws Exception {
        return encode("644", remote, file);
    }

    public ByteBuffer encode(String mode, String remote, File file) throws Exception {
        ByteBuffer strData = ByteBuffer.read(file);
        return encode(strData, mode, remote);
    }

    public ByteBuffer decode(ByteBuffer strData, int nPos, int nLen) throws MIMEException {
        int len = (nLen == -1 ? strData.length() - nPos : nLen);
        int pos = nPos;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // first line is begin {mode} {filename}
        pos += this.readLine(strData, pos, buf);
        // get begin
        Begin begin = parseBegin(buf.toString());
        if (null == begin) {
            // Input without a header of at least three whitespace-separated tokens is rejected
            // here.
            throw new MIMEException((short) 6);
        }
        if ("begin-base64".equals(begin.getBegin())) {
            Base64Encoder enc = new Base64Encoder();
            // Base64 decoding starts right after the header line and runs to the end of the
            // buffer, ignoring nLen.
            return enc.decode(strData, pos, -1);
        }
        buf.reset();
        ByteBuffer out = new ByteBuffer((len / 4) * 3);
        // After this step, len holds an absolute end index rather than a length.
        len += nPos;
        int strIdx = pos;
        while (strIdx < len) {
            strIdx += this.readLine(strData, strIdx, buf);
            byte[] bytes = buf.toByteArray();
            if(0 == bytes.length) {
                break;
            }
            int n = DEC(bytes[0]);
            // The terminator line '`' decodes to (0x60-0x20)&0x3F = 0, which stops decoding before
            // the "end" line.
            if (n <= 0) {
                break;
            }
            int bufIdx = 1;
            // Each group of four characters gives up to three bytes, and n limits how many are
            // kept. For example, n=4 takes three bytes from the first group and one from the
            // second.
            for(; n > 0; n -= 3) {
                if (n >= 1) {
                    out.append((DEC(bytes[bufIdx]) << 2) | (DEC(bytes[bufIdx + 1]) >> 4));
                }
                if (n >= 2) {
                    out.append((DEC(bytes[bufIdx + 1]) << 4) | (DEC(bytes[bufIdx + 2]) >> 2));
                }
                if (n >= 3) {
                    out.append((DEC(bytes[bufIdx + 2]) << 6) | (DEC(bytes[bufIdx + 3])));
                }
                bufIdx += 4;
            }
            buf.reset();
        }
        return out;
    }

    public static byte DEC(byte d) {
        // Reverses ENC by subtracting 0x20 and keeping 6 bits, so both space and backquote decode
        // to 0.
        return (byte) ((d - (byte)0x20) & (byte)0x3F);
    }

    public static class Begin {
        private String begin = null;
        private String mode = null;
        private String filename = null;

        public Begin(){
            this(null, null, null);
        }

        public Begin(String begin, String mode, String fileName) {
            this.begin = begin;
            this.mode = mode;
            this.filename = fileName;
        }

        public String getBegin() {
            return begin;
        }

        public void setBegin(String begin) {
            this.begin = begin;
        }
        public String mode() {
            return this.mode;
        }
        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getFileName() {
            return filename;
        }

        public void setFileName(String fileName) {
            this.filename = fileName;
        }

        public String toString() {
            return this.begin + ' ' + this.mode + ' ' +this.filename;
        }
    }

    /**
     * parse begin line...
     * <code>
     *     begin {mode} {filename}, "begin-base64 644 aaa.txt"
     * </code>
     * @param line
     * @return
     */
    public static Begin parseBegin(String line) {
        if (null == line) {
            return null;
        }
        // Runs of whitespace separate the tokens. Tokens beyond the third are ignored, and the
        // first token's text is not checked here.
        String []p = line.split("[\\s]+");
        if (p.length < 3) {
            return null;
        } else {
            return new Begin(p[0], p[1], p[2]);
        }
    }
}
