/*
 * Maps numeric message codes onto a fixed set of HTTP status objects and forwards message lookup
 * to one shared formatter. getStatusByCode picks a status from the thousand-range that a code
 * falls in. Every format, getMessage and getHeader overload delegates to the
 * MessageFormatByResource taken from ErrorInfo.getInstance() when the class loads.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.mc.webapi.resource.ErrorInfo;
import com.pelvonia.asteria.mc.webapi.resource.MessageFormatByResource;

/**
 * MCAPI エラーステータス定義.
 * 
 */
public class ErrorStatus {
    /**
     * The trailing numbers are the lower bounds of the code ranges that getStatusByCode maps onto
     * each instance.
     */
    public static ErrorStatus BadRequest = new ErrorStatus(400); // 2000
    public static ErrorStatus Forbidden = new ErrorStatus(403); // 3000
    public static ErrorStatus NotFound = new ErrorStatus(404); // 4000
    public static ErrorStatus MethodNotAllowed = new ErrorStatus(405); // 6000
    public static ErrorStatus ServerError = new ErrorStatus(500); // 5000

    /**
     * メッセージ情報.
     */
    private static MessageFormatByResource _messageFormat = ErrorInfo.getInstance();

    private int _status;

    /**
     * Private constructor, so these static instances are the only ErrorStatus objects.
     */
    private ErrorStatus(int status) {
        _status = status;
    }

    /**
     * ステータスを返します。
     * 
     * @return ステータスコード
     */
    public int getStatus() {
        return _status;
    }

    /**
     * 指定コードに対応するステータスを返します。
     * 
     * @param code コード
     * @return ステータス
     */
    public static ErrorStatus getStatusByCode(int code) {
        // Ranges are half-open: code 2103 falls in 2000 to 2999 and yields BadRequest (400), while
        // 3000 already yields Forbidden (403).
        if (2000 <= code && code < 3000) {
            return ErrorStatus.BadRequest;
        }
        if (3000 <= code && code < 4000) {
            return ErrorStatus.Forbidden;
        }
        if (4000 <= code && code < 5000) {
            return ErrorStatus.NotFound;
        }
        if (5000 <= code && code < 6000) {
            return ErrorStatus.ServerError;
        }
        if (6000 <= code && code < 7000) {
            return ErrorStatus.MethodNotAllowed;
        }
        // Codes below 2000, or 7000 and above, fall back to ServerError (500).
        return ErrorStatus.ServerError;
    }

    /**
     * This and each helper below pass the code and arguments unchanged to the shared formatter, so
     * the wording and placeholder handling come from its resources.
     */
    public static String getHeader(int code) {
        return _messageFormat.getHeader(code);
    }

    //
    // メッセージ
    //

    public static String format(int code) {
        return _messageFormat.format(code);
    }

    public static String getMessage(int code) {
        return _messageFormat.getMessage(code);
    }

    //
    // 1項目メッセージ
    //

    public static String format(int code, Object o1) {
        return _messageFormat.format(code, o1);
    }

    public static String getMessage(int code, Object o1) {
        return _messageFormat.getMessage(code, o1);
    }

    //
    // 2項目メッセージ
    //

    public static String format(int code, Object o1, Object o2) {
        return _messageFormat.format(code, o1, o2);
    }

    public static String getMessage(int code, Object o1, Object o2) {
        return _messageFormat.getMessage(code, o1, o2);
    }

    //
    // 3項目メッセージ
    //

    public static String format(int code, Object o1, Object o2, Object o3) {
        return _messageFormat.format(code, o1, o2, o3);
    }

    public static String getMessage(int code, Object o1, Object o2, Object o3) {
        return _messageFormat.getMessage(code, o1, o2, o3);
    }
}
