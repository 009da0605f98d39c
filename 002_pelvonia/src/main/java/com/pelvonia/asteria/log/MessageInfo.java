package com.pelvonia.asteria.log;

/**
 * One entry of a message file: the code's source and type, which form the message header, the
 * code number and the message text with its %N placeholders.
 */
class MessageInfo {

	private final String _source;
	private final String _type;
	private final int _code;
	private final String _message;

	MessageInfo(String source, String type, int code, String message) {
		_source = source;
		_type = type;
		_code = code;
		_message = message;
	}

	String getSource() {
		return _source;
	}

	String getType() {
		return _type;
	}

	int getCode() {
		return _code;
	}

	String getMessage() {
		return _message;
	}
}
