/*
 * Keeps the sessions of one context in a map keyed by generated id and expires them lazily: get
 * drops a stale session when it is looked up, and create sweeps all stale sessions before adding a
 * new one. Every map access locks the map.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.util.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SessionManager {
	private HttpContext _context;
	private Map<String, SessionObject> _map = new HashMap<String, SessionObject>();

	SessionManager(HttpContext context) {
		_context = context;
	}

	HttpContext getContext() {
		return _context;
	}

	SessionObject create() {
		processExpires();
		String id = new UUID().toString("", true);
		int maxinactiveinterval = _context.getSessionMaxInactiveInterval();
		SessionObject session = new SessionObject(this, id, maxinactiveinterval);
		synchronized (_map) {
			_map.put(id, session);
		}
		return session;
	}

	SessionObject get(String id) {
		synchronized (_map) {
			SessionObject session = _map.get(id);
			if (session != null) {
				// A session that is found but stale is expired and reported as missing; a live one
				// has its access time refreshed, which also makes it no longer new.
				if (isExpire(session, System.currentTimeMillis())) {
					expire(session);
					return null;
				}
				session.setLastAccessedTime(System.currentTimeMillis());
			}
			return session;
		}
	}

	void remove(String id) {
		synchronized (_map) {
			_map.remove(id);
		}
	}

	void processExpires() {
		long now = System.currentTimeMillis();
		synchronized (_map) {
			// expire() removes entries, so iterate over a copy
			for (SessionObject session : new ArrayList<SessionObject>(_map.values())) {
				if (isExpire(session, now)) expire(session);
			}
		}
	}

	static boolean isExpire(SessionObject session, long now) {
		if (! session.isValid()) return true;
		int maxInactiveInterval = session.getMaxInactiveInterval();
		if (maxInactiveInterval < 0) return false;
		// Idle time is counted in whole seconds, rounded down. With a 30-second limit, 29,999 ms
		// idle gives 29 and keeps the session, while 30,000 ms expires it; a negative limit never
		// expires.
		if (((now - session.getLastAccessedTime()) / 1000) >= maxInactiveInterval) return true;
		return false;
	}

	/**
	 * 세션을 만료시키고 목록에서 삭제한다
	 */
	public void expire(SessionObject session) {
		synchronized (_map) {
			// Locks the map before the session, matching get and processExpires, which already
			// hold the map lock when they call here; the nested remove relocks the map, which Java
			// monitors allow.
			synchronized (session) {
				String id = session.getId();
				session.doExpire();
				remove(id);
			}
		}
	}
}
