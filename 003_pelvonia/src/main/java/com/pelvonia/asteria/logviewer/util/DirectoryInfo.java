/*
 * Keeps a tree node's display name, directory path and text encoding together, and converts them
 * to and from one string with the three values joined by SEPARATOR, so they can be stored as a
 * property value. The string constructor splits such a value apart without checking it, so isOK
 * should be called on the value first. Both constructors pass the encoding through setEncoding, so
 * _enc always holds an entry of ENCODINGS.
 */
package com.pelvonia.asteria.logviewer.util;

import com.pelvonia.asteria.logviewer.resource.Resource;

import java.io.File;

/**
 * ディレクトリツリーに表示するディレクトリの名前、パス、エンコーディングをセットで保持するクラスです。<br>
 * <br>
 */
public class DirectoryInfo
{
	// ======================================================================
	//	センタティックフィールド定義
	// ======================================================================
	/** このクラスの処理プロファイルのプロパティキーを保持するフィールドです。 */
	public static final String PROFILE_KEY = "LogApp.Tree.DirectoryNode";

	/** テキスト入力のエンコーディングの自動判別を示す定数です。 */
	public static final String JIS_AUTODETECT = "JISAutoDetect";
	/** テキスト入力のエンコーディングの自動判別を示す定数です。 */
	public static final String AUTODETECT = Resource.getString("Encording.AutoDetect");

	/** UTF-8 を示す定数です。 */
	public static final String UTF_8 = "utf-8";
	/** Shift-JIS を示す定数です。 */
	public static final String SHIFT_JIS = "shift-jis";
	/** EUC-JP を示す定数です。 */
	public static final String EUC_JP = "euc-jp";
	/** ISO-2022-JP を示す定数です。 */
	public static final String ISO_2200_JP = "iso-2022-jp";
	/** MS932 を示す定数です。 */
	public static final String WINDOWS_31J = "Windows-31J";
	/** UTF-16 を示す定数です。 */
	public static final String UTF_16 = "utf-16";
	/** ASCII を示す定数です。 */
	public static final String US_ASCII = "us-ascii";

	/** 処理系で利用可能なエンコーディングのリストです。(一応要素の順序は テキストのエンコーディングの自動判別>UTF-8>Shift-JIS>EUC-JP>JIS の優先順としています。) */
	public static final String[] ENCODINGS =
		{ JIS_AUTODETECT, UTF_8, SHIFT_JIS, EUC_JP, ISO_2200_JP, WINDOWS_31J, UTF_16, US_ASCII };
	/** 処理系で利用可能なエンコーディングのリストです。(表示用) */
	public static final String[] VIEW_ENCODINGS =
		{ AUTODETECT, UTF_8, SHIFT_JIS, EUC_JP, ISO_2200_JP, WINDOWS_31J, UTF_16, US_ASCII };

	// ======================================================================
	//	センタティック定数定義
	// ======================================================================
	/** 値の要素を区切る文字列です。 */
	public static final String SEPARATOR = "/!/!/!/!";
	/** 要素数です。 */
	private static final int SIZE_ELEMENT = 3;

	/** ディレクトリのツリー上表示名を表す要素位置です。 */
	private static final int IDX_NAME = 0;
	/** ディレクトリのパスを表す要素位置です。 */
	private static final int IDX_FILE_PATH = 1;
	/** 表示するテキストのエンコーディングを表す要素位置です。 */
	private static final int IDX_ENCODING = 2;

	// ======================================================================
	//	フィールド定義
	// ======================================================================
	/** ツリー上の表示名を保持するフィールドです。 */
	private String _name;
	/** ディレクトリのパスを保持するフィールドです。 */
	private String _filePath;
	/** 表示するテキストのエンコーディングを保持するフィールドです。 */
	private String _enc;

	// ======================================================================
	//	初期化
	// ======================================================================
	/**
	 * ディレクトリ情報を生成します。
	 * 
	 * @param name
	 * @param filePath
	 * @param enc
	 */
	public DirectoryInfo( String name, String filePath, String enc )
	{
		_name = name;
		_filePath = filePath;
		// Routed through setEncoding rather than assigned, so an unknown or display-form encoding
		// is normalised here too; enc must not be null.
		setEncoding( enc );
	}

