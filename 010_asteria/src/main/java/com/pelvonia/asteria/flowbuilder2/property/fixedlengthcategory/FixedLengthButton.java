/*
 * Swing button that carries an integer type, so ClickEventHandler can tell which action a click
 * asks for.
 */
package com.pelvonia.asteria.flowbuilder2.property.fixedlengthcategory;

import javax.swing.Icon;
import javax.swing.JButton;

//====================================================
//! 固定長定義用のボタン
//====================================================
public class FixedLengthButton extends JButton
{
	/**
	 * The only type ClickEventHandler acts on; FixedLengthCategoryProperty gives it to the copy
	 * button it creates.
	 */
	public static final int		TYPE_COPY_OUTPUT	= 10;
	public static final String	TEXT_COPY			= "COPY";
	
	//---------------------------
	//! ボタンタイプ
	//---------------------------
	private int		_type;

	//--------------------------------
	//! コンストラクタ
	/*!
	 * @param	text
	 * @param	icon
	 * @param	type
	 */
	//--------------------------------
	protected FixedLengthButton(String text,Icon icon,int type)
	{
		super(text,icon);
		_type	= type;
	}
	
	//--------------------------------
	//! ボタンタイプ取得
	/*!
	 * @return	ボタンタイプ
	 */
	//--------------------------------
	public int getType() { return _type; }
}
