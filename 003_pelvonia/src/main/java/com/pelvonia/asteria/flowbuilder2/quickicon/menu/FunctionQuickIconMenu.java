package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Function menu.
 *
 */
public class FunctionQuickIconMenu {
	
	// ----------------------------------------------------------------------
	// Construction
	
	/**
	 * Default Constructor.
	 */
	private FunctionQuickIconMenu() {

	}

	// ----------------------------------------------------------------------
	// Factory Methods
	
	/**
	 * Newインスタンスをファクトリーメソッドで返します。
	 * 
	 * @param targetPoint
	 *            ターゲット(アイコンBounds)の座標
	 * @param bounds
	 *            クローム以下のIconBounds
	 * @param panel パネル
	 * @param nodeCount
	 *            ノード数
	 * @return クイックアイコンメニュー
	 */
	public static Menu newInstance(Point targetPoint, Rectangle bounds, JPanel panel, int nodeCount) {
		
		final Rectangle rectangle = bounds;
		
		// Functions use the same circular menu as components, including the narrowing to the 36 px
		// frame under the cursor.
		Menu menu = ComponentQuickIconMenu
				.newInstance(targetPoint, rectangle, panel, nodeCount);
		
		return menu;
	}
}
