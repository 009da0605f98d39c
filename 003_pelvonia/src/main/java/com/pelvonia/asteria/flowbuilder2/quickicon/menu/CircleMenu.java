/*
 * Draws a ring-shaped pie segment around a corner of a BasePointCandidate and spaces icons along
 * the middle of that ring. init() must run first: it tests where the inner radius would overflow
 * the panel's visible area, picks a corner and a rotation, and fixes the centre and start angle
 * that getItemPoints() and draw() both read. Both scale every radius by animationRatio, so 0
 * collapses everything onto the centre and 1 gives full size. Instances come only from the nested
 * Builder, which demands a radius and a start angle.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.menu;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;

import javax.swing.JPanel;

import com.pelvonia.asteria.flowbuilder2.quickicon.menu.BasePointCandidate.Direction;

/**
 * CircleMenu is a representation of the drawing attributes of the on Asteria Hover.
 */
public class CircleMenu extends AbstractMenu {

	// ----------------------------------------------------------------------
	// Field

    /**
     * 内円の半径(px)。<br>
     */
    private int _radius;

    /**
     * 描画時の開始位置。<br>
     */
    private int _startAngle;

    /**
     * 中心点。<br>
     */
    private Point _center;

    /**
     * 描画時の回転角度。<br>
     */
    private int _startRotationAngle = 0;

    /**
     * 描画時の開始位置調整角度。<br>
     */
    private int _startAdjustmentAngle;

	// ----------------------------------------------------------------------
	// Section construction

    /**
     * コンストラクタ。<br>
     * 
     * 外側の円の半径はラジアルメニューの内側の半径 と全アイコンのサイズ、メニューのマージンから算出される。<br>
     * 
     * 同じく内側の円の半径は全アイコンのサイズとラジアルメニューの内側の半径から算出される。<br>
     * 
     * @param panel パネル
     * @param candidate
     *            基準点候補
     * @param config configuration
     * @param radius
     *            radialMenuの内側の半径
     * @param startAngle
     *            メニュー描画開始位置
     */
    private CircleMenu(JPanel panel, BasePointCandidate candidate, MenuConfiguration config, int radius, int startAngle) {
    	
    	super(panel, candidate, config);

        this._radius = radius;
        this._startAngle = startAngle;
    }

	// ----------------------------------------------------------------------
	// Section Imprementation of Menu
	
	@Override
	public void init() {
		
		BasePointCandidate candidate = getBasePointCandidate();
		Point basePoint = candidate.getCurrentCandidate();

		int x = basePoint.x;
		int y = basePoint.y;
		Rectangle vr = getPanel().getVisibleRect();
		final int minX = vr.x;
		final int minY = vr.y;
		final int maxX = vr.x + vr.width;
		final int maxY = vr.y + vr.height;
		
		final Direction direction;

		// Only _radius, the inner circle, is tested, not the full ring. Example: visible rect (0,
		// 0, 400, 300), radius 16, corner (390, 100): 406 >= 400 so isOutRight; 84 > 0 and 116 <
		// 300, so TOP_LEFT with rotation 270 is chosen.
		final boolean isOutRight = (x + _radius >= maxX);
		final boolean isOutTop = (y - _radius <= minY);
		final boolean isOutBottom = (y + _radius >= maxY);

		// Top overflow is checked before bottom overflow, so when both hold only the top branch
		// applies.
		if (isOutTop) {
			
		    if (isOutRight) {
		    	
		        direction = Direction.BOTTOM_LEFT;
		        this._startRotationAngle = 180;
		        
		    } else {
		    	
		        direction = Direction.BOTTOM_RIGHT;
		        this._startRotationAngle = 135;
		    }

		} else {

		    if (isOutBottom) {

		    	if (isOutRight) {

		            direction = Direction.TOP_LEFT;
		            this._startRotationAngle = 270;
		    	}
		    	else {
		    		
		    		direction = Direction.TOP_RIGHT;
		    	}
		        
		    } else {
		    	
		        if (isOutRight) {

		            direction = Direction.TOP_LEFT;
		            this._startRotationAngle = 270;
		        }
		        else {
		        	
		        	direction = Direction.TOP_RIGHT;
		        }
		    }
		}
		
		// Must precede getCurrentCandidate() on the next line, which reads the corner for this
		// newly set direction.
		candidate.setDirection(direction);
		
		this._center = getCurrentCandidate();
		// Converts the start angle into the y-down convention used by Math.cos and Math.sin in
		// calcPoint, where angles run clockwise on screen while Arc2D's run counterclockwise.
		// Example: startAngle 135 and rotation 0 give 225, so the first icon sits up-left of the
		// centre, matching Arc2D angle 135.
		this._startAdjustmentAngle = 360 - this._startAngle + this._startRotationAngle;
	}
	
    @Override
    public Point[] getItemPoints(double animationRatio) {

        Point[] points = new Point[getIconCount()];
    	
        for (int i = 0; i < getIconCount(); i++) {
        	
            // Angles grow by the icon spacing in degrees; values past 360 work because cos and sin
            // are periodic.
            int angle = _startAdjustmentAngle + i * getValueBetweenIcons();
            Point point = calcPoint(angle, getCenterCircumferenceSize(), animationRatio);
            points[i] = point;
        }

        return points;
    }

