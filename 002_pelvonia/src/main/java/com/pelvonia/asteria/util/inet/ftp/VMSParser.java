package com.pelvonia.asteria.util.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses VMS listings of the form "NAME.TYPE;VERSION used/allocated date time (group,owner)
 * (protection)".
 */
public class VMSParser implements FtpFileParser {
    /**
     * Sizes are counted in blocks of this many bytes.
     */
    private static final int BLOCK_SIZE = 512;

    @SuppressWarnings("unused")
    @Override
    public List<FtpFile> parse(BufferedReader in) throws IOException {
        List<FtpFile> files = new ArrayList<FtpFile>();
        String line = "";

        while ((line = in.readLine()) != null) {
            // Blank lines, "Directory" and "Total" summaries, and lines ending in ']' are not
            // entries.
            if (line.equals("") || line.startsWith("Directory") ||
                    line.startsWith("Total") || line.endsWith("]")) {
                continue;
            }

            FtpFile file = null;

            // An entry that does not end in ')' or '>' wraps onto further lines. Those lines are
            // appended as they are until one ends with ')'.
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
                files.add(file);
            }
        }

        return files;
    }

    /**
     * Returns null when the date or time is missing, as after a size that did not parse. Month
     * text is matched ignoring case, so "15-MAR-2021 09:30" parses. Text after the minutes, such
     * as seconds, is ignored. Without a locale, US is used.
     */
    @Override
    public Date getDateTime(FtpFile file, TimeZone zone, Locale locale)
        throws ParseException {
        SimpleDateFormat df = null;
        Date d = null;
        String format = "d-MMM-yyyy HH:mm";
        String date = file.getDate();
        String time = file.getTime();

        if ((date == null) || (time == null)) {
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

    @Override
    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    private FtpFile parseLine(String line) {
        FtpFile file = null;
        String name = null;
        String tmp = null;
        boolean directory = false;
        String version = "";
        String size = "";
        String date = "";
        String time = "";
        String group = "";
        String owner = "";
        String permission = "";

        int currentIndex = 0;
        // A line without the ';' version separator is not an entry.
        int nameIndex = line.indexOf(";");

        if (nameIndex == -1) {
            return null;
        }

        //The name runs up to the ';' version separator.
        try {
            name = line.substring(0, nameIndex); //get the name up to the version separator
        } catch (Exception e) {
        }

        try {
            // "SUB.DIR" becomes the directory "SUB".
            if (name.trim().endsWith(".DIR")) {
                //is a directory
                directory = true;
                name = name.substring(0, name.indexOf(".DIR"));
            }

            file = new FtpFile(name, line, this);
            file.setDirectory(directory);
        } catch (Exception e) {
        }

        //Now the version number is optional.  We must step through it character by character
        // and read until we get a non-digit character.
        //get the rest of the line
        try {
            // For "A.TXT;12  3/4 ..." the version is "12", and tmp resumes one past the first
            // non-digit, here the space after 12.
            tmp = line.substring(nameIndex + 1);

            char c;
            for (int i = 0; i < tmp.length(); i++) {
                c = tmp.charAt(i);

                if (!Character.isDigit(c)) {
                    currentIndex = (i + 1);

                    break;
                } else {
                    version = version + c;
                }
            }

            if (currentIndex == 0) {
                //then we did not find a non-digit char, so keep only the last char
                currentIndex = (tmp.length() - 1);
            }
        } catch (Exception e) {
        } finally {
            if (tmp != null) {
                tmp = tmp.substring(currentIndex);
            }

            currentIndex = 0;
        }

        //now we should be at the size section
        //will be one of two formats
        //1. size/allocated
        //2. size
        boolean readBlocksUsed = false;
        char c;

        // The digits before '/' give the blocks used; the allocated count after '/' is skipped up
        // to the next whitespace, or up to the two-digit day when a '-' shows the date follows
        // with no space. For "3/4  15-MAR-2021" the size becomes "3".
        for (int i = 0; i < tmp.length(); i++) {
            c = tmp.charAt(i);

            if (!readBlocksUsed) {
                //read in the blocks used
                if (c == '/') {
                    readBlocksUsed = true;
                } else if (Character.isWhitespace(c) && (size.length() > 0)) {
                    //break out of loop
                    currentIndex = i;

                    break;
                } else if (!Character.isWhitespace(c)) {
                    //check if digit
                    if (Character.isDigit(c)) {
                        size = size + c;
                    }
                }
            } else {
                if (Character.isWhitespace(c)) {
                    currentIndex = i; //we just need to find the whitespace

                    break;
                }
                if (c == '-') {
                    currentIndex = i - 2;

                    break;
                }
            }
        }

        //set the size
        if (file != null) {
            try {
                // The cast to long comes before the multiply because 5,000,000 blocks give
                // 2,560,000,000 bytes, past the int range. A size that does not parse as an int
                // returns the file with only the name and directory flag set.
                long actualSize = (long) BLOCK_SIZE * Integer.parseInt(size);

                file.setFilesize(Long.toString(actualSize));
            } catch (Exception e) {
                //no usable size, so the rest of the line is not read
                return file;
            }
        }

        //reset tmp
        tmp = tmp.substring(currentIndex);
        currentIndex = 0;

        //get the date
        for (int i = 0; i < tmp.length(); i++) {
            c = tmp.charAt(i);

            if (!Character.isWhitespace(c)) {
                date = date + c;
            } else if (date.length() > 0) {
                currentIndex = i;

                break;
            }
        }

        //set the date
        file.setDate(date);
        tmp = tmp.substring(currentIndex);
        currentIndex = 0;

        //get the time
        try {
            for (int i = 0; i < tmp.length(); i++) {
                c = tmp.charAt(i);

                if (!Character.isWhitespace(c)) {
                    time = time + c;
                } else if (time.length() > 0) {
                    currentIndex = i;

                    break;
                }
            }

            //set the time
            file.setTime(time);
        } catch (Exception e) {
            //doesnt have to be there
        } finally {
            tmp = tmp.substring(currentIndex);
            currentIndex = 0;
        }

        // "(SYSTEM,USR)" gives group SYSTEM and owner USR. A token without a comma throws and both
        // stay unset, but tmp still moves past the token.
        try {
            //now get the group / owner
            //is of format (group,owner)
            String groupOwner = "";

            for (int i = 0; i < tmp.length(); i++) {
                c = tmp.charAt(i);

                if (!Character.isWhitespace(c)) {
                    groupOwner += c;
                } else if (groupOwner.length() > 0) {
                    currentIndex = i;

                    break;
                }
            }

            //strip the parentheses
            groupOwner = groupOwner.substring(1, groupOwner.length() - 1);

            //now get the group and owner
            group = groupOwner.substring(0, groupOwner.indexOf(","));
            owner = groupOwner.substring(groupOwner.indexOf(",") + 1);

            //set the group and owner
            file.setGroup(group);
            file.setOwner(owner);
        } catch (Exception e) {
            //not in (group,owner) form
        } finally {
            tmp = tmp.substring(currentIndex);
            currentIndex = 0;
        }

        // The protection token is kept whole, parentheses included.
        try {
            //finally get the permissions
            for (int i = 0; i < tmp.length(); i++) {
                c = tmp.charAt(i);

                if (!Character.isWhitespace(c)) {
                    permission += c;
                } else if (permission.length() > 0) {
                    currentIndex = i;

                    break;
                }
            }

            //set the permission
            file.setPermission(permission);
        } catch (Exception e) {
        } finally {
            tmp = tmp.substring(currentIndex);
            currentIndex = 0;
        }

        return file;
    }

    /**
     * Day-first is tried before month-first, both with four-digit years.
     */
    @Override
    public Date getFileDate(String date) throws ParseException {
        Date fileDate = null;

        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy",
                    Locale.US);
            format.setLenient(false);
            fileDate = format.parse(date);
        } catch (ParseException e) {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy",
                    Locale.US);
            fileDate = format.parse(date);
        }

        return fileDate;
    }
}
