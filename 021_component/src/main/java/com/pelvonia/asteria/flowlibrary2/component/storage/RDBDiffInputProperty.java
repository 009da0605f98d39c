/*
 * Gives names and lookups over category items by their Kind attribute (Key1, Compare, Update).
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RDBDiffInputProperty extends ExtendedCategoryProperty {
	public static final String A_KIND = "Kind";
	public static final String V_KEY1 = "Key1";
	public static final String V_COMPARE = "Compare";
	public static final String V_UPDATE = "Update";
	public RDBDiffInputProperty(String name) {
		super(name);
	}

	/**
	 * Collects names whose Kind equals the argument, in keySet order; kind must not be null.
	 */
	public List<String> getNameList(String kind) {
		List<String> list = new ArrayList<String>(size());
		Iterator it = keySet().iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			if (kind.equals(getKind(name))) {
				list.add(name);
			}
		}
		return list;
	}

	/**
	 * Maps a position to its variable name, then reads that name's Kind, which is null when unset.
	 */
	public String getKind(int idx) {
		return getKind(getVariables().getName(idx));
	}
	public String getKind(String name) {
		Map map = getAttributeMap(name);
		return (String)map.get(A_KIND);
	}

	/**
	 * Gives the position of name in keySet iteration order, or -1 when it is absent.
	 */
	public int indexOfName(String name) {
		int ret = 0;
		Iterator it = keySet().iterator();
		while (it.hasNext()) {
			String other = (String)it.next();
			if (other.equals(name)) {
				return ret;
			}
			ret++;
		}
		return -1;
	}
}
