/*
 * Builds the rectangular quick-icon menu near a cursor. It forms a rectangle around the cursor
 * whose corners are the base-point candidates. A RectangleMenu with one icon per node, 24 px
 * spacing and 3 px margins then picks one of those corners.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Link menu.
 *
 */
public class LinkQuickIconMenu {

	/**
	 * 参照元画面位置からの距離.
	 */
	public static final int DISTANCE_FROM_CURSOR = 12;

	/**
	 * メニュー間マージン.
	 */
	public static final int MENU_MARGIN = 3;

	/**
	 * アイコン間距離.
	 */
	public static final int ICON_DISTANCE = 24;

	/**
	 * メニューの既定の幅.
	 */
	public static final int MENU_SIZE = 22;

	// ----------------------------------------------------------------------
	// Construction
	
	/**
	 * Default Constructor.
	 */
	private LinkQuickIconMenu() {
	}

	// ----------------------------------------------------------------------
	// Factory Methods

	/**
	 * Newインスタンスをファクトリーメソッドで返します。
	 * 
	 * @param pointOfCursor
	 *            カーソルの座標
	 * @param panel パネル
	 * @param nodeCount
	 *            ノード数
	 * @return クイックアイコンメニュー
	 */
	public static Menu newInstance(Point pointOfCursor, JPanel panel, int nodeCount) {

		return newInstance(pointOfCursor, panel, nodeCount, MENU_SIZE);
	}

	/**
	 * Newインスタンスをファクトリーメソッドで返します。
	 * 
	 * @param point
	 *            カーソルの座標
	 * @param panel パネル
	 * @param nodeCount
	 *            ノード数
	 * @param menuWidth
	 *            メニューの幅
	 * @return クイックアイコンメニュー
	 */
	public static Menu newInstance(Point point, JPanel panel, int nodeCount, int menuWidth) {

		int adjustHeight = DISTANCE_FROM_CURSOR;
		int startPointX = point.x - menuWidth;
		int startPointY = point.y - adjustHeight;

		// The rectangle spans from menuWidth left of the cursor to 12 right, and from 12 above to
		// 34 below. Example: cursor (100, 100), width 22 gives (78, 88, 34, 46), so the default
		// TOP_RIGHT corner is (112, 88); menuWidth only moves the left corners.
		Rectangle rectangle = new Rectangle(
				new Point(startPointX, startPointY),
				new Dimension(menuWidth + adjustHeight, DISTANCE_FROM_CURSOR * 2 + MENU_SIZE));

		final BasePointCandidate candidate = BasePointCandidate.valueOf(rectangle);

		// The cast is needed because the inherited setters return AbstractMenu.Builder.
		final RectangleMenu.Builder builderLine = ((RectangleMenu.Builder) new RectangleMenu.Builder(panel, candidate)
				.setIconCount(nodeCount)
				.setValueBetweenIcons(ICON_DISTANCE).setMenuTopMargin(MENU_MARGIN)
				.setMenuBottomMargin(MENU_MARGIN).setMenuLeftMargin(MENU_MARGIN)
				.setMenuRightMargin(MENU_MARGIN));

		return builderLine.build();

	}
}
