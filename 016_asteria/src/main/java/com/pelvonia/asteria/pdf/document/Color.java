/*
 * Wraps a packed color integer; compareTo orders colors by that integer, and white and black hold
 * 0xFFFFFF and 0.
 */
package com.pelvonia.asteria.pdf.document;

public class Color implements Comparable {
	
	private int spec;
	
	Color(int color) {
		spec = color;
	}
	
	public int getSpec() {
		return spec;
	}
	
	public int compareTo(Object o) {
		return spec - ((Color)o).spec;
	}

	
	public static final Color white = new Color(0xFFFFFF);

	public static final Color black = new Color(0x0);
}
