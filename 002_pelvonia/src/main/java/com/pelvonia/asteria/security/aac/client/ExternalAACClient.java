/*
 * Forwards each AACClient call one to one to a client of the same simple name in the parent
 * package, passing every argument through unchanged and returning its result as is. An instance
 * holds exactly one such client, built by whichever constructor is used, so all calls on that
 * instance share the client and whatever state it keeps. Failures from that client surface as
 * AACException, whose message is copied from the original exception. terminate and clear are
 * forwarded without a try block because neither declares a checked exception.
 */
package com.pelvonia.asteria.security.aac.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.security.aac.ASecurityException;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

/**
 * Adapter over the client class com.pelvonia.asteria.security.aac.AACClient. Every checked call
 * maps IllegalArgumentException, AsteriaClientException and ASecurityException to AACException.
 * Other runtime exceptions pass through unwrapped.
 */
public class ExternalAACClient implements AACClient {
	/**
	 * The only state, set once by a constructor; it is fully qualified because its simple name
	 * clashes with the AACClient interface this class implements.
	 */
	private com.pelvonia.asteria.security.aac.AACClient _client;
	
	/**
	 * Uses the underlying no-argument constructor; each constructor below maps its arguments one
	 * to one onto the underlying constructor with the same parameter list.
	 */
	public ExternalAACClient() {
		_client=new com.pelvonia.asteria.security.aac.AACClient();
	}

	/**
	 * The lifetime is passed on untouched; its unit and effect are decided by the underlying
	 * client.
	 */
	public ExternalAACClient(long lifetime) {
		_client=new com.pelvonia.asteria.security.aac.AACClient(lifetime);
	}

	/**
	 * Passes only the url; every other setting is whatever the matching underlying constructor
	 * uses.
	 */
	public ExternalAACClient(String url) {
		_client=new com.pelvonia.asteria.security.aac.AACClient(url);
	}

	/**
	 * Combines the url and lifetime forms above in one underlying constructor call.
	 */
	public ExternalAACClient(String url, long lifetime) {
		_client=new com.pelvonia.asteria.security.aac.AACClient(url, lifetime);
	}