	/**
	 * プロパティファイルの値情報からディレクトリ情報を復元します。
	 * 
	 * @param value
	 */
	public DirectoryInfo( String value )
	{
		// split takes a regular expression, but SEPARATOR has no special characters and so matches
		// literally: "logs/!/!/!/!dir/!/!/!/!utf-8" gives "logs", "dir" and "utf-8". A null value
		// throws NullPointerException, and a value with fewer than three parts throws
		// ArrayIndexOutOfBoundsException on the indexing below.
		String[] elements = value.split( SEPARATOR );
		_name = elements[IDX_NAME];
		_filePath = elements[IDX_FILE_PATH];
		setEncoding( elements[IDX_ENCODING] );
	}

	// ======================================================================
	//	パブリックメソッド定義
	// ======================================================================
	/**
	 * 表示名を設定します。<br>
	 * 
	 * @param name
	 */
	public void setName( String name )
	{
		_name = name;
	}

	/**
	 * ファイルパスを設定します。<br>
	 * 
	 * @param filePath
	 */
	public void setFilePath( String filePath )
	{
		_filePath = filePath;
	}

	/**
	 * 表示するテキストのエンコーディングを設定します。
	 * 
	 * @param enc
	 *            エンコーディング
	 */
	public void setEncoding( String enc )
	{
		// AUTODETECT is the localised label shown in VIEW_ENCODINGS, so a choice made from that
		// list maps back to the internal JIS_AUTODETECT name.
		if( enc.equals( AUTODETECT ) )
			_enc = JIS_AUTODETECT;
		else
		{
			int length = ENCODINGS.length;
			for( int i=0; i < length; ++i )
			{
				// Matching is exact and case-sensitive: "utf-8" is kept, while "UTF-8" matches no
				// entry and falls through to the default below.
				if( enc.equals( ENCODINGS[i] ) )
				{
					_enc = enc;
					return;
				}
			}
			// Any unrecognised name falls back to automatic detection instead of failing, which is
			// why isOK does not check the encoding part.
			_enc = JIS_AUTODETECT;
		}
	}

	/**
	 * 表示名を返します。
	 * 
	 * @return 表示名
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * ファイルパスを返します。
	 * 
	 * @return ファイルパス
	 */
	public String getFilePath()
	{
		return _filePath;
	}

	/**
	 * 表示するテキストのエンコーディングを返します。
	 * 
	 * @return エンコーディング
	 */
	public String getEncode()
	{
		return _enc;
	}

	/**
	 * このオブジェクトの文字表現を返します。
	 * 
	 * @return 文字表現
	 */
	@Override
	public String toString()
	{
		// The string form is the stored property value, not a readable label.
		return createValue();
	}

	/**
	 * 初期化パラメータの値の妥当性チェックを実行します。
	 * 
	 * @param value
	 *            初期化パラメータの値
	 * @return true:値は妥当です。 false:値が妥当でありません。
	 */
	public static boolean isOK( String value )
	{
		if( value == null )
			return false;

		// A stored value must split into exactly three parts, so a name or path that itself
		// contains SEPARATOR yields more parts and is rejected.
		String[] elements = value.split( SEPARATOR );
		// 要素数チェック
		if( elements.length != SIZE_ELEMENT )
			return false;
		// ディレクトリのパスが妥当か確認
		File dir = new File( elements[IDX_FILE_PATH] );
		// Only the path is checked against the file system, so a value whose directory has been
		// deleted or replaced by a plain file returns false.
		if( !dir.exists() || !dir.isDirectory() )
			return false;

		return true;
	}

	// ======================================================================
	//	プライベートメソッド定義
	// ======================================================================
	/**
	 * インスタンスの状態をプロパティに保存可能な形の文字列表現にして返します。<br>
	 * <br>
	 * 
	 * @return プロパティ保存用の値
	 */
	private String createValue()
	{
		// No escaping is applied, so the string reads back only when no part contains SEPARATOR;
		// _enc is never empty, so split cannot drop a trailing empty part.
		return _name +
				SEPARATOR +
				_filePath +
				SEPARATOR +
				_enc;
	}

	/**
	 * エンコーディングの妥当性をチェックします。
	 * 
	 * @param enc
	 *            エンコーディング
	 * @return true:妥当 false:無効
	 */
	@SuppressWarnings( "unused" )
	private boolean checkEncoding( String enc )
	{
		if( enc == null )
			return false;

		int length = ENCODINGS.length;
		for( int i=0; i < length; ++i )
		{
			if( enc.equals( ENCODINGS[i] ) )
				return true;
		}
		return false;
	}
}
