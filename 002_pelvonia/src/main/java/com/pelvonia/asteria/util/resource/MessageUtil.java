/*
 * Builds text from a message template with up to three positional arguments; format wraps
 * appendMessage with a new builder sized 100 characters and returns its contents.
 */
package com.pelvonia.asteria.util.resource;

public class MessageUtil
{

    /**
     * For example, format("%1 of %2", 3, 5, null) returns "3 of 5".
     */
    public static String format(String message, Object o1, Object o2, Object o3)
    {
        StringBuilder buf = new StringBuilder(100);
        appendMessage(buf, message, o1, o2, o3);
        return buf.toString();
    }

    /**
     * Appends message to buf, replacing %1, %2 and %3 with the arguments and %% with %.
     * If all arguments are null, the message is appended unchanged.
     */
    public static void appendMessage(StringBuilder buf, String message, Object o1, Object o2, Object o3)
    {
        // Escapes are not read on this path, so "100%%" stays "100%%".
        if (o1 == null && o2 == null && o3 == null) {
            buf.append(message);
            return;
        }

        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (c == '%') {
                // A % as the last character makes charAt throw StringIndexOutOfBoundsException.
                c = message.charAt(i + 1);
                switch (c) {
                    case '1':
                        // When another argument is set, a null argument whose placeholder appears
                        // adds the text "null".
                        buf.append(o1 == null ? null : o1.toString());
                        break;
                    case '2':
                        buf.append(o2 == null ? null : o2.toString());
                        break;
                    case '3':
                        buf.append(o3 == null ? null : o3.toString());
                        break;
                    case '%':
                        buf.append(c);
                        break;
                    default:
                        // Any other character after %, such as %4, ends the call with the whole
                        // message as detail.
                        throw new IndexOutOfBoundsException(message);
                }
                // Skips the character after % that was already handled.
                i++;
            } else {
                buf.append(c);
            }
        }
    }

}
