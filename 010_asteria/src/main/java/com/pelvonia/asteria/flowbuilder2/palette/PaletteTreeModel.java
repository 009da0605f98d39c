/*
 * Exposes a Palette to a JTree as a two-level tree: the root is the model itself, its children are
 * the palette's tabs, and the leaves are each tab's meta-data items. reset rebuilds the cached tab
 * list and sends a structure-changed event, so setPalette takes effect only after reset. Child
 * lookups below a tab go straight to the PartsTab, so only the tab list is cached.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class PaletteTreeModel
	implements TreeModel
{
	private Palette _palette;
	/**
	 * Cached, ordered top-level children: the common tab first when present, then the visible
	 * ordinary tabs.
	 */
	private List<PartsTab> _list = new ArrayList<>();
	private EventListenerList _listenerList = new EventListenerList();

	/**
	 * コンストラクタ。
	 * 
	 * @param palette
	 *            表示の元となるパレット。
	 */
	public PaletteTreeModel(Palette palette) {
		setPalette(palette);
		reset();
	}

	/**
	 * 対応するパレットを取得します。
	 * @return パレット。
	 */
	public Palette getPalette() {
		return _palette;

	}

	/**
	 * 対応するパレットを設定します。
	 * <p>
	 * 有効に機能させるにはリセットする必要があります。
	 * @param palette パレット
	 */
	public void setPalette(Palette palette) {
		_palette = palette;
	}

	/**
	 * 表示をリセットします。
	 */
	public void reset() {
		// The common tab is added without a visibility check, unlike the ordinary tabs after it.
		_list.clear();

		// 共通Tabを一番上に持ってくる
		if (_palette.hasCommonTab())
			_list.add(_palette.getCommonTab());

		// 残りのPartsTabを変換
		for (Iterator it = _palette.getPartsTabs(); it.hasNext();) {
			PartsTab tab = (PartsTab)it.next();
			if (tab.isVisible()) // 非表示Tabを表示しない
				_list.add(tab);
		}

		// No listener is registered yet when the constructor calls reset, so nothing is fired
		// there.
		fireTreeStructureChanged();
	}

	/**
	 * ツリー構造の変更をリスナに通知します。
	 */
	private void fireTreeStructureChanged() {
		TreeModelListener[] ls =
		    _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0)
			return;

		// A path holding only the root tells listeners the whole tree may have changed; listeners
		// are notified last-added first.
		TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
		// notify
		for (int i = ls.length - 1; i >= 0; i--)
			ls[i].treeStructureChanged(e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getRoot() {
		// The model serves as its own root object, so the child methods recognise the root by
		// identity.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getChild(Object parent, int index) {
		if (parent == this)
			return _list.get(index);

		if (parent instanceof PartsTab) {
			PartsTab tab = (PartsTab)parent;
			return tab.getMetaData(index);
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getChildCount(Object parent) {
		if (parent == this)
			return _list.size();

		if (parent instanceof PartsTab) {
			PartsTab tab = (PartsTab)parent;
			return tab.size();
		}

		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == this)
			return _list.indexOf(child);

		if (parent instanceof PartsTab) {
			PartsTab tab = (PartsTab)parent;
			BaseObjectMetaData meta = (BaseObjectMetaData)child;
			return tab.indexOf(meta);
		}

		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLeaf(Object node) {
		// Only meta-data items are leaves, so an empty tab still shows as an expandable folder.
		return (node instanceof BaseObjectMetaData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

}
