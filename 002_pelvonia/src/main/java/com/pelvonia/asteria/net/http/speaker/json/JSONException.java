/*
 * Checked exception for JSON parsing failures; each constructor passes its message and cause
 * unchanged to Exception.
 */
package com.pelvonia.asteria.net.http.speaker.json;

/**
 * JSON 파싱 예외를 처리하기 위한 naive exception.
 */
public class JSONException extends Exception
{

	public JSONException()
	{
		super();
	}

	public JSONException(String message)
	{
		super(message);
	}

	public JSONException(Throwable cause)
	{
		super(cause);
	}

	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
