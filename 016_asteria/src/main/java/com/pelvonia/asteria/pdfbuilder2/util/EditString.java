package com.pelvonia.asteria.pdfbuilder2.util;

/**
 * Turns the HTML text of a layout item into plain text.
 */
public class EditString {

	private EditString() {
	}

	/**
	 * Drops the tags of an HTML text, turning each br tag into a line feed, and resolves the
	 * common character entities. Line breaks in the source are dropped as HTML would.
	 * For example "&lt;html&gt;a&amp;amp;b&lt;br&gt;c&lt;/html&gt;" gives "a&amp;b\nc".
	 * @param html the HTML text
	 * @return the plain text
	 */
	public static String getEditText(String html) {
		if (html == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int len = html.length();
		int i = 0;
		while (i < len) {
			char c = html.charAt(i);
			if (c == '<') {
				int end = html.indexOf('>', i);
				if (end == -1) {
					sb.append(html.substring(i));
					break;
				}
				String tag = html.substring(i + 1, end).trim().toLowerCase();
				if (tag.equals("br") || tag.startsWith("br ") || tag.startsWith("br/")) {
					sb.append('\n');
				}
				i = end + 1;
			} else if (c == '&') {
				int end = html.indexOf(';', i);
				String entity = (end == -1) ? null : html.substring(i + 1, end);
				String resolved = resolveEntity(entity);
				if (resolved == null) {
					sb.append(c);
					i++;
				} else {
					sb.append(resolved);
					i = end + 1;
				}
			} else if (c == '\r' || c == '\n') {
				i++;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static String resolveEntity(String entity) {
		if (entity == null || entity.length() == 0) {
			return null;
		}
		if (entity.equals("amp")) return "&";
		if (entity.equals("lt")) return "<";
		if (entity.equals("gt")) return ">";
		if (entity.equals("quot")) return "\"";
		if (entity.equals("apos")) return "'";
		if (entity.equals("nbsp")) return " ";
		if (entity.charAt(0) == '#') {
			try {
				int code;
				if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
					code = Integer.parseInt(entity.substring(2), 16);
				} else {
					code = Integer.parseInt(entity.substring(1));
				}
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
