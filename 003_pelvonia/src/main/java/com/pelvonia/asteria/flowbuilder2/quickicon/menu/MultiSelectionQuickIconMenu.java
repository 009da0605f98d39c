/*
 * Sizes a link-style rectangular menu for a multi-selection by computing a width from the node
 * count and passing it on to LinkQuickIconMenu.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * Multi selection menu.
 */
public class MultiSelectionQuickIconMenu {

	// ----------------------------------------------------------------------
	// Class variables

	/**
	 * メニュー端のマージン.
	 */
	private static final int MENU_MARGIN = LinkQuickIconMenu.MENU_MARGIN;
	
	/**
	 * アイコン間の余白.
	 */
	private static int MENU_ICON_DISTANCE = (int) Math.round(LinkQuickIconMenu.MENU_MARGIN * 2.7d);

	// ----------------------------------------------------------------------
	// Construction
	
	/**
	 * Default Constructor.
	 */
	private MultiSelectionQuickIconMenu() { }

	// ----------------------------------------------------------------------
	// Factory Methods
	
    /**
     * Newインスタンスをファクトリーメソッドで返します。
     * 
     * @param cursorPoint ターゲット(アイコンBounds)の座標
     * @param panel パネル
     * @param nodeCount ノード数
     * @return クイックアイコンメニュー
     */
    public static Menu newInstance(Point cursorPoint, JPanel panel, int nodeCount) {
    	
    	final int margin = MENU_MARGIN;

        // 左マージンと先頭アイコン(16px)の幅
        int menuSize = margin + 16;
        // Adds an 8 px gap (3 * 2.7 rounded) plus a 16 px icon per extra node. Example: 3 nodes
        // give 3 + 16 + 2 * 24 + 3 = 70; one or zero nodes give 22.
        for (int i = 1; i < nodeCount; i++) {
        	menuSize += MENU_ICON_DISTANCE + 16;
        }

        menuSize += MENU_MARGIN;
        
        // The width only places the rectangle's left corners; icon spacing stays
        // LinkQuickIconMenu's 24 px.
        return LinkQuickIconMenu.newInstance(cursorPoint, panel, nodeCount, menuSize);
    }
}
