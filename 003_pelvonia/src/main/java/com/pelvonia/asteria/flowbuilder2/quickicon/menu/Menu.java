package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Menu
 */
public interface Menu {

    /**
     * Aster Menu characteristic quantity initialization Interface.
     */
	public void init();

    /**
     * Asteria Menuの個々のアイコン座標を取得します。
     * 
     * @param animationRatio animationRatio
     * @return Point[]；アイコン座標の配列
     */
    Point[] getItemPoints(double animationRatio);

    /**
     * Menuを描画します。
     * 
     * @param g2 Graphics2D
     * @param animationRatio アニメーション倍率
     */
    void draw(Graphics2D g2, double animationRatio);

    /**
     * Menu Style 共通の基準点を取得します。
     * 
     * @return Point 基準の座標
     */
    Point getBasePoint();

}
