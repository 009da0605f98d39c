/*
 * Holds a single-column table model over a list of top-level MappingWrapper items, each of which
 * expands into a variable number of rows. Row count and the flat list of MappingItemWrapper
 * descendants are cached, and both caches are cleared by fireTableChanged(true); every structural
 * change (add, insert, remove, clear, replaceList) goes through it. Each edit also keeps the
 * first-leaf flag on the first top-level item and the last-leaf flag on the last one. The model
 * can record undo information for unknown-item removal and structure changes, and can be cloned
 * with fresh item copies and no listeners.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.command.RemoveUnknownCommand;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.undo.UndoableEdit;

public class MapperTableModel implements TableModel, Cloneable
{
	/**
	 * Listeners are notified in reverse order of registration.
	 */
	private EventListenerList	_listenerList = new EventListenerList();
	
	/**
	 * Top-level items in display order; all rows come from these items and their descendants.
	 */
	private List		_list = new ArrayList();
	private boolean		_bInput;
	/**
	 * Cached result of getMappingItems; null means it must be rebuilt.
	 */
	private List		_itemList = null;
	/**
	 * Cached row count; -1 means it must be recomputed.
	 */
	private int			_rowCount = -1;
	
	public MapperTableModel(boolean bInput)
	{
		_bInput = bInput;
	}
	
	public boolean isInputModel()
	{
		return _bInput;
	}
	
	public boolean isOutputModel()
	{
		return !_bInput;
	}
	
	public void add(MappingWrapper item)
	{
		if( _list.size() == 0 ) {
			item.setFirstLeaf(true);
		} else {
			((MappingWrapper)_list.get(_list.size() - 1)).setLastLeaf(false);
		}
		item.setLastLeaf(true);
		_list.add(item);
		
		fireTableChanged();
	}
	
	public void insert(MappingWrapper item, int idx)
	{
		if( _list.size() > 0 ) {
			// The old first and last items lose their flags before the insert, because either of
			// them may no longer be at an end afterwards.
			getTopLevelItem(0).setFirstLeaf(false);
			getTopLevelItem(_list.size() - 1).setLastLeaf(false);
		}
		
		_list.add(idx, item);
		
		getTopLevelItem(0).setFirstLeaf(true);
		getTopLevelItem(_list.size() - 1).setLastLeaf(true);
		fireTableChanged();
	}
	
	public void remove(MappingWrapper item)
	{
		// Only an item that was actually in the list has its flags cleared and fires an event;
		// after that the new first and last items get the flags.
		if( _list.remove(item) ) {
			item.setFirstLeaf(false);
			item.setLastLeaf(false);
			if( _list.size() > 0 ) {
				getTopLevelItem(0).setFirstLeaf(true);
				getTopLevelItem(_list.size() - 1).setLastLeaf(true);
			}
			
			fireTableChanged();
		}
	}
	
	public UndoableEdit removeUnknown(MappingWrapper item)
	{
		UndoableEdit ret;
		// A nested unknown item is removed from its parent; if that parent is itself a removable
		// unknown, the parent is removed instead, which can climb toward the top level.
		MappingWrapper parent = (MappingWrapper)item.getParent();
		if( parent == null ) {
			int idx = _list.indexOf(item);
			// A top-level item not found in the list yields null, so no undo command is created.
			if( idx < 0 ) return null;
			remove(item);
			fireTableChanged();
			
			// The command records the parent (null for a top-level item) and the old index so the
			// item can be put back in the same place.
			ret = new RemoveUnknownCommand(this, null, item, idx);
		} else {
			if( parent.isRemovableUnknown() ) {
				ret = removeUnknown(parent);
			} else {
				int idx = parent.indexOfChild(item);
				parent.removeChild(item);
				fireTableChanged();
				
				ret = new RemoveUnknownCommand(this, parent, item, idx);
			}
		}
		return ret;
	}
	
	public void clear()
	{
		if( _list.size() > 0 ) {
			_list.clear();
			fireTableChanged();
		}
	}
	
	public int getTopLevelItemCount()
	{
		return _list.size();
	}
	
	public List getTopLevelItemList()
	{
		// Returns a copy, so callers can change it without changing the model's list.
		return new ArrayList(_list);
	}
	
	public MappingWrapper getTopLevelItem(int idx)
	{
		return (MappingWrapper)_list.get(idx);
	}
	
	public MappingWrapper getTopLevelItemEx(String id)
	{
		for( int i = 0; i < _list.size(); i++ ) {
			MappingWrapper child = getTopLevelItem(i);
			String s = child.getSerializeId();
			// Linear search; returns the first top-level item whose serialize id equals id, or
			// null.
			if( s.equals(id) ) {
				return child;
			}
		}
		return null;
	}
	
	public List getMappingItems()
	{
		// The cached list is returned as is, not copied, and stays valid until a structural
		// fireTableChanged.
		if( _itemList == null ) {
			List ret = new ArrayList();
			for( int i = 0; i < _list.size(); i++ ) {
				Iterator it = new ExpandItemIterator( (MappingWrapper)_list.get(i) );
				while( it.hasNext() ) {
					Object o = it.next();
					if( o instanceof MappingItemWrapper ) {
						ret.add(o);
					}
				}
			}
			_itemList = ret;
		}
		return _itemList;
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public int getRowCount()
	{
		if( _rowCount == -1 ) {
			int ret = 0;
			
			for( int i = 0; i < _list.size(); i++ ) {
				MappingWrapper item = (MappingWrapper)_list.get(i);
				// Each top-level item contributes its own row count for its expanded subtree.
				ret += item.getRowCountEx();
			}
			_rowCount = ret;
		}
		return _rowCount;
	}
	
	public void calcRowIndex(MappingWrapper item, int row)
	{
		// The row count cache is reset here because collapsing or expanding changes how many rows
		// are visible.
		_rowCount = -1;
		
		// When collapsed, the item and all its descendants take the item's row, so hidden children
		// report the row of their visible ancestor.
		if( !item.isExpand() ) {
			Iterator it = new ExpandItemIterator(item);
			while( it.hasNext() ) {
				((MappingWrapper)it.next()).setRowIndex(row);
			}
		}
		
		// Fired as non-structural, so the cached mapping item list is kept, because the set of
		// items has not changed.
		fireTableChanged(false);
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public int getColumnCount()
	{
		return 1;
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public String getColumnName(int columnIndex)
	{
		return "";
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public Class getColumnClass(int columnIndex)
	{
		return Object.class;
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if( columnIndex != 0 ) return null;
		
		int cnt = 0;
		for( int i = 0; i < _list.size(); i++ ) {
			MappingWrapper item = (MappingWrapper)_list.get(i);
			int n = item.getRowCountEx();
			// Finds the top-level item whose row range holds rowIndex; for example, with items of
			// 3 and 4 rows, row 5 is row 2 of the second item. Rows past the end return null.
			if( cnt + n > rowIndex ) {
				Object o = item.getItemOfRowEx( rowIndex - cnt );
				// Reading a row also stores that row index on the returned item.
				if( o instanceof MappingWrapper ) {
					((MappingWrapper)o).setRowIndex(rowIndex);
				}
				return o;
			}
			cnt += n;
		}
		return null;
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public void addTableModelListener(TableModelListener l)
	{
		_listenerList.add(TableModelListener.class, l);
	}
	
	/**
	 * TableModelメソッド。
	 */
	@Override
	public void removeTableModelListener(TableModelListener l)
	{
		_listenerList.remove(TableModelListener.class, l);
	}
	
	public void fireTableChanged()
	{
		fireTableChanged(true);
	}
	
	public void fireTableChanged(boolean bStructureChanged)
	{
		// Only structural changes clear the caches, but listeners get the same whole-table event
		// either way.
		if( bStructureChanged ) {
			_itemList = null;
			_rowCount = -1;
		}
		
		TableModelListener[] ls = _listenerList.getListeners(TableModelListener.class);
		if( ls == null || ls.length == 0 ) return;
		
		TableModelEvent e = new TableModelEvent(this);
		for( int i = ls.length - 1; i >= 0; i-- ) {
			ls[i].tableChanged(e);
		}
	}
	
	
	//
	// その他の公開メソッド。
	
	/**
	 * マッピングできるかどうかを戻す。
	 */
	public boolean canMapping(Object o, String layerName)
	{
		if( o instanceof MappingItemWrapper ) {
			MappingItemWrapper wrapper = (MappingItemWrapper)o;
			// Mappable means the wrapper allows mapping for this model's side, is not unknown, and
			// either has no connector yet, accepts multiple links, or has no links in the given
			// layer.
			return wrapper.canMapping(_bInput)
					&& !wrapper.isUnknown()
					&& (wrapper.getConnector() == null
					    || wrapper.getConnector().isAcceptMultiLink()
					    || wrapper.getConnector().getLinkCount(layerName) == 0);
		}
		
		return false;
	}
	
	public StructureChangeCommand.UndoInfo getStructureChangeUndoInfo()
	{
		List items = getMappingItems();
		Map map = new HashMap();
		for( int i = 0; i < items.size(); i++ ) {
			MappingItemWrapper item = (MappingItemWrapper)items.get(i);
			MapperConnector con = item.getConnector();
			if( con != null ) {
				map.put(item, con);
			}
		}
		// The snapshot pairs a copy of the top-level list with each item's current connector, so a
		// structure change can be undone.
		return new StructureChangeCommand.UndoInfo(
				new ArrayList(_list),
				map
		);
	}
	
	public void replaceList(List list)
	{
		_list.clear();
		_list.addAll(list);
		for( int i = 0; i < _list.size(); i++ ) {
			MappingWrapper child = getTopLevelItem(i);
			// Flags are rebuilt for every item, since the new list may reorder or reuse items.
			child.setFirstLeaf(i == 0);
			child.setLastLeaf(i == _list.size() -1);
		}
		
		fireTableChanged();
	}
	
	@Override
	public Object clone()
	{
		try {
			MapperTableModel ret = (MapperTableModel)super.clone();
			
			// The clone gets its own empty listener list, so events from it do not reach the
			// original model's listeners.
			ret._listenerList = new EventListenerList();
			ret._list = new ArrayList( _list.size() );
			for( int i = 0; i < _list.size(); i++ ) {
				MappingWrapper item = (MappingWrapper)_list.get(i);
				// Each top-level item is replaced by its cloneForModel copy, and the clone's
				// caches start empty.
				MappingWrapper item2 = item.cloneForModel();
				ret._list.add(item2);
				item2.setFirstLeaf(i == 0);
				item2.setLastLeaf(i == _list.size() - 1);
			}
			ret._rowCount = -1;
			ret._itemList = null;
			
			return ret;
		} catch( CloneNotSupportedException e ) {
			throw new IllegalStateException();
		}
	}
}
