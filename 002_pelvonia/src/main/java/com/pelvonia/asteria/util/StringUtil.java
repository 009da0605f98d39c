package com.pelvonia.asteria.util;

/**
 * 문자열 처리시 사용되는 유틸성 클래스
 *
 */
public final class StringUtil {
    /**
     * String 객체가 문자열을 가지고 있`는지, 널값 여부를 판단한다.
     *
     * @param str String 객체.
     * @return String 객체가 null이거나 문자열을 가지지 않는 경우 true, 그렇지 않으면 false.
     */
    public static boolean isEmpty(String str) {
        // Only null and "" count as empty here. " " does not.
        if (null == str || 0 == str.length()) {
            return true;
        }

        return false;
    }

    /**
     * String 객체가 문자열을 가지고 있`는지, 널값 여부를 판단한다.
     *
     * @param str String 객체.
     * @param trim 좌우 공백 제거 옵션
     * @return String 객체가 null이거나 문자열을 가지지 않는 경우 true, 그렇지 않으면 false.
     */
    public static boolean isEmpty(String str, boolean trim) {
        // A string of only whitespace counts as empty here.
        if (null == str || 0 == str.trim().length()) {
            return true;
        }

        return false;
    }

    /**
     * small hex view
     *
     * @param dat 변환할 byte 배열
     * @return 변환된 hex 문자열
     */
    public static String toHex(byte[] dat) {
        return toHex(dat, 16);
    }

    /**
     * small hex view
     *
     * @param dat 변환할 byte 배열
     * @param newLine 줄 구분자를 넣을 간격
     * @return 변환된 hex 문자열
     */
    public static String toHex(byte[] dat, int newLine) {
        // A null dat throws NullPointerException here, before the null check further down.
        return toHex(dat, 0, dat.length, newLine);
    }

    /**
     * small hex view
     *
     * @param dat 변환할 byte 배열
     * @param offset 변환 시작 오프셋
     * @param length 변환 길이
     * @return 변환된 hex 문자열
     */
    public static String toHex(byte[] dat, int offset, int length) {
        return toHex(dat, offset, length, 16);
    }

    /**
     * small hex view
     *
     * @param dat 변환할 byte 배열
     * @param offset 변환 시작 오프셋
     * @param length 변환 길이
     * @param newLine 줄 구분자를 넣을 간격
     * @return 변환된 hex 문자열
     */
    public static String toHex(byte[] dat, int offset, int length, int newLine) {
        return toHex(dat, offset, length, newLine, " ");
    }

    /**
     * small hex view
     *
     * @param dat 변환할 byte 배열
     * @param offset 변환 시작 오프셋
     * @param length 변환 길이
     * @param newLine 줄 구분자를 넣을 간격
     * @param separator byte 값 구분문자
     * @return 변환된 hex 문자열
     */
    public static String toHex(byte[] dat, int offset, int length, int newLine, String separator) {
        final StringBuilder buf = new StringBuilder();

        if (dat == null) {
            return buf.toString();
        }

        // length is counted from offset, and line breaks fall at multiples of
        // newLine counted from index 0, not from offset.
        for (int bb = offset; bb < offset + length; bb++) {
            if (bb != offset) {
                if (bb % newLine == 0) {
                    buf.append('\n');

                } else {
                    buf.append(separator);
                }
            }

            // The mask keeps bytes above 0x7F positive, so (byte)0xFF gives "ff" rather than a
            // sign-extended value.
            int bt = 0xFF & dat[bb];
            // A leading zero is added so that every byte takes two digits, for example 0x0A gives
            // "0a".
            if (bt < 0x10) {
                buf.append("0");
            }

            buf.append(Integer.toHexString(bt));
        }

        return buf.toString();
    }


    /**
     * @param buf
     * @return
     */
    public static String stringify(byte[] buf) {
        // This writes two lowercase hex digits per byte, with no separator. For example {0x1F,
        // (byte)0xA0} gives "1fa0".
        StringBuilder sb = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            int h = (buf[i] & 0xF0) >> 4;
            int l = (buf[i] & 0x0F);

            sb.append((char)(h > 9 ? 'a' + (h - 10) : '0' + h));
            sb.append((char)(l > 9 ? 'a' + (l - 10) : '0' + l));
        }
        return sb.toString();
    }

    /**
     * String 문자열의 오른쪽 공백을 제거한다.
     *
     * @param value
     * @return 오른쪽 공백이 제거된 문자열
     */
    public static String trimTrailingSpaces(String value) {
        // Only the space character is trimmed, not tabs or newlines. "ab  " gives "ab", and "   "
        // gives "".
        int rightTrimIndex = -1;
        for (int i = value.length() - 1; i >= 0; i--) {
            if (value.charAt(i) == ' ') {
                rightTrimIndex = i;
            } else {
                break;
            }
        }
        // 오른쪽 공백이 제거된 문자열을 구한다.
        if (rightTrimIndex != -1) {
            value = value.substring(0, rightTrimIndex);
        }

        return value;
    }

    /**
     * 스태틱 메소드로만 호출 가능하도록 인스턴스 생성을 막는다.
     *
     */
    private StringUtil() {
        super();
    }
}
