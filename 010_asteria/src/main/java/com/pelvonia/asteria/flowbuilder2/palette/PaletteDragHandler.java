/*
 * Drag-source listener for one palette object that picks the drag cursor from whatever lies under
 * the pointer in the main frame. Over a grid panel, a link cursor appears when the object accepts
 * the link hit there; over the palette pane, a non-copy action shows the move cursor; anywhere
 * else the copy cursor stays. dragEnter and dropActionChanged reuse dragOver. After a successful
 * drop the application's current context switches to that of the grid panel under the drop point.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PaletteDragHandler extends DragSourceAdapter {
	private BaseObjectMetaData _meta;
	
	public PaletteDragHandler(BaseObjectMetaData meta)
	{
		_meta = meta;
	}
	
	@Override
	public void dragOver(DragSourceDragEvent dsde) {
		JFrame frame = Application.getInstance().getMainFrame();
		// The default cursor, kept when no more specific case applies.
		Cursor cursor = DragSource.DefaultCopyDrop;
		
		Point p = dsde.getLocation(); // スクリーン座標
		// convertPointFromScreen changes p in place, turning it into frame coordinates.
		SwingUtilities.convertPointFromScreen(p, frame);
		Component c = SwingUtilities.getDeepestComponentAt(frame, p.x, p.y);
		if (c instanceof GridPanel) {
			GridPanel panel = (GridPanel) c;
			
			// The frame point is moved into panel coordinates and then mapped through the panel's
			// scale object before the link lookup.
			p = SwingUtilities.convertPoint(frame, p, panel);
			p = panel.getScaleObject().inversePoint(p);
			Link link = panel.getLinkByPoint(p);
			// The link cursor requires both a link under the pointer and the object's canShutin
			// consent for it.
			if (link != null && _meta.canShutin(link))
			{
				cursor = DragSource.DefaultLinkDrop;
			}
		}
		else if (isPalettePane(dsde)) {
			if (dsde.getDropAction() != DnDConstants.ACTION_COPY) {
				cursor = DragSource.DefaultMoveDrop;
			}
		}

		// TODO:キャンバスの状態にあわせた Cursorにする。
		dsde.getDragSourceContext().setCursor(cursor);
	}
	
	/**
	 * True only when the application is a DesignerApp with a palette pane and the pointer lies
	 * within the pane's bounds, right and bottom edges included.
	 */
	private boolean isPalettePane(DragSourceDragEvent dsde)
	{
		Application app = Application.getInstance();
		if (!(app instanceof DesignerApp)) {
			return false;
		}
		PalettePane palette = ((DesignerApp) app).getPalettePane();
		if (palette == null) {
			return false;
		}
		
		// p is in the palette's own coordinate space
		Point p = dsde.getLocation();
		SwingUtilities.convertPointFromScreen(p, palette);
		return (
			(p.x >= 0) &&
			(p.x <= palette.getWidth()) &&
			(p.y >= 0) &&
			(p.y <= palette.getHeight()));
	}

	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
		dragOver(dsde);
	}
	@Override
	public void dragExit(DragSourceEvent dse) {
		dse.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
	}
	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
	    // After dragExit has set the no-drop cursor, action changes do not restore a drop cursor;
	    // only a new dragEnter or dragOver does.
	    if (!dsde.getDragSourceContext().getCursor().equals(DragSource.DefaultCopyNoDrop)) {
	        dragOver(dsde);
	    }
	}
	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
		// ドロップに成功した場合、配置先の context に切り替える。
		if (dsde.getDropSuccess()){
			JFrame frame = Application.getInstance().getMainFrame();
			Point p = dsde.getLocation(); // スクリーン座標
			// The drop point is resolved as in dragOver; a drop not on a grid panel leaves the
			// current context unchanged.
			SwingUtilities.convertPointFromScreen(p, frame);
			Component c = SwingUtilities.getDeepestComponentAt(frame, p.x, p.y);
			if (c instanceof GridPanel) {
				GridPanel panel = (GridPanel) c;
				Application.getInstance().setCurrentContext(
						panel.getBaseHolder().getContext());
			} 
		}
	}
}
