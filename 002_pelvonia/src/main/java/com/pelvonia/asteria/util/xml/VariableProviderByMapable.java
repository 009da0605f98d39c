package com.pelvonia.asteria.util.xml;

import com.pelvonia.asteria.util.ArrayListEx;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * {@link Mapable Mapable}으로부터 값을 제공받는 {@link VariableProvider VariableProvider}
 */
public class VariableProviderByMapable implements VariableProvider {
	private Map<String, Mapable> _map = new HashMap<String, Mapable>();
	protected ArrayListEx<QName> _list = new ArrayListEx<QName>();

	public VariableProviderByMapable() {
	}

	/**
	 * 변수를 위한 Map을 추가함.<br>
	 * XPath에서 사용시에는 '$<code>prefix.key</code>' 와 같이 사용됨.
	 * @param prefix 변수 접두어
	 * @param mapable 변수를 보유한 Mapable
	 */
	public void addMapable(String prefix, Mapable mapable) {
		// A prefix added again replaces the stored Mapable, but its names are appended to the key
		// list once more.
		_map.put(prefix, mapable);

		Iterator<String> it = mapable.keySet().iterator();

		while (it.hasNext()) {
			String name = it.next();

			// Names are captured when the Mapable is added. Names added to it later are missing
			// from keySet() but are still resolved by getValue().
			_list.add(new QName(null, prefix + "." + name));
		}
	}

	/**
	 * 모든 변수의 키를 반환함.
	 * @see VariableProvider#keySet()
	 */
	@Override
	public Set<QName> keySet() {
		return _list;
	}

	/**
	 * 지정된 변수의 값을 얻어 반환함.<br>
	 * 예: '<code>prefix.name</code>'
	 * @param key 변수 이름
	 * @return 변수에 대한 값
	 * @see VariableProvider#getValue(QName)
	 */
	@Override
	public Value getValue(QName key) {
		// Keys with a namespace never match, because addMapable registers every name without one.
		if (key.getNamespaceURI()!=null) {
			return null;
		} else {
			String name = key.getLocalName();

			// Splits at the first dot only, so "a.b.c" gives prefix "a" and name "b.c". A prefix
			// therefore cannot contain a dot.
			int idx = name.indexOf('.');

			if (idx==-1) {
				return null;
			} else {
				String prefix = name.substring(0, idx);
				String localName = name.substring(idx + 1);

				Mapable mapable = _map.get(prefix);

				return mapable==null ? null : mapable.getValue(localName);
			}
		}
	}

	/**
	 * 지정된 변수의 존재 여부를 반환함.
	 * @see VariableProvider#isAvailable(QName)
	 */
	@Override
	public boolean isAvailable(QName key) {
		// A Mapable that returns null for a name makes that variable unavailable.
		return getValue(key)!=null;
	}
}
