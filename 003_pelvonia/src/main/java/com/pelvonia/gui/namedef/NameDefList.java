/*
 * Groups entries by category while keeping categories in first-insertion order. An ordered
 * category list and a category-to-entries map are filled together by add. Every lookup and count
 * walks categories in that order, so the flattened iteration and the name search both follow the
 * sequence in which categories first appeared. Unknown categories read as empty or null rather
 * than failing.
 */
package com.pelvonia.gui.namedef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NameDefList {
	/**
	 * Category names in the order first seen; each one has a matching key in _catMap.
	 */
	private List _catList = new ArrayList();
	private Map _catMap = new HashMap();

	public NameDefList() {
	}
	
	/**
	 * The result is true when an equal entry (same name) was already in that category; the entry
	 * is appended in both cases, so the category can end up holding it twice.
	 */
	public boolean add(String cat, NameDef def) {
		List list = (List)_catMap.get(cat);
		if (list == null) {
			list = new ArrayList();
			_catList.add(cat);
			_catMap.put(cat, list);
		}
		boolean ret = list.contains(def);
		list.add(def);
		return ret;
	}
	
	public Iterator getCategories() {
		return _catList.iterator();
	}
	
	public Iterator getNameDefinitions(String cat) {
		List list = (List)_catMap.get(cat);
		// An unknown category yields an empty iterator instead of null, so callers can loop
		// without checking.
		if (list == null) return Collections.EMPTY_LIST.iterator(); 
		return list.iterator();
	}
	
	/**
	 * Builds a fresh list, so the returned iterator is not affected by later adds and does not
	 * support removal from the real lists.
	 */
	public Iterator getNameDefinitions() {
		List ret = new ArrayList();
		for (int i = 0; i < _catList.size(); i++) {
			String cat = (String)_catList.get(i);
			List list = (List)_catMap.get(cat);
			ret.addAll(list);
		}
		return ret.iterator();
	}
	
	public int size(String cat) {
		List list = (List)_catMap.get(cat);
		return list == null ? 0 : list.size();
	}
	
	public int size() {
		int ret = 0;
		for (int i = 0; i < _catList.size(); i++) {
			String cat = (String)_catList.get(i);
			ret += size(cat);
		}
		return ret;
	}
	
	public int getCategoryCount() {
		return _catList.size();
	}
	
	public String getCategory(int idx) {
		return (String)_catList.get(idx);
	}
	
	public NameDef getNameDef(String cat, int idx) {
		List list = (List)_catMap.get(cat);
		if (list == null) return null;
		// A known category with an index outside 0..size-1 makes List.get throw
		// IndexOutOfBoundsException; only an unknown category gives null.
		return (NameDef)list.get(idx);
	}
	
	public NameDef getNameDef(String cat, String name) {
		List list = (List)_catMap.get(cat);
		if (list == null) return null;
		for (int i = 0; i < list.size(); i++) {
			NameDef def = (NameDef)list.get(i);
			if (def.getName().equals(name)) return def;
		}
		return null;
	}
	
	/**
	 * Returns the first match in category order; for example, if "x" is in categories A and B and
	 * A was added first, A's entry wins.
	 */
	public NameDef getNameDef(String name) {
		for (int i = 0; i < _catList.size(); i++) {
			String cat = (String)_catList.get(i);
			NameDef def = getNameDef(cat, name);
			if (def != null) return def;
		}
		return null;
	}
	
	public boolean exists(String cat, String name) {
		return getNameDef(cat, name) != null;
	}
	
	public boolean exists(String name) {
		return getNameDef(name) != null;
	}
}
