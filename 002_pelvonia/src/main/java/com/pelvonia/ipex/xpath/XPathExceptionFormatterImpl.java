package com.pelvonia.ipex.xpath;

/**
 * Turns an XPathException into a line such as "XPE0005: Wrong number of arguments.". Code 0 gives
 * an empty string. For an extension function error the function name is added.
 */
class XPathExceptionFormatterImpl {
	/**
	 * Message texts indexed by code - 1 (codes 1 to 8).
	 */
	private static final String[] strDescriptions = {
		"The expression must evaluate to a node-set.",
		"Reference to an undefined variable.",
		"Reference to an undefined namespace prefix.",
		"Call to an unknown function.",
		"Wrong number of arguments.",
		"Wrong type of argument.",
		"Invalid pattern.",
		"Error in an extension function.",
	};

	public String format(XPathException e) {
		int code = e.getCode();
		if (code <= 0 || code > strDescriptions.length) {
			return code == 0 ? "" : "XPE" + code;
		}
		StringBuilder builder = new StringBuilder("XPE");
		String strCode = Integer.toString(code);
		for (int i = strCode.length(); i < 4; i++) {
			builder.append('0');
		}
		builder.append(strCode).append(": ").append(strDescriptions[code - 1]);
		XPathExceptionInfo info = e.getInfo();
		if (info != null && info.getLocalName() != null) {
			builder.append(" (");
			if (info.getNamespaceURI() != null && info.getNamespaceURI().length() > 0) {
				builder.append('{').append(info.getNamespaceURI()).append('}');
			}
			builder.append(info.getLocalName());
			if (info.getCode() != 0) {
				builder.append(", code ").append(info.getCode());
			}
			builder.append(')');
		}
		return builder.toString();
	}
}
