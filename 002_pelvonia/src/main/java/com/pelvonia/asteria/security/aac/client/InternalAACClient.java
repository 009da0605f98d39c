/*
 * Serves AACClient calls in process by delegating each one to an AACService, which is either built
 * here from a realm or supplied ready-made. Every method forwards its arguments unchanged and
 * returns the service's result, turning IllegalArgumentException and ASecurityException into
 * AACException, while other runtime exceptions pass through. Unlike ExternalAACClient, there is no
 * client exception to map, and clear does nothing because the only state here is the service
 * reference. One extra operation, setGroupAttribute, is not part of AACClient and is reachable
 * only through this class.
 */
package com.pelvonia.asteria.security.aac.client;

import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.ASecurityException;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.IRealm;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.RealmException;
import com.pelvonia.asteria.security.aac.User;

public class InternalAACClient implements AACClient {
	/**
	 * Used by every method; set once by a constructor and never replaced.
	 */
	private AACService _service;

	/**
	 * Uses "home" as the home directory base, for example new InternalAACClient(realm) equals new
	 * InternalAACClient(realm, "home").
	 */
	public InternalAACClient(IRealm realm) throws RealmException {
		this(realm, "home");
	}

	/**
	 * RealmException from building the service propagates unwrapped, since it is declared rather
	 * than caught.
	 */
	public InternalAACClient(IRealm realm, String homedirbase) throws RealmException {
		_service = new AACService(realm, homedirbase);
	}
	
	/**
	 * Wraps an existing service instead of building one; the other constructors always create a
	 * fresh service.
	 */
	public InternalAACClient(AACService service) {
		_service = service;
	}
	
	@Override
	public void terminate() {
		// Forwarded even when the service was supplied by the caller rather than built here.
		_service.terminate();
	}

	@Override
	public boolean existUser(User master, String groupname, String username) throws AACException {
		try {
			// A null groupname is passed through unchanged to the service.
			return _service.existUser(master, groupname, username);
		} catch (IllegalArgumentException e) {
			// Caught so that argument errors take the same checked AACException path as security
			// errors.
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	@Override
	public boolean existUser(User master, String username) throws AACException {
		try {
			return _service.existUser(master, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}
	}

	@Override
	public User getUser(String groupname, String username, Password password) throws AACException {
		try {
			// Password-based lookup with no master user; a null result is returned unchanged.
			return _service.getUser(groupname, username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	@Override
	public User getUser(String username, Password password) throws AACException {
		try {
			return _service.getUser(username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	@Override
	public User getUser(User master, String groupname, String username) throws AACException {
		try {
			// Master-based lookup; access rules are applied by the service.
			return _service.getUser(master, groupname, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}		
	}

	@Override
	public User getUser(User master, String username) throws AACException {
		try {
			return _service.getUser(master, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}			
	}

	@Override
	public String[] getUserList(User master, String groupname) throws AACException {
		try {
			// The array from the service is returned without copying.
			return _service.getUserList(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}			
	}

	@Override
	public boolean existGroup(User master, String groupname) throws AACException {
		try {
			// A service error becomes AACException rather than false.
			return _service.existGroup(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}			
	}

	@Override
	public Group getGroup(User master, String groupname) throws AACException {
		try {
			return _service.getGroup(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public String[] getGroupList(User master, String groupname) throws AACException {
		try {
			// The groupname is passed through for the service to interpret.
			return _service.getGroupList(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	/**
	 * A no-op because this client caches nothing; the interface requires the method.
	 */
	@Override
	public void clear() {
	}

	@Override
	public void setHomeDirectory(User master, String groupname, String username, String homedir) throws AACException {
		try {
			// Explicit-group form; the overload below omits the group.
			_service.setHomeDirectory(master, groupname, username, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public void setHomeDirectory(User master, String username, String homedir) throws AACException {
		try {
			_service.setHomeDirectory(master, username, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public User createUser(User master, String groupname, String username, Password password) throws AACException {
		try {
			// The four createUser overloads map one to one onto the service methods with the same
			// parameter lists.
			return _service.createUser(master, groupname, username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public User createUser(User master, String username, Password password) throws AACException {
		try {
			return _service.createUser(master, username, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public User createUser(User master, String groupname, String username, Password password, String homedir) throws AACException {
		try {
			// homedir is forwarded as given, without building a path here.
			return _service.createUser(master, groupname, username, password, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public User createUser(User master, String username, Password password, String homedir) throws AACException {
		try {
			return _service.createUser(master, username, password, homedir);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public void removeUser(User master, String groupname, String username) throws AACException {
		try {
			// No return value, so success shows only as the absence of an exception.
			_service.removeUser(master, groupname, username);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public void changePassword(User master, String groupname, String username, Password newpassword) throws AACException {
		try {
			// The new password is forwarded as a Password object, unchanged.
			_service.changePassword(master, groupname, username, newpassword);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}				
	}

	@Override
	public void addRole(User master, String groupname, String username, String role) throws AACException {
		try {
			// The role string is forwarded as is; addRole and removeRole mirror each other.
			_service.addRole(master, groupname, username, role);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}						
	}

	@Override
	public void removeRole(User master, String groupname, String username, String role) throws AACException {
		try {
			_service.removeRole(master, groupname, username, role);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}						
	}

	@Override
	public void setAttribute(User master, String groupname, String username, String key, Object value) throws AACException {
		try {
			// The value is an arbitrary Object passed on without conversion or a null check.
			_service.setAttribute(master, groupname, username, key, value);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}							
	}

	@Override
	public void removeAttribute(User master, String groupname, String username, String key) throws AACException {
		try {
			_service.removeAttribute(master, groupname, username, key);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}	
	}

	@Override
	public Group createGroup(User master, String groupname, Password password) throws AACException {
		try {
			// Returns the Group the service creates.
			return _service.createGroup(master, groupname, password);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}	
	}

	@Override
	public void removeGroup(User master, String groupname) throws AACException {
		try {
			// Errors are mapped to AACException as in every other service call.
			_service.removeGroup(master, groupname);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}	
	}

	/**
	 * Group-level counterpart of setAttribute; since AACClient does not declare it, callers must
	 * hold an InternalAACClient reference to use it.
	 */
	public void setGroupAttribute(User master, String groupname, String key, Object o) throws AACException {
		try {
			_service.setGroupAttribute(master, groupname, key, o);
		} catch (IllegalArgumentException e) {
			throw new AACException(e);
		} catch (ASecurityException e) {
			throw new AACException(e);
		}			
	}
}
