/*
 * Exception the property classes use to report a rejected property value or format, such as a
 * malformed placeholder, an unknown mode name or a disallowed path. It carries either a wrapped
 * exception or a message text, usually built from a numbered message with arguments.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowlibrary2.FlowException;

/**
 * プロパティ取得/設定時のエラーを通知します。
 * プロパティ解析などローカルな Exception を除くと
 * この Exception を継承するものはプロパティに対する不正な入力が原因の場合が殆どです。
 * 
 */
public class PropertyException extends FlowException {
	/*======================================================================================
	定数宣言/列挙型宣言
	======================================================================================*/
	private static final long serialVersionUID = -6138012835417005462L;
	
	/*======================================================================================
	コンストラクタ
	======================================================================================*/
	public PropertyException(Exception e) {
		super(e);
	}

	public PropertyException(String message) {
		super(message);
	}
}
// End of PropertyException.java
