/*
 * Tracks which objects, links and descriptions are selected in three lists, keeps each item's own
 * selected flag in step, and tells registered SelectionListeners after each change. Draw handles
 * are shown only when exactly one link or description makes up the whole selection, and any wider
 * selection hides them. beginUpdate and endUpdate share a nesting counter: while it is above zero,
 * changes only set a flag, and one event fires when the outermost endUpdate brings the counter
 * back to zero. The selectSingle* methods rely on this, so clearing and re-adding reach listeners
 * as a single event.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.base.LinkMultiSelection;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMultiSelection;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionMultiSelection;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionEditable;
import com.pelvonia.gui.description.DescriptionMultiSelection;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * オブジェクト、リンク、Descriptionの選択状態を管理するクラス。
 */
public class Selection {

	// 選択中のBaseObjectのリスト
	private List _objectList = new ArrayList();
	// 選択中のLinkのリスト
	private List _linkList = new ArrayList();
	// 選択中のDescriptionのリスト
	private List<Description> _descList = new ArrayList<>();

	/**
	 * The listeners that fireSelectionEvent notifies, keyed by the SelectionListener class.
	 */
	private EventListenerList _listenerList = new EventListenerList();

	// selectionの変更を一括で通知する為のフラグ
	private int _updateFlag = 0;
	// 変更されたら'true'にしておく(_updateFlag が0以外のとき)
	private boolean _bChanged = false;

	/**
	 * BaseObjectをSelectionに追加する
	 * 
	 * @param obj
	 */
	public void addObject(BaseObject obj) {
		// A duplicate is not stored twice, but it is still marked selected and an event still
		// fires. Adding any object hides the handles of every selected link and description.
		if (!contains(obj)) {
			_objectList.add(obj);
		}
		obj.setSelected(true);
		clearDrawHandles();

		fireSelectionEvent();
	}

	public BaseObject getObject(int idx) {
		return (BaseObject) _objectList.get(idx);
	}

	/**
	 * Returns the first object whose name matches in list order, or null if none matches.
	 */
	public BaseObject getObject(String name) {
		for (int i = 0; i < _objectList.size(); i++) {
			BaseObject obj = (BaseObject) _objectList.get(i);
			if (obj.getName().equals(name)) {
				return obj;
			}
		}

		return null;
	}

	public boolean contains(BaseObject obj) {
		return _objectList.contains(obj);
	}

	public int indexOf(BaseObject obj) {
		return _objectList.indexOf(obj);
	}

	public int getObjectCount() {
		return _objectList.size();
	}

	/**
	 * Returns a copy, so a caller changing the returned list does not change the selection.
	 */
	public List getObjectList() {
		return new ArrayList(_objectList);
	}

	public void removeObject(BaseObject obj) {
		// An object that was not selected is left untouched and no event fires.
		if (_objectList.remove(obj)) {
			obj.setSelected(false);
			fireSelectionEvent();
		}
	}

	public void selectSingleObject(BaseObject obj) {
		// Without the batch, clear and addObject would each fire an event, for example two events
		// when two objects were already selected. The finally block keeps the counter balanced
		// even when addObject throws.
		beginUpdate();
		try {
			clear();
			addObject(obj);
		} finally {
			endUpdate();
		}
	}

	/**
	 * Lineを選択状態に追加する
	 * 
	 */
	public void addLink(Link link) {
		if (!contains(link)) {
			_linkList.add(link);
		}

		// Lineが全体で1つのみの選択の時はDrawHandlesを表示
		// 複数の選択の時はDrawHandlesは非表示
		link.setSelected(true, size() == 1);

		// Handles go only to a link that is the whole selection. If one description with handles
		// is selected and a link is added, size becomes 2, so the link gets none and
		// clearDrawHandles hides the description's handles too.
		if (size() > 1) {
			clearDrawHandles();
		}

		fireSelectionEvent();
	}

