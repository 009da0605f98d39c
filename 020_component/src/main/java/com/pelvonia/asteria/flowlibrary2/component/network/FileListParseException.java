/*
 * Carries a directory-listing line that could not be parsed, alongside its message. FtpUtility
 * throws it for unrecognized listing styles, so callers can report the offending line.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;

public class FileListParseException
	extends ComponentException
{
	private String _lineString = null;
	
	public FileListParseException(String message, String line)
	{
		super(message);
		
		_lineString = line;
	}
	
	/**
	 * このコンポーネントがディレクトリリストを扱う際に、解釈を行おうとした出力行を返します。
	 * FTP 転送エラー時に解釈できなかった出力行を提供するためにこのメソッドを提供します。
	 * そのためにこのクラス値は内部的なものであることに注意してください。
	 * 
	 * @return 解釈できなかったディレクトリリスト出力行。
	 */
	public String getErrorLineString()
	{
		return _lineString;
	}
}
