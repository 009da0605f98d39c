package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;

/**
 * <code>FileListParseException</code> is thrown if any problems in parsing FTP file list.
 *
 */
public class FileListParseException extends ComponentException
{
	private static final long serialVersionUID = 3402998932119627631L;

	/** parsing target string */
	private String _lineString = null;

	/**
	 * line is the raw listing line that failed, kept apart from the message and returned by
	 * getErrorLineString.
	 */
	public FileListParseException(String message, String line)
	{
		super(message);

		_lineString = line;
	}

	/**
	 * Gets parsing target string.
	 * @return parsing target string
	 */
	public String getErrorLineString()
	{
		return _lineString;
	}
}
