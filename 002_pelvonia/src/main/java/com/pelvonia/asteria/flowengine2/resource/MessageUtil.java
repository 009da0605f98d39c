/*
 * Expands a message template by replacing %1, %2 and %3 with the string form of up to three
 * parameters and %% with one percent sign; format wraps appendMessage with a fresh buffer.
 */
package com.pelvonia.asteria.flowengine2.resource;

/**
 *  MessageUtil
 * 
 */
public class MessageUtil {
    public static String format(String message, Object p1, Object p2, Object p3)
    {
        StringBuilder buf = new StringBuilder(100);
        appendMessage(buf, message, p1, p2, p3);
        return buf.toString();
    }
    
    public static void appendMessage(StringBuilder buf, String message, Object p1, Object p2, Object p3)
    {
        // With every parameter null the template is copied unchanged, so %% stays doubled and
        // markers remain.
        if ( p1 == null && p2 == null && p3 == null ) {
            buf.append(message);
            return;
        }

        for ( int i = 0; i < message.length(); ++i ) {
            // メッセージ変換
            char c = message.charAt(i);
            // with substitute param
            if ( c == '%' ) {
                // The character after % selects the substitution; a % at the very end makes charAt
                // throw.
                c = message.charAt(++i);
                switch ( c ) {
                    case '%':
                        buf.append(c);
                        break;

                    case '1':
                        // A null parameter appends the text null.
                        buf.append(p1 == null ? null : p1.toString());
                        break;

                    case '2':
                        buf.append(p2 == null ? null : p2.toString());
                        break;

                    case '3':
                        buf.append(p3 == null ? null : p3.toString());
                        break;

                    default:
                        throw new IndexOutOfBoundsException(message);
                }
            }
            // default case
            else {
                buf.append(c);
            }
        }
    }
}
