/*
 * A tooltip that hands its sizing and painting to a Description object instead of the standard
 * tooltip drawing. It mirrors each text, font and colour change onto that object, so the tip is
 * drawn with its current settings.
 */
package com.pelvonia.gui.description;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JToolTip;

/**
 * toolTipText属性で設定されたテキストをWordWrapせずフォント／色を設定して描画するための<code>JToolTip</code>。
 */
public class MultilineToolTip extends JToolTip {
	/**
	 * コンストラクタ
	 */
	public MultilineToolTip() {
		this(200);
	}

	/** 表示内容 */
	private Description _desc = new Description();

	/**
	 * コンストラクタ
	 * @param widthLimit 幅制限
	 */
	public MultilineToolTip(int widthLimit){
		// Copies into the Description the font and colours that the superclass constructor already
		// installed.
		_desc.setFont( getFont() );
		_desc.setForeground( getForeground() );
		_desc.setBackground( getBackground() );
		_desc.setWidthLimit( widthLimit );
	}

	//
	// 継承メソッド
	//
	public Dimension getPreferredSize(){
		// The size comes from the Description, which holds the width limit given in the
		// constructor.
		return _desc.getSize();
	}

	public Description getDescription() {
		return _desc;
	}

	protected void paintComponent( Graphics g ){
		_desc.paint( g );
	}

	public void setTipText( String text ){
		super.setTipText( text );
		// The superclass constructor can call these setters before the field initializer has run,
		// while _desc is still null. The constructor copies those values over afterwards.
		if( _desc != null )
			_desc.setText( text );
	}

	public void setFont( Font font ){
		super.setFont( font );
		if( _desc != null )
			_desc.setFont( font );
	}

	public void setForeground( Color color ){
		super.setForeground( color );
		if( _desc != null )
			_desc.setForeground( color );
	}

	public void setBackground( Color color ){
		super.setBackground( color );
		if( _desc != null )
			_desc.setBackground( color );
	}
}
