/*
 * Orders objects by where they sit in the given list, found with indexOf. An object absent from
 * the list gets -1, so it sorts before every listed one.
 */
package com.pelvonia.asteria.util;

import java.util.Comparator;
import java.util.List;

/**
 * リストの順序でオブジェクトを比較するComparator.
 */
public class ComparatorByList implements Comparator<Object> {
	
	private List<Object> _list;

	/**
	 * コンストラクタ.
	 * @param list 順序を指定するリスト
	 */
	public ComparatorByList(List<Object> list) {
		_list = list;
	}

	public int compare(Object o1, Object o2) {
		int idx1 = _list.indexOf(o1);
		int idx2 = _list.indexOf(o2);
		
		return (idx1 < idx2 ? -1 : (idx1 == idx2 ? 0 : 1));
	}
}
