/*
 * A session listener that writes one info log entry when a session is created, removed or times
 * out, using message keys from SessionInfo.
 */
package com.pelvonia.asteria.session;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.NullLogger;
import com.pelvonia.asteria.session.resource.SessionInfo;
import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionListener;

public class SessionManagerLog implements SessionListener {
	public static final ILogger log;

	static {
		ILogger l = null;

		// The logger is built once when the class loads; if that fails, NullLogger takes its place
		// so the log field is never null.
		try {
			l = new Logger("com.pelvonia.asteria.SessionManager", "assession");
		} catch (LogException e) {
			e.printStackTrace();
			l = NullLogger.getInstance();
		}
		log = l;
	}

	public void onCreate(Session session) {
		log.info(SessionInfo.CREATE_SESSION, new Object[] { session.getSessionId(), AsteriaSession.formatLifeTime(session
				.getLifeTime()) });
	}

	public void onRemove(Session session) {
		log.info(SessionInfo.REMOVE_SESSION, session.getSessionId());
	}

	public void onTimeout(Session session) {
		log.info(SessionInfo.SESSION_TIMEOUT, session.getSessionId());
	}
}
