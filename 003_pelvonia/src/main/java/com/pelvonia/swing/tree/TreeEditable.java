/*
 * Contract for a tree node that supplies its own editability, cell editor and edited value.
 */
package com.pelvonia.swing.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;

public interface TreeEditable {
	
	public boolean isEditable();
	public void setValueByTree(Object value);
	public TreeCellEditor getCellEditor(JTree tree);
}
