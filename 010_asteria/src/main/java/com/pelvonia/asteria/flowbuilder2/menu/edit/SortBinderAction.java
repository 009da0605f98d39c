/*
 * Sorts the contents of an opened binder by name or by the number at the end of each item's id,
 * with the action itself serving as the comparator. The binder is captured only if the node is
 * opened at construction. The action is enabled only then, and only when the binder context is not
 * read-only. The undoable edit returned by the sort is registered with the context's undo manager
 * when one exists.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

/**
 * バインダをソートするアクションです。
 * 
 */
public class SortBinderAction extends AbstractAction implements Comparator<BaseHolder> {
	private Binder _binder;
	private SortType _type;
	
	/**
	 * ソートの種類を表す列挙型です。
	 * 
	 */
	public enum SortType {
		/** 名前をソートキーとして使用します。 */
		SORT_NAME,
		
		/** ID末尾の数値をソートキーとして使用します。 */
		SORT_CREATE 
	}
	
	/**
	 * 新しい SortBinderAction オブジェクトを生成します。
	 * 
	 * @param node バインダノード
	 * @param type ソートの種類
	 */
	public SortBinderAction(BinderNode node, SortType type) {
		// For an unopened node _binder stays null, which leaves the action disabled and makes
		// actionPerformed do nothing.
		if (node.isOpened()) {
			_binder = node.getBinder();
		}
		_type = type;
		
		String name = null;
		switch (type) {
		case SORT_NAME:
			name = UI.LABEL_SORT_NAME;
			break;
		
		case SORT_CREATE:
			name = UI.LABEL_SORT_CREATE;
			break;
		}
		putValue(Action.NAME, name);
		setEnabled(_binder != null && !_binder.getBinderContext().isReadOnly());
	}

	public void actionPerformed(ActionEvent e) {
		if (_binder == null) {
			return;
		}
		UndoableEdit undo = _binder.sort(this);
		UndoManager um = _binder.getBinderContext().getUndoManager();
		if (um != null) {
			um.undoableEditHappened(new UndoableEditEvent(_binder, undo));
		}
	}
	
	
	public int compare(BaseHolder bh1, BaseHolder bh2) {
		switch (_type) {
		case SORT_NAME:
			return compareName(bh1, bh2);
		
		case SORT_CREATE:
			return compareId(bh1, bh2);
			
		default:
			throw new IllegalStateException();
		}
	}
	
	private int compareName(BaseHolder bh1, BaseHolder bh2) {
		// String.compareTo is case-sensitive and orders by UTF-16 code units; a null name throws.
		return bh1.getName().compareTo(bh2.getName());
	}
	
	private int compareId(BaseHolder bh1, BaseHolder bh2) {
		int id1 = getIdNumber(bh1.getId());
		int id2 = getIdNumber(bh2.getId());
		return (id1 < id2 ? -1 : (id1 == id2 ? 0 : 1));
	}
	
	private static int getIdNumber(String id) {
		String nStr = null;
		// Scans from the end for the first non-digit and takes the digits after it. Examples:
		// "item12" gives "12", which is 12; "abc" gives "", which is 0. An all-digit id never
		// meets a non-digit, so nStr stays null and the result is 0.
		for (int i = id.length() - 1; i >= 0; i--) {
			char c = id.charAt(i);
			if (c < '0' || c > '9') {
				nStr = id.substring(i + 1);
				break;
			}
		}
		System.out.println("test: " + id + ": " + nStr);
		// A suffix beyond int range makes parseInt throw NumberFormatException.
		return (nStr != null && nStr.length() > 0 ? Integer.parseInt(nStr) : 0);
	}
}
