/*
 * Undoes and redoes a drag of selected objects by a fixed offset, along with their descriptions
 * and the lines of affected links. The constructor captures each object's icon location and a
 * clone of each link's current line. Undo and redo then move the objects, reassign the link lines
 * and shift the descriptions by the offset, in opposite directions. Descriptions are shifted from
 * where they are now, so correct results depend on undo and redo alternating, which
 * AbstractUndoableEdit enforces.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.line.LinkLine;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DragObjectCommand extends AbstractUndoableEdit {
	/**
	 * Pairs an object with its icon location at construction time, which redo treats as the
	 * dragged-to position.
	 */
	private static class Item {
		public BaseObject object;

		public Point point;

		public Item(BaseObject obj) {
			object = obj;
			point = obj.getIconLocation();
		}
	}

	/**
	 * Pairs a link with its line before the drag and a clone of its line as it is when the edit is
	 * built.
	 */
	private static class LinkItem {
		public Link link;
		public LinkLine originalLine;
		public LinkLine newLine;

		public LinkItem(Link link, LinkLine originalLine) {
			this.link = link;
			newLine = (LinkLine) link.getLinkLine().clone();
			this.originalLine = originalLine;
		}
	}

	int _moveX, _moveY;
	private List _list = new ArrayList();
	/**
	 * Passed through unchanged to every move call.
	 */
	private List _selectedObjects;
	/**
	 * Stays null when the link map is empty, and processLinkLine then does nothing.
	 */
	private List _linkList = null;
	private List _descList = null;

	public DragObjectCommand(Point startPoint, Point endPoint, List selection, Map linkMap, List descList) {
		// The offset is end minus start; a drag from (10,10) to (40,25) gives moveX 30 and moveY
		// 15.
		this(endPoint.x - startPoint.x, endPoint.y - startPoint.y, selection, linkMap, descList);
	}

	public DragObjectCommand(int moveX, int moveY, List selection, Map linkMap, List descList) {
		_moveX = moveX;
		_moveY = moveY;
		_selectedObjects = selection;

		for (int i = 0; i < selection.size(); i++) {
			BaseObject obj = (BaseObject) selection.get(i);
			_list.add(new Item(obj));
		}

		if (linkMap.size() > 0) {
			_linkList = new ArrayList();
			for (Iterator it = linkMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Link link = (Link) entry.getKey();
				LinkLine line = (LinkLine) entry.getValue();
				_linkList.add(new LinkItem(link, line));
			}
		}
		// A null description list becomes an empty list, so the later contains and size calls need
		// no null check.
		_descList = (null != descList) ? descList : Collections.EMPTY_LIST;
	}

	public void undo() throws CannotUndoException {
		super.undo();

		for (int i = 0; i < _list.size(); i++) {
			Item item = (Item) _list.get(i);
			BaseObject obj = item.object;
			// With offset (30,15), an object recorded at (130,115) goes back to (100,100).
			int x = item.point.x - _moveX;
			int y = item.point.y - _moveY;

			obj.move(new Point(x, y), _selectedObjects);

			Description desc = obj.getDescription();
			if (null != desc && obj.isDescriptionVisible()) {
				// Descriptions that are also in _descList are skipped here because the loop below
				// shifts them, and shifting them here too would move them twice.
				if (!_descList.contains(desc)) {
					processDescription(desc, true);
				}
			}
		}

		// Link lines are assigned after every object has moved, so the stored line geometry is
		// applied last.
		processLinkLine(true);

		if (null != _descList) {
			for (int i = 0; i < _descList.size(); i++) {
				Description desc = (Description) _descList.get(i);
				processDescription(desc, true);
			}
		}
	}

	public void redo() throws CannotRedoException {
		super.redo();
		for (int i = 0; i < _list.size(); i++) {
			Item item = (Item) _list.get(i);
			BaseObject obj = item.object;
			// Redo returns the object to the location captured at construction rather than adding
			// the offset again.
			obj.move(item.point, _selectedObjects);

			Description desc = obj.getDescription();
			if (null != desc && obj.isDescriptionVisible()) {
				if (!_descList.contains(desc)) {
					processDescription(desc, false);
				}
			}
		}

		processLinkLine(false);

		if (null != _descList) {
			for (int i = 0; i < _descList.size(); i++) {
				Description desc = (Description) _descList.get(i);
				processDescription(desc, false);
			}
		}
	}

	/**
	 * Shifts a description from its current location, back by the offset on undo and forward on
	 * redo.
	 */
	private void processDescription(Description desc, boolean bUndo) {
		int x = desc.getX();
		int y = desc.getY();

		if (bUndo) {
			x -= _moveX;
			y -= _moveY;
		} else {
			x += _moveX;
			y += _moveY;
		}

		desc.setLocation(x, y);
	}

	private void processLinkLine(boolean bUndo) {
		if (_linkList == null)
			return;

		for (int i = 0; i < _linkList.size(); i++) {
			LinkItem item = (LinkItem) _linkList.get(i);
			
			// originalLine comes from the map passed to the constructor, and newLine is the clone
			// made there.
			LinkLine line = (bUndo ? item.originalLine : item.newLine);
			item.link.getLinkLine().assign(line);
		}
	}
}
