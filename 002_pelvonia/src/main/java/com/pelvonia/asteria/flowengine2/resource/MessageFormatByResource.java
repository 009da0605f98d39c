/*
 * Turns numeric message codes into text by looking up the code's decimal string as a key in a
 * ResourceBundle and handing that template and up to three arguments to MessageUtil. The
 * getMessage overloads produce only the looked-up text. The format overloads first write a header
 * of prefix, severity letter and zero-padded code, then the same text. The shorter overloads pass
 * null for the arguments they lack.
 */
package com.pelvonia.asteria.flowengine2.resource;

import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.asteria.util.resource.MessageUtil;

import java.util.ResourceBundle;

public class MessageFormatByResource implements MessageFormat {

    /**
     * Bundle holding one template per message code, keyed by the code's decimal string; the
     * constructor replaces the null default.
     */
    private ResourceBundle _resource = null;
    /**
     * Prefix written at the start of every header by appendHeader; set once in the constructor.
     */
    private String _prefix;

    protected static String RESOURCE_PACKAGE = "com.pelvonia.asteria.flowengine2.resource.";

    public MessageFormatByResource(String prefix, ResourceBundle resource) {
        _prefix   = prefix;
        _resource = resource;
    }

    public String getMessage(int code) {
        return getMessage(code, null, null, null);
    }

    public String getMessage(int code, Object arg1) {
        return getMessage(code, arg1, null, null);
    }

    public String getMessage(int code, Object arg1, Object arg2) {
        return getMessage(code, arg1, arg2, null);
    }

    /**
     * Leaves out the header, so the result is just the resolved template text.
     */
    public String getMessage(int code, Object arg1, Object arg2, Object arg3) {
        StringBuilder buf = new StringBuilder(100);
        appendMessage(buf, code, arg1, arg2, arg3);

        return buf.toString();
    }

    public String format(int code) {
        return format(code, null, null, null);
    }

    public String format(int code, Object arg1) {
        return format(code, arg1, null, null);
    }

    public String format(int code, Object arg1, Object arg2) {
        return format(code, arg1, arg2, null);
    }

    public String format(int code, Object arg1, Object arg2, Object arg3) {
        StringBuilder buf = new StringBuilder(100);

        appendHeader(buf, code);
        appendMessage(buf, code, arg1, arg2, arg3);
        return buf.toString();
    }

    /**
     * message header 를 StringBuilder에 추가한다.
     * @param buf  message header를 추가할 StringBuilder
     * @param code message code
     */
    protected void appendHeader(StringBuilder buf, int code) {
        // For prefix "FE", code 1234 yields "FE_W_1234: " and code 5 yields "FE_I_0005: ".
        buf.append(_prefix).append('_');

        // Severity comes from the code range: below 1000 is I, 1000 to 1999 is W, 2000 to 8999 is
        // E, and 9000 and above is F; negative codes also fall to I.
        if (code < 1000)
            buf.append('I');
        else if (code < 2000)
            buf.append('W');
        else if (code < 9000)
            buf.append('E');
        else
            buf.append('F');

        buf.append('_');

        // Pads to four digits only; codes of 10000 or more print all their digits, and a negative
        // code gets three zeros before its minus sign.
        if (code < 10)
            buf.append("000");
        else if (code < 100)
            buf.append("00");
        else if (code < 1000)
            buf.append('0');

        buf.append(Integer.toString(code)).append(": ");
    }

    /**
     * message 문자열을 리소스로 부터 얻어와, 인자 값들을을 치환하여 StringBuilder에 추가한다.
     * @param buf  message 결과를 추가할 StringBuilder
     * @param code message code
     * @param arg1 message에 추가할 첫 번째 인자
     * @param arg2 message에 추가할 두 번째 인자
     * @param arg3 message에 추가할 세 번째 인자
     */
    protected void appendMessage(StringBuilder buf, int code, Object arg1, Object arg2, Object arg3) {
        // A code with no key in the bundle makes getString throw MissingResourceException instead
        // of returning text.
        String message = _resource.getString(Integer.toString(code));
        MessageUtil.appendMessage(buf, message, arg1, arg2, arg3);
    }

    public String getFormatMessage(int code) {
        return null;
    }

    public String getFormatMessage(int code, Object arg1) {
        return null;
    }

    public String getFormatMessage(int code, Object arg1, Object arg2) {
        return null;
    }

    public String getFormatMessage(int code, Object arg1, Object arg2, Object arg3) {
        return null;
    }

    public String getFormatString(int code) {
        return null;
    }

    public String getFormatString(int code, Object arg1) {
        return null;
    }

    public String getFormatString(int code, Object arg1, Object arg2) {
        return null;
    }

    public String getFormatString(int code, Object arg1, Object arg2, Object arg3) {
        return null;
    }
    
}
