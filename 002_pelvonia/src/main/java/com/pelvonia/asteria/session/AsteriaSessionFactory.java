/*
 * Plugged into the session manager so that the sessions it creates are AsteriaSession objects
 * rather than plain Session objects.
 */
package com.pelvonia.asteria.session;

import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionFactory;
import com.pelvonia.asteria.util.session.SessionTimeout;

class AsteriaSessionFactory implements SessionFactory {
	public Session create(String sessionid, long lifetime, SessionTimeout timeout) {
		return new AsteriaSession(sessionid, lifetime, timeout);
	}
}
