/*
 * Callback for key events on the selected tree node, receiving that node object with each event.
 */
package com.pelvonia.swing.tree;

import java.awt.event.KeyEvent;
import java.util.EventListener;

public interface NodeKeyListener extends EventListener {
	public void keyPressed(Object node,KeyEvent e);
	public void keyReleased(Object node,KeyEvent e);
	public void keyTyped(Object node,KeyEvent e);
}
