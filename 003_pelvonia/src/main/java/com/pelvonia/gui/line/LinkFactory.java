/*
 * Creates a link line of the named type from two ends with directions, or from one end.
 */
package com.pelvonia.gui.line;

import java.awt.Point;

public interface LinkFactory {
	
	public LinkLine getLinkLine(String type, Point spos, int sd, Point epos, int ed);
	
	public LinkLine getLinkLine(String type, Point pos, int d, boolean bMoveToEnd);
	
}
