/*
 * Orders drawing elements by layer number so that lower layers sort first. Pairs of ComponentLayer
 * or pairs of LayerNo objects compare by getLayerNo, and any other pairing, including one of each
 * kind, compares as equal.
 */
package com.pelvonia.asteria.flowlibrary3.component;

import com.pelvonia.asteria.flowlibrary3.component.document.object.LayerNo;

import java.util.Comparator;

/**
 * 描画要素の比較を行うクラス。
 */
public class LayeredComparator implements Comparator {
	/**
	 * 二つの引数を比較します。
	 * @param o1 比較対象オブジェクト。
	 * @param o2 比較対象オブジェクト。
	 * @return
	 *       比較結果。
	 */
	public int compare(Object o1, Object o2) {
		int res = 0;
		//　引数が ComponentLayer のインスタンスの場合
		if (o1 instanceof ComponentLayer &&
			o2 instanceof ComponentLayer) {
			int no0 = ((ComponentLayer) o1).getLayerNo();
			int no1 = ((ComponentLayer) o2).getLayerNo();
			
			// For layers 2 and 7 the result is -1, so layer 2 sorts ahead.
			if (no0 < no1) res = -1;
			else if (no0 > no1) res = 1;
		}
		// 引数が LayerNo のインスタンスの場合
		else if (o1 instanceof LayerNo &&
			o2 instanceof LayerNo) {
			int no0 = ((LayerNo) o1).getLayerNo();
			int no1 = ((LayerNo) o2).getLayerNo();

			if (no0 < no1) res = -1;
			else if (no0 > no1) res = 1;
		}
		return res;
	}
}
