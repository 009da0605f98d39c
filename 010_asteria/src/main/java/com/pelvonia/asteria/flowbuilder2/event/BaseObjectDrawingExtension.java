/*
 * Hook for extra painting of a BaseObject on a Swing component, given the Graphics and the target
 * rectangle.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface BaseObjectDrawingExtension {

	public void paint(BaseObject obj, JComponent comp, Graphics g, Rectangle drawRect);
}
