package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs;

import com.pelvonia.asteria.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

	private static final String SLASH = "/";

	private static final String COLON = ":";

	/**
	 * get queue name from the arn
	 * @param arn colon separated arn ending with the queue name
	 * @return the part after the last colon, or "" if arg was null or empty
	 */
	public static String getQueueNameFromArn(String arn) {
		if (StringUtil.isEmpty(arn)) {
			return "";
		}
		
		// With no colon, lastIndexOf gives -1 and the whole string is returned. For example
		// "a:b:myqueue" gives "myqueue".
		return arn.substring(arn.lastIndexOf(COLON) + 1);
	}
	
	/**
	 * get queue name from the queue url
	 * @param url format = "protocol://endPoint/path/queueName"
	 * @return the part after the last slash, or "" if arg was null or empty
	 */
	public static String getQueueNameFromUrl(String url) {
		if (StringUtil.isEmpty(url)) {
			return "";
		}
		
		return url.substring(url.lastIndexOf(SLASH) + 1);
	}
	
	/**
	 * format the date as "yyyy-MM-dd'T'HH:mm:ss"
	 * @param date date to format
	 * @return formatted date, or "null" if date was null
	 */
	public static String formatDate(Date date) {
		if (date == null) {
			return "null";
		}
		// A new formatter is made per call, so no formatter state is shared between callers. The
		// pattern has no zone, so the default time zone applies.
		SimpleDateFormat fmt = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
		fmt.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		return fmt.format(date);
	}
}
