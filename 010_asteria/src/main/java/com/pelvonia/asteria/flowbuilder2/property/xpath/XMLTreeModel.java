/*
 * Presents an XML field definition, a flat ordered list of fields that each carry a depth, as a
 * Swing tree model. The first field is the root, and a node's children are the fields after it
 * that are exactly one level deeper, up to the next field at the node's own depth. getChild,
 * getChildCount and getIndexOfChild rebuild this structure on each call by rescanning the list
 * from the node's position found with indexOf, while isLeaf looks only at the field that follows.
 * Passing a different definition to setXML tells registered listeners that the whole structure
 * changed, and edits sent to valueForPathChanged are ignored.
 */
package com.pelvonia.asteria.flowbuilder2.property.xpath;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * XML構造を表すツリーモデル
 */
class XMLTreeModel implements TreeModel {

	// ツリーとして表現するオブジェクト
	private XMLFieldDefinition _xml = null;
	// リスナーの格納リスト
	private EventListenerList _listenerList =
		new EventListenerList();
	
	/**
	 * ツリーとして表現するオブジェクトを取得します。
	 * @return ツリーとして表現するオブジェクト
	 */
	public XMLFieldDefinition getXML() {
		return _xml;
	}
	
	/**
	 * ツリーとして表現するオブジェクトを設定します。
	 * @param xml ツリーとして表現するオブジェクト
	 */
	public void setXML(XMLFieldDefinition xml) {
		// Identity comparison: passing the same definition again sends no event, even if its
		// fields were changed in place.
		if (_xml != xml) {
			_xml = xml;
			fireTreeStructureChanged();
		}
	}
	
	/**
	 * ツリーのルートノードを取得します。
	 * @return ルートノード
	 */
	public Object getRoot() {
		// The first field is the root; a null or empty definition yields no root, which leaves the
		// tree empty.
		if (_xml == null || _xml.size() == 0)
			return null;
		return _xml.getField(0);
	}
	
	/**
	 * 指定されたノードに存在する、指定位置の子ノードを取得します。
	 * @param parent 親ノード
	 * @param index 位置
	 * @return 子ノード
	 */
	public Object getChild(Object parent, int index) {
		if (_xml == null)
			return null;
		FieldXML parentField = (FieldXML)parent;
		// Scans forward from the parent's position: each later field exactly one level deeper is
		// the next child, and a field at the parent's own depth ends the scan. For [a:0, b:1, c:2,
		// d:1] and parent a, index 0 gives b, c is skipped as a grandchild, and index 1 gives d.
		int parentIndex = _xml.indexOf(parentField);
		for (int i = parentIndex + 1; i < _xml.size(); i++) {
			FieldXML field = (FieldXML)_xml.getField(i);
			if (field.getDepth() == parentField.getDepth() + 1) {
				if (index == 0)
					return field;
				index--;
			} else
			if (field.getDepth() == parentField.getDepth())
				break;
		}
		// Reached when the index is past the last child.
		return null;
	}
	
	/**
	 * 指定されたノードの存在する子ノードの数を取得します。
	 * @param parent ノード
	 * @return 子ノードの数
	 */
	public int getChildCount(Object parent) {
		if (_xml == null)
			return 0;
		FieldXML parentField = (FieldXML)parent;
		// Uses the same scan as getChild, so the count matches the indexes getChild accepts.
		int parentIndex = _xml.indexOf(parentField);
		int count = 0;
		for (int i = parentIndex + 1; i < _xml.size(); i++) {
			FieldXML field = (FieldXML)_xml.getField(i);
			if (field.getDepth() == parentField.getDepth() + 1) {
				count++;
			} else
			if (field.getDepth() == parentField.getDepth())
				break;
		}
		return count;
	}

	/**
	 * 指定されたノードが葉であるかどうかを取得します。
	 * @param node ノード
	 * @return 葉であるかどうか
	 */
	public boolean isLeaf(Object node) {
		if (_xml == null)
			return true;
		FieldXML nodeField = (FieldXML)node;
		int nodeIndex = _xml.indexOf(nodeField);
		// Only the following field decides: the node has children exactly when the next field is
		// one level deeper, so the last field in the list is a leaf.
		if (nodeIndex + 1 < _xml.size()) {
			FieldXML nextField = (FieldXML)_xml.getField(
				nodeIndex + 1);
			if (nextField.getDepth() == nodeField.getDepth() + 1)
				return false;
		}
		return true;
	}
	
	/**
	 * 編集を許可している時に、値の変更のメッセージを受け取ります。何もしま
	 * せん。
	 * @param path 変更があったツリーパス
	 * @param newValue 新しい値
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	/**
	 * 指定されたノードが親ノードの何番目の子ノードであるかを取得します。
	 * @param parent 親ノード
	 * @param child 子ノード
	 * @return 子ノードが親ノードの何番目の子ノードであるか
	 */
	public int getIndexOfChild(Object parent, Object child) {
		FieldXML parentField = (FieldXML)parent;
		// Finds the child by identity among the parent's children, counted in the same order
		// getChild uses, and returns -1 when it is not one of them.
		int parentIndex = _xml.indexOf(parentField);
		int index = 0;
		for (int i = parentIndex + 1; i < _xml.size(); i++) {
			FieldXML field = (FieldXML)_xml.getField(i);
			if (field.getDepth() == parentField.getDepth() + 1) {
				if (field == child)
					return index;
				index++;
			} else
			if (field.getDepth() == parentField.getDepth())
				break;
		}
		return -1;
	}
	
	/**
	 * ツリー構造の変更をリスナーへ通知するリスナーを追加します。
	 * @param listener リスナー
	 */
	public void addTreeModelListener(TreeModelListener listener) {
		_listenerList.add(TreeModelListener.class, listener);
	}
	
	/**
	 * ツリー構造の変更をリスナーへ通知するリスナーを削除します。
	 * @param listener リスナー
	 */
	public void removeTreeModelListener(TreeModelListener listener) {
		_listenerList.remove(TreeModelListener.class, listener);
	}

	/**
	 * ツリー構造の変更をリスナに通知します。
	 */
	private void fireTreeStructureChanged() {
		TreeModelListener[] listeners =
			_listenerList.getListeners(TreeModelListener.class);
		// Nothing to build when no listener is registered.
		if (listeners == null || listeners.length == 0)
			return;
		// With no root there is no path to report, so a null or empty definition sends a null path.
		TreePath path = getRoot() == null ? null : new TreePath(getRoot());
		// A structure change reported at the root makes a JTree reload every node beneath it.
		TreeModelEvent event = new TreeModelEvent(this, path);
		// Listeners are called from the last added to the first, the order Swing's own tree models
		// use.
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].treeStructureChanged(event);
		}
	}
}
