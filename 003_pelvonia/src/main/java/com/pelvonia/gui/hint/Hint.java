package com.pelvonia.gui.hint;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * ヒント
 */
public class Hint {
	/**
	 * エラーメッセージ
	 */
	public static final int ERROR_MESSAGE       = JOptionPane.ERROR_MESSAGE;
	/**
	 * 情報メッセージ
	 */
	public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
	/**
	 * 警告メッセージ
	 */
	public static final int WARNING_MESSAGE     = JOptionPane.WARNING_MESSAGE;
	/**
	 * 平文メッセージ（アイコンなし）
	 */
	public static final int PLAIN_MESSAGE       = JOptionPane.PLAIN_MESSAGE;

	/**
	 * 文字列をメッセージ型に変換します。
	 *
	 * @param typeName
	 * @return 対応するメッセージ型
	 */
	public static int strToMessageType( String typeName ){
		// Matching is exact and case-sensitive. Null or unknown names fall back to PLAIN_MESSAGE.
		if( "error".equals( typeName ) )
			return ERROR_MESSAGE;
		if( "info".equals( typeName ) )
			return INFORMATION_MESSAGE;
		if( "warn".equals( typeName ) )
			return WARNING_MESSAGE;
		return PLAIN_MESSAGE;
	}

	private String _id;
	private String _msg;
	/**
	 * Stays plain unless the definition gives a type.
	 */
	private int    _type   = PLAIN_MESSAGE;
	/**
	 * Set by HintManager from its skip set each time the hint is looked up.
	 */
	private boolean _bSkip = false;
	/**
	 * Null means no help. HintDialog then hides its help button.
	 */
	private File   _helpFile = null;

	/**
	 * コンストラクタ
	 */
	public Hint( String id, String msg ){
		_id = id;
		_msg = msg;
	}

	/**
	 * メッセージ型を返します。
	 *
	 * @return メッセージ型。
	 */
	public int getMessageType(){
		return _type;
	}

	/**
	 * メッセージ型を設定します。
	 *
	 * @param type メッセージ型。
	 */
	public void setMessageType( int type ){
		_type = type;
	}

	/**
	 * ID を返します。
	 *
	 * @return id
	 */
	public String getId(){
		return _id;
	}

	/**
	 * メッセージを返します。
	 *
	 * @return msg
	 */
	public String getMessage(){
		return _msg;
	}

	/**
	 * このヒントを表示しない設定かどうかを設定します。
	 *
	 * @param skip 
	 */
	public void setSkip( boolean skip ){
		_bSkip = skip;
	}

	/**
	 * このヒントを表示しない設定かどうかを返します。
	 *
	 * @return このヒントを表示しない設定の場合 <code>true</code>。
	 */
	public boolean isSkip(){
		return _bSkip;
	}

	/**
	 * ヘルプファイルを返します。
	 *
	 * @return ヘルプファイル
	 */
	public File getHelpFile(){
		return _helpFile;
	}
	
	/**
	 * ヘルプファイルを設定します。
	 *
	 * @param file ヘルプファイル
	 */
	public void setHelpFile( File file ){
		_helpFile = file;
	}
	
}
