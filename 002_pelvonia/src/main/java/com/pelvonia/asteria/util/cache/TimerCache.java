package com.pelvonia.asteria.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Timer기반의 Cache
 * Key-Value가 동시에 있어야 함.
 */
public class TimerCache {

	private HashMap<String, Entry> _map = new HashMap<String, Entry>();
	private CacheThread _thread = null;

	private static class Entry {
		private TimerCacheEntry _value;
		private long _createdTime;

		Entry(TimerCacheEntry value) {
			_value = value;
			reset();
		}

		void reset() {
			_createdTime = System.currentTimeMillis() / 1000;
		}

		TimerCacheEntry getValue() {
			return _value;
		}

		long getCreatedTime() {
			return _createdTime;
		}
	}

	private class CacheThread extends Thread {

		private long _interval;
		private volatile boolean _bexit = false;

		CacheThread(long interval) {
			_interval = interval;
		}

		public void run() {
			while(!_bexit) {
				try {
					Thread.sleep(_interval);

					// Same lock as the public methods, so no put or remove runs during a sweep.
					synchronized(_map) {
						// Expired entries are collected first and removed afterwards, so the map
						// is never changed while its iterator is open.
						ArrayList<Map.Entry<String, Entry> > removeList = new ArrayList<Map.Entry<String, Entry> >(_map.size());

						long now = System.currentTimeMillis() / 1000;

						for(Iterator<Map.Entry<String, Entry> > it = _map.entrySet().iterator(); it.hasNext();) {
							Map.Entry<String, Entry> me = it.next();
							Entry entry = me.getValue();
							// Expires only when strictly past the lifetime. With lifetime 10 and
							// creation at second 100, the entry expires at second 111.
							if(now - entry.getCreatedTime() > entry.getValue().getLifeTime()) {
								removeList.add(me);
							}
						}

						for(int i = 0; i < removeList.size(); i++) {
							Map.Entry<String, Entry> me = removeList.get(i);
							Entry entry = me.getValue();

							// An entry whose timeout() returns false is kept and its lifetime
							// starts over from now.
							if(entry.getValue().timeout()) {
								_map.remove(me.getKey());
								onTimeout(entry.getValue());
							} else {
								entry.reset();
							}
						}
					}
				} catch(InterruptedException e) {
				}
			}
		}

		public void exit() {
			_bexit = true;
		}
	}

	/**
	 * 생성자
	 * 자동주기를 기본값(1분) 으로 설정한다.
	 */
	public TimerCache() {
		this(60);
	}

	/**
	 * 생성자
	 * 자동주기를 별도로 설정한다.
	 * @param observeTime 만료 검사를 수행하는 주기 (초)
	 */
	public TimerCache(long observeTime) {
		// The check thread starts at construction, so each instance needs term() to stop it.
		_thread = new CacheThread(observeTime * 1000);
		_thread.start();
	}

	/**
	 * 자원을 해제한다.
	 * 사용 후에는 객체를 재활용하지 않는 경우에 호출해야 한다.
	 */
	public void term() {
		if(_thread != null) {
			_thread.exit();
			_thread.interrupt();
			_thread = null;
		}
	}

	/**
	 * 캐쉬를 비운다.
	 */
	public void clear() {
		synchronized(_map) {
			_map.clear();
		}
	}

	/**
	 * 항목이 존재하는지 검사한다.
	 * 
	 * @param key 검색할 항목의 키
	 * 
	 * @return 찾는 항목이 존재하면 true, 아니면 false
	 */
	public boolean exists(String key) {
		synchronized(_map) {
			Object value = _map.get(key);
			return value != null;
		}
	}

	/**
	 * 캐쉬에서 항목을 돌려준다.
	 * 
	 * @param key 검색할 항목의 키
	 * 
	 * @return 항목을 찾으면 항목의 값, 아니면 null
	 */
	public TimerCacheEntry get(String key) {
		synchronized(_map) {
			Entry entry = _map.get(key);
			return entry == null ? null : entry.getValue();
		}
	}

	/**
	 * 지정한 항목을 재활용한다.
	 * 
	 * @param key 재활용할 항목의 키
	 * 
	 * @return 재활용된 항목의 값
	 */
	public TimerCacheEntry reset(String key) {
		synchronized(_map) {
			Entry entry = _map.get(key);
			if(entry == null ) {
				return null;
			}

			entry.reset();

			return entry.getValue();
		}
	}

	/**
	 * 새 항목을 캐쉬에 추가한다.
	 * 
	 * @param key 추가할 항목의 키
	 * @param value 추가할 항목의 값
	 * 
	 * @return 같은키의 이전 항목의 값이 있으면 돌려주고, 아니면 null
	 */
	public TimerCacheEntry put(String key, TimerCacheEntry value) {
		synchronized(_map) {
			// Replacing a key starts a new lifetime for the new value.
			Entry entry = _map.put(key, new Entry(value));
			return entry == null ? null : entry.getValue();
		}
	}

	/**
	 * 지정된 키의 항목을 삭제한다.
	 * 
	 * @param key 지울 항목의 키
	 * 
	 * @return 삭제된 항목의 값
	 */
	public TimerCacheEntry remove(String key) {
		synchronized(_map) {
			Entry entry = _map.remove(key);
			return entry == null ? null : entry.getValue();
		}
	}

	/**
	 * 항목의 남은 수명을 돌려준다.
	 * 
	 * @param key 검색할 항목의 키
	 * 
	 * @return 항목의 남은 수명(초단위)
	 */
	public long getLifeTime(String key) {
		synchronized(_map) {
			Entry entry = _map.get(key);
			if(entry == null ) {
				// A missing key and an expired entry both return 0.
				return 0;
			}

			long now = System.currentTimeMillis() / 1000;
			// With lifetime 60, creation at second 100 and now at 130, the result is 30.
			long ret = entry.getValue().getLifeTime() - (now - entry.getCreatedTime());
			return ret < 0 ? 0 : ret;
		}
	}

	/**
	 * 타임아웃 이벤트 which is called when entry is removed by life period
	 */
	protected void onTimeout(TimerCacheEntry value) {
	}

	/**
	 * 캐쉬안의 키들을 돌려준다.
	 * 
	 * @return 키
	 */
	public Set<String> keySet() {
		synchronized(_map) {
			return new HashSet<String>(_map.keySet());
		}
	}

	/**
	 * 캐쉬안의 원소들을 돌려준다.
	 * 
	 * @return 원소
	 */
	public Set<Map.Entry<String, TimerCache.Entry>> entrySet() {
		synchronized(_map) {
			return new HashSet<Map.Entry<String, TimerCache.Entry>>(_map.entrySet());
		}
	}

	/**
	 * 캐쉬안의 원소값들을 돌려준다.
	 * 
	 * @return 원소값
	 */
	public Collection<TimerCache.Entry> values() {
		synchronized(_map) {
			return new ArrayList<TimerCache.Entry>(_map.values());
		}
	}

	/**
	 * 캐쉬를 Map으로 변환해서 돌려준다.
	 * 
	 * @return 원소
	 */
	public Map<String, TimerCacheEntry> getMap() {
		HashMap<String, TimerCacheEntry> ret = new HashMap<String, TimerCacheEntry>();
		synchronized(_map) {
			for(Iterator<Map.Entry<String, Entry> > it = _map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Entry> me = it.next();
				Entry te = me.getValue();
				ret.put(me.getKey(), te.getValue());
			}
		}
		return ret;
	}
}
