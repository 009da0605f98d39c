package com.pelvonia.asteria.repository.search;

import java.io.Serializable;

/**
 * One matching line: its path relative to the search base directory, its 1-based line number and
 * its text.
 */
public class SearchResult implements Serializable
{
	private String _filepath;
	private int _lineNumber;
	private String _value;

	/**
	 * constructor
	 * @param filepath
	 * @param lineNumber
	 * @param value
	 */
	public SearchResult(String filepath , int lineNumber , String value)
	{
		this._filepath = filepath;
		this._lineNumber = lineNumber;
		this._value = value;
	}

	/**
	 * get file path
	 * @return
	 */
	public String getFilePath()
	{
		return this._filepath;
	}

	/**
	 * get line number
	 * @return
	 */
	public int getLineNumber()
	{
		return this._lineNumber;
	}

	/**
	 * get value
	 * @return
	 */
	public String getValue()
	{
		return this._value;
	}

	/**
	 * to string
	 * @return
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		// Formats as "path line: text", e.g. "dir/a.xml 12: foo".
		buf.append(this._filepath).append(" ").append(this._lineNumber).append(": ").append(this._value);
		return buf.toString();
	}

	static final long serialVersionUID = 4860101655927803338L;
}
