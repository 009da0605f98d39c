package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * ListModel over a palette's objects, either for one named tab or, when the tab name is
 * UI.TARGET_ALL, for every visible tab. reset() rebuilds the cached list and notifies listeners;
 * the setters only store values, so callers must call reset() after changing the palette or the
 * tab name.
 */
class PaletteListModel implements ListModel {

	private EventListenerList _listenerList = new EventListenerList();
	private Palette _palette;
	private String _tabName; // UI.TARGET_ALL / PartsTab Name
	private List<BaseObjectMetaData> _list = new ArrayList<BaseObjectMetaData>();
	
	public PaletteListModel(Palette palette)
	{
		_palette = palette;
	}

	public Palette getPalette() {
		return _palette;
	}

	public void setPalette(Palette palette) {
		_palette = palette;
	}

	public String getCurrentTabName() {
		return _tabName;
	}

	public void setCurrentTabName(String s) {
		_tabName = s;
	}
	
	public void reset()
	{
		// Both branches skip objects that are also in the common tab.
		_list.clear();
		
		PartsTab common = null;
		if (_palette.hasCommonTab())
			common = _palette.getCommonTab();
		
		if (UI.TARGET_ALL.equals(_tabName)) {
			// In the all-tabs case, visible tabs are joined in tab order; an object held by two
			// visible tabs appears twice.
			for (Iterator it = _palette.getPartsTabs(); it.hasNext();) {
				PartsTab tab = (PartsTab) it.next();
				if (!tab.isVisible())
					continue;
				for (Iterator it2 = tab.getObjects(); it2.hasNext();) {
					BaseObjectMetaData meta = (BaseObjectMetaData) it2.next();
					if (common != null && common.contains(meta))
						continue;
					_list.add(meta);
				}
			}
		}
		else {
			// An unknown tab name leaves the list empty; reset() still notifies listeners.
			PartsTab tab = _palette.getPartsTab(_tabName);
			if (tab != null) {
				for (Iterator it = tab.getObjects(); it.hasNext();) {
					BaseObjectMetaData meta = (BaseObjectMetaData) it.next();
					if (common != null && common.contains(meta))
						continue;
					_list.add(meta);
				}
			}
		}
		
		fireContentsChanged();
	}
	
	private void fireContentsChanged()
	{
		ListDataListener[] ls = 
			_listenerList.getListeners(ListDataListener.class);
		if (ls == null || ls.length == 0)
			return;
		// One CONTENTS_CHANGED event spans the whole rebuilt list.
		ListDataEvent e = 
			new ListDataEvent(this, 
				ListDataEvent.CONTENTS_CHANGED, 0, _list.size());
		// Listeners are called from last to first, in the usual Swing order.
		for (int i = ls.length - 1; i >= 0; i--) {
			ls[i].contentsChanged(e);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// ListModel interface
	
	@Override
	public Object getElementAt(int index)
	{
		return _list.get(index);
	}

	@Override
	public int getSize()
	{
		return _list.size();
	}

	@Override
	public void addListDataListener(ListDataListener l)
	{
		_listenerList.add(ListDataListener.class, l);
	}

	@Override
	public void removeListDataListener(ListDataListener l)
	{
		_listenerList.remove(ListDataListener.class, l);
	}

}
