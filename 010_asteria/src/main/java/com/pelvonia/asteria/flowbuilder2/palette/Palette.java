/*
 * Holds one palette's ordered list of named PartsTab objects, plus an optional common tab that is
 * created on first request and kept outside that list. Tabs are found by a linear name scan, so
 * with duplicate names the first one in list order wins. remove() takes an object out of a named
 * tab and, if no listed tab still holds it, parks it in a tab whose visibility is 3, creating that
 * tab on demand. getTabItemCount and the list model skip items that also sit in the common tab.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;

import java.util.ArrayList;
import java.util.Iterator;

public class Palette {
	private String _name;
	/**
	 * Tabs in display order; the common tab is never in this list, so iteration, indexOf and
	 * removal here do not see it.
	 */
	private ArrayList _list = new ArrayList();
	private PartsTab _commonTab = null;

	public Palette(String name)
	{
		_name = name;
	}
	
	public String getName() {
		return _name;
	}
	
	/**
	 * Creates the common tab on first call; hasCommonTab() tests for it without this side effect.
	 */
	public PartsTab getCommonTab()
	{
		if (_commonTab == null)
			_commonTab = new PartsTab("Common");
		return _commonTab;
	}
	
	public boolean hasCommonTab()
	{
		return (_commonTab != null);
	}

	/**
	 * Returns the first tab whose name equals the given name, or null when there is none.
	 */
	public PartsTab getPartsTab(String name)
	{
		for (int i = 0; i < _list.size(); i++) {
			PartsTab tab = (PartsTab) _list.get(i);
			if (tab.getName().equals(name))
				return tab;
		}
		return null;
	}
	
    /* package*/ PartsTab getOrCreatePartsTab(String name)
    {
		PartsTab tab = getPartsTab(name);
		if (tab != null)
			return tab;

        tab = new PartsTab(name);
        _list.add(tab);
        return tab;
    }

	public int indexOf(PartsTab tab)
	{
		return _list.indexOf(tab);
	}

    public int getVisibleTabCount() {
		int ret = 0;
		for (int i = 0; i < _list.size(); i++) {
			PartsTab tab = (PartsTab) _list.get(i);
	        if (tab.isVisible())
	            ret++;
		}
        return ret;
    }

    /**
     * A negative index appends: with 3 tabs, idx -1 becomes 3 and the tab goes last. A positive
     * index beyond the size makes ArrayList.add throw IndexOutOfBoundsException.
     */
    public PartsTab createTab(String name, int idx)
	{
		if (idx < 0)
			idx = _list.size();

	    PartsTab tab = new PartsTab(name);
	    _list.add(idx, tab);
	    return tab;
	}
	
	public Iterator getPartsTabs()
	{
		return _list.iterator();
	}
	
	public void clear()
	{
		_commonTab = null;
		_list.clear();
	}
	
	public void removeTab(PartsTab tab)
	{
		_list.remove(tab);
	}
	
	/**
	 * Replaces this palette's tabs with references to p's tab objects, so both palettes share them
	 * afterwards; the common tab is not touched.
	 */
	public void assign(Palette p) {
		_list.clear();
		_list.addAll(p._list);
	}

	// 非表示タブを取得する。なければ作成する。
    private PartsTab getHiddenTab() {
		// 存在するか
		for (int i = 0; i < _list.size(); i++) {
			PartsTab tab = (PartsTab) _list.get(i);
	        if (tab.getVisible() == 3)
				return tab;
		}
		// 作成する
		PartsTab tab = new PartsTab("Hidden");
        tab.setVisible(3);
        _list.add(tab);
        return tab;
    }

    public void remove(String tabName, BaseObjectMetaData meta) {
        // remove from specific tab if it exists.
		PartsTab tab = getPartsTab(tabName);
		if (tab != null)
	        tab.remove(meta);
        
        // if it no longer exists in any tab, put it into the hidden tab
        boolean b = false;
		// Scans every listed tab, the visibility-3 tab included, but not the common tab.
		for (Iterator it = getPartsTabs(); it.hasNext();) {
			tab = (PartsTab) it.next();
	        if (tab.indexOf(meta) >= 0) {
	            b = true;
	            break;
	        }
		}
        if (!b) {
	        getHiddenTab().add(meta);
		}
    }

	/**
	 * With no common tab this is the plain size. Otherwise only items absent from the common tab
	 * are counted: a tab of 5 items, 2 of them also common, gives 3.
	 */
	public int getTabItemCount(PartsTab tab)
	{
		if (_commonTab == null)
			return tab.size();
		int ret = 0;
		for (Iterator it = tab.getObjects(); it.hasNext();) {
			BaseObjectMetaData meta = (BaseObjectMetaData) it.next();
			if (!_commonTab.contains(meta))
				ret++;
		}
		return ret;
	}
}
