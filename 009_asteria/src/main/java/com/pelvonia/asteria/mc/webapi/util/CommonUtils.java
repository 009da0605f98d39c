/*
 * Static helpers for the web API that map between strings and internal codes (service status,
 * output format, booleans, weekdays, locales, service prefixes), parse and format dates with
 * shared formatters, and handle files for download. The map lookups use unmodifiable maps filled
 * once in a static initializer, so an unknown key gives null rather than an exception. The four
 * date formatters are shared across threads, and SimpleDateFormat keeps mutable state while
 * parsing or formatting, so every use of one locks on that formatter instance. Download files go
 * under a directory derived from the system webapps path when the class loads.
 */
package com.pelvonia.asteria.mc.webapi.util;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.Const;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.ErrorStatus;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CommonUtils implements ConfigurationConst {

    private CommonUtils() {
        // not instantiated by other objects
    }

    /**
     * Compared with the first four bytes of a file, read big-endian by isZipFile.
     */
    private static final int ZIP_MAGIC_NUMBER = 0x504B0304;

    /**
     * Keys are service status codes; a code with no entry, such as 6, gives null from
     * getServiceStatusString.
     */
    private static final Map<Integer, String> SEIVICE_STATUS;

    /**
     * Insertion-ordered so that the key and value views run Monday through Sunday, not in Calendar
     * order, where Sunday is 1.
     */
    private static final Map<String, Integer> DAY_OF_WEEK_MAP;

    /**
     * Keyed by Locale.toString(), so the only string accepted is ja_JP.
     */
    private static final Map<String, Locale> LOCALE_MAP;

    /**
     * Keys include the leading dot and are matched case-sensitively by getFileContentType.
     */
    private static final Map<String, String> FILE_CONTENT_TYPE_MAP;

    static {
        Map<Integer, String> statusMap = new HashMap<Integer, String>();
        statusMap.put(-1, "ERROR");
        statusMap.put(0, "UNKNOWN");
        statusMap.put(1, "STARTING");
        statusMap.put(2, "RUNNING");
        statusMap.put(3, "STOPPING");
        statusMap.put(4, "STOPPED");
        statusMap.put(5, "DOWN");
        statusMap.put(11, "SUSPENDED");
        SEIVICE_STATUS = Collections.unmodifiableMap(statusMap);

        Map<String, Integer> dayOfWeekMap = new LinkedHashMap<String, Integer>();
        dayOfWeekMap.put("Monday", Calendar.MONDAY);
        dayOfWeekMap.put("Tuesday", Calendar.TUESDAY);
        dayOfWeekMap.put("Wednesday", Calendar.WEDNESDAY);
        dayOfWeekMap.put("Thursday", Calendar.THURSDAY);
        dayOfWeekMap.put("Friday", Calendar.FRIDAY);
        dayOfWeekMap.put("Saturday", Calendar.SATURDAY);
        dayOfWeekMap.put("Sunday", Calendar.SUNDAY);
        DAY_OF_WEEK_MAP = Collections.unmodifiableMap(dayOfWeekMap);

        Map<String, Locale> localeMap = new HashMap<String, Locale>();
        localeMap.put(Locale.JAPAN.toString(), Locale.JAPAN);
        LOCALE_MAP = Collections.unmodifiableMap(localeMap);

        Map<String, String> fileContentTypeMap = new HashMap<String, String>();
        fileContentTypeMap.put(".zip", "application/zip");
        FILE_CONTENT_TYPE_MAP = Collections.unmodifiableMap(fileContentTypeMap);
    }

    public static String getServiceStatusString(int status) {
        return SEIVICE_STATUS.get(Integer.valueOf(status));
    }

    /**
     * Appends the separator after every value and then cuts off the last one: an empty array gives
     * an empty string, and a, b joined with ", " gives "a, b".
     */
    public static String getStringFromArray(DataArray<String> array, String seperator) {
        StringBuilder result = new StringBuilder();

        for (String value : array.getList()) {
            result.append(value).append(seperator);
        }

        if (result.length() > 0) {
            result.setLength(result.length() - seperator.length());
        }

        return result.toString();
    }

    /**
     * The separator is a regular expression passed to String.split, so characters such as | or .
     * must be escaped. Trailing empty pieces are dropped, so "a,b,," gives a and b, while an empty
     * input gives one empty element.
     */
    public static DataArray<String> getArrayFromString(String valueString, String seperator) {
        DataArray<String> array = new StringArray();
        for (String value : valueString.split(seperator)) {
            array.add(value);
        }
        return array;
    }

    /**
     * 
     * @param format
     *            format name (xml, json, html or text), case-insensitive
     * @return int
     */
    public static int getFormatType(String format) {
        // Each code is a distinct power of two, and getFormatTypeString maps it back; an
        // unrecognised or null name gives 0.
        if ("xml".equalsIgnoreCase(format)) {
            return 1;
        }
        if ("json".equalsIgnoreCase(format)) {
            return 2;
        }
        if ("html".equalsIgnoreCase(format)) {
            return 4;
        }
        if ("text".equalsIgnoreCase(format)) {
            return 8;
        }
        return 0;
    }

    public static String getFormatTypeString(int formatType) {
        if (1 == formatType) {
            return "xml";
        } else if (2 == formatType) {
            return "json";
        } else if (4 == formatType) {
            return "html";
        } else if (8 == formatType) {
            return "text";
        } else {
            // Any other code, including a combination such as 3, has no name.
            return null;
        }
    }

    /**
     * Only on or true, in any case, count as true; null, yes or 1 give false.
     */
    public static boolean getBooleanByString(String value) {
        if ("on".equalsIgnoreCase(value)) {
            return true;
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    public static boolean getBooleanByObject(Object obj) {
        if (obj == null) {
            return false;
        }
        // Goes through the object's toString, so Boolean.TRUE or the string "ON" both give true.
        return getBooleanByString(obj.toString());
    }

    /**
     * Normalises any input to one of the two constants; for example, "On" becomes Const.TRUE and
     * null becomes Const.FALSE.
     */
    public static String getBooleanStringByString(String value) {
        if (getBooleanByString(value)) {
            return Const.TRUE;
        } else {
            return Const.FALSE;
        }
    }

    /**
     * The key only names the field in the error message. Integer.parseInt also throws
     * NumberFormatException for null, so null, an empty string or " 5" all end up as
     * DataParseException.
     */
    public static int getIntegerByString(String value, String key) throws DataParseException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DataParseException(ErrorStatus.getMessage(2103, key,
                "number"));
        }
    }

    /**
     * The match ignores case, and an unknown name gives null.
     */
    public static String getPrefixByServiceName(String serviceName) {
        if ("AccessControl".equalsIgnoreCase(serviceName)) {
            return "01";
        }
        if ("ManagementConsoleLegacy".equalsIgnoreCase(serviceName)) {
            return "0201";
        }
        if ("ManagementConsoleAPI".equalsIgnoreCase(serviceName)) {
            return "0202";
        }
        if ("InternalDataStorage".equalsIgnoreCase(serviceName)) {
            return "03";
        }
        if ("FlowService".equalsIgnoreCase(serviceName)) {
            return "05";
        }
        if ("Scheduler".equalsIgnoreCase(serviceName)) {
            return "06";
        }
        if ("FtpService".equalsIgnoreCase(serviceName)) {
            return "07";
        }
        if ("Tomcat".equalsIgnoreCase(serviceName)) {
            return "08";
        }
        return null;
    }

    public static boolean isNodeWithGivenName(Element element, String nodeName) {
        // Unlike the other lookups here, this name comparison is case-sensitive.
        if (element.getNodeType() == Node.ELEMENT_NODE) {
            return element.getNodeName().equals(nodeName);
        }
        return false;
    }

    public static Integer getDayOfWeekAsInt(String dayOfWeek) {
        // The key must match exactly, so "monday" gives null.
        return DAY_OF_WEEK_MAP.get(dayOfWeek);
    }

    public static String getDayOfWeekAsString(int dayOfWeek) {
        // Scans the seven entries in order; for example, Calendar.SUNDAY gives "Sunday" and 0
        // gives null.
        for (String key : DAY_OF_WEEK_MAP.keySet()) {
            if (DAY_OF_WEEK_MAP.get(key).intValue() == dayOfWeek) {
                return key;
            }
        }
        return null;
    }

    public static Set<String> getAllDaysOfWeekAsString() {
        // Returns the unmodifiable key view, in Monday-to-Sunday order.
        return DAY_OF_WEEK_MAP.keySet();
    }

    public static Collection<Integer> getAllDaysOfWeekAsInt() {
        return DAY_OF_WEEK_MAP.values();
    }

    public static Locale getLocaleByString(String localeString) {
        return LOCALE_MAP.get(localeString);

    }

    private static final SimpleDateFormat _defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final SimpleDateFormat _defaultTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final SimpleDateFormat _defaultDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz");
    
    private static final SimpleDateFormat _fileNameTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    static {
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // into the next year. The file-name formatter is only used for formatting, where leniency
        // plays no part.
        _defaultDateFormat.setLenient(false);
        _defaultTimeFormat.setLenient(false);
        _defaultDateTimeFormat.setLenient(false);
    }

    /**
     * Empty input is rejected before parsing, and a ParseException counts as not legal rather than
     * as an error.
     */
    public static boolean isLegalDate(String date) {
        if (StringUtil.isEmpty(date)) {
            return false;
        }

        // SimpleDateFormat is not thread-safe, so each access to a shared formatter holds that
        // formatter's lock.
        synchronized (_defaultDateFormat) {
            try {
                return _defaultDateFormat.parse(date) != null;
            } catch (ParseException e) {
                return false;
            }
        }
    }

    public static Date parseDate(String date) throws DataParseException {
        synchronized (_defaultDateFormat) {
            try {
                return _defaultDateFormat.parse(date);
            } catch (ParseException e) {
                throw new DataParseException(ErrorStatus.getMessage(2306, date), e);
            }
        }
    }

    public static String formatDate(Date date) {
        synchronized (_defaultDateFormat) {
            return _defaultDateFormat.format(date);
        }
    }

    /**
     * Same check as isLegalDate, but the input must match the pattern with seconds.
     */
    public static boolean isLegalTime(String time) {
        if (StringUtil.isEmpty(time)) {
            return false;
        }

        synchronized (_defaultTimeFormat) {
            try {
                return _defaultTimeFormat.parse(time) != null;
            } catch (ParseException e) {
                return false;
            }
        }
    }

    public static Date parseTime(String time) throws DataParseException {
        synchronized (_defaultTimeFormat) {
            try {
                return _defaultTimeFormat.parse(time);
            } catch (ParseException e) {
                throw new DataParseException(ErrorStatus.getMessage(2305, time), e);
            }
        }
    }

    public static String formatTime(Date time) {
        synchronized (_defaultTimeFormat) {
            return _defaultTimeFormat.format(time);
        }
    }

    /**
     * Expects a literal T between the date and the time, and a time-zone name after a space, as
     * produced by formatDateTime.
     */
    public static Date parseDateTime(String dateTime) throws DataParseException {
        synchronized (_defaultDateTimeFormat) {
            try {
                return _defaultDateTimeFormat.parse(dateTime);
            } catch (ParseException e) {
                throw new DataParseException(ErrorStatus.getMessage(2307, dateTime),
                    e);
            }
        }
    }

    public static String formatDateTime(Date date) {
        synchronized (_defaultDateTimeFormat) {
            return _defaultDateTimeFormat.format(date);
        }
    }

    /**
     * The extension keeps its dot, so data.zip maps to application/zip. DATA.ZIP, or a name with
     * no dot, falls back to application/octet-stream.
     */
    public static String getFileContentType(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf('.');
        String extension = (dotIndex < 0) ? "" : fileName.substring(dotIndex);
        return (FILE_CONTENT_TYPE_MAP.get(extension) == null) ? "application/octet-stream"
            : FILE_CONTENT_TYPE_MAP.get(extension);
    }

    /**
     * 
     * @param file
     *            - check if file magic number (first 4 octets) is "PK 03 04"
     * @return boolean
     */
    public static boolean isZipFile(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // readInt reads four bytes big-endian. A file shorter than four bytes throws
            // EOFException, which is an IOException, so it counts as not a zip, as does a missing
            // or unreadable file.
            long magic = (long) raf.readInt();

            return (magic == ZIP_MAGIC_NUMBER);

        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Backslashes also count as separators, so a\b\c.zip gives c.zip. With no separator the input
     * comes back unchanged, and a trailing separator gives an empty name.
     */
    public static String getFileNameFromPath(String fixPath) {
        String result = fixPath;
        fixPath = normalizePath(fixPath);

        int index = fixPath.lastIndexOf("/");
        if (index != -1) {
            result = fixPath.substring(index + 1);
        }
        return result;
    }

    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Computed once at class load from the webapps path.
     */
    private static final String DOWNLOAD_DIR = PathManager.getSystemWebappsPath() + "/mc/download";

    public static File getDownloadDir() throws IOException {
        File dir = new File(DOWNLOAD_DIR);
        if (dir.exists() == false) {
            // mkdir creates only the last path element, so the mc directory under webapps must
            // already exist.
            if (dir.mkdir() == false) {
                throw new IOException("can not make directory [" + DOWNLOAD_DIR + "]");
            }
        }
        return dir;
    }
    
    /**
     * The pattern has no colons or spaces, so the result can be used inside a file name.
     */
    public static String formatTimeForFileName(Date time) {
        synchronized (_fileNameTimeFormat) {
            return _fileNameTimeFormat.format(time);
        }
    }
    
}
