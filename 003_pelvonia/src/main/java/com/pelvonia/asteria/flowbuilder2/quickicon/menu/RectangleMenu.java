/*
 * Draws a filled rectangle holding one row of icons, with its left and bottom edges on the
 * selected corner of the BasePointCandidate. init() measures the full-size rectangle at the
 * current corner and switches the corner when it would cross the right or top edge of the panel's
 * visible area. getItemPoints() and draw() then lay out from whichever corner is selected. At
 * least one icon is required, since the rectangle is derived from the first and last icon points.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JPanel;

import com.pelvonia.asteria.flowbuilder2.quickicon.menu.BasePointCandidate.Direction;

/**
 * Rectangle Menu.
 *
 */
public class RectangleMenu extends AbstractMenu {

	// ----------------------------------------------------------------------
	// Section construction

    /**
     * コンストラクタ。<br>
     * 
     * @param panel パネル
     * @param candidate 基準点
     * @param config configuration
     */
    private RectangleMenu(JPanel panel, BasePointCandidate candidate, MenuConfiguration config) {
    	super(panel, candidate, config);
    }

	// ----------------------------------------------------------------------
	// Section Imprementation of Menu
	
	@Override
	public void init() {

		BasePointCandidate candidate = getBasePointCandidate();
		Point basePoint = candidate.getCurrentCandidate();

		final int x = basePoint.x;
		final int y = basePoint.y;
		final Rectangle mr = getMenuRectangle();
		final int menuWidth = mr.width;
		final int menuHeight = mr.height;
	
		Rectangle vr = getPanel().getVisibleRect();
		final int minX = vr.x;
		final int minY = vr.y;
		final int maxX = vr.x + vr.width;
		final int maxY = vr.y + vr.height;

		final boolean isOutRight = (x + menuWidth >= maxX);
		final boolean isOutTop = (y - menuHeight <= minY);

		// Top overflow moves to a bottom corner and right overflow to a left corner; with neither,
		// the current direction is left untouched.
		if (isOutTop) {

			if (isOutRight) {
				candidate.setDirection(Direction.BOTTOM_LEFT);

			} else {

				candidate.setDirection(Direction.BOTTOM_RIGHT);

			}

		} else {

			if (isOutRight) {
				candidate.setDirection(Direction.TOP_LEFT);
			}

		}
	}
	
    @Override
    public Point[] getItemPoints(double animationRatio) {
    	
        Point[] points = new Point[getIconCount()];

        int iconHalfSize = getIconSize() / 2;
        int marginX = getMenuLeftMargin() + iconHalfSize;
        int marginY = getMenuBottomMargin() + iconHalfSize;

        for (int i = 0; i < getIconCount(); i++) {

            // Only the spacing between icons is scaled by animationRatio, so at 0 all icons stack
            // at the first position. Example: icon size 16, margins 3, corner (112, 88), spacing
            // 24: icons at (123, 77) and (147, 77).
            int x = (int) (getCurrentCandidate().x + marginX + i * getValueBetweenIcons() * animationRatio);
            int y = getCurrentCandidate().y - marginY;

            Point point = new Point(x, y);

            points[i] = point;

        }

        return points;
    }

    @Override
    public void draw(Graphics2D g2, double animationRatio) {

        Rectangle rect = getMenuRectangle(animationRatio);

        Area rectangle = new Area(rect);

        g2.setColor(getColor());
        g2.fill(rectangle);

    }
    
	@Override
	public Point getBasePoint() {
		// Computed from the candidate on each call, so it follows any direction change made by
		// init().
		return this.getCurrentCandidate();
	}

	// ----------------------------------------
    // private method

    /**
     * Rectangleの矩形範囲を取得します。
     * 
     * @return 矩形範囲
     */
    private Rectangle getMenuRectangle() {
        return getMenuRectangle(1.0);
    }

    /**
     * Rectangleの矩形範囲を取得します。
     * 
     * @param animationRatio
     * @return 矩形範囲
     */
    private Rectangle getMenuRectangle(double animationRatio) {

        Point[] points = getItemPoints(animationRatio);

        int iconHalfSize = getIconSize() / 2;

        // Continuing the example: x = 123 - 8 - 3 = 112, y = 77 - 8 - 3 = 66, x2 = 147 + 11 = 158,
        // y2 = 77 + 8 + 3 = 88, giving (112, 66, 46, 22). With zero icons, points[0] throws
        // ArrayIndexOutOfBoundsException.
        int x = points[0].x - iconHalfSize - getMenuLeftMargin();
        int y = points[0].y - iconHalfSize - getMenuTopMargin();

        // The right padding also scales with animationRatio, so at ratio 0 the width shrinks to
        // the left padding plus half an icon.
        int x2 = (int) (points[points.length - 1].x + (iconHalfSize + getMenuRightMargin()) * animationRatio);
        int y2 = points[points.length - 1].y + iconHalfSize + getMenuBottomMargin();

        Rectangle rect = new Rectangle(new Point(x, y), new Dimension(x2 - x, y2 - y));

        return rect;
    }

	// ----------------------------------------------------------------------
	// Class Builder

	/**
	 * Builder
	 */
	public static class Builder extends AbstractMenu.Builder {

	    // ----------------------------------------
	    // Section construction
		
	    /**
	     * Constructor.
	     * 
	     * @param panel パネル
	     * @param candidate 基準点
	     */
	    public Builder(JPanel panel, BasePointCandidate candidate) {
	    	super(panel, candidate);
	    }

	    // ----------------------------------------
	    // Section building
	    
	    /**
	     * @return RectangleMenu
	     */
	    public RectangleMenu build() {
	    	
	        return new RectangleMenu(getPanel(), getBasePointCandidate(), getConfiguration());
	        
	    }
	    
	}

}
