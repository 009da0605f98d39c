/*
 * Chooses the drag cursor when a drag from the given binder enters a component. Over the tree it
 * finds the binder under the pointer and picks a move or copy cursor from that binder and the user
 * action. Elsewhere in the main frame it checks whether the pointer is over a link in a grid panel
 * that the metadata for the binder's kind canShutin, and if so shows a link cursor.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.gui.util.DefaultDragSourceListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * A BinderChildDragHandler class.
 */
public class BinderChildDragHandler extends DefaultDragSourceListener
{
	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	private BinderNode _node;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** constructs a new BinderChildDragHandler object. */
	public BinderChildDragHandler(BinderNode node)
	{
		_node = node;
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/
	/** Listens to a dragEnter events. */
	public void dragEnter(DragSourceDragEvent dsde)
	{
		DragSourceContext context = dsde.getDragSourceContext();
		// The drag source component is expected to be the tree; any other component fails this
		// cast.
		JTree tree = (JTree)context.getComponent();

		// カーソルの既定値はCOPYです。
		Cursor cursor = DragSource.DefaultCopyDrop;

		// Tree にドロップ可能かどうかを判別します。
		Point point = dsde.getLocation();
		// Converts the point in place to tree coordinates, which is why the else branch reads the
		// location again.
		SwingUtilities.convertPointFromScreen(point, tree);
		if (tree.contains(point)) {
			TreePath path = tree.getPathForLocation(point.x, point.y);
			if (path != null) {
				FlowTreeNode lastNode = (FlowTreeNode)path.getLastPathComponent();
				BinderNode target = null;
				if (lastNode instanceof BinderNode) {
					target = (BinderNode)lastNode;
				} else if (lastNode.getParent() instanceof BinderNode) {
					target = (BinderNode)lastNode.getParent();
				}
				if (target != null) {
					int action = dsde.getUserAction();
					// The move cursor is shown for a move within the same binder or a copy into a
					// different binder; every other combination keeps the copy cursor. For
					// example, ACTION_COPY onto the source binder itself leaves DefaultCopyDrop.
					if (((target == _node) && (action == DnDConstants.ACTION_MOVE))
							|| ((target != _node) && (action == DnDConstants.ACTION_COPY))) {
						cursor = DragSource.DefaultMoveDrop;
					}
				}
			}
		}
		else {
			// GridパネルにLinkが存在していないと、Linkカーソルを表示しない。
			JFrame frame = Application.getInstance().getMainFrame();
			point = dsde.getLocation();
			SwingUtilities.convertPointFromScreen(point, frame);
			// Takes the innermost component under the pointer, so only a point where that
			// component is itself a GridPanel is considered.
			Component comp = SwingUtilities.getDeepestComponentAt(frame, point.x, point.y);
			if (comp instanceof GridPanel) {
				GridPanel panel = (GridPanel) comp;
				point = SwingUtilities.convertPoint(frame, point, panel);
				// Undoes the panel's scaling so the point is in the unscaled coordinates that
				// getLinkByPoint compares against.
				point = panel.getScaleObject().inversePoint(point);
				Link link = panel.getLinkByPoint(point);
				BaseObjectMetaData meta = getMetaData();
				// The link cursor needs a link under the point, metadata for the binder's kind,
				// and that metadata accepting the link through canShutin.
				if ((link != null) && (meta != null) && meta.canShutin(link)) {
					cursor = DragSource.DefaultLinkDrop;
				}
			}
		}
		// Set on every entry, so when no rule applies the copy cursor is shown.
		context.setCursor(cursor);
	}

	/*_ ----------------------------------------------------------
	 * Private Methods
	 *-----------------------------------------------------------*/
	/* node 種別にあった MetaData を取得します。 */
	private BaseObjectMetaData getMetaData()
	{
		BaseObjectManager bm = null;
		String name = null;
		// Project binders map to the "SubFlow2" component metadata and function-library binders to
		// the "SubFunction" function metadata; any other binder gets null, which rules out the
		// link cursor.
		if (_node instanceof ProjectNode) {
			bm = ComponentManager.getInstance();
			name = "SubFlow2";
		} else if (_node instanceof FunctionLibNode) {
			bm = FunctionManager.getInstance();
			name = "SubFunction";
		} else {
			return null;
		}
		return bm.getMetaData(name);
	}
}