	public Link getLink(int idx) {
		return (Link) _linkList.get(idx);
	}

	/**
	 * リストの中を名前で線形に検索する。
	 * 
	 * @param name
	 * @return
	 */
	public Link getLink(String name) {
		for (int i = 0; i < _linkList.size(); i++) {
			Link link = (Link) _linkList.get(i);
			if (link.getName().equals(name)) {
				return link;
			}
		}
		return null;
	}

	public boolean contains(Link link) {
		return _linkList.contains(link);
	}

	public int indexOf(Link link) {
		return _linkList.indexOf(link);
	}

	public int getLinkCount() {
		return _linkList.size();
	}

	public List getLinkList() {
		return new ArrayList(_linkList);
	}

	public void removeLink(Link link) {
		if (_linkList.remove(link)) {
			link.setSelected(false, false);
			fireSelectionEvent();
		}
	}

	public void selectSingleLink(Link link) {
		beginUpdate();
		try {
			clear();
			addLink(link);
		} finally {
			endUpdate();
		}
	}

	/**
	 * Descriptionを選択状態に追加する
	 * 
	 */
	public void addDescription(Description desc) {
		if (!contains(desc)) {
			_descList.add(desc);
		}

		desc.setSelected(true);

		// Descriptionが全体で1つのみの選択の時はDrawHandlesを表示
		// 複数の選択の時はDrawHandlesは非表示
		if (size() == 1) {
			// Adding a second item of any kind makes size greater than 1, which hides every
			// handle, including those of the description that was added first.
			desc.setDrawHandles(true);
		} else {
			clearDrawHandles();
		}

		fireSelectionEvent();
	}

	public Description getDescription(int idx) {
		return _descList.get(idx);
	}

	public boolean contains(Description desc) {
		return _descList.contains(desc);
	}

	public int indexOf(Description desc) {
		return _descList.indexOf(desc);
	}

	public int getDescriptionCount() {
		return _descList.size();
	}

	public List<Description> getDescriptionList() {
		return new ArrayList(_descList);
	}

	/**
	 * Selectionから特定のDescriptionを取り除く
	 * 
	 * @param desc
	 */
	public void removeDescription(Description desc) {
		if (_descList.remove(desc)) {
			desc.setSelected(false);
			desc.setDrawHandles(false);

			fireSelectionEvent();
		}
	}

	public void selectSingleDescription(Description desc) {
		beginUpdate();
		try {
			clear();
			addDescription(desc);
		} finally {
			endUpdate();
		}
	}

	/**
	 * 選択状態が複数個所にあった時はその合計
	 * 
	 * @return
	 */
	public int size() {
		// Counts all three kinds together, so the single-item handle rules and
		// getSelectedPropertyEditable compare against this total.
		return _objectList.size() + _linkList.size() + _descList.size();
	}

