/*
 * A process-wide session manager that registers itself as the single static instance when it is
 * constructed and holds the AAC client that other code fetches. The shorter constructors default
 * to the AsteriaSession factory and an observe time of 60, which is passed to the parent manager.
 */
package com.pelvonia.asteria.session;

import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.util.session.SessionFactory;

public class SessionManager extends com.pelvonia.asteria.util.session.SessionManager {
	private static SessionManager _instance = null;

	public static synchronized SessionManager getInstance() {
		assert _instance != null;
		return _instance;
	}

	private AACClient _aac;

	public SessionManager() {
		this(new AsteriaSessionFactory(), 60);
	}

	public SessionManager(long observeTime) {
		this(new AsteriaSessionFactory(), observeTime);
	}

	public SessionManager(SessionFactory factory) {
		this(factory, 60);
	}

	public SessionManager(SessionFactory factory, long observeTime) {
		super(factory, observeTime);

		// The check and the assignment run under the class lock, so only one of two concurrent
		// constructions can register; the other throws AlreadyCreateException after its parent
		// constructor has already run.
		synchronized (SessionManager.class) {
			if (_instance != null) {
				throw new AlreadyCreateException(this);
			}
			_instance = this;
		}
	}

	public void setAACClient(AACClient aac) {
		_aac = aac;
	}

	public AACClient getAACClient() {
		assert _aac != null;
		return _aac;
	}
}
