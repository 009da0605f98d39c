/*
 * Holds a box as an origin plus a width and height. Right and bottom are derived by adding the
 * size to the origin, so y grows downward; for example, origin (10, 20) with width 100 and height
 * 50 gives right 110 and bottom 70.
 */
package com.pelvonia.asteria.pdf.document;

public class Container {
	
	private Location origin;
	
	private float width;
	private float height;

	public Container(Location location, float width, float height) {
		this.origin = location;
		this.width = width;
		this.height = height;
	}	
	
	public float getHeight() {
		return height;
	}
	
	public Location getOrigin() {
		return origin;
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getLeft() {
		return origin.getX();
	}
	
	public float getTop() {
		return origin.getY();
	}
	
	public float getRight() {
		return origin.getX() + width;
	}
	
	public float getBottom() {
		return origin.getY() + height;
	}

}
