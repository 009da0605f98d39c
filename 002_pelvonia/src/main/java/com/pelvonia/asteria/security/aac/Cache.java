/*
 * Stores values by key, each expiring a set number of seconds after it was put, with every map
 * access locked on the map itself. Each constructor starts a sweeper thread that wakes once per
 * lifetime and removes expired entries; get also removes an expired entry it reads, and terminate
 * stops the sweeper.
 */
package com.pelvonia.asteria.security.aac;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class Cache {
	static class Entry {
		private Object _value = null;
		private long _createdTime;

		Entry(Object value) {
			// Kept in whole seconds so it compares directly with the lifetime.
			_createdTime = System.currentTimeMillis() / 1000;
			_value = value;
		}

		Object getValue() {
			return _value;
		}

		long getCreatedTime() {
			return _createdTime;
		}
	}
	
	class CacheThread extends Thread {
		private volatile boolean _bexit = false;
		private long _interval = 15 * 60;
		private List<Object> _removelist = new LinkedList<Object>();

		CacheThread(long interval) {
			_interval = interval;
		}

		public void run() {
			while (!_bexit) {
				try {
					// An interrupt from terminate ends the sleep here and falls through to the
					// loop check, which exits once the flag is set.
					Thread.sleep(_interval);
					synchronized (_map) {
						if (_map.size() > 0) {
							long now = System.currentTimeMillis()/1000;
							Entry entry;
							// Keys are gathered first and removed after the loop, since removing
							// through the map during this iteration would throw
							// ConcurrentModificationException.
							for (Iterator<Map.Entry<Object, Entry>> it = _map.entrySet().iterator(); it.hasNext(); ) {
								java.util.Map.Entry<Object, Entry> item = it.next();
								entry = item.getValue();
								if (now - entry.getCreatedTime() > _lifetime)
									_removelist.add(item.getKey());
							}
							if (_removelist.size() > 0) {
								for (Iterator<Object> it = _removelist.iterator(); it.hasNext(); )
									_map.remove(it.next());
								_removelist.clear();
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}

		public void exit() {
			_bexit = true;
		}
	}

	private static final long DEFAULTLIFETIME = 15 * 60;
	private Map<Object, Entry> _map = new HashMap<Object, Entry>();
	private long _lifetime = DEFAULTLIFETIME;
	private CacheThread _thread = null;

	public Cache() {
		this(DEFAULTLIFETIME);
	}

	// lifeTime is in seconds; the sweeper thread runs once per lifetime
	public Cache(long lifeTime) {
		_lifetime = lifeTime;
		// Multiplied by 1000 because Thread.sleep takes milliseconds.
		_thread = new CacheThread(lifeTime * 1000);
		_thread.setName("CacheThread");
		_thread.start();
	}

	public void terminate() {
		if (_thread != null) {
			_thread.exit();
			// Wakes the sweeper from its sleep so join need not wait a full interval.
			_thread.interrupt();
			try {
				_thread.join();
			} catch (InterruptedException e) {
			}
			_thread = null;
		}
	}

	public void clear() {
		synchronized (_map) {
			_map.clear();
		}
	}

	public boolean exist(Object name) {
		boolean b = false;
		synchronized (_map) {
			// Age is not checked, so an expired entry not yet swept still counts.
			b = _map.containsKey(name);
		}
		return b;
	}

	public Object put(Object name, Object value) {
		Entry entry = null;
		synchronized (_map) {
			entry = _map.put(name, new Entry(value));
		}
		// Null means either no prior entry or a stored null.
		return (entry == null) ? null : entry.getValue();
	}

	public Object get(Object name) {
		Entry entry = null;
		long now;
		synchronized (_map) {
			entry = _map.get(name);
			
			if (entry != null) {
				now = System.currentTimeMillis() / 1000;
				// Strict comparison: with lifetime 900 and creation at second 1000, a read at
				// second 1900 still returns the value, and one at 1901 removes it.
				if (now - entry.getCreatedTime() > _lifetime) {
					// Locking the map again here works because Java monitors are reentrant.
					remove(name);
					entry = null;
				}
			}
		}
		return (entry == null) ? null : entry.getValue();
	}

	public Object remove(Object name) {
		Entry entry = null;
		synchronized (_map) {
			entry = _map.remove(name);
		}
		return (entry == null) ? null : entry.getValue();
	}
}
