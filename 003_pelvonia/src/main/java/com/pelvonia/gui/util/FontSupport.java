/*
 * Exposes getting and setting a font for components that support it.
 */
package com.pelvonia.gui.util;

import java.awt.Font;

public interface FontSupport {
	
	public Font getFont();
	
	public void setFont(Font font);

}
