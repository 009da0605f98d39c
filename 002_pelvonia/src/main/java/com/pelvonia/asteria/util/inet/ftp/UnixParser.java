/*
 * Reads Unix "ls -l" style listing lines into FtpFile entries; any line that cannot be parsed
 * yields null, and parse skips it. parse first checks the opening line for a fixed column header
 * and, when it matches, hands the rest of the stream to LiaisonVANParser. Otherwise parseLine
 * walks each line with one StringReader. readField pulls the leading fields, and a numeric test
 * decides whether a group column is present. readDate then consumes the three date fields, and
 * readName takes the remainder as the name and link target.
 */
package com.pelvonia.asteria.util.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

/**
 * Parses Unix-style directory listings.
 *
 */
public class UnixParser implements FtpFileParser {
    private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY",
            "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

    @SuppressWarnings("unused")
    @Override
    public List<FtpFile> parse(BufferedReader in) throws IOException {
        List<FtpFile> files = new ArrayList<FtpFile>();
        String line = in.readLine();

        if (line == null) {
            return files;
        }

        // The header line itself is consumed here and never parsed as an entry.
        if (line.matches(".*Type Doc.*Control.*Sender ID.*Size Date/Time Message ID.*")) {
            LiaisonVANParser liaisonParser = new LiaisonVANParser();
            return liaisonParser.parse(in);
        }
        FtpFile file = null;

        // A do-while, so the line already read for the header check is parsed too.
        do {
            file = parseLine(line);
            if (file != null) {
                files.add(file);
            }
        } while ((line = in.readLine()) != null);

        return files;
    }

    /**
     * Splits on spaces only. Eight tokens is the minimum, for a line without a group column:
     * permissions, links, owner, size, month, day, year or time, name.
     */
    private boolean verifyNumberOfTokens(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line, " ", false);
        return tokenizer.countTokens() >= 8;
    }

    public FtpFile parseLine(String line) {
        FtpFile file = null;

        try {
            if (!verifyNumberOfTokens(line)) {
                return null;
            }

            StringReader reader = new StringReader(line);
            String permissions = readField(reader);
            readField(reader);
            String owner = readField(reader);
            String groupOrSize = readField(reader);
            String sizeOrDate = readField(reader);

            // If the fifth field is numeric, it is the size and the fourth is the group: "user
            // staff 1024 Mar" gives group "staff" and size 1024. "user 1024 Mar 15" gives no group
            // and takes size 1024 from the fourth field. When neither field is numeric, the size
            // stays null and 0 is stored.
            Long possibleSize = parseSize(sizeOrDate);
            String group = (possibleSize != null) ? groupOrSize : "";
            Long size = (possibleSize != null) ? possibleSize
                    : parseSize(groupOrSize);
            // Without a group, the fifth field was really the month, so it is put back in front of
            // the unread rest for readDate.
            reader = (possibleSize != null) ? reader : new StringReader(sizeOrDate + " " +
                        IOUtils.toString(reader));

            UnixParserDate unixDate = readDate(reader);

            // For a link, readName stops at " -> " and the second call reads the target. Otherwise
            // the first call takes the whole rest and the link is empty. For example, "tmp ->
            // /var/tmp" gives name "tmp" and link "/var/tmp".
            String name = readName(reader, isLink(permissions));
            String link = readName(reader, false);
            file = new FtpFile(name, (size != null) ? size.longValue() : 0L,
                    owner, group, permissions,
                    unixDate.getFormattedDateAsString(),
                    unixDate.getFormattedDateAsString("HH:mm"),
                    isDirectory(permissions), isLink(permissions), link, line,
                    unixDate.isYearSet());
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    private Long parseSize(String data) {
        try {
            return Long.valueOf(data);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Consumes whitespace and returns the first non-whitespace character, which is already read,
     * so readField must keep it.
     */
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

    /**
     * Reads to the end of the line, so names with spaces stay whole.
     */
    private String readName(StringReader reader, boolean isLink)
        throws Exception {
        StringBuffer buf = new StringBuffer();

        int ch;
        while ((ch = reader.read()) != -1) {
            buf.append((char) ch);

            if (isLink) {
                String data = buf.toString();

                if (data.endsWith(" -> ")) {
                    return data.substring(0, data.length() - 4);
                }
            }
        }

        return buf.toString();
    }

    private class UnixParserDate {
        private Date _date;
        private String _format;
        private boolean _yearSet;

        private UnixParserDate(Date date, String format, boolean yearSet) {
            _date = date;
            _format = format;
            _yearSet = yearSet;
        }

        public Date getDate() {
            return _date;
        }

        public String getFormat() {
            return _format;
        }

        public boolean isYearSet() {
            return _yearSet;
        }

        public String getFormattedDateAsString() {
            return new SimpleDateFormat(getFormat(), Locale.ENGLISH).format(getDate());
        }

        public String getFormattedDateAsString(String format) {
            return new SimpleDateFormat(format, Locale.ENGLISH).format(getDate());
        }
    }

    /**
     * The Calendar starts at the current date and time, and only month and day are overwritten,
     * then either the year or the hour and minute. "Mar 15 2021" sets the year and uses pattern
     * "MMM dd yyyy". "Mar 15 14:30" sets 14 and 30, keeps the current year and marks yearSet
     * false.
     */
    private UnixParserDate readDate(StringReader reader) throws Exception {
        String month = readField(reader);
        String day = readField(reader);
        String yearOrTime = readField(reader);

        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.MONTH, getMonthNo(month));
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

        int index = yearOrTime.indexOf(':');
        String format = null;
        boolean yearSet = true;

        if (index == -1) {
            calendar.set(Calendar.YEAR, Integer.parseInt(yearOrTime));
            format = "MMM dd yyyy";
        } else {
            calendar.set(Calendar.HOUR_OF_DAY,
                Integer.parseInt(yearOrTime.substring(0, index))); //hours before the colon
            calendar.set(Calendar.MINUTE,
                Integer.parseInt(yearOrTime.substring(index + 1))); //minutes after the colon
            format = "MMM dd";
            yearSet = false;
        }

        return new UnixParserDate(calendar.getTime(), format, yearSet);
    }

    /**
     * An unknown name throws, which parseLine turns into a null entry.
     */
    private int getMonthNo(String month) throws Exception {
        month = month.toUpperCase();

        for (int idx = 0; idx < MONTHS.length; idx++) {
            if (MONTHS[idx].equals(month)) {
                return idx;
            }
        }

        throw new Exception("Unsupported month: " + month);
    }

    /**
     * Links are reported as directories as well.
     */
    private boolean isDirectory(String permissions) {
        return permissions.startsWith("d") || permissions.startsWith("l");
    }

    private boolean isLink(String permissions) {
        return permissions.startsWith("l");
    }
}
