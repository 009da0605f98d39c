/*
 * Callback for press, release and click on a tree node; enter and exit have no counterpart here.
 */
package com.pelvonia.swing.tree;

import java.awt.event.MouseEvent;
import java.util.EventListener;

public interface NodeMouseListener extends EventListener {
	public void mousePressed(Object node,MouseEvent e);
	public void mouseReleased(Object node,MouseEvent e);
	public void mouseClicked(Object node,MouseEvent e);
}
