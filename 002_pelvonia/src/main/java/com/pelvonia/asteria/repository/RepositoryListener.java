/*
 * Callback that RepositoryManager invokes before and after each checkout, checkin, add, remove and
 * cancel, passing the matching event code; an exception thrown from a before-event stops the
 * operation.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.security.aac.User;

public interface RepositoryListener {
	static final public int EVENT_BEFORE_CHECKOUT = 1;
	static final public int EVENT_AFTER_CHECKOUT = 2;
	static final public int EVENT_BEFORE_CHECKIN = 3;
	static final public int EVENT_AFTER_CHECKIN = 4;
	static final public int EVENT_BEFORE_ADDFILE = 5;
	static final public int EVENT_AFTER_ADDFILE = 6;
	static final public int EVENT_BEFORE_REMOVEFILE = 7;
	static final public int EVENT_AFTER_REMOVEFILE = 8;
	static final public int EVENT_BEFORE_CANCEL = 9;
	static final public int EVENT_AFTER_CANCEL = 10;
	
	public void fireEvent(int event, Repository rep, User user, String filename) throws RepositoryException;
}
