package com.pelvonia.asteria.framework;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 多个参数を持つためのクラスです.<br>
 * 値にNULLをセットすることはは出来ません.<br>
 * このクラスは同期を取っています.<br>
 */

public class Parameter {

	/**
	 * MAPです.
	 */
	private Map<String, Object> _map= new HashMap<>();

	/**
	 * コンストラクタです.
	 */
	public Parameter() {
	}

	/**
	 * MAPを初期化します.<br>
	 * すべてのパラメータが消えます.
	 */
	public synchronized void clear() {
		_map.clear();
	}

	/**
	 * パラメータを設定します.<br>
	 * @param name	パラメータ名
	 * @param value	内容
	 */
	public synchronized void set(String name, Object value) {
		_map.put(name, value);
	}

	/**
	 * パラメータを追加します.<br>
	 * @param name	パラメータ名
	 * @param value	内容
	 */
	public synchronized void add(String name, Object value) {
		// A name holds a bare value while it has one entry and an InternalList once it has two or
		// more; for example add("a",1) then add("a",2) leaves [1, 2] and length("a") is 2. A name
		// mapped to null counts as absent here, so the new value replaces it.
		Object o= _map.get(name);
		if (o == null) {
			_map.put(name, value);
		} else {
			// Only the private InternalList marks a multi-value entry, so a List passed to set()
			// or add() as a value stays one opaque value and is never appended to.
			if (o instanceof InternalList) {
				@SuppressWarnings("unchecked")
				List<Object> l= (List<Object>)o;
				l.add(value);
			} else {
				List<Object> l= new InternalList();
				l.add(o);
				l.add(value);
				_map.put(name, l);
			}
		}
	}

