/*
 * Tree node as seen by the table: depth, sibling position, parent, children, expansion flag and
 * icon.
 */
package com.pelvonia.swing.table;

import javax.swing.Icon;

public interface ExpandItem
{
	public int getDepth();
	public boolean isLastLeaf();
	public boolean isFirstLeaf();
	public ExpandItem getParent();
	public boolean hasChildren();
	public boolean isExpand();
	public void setExpand(boolean b);
	public Icon getIcon();

	public String toString();
}
