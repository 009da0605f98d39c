/*
 * Holds a pass/fail flag and an optional message, and combines results with and/or.
 * setErrorMessage fills in "$value" and switches the message type from TYPE1 to TYPE2014.
 * repraceRecordNoErrorMessage replaces "$no" with the record number and "$NO" with that number
 * plus one. getReplacedMessage then strips any placeholders that remain. Both replacing methods
 * overwrite the stored message.
 */
package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.util.StringUtil;

import java.util.regex.Matcher;

public class ValidationResult {
	public ValidationResult(boolean result, String message) {
		this.result = result;
		this.message = message;
	}
	
	public ValidationResult(boolean result) {
		this(result, null);
	}
	
	public boolean getResult() { return result; }
	public String getMessage() { return message; }
	
	public String getReplacedMessage() {	
		message = message.replaceAll(REPRACE_VALUE_TXT, "");
		message = message.replaceAll(REPRACE_NO_TXT, "");
		message = message.replaceAll(REPRACE_NO_PLUS_ONE_TXT, "");
		
		return message;
	}
	
	/**
	 * Record numbers are substituted before the remaining placeholders are stripped; reversing the
	 * two steps would erase them.
	 */
	public String getReplacedMessage(int recordNo) {
		repraceRecordNoErrorMessage(recordNo);
		return getReplacedMessage();
	}
	
	/**
	 * Returns other if it failed, otherwise this; for example, both pass.and(fail) and
	 * fail.and(fail2) return the right-hand failure.
	 */
	public ValidationResult and(ValidationResult other) {
		if (! other.result)
			return other;
		else
			return this;
	}
	
	/**
	 * A passing other wins; between two failures, other is chosen only when it has a message and
	 * this one has none.
	 */
	public ValidationResult or(ValidationResult other) {
		if (other.result)
			return other;
		else if ((other.message != null) && (message == null))
			return other;
		else
			return this;
	}

	public static final ValidationResult GENERIC_SUCCESS = new ValidationResult(true);
	public static final ValidationResult GENERIC_FAILURE = new ValidationResult(false);
	
	private boolean result;
	private String message;

	public void setErrorMessage(String message, Object value) 
	{
		if(!StringUtil.isEmpty(message))
		{
			/* The value is inserted literally, not as a regex replacement */
			this.message =  message.replaceAll(REPRACE_VALUE_TXT, Matcher.quoteReplacement(value.toString()));
			_errorMessageType = ErrorMessageType.TYPE2014;
		}
	}


	/**
	 * These are regex patterns in which the backslash makes $ literal, so they match "$value",
	 * "$no" and "$NO".
	 */
	private static final String REPRACE_VALUE_TXT = "\\$value";
	public static final String REPRACE_NO_TXT = "\\$no";
	public static final String REPRACE_NO_PLUS_ONE_TXT = "\\$NO";
	public void repraceRecordNoErrorMessage(int no){
		message = message.replaceAll(REPRACE_NO_TXT, String.valueOf(no));
		message = message.replaceAll(REPRACE_NO_PLUS_ONE_TXT, String.valueOf(no + 1));
	}
	
	public enum ErrorMessageType {
		TYPE1,
		TYPE2014;
	};
	
	public ErrorMessageType getErrorMessageType(){
		return _errorMessageType;
	}
	
	public void setErrorMessageType(ErrorMessageType type)
	{
		_errorMessageType = type;
	}
	
	public boolean useOldErrorMessage(){
		return (_errorMessageType == ErrorMessageType.TYPE1);
	}
	private ErrorMessageType _errorMessageType = ErrorMessageType.TYPE1;
}
