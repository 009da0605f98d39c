/*
 * Parses text settings into values for the statistics code: consolidation function names, colours,
 * time points, time ranges and data values. Every method is static and independent of the others.
 * Malformed input is mostly reported through IllegalArgumentException or NumberFormatException.
 */
package com.pelvonia.asteria.statistics;

import java.awt.Color;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ConvertUtil {
    /**
     * Delegates to Archive.convertCF, so the same names and errors apply.
     */
    public static int convertCF(String s) {
        return Archive.convertCF(s);
    }

    /**
     * Accepts a fixed set of AWT colour names in any case, the word "NULL" meaning no colour
     * (which returns null), or a #RRGGBB hex form. For example, "#FF8000" gives red 255, green 128
     * and blue 0, and any characters after the seventh are ignored.
     */
    public static Color convertColor(String s) {
        if (s == null) {
            throw new IllegalArgumentException("Invalid color: null");
        }
        if (s.equalsIgnoreCase("NULL")) {
            return null;
        }
        if (s.equalsIgnoreCase("BLACK")) {
            return Color.BLACK;
        }
        if (s.equalsIgnoreCase("BLUE")) {
            return Color.BLUE;
        }
        if (s.equalsIgnoreCase("CYAN")) {
            return Color.CYAN;
        }
        if (s.equalsIgnoreCase("DARK_GRAY")) {
            return Color.DARK_GRAY;
        }
        if (s.equalsIgnoreCase("GRAY")) {
            return Color.GRAY;
        }
        if (s.equalsIgnoreCase("GREEN")) {
            return Color.GREEN;
        }
        if (s.equalsIgnoreCase("LIGHT_GRAY")) {
            return Color.LIGHT_GRAY;
        }
        if (s.equalsIgnoreCase("MAGENTA")) {
            return Color.MAGENTA;
        }
        if (s.equalsIgnoreCase("ORANGE")) {
            return Color.ORANGE;
        }
        if (s.equalsIgnoreCase("PINK")) {
            return Color.PINK;
        }
        if (s.equalsIgnoreCase("RED")) {
            return Color.RED;
        }
        if (s.equalsIgnoreCase("WHITE")) {
            return Color.WHITE;
        }
        if (s.equalsIgnoreCase("YELLOW")) {
            return Color.YELLOW;
        }
        // check for #RRGGBB
        if (s.charAt(0) == '#' && s.length() >= 7) {
            // A bad hex digit falls through to the IllegalArgumentException below.
            try {
                int r = Integer.parseInt(s.substring(1, 3), 16);
                int g = Integer.parseInt(s.substring(3, 5), 16);
                int b = Integer.parseInt(s.substring(5, 7), 16);
                return new Color(r, g, b);
            }
            catch (NumberFormatException e) {
            }
        }
        throw new IllegalArgumentException("Invalid color: " + s);
    }

    /**
     * Convert time expr to seconds
     * <p>
     * 1. N or NOW
     * 2. 1234567890
     * 3. +-1234567890 - offset
     * 4. 1900:01:01T00:00:00 - 로컬시간에 의존적이다.
     * 5. 1900-01-01T00:00:00 - 로컬시간에 의존적
     * 6. +-YYYY/MM/DD/hh/mm/ss - 뒤쪽 필드부터 (초, 분, 시, ...) 지정된 만큼의 상대시간
     * <p>
     *
     */
    public static long convertTime(String s) throws NumberFormatException {
        return convertTime(s, TimeZone.getDefault());
    }

    /**
     * Returns epoch seconds. A single unsigned number is returned unchanged as seconds. Otherwise
     * the fields are either set on the current calendar time or, with a leading sign, added to it.
     */
    public static long convertTime(String s, TimeZone timezone) throws NumberFormatException {
        // 1.
        if (s.equalsIgnoreCase("NOW") || s.equalsIgnoreCase("N")) {
            return System.currentTimeMillis()/1000;
        }
        // 2.
        // 3.
        int sign = 0; // 0:no_sign, +:plus, -:minus
        if (s.charAt(0) == '+') sign = 1;
        else if (s.charAt(0) == '-') sign = -1;
        // The sign is removed before tokenizing because '-' is also a field separator.
        if (sign != 0) s = s.substring(1);
        // 1234567890
        // +-1234567890
        long[] la = new long[6]; // year/month/day/hour/minute/second
        int num = 0;
        StringTokenizer tokenizer = new StringTokenizer(s, ":/-T");
        // At most six fields are read and extra tokens are ignored; a non-numeric token throws
        // NumberFormatException.
        for (num = 0; num < 6 && tokenizer.hasMoreTokens(); num++) {
            la[num] = Long.parseLong(tokenizer.nextToken());
        }
        if (num == 0) {
            throw new NumberFormatException("Invalid time: " + s); // 숫자 하나도 없다.
        }
        if (num == 1 && sign == 0) {
            return la[0]; // sec
        }
        // 4. 5. 6.
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        // Fields are aligned from the right: "10:30:00" gives hour 10, minute 30 and second 0, and
        // with six fields the first one is the year.
        switch (num) {
            case 1: second = (int)la[0]; break;
            case 2: minute = (int)la[0]; second = (int)la[1]; break;
            case 3: hour = (int)la[0]; minute = (int)la[1]; second = (int)la[2]; break;
            case 4: day = (int)la[0]; hour = (int)la[1]; minute = (int)la[2]; second = (int)la[3]; break;
            case 5: month = (int)la[0]; day = (int)la[1]; hour = (int)la[2]; minute = (int)la[3]; second = (int)la[4]; break;
            case 6: year = (int)la[0]; month = (int)la[1]; day = (int)la[2]; hour = (int)la[3]; minute = (int)la[4]; second = (int)la[5]; break;
            default: break;
        }
        Calendar cal = Calendar.getInstance(timezone);
        // Fields that are not given keep their current calendar values, so "10:30:00" means today
        // at 10:30:00 in the given zone.
        if (sign == 0) {
            // 4. 5. 1900-01-01T00:00:00 - absolute
            cal.set(Calendar.SECOND, second); // 일단 초를 설정한다. 이때, 60이상의 값이 들어가면 날짜가 바뀔수 있기 때문에
            if (num >= 2) cal.set(Calendar.MINUTE, minute);
            if (num >= 3) cal.set(Calendar.HOUR_OF_DAY, hour);
            if (num >= 4) cal.set(Calendar.DAY_OF_MONTH, day);
            if (num >= 5) cal.set(Calendar.MONTH, month-1); // 1==January
            if (num >= 6) cal.set(Calendar.YEAR, year);
        }
        else {
            // 6. relative
            cal.add(Calendar.SECOND, second*sign); // 일단 초를 더한다. 60이상의 값을 더해서 날짜가 바뀔 수 있다.
            if (num >= 2) cal.add(Calendar.MINUTE, minute*sign);
            if (num >= 3) cal.add(Calendar.HOUR_OF_DAY, hour*sign);
            if (num >= 4) cal.add(Calendar.DAY_OF_MONTH, day*sign);
            if (num >= 5) cal.add(Calendar.MONTH, month*sign); // offset in months
            if (num >= 6) cal.add(Calendar.YEAR, year*sign);
        }
        return cal.getTimeInMillis()/1000;
    }

    /**
     * Reads a leading run of digits followed by a unit prefix (sec, min, hour, day, week, month,
     * year, in any case), so "2hours" gives 7200 and "1year" gives 31622400. Only the first number
     * and unit are read, so "1year 4min" is one year. No digits or an unknown unit throws
     * IllegalArgumentException.
     */
    public static long convertRange(String s) {
        // ex. 1year 4min
        int numnum = 0;
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                numnum++; // count
            }
            else {
                break;
            }
        }
        if (numnum == 0) {
            throw new IllegalArgumentException("Invalid range: " + s);
        }
        String num = s.substring(0, numnum);
        String tani = s.substring(numnum);
        long n = 0;
        try {
            n = Long.parseLong(num);
        }
        catch (NumberFormatException e) {
        }
        tani = tani.toLowerCase();
        if (tani.startsWith("sec")) {
            // 초 단위는 그대로
        }
        else if (tani.startsWith("min")) {
            n *= 60;
        }
        else if (tani.startsWith("hour")) {
            n *= 3600;
        }
        else if (tani.startsWith("day")) {
            n *= 24*3600;
        }
        else if (tani.startsWith("week")) {
            n *= 7*24*3600;
        }
        else if (tani.startsWith("month")) {
            n *= 31*24*3600;
        }
        else if (tani.startsWith("year")) {
            n *= 366*24*3600;
        }
        else {
            throw new IllegalArgumentException("Invalid range: " + s);
        }
        return n;
    }

    /**
     * NAN, NONE, NULL, NUL and N in any case mean an unknown value and give NaN; any other text
     * must parse as a double.
     */
    public static double convertValue(String s) throws NumberFormatException {
        if (s.equalsIgnoreCase("NAN") || s.equalsIgnoreCase("NONE") || s.equalsIgnoreCase("NULL") || s.equalsIgnoreCase("NUL") || s.equalsIgnoreCase("N")) {
            return Double.NaN; // Not A Number
        }
        return Double.parseDouble(s);
    }


}
