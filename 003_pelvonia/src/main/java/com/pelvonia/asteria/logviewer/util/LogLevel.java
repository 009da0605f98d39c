package com.pelvonia.asteria.logviewer.util;

import com.pelvonia.asteria.logviewer.resource.Resource;

/**
 * ログレベルを保持する列挙型クラスです。<br>
 * <br>
 */
public class LogLevel
{
	/** ALL ログレベルを表す定数です。 */
	public static final LogLevel ALL = new LogLevel( "ALL", Resource.getString( "LogLevel.ALL" ) );
	/** DEBUG ログレベルを表す定数です。 */
	public static final LogLevel DEBUG = new LogLevel( "DEBUG", Resource.getString( "LogLevel.DEBUG" ) );
	/** INFO ログレベルを表す定数です。 */
	public static final LogLevel INFO = new LogLevel( "INFO", Resource.getString( "LogLevel.INFO" ) );
	/** WARN ログレベルを表す定数です。 */
	public static final LogLevel WARN = new LogLevel( "WARN", Resource.getString( "LogLevel.WARN" ) );
	/** ERROR ログレベルを表す定数です。 */
	public static final LogLevel ERROR = new LogLevel( "ERROR", Resource.getString( "LogLevel.ERROR" ) );
	/** FATAL ログレベルを表す定数です。 */
	public static final LogLevel FATAL = new LogLevel( "FATAL", Resource.getString( "LogLevel.FATAL" ) );

	/** ログレベル定数の配列です。 */
	public static final LogLevel[] ARRAY =
		{ LogLevel.ALL, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR, LogLevel.FATAL, };

	// ログレベルの名前
	private String _name;
	// ログレベルの表示名
	private String _displayName;

	/**
	 * ログレベルを構築します。
	 * 
	 * @param name
	 *            名前
	 * @param dispName
	 *            表示名
	 */
	private LogLevel( String name, String dispName )
	{
		// Private, so the six constants are the only instances and can be compared with ==. ARRAY
		// must stay declared after them, or static initialization would fill it with nulls.
		_name = name;
		_displayName = dispName;
	}

	/**
	 * ログレベルの名前を返します。
	 * 
	 * @return ログレベルの名前
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * ログレベルの表示名を返します。
	 * 
	 * @return ログレベルの字面
	 */
	public String getDisplayName()
	{
		return _displayName;
	}

	/**
	 * ログレベルの字面を返します。
	 * 
	 * @return ログレベルの字面
	 */
	@Override
	public String toString()
	{
		// Anything that renders a level as text shows the localized label. getName gives the
		// fixed, language-independent name.
		return _displayName;
	}

}
