/*
 * Turns an OpenVMS-style FTP directory listing into FtpFile entries and converts their date and
 * time text to Date values. parse reads the listing line by line, drops lines that hold no entry,
 * rejoins entries split over several lines, and hands each entry's text to parseLine. parseLine
 * cuts the text into name, size, date, time, group/owner and permission by walking past
 * whitespace-separated tokens. getDateTime later reads the date and time strings that parseLine
 * stored on the FtpFile.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class VMSParser implements FtpFileParser {

    /**
     * The listing gives sizes in blocks, so the byte size is the block count times this value.
     */
    private static final int BLOCK_SIZE = 512;
    
    public Enumeration parse(BufferedReader in) throws IOException {

        Vector files = new Vector();
        String line = "";

        while ((line = in.readLine()) != null) {
            // These checks run on the raw line, so a line with leading spaces before Directory or
            // Total is not skipped here.
            if (line.equals("") || line.startsWith("Directory")
                || line.startsWith("Total") || line.endsWith("]")) {
                continue;
            }

            FtpFile file = null;

            // Text ending in ')' or '>' is taken as a whole entry. Otherwise the following lines
            // are appended with no separator until one ends with ')' or input runs out, as with
            // the BACKUP-LOG example, whose first line ends with '('.
            if (line.endsWith(")") || line.endsWith(">")) {
                file = parseLine(line);
            } else {
                StringBuffer buffer = new StringBuffer(line);
                String tmp = null;
                while ((tmp = in.readLine()) != null) {
                    buffer.append(tmp);
                    if (tmp.endsWith(")")) {
                        break;
                    }
                }
                file = parseLine(buffer.toString());
            }
            if (file != null) {
                files.addElement(file);
            }
        }
        return files.elements();
    }

    /**
     * Joins date and time with a space and parses them as d-MMM-yyyy HH:mm, e.g. '6-FEB-1997
     * 14:42'. It returns null if either part is missing. Month names are read in the given locale,
     * or US English when it is null. The formatter's own zone is kept when zone is null. Text that
     * does not fit throws ParseException.
     */
    public Date getDateTime(FtpFile file, TimeZone zone, Locale locale)
        throws ParseException {

        SimpleDateFormat df = null;
        Date d = null;
        String format = "d-MMM-yyyy HH:mm";

        String date = file.getDate();
        String time = file.getTime();
        if (date == null || time == null) {
            return d;
        }

        if (locale != null) {
            df = new SimpleDateFormat(format, locale);
        } else {
            df = new SimpleDateFormat(format, Locale.US);
        }

        if (zone != null) {
            df.setTimeZone(zone);
        }

        d = df.parse(file.getDate() + " " + file.getTime());

        return d;
    }

    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    /**
     * extract file info
     *
     * Examples:
     * 2 AUDIT.DIR;1 2/4 6-FEB-1997 14:42 [MIS,USER] (RWE,RWE,RWE,RE)
     * 2 BIN.DIR;1 1/2018-MAY-1999 10:25 [OPERATOR,INT] (RWEDRWDRWDRWE)   // no space between blocks/eof
     * 10 BACKUP-LOG.LOG;1 252/256 13-MAR-2003 11:10 [VMSSERVICENT,VMSSERVICE] (
     *         mo/er:r+w+d+l+,ow/er:r+w+d+l+,gr:rdl,wo:r+w+d+l+)
     *
     *        size = 2 blocks, block size = 512, Size = 1024 bytes
     *        date = 6-FEB-1997
     *        time = 14:42
     *        group/owner = [MIS,USER]
     *        permission bits = (RWE  R  W  E)
     *        name =	AUDIT
     * @param line
     * @return FtpFile
     *
     */
    private FtpFile parseLine(String line) {

        FtpFile file = null;
        String name = null;
        String tmp = null;
        boolean directory = false;

        String version = "";
        String size = "";
        String date = ""; // dd-mmm-yyyy
        String time = ""; // hh:mm
        String group = "";
        String owner = "";
        String permission = "";

        int i = 0;
        int x = 0;	// current index
        int y = 0;	// last known index

        // Without a ';' the text is not treated as an entry, and parse drops the null result.
        i = line.indexOf(";");
        if (i == -1) {
            return null;
        }
        try {
            name = line.substring(x, i);
            // Example: 'AUDIT.DIR' ends with .DIR, so the entry becomes a directory named 'AUDIT'.
            if (name.trim().endsWith(".DIR")) {
                directory = true;
                name = name.substring(0, name.indexOf(".DIR"));
            }
            file = new FtpFile(name, line, this);
            file.setDirectory(directory);
        } catch (Exception e) { }
        try {
            tmp = line.substring(i + 1);
	
            // version
            for (i = 0; i < tmp.length(); i++) {
                char c = tmp.charAt(i);
                if (!Character.isDigit(c)) {
                    x = (i + 1);
                    break;
                }
                version += c;
            }
            if (x == 0) {
                x = (tmp.length() - 1);
            }
        } catch (Exception e) {

        } finally {
            if (tmp != null) {
                tmp = tmp.substring(x);
            }
            x = y = 0;	// reset
        }

        boolean readSize = false;
        boolean readBlocksUsed = false;

        for (i = 0; i < tmp.length(); i++) {
            char c = tmp.charAt(i);
            if (readBlocksUsed == false) {
                if (c == '/') {
                    readBlocksUsed = true;
                    continue;
                } else if (Character.isWhitespace(c) && (size.length() > 0)) {
                    // With no '/', the first whitespace after some digits ends the size, as in '2
                    // 6-FEB-1997'.
                    y = i;
                    break;
                }
                // only the digits before '/' are taken as the block count
                if (!Character.isWhitespace(c) && Character.isDigit(c)) {
                    size += c;
                }
                continue;
            } else {
                // the part after '/' is skipped; a '-' means the date follows with no space,
                // so its two-digit day is left for the date
                if (Character.isWhitespace(c)) {
                    y = i;
                    break;
                }
                if (c == '-') {
                    // Example: in '1/2018-MAY-1999 10:25' the '-' is at index 6, so y = 4 and the
                    // date starts at '18-MAY-1999'.
                    y = i - 2;
                    break;
                }
                continue;
            }
        }
        x = y;
        if (file != null) {
            try {
                // Example: a block count of '2' gives 2 * 512 = 1024 bytes. The long cast keeps
                // the product from overflowing int. An empty or non-numeric count makes parseInt
                // throw, and the entry is returned with only its name and directory flag.
                long i_size = (long) BLOCK_SIZE * Integer.parseInt(size);
                file.setFilesize(Long.toString(i_size));
            } catch (Exception bad) {
                return file;
            }
        }
        tmp = tmp.substring(x);
        x = y = 0;	// reset

        // Date, time, group/owner and permission are read alike: leading whitespace is skipped,
        // characters are collected up to the next whitespace, and tmp is cut there for the next
        // field.
        for (i = 0; i < tmp.length(); i++) {
            char c = tmp.charAt(i);
            if (Character.isWhitespace(c)) {
                if (date.length() > 0) {
                    y = i;
                    break;
                }
                continue;
            }
            date += c;
        }
        file.setDate(date);
        x = y;
        tmp = tmp.substring(x);
        x = y = 0;	// reset

        try {
            for (i = 0; i < tmp.length(); i++) {
                char c = tmp.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (time.length() > 0) {
                        y = i;
                        break;
                    }
                    continue;
                }
                time += c;
            }
            file.setTime(time);
            x = y;
        } catch (Exception e) {
        } finally {
            tmp = tmp.substring(x);
            x = y = 0;	// reset
        }

        try {
            String groupOwner = "";
            for (i = 0; i < tmp.length(); i++) {
                char c = tmp.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (groupOwner.length() > 0) {
                        y = i;
                        break;
                    }
                    continue;
                }
                groupOwner += c;
            }
            x = y;
            // Example: '[MIS,USER]' loses its brackets and splits at the first comma into group
            // 'MIS' and owner 'USER'. Without a comma, substring throws and neither field is set,
            // but x is already set, so the finally block still moves past the token.
            groupOwner = groupOwner.substring(1, groupOwner.length() - 1); // remove [ ]
            group = groupOwner.substring(0, groupOwner.indexOf(","));
            owner = groupOwner.substring((groupOwner.indexOf(",") + 1));
            file.setGroup(group);
            file.setOwner(owner);
        } catch (Exception e) {
        } finally {
            tmp = tmp.substring(x);
            x = y = 0;	// reset
        }

        // Only the text up to the first whitespace is kept, e.g. '(RWE,RWE,RWE,RE)'.
        try {
            for (i = 0; i < tmp.length(); i++) {
                char c = tmp.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (permission.length() > 0) {
                        y = i;
                        break;
                    }
                    continue;
                }
                permission += c;
            }
            file.setPermission(permission);
            x = y;
        } catch (Exception e) {
        } finally {
            tmp = tmp.substring(x);
            x = y = 0;	// reset
        }

        return file;
    }

    /**
     * Day-first is tried before month-first. The day-first parse is strict, so an out-of-range
     * day or month fails and the second pattern is used.
     */
    public Date getFileDate(String date) throws ParseException {
        Date fileDate = null;
        
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            format.setLenient(false);
            fileDate = format.parse(date);
        } catch (ParseException ex) {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            // This format is lenient, and its ParseException reaches the caller. Example:
            // '03-13-2003' fails day-first and reads as 13 March, while '03-04-2003' is taken
            // day-first as 3 April.
            fileDate = format.parse(date);
        }
        
        return fileDate;
    }
}
