/*
 * Describes one log message: its category, numeric code, message text, description, whether help
 * is shown, and the parameter names listed for its description. When no explicit type is set, the
 * one-letter type is derived from the code range. The type is combined with the category and a
 * zero-padded code into a printable identifier.
 */
package com.pelvonia.asteria.log.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageInfo
{
	private String _cat;
	private int _code;
	private String _msg;
	private String _desc;
	private String _type = null;
	
	private boolean _bHelp = true;
	private List<String> _params = null;
	
	public MessageInfo(String cat, int code, String msg, String desc)
	{
		_cat = cat;
		_code = code;
		_msg = msg;
		_desc = desc;
	}
	
	public String getCategory()
	{
		return _cat;
	}
	
	public int getCode()
	{
		return _code;
	}
	
	public String getMessage()
	{
		return _msg;
	}

	public String getDescription()
	{
		return _desc;
	}
	
	/**
	 * An explicit type set by the loader takes priority. Otherwise the code range decides: for
	 * example, 42 gives "I", 1500 gives "W", 5000 gives "E", and 9500 gives "F".
	 */
	public String getType()
	{
		if (_type != null) return _type;
		
		if (_code < 1000) return "I";	// 정보 메시지 : 000~999
		if (_code < 2000) return "W";	// 경고 메시지 : 1000~1999
		if (_code < 9000) return "E";	// 일반적인 예외 오류 메시지 : 2000~8999
		return "F";						// 포괄적인, 혹은 심각한 오류 메시지 : 9000~9999
	}
	
	void setType(String type)
	{
		_type = type;
	}
	
	/**
	 * Codes below 1000 are left-padded with zeros to four digits. For example, category "SYS" with
	 * code 42 and no explicit type gives "SYS_I_0042", while code 1500 gives "SYS_W_1500".
	 */
	public String getFullCode()
	{
		StringBuilder buf = new StringBuilder(15);
		buf.append(_cat).append('_').append(getType()).append("_");
		if (_code < 10) buf.append("000");
		else if (_code < 100) buf.append("00");
		else if (_code < 1000) buf.append('0');
		buf.append(Integer.toString(_code));
		return buf.toString();
	}
	
	public boolean isHelp()
	{
		return _bHelp;
	}
	
	void setHelp(boolean bHelp)
	{
		_bHelp = bHelp;
	}
	
	public List<String> getParams()
	{
		// When no parameter was ever added, an empty list is returned instead of null, so callers
		// can iterate the result without checking.
		return (_params == null) ? Collections.<String>emptyList() : _params;
	}
	
	void addParam(String param)
	{
		if (_params == null)
		{
			_params = new ArrayList<>();
		}
		_params.add(param);
	}
}
