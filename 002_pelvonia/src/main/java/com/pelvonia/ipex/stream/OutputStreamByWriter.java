/*
 * Wraps a Writer as this package's OutputStream with a fixed encoding: setEncoding always returns
 * false and getEncoding reports utf-16.
 */
package com.pelvonia.ipex.stream;

import java.io.Writer;

/**
 * Writer를 근거로 출력하는 출력 스트림 클래스.
 */
public class OutputStreamByWriter extends OutputStream
{
	public OutputStreamByWriter(Writer pWriter)
	{
		super(pWriter);
	}

	public boolean setEncoding(String strEncoding)
	{
		return false;
	}

	public String getEncoding()
	{
		return "utf-16";
	}
}
