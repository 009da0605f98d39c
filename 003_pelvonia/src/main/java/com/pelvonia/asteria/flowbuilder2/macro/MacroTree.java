/*
 * Shows a MacroCodeComplete's items as a tree and turns a tree path into macro text such as
 * ${flow.count}. Tooltips come from each item's description. Dragging a node carries that same
 * text as a string, and MacroTreeAdapter calls getMacro for double-click insertion.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.gui.util.DefaultDragSourceListener;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

public class MacroTree extends JTreeEx{

	public MacroTree(MacroCodeComplete macro){
		this(macro, true);
	}
	
	public MacroTree(MacroCodeComplete macro, boolean bDrag){
		super(new MacroTreeModel(macro));
		
		if(bDrag)
			setDragAction(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	public String getToolTipText(MouseEvent e){
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if(path == null)
			return null;
		Object o = path.getLastPathComponent();
		if(o instanceof MacroItem)
			return ((MacroItem)o).getTooltip();
		return null;
	}

	private String getMacro(Point p){
		TreePath path = getPathForLocation(p.x, p.y);
		if(path == null)
			return null;
		
		return getMacro(path);
	}
	
	/**
	 * Joins every MacroItem on the path after "${" with dots, skipping a dot when the previous
	 * rendered name already ends in one; non-MacroItem nodes are ignored. Example: exvar
	 * (dot-contains) then child x gives "${exvar." + "x" + "}" = "${exvar.x}". The brace is
	 * omitted when the last item is dot-contains, and null is returned when the path holds no
	 * MacroItem.
	 */
	public String getMacro(TreePath path){
		Object[] objs = path.getPath();
		StringBuilder buf = new StringBuilder();
		buf.append("${");
		MacroItem item = null;
		for(int i=0;i<objs.length;i++){
			if(objs[i] instanceof MacroItem){
				if(item != null && buf.charAt(buf.length()-1) != '.')
					buf.append('.');
			
				item = (MacroItem)objs[i];
				buf.append(item.getName());
			}
		}
		if(item == null)
			return null;
		if(!item.isDotContains())
			buf.append('}');
		return buf.toString();
	}

	/**
	 * Gestures made while editing, or coming from another component, are ignored; a point off any
	 * node yields no drag.
	 */
	public void dragGestureRecognized(DragGestureEvent dge){
		if(isEditing())
			return;

		if(dge.getComponent() != this)
			return;
		
		String macro = getMacro(dge.getDragOrigin());
		if(macro != null){
			dge.startDrag(DragSource.DefaultCopyNoDrop ,
				new StringSelection(macro), new DefaultDragSourceListener());
		}
	}	
}
