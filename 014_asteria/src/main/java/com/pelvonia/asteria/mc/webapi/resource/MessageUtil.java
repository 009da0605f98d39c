package com.pelvonia.asteria.mc.webapi.resource;

public class MessageUtil {
	
	/** USAGE: MessageUtil.format("Message text %1 test test %2", "aaa", "bbb", null); OUTPUT: Message text aaa test test bbb*/
	public static String format(String message, Object arg1, Object arg2, Object arg3) {
		StringBuilder buf = new StringBuilder(100);
		appendMessage(buf, message, arg1, arg2, arg3);
		return buf.toString();
	}
	
	/**
	 * replace the variables '%1', '%2' and '%3', and append to the StringBuilder.
	 */
	public static void appendMessage(StringBuilder buf, String message, Object arg1, Object arg2, Object arg3)
	{
		// no variables: append the message as is
		if (arg1 == null && arg2 == null && arg3 == null) {
			buf.append(message);
			return;
		}

		// "%%" yields one '%'. "%1" to "%3" insert that argument, or "null" if it is null. Any
		// other character after '%', or a trailing '%', throws IndexOutOfBoundsException.
		for (int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			if (c == '%') {
				c = message.charAt(++i);
				switch (c) {
				case '%':
					buf.append(c);
					break;
				case '1':
					buf.append(arg1 == null ? null : arg1.toString());
					break;
				case '2':
					buf.append(arg2 == null ? null : arg2.toString());
					break;
				case '3':
					buf.append(arg3 == null ? null : arg3.toString());
					break;
				default:
					throw new IndexOutOfBoundsException(message);
				}
			} else {
				buf.append(c);
			}
		}
	}

}
