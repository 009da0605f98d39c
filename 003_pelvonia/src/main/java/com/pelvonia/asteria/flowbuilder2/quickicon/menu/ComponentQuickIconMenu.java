/*
 * Builds the circular quick-icon menu for a component icon. It first narrows a wide or tall icon
 * area to the 36 px square under the target point. It then uses that square's corners as
 * base-point candidates for a CircleMenu with fixed radius, angles and margins.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * ComponentQuickIconMenu.
 *
 */
public class ComponentQuickIconMenu {
	
	/**
	 * Defalt Size.
	 */
	private static final int DEFAULT_ICON_BOUNDS_SIZE = 36;

	/**
	 * Deflar Dimension.
	 */
	private static final Dimension DEFAULT_ICON_BOUNDS_DIMENSION = new Dimension(
			DEFAULT_ICON_BOUNDS_SIZE,
			DEFAULT_ICON_BOUNDS_SIZE);

	// ----------------------------------------------------------------------
	// Construction
	
	/**
	 * Default Constructor.
	 */
	private ComponentQuickIconMenu() {	}

	// ----------------------------------------------------------------------
	// Factory Methods
	
    /**
     * Newインスタンスをファクトリメソッドで返します。
     * 
     * @param targetPoint        ターゲット(アイコンBounds)の座標
     * @param bounds クローム以下のIconBounds
     * @param panel パネル
     * @param nodeCount ノード数
     * @return Menu
     */
    public static Menu newInstance(Point targetPoint, Rectangle bounds, JPanel panel, int nodeCount) {

    	final Rectangle rectangle = shiftIconBounds(targetPoint, bounds);
        final BasePointCandidate candidate = BasePointCandidate.valueOf(rectangle);
        // The cast is needed because the inherited setters return AbstractMenu.Builder; setRadius
        // and setStartAngle come first so they still run on CircleMenu.Builder.
        final CircleMenu.Builder builder = (CircleMenu.Builder)new CircleMenu.Builder(panel, candidate)
        		.setRadius(16)
        		.setStartAngle(135)
                .setValueBetweenIcons(45)
                .setMenuTopMargin(2)
                .setMenuBottomMargin(2)
                .setMenuLeftMargin(25)
                .setMenuRightMargin(25)
                ;
        return builder.build();
    }

    /**
     * アイコン領域が既定サイズより大きい場合は、<br>
     * 呼び出し座標を含む既定サイズの領域を返します。<br>
     * 見つからない場合はアイコン領域をそのまま返します。
     * 
     * @param point
     *            呼び出し座標(もとめられるのはマウスカーソル位置)
     * @param iconBounds
     *            アイコンの矩形領域
     * @return Rectangle
     */
	private static Rectangle shiftIconBounds(Point point, Rectangle iconBounds) {
		
        int x = iconBounds.getLocation().x;
        int y = iconBounds.getLocation().y;
        Point newPoint = new Point(x, y);

		// Width is checked first, so an area that is both wide and tall is only walked
		// horizontally.
		if (iconBounds.width > DEFAULT_ICON_BOUNDS_SIZE) {

			// Steps by 34 px so neighbouring 36 px frames overlap by 2 px, and the walk ends once
			// the frame's corner leaves the area. Example: area (0, 0, 100, 36), point (50, 10):
			// the frame at x 0 misses, the frame at x 34 contains it, and (34, 0, 36, 36) is
			// returned.
			while (iconBounds.contains(newPoint)) {
				
				Rectangle newFrame = new Rectangle(newPoint, DEFAULT_ICON_BOUNDS_DIMENSION);
				
				if (newFrame.contains(point)) {
					return newFrame;
				}
				
				x += DEFAULT_ICON_BOUNDS_SIZE - 2;
	            newPoint = new Point(x, y);
			}
		}
		else if (iconBounds.height > DEFAULT_ICON_BOUNDS_SIZE) {

			while (iconBounds.contains(newPoint)) {
				Rectangle newFrame = new Rectangle(newPoint, DEFAULT_ICON_BOUNDS_DIMENSION);
				
				if (newFrame.contains(point)) {
					return newFrame;
				}
				y += DEFAULT_ICON_BOUNDS_SIZE - 2;
	            newPoint = new Point(x, y);
			}
		}
		
		// Also reached when no frame contains the point, such as a point below the first 36 rows
		// of a wide area.
		return iconBounds;
	}

}
