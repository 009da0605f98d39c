/*
 * A session that keeps its User in the inherited key-value store under one fixed key, and formats
 * lifetimes in seconds for display.
 */
package com.pelvonia.asteria.session;

import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionTimeout;

public class AsteriaSession extends Session {
	private static final String USER_MAP_KEY = "##USER##";

	/**
	 * Splits seconds into hours, minutes and seconds and leaves out the zero parts: 3725 gives
	 * "1h2min5sec", 3600 gives "1h", and 0 gives an empty string.
	 */
	public static String formatLifeTime(long t) {
		StringBuffer buf = new StringBuffer();

		long h = t / 3600;
		long m = (t / 60) % 60;
		long s = t % 60;

		if (h > 0)
			buf.append(h).append("h");
		if (m > 0)
			buf.append(m).append("min");
		if (s > 0)
			buf.append(s).append("sec");

		return buf.toString();
	}

	protected AsteriaSession(String sessionId, long lifeTime,

			SessionTimeout timeout) {
		super(sessionId, lifeTime, timeout);
	}

	public User getUser() {
		return (User) get(USER_MAP_KEY);
	}

	public void setUser(User user) {
		put(USER_MAP_KEY, user);
	}
}