	/**
	 * 指定のパラメータがあるかを返します.<br>
	 * @param name	パラメータ名
	 * @return	パラメータがあればtrue、無ければfalseを返します
	 */
	public synchronized boolean contains(String name) {
		return _map.containsKey(name);
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * get(name, 0)と同等になります.<br>
	 * @param name	パラメータ名
	 * @return	パラメータの内容を返します.<br>
	 *			パラメータが存在しない場合はnullを返します
	 */
	public Object get(String name) {
		return get(name, 0);
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * clearで生成されたオブジェクトは消える可能性があります.<br>
	 * そのため得られたオブジェクト取り扱いは注意してください.<br>
	 * @param name	パラメータ名
	 * @param index	インデックスです
	 * @return	パラメータの内容を返します.<br>
	 *			パラメータが存在しない場合はnullを返します
	 * @exception java.lang.IndexOutOfBoundsException ADD されていないのに0以外のindexを指定された場合
	 */
	@SuppressWarnings("unchecked")
	public synchronized Object get(String name, int index) {
		// A missing name gives null for every index. A single value accepts only index 0; for a
		// list, an index out of range throws from LinkedList.get.
		Object o= _map.get(name);
		if (o == null) return null;
		if (o instanceof InternalList) {
			List<Object> l= (List<Object>)o;
			return l.get(index);
		}
		if (index != 0) throw new IndexOutOfBoundsException();
		return o;
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * clearで生成されたオブジェクトは消える可能性があります.<br>
	 * そのため得られたオブジェクト取り扱いは注意してください.<br>
	 * @param name	パラメータ名
	 * @return	パラメータの内容を返します.<br>
	 *			パラメータが存在しない場合はnullを返します
	 */
	public synchronized Object[] gets(String name) {
		// Returns a new array each call, so changing it does not change the stored values; a
		// single value comes back as a one-element array.
		Object o= _map.get(name);
		if (o == null) return null;
		if (o instanceof InternalList) {
			@SuppressWarnings("unchecked")
			List<Object> l= (List<Object>)o;
			return l.toArray();
		}

		Object[] result= new Object[1];
		result[0]= o;
		return result;
	}

	/**
	 * 指定のパラメータを削除します.<br>
	 * @param name	パラメータ名
	 */
	public synchronized Object remove(String name) {
		return _map.remove(name);
	}

	/**
	 * 指定のパラメータを削除します.<br>
	 * ADD されていないのに0以外のindexを指定された場合は、indexOutOfBound例外が発生します<br>
	 * @param name	パラメータ名
	 * @param index	インデックス
	 */
	@SuppressWarnings("unchecked")
	public synchronized Object remove(String name, int index) {
		Object o= _map.get(name);
		if (o == null) return null;
		if (o instanceof InternalList) {
			List<Object> l= (List<Object>)o;
			o= l.get(index);
			l.remove(index);
			// Collapses a one-element list back to a bare value, keeping the rule that lists
			// always hold two or more entries; for example removing index 0 from [a, b] stores b
			// alone.
			if (l.size() == 1) {
				_map.put(name, l.get(0));
			}
			return o;
		}
		if (index != 0) throw new IndexOutOfBoundsException();
		return _map.remove(name);
	}

	/**
	 * 指定のパラメータの個数を返します.<br>
	 * @param name		パラメータ名
	 * @return		パラメータ個数
	 */
	@SuppressWarnings("unchecked")
	public synchronized int length(String name) {
		Object o= _map.get(name);
		if (o == null) return 0;
		if (o instanceof InternalList) {
			List<Object> l= (List<Object>)o;
			return l.size();
		}
		return 1;
	}

	/**
	 * パラメータ名の一覧を返します.<br>
	 * 数が多い場合は時間がかかります.<br>
	 * @return	パラメータ名の一覧
	 */
	public synchronized String[] list() {
		// The order of names follows the HashMap and is not defined.
		String[] buff= new String[_map.size()];
		int i= 0;
		Iterator<String> it= _map.keySet().iterator();
		while (it.hasNext()) {
			buff[i++]= it.next();
		}
		return buff;
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name	パラメータ名
	 * @return	パラメータの内容を返します.<br>
	 *			パラメーターがねい場合はNULLを返します
	 */
	public String getString(String name) {
		return getString(name, null);
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name	パラメータ名
	 * @return	パラメータの内容を返します.<br>
	 *			パラメーターがねい場合はNULLを返します
	 */
	public String[] getsString(String name) {
		if (!contains(name)) return null;
		int length= length(name);
		String[] result= new String[length];
		for (int i= 0; i < length; i++) {
			result[i]= getString(name, i);
		}
		return result;
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name	パラメータ名
	 * @param def	パラメーターがない場合のデフォルト値
	 * @return	パラメータの内容を返します
	 */
	public String getString(String name, String def) {
		// Reads index 0 only, so a name with several values yields its first value.
		Object o= get(name);
		return (o == null)? def: o.toString();
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name		パラメータ名
	 * @param index	インデックス(indexは一つのパラメータについて一つしか存在できません)
	 * @return	パラメータの内容を返します.<br>
	 *			パラメーターがねい場合はNULLを返します
	 */
	public String getString(String name, int index) {
		return getString(name, null, index);
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name		パラメータ名
	 * @param def		パラメーターがない場合のデフォルト値
	 * @param index	インデックス(indexは一つのパラメータについて一つしか存在できません)
	 * @return	パラメータの内容を返します.<br>
	 *			パラメーターがねい場合はNULLを返します
	 */
	public String getString(String name, String def, int index) {
		Object o= get(name, index);
		return (o == null)? def: o.toString();
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name		パラメータ名
	 * @param def		パラメーターがない場合のデフォルト値
	 * @return パラメータがtruに相当する場合はtrue、falseに相当する場合はfalseを返します.<br>
	 */
	public boolean getBoolean(String name, boolean def) {
		Object o= get(name);
		if (o == null) return def;
		if (o instanceof Boolean) {
			return ((Boolean)o).booleanValue();
		}

		String s= o.toString();
		// Only true/on and false/off are recognised, ignoring case; any other text returns def,
		// not false.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on")) return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off")) return false;
		return def;
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name	パラメータ名
	 * @param def	パラメーターがない場合のデフォルト値
	 * @return int型の整数を返します.<br>
	 *			返せない場合はデフォルト値を返します
	 */
	public int getInt(String name, int def) {
		Object o= get(name);
		if (o == null) return def;
		// Only an Integer is read directly; other types go through toString, so a Long of
		// 5000000000 fails parseInt and returns def.
		if (o instanceof Integer) {
			return ((Integer)o).intValue();
		}
		String s= o.toString();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name		パラメータ名
	 * @param def		パラメーターがない場合のデフォルト値
	 * @return long型の整数を返します.<br>
	 *			返せない場合はデフォルト値を返します
	 */
	public long getLong(String name, long def) {
		Object o= get(name);
		if (o == null) return def;
		if (o instanceof Long) {
			return ((Long)o).longValue();
		}
		String s= o.toString();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name	パラメータ名
	 * @param def	パラメーターがない場合のデフォルト値
	 * @return float型の数値を返します.<br>
	 *			返せない場合はデフォルト値を返します
	 */
	public float getFloat(String name, float def) {
		Object o= get(name);
		if (o == null) return def;
		if (o instanceof Float) {
			return ((Float)o).floatValue();
		}
		String s= o.toString();
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 指定のパラメータの値を返します.<br>
	 * @param name	パラメータ名
	 * @param def	パラメーターがない場合のデフォルト値
	 * @return double型の数値を返します.<br>
	 *			返せない場合はデフォルト値を返します
	 */
	public double getDouble(String name, double def) {
		Object o= get(name);
		if (o == null) return def;
		if (o instanceof Double) {
			return ((Double)o).doubleValue();
		}
		String s= o.toString();
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 指定のパラメータに値を設定します.<br>
	 * 既に設定されていたパラメーターは上書きされます.<br>
	 * @param name		パラメータ名
	 * @param value	内容
	 */
	public void setString(String name, String value) {
		set(name, value);
	}

	/**
	 * 指定のパラメータに値を追加設定します.<br>
	 * @param name		パラメータ名
	 * @param value	内容
	 */
	public void addString(String name, String value) {
		add(name, value);
	}

	/**
	 * 指定のパラメータに値を設定します.<br>
	 * @param name		パラメータ名
	 * @param value	内容
	 */
	public void setBoolean(String name, boolean value) {
		set(name, value);
	}

	/**
	 * 指定のパラメータに値を設定します.<br>
	 * @param name		パラメータ名
	 * @param value	内容
	 */
	public void setInt(String name, int value) {
		set(name, value);
	}

	/**
	 * 指定のパラメータに値を設定します.<br>
	 * @param name		パラメータ名
	 * @param value	内容
	 */
	public void setLong(String name, long value) {
		set(name, value);
	}

	/**
	 * 指定のパラメータに値を設定します.<br>
	 * @param name		パラメータ名
	 * @param value	内容
	 */
	public void setFloat(String name, float value) {
		set(name, value);
	}

	/**
	 * 指定のパラメータに値を設定します.<br>
	 * @param name		パラメータ名
	 * @param value	内容
	 */
	public void setDouble(String name, double value) {
		set(name, value);
	}

	/**
	 * 内部の文字列表現を取得します.<br>
	 * @return 文字列表現
	 */
	@Override
	public String toString() {
		synchronized (this) {
			StringBuilder buff= new StringBuilder(128);
			buff.append("Parameter{");
			boolean bfirst= true;
			for (String name: _map.keySet()) {
				// Shows only the first value of a multi-value name; the nested synchronized get is
				// allowed because Java locks are reentrant.
				String value= getString(name);
				if (!bfirst) buff.append(',');
				buff.append(name).append('=').append(value);
				bfirst= false;
			}
			buff.append('}');
			return buff.toString();
		}
	}


	/**
	 * Marker type that tells lists built by add() apart from List objects stored as values.
	 */
	private static class InternalList extends LinkedList<Object> {
		private static final long serialVersionUID= -6514194336023818513L;
	}

}
