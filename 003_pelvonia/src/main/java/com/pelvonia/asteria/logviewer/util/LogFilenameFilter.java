/*
 * Decides which entries a Swing file chooser shows. Directories always pass so the user can keep
 * browsing, then files named after a known log, then any file directly inside a directory named
 * "application".
 */
package com.pelvonia.asteria.logviewer.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * ログファイルを取り出すＵＩ共通ファイルフィルターです。<br>
 * <br>
 */
public class LogFilenameFilter
	extends FileFilter
{

	/** ＡＳＴＥＲＩＡ ログファイル名リスト */
	private static final String[] LOGNAMES =
		{ "asteria.log", "FlowAccess.log", "FlowCompile.log", "FlowService.log", "FTPService.log", "mcapi.log", "mcapi-access.log" };

	/**
	 * 処理対象のファイルか判定します。<br>
	 * 
	 * @param f
	 *            対象ファイル
	 * 
	 * @return true:受け付け false:拒否
	 */
	@Override
	public boolean accept( File f )
	{
		// ディレクトリの場合は受け付ける
		if( f.isDirectory() )
			return true;

		// ログファイルはアクセプトとする
		String name = f.getName();
		for( int i=0; i < LOGNAMES.length; i++ )
		{
			// Prefix match, so rotated copies such as "asteria.log.1" also pass; the comparison is
			// case-sensitive.
			if( name.startsWith( LOGNAMES[i] ) )
				return true;
		}
		// getParentFile returns null for a File with no parent part, hence the null check below.
		File parent = f.getParentFile();
		// application という名前のディレクトリ直下のファイルもアクセプトとする
		if( parent != null && parent.getName().equals( "application" ) )
			return true;

		return false;
	}

	/**
	 * 処理対象ファイルの説明文字列を返します。<br>
	 * 
	 * @return 説明文字列
	 */
	@Override
	public String getDescription()
	{
		return "ASTERIA log files";
	}

}
