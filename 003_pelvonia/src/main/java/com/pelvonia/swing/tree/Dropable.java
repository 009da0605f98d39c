package com.pelvonia.swing.tree;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.tree.TreePath;

/**
 * The user represent an object that are handling drop event.
 * For examle, the sub tree in jtree class is to support drag & drop.
 * to use sub tree, it must be implement this.
 *
 */
public interface Dropable
{
	/**
	 * The Drop event
	 */
	public void drop( TreePath node, DropTargetDropEvent dtde );
	
	/**
	 * The dropActionChanged event
	 */
	public void dropActionChanged( TreePath node, DropTargetDragEvent dtde );
	
	/**
	 * the dragOver event
	 */
	public void dragOver( TreePath node, DropTargetDragEvent dtde );
	
}