    @Override
    public void draw(Graphics2D g2, double animationRatio) {

        Area outer = getArcArea(getOuterCircumferenceSize(), animationRatio);
        Area inner = getArcArea(getInnerCircumferenceSize(), animationRatio);

        // Subtracting the inner pie from the outer pie leaves an annular sector between _radius
        // and the outer radius.
        outer.subtract(inner);

        g2.setColor(getColor());
        g2.fill(outer);
    }

	@Override
	public Point getBasePoint() {
		// null until init() has run.
		return this._center;
	}

	// ----------------------------------------------------------------------
	// Section private method
	
    /**
     * 内円のサイズ(半径)。<br>
     * 
     * 冗長ではあるが可読性向上のため、今の形を維持する。<br>
     * 
     * @return 内円サイズ(半径px)
     */
    private int getInnerCircumferenceSize() {
        return _radius;
    }

    /**
     * アイコン中心ライン
     * 
     * @return アイコン中心ラインの半径 (px)
     */
    private int getCenterCircumferenceSize() {
        // Radius of the icon centre line, halfway through the icon band: e.g. 16 + 2 + 16/2 = 26
        // for radius 16, bottom margin 2 and icon size 16.
        return _radius + getMenuBottomMargin() + getIconSize() / 2;
    }

    /**
     * 外円のサイズ(半径)。<br>
     * 
     * @return 外円サイズ(半径px)
     */
    private int getOuterCircumferenceSize() {
        // With the same numbers plus top margin 2: 16 + 2 + 16 + 2 = 36.
        return _radius + getMenuBottomMargin() + getIconSize() + getMenuTopMargin();
    }

    private Point calcPoint(int angle, int radius, double animationRatio) {
        final int x = _center.x + (int) (Math.cos(Math.toRadians(angle)) * radius * animationRatio);
        final int y = _center.y + (int) (Math.sin(Math.toRadians(angle)) * radius * animationRatio);

        return new Point(x, y);
    }

    /**
     * メニュー部分のカタチ(Area)を取得します。<br>
     * 
     * @param radius 半径
     * @param animationRatio アニメーション倍率
     * @return アニメーションサイズのMenuArea
     */
    private Area getArcArea(int radius, double animationRatio) {

        final double animationRadius = radius * animationRatio;

        final double x = _center.x - animationRadius;
        final double y = _center.y - animationRadius;
        final double width = animationRadius * 2;
        final double height = width;

        // In Arc2D angles the arc begins leftMargin degrees counterclockwise of the first icon,
        // and the negative extent sweeps clockwise past all icons plus both margins. Example:
        // start 135, rotation 0, margins 25, spacing 45, three icons: start 160, extent -(2*45 +
        // 25 + 25) = -140, ending at 20 with icons at 135, 90 and 45.
        final double startAngle = _startAngle - _startRotationAngle + getMenuLeftMargin();
        final double extent = -1
                * ((getIconCount() - 1) * getValueBetweenIcons() + getMenuLeftMargin() + getMenuRightMargin());

        final Arc2D arc = new Arc2D.Double(x, y, width, height, startAngle, extent, Arc2D.PIE);
        final Area area = new Area(arc);

        return area;
    }

	// ----------------------------------------------------------------------
	// Class Builder

	/**
	 * Builder
	 */
	public static class Builder extends AbstractMenu.Builder {
		
		// ----------------------------------------
		// Field

	    private int _radius = -1;
	    /**
	     * -1 means unset; build() refuses to proceed while either value is -1, so -1 itself cannot
	     * be used as a radius or start angle.
	     */
	    private int _startAngle = -1;

		// ----------------------------------------
		// Construction

	    /**
	     * Constructor.
	     * 
	     * @param panel パネル
	     * @param candidate 基準点
	     */
	    public Builder(JPanel panel, BasePointCandidate candidate) {
	    	super(panel, candidate);
	    }

	    // ----------------------------------------------------------------------
	    // Section accessing property
	    
	    /**
	     * internal Radius value.
	     * 
	     * @param radius 
	     *            radius(px)
	     * @return this；メソッドチェーン呼び出し
	     */
	    public Builder setRadius(int radius) {
	    	
	        this._radius = radius;
	        
	        return this;
	    }

	    /**
	     * start angle.
	     * 
	     * @param startAngle 
	     *            メニュー開始位置
	     * @return this；メソッドチェーン呼び出し
	     */
	    public Builder setStartAngle(int startAngle) {
	    	
	        this._startAngle = startAngle;
	        
	        return this;
	    }
	    
	    // ----------------------------------------------------------------------
	    // Section building

	    /**
	     * @return CircleMenu
	     */
	    public Menu build() {
	    	
	        if (_radius == -1) {
	            throw new IllegalArgumentException("radius is unset.");
	        }
	        if (_startAngle == -1) {
	            throw new IllegalArgumentException("startAngle is unset.");
	        }
	        
	        // Passes a fresh MenuConfiguration from the inherited getConfiguration(), so settings
	        // made through the shared setters apply.
	        return new CircleMenu(getPanel(), getBasePointCandidate(), getConfiguration(), _radius, _startAngle);
	    }
	    
	}

}
