/*
 * Converts an LsFileInfo to and from the text of one ls -l line. format writes the ten-character
 * mode, the link count, owner and group padded to eight characters, the size, a date and the name;
 * parse reads such a line back with a whitespace-delimited Scanner and also accepts lines without
 * a group column. Dates newer than 183 days carry a time instead of a year, so parsing must infer
 * the year. Any parse failure reaches the caller as IOException.
 */
package com.elrorio.util.file;

import com.elrorio.util.Clock;
import com.elrorio.util.Time;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Scanner;

public class LsFileInfoFormat {
    private static final Locale DATE_LOCALE = Locale.US;
    private static final String NEAR_DATE_FORMAT_PATTERN = "MMM dd HH:mm";
    private static final String FAR_DATE_FORMAT_PATTERN = "MMM dd yyyy";
    private static final String FULL_DATE_FORMAT_PATTERN = "MMM dd yyyy";
    /**
     * The cutoff between the time style and the year style, used both when formatting and when
     * inferring a year during parsing.
     */
    private static final Time SIX_MONTHS = Time.days(183);

    public static String format(LsFileInfo value) {
        // Only the nine rwx flags are written; the set-ID and restricted-deletion flags are not
        // shown. The space flag in % 3d and % 8d right-aligns the numbers, so one link and 123
        // bytes give "  1 user     group         123" between the mode and the date.
        return String.format("%c%c%c%c%c%c%c%c%c%c % 3d %-8s %-8s % 8d %s %s",
                value.fileType,
                readPermissionChar(value.permissions.ownerCanRead),
                writePermissionChar(value.permissions.ownerCanWrite),
                executePermissionChar(value.permissions.ownerCanExecute),

                readPermissionChar(value.permissions.groupCanRead),
                writePermissionChar(value.permissions.groupCanWrite),
                executePermissionChar(value.permissions.groupCanExecute),

                readPermissionChar(value.permissions.otherCanRead),
                writePermissionChar(value.permissions.otherCanWrite),
                executePermissionChar(value.permissions.otherCanExecute),

                value.hardLinksCount,
                value.owner,
                value.group,
                value.size,
                formatDate(value.lastModifiedDate),
                value.filename);
    }

    public static LsFileInfo parse(String data) throws IOException {
        try {
            Scanner scanner = new Scanner(data).useDelimiter("\\s+");

            // The first token is the mode: charAt(0) is the type and positions 1 to 9 are rwx for
            // owner, group and others, where any other character reads as false. A token shorter
            // than ten characters throws and becomes IOException. The special flags are always
            // parsed as false, so an s or t in an execute position clears that execute flag.
            String permissionsString = scanner.next();
            char fileType = permissionsString.charAt(0);
            PosixFilePermissions permissions = new PosixFilePermissions(
                    readPermission(permissionsString.charAt(1)),
                    writePermission(permissionsString.charAt(2)),
                    executePermission(permissionsString.charAt(3)),

                    readPermission(permissionsString.charAt(4)),
                    writePermission(permissionsString.charAt(5)),
                    executePermission(permissionsString.charAt(6)),

                    readPermission(permissionsString.charAt(7)),
                    writePermission(permissionsString.charAt(8)),
                    executePermission(permissionsString.charAt(9)),

                    false, false, false);
            // Reads the link count as a base-ten integer; a non-numeric token throws and becomes
            // IOException.
            int hardLinksCount = scanner.nextInt(10);

            // the group column may be absent, in which case the size comes right after the owner
            String owner = scanner.next().trim();
            String groupOrSize = scanner.next().trim();
            String sizeOrDate = scanner.next().trim();
            // Whether a group column is present is decided by whether the token after the next one
            // is a number. In "user staff 123 Jan ..." it is 123, so staff is the group; in "user
            // 123 Jan ..." it is Jan, so the group is empty and 123 is the size.
            Long possibleSize = parseSize(sizeOrDate);
            String group = possibleSize != null ? groupOrSize : "";
            Long size = possibleSize != null ? possibleSize : parseSize(groupOrSize);

            // Three tokens form the date: with a group column the month is still unread, while
            // without one sizeOrDate already holds it. Arguments are evaluated left to right, so
            // the scanner.next calls take month, day and time-or-year in that order.
            long lastModifiedDate = parseDate(String.format("%s %s %s", possibleSize != null ? scanner.next() : sizeOrDate,
                    scanner.next(),
                    scanner.next()));

            // The rest of the line after the date is the filename, so names containing spaces stay
            // whole; trim drops the separator before the name.
            String filename = scanner.nextLine().trim();

            // A size that could not be parsed in either position becomes 0 rather than a failure.
            return new LsFileInfo(fileType, permissions, hardLinksCount, owner, group, size != null ? size : 0,
                    lastModifiedDate, filename);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null for non-numeric text, which parse uses to tell a size apart from a group name
     * or a month.
     */
    private static Long parseSize(String data) {
        try {
            return Long.valueOf(data);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static char readPermissionChar(boolean value) {
        return value ? 'r' : '-';
    }

    private static boolean readPermission(char ch) {
        return ch == 'r';
    }

    private static char writePermissionChar(boolean value) {
        return value ? 'w' : '-';
    }

    private static boolean writePermission(char ch) {
        return ch == 'w';
    }

    private static char executePermissionChar(boolean value) {
        return value ? 'x' : '-';
    }

    private static boolean executePermission(char ch) {
        return ch == 'x';
    }

    /**
     * A file changed 10 days ago is shown with month, day and time, and one changed 200 days ago
     * with month, day and year. A new SimpleDateFormat is created per call, so no instance is
     * shared between threads.
     */
    private static String formatDate(long date) {
        DateFormat format = Clock.elapsedSince(date) < SIX_MONTHS.toMillis() ?
                new SimpleDateFormat(NEAR_DATE_FORMAT_PATTERN, DATE_LOCALE) :
                new SimpleDateFormat(FAR_DATE_FORMAT_PATTERN, DATE_LOCALE);
        return format.format(new Date(date));
    }

    /**
     * The time style is tried first; if the text does not fit it, the year style is tried, and
     * text fitting neither yields 0.
     */
    private static long parseDate(String data) {
        Date date = parseDate(new SimpleDateFormat(NEAR_DATE_FORMAT_PATTERN, DATE_LOCALE), data);
        if (date != null) {
            // the near format has no year, so the current one is assumed, or the previous one
            // when the current year would put the date more than six months ahead: the near
            // format is for the last six months, and a clock a little ahead keeps the year
            Calendar calendar = new GregorianCalendar();
            int currentYear = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, currentYear);
            if (calendar.getTimeInMillis() > Clock.after(SIX_MONTHS.toMillis())) {
                calendar.set(Calendar.YEAR, currentYear - 1);
            }
            date = calendar.getTime();
        } else {
            date = parseDate(new SimpleDateFormat(FULL_DATE_FORMAT_PATTERN, DATE_LOCALE), data);
        }

        return date != null ? date.getTime() : 0;
    }

    /**
     * Any parse failure, not only ParseException, is turned into null so that the caller can try
     * the next pattern.
     */
    private static Date parseDate(DateFormat format, String data) {
        try {
            return format.parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    private LsFileInfoFormat() {
    }
}
