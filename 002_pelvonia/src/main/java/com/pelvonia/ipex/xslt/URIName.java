package com.pelvonia.ipex.xslt;

/**
 * The HTML 4.01 attributes whose values are URIs. The html output method writes their values
 * percent-encoded instead of entity-escaped (XSLT 1.0, 16.2).
 */
class URIName
{
	/**
	 * Each row holds an element name followed by the names of its URI attributes.
	 */
	static final String[][] names = {
		{ "a", "href" },
		{ "applet", "codebase" },
		{ "area", "href" },
		{ "base", "href" },
		{ "blockquote", "cite" },
		{ "body", "background" },
		{ "del", "cite" },
		{ "form", "action" },
		{ "frame", "longdesc", "src" },
		{ "head", "profile" },
		{ "iframe", "longdesc", "src" },
		{ "img", "longdesc", "src", "usemap" },
		{ "input", "src", "usemap" },
		{ "ins", "cite" },
		{ "link", "href" },
		{ "object", "archive", "classid", "codebase", "data", "usemap" },
		{ "q", "cite" },
		{ "script", "src" },
	};

	private URIName()
	{
	}
}