	/**
	 * 選択中のコンポーネントが削除可能か否かを返す。
	 * 
	 * @return
	 */
	public boolean canDelete() {
		// Only selected objects are asked whether they can be deleted, so a selection made up only
		// of links or descriptions returns true, while an empty one returns false.
		if (size() == 0) {
			return false;
		}

		for (int i = 0; i < _objectList.size(); i++) {
			BaseObject obj = getObject(i);
			if (!obj.canDelete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 選択中のLinkとDescriptionのDrawHandleを非表示にする。
	 */
	private void clearDrawHandles() {
		// Linksを非表示に
		for (int i = 0; i < _linkList.size(); i++) {
			Link link = (Link) _linkList.get(i);
			link.getLinkLine().setDrawHandles(false);
		}
		// Descriptionsを非表示に
		for (int i = 0; i < _descList.size(); i++) {
			Description desc = _descList.get(i);
			desc.setDrawHandles(false);
		}
	}

	/**
	 * 選択をすべて解除する
	 * 
	 */
	public void clear() {
		// An empty selection returns early, so no event fires. Otherwise every item is deselected
		// before its list is emptied, and one event follows.
		if (size() == 0) {
			return;
		}

		if (_objectList.size() != 0) {
			for (int i = 0; i < _objectList.size(); i++) {
				BaseObject obj = (BaseObject) _objectList.get(i);
				obj.setSelected(false);
			}
			_objectList.clear();
		}

		if (_linkList.size() != 0) {
			for (int i = 0; i < _linkList.size(); i++) {
				Link link = (Link) _linkList.get(i);
				link.setSelected(false, false);
			}
			_linkList.clear();
		}

		if (_descList.size() != 0) {
			for (int i = 0; i < _descList.size(); i++) {
				Description desc = _descList.get(i);
				desc.setSelected(false);
				desc.setDrawHandles(false);
			}
			_descList.clear();
		}

		fireSelectionEvent();
	}

	/**
	 * 選択が一種類のオブジェクトのみの場合に、それに適したPropertyEditableを返す
	 * 
	 * @return
	 */
	public PropertyEditable getSelectedPropertyEditable() {
		// An editor is returned only when one kind makes up the entire selection. With two objects
		// and one link, size is 3 and neither count equals 3, so the result is null.
		if (size() == 0) {
			return null;
		}

		if (_objectList.size() > 0 && _objectList.size() == size()) {
			if (_objectList.size() == 1) {
				return (BaseObject) _objectList.get(0);
			} else {
				return getMultiSelectionObject();
			}
		} else if (_linkList.size() > 0 && _linkList.size() == size()) {
			if (_linkList.size() == 1) {
				return (Link) _linkList.get(0);
			} else {
				return new LinkMultiSelection(_linkList);
			}
		} else if (_descList.size() > 0 && _descList.size() == size()) {
			if (_descList.size() == 1) {
				return new DescriptionEditable(_descList.get(0));
			} else {
				List list = new ArrayList(_descList.size());
				for (int i = 0; i < _descList.size(); i++) {
					list.add(new DescriptionEditable(_descList.get(i)));
				}
				return new DescriptionMultiSelection(list);
			}
		}
		return null;
	}

	/**
	 * The kind of multi-selection is chosen from the first object alone. A type other than
	 * Component or Function gives null.
	 */
	private PropertyEditable getMultiSelectionObject() {
		BaseObject obj = getObject(0);
		if (obj instanceof Component) {
			return new ComponentMultiSelection(_objectList);
		} else if (obj instanceof Function) {
			return new FunctionMultiSelection(_objectList);
		} else {
			return null;
		}
	}

	public void addSelectionListener(SelectionListener l) {
		_listenerList.add(SelectionListener.class, l);
	}

	public void removeSelectionListener(SelectionListener l) {
		_listenerList.remove(SelectionListener.class, l);
	}

	private void fireSelectionEvent() {
		// While a batch is open, the change is only recorded, and endUpdate fires it later.
		if (_updateFlag > 0) {
			_bChanged = true;
			return;
		}

		// Guaranteed to return a non-null array
		Object[] listeners = _listenerList.getListeners(SelectionListener.class);
		if (listeners == null || listeners.length == 0) {
			return;
		}

		// All listeners receive the same event object, in the order getListeners returns them.
		SelectionEvent e = new SelectionEvent(this);
		for (int i = 0; i < listeners.length; i++) {
			((SelectionListener) listeners[i]).selectionChanged(e);
		}
	}

	public void beginUpdate() {
		// Calls may nest. Each one must be matched by endUpdate, or the counter stays above zero
		// and no later change is ever reported.
		_updateFlag++;
	}

	public void endUpdate() {
		// Only the outermost endUpdate fires, and only if something changed. Because the counter
		// is zero by then, the fire call does not set the flag again before it is reset.
		_updateFlag--;

		if (_updateFlag == 0 && _bChanged) {
			fireSelectionEvent();
			_bChanged = false;
		}
	}

}
