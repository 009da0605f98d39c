/*
 * Turns listing lines laid out in the column order that UnixParser detects by header into FtpFile
 * entries. parse feeds each line to parseLine. parseLine walks the line with a StringReader,
 * reading whitespace-separated fields in a fixed order through readField and readSize. It then
 * reshapes the date and time tokens into Unix-listing style with toUnixDate and toUnixTime. Lines
 * that fail to parse become null and are left out of the list.
 */
package com.pelvonia.asteria.util.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class LiaisonVANParser implements FtpFileParser {
    /**
     * Indexed by month number minus one, so "03" maps to "Mar".
     */
    private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May",
            "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    @Override
    public List<FtpFile> parse(BufferedReader in) throws IOException {
        List<FtpFile> files = new ArrayList<FtpFile>();
        String line = "";

        while ((line = in.readLine()) != null) {
            FtpFile file = parseLine(line);
            if (file != null) {
                files.add(file);
            }
        }

        return files;
    }

    public FtpFile parseLine(String line) {
        FtpFile file = null;
        try {
            StringReader reader = new StringReader(line);
            String permissions = "";
            String type = readField(reader);
            String group = readField(reader);
            // The third field is read only to step past it.
            readField(reader);

            String owner = readField(reader);
            // Throws when the size ends the line, since the date and name must still follow it.
            long size = readSize(reader);
            // Expects a token such as "0315/1430"; without a slash the index [1] fails and the
            // line is dropped.
            String[] dateSlashTime = readField(reader).split("/");
            // The first field becomes the extension, so fields "ABC" and "X1" give the name
            // "X1.ABC".
            String name = readField(reader) + "." + type;
            String link = "";

            file = new FtpFile(name, size, owner, group, permissions,
                    toUnixDate(dateSlashTime[0]), toUnixTime(dateSlashTime[1]),
                    false, false, link, line, false);
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    private char skipWhiteSpace(StringReader reader) throws Exception {
        int ch;

        while (((ch = reader.read()) != -1) && Character.isWhitespace((char) ch)) {
            ;
        }

        return (char) ch;
    }

    private String readField(StringReader reader) throws Exception {
        StringBuffer buf = new StringBuffer();

        buf.append(skipWhiteSpace(reader));

        int ch;
        while (((ch = reader.read()) != -1) && !Character.isWhitespace((char) ch)) {
            buf.append((char) ch);
        }

        return buf.toString();
    }

    private long readSize(StringReader reader) throws Exception {
        StringBuffer buf = new StringBuffer();
        buf.append(skipWhiteSpace(reader));
        int ch;
        while (((ch = reader.read()) != -1) && !Character.isWhitespace((char) ch)) {
            buf.append((char) ch);
        }

        if (ch == -1) {
            throw new Exception("Unexpected EOF.");
        }

        String num = buf.toString();

        return Long.parseLong(num);
    }

    /**
     * Turns MMdd into "Mon dd", so "0315" gives "Mar 15"; a month outside 01-12 throws and
     * parseLine drops the line.
     */
    private String toUnixDate(String mmdd) {
        int monthIndex = Integer.valueOf(mmdd.substring(0, 2));

        return MONTHS[monthIndex - 1] + " " + mmdd.substring(2);
    }

    /**
     * Turns HHmm into HH:mm, so "1430" gives "14:30".
     */
    private String toUnixTime(String hhmm) {
        return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
    }
}
