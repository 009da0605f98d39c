/*
 * Mouse listener for tree nodes that opens a file node on a left-button double click. It does
 * nothing for other nodes, other clicks or files that are already open; press and release are
 * ignored.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileOpenAction;
import com.pelvonia.swing.tree.NodeMouseListener;

import java.awt.event.MouseEvent;

/**
 * FileNode 더블 클릭시 file open하기 위한 Listener class
 * 
 */
public class FileOpenHandler implements NodeMouseListener {
	public FileOpenHandler() {
		super();
	}

	public void mousePressed(Object node, MouseEvent e) {
	}
	public void mouseReleased(Object node, MouseEvent e) {
	}
	public void mouseClicked(Object node, MouseEvent e) {
		// A triple click has a count of 3 and is ignored as well.
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != MouseEvent.BUTTON1_MASK
				|| e.getClickCount() != 2) {
			return;
		}
		if (! (node instanceof FileNode)) {
			return;
		}
		FileNode fnode = (FileNode)node;
		if (fnode.isOpened()) {
			return;
		}
		
		(new FileOpenAction(fnode)).doAction();
	}
}
