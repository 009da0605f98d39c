package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Date;
import java.util.Vector;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Parses DOS-style lines of the form "date time size-or-<DIR> name"; listings in another layout
 * are handed to UnixParser.
 */
public class NTParser implements FtpFileParser {
    private UnixParser _unixParser = null;

    public NTParser() {
        super();
    }

    public Enumeration parse(BufferedReader in) throws IOException {
        Vector files = new Vector();
        String line = in.readLine();

        FtpFile file = null;
        if (line != null) {
            char firstChar = line.charAt(0);

            // A first line that does not start with a digit means the listing is not date-first.
            // All lines, the first included, are passed to UnixParser. _unixParser stays set, so
            // the date methods delegate to it as well.
            if (!Character.isDigit(firstChar)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(line);
                buffer.append("\r\n");

                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\r\n");
                }

                StringReader sr = new StringReader(buffer.toString());
                _unixParser = new UnixParser();

                return _unixParser.parse(new BufferedReader(sr));
            }

            file = parseLine(line);

            if (file != null) {
                files.addElement(file);
            }
        }

        while ((line = in.readLine()) != null) {
            file = parseLine(line);

            if (file != null) {
                files.addElement(file);
            }
        }

        return files.elements();
    }

    /**
     * Parses the date and time fields with a 12-hour clock and an AM/PM marker, e.g. "03-15-21
     * 09:30AM". Without a locale, US is used so that AM and PM match.
     */
    public Date getDateTime(FtpFile file, TimeZone zone, Locale locale)
            throws ParseException {
        if (_unixParser != null) {
            return _unixParser.getDateTime(file, zone, locale);
        } else {
            SimpleDateFormat df = null;

            if (locale != null) {
                df = new SimpleDateFormat("MM-dd-yy hh:mma", locale);
            } else {
                df = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);
            }

            if (zone != null) {
                df.setTimeZone(zone);
            }

            return df.parse(file.getDate() + " " + file.getTime());
        }
    }

    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    /**
     * A line needs at least three tokens; otherwise StringTokenizer throws NoSuchElementException,
     * which is not caught here.
     */
    private FtpFile parseLine(String line) {
        StringTokenizer st = new StringTokenizer(line);
        FtpFile file = new FtpFile("", line, this);

        file.setDate(st.nextToken());
        file.setTime(st.nextToken());
        String sizeOrDir = st.nextToken();

        if (sizeOrDir.equalsIgnoreCase("<DIR>")) {
            file.setDirectory(true);
        } else {
            file.setFilesize(sizeOrDir);
        }

        file.setFilename(getFileName(line));

        return file;
    }

    private String getFileName(String line) {
        //The file name starts at the fourth token and runs to the end of the line,
        //so names containing spaces stay whole.
        return line.substring(getFileNameIndex(line));
    }

    /**
     * Each single space counts as one character, so runs of spaces keep the offset exact. For
     * "01-02-21 10:00AM 512 a b.txt" this returns 21 and the name is "a b.txt". With fewer than
     * four tokens it returns the line length, so the name is empty.
     */
    private int getFileNameIndex(String line) {
        int idx = 0;

        //Returns the index in the line where the fourth token begins.
        StringTokenizer st = new StringTokenizer(line, " ", true); //Pass in all of the spaces so we can interrogate them directly.
        String t;
        int tokenCount = 0; //We want the fourth non-space token, so we just count.

        while (st.hasMoreElements()) {
            t = st.nextToken(); //Get the token;

            //If it's a space delimiter, just simply add 1.
            if (t.equals(" ")) {
                idx++;
            } else {
                //We've hit 3, so we're on the 4th token to where we can begin.
                if (++tokenCount == 4) {
                    break;
                }

                //Skip past the characters of this token.
                idx = idx + t.length();
            }
        }

        return idx;
    }

    /**
     * Day-first is tried before month-first.
     */
    @SuppressWarnings("unused")
    public Date getFileDate(String date) throws ParseException {
        if (_unixParser != null) {
            return _unixParser.getFileDate(date);
        }
        Date fileDate = null;

        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy");
            format.setLenient(false);
            fileDate = format.parse(date);
        } catch (ParseException e) {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy");
            fileDate = format.parse(date);
        }

        return fileDate;
    }
}
