package com.pelvonia.asteria.iframework;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** GeneralObject */
public class GeneralObject {
	/** getParamCount
	 * @param tmap パラメータマップ
	 * @return パラメータ数
	 */
	protected int getParamCount(TreeMap<String, Object> tmap) {
		return(tmap.size());
	}
	/** setParam
	 * @param tmap パラメータマップ
	 * @param name パラメータ名
	 * @param value パラメータ値
	 * @return true=正常終了,false=異常終了
	 */
	protected boolean setParam(TreeMap<String, Object> tmap,String name, Object value) {
		// Any existing entry is removed first, so the name ends up mapped to the new value whether
		// or not it existed before.
		delParam(tmap,name);
		return(addParam(tmap,name, value));
	}
	/** addParam
	 * @param tmap パラメータマップ
	 * @param name パラメータ名
	 * @param value パラメータ値
	 * @return true=正常終了,false=異常終了
	 */
	protected boolean addParam(TreeMap<String, Object> tmap,String name, Object value) {
		tmap.put(name, value);
		return(true);
	}
	/** delParam
	 * @param tmap パラメータマップ
	 * @param name パラメータ名
	 * @return true=正常終了,false=異常終了
	 */
	protected boolean delParam(TreeMap<String, Object> tmap,String name) {
		if(null == tmap.remove(name)) return(false);
		return(true);
	}
	/** getParamValue
	 * @param tmap パラメータマップ
	 * @param name パラメータ名
	 * @return パラメータ値
	 */
	protected Object getParamValue(TreeMap<String, Object> tmap,String name) {
		Object ret = null;

		try {
			// A TreeMap with natural ordering throws NullPointerException for a null name; it is
			// caught so a null name yields null.
			ret = tmap.get(name);
		}
		catch(NullPointerException ex){
		}
		return(ret);
	}
	/** getParamName
	 * @param tmap パラメータマップ
	 * @param index インデックス
	 * @return パラメータ名
	 */
	protected String getParamName(TreeMap<String, Object> tmap,int index) {
		return( (String)getParamSub(tmap,index, false));
	}
	/** getParamValue
	 * @param tmap パラメータマップ
	 * @param index インデックス
	 * @return パラメータ値
	 */
	protected Object getParamValue(TreeMap<String, Object> tmap,int index) {
		return(getParamSub(tmap,index, true));
	}
	/** getParamSub
	 * @param tmap パラメータマップ
	 * @param index インデックス
	 * @param wantValue true=パラメータ値を取得する,false=パラメータ名を取得する
	 * @return パラメータ名またはパラメータ値
	 */
	protected Object getParamSub(TreeMap<String, Object> tmap,int index, boolean wantValue) {
		// Indexes count from 0 in ascending name order; an empty map, a negative index or one past
		// the last entry yields null.
		if (tmap.size() == 0) return(null);

		Set<Map.Entry<String, Object>> set = tmap.entrySet();
		Iterator<Map.Entry<String, Object>> it = set.iterator();
		Map.Entry<String,Object> mapentry;

		// Linear walk, so each lookup costs up to one full pass over the map.
		for (int i = 0; it.hasNext();i++) {
			mapentry = it.next();
			if (i != index) continue;
			if (i == index) {
				if (! wantValue) return(mapentry.getKey());
				return(mapentry.getValue());
			}
		}
		return(null);
	}
}
