package com.pelvonia.asteria.log.rss;

import com.pelvonia.log.Layout;
import com.pelvonia.log.spi.LoggingEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A class for generating RSS feeds.
 * 2.0 compliant.
 */
public class RssGenerator {

	/**
	 * Output line endings follow the platform.
	 */
	private static final String LINE_SEP = System.getProperty("line.separator");
    private String _encoding = "utf-8";
    private String _title = "Log File RSS";
    private String _link = "Link is not set";
    private String _description = "";
    
	/**
	 * Convert the list of logging events into an RSS content.
	 * @param events the list of logging through to convert
	 * @param layout the layout to use to render each logging event
	 * @return the RSS content representing the events.
	 */
	public String generateRss(List<LoggingEvent> events, Layout layout) {
		StringBuilder sb= new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(_encoding);
		sb.append("\"?>" + LINE_SEP);
		sb.append("<rss version=\"2.0\">" + LINE_SEP);
		sb.append("   <channel>" + LINE_SEP);
		sb.append("      <title>");
		sb.append(_title);
		sb.append("</title>" + LINE_SEP);

		sb.append("      <link>");
		sb.append(_link);
		sb.append("</link>" + LINE_SEP);

		sb.append("      <description>");
		sb.append(_description);
		sb.append("</description>" + LINE_SEP);

		createItems(events, layout, sb);

		sb.append("   </channel>" + LINE_SEP);
		sb.append("</rss>");

		return sb.toString();
	}

	private void createItems(List<LoggingEvent> logEvents, Layout layout, StringBuilder sb) {

		Iterator<LoggingEvent> i = logEvents.iterator();

		while(i.hasNext()) {
			LoggingEvent event = i.next();	
			createItem(event, layout, sb);
		}
	}

	private void createItem(LoggingEvent event, Layout layout, StringBuilder sb) {

		// layout must not be null. RssAppender supplies a SimpleLayout when none is set.
		String formattedEvent = layout.format(event);

		sb.append("      <item>" + LINE_SEP);
		sb.append("         <title>");
		sb.append(event.getLevel() + " ");

		String msg = event.getRenderedMessage();

		// Item titles show the level and at most 20 characters of the message. E.g. a 25-character
		// message becomes its first 20 characters plus "...".
		if (msg.length() > 20) {
			sb.append(escapeXml(msg.substring(0, 20)) + "...");
		} 
		else {
			sb.append(escapeXml(msg));
		}

		sb.append("</title>" + LINE_SEP);

		sb.append("         <description>");
		// The description carries HTML as escaped text. This literal is a p tag escaped once for
		// XML.
		sb.append("&lt;p&gt;");
		// Escaped twice: once for the HTML inside, once for the XML around it. E.g. "<" becomes
		// "&amp;lt;", which a reader decodes to "&lt;" and shows as "<".
		sb.append(escapeXml(escapeXml(formattedEvent)));
		sb.append("&lt;/p&gt;");

		if (event.getThrowableInformation() != null) {
			sb.append("\n&lt;p&gt;");

			// Each stack trace line is escaped the same way and ends with LINE_SEP.
			String s[] = event.getThrowableInformation().getThrowableStrRep();

			for (int i = 0; i < s.length; i++) {
				sb.append(escapeXml(escapeXml(s[i])));
				sb.append("" + LINE_SEP);
			}

			sb.append("&lt;/p&gt;");
		}

		sb.append("</description>" + LINE_SEP);
		sb.append("         <pubDate>");
		sb.append(createTimeStamp(event.timeStamp));
		sb.append("</pubDate>" + LINE_SEP);
		sb.append("      </item>" + LINE_SEP);
	}

	/**
	 * Escapes XML markup characters in log-derived text so it cannot break the feed.
	 */
	private static String escapeXml(String s) {
		// A null input gives null.
		if (s == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only &, < and > are replaced. Quotes pass through, which is enough for element text
			// but not for attribute values.
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				default: buf.append(c); break;
			}
		}
		return buf.toString();
	}

	String createTimeStamp(long timeStamp) {

		// Locale.US keeps day and month names in English whatever the default locale, and the zone
		// is the JVM default. A new formatter per call avoids sharing SimpleDateFormat state
		// across threads.
		DateFormat dateFormatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz", Locale.US);

		return dateFormatter.format(new Date(timeStamp));
	}

	/**
	 * Gets the encoding used to encode the RSS.
	 * @return encoding (e.g. "utf-8")
	 */
	public String getEncoding() {
		return _encoding;
	}

	/**
	 * Sets the encoding used to encode the RSS.
	 * @param encoding encoding (e.g. "utf-8")
	 */
	public void setEncoding(String encoding) {
		this._encoding = encoding;
	}

	/**
	 * Gets the title of the RSS.
	 * @return the title of the RSS.
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * Sets the title of the RSS.
	 * @param title title of RSS.
	 */
	public void setTitle(String title) {
		this._title = title;
	}

	/**
	 * Gets the link of the RSS.
	 * @return the link of the RSS.
	 */
	public String getLink() {
		return _link;
	}

	/**
	 * Sets the link of the RSS.
	 * @param link link of RSS.
	 */
	public void setLink(String link) {
		this._link = link;
	}

	/**
	 * Gets the description of the RSS.
	 * @return the description of the RSS.
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Sets the description of the RSS.
	 * @param description description of RSS.
	 */
	public void setDescription(String description) {
		this._description = description;
	}


}