	/**
	 * Credentials arrive as plain strings, not as Password objects, and go straight to the
	 * underlying constructor.
	 */
	public ExternalAACClient(String url, String username, String password) {
		_client=new com.pelvonia.asteria.security.aac.AACClient(url, username, password);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.security.aac.client.AACClient#terminate()
	 */
	public void terminate() {
		// Any runtime failure of the underlying terminate reaches the caller directly, since
		// nothing here catches it.
		_client.terminate();
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.security.aac.client.AACClient#existUser(com.pelvonia.asteria.security.aac.User, java.lang.String, java.lang.String)
	 */
	public boolean existUser(User master, String groupname, String username) throws AACException {
		// A null groupname is handed on as null, so any default-group rule is applied by the
		// underlying client, not here.
		try {
			return _client.existUser(master, groupname, username);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException is unchecked, so without this catch a rejected argument
			// would escape as a runtime exception instead of AACException.
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.security.aac.client.AACClient#existUser(com.pelvonia.asteria.security.aac.User, java.lang.String)
	 */
	public boolean existUser(User master, String username) throws AACException {
		// No group is passed, so group resolution happens entirely in the underlying client.
		try {
			return _client.existUser(master, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.security.aac.client.AACClient#getUser(java.lang.String, java.lang.String, com.pelvonia.asteria.security.aac.Password)
	 */
	public User getUser(String groupname, String username, Password password) throws AACException {
		// Password-based lookup with no master user; the result, including null for an unknown
		// user, is returned unchanged.
		try {
			return _client.getUser(groupname, username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.security.aac.client.AACClient#getUser(java.lang.String, com.pelvonia.asteria.security.aac.Password)
	 */
	public User getUser(String username, Password password) throws AACException {
		// Same password lookup without a group name.
		try {
			return _client.getUser(username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/**
	 * Lookup on behalf of master rather than by password; whether master may see the user is
	 * decided by the underlying client.
	 */
	public User getUser(User master, String groupname, String username) throws AACException {
		try {
			return _client.getUser(master, groupname, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/**
	 * Same master-based lookup without a group name.
	 */
	public User getUser(User master, String username) throws AACException {
		try {
			return _client.getUser(master, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/**
	 * The array returned by the underlying client is handed back as is; this adapter makes no copy
	 * of it.
	 */
	public String[] getUserList(User master, String groupname) throws AACException {
		try {
			return _client.getUserList(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/**
	 * An error in the underlying call becomes AACException rather than a false result, so false
	 * here means the call succeeded and found no group.
	 */
	public boolean existGroup(User master, String groupname) throws AACException {
		try {
			return _client.existGroup(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/**
	 * The Group is returned as given, null included.
	 */
	public Group getGroup(User master, String groupname) throws AACException {
		try {
			return _client.getGroup(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/**
	 * Takes a groupname even though it returns a list of groups; the value is passed through for
	 * the underlying client to interpret.
	 */
	public String[] getGroupList(User master, String groupname) throws AACException {
		try {
			return _client.getGroupList(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	@Override
	public void clear() {
		// Forwarded to the underlying client, so any state it caches is dropped there.
		_client.clear();
	}

	/**
	 * Explicit-group form; the three-argument form below leaves the group out.
	 */
	public void setHomeDirectory(User master, String groupname, String username, String homedir) throws AACException {
		try {
			_client.setHomeDirectory(master, groupname, username, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	/**
	 * Without a group name; otherwise handled the same way as the form above.
	 */
	public void setHomeDirectory(User master, String username, String homedir) throws AACException {
		try {
			_client.setHomeDirectory(master, username, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	/**
	 * The four createUser overloads differ only in whether groupname and homedir are supplied;
	 * each maps to the underlying method with the same parameter list.
	 */
	@Override
	public User createUser(User master, String groupname, String username, Password password) throws AACException {
		try {
			return _client.createUser(master, groupname, username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	/**
	 * No group name is given here, so the group used is chosen by the underlying client.
	 */
	@Override
	public User createUser(User master, String username, Password password) throws AACException {
		try {
			return _client.createUser(master, username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	/**
	 * homedir is passed as given; no path is built or checked here.
	 */
	@Override
	public User createUser(User master, String groupname, String username, Password password, String homedir) throws AACException {
		try {
			return _client.createUser(master, groupname, username, password, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	/**
	 * Home-directory variant without a group name.
	 */
	@Override
	public User createUser(User master, String username, Password password, String homedir) throws AACException {
		try {
			return _client.createUser(master, username, password, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	/**
	 * Nothing is returned, so success shows only as the absence of an exception.
	 */
	@Override
	public void removeUser(User master, String groupname, String username) throws AACException {
		try {
			_client.removeUser(master, groupname, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}			
	}

	/**
	 * The new password travels as a Password object, unchanged, to the underlying client.
	 */
	@Override
	public void changePassword(User master, String groupname, String username, Password newpassword) throws AACException {
		try {
			_client.changePassword(master, groupname, username, newpassword);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	/**
	 * The role string is forwarded as is, with no validation in this adapter.
	 */
	@Override
	public void addRole(User master, String groupname, String username, String role) throws AACException {
		try {
			_client.addRole(master, groupname, username, role);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}			
	}

	/**
	 * Mirror of addRole; a role the user lacks is handled however the underlying client chooses.
	 */
	@Override
	public void removeRole(User master, String groupname, String username, String role) throws AACException {
		try {
			_client.removeRole(master, groupname, username, role);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}					
	}

	/**
	 * value is an arbitrary Object passed on without conversion or a null check.
	 */
	@Override
	public void setAttribute(User master, String groupname, String username, String key, Object value) throws AACException {
		try {
			_client.setAttribute(master, groupname, username, key, value);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}					
	}

	/**
	 * Only the key identifies what is removed; no value is involved.
	 */
	@Override
	public void removeAttribute(User master, String groupname, String username, String key) throws AACException {
		try {
			_client.removeAttribute(master, groupname, username, key);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}					
	}

	/**
	 * The group password is a Password object like the user passwords above.
	 */
	@Override
	public Group createGroup(User master, String groupname, Password password) throws AACException {
		try {
			return _client.createGroup(master, groupname, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}					
	}

	/**
	 * Errors from removing a group are mapped the same way as in every other checked call.
	 */
	@Override
	public void removeGroup(User master, String groupname) throws AACException {
		try {
			_client.removeGroup(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (AsteriaClientException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}					
	}
}
