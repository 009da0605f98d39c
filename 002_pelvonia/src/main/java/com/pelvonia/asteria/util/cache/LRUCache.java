package com.pelvonia.asteria.util.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Size가 고정된 LRU(Least Recently Used) 방식의 캐시
 * 단, Key-Value가 동시에 있어야 함.
 */
public class LRUCache {

	private static class Entry {
		public Entry prior = null;
		public Entry next = null;
		public Object key = null;
		public LRUCacheEntry entry = null;
		public Entry(Object k, LRUCacheEntry e) {
			key = k;
			entry = e;
		}
	}

	private HashMap<Object, Entry> _map = null;
	private int _capacity;
	/**
	 * Entries form a doubly linked list from least recently used (_first) to most recently used
	 * (_last).
	 */
	private Entry _first = null;
	private Entry _last = null;

	/**
	 * 생성자
	 * 
	 * @param capacity 캐쉬의 최대크기. 캐쉬될수 있는 항목의 수량임.
	 */
	public LRUCache(final int capacity) {
		if(capacity <= 0) {
			throw new IllegalArgumentException("Illegal Capacity: " + capacity);
		}

		_map = new HashMap<Object, Entry>(capacity);
		_capacity = capacity;
	}

	/**
	 * 캐쉬를 비운다.
	 */
	public synchronized void clear() {
		_map.clear();
		_first = null;
		_last = null;
	}

	/**
	 * 캐쉬최대크기를 돌려준다.
	 * 
	 * @return 캐쉬최대크기
	 */
	public int getCapacity() {
		return _capacity;
	}

	/**
	 * 항목이 존재하는지 검사한다.
	 * 
	 * @param key 검색할 항목의 키
	 * 
	 * @return 찾는 항목이 존재하면 true, 아니면 false
	 */
	public synchronized boolean exists(Object key) {
		// Goes through get(), so a check also counts as a use and moves the entry to the most
		// recent end.
		return get(key) != null;
	}

	/**
	 * 캐쉬에서 항목을 돌려준다.
	 * 
	 * @param key 검색할 항목의 키
	 * 
	 * @return 항목을 찾으면 항목의 값, 아니면 null
	 */
	public synchronized LRUCacheEntry get(Object key) {
		Entry entry = _map.get(key);
		if(entry == null) {
			return null;
		}

		moveToLast(entry);
		
		return entry.entry;
	}

	/**
	 * 새 항목을 캐쉬에 추가한다.
	 * 
	 * @param key 추가할 항목의 키
	 * @param value 추가할 항목의 값
	 * 
	 * @return 같은키의 이전 항목의 값이 있으면 돌려주고, 아니면 null
	 */
	public synchronized LRUCacheEntry put(Object key, LRUCacheEntry value) {
		LRUCacheEntry old = null;
		if(_map.get(key) != null) { // 동일 KEY가 존재한다면..
			old = remove(key);
		}

		// 캐쉬 최대크기에 도달하였다면 가장 오랜지 이용한 항목을 삭제한다.
		if(_map.size() == _capacity) {
			// Tries entries from least recently used. Each entry that refuses unload is moved to
			// the end, so the next one becomes _first.
			for(Entry start = _first, entry = _first; entry != null; entry = _first) {
				if(entry.entry.unload()) {
					remove(entry.key);
					break;
				}

				moveToLast(entry);

				// 한 바퀴를 돌아 처음 항목으로 돌아왔다면 모든 항목이 unload를 거부한 것이다.
				if(_first == start) {
					throw new UnsupportedOperationException("All cache items reject unload.");
				}
			}
		}

		Entry entry = new Entry(key, value);

		if(_first == null) {
			_first = entry;
		}

		entry.prior = _last;
		if(_last != null) {
			_last.next = entry;
		}
		_last = entry;
		
		// After the earlier remove, the map has no old value; the replaced value was kept from that remove.
		Entry ret = _map.put(key, entry);
		return ret == null ? old : ret.entry;
	}

	/**
	 * 지정된 키의 항목을 삭제한다.
	 * 
	 * @param key 지울 항목의 키
	 * 
	 * @return 삭제된 항목의 값
	 */
	public synchronized LRUCacheEntry remove(Object key) {
		Entry entry = _map.remove(key);

		if(entry == null ) {
			return null;
		}

		Entry p = entry.prior;
		Entry n = entry.next;

		if(p != null) {
			p.next = n;
		}
		if(n != null) {
			n.prior = p;
		}

		if(entry == _first) {
			_first = entry.next;
		}
		
		if(entry == _last) {
			_last = entry.prior;
		}

		entry.prior = null;
		entry.next = null;

		return entry.entry;
	}

	/**
	 * Callers must hold the lock. The entry must already be in the list.
	 */
	private void moveToLast(Entry entry) {
		if(entry == _last) {
			return;
		}

		Entry p = entry.prior;
		Entry n = entry.next;
		if(p != null) {
			p.next = n;
		}
		if(n != null) {
			n.prior = p;
		}
		if(entry == _first) {
			_first = entry.next;
		}

		entry.prior = _last;
		entry.next = null;

		if(_last != null) {
			_last.next = entry;
		}
		_last = entry;
	}

	/**
	 * 캐쉬항목수를 돌려준다.
	 * 
	 * @return 캐쉬항목수
	 */
	public int size() {
		return _map.size();
	}

	/**
	 * 항목값을 돌려준다.
	 * 
	 * @return 항목값 리스트(항목들의 최근 사용 순서대로 정렬됨)
	 */
	public synchronized List<LRUCacheEntry> values() {
		List<LRUCacheEntry> ret = new ArrayList<LRUCacheEntry>(_map.size());
		for(Entry entry = _first; entry != null; entry = entry.next) {
			ret.add(entry.entry);
		}
		return ret;
	}
}
