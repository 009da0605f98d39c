package com.pelvonia.asteria.pki;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Failure of a PKI operation. The code (e.g. "1017") selects the message text from the Res
 * bundle; the detail, when given, is appended to it.
 */
public class PKIException extends Exception
{
	private static final long serialVersionUID = 2384569012374650871L;

	private final String _code;

	private final String _detail;

	public PKIException(String code)
	{
		this(code, null);
	}

	public PKIException(String code, String detail)
	{
		super(buildMessage(code, detail));
		_code = code;
		_detail = detail;
	}

	public String getCode()
	{
		return _code;
	}

	public String getDetail()
	{
		return _detail;
	}

	private static String buildMessage(String code, String detail)
	{
		String text;
		try
		{
			text = ResourceBundle.getBundle(Res.class.getName(), Locale.getDefault()).getString(code);
		}
		catch (MissingResourceException | NullPointerException e)
		{
			text = null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(code).append(']');
		if (text != null)
		{
			sb.append(' ').append(text);
		}
		if (detail != null && detail.length() > 0)
		{
			sb.append(" : ").append(detail);
		}
		return sb.toString();
	}
}
