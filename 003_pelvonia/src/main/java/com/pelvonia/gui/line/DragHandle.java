/*
 * Base for a draggable point on a link: subclasses supply where the point is and what dragging it
 * does. Painting and hit testing centre a shared icon on that point.
 */
package com.pelvonia.gui.line;

import java.awt.Graphics;
import java.awt.geom.Point2D;

import javax.swing.ImageIcon;

public abstract class DragHandle implements Cloneable {
	
	public static final ImageIcon ICON = new ImageIcon(DragHandle.class.getClassLoader().getResource("com/pelvonia/gui/img/blue_square8.png"));
	
	public abstract Point2D getPoint();
	
	public abstract void setPoint(double x, double y);
	
	public void setPoint(Point2D p) {
		setPoint(p.getX(), p.getY());
	}
	
	public void paint(Graphics g) {
		Point2D p = getPoint();
		int x = (int) p.getX() - ICON.getIconWidth() / 2;
		int y = (int) p.getY() - ICON.getIconHeight() / 2;
		g.drawImage(ICON.getImage(), x, y, null);
	}
	
	/**
	 * Hit test is an inclusive box reaching half the icon's width and height on each side of the
	 * handle point.
	 */
	public boolean contains(Point2D p) {
		Point2D hp = getPoint();
		int h = ICON.getIconHeight() / 2;
		int w = ICON.getIconWidth() / 2;
		return hp.getX() - w <= p.getX() && hp.getX() + w >= p.getX() &&
				hp.getY() - h <= p.getY() && hp.getY() + h >= p.getY(); 
	}
	
}
