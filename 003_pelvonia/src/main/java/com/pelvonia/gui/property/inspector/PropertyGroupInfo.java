/*
 * A node of the group tree that InspectorTableModel builds. It wraps one property and links to its
 * parent node, and the depth is found by walking parents. The builder sets the first and last-leaf
 * flags. toString indents the display name by four spaces per level.
 */
package com.pelvonia.gui.property.inspector;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyGroup;

public class PropertyGroupInfo{
	private Property _property;
	private PropertyGroupInfo _parent = null;
	private boolean _bLastLeaf = false;
	private boolean _bFirstLeaf = false;

	public PropertyGroupInfo(PropertyGroupInfo parent,Property prop){
		_property = prop;
		_parent = parent;
	}
	
	public boolean isPropertyGroup(){
		return _property instanceof PropertyGroup;
	}
	public PropertyGroup getPropertyGroup(){
		return isPropertyGroup() ? (PropertyGroup)_property : null;
	}
	public Property getProperty(){
		return _property;
	}
	public String getDisplayName(){
		return _property.getDisplayName();
	}
	public int getDepth(){
		// Recursive: a top-level group is 0, its child 1, and a grandchild 2.
		return _parent == null ? 0 : _parent.getDepth() + 1;
	}
	public PropertyGroupInfo getParent(){
		return _parent;
	}
	public boolean isLastLeaf() {
		return _bLastLeaf;
	}

	public void setLastLeaf(boolean b) {
		_bLastLeaf = b;
	}
	public boolean isFirstLeaf() {
		return _bFirstLeaf;
	}

	public void setFirstLeaf(boolean b) {
		_bFirstLeaf = b;
	}
	public String toString(){
		String name = _property.getDisplayName();
		int depth = getDepth();
		
		// At depth 2 with the name "Size", this gives eight spaces followed by "Size".
		StringBuffer buf = new StringBuffer(name.length() + (depth * 4));
		for(int i=0;i<depth;i++)
			buf.append("    ");
		buf.append(name);
		return buf.toString();
	}
}
