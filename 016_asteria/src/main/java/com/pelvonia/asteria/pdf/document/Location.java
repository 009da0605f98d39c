/*
 * An immutable pair of page coordinates, set once in the constructor.
 */
package com.pelvonia.asteria.pdf.document;

/**
 * A point on the page.
 */
public class Location {

	private float x;
	private float y;

	public Location(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
