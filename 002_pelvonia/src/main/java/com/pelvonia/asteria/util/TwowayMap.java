package com.pelvonia.asteria.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map that also keeps a reverse index from value to key, so values can be looked up by key and
 * keys by value.
 */
public class TwowayMap<K, V> implements Map<K, V> {

	private Map<K, V> _map1 = new HashMap<K, V>();
	private Map<V, K> _map2 = new HashMap<V, K>();

	public TwowayMap() {
		super();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		_map1.clear();
		_map2.clear();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		return _map1.containsKey(key);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(Object value) {
		return _map2.containsKey(value);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// The views returned here, and by keySet and values, are backed by _map1 only. Changes
		// made through them leave the reverse index out of step.
		return _map1.entrySet();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality and hashing are those of a plain map from key to value.
		return _map1.equals(o);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public V get(Object key) {
		return _map1.get(key);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#hashCode()
	 */
	@Override
	public int hashCode() {
		return _map1.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return _map1.isEmpty();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<K> keySet() {
		return _map1.keySet();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public V put(K key, V value) {
		// Both directions are updated on each put. When two keys share a value, getKey returns the
		// key that was put last.
		V ret = _map1.put(key, value);
		unlink(key, ret);
		_map2.put(value, key);
		return ret;
	}

	/* (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> t) {
		for (K key : t.keySet()) {
			this.put(key, t.get(key));
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public V remove(Object key) {
		V ret = _map1.remove(key);
		// The reverse entry of the removed value is dropped only if it points at the removed key;
		// if another key still holds that value, the entry then points at that key.
		unlink(key, ret);
		return ret;
	}

	private void unlink(Object key, V value) {
		if (_map2.containsKey(value) && Objects.equals(_map2.get(value), key)) {
			_map2.remove(value);
			for (Map.Entry<K, V> e : _map1.entrySet()) {
				if (Objects.equals(e.getValue(), value)) {
					_map2.put(value, e.getKey());
					break;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		return _map1.size();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<V> values() {
		return _map1.values();
	}

	public K getKey(V value) {
		return _map2.get(value);
	}

	public V getValue(K key) {
		return _map1.get(key);
	}
}
