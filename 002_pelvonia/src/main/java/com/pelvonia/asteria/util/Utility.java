package com.pelvonia.asteria.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Random;

/**
 * util 모음 class
 *
 */
public class Utility {
    /**
     * This is resolved once when the class loads. getLocalHost() gives the local host address, and
     * the name comes from that address.
     */
    private static String _hostname;
    /**
     * A single Random is shared by every caller of getRandom.
     */
    private static Random _random = new Random();

    static {
        try {
            _hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            _hostname = "UnknownHost";
        }
    }

    /**
     * file을 읽어서 문자열로 리턴한다. 실패하면 null을 리턴한다.
     */
    public static String readFile(String filename, String encode) {
        // Any failure is printed and gives null instead of throwing.
        try {
            FileInputStream fi = new FileInputStream(filename);
            InputStreamReader isr = new InputStreamReader(fi, encode);
            BufferedReader in = new BufferedReader(isr);

            StringBuilder strbuff = new StringBuilder();
            int size = 0;
            char[] buff = new char[1024];

            while ((size = in.read(buff)) != -1) {
                strbuff.append(buff, 0, size);
            }

            fi.close();
            return strbuff.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * file을 읽어서 byte 단위로 리턴한다.
     *
     * @param filename file 경로
     * @param encode encoding 설정값
     * @return byte[]
     */
    public static byte[] readFileByByte(String filename, String encode) {
        // The bytes use the encode charset. A failed read gives null.
        String content = readFile(filename, encode);
        return content == null ? null : content.getBytes(Charset.forName(encode));
    }

    /**
     * byte data를 file로 내보낸다.
     *
     * @param filename
     * @param data
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeFileByByte(String filename, byte[] data) throws FileNotFoundException, IOException {
        FileOutputStream os = new FileOutputStream(filename);
        os.write(data);
        os.close();
    }

    /**
     * directory를 생성한다.
     *
     * @param path 디렉토리 경로
     * @param createParent 상위 디렉토리 적용 여부
     * @return true : 생성됨
     */
    public static boolean createDirectory(String path, boolean createParent) {
        // 경로로부터 파일 생성.
        File directory = new File(path);

        // 이미 존재하는 경우 디렉토리인지 여부를 반환한다.
        if (directory.exists()) {
            // An existing plain file at the path gives false, and no directory is made.
            return directory.isDirectory();
        }

        // 디렉토리를 생성한다.
        return createParent ? directory.mkdirs() : directory.mkdir();
    }

    public static String getLocalHostname() {
        return _hostname;
    }

    public static Random getRandom() {
        return _random;
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    public static Locale resolveLocale(File dir, Locale locale) {
        return resolveLocale(dir, locale, Locale.ENGLISH);
    }

    /**
     * @param dir
     * @param locale
     * @param defaultLocale
     * @return
     */
    public static Locale resolveLocale(File dir, Locale locale, Locale defaultLocale) {
        if (dir == null || !dir.isDirectory()) {
            return defaultLocale;
        }

        // The entry names are read as codes of the form lang or lang_country, in the order list
        // returns them.
        String[] localizationCodes = dir.list();
        return resolveLocale(localizationCodes, locale, defaultLocale);
    }

    public static Locale resolveLocale(String[] localizationCodes, Locale locale) {
        return resolveLocale(localizationCodes, locale, Locale.ENGLISH);
    }

    public static Locale resolveLocale(String[] localizationCodes, Locale locale, Locale defaultLocale) {
        if (localizationCodes == null || localizationCodes.length == 0) {
            return defaultLocale;
        }

        String lang = locale.getLanguage();
        String country = locale.getCountry();

        // The first entry whose language matches wins, even without a country. With locale ko_KR,
        // the codes ["ko","ko_KR"] give ko, and ["ko_KR","ko"] give ko_KR.
        for (String code : localizationCodes) {
            String clang, ccountry = null;

            int idx = code.indexOf('_');
            if (idx == -1) {
                clang = code;

            } else {
                clang = code.substring(0, idx);
                ccountry = code.substring(idx + 1);
            }

            if (ccountry != null && !ccountry.isEmpty() && clang.equals(lang) && ccountry.equals(country)) {
                return new Locale(clang, ccountry);
            }

            if (clang.equals(lang)) {
                return new Locale(clang);
            }
        }

        return defaultLocale;
    }

    public static boolean equalsObject(Object o1, Object o2) {
        // This check is null-safe: two nulls are equal, and a null never equals a non-null.
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
