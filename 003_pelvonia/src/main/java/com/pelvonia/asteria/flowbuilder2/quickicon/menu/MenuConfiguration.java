package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Color;

/**
 * MenuConfiguration is an information holding class for Aster Menu construction. <br>
 */
public class MenuConfiguration {

	// ----------------------------------------------------------------------
	// Field

    /** 表示されるメニューの色 ffa0d1e0 */
    public static final Color DEAULT_COLOR = ParserUtil.strToColor(
    		"ffa0d1e0",
    		Color.WHITE);

    /** メニューの色 */
    private Color _menuColor = DEAULT_COLOR;

    /** メニュー上側マージン */
    private int _menuTopMargin = 2;

    /** メニュー下側マージン */
    private int _menuBottomMargin = 2;

    /** メニュー左側マージン */
    private int _menuLeftMargin = 2;

    /** メニュー右側マージン */
    private int _menuRightMargin = 2;

    /** アイコンサイズ */
    private int _iconSize = 16;

    /** アイコン個数 */
    private int _iconCount = 0;

    /** アイコン間距離(角度のこと) */
    private int _valueBetweenIcons = 0;

	// ----------------------------------------------------------------------
	// Section accessing property

    /**
     * メニューの塗りつぶしColorを設定します。<br>
     * 
     * @param color 塗りつぶしColor
     */
    public void setColor(Color color) {
    	// The color is stored as given; null is not rejected here.
    	this._menuColor = color;
    }

    /**
     * メニューの塗りつぶしColorを取得します。<br>
     * 
     * @return 塗りつぶしColor
     */
    public Color getColor() {
    	return _menuColor;
    }

    /**
     * アイコンのサイズを設定します。<br>
     * 
     * @param size アイコンサイズ
     */
    public void setIconSize(int size) {
    	// The size is used as a square edge, and both menus halve it with integer division, so an
    	// odd size such as 17 puts the icon center at 8.
    	this._iconSize = size;
    }

    /**
     * アイコンのサイズを取得します。<br>
     * 
     * @return アイコンサイズ
     */
    public int getIconSize() {
    	return _iconSize;
    }

    /**
     * アイコン数を設定します。<br>
     * 
     * @param count item count
     */
    public void setIconCount(int count) {
    	// This sets the length of the array from getItemPoints; the default 0 gives an empty
    	// array.
    	this._iconCount = count;
    }

    /**
     * メニュー上に表示されるメニューアイテム個数を取得します。<br>
     * 
     * @return item count
     */
    public int getIconCount() {
    	return _iconCount;
    }

    /**
     * メニュー上側マージンを設定します。<br>
     * 
     * @param margin 上側マージン
     */
    public void setMenuTopMargin(int margin) {
    	// In CircleMenu the top and bottom margins are radial pixels; in RectangleMenu they are
    	// vertical pixels.
    	this._menuTopMargin = margin;
    }

    /**
     * メニュー上側マージンを取得します。<br>
     * 
     * @return 上側マージン
     */
    public int getMenuTopMargin() {
    	return _menuTopMargin;
    }

    /**
     * メニュー下側マージンを設定します。<br>
     * 
     * @param margin 下側マージン
     */
    public void setMenuBottomMargin(int margin) {
    	this._menuBottomMargin = margin;
    }

    /**
     * メニュー下側マージンを取得します。<br>
     * 
     * @return 下側マージン
     */
    public int getMenuBottomMargin() {
    	return _menuBottomMargin;
    }

    /**
     * メニュー左側マージンを設定します。<br>
     * 
     * @param margin 左側マージン
     */
    public void setMenuLeftMargin(int margin) {
    	// In CircleMenu the left and right margins are degrees added to the arc ends; in
    	// RectangleMenu they are pixels.
    	this._menuLeftMargin = margin;
    }

    /**
     * メニュー左側マージンを取得します。<br>
     * 
     * @return 左側マージン
     */
    public int getMenuLeftMargin() {
    	return _menuLeftMargin;
    }

    /**
     * メニュー右側マージンを設定します。<br>
     * 
     * @param margin 右側マージン
     */
    public void setMenuRightMargin(int margin) {
    	this._menuRightMargin = margin;
    }

    /**
     * メニュー右側マージンを取得します。<br>
     * 
     * @return 右側マージン
     */
    public int getMenuRightMargin() {
    	return _menuRightMargin;
    }

    /**
     * メニューアイテム間の値を設定します。<br>
     * 
     * @param value メニューアイテム間の値(px or 角度)
     */
    public void setValueBetweenIcons(int value) {
    	// This is in degrees for CircleMenu and pixels for RectangleMenu; the default 0 places all
    	// icons at one point.
    	this._valueBetweenIcons = value;
    }

    /**
     * メニューアイテム間の値を取得します。<br>
     * 
     * @return メニューアイテム間の値 (px or 角度)
     */
    public int getValueBetweenIcons() {
    	return _valueBetweenIcons;
    }

}
