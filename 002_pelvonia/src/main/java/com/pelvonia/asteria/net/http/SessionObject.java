/*
 * Implements an HTTP session whose attributes live in a map. Bound values and the context's
 * listeners are notified as attributes are added, replaced or removed, and as the session is
 * created or destroyed. Expiry runs through SessionManager.expire, which calls doExpire and
 * removes the id; doExpire marks the session invalid, removes each attribute while _bexpiring lets
 * removeAttribute run, then tells session listeners. Several accessors throw IllegalStateException
 * once the session is invalid. Exceptions from attribute and session listeners are swallowed, but
 * those from valueBound and valueUnbound reach the caller.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.CollectionEnumerator;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionObject implements HttpSession {
	private SessionManager _manager;
	private boolean _bvalid = true;
	private String _id;
	private boolean _isnew = true;
	private long _creationtime;
	private long _lastaccessedtime;
	private int _maxinactiveinterval;
	private Map<String, Object> _attributes = new HashMap<String, Object>();
	/**
	 * True only while doExpire runs; it lets removeAttribute clear an already invalid session and
	 * stops doExpire from running again inside itself.
	 */
	private boolean _bexpiring = false;

	SessionObject(SessionManager manager, String id, int maxinactiveinterval) {
		_manager = manager;
		_id = id;
		_isnew = true;
		_creationtime = System.currentTimeMillis();
		_lastaccessedtime = _creationtime;
		_maxinactiveinterval = maxinactiveinterval;
		// Needs _manager set above, since getServletContext reads the context through it. One
		// event is shared by all HttpSessionListener callbacks and is built only if such a
		// listener exists.
		Object[] listeners = ((HttpContext)getServletContext()).getListeners();
		if (listeners != null && listeners.length > 0) {
			HttpSessionEvent event = null;
			for (int i=0; i < listeners.length; i++) {
				if (listeners[i] instanceof HttpSessionListener) {
					if (event == null) event = new HttpSessionEvent(this);
					try {
						((HttpSessionListener)listeners[i]).sessionCreated(event);
					}
					catch (Throwable t) { }
				}
			}
		}
	}

	public boolean isValid() {
		return _bvalid;
	}

	@Override
	public synchronized Object getAttribute(String name) {
		if (! _bvalid) throw new IllegalStateException();
		return _attributes.get(name);
	}

	@Override
	public synchronized Enumeration<String> getAttributeNames() {
		if (! _bvalid) throw new IllegalStateException();
		return new CollectionEnumerator<String>(_attributes.keySet());
	}

	@Override
	public synchronized long getCreationTime() {
		if (! _bvalid) throw new IllegalStateException();
		return _creationtime;
	}

	@Override
	public synchronized String getId() {
		return _id;
	}

	@Override
	public synchronized long getLastAccessedTime() {
		return _lastaccessedtime;
	}

	synchronized void setLastAccessedTime(long lastaccessedtime) {
		_lastaccessedtime = lastaccessedtime;
		// A session stays new only until SessionManager.get first looks it up and calls this.
		_isnew = false;
	}

	@Override
	public int getMaxInactiveInterval() {
		return _maxinactiveinterval;
	}

	@Override
	public synchronized ServletContext getServletContext() {
		return _manager.getContext();
	}

	@Deprecated
	@Override
	public synchronized HttpSessionContext getSessionContext() {
		return null;
	}

	@Deprecated
	@Override
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Deprecated
	@Override
	public synchronized String[] getValueNames() {
		String[] results = new String[_attributes.size()];
		return _attributes.keySet().toArray(results);
	}

	synchronized void doExpire() {
		// Returns at once if the session is already expiring or expired, so repeated or nested
		// expiry runs the listeners only once.
		if (_bexpiring || !_bvalid) return;
		_bexpiring = true;
		// The session is marked invalid before its attributes are removed, so getters, and
		// setAttribute with a value, throw if listeners call them during the removal.
		_bvalid = false;
		{
			// copy the names: the session is already invalid and removal changes the map
			String[] names = _attributes.keySet().toArray(new String[0]);
			for (String name : names) removeAttribute(name);
		}

		Object[] listeners = ((HttpContext)getServletContext()).getListeners();
		if (listeners != null && listeners.length > 0) {
			HttpSessionEvent event = null;
			for (int i=0; i < listeners.length; i++) {
				// Listeners are told of destruction in reverse array order, last one first.
				int no = listeners.length - 1 - i;
				if (listeners[no] instanceof HttpSessionListener) {
					if (event == null) event = new HttpSessionEvent(this);
					try {
						((HttpSessionListener)listeners[no]).sessionDestroyed(event);
					}
					catch (Throwable t) { }
				}
			}
		}

		_bexpiring = false;
	}

	@Override
	public void invalidate() {
		if (! _bvalid) throw new IllegalStateException();
		// Goes through the manager so the session is also removed from its map, not just marked
		// invalid.
		_manager.expire(this);
	}

	@Override
	public synchronized boolean isNew() {
		if (! _bvalid) throw new IllegalStateException();
		return _isnew;
	}

	@Deprecated
	@Override
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Override
	public synchronized void removeAttribute(String name) {
		// Removing from an invalid session is refused unless doExpire is clearing it.
		if (! _bexpiring && ! _bvalid) throw new IllegalStateException();

		Object value = null;
		synchronized (_attributes) {
			// A name that is not present returns without any callback.
			if (! _attributes.containsKey(name)) return;
			value = _attributes.remove(name);
		}

		HttpSessionBindingEvent event = null;
		// The event built for valueUnbound is reused for attribute listeners, so both see the
		// removed value.
		if (value != null && value instanceof HttpSessionBindingListener) {
			event = new HttpSessionBindingEvent(this, name, value);
			((HttpSessionBindingListener)value).valueUnbound(event);
		}

		{
			Object[] listeners = ((HttpContext)getServletContext()).getListeners();
			if (listeners != null && listeners.length > 0) {
				for (int i=0; i < listeners.length; i++) {
					if (listeners[i] instanceof HttpSessionAttributeListener) {
						if (event == null) event = new HttpSessionBindingEvent(this, name, value);
						try {
							((HttpSessionAttributeListener)listeners[i]).attributeRemoved(event);
						}
						catch (Throwable t) { }
					}
				}
			}
		}
	}

	@Deprecated
	@Override
	public void removeValue(String name) {
		removeAttribute(name);
	}
	
	@Override
	public synchronized void setAttribute(String name, Object value) {
		if (name == null) throw new IllegalArgumentException();
		// A null value means removal; the validity check then happens inside removeAttribute.
		if (value == null) {
			removeAttribute(name);
			return;
		}
		if (! _bvalid) throw new IllegalStateException();
		{
			Object object = null;
			boolean breplace = false;
			// valueBound runs before the value is stored, so an exception from it leaves the map
			// unchanged.
			if (value instanceof HttpSessionBindingListener) {
				((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name, value));
			}
			synchronized (_attributes) {
				if (_attributes.containsKey(name)) {
					object = _attributes.get(name);
					breplace = true;
				}
				_attributes.put(name, value);
			}

			// A replaced value that is a binding listener is told it was unbound; its event
			// carries only the name.
			if (object != null && object instanceof HttpSessionBindingListener) {
				((HttpSessionBindingListener)object).valueUnbound(new HttpSessionBindingEvent(this, name));
			}

			{
				Object[] listeners = ((HttpContext)getServletContext()).getListeners();
				if (listeners != null && listeners.length > 0) {
					HttpSessionBindingEvent event = null;
					for (int i=0; i < listeners.length; i++) {
						if (listeners[i] instanceof HttpSessionAttributeListener) {
							// On replacement, listeners receive the old value; on addition, the
							// new one. Replacing "cart" A with B gives attributeReplaced carrying
							// A.
							if (event == null) event = new HttpSessionBindingEvent(this, name, breplace ? object : value);
							try {
								if (breplace)
									((HttpSessionAttributeListener)listeners[i]).attributeReplaced(event);
								else
									((HttpSessionAttributeListener)listeners[i]).attributeAdded(event);
							}
							catch (Throwable t) { }
						}
					}
				}
			}
		}
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		// Neither validity nor sign is checked; a negative value makes SessionManager.isExpire
		// never expire the session by time.
		_maxinactiveinterval = interval;
	}
}
