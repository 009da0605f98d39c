package com.pelvonia.asteria.security.aac;

import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.client.CallHandlerInterface.CallType;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.rest.ServiceURL;
import com.pelvonia.asteria.util.Pair;

import java.io.Serializable;

/**
 * <p>
 * User interface to Authentication and Authorise Context through RESTful
 * service.
 * </p>
 */

public class AACRestClient {
	/**
	 * <p>
	 * RESTful service context name to access.
	 */
	public static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.AAC;

	/**
	 * <p>
	 * Configuration name to get AAC RESTful service URL from.
	 */
	private static final String CONF_NAME = "FLOW_CONF_AAC_IFX";

	/**
	 * <p>
	 * Asteria client which has full implementation for AAC.
	 */
	private AsteriaClient _client = null;

	/**
	 * <p>
	 * Create default constructor to use RESTful service for AAC context. This
	 * constructor reads AAC REST service URL from configuration or system
	 * property.
	 * </p>
	 */
	public AACRestClient() throws IllegalStateException {
		// The URL property for AAC RESTful service.
		String url = System.getProperty("asteria.aac.url");

		// The system property wins; the deployed configuration named by CONF_NAME is read only
		// when "asteria.aac.url" is unset. Setting the property therefore overrides whatever URL
		// is deployed.
		if (url == null) { // If null, read from the front service configuration
							// If not, use the property.
			try {
				// ResourceManager turns the configuration name into a deploy file name, and
				// ServiceURL reads the AAC URL from that file.
				url = ServiceURL.get(ResourceManager.getInstance().getDeployFileName(CONF_NAME));
			} catch (ResourceNotFoundException e) {
				// A missing configuration resource is rethrown as IllegalStateException with the
				// original as its cause. Callers of this constructor then see one exception type
				// for every configuration failure.
				throw new IllegalStateException(e);
			}
		}

		// This check covers both paths. If neither the property nor the configuration yields a
		// URL, the client fails here at construction, not on its first service call.
		if (url == null) {
			throw new IllegalStateException();
		}

		// Create a rest call handler for AAC service.
		RestCallHandler callHandler = new RestCallHandler(url);

		// Create an asteria client based on the call handler.
		_client = new AsteriaClient(callHandler);
	}

	/**
	 * <p>
	 * Create user interface with a URL to access RESTful AAC service.
	 * </p>
	 *
	 * @param url
	 *            The URL of RESTful service to access
	 */
	public AACRestClient(String url) {
		// Create a rest call handler for AAC service.
		RestCallHandler callHandler = new RestCallHandler(url);

		// Create an asteria client based on the call handler.
		_client = new AsteriaClient(callHandler);
	}
	
	/**
	 * <p>
     * Create user interface with a URL, user name and password to access authorized RESTful
     * AAC service.
     * </p>
     * 
	 * @param url The URL of RESTful service to access
	 * @param username User name
	 * @param password Password
	 */
    public AACRestClient(String url, String username, String password) {
    	// Create a fully authorized rest call handler for AAC service.
		RestCallHandler callHandler = new RestCallHandler(url, username, password);

		// Create an asteria client based on the call handler.
		_client = new AsteriaClient(callHandler);
    }

	/// Check user
	/**
	 * <p>
	 * Check the user specified by name and group name to find if the user exist
	 * or not. The master administrator user is required to check the specified
	 * user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @return true if the specified user exists. false if not.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name or user name is null
	 */
	public boolean existUser(User master, String groupname, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Every argument is checked before a request is built, so a null argument means nothing is
		// sent. Only null is rejected; empty names pass through unchanged. The exception carries
		// no message.
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}

		// Read-only lookups go through invokeMethodWithRetry. Every call below that creates,
		// changes or removes something uses invokeMethod and is sent once. Keep that split when
		// adding methods, because a create or remove that is sent again could take effect twice.
		// The pair keys are the service's parameter names and must match it exactly; note
		// "groupName" with a capital N, unlike the Java parameter.
		return _client.invokeMethodWithRetry(CONTEXT, "existUser", CallType.PROCESS, Boolean.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username)).booleanValue();
	}

	/**
	 * <p>
	 * Check the user specified by name to find if the user exist or not. The
	 * master administrator user is required to check the specified user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @return true if the specified user exists. false if not.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or user name is null
	 */
	public boolean existUser(User master, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}

		// This is the same "existUser" service method as the group overload. The two are told
		// apart only by whether the "groupName" pair is present.
		return _client.invokeMethodWithRetry(CONTEXT, "existUser", CallType.PROCESS, Boolean.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username))
				.booleanValue();
	}

	/// Authorize user
	/**
	 * <p>
	 * Get authorized user object by user name, group name and password.
	 * </p>
	 *
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param password
	 *            User's password. Cannot be null.
	 * @return User object.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             one of arguments is null
	 */
	public User getUser(String groupname, String username, Password password)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// No master user is involved here. The caller's own password is the proof of identity, so
		// it is required just like the names.
		if (groupname == null || username == null || password == null) {
			throw new IllegalArgumentException();
		}

		// Unlike the master-based lookups, this uses the "getUser" service method. The password
		// goes under "credentials", the same key that createUser and createGroup use, in the body
		// of a POST, so that no URL carries it.
		return _client.invokeMethodWithRetry(CONTEXT, "getUser", CallType.PROCESS, User.class,
				new Pair<String, Object>("groupName", groupname), new Pair<String, Object>("username", username),
				new Pair<String, Object>("credentials", password));
	}

	/**
	 * <p>
	 * Get authorized user object by user name and password.
	 * </p>
	 *
	 * @param username
	 *            User's name. Cannot be null.
	 * @param password
	 *            User's password. Cannot be null.
	 * @return User object.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             one of arguments is null
	 */
	public User getUser(String username, Password password)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (username == null || password == null) {
			throw new IllegalArgumentException();
		}

		// Same "getUser" request as the group overload, minus the "groupName" pair.
		return _client.invokeMethodWithRetry(CONTEXT, "getUser", CallType.PROCESS, User.class,
				new Pair<String, Object>("username", username), new Pair<String, Object>("credentials", password));
	}

	/// Get user
	/**
	 * <p>
	 * Get a user object by name and group name. The master administrator user
	 * is required to check the specified user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @return User object.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             all arguments should not be null
	 */
	public User getUser(User master, String groupname, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// All three arguments are required; the master user is sent along with the names.
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}

		// A lookup with a master user goes to the "userObject" service method, not "getUser". The
		// two getUser overload families share a Java name but call different service methods with
		// different call types.
		return _client.invokeMethodWithRetry(CONTEXT, "userObject", CallType.PROCESS, User.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username));
	}

	/**
	 * <p>
	 * Get a user object by name. The master administrator user is required to
	 * check the specified user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @return User object.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or user name is null
	 */
	public User getUser(User master, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}

		// Same "userObject" request as the group overload, minus the "groupName" pair.
		return _client.invokeMethodWithRetry(CONTEXT, "userObject", CallType.PROCESS, User.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username));
	}

	/// Create user
	/**
	 * <p>
	 * Create a user specified by name, group name and password. The master
	 * administrator user is required to create a user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param password
	 *            User's password. Cannot be null.
	 * @return User object which has been newly created.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             one of arguments is null
	 */
	public User createUser(User master, String groupname, String username, Password password)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Creation needs the master user, both names and the password; any null stops the call
		// before anything is sent.
		if (master == null || groupname == null || username == null || password == null) {
			throw new IllegalArgumentException();
		}

		// Writes use invokeMethod with no retry (see existUser). The returned User is whatever the
		// service replies with for the new account.
		return _client.invokeMethod(CONTEXT, "createUser", CallType.PROCESS, User.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("credentials", password));
	}

	/**
	 * <p>
	 * Create a user specified by name and password. The master administrator
	 * user is required to create a user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param password
	 *            User's password. Cannot be null.
	 * @return User object which has been newly created.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, username or password is null
	 */
	public User createUser(User master, String username, Password password)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || password == null) {
			throw new IllegalArgumentException();
		}

		// Same "createUser" request as the group overload, minus the "groupName" pair.
		return _client.invokeMethod(CONTEXT, "createUser", CallType.PROCESS, User.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("credentials", password));
	}

	/**
	 * <p>
	 * Create a user specified by name, group name and password with a value for
	 * home directory. The master administrator user is required to create a
	 * user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param password
	 *            User's password. Cannot be null.
	 * @param homedir
	 *            User's home directory. Cannot be null.
	 * @return User object which has been newly created.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             one of arguments is null
	 */
	public User createUser(User master, String groupname, String username, Password password, String homedir)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// homedir is mandatory in this overload. Use the overload without it to leave the
		// "homeDir" pair out of the request entirely.
		if (master == null || groupname == null || username == null || password == null || homedir == null) {
			throw new IllegalArgumentException();
		}

		// Adds "homeDir" as the fifth pair; the other four keys match the plain createUser call.
		return _client.invokeMethod(CONTEXT, "createUser", CallType.PROCESS, User.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("credentials", password),
				new Pair<String, Object>("homeDir", homedir));
	}

	/**
	 * <p>
	 * Create a user specified by name and password with a value for home
	 * directory. The master administrator user is required to create a user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param password
	 *            User's password. Cannot be null.
	 * @param homedir
	 *            User's home directory. Cannot be null.
	 * @return User object which has been newly created.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             one of arguments is null
	 */
	public User createUser(User master, String username, Password password, String homedir)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || password == null || homedir == null) {
			throw new IllegalArgumentException();
		}

		// Same "createUser" request as the group overload with "homeDir", minus the "groupName"
		// pair.
		return _client.invokeMethod(CONTEXT, "createUser", CallType.PROCESS, User.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("credentials", password), new Pair<String, Object>("homeDir", homedir));
	}

	/// Remove user
	/**
	 * <p>
	 * Remove a user specified by name and group name. The master administrator
	 * user is required to remove a user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name or user name is null
	 */
	public void removeUser(User master, String groupname, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Removal needs the master user and the names; nothing is sent if any is null.
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}

		// Void.class means no value is expected back, and the result is discarded. A failure shows
		// up only as one of the declared exceptions. Like every write, this is sent once.
		_client.invokeMethod(CONTEXT, "removeUser", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username));
	}

	/**
	 * <p>
	 * Remove a user specified by name. The master administrator user is
	 * required to remove a user.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or username is null
	 */
	public void removeUser(User master, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}

		// Same "removeUser" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "removeUser", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username));
	}

	/// Change user profile
	/**
	 * <p>
	 * Change the name of a user. Master administrator user is required to
	 * change name.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param newusername
	 *            User's new name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, user name or new user name is null
	 */
	public void changeUsername(User master, String groupname, String username, String newusername)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Both the current and the new name must be non-null. They travel as "username" and
		// "newName" respectively.
		if (master == null || groupname == null || username == null || newusername == null) {
			throw new IllegalArgumentException();
		}

		// Writes use invokeMethod with no retry.
		_client.invokeMethod(CONTEXT, "changeUsername", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("newName", newusername));
	}

	/**
	 * <p>
	 * Change the name of a user. Master administrator user is required to
	 * change name.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param newusername
	 *            User's new name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, user name or new user name is null
	 */
	public void changeUsername(User master, String username, String newusername)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || newusername == null) {
			throw new IllegalArgumentException();
		}

		// Same "changeUsername" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "changeUsername", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("newName", newusername));
	}

	/**
	 * <p>
	 * Change a user's password. Master administrator user is required to change
	 * password.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param newpassword
	 *            User's new password. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, user name or new password is null
	 */
	public void changePassword(User master, String groupname, String username, Password newpassword)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// The new password is sent under "newCredentials", a different key from "credentials",
		// which is used when authenticating or creating.
		if (master == null || groupname == null || username == null || newpassword == null) {
			throw new IllegalArgumentException();
		}

		// Writes use invokeMethod with no retry.
		_client.invokeMethod(CONTEXT, "changePassword", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username),
				new Pair<String, Object>("newCredentials", newpassword));
	}

	/**
	 * <p>
	 * Change a user's password. Master administrator user is required to change
	 * password.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param newpassword
	 *            User's new password. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, user name or new password is null
	 */
	public void changePassword(User master, String username, Password newpassword) throws AsteriaClientException,
			AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || newpassword == null) {
			throw new IllegalArgumentException();
		}

		// Same "changePassword" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "changePassword", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("newCredentials", newpassword));
	}

	/**
	 * <p>
	 * Change a user's home directory. Master administrator user is required to
	 * change home directory.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param homedir
	 *            User's new home directory. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, user name or new home directory is null
	 */
	public void setHomeDirectory(User master, String groupname, String username, String homedir)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// All four arguments are required; the new home directory cannot be cleared by passing
		// null.
		if (master == null || groupname == null || username == null || homedir == null) {
			throw new IllegalArgumentException();
		}

		// This uses CallType.SET, as do setAttribute, addRole, setGroupAttribute and addGroupRole.
		// Creations, removals and renames use PROCESS. Match the call type to the operation when
		// adding methods.
		_client.invokeMethod(CONTEXT, "setHomeDirectory", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("homeDir", homedir));
	}

	/**
	 * <p>
	 * Change a user's home directory. Master administrator user is required to
	 * change home directory.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param homedir
	 *            User's new home directory. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, user name or new home directory is null
	 */
	public void setHomeDirectory(User master, String username, String homedir) throws AsteriaClientException,
			AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || homedir == null) {
			throw new IllegalArgumentException();
		}

		// Same "setHomeDirectory" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "setHomeDirectory", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("homeDir", homedir));
	}

	/// Attributes interface
	/**
	 * <p>
	 * Set a new attribute for a user. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param key
	 *            Attribute name. Cannot be null.
	 * @param o
	 *            Attribute value. Cannot be null and must be serializable.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, user name, attribute name or value is
	 *             null, or value is not serializable
	 */
	public void setAttribute(User master, String groupname, String username, String key, Object o)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// The value is shipped to the service as a request parameter, so it must implement
		// Serializable. instanceof is false for null, so a null value is rejected by both tests.
		// Only the declared type is checked here, not the contents of the value.
		if (master == null || groupname == null || username == null || key == null || o == null
				|| !(o instanceof Serializable)) {
			throw new IllegalArgumentException();
		}

		// The name and value are sent as "attrName" and "attrObject". removeAttribute sends only
		// "attrName".
		_client.invokeMethod(CONTEXT, "setAttribute", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("attrName", key),
				new Pair<String, Object>("attrObject", o));
	}

	/**
	 * <p>
	 * Set a new attribute for a user. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param key
	 *            Attribute name. Cannot be null.
	 * @param o
	 *            Attribute value. Cannot be null and must be serializable.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, user name, attribute name or value is null, or value
	 *             is not serializable
	 */
	public void setAttribute(User master, String username, String key, Object o)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name: non-null and
		// Serializable.
		if (master == null || username == null || key == null || o == null || !(o instanceof Serializable)) {
			throw new IllegalArgumentException();
		}

		// Same "setAttribute" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "setAttribute", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("attrName", key), new Pair<String, Object>("attrObject", o));
	}

	/**
	 * <p>
	 * Remove an attribute of a user. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param key
	 *            Attribute name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, user name or attribute name is null
	 */
	public void removeAttribute(User master, String groupname, String username, String key) throws AsteriaClientException,
			AsteriaClientCommunicationException, IllegalArgumentException {
		// No value is needed for removal; the attribute name alone identifies what to remove.
		if (master == null || groupname == null || username == null || key == null) {
			throw new IllegalArgumentException();
		}

		// Removal uses PROCESS, while setAttribute uses SET.
		_client.invokeMethod(CONTEXT, "removeAttribute", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("attrName", key));
	}

	/**
	 * <p>
	 * Remove an attribute of a user. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param key
	 *            Attribute name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, user name or attribute name is null
	 */
	public void removeAttribute(User master, String username, String key)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || key == null) {
			throw new IllegalArgumentException();
		}

		// Same "removeAttribute" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "removeAttribute", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("attrName", key));
	}

	/// Role interface
	/**
	 * <p>
	 * Remove all roles from a user. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name or user name is null
	 */
	public void removeRoleAll(User master, String groupname, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Only the user needs to be identified; no role argument exists for this call.
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}

		// This clears every role of the user in one request, not one role at a time.
		_client.invokeMethod(CONTEXT, "removeRoleAll", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username));
	}

	/**
	 * <p>
	 * Remove all roles from a user. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or user name is null
	 */
	public void removeRoleAll(User master, String username)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}

		// Same "removeRoleAll" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "removeRoleAll", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username));
	}

	/**
	 * <p>
	 * Remove a role from a user. Master administrator user is required to call
	 * this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param role
	 *            The role to be removed. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, user name or role is null
	 */
	public void removeRole(User master, String groupname, String username, String role)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// The role name is required; use removeRoleAll to drop every role at once.
		if (master == null || groupname == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		// Removal uses PROCESS, while addRole uses SET. The role is sent under "role".
		_client.invokeMethod(CONTEXT, "removeRole", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("role", role));
	}

	/**
	 * <p>
	 * Remove a role from a user. Master administrator user is required to call
	 * this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param role
	 *            The role to be removed. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, user name or role is null
	 */
	public void removeRole(User master, String username, String role)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		// Same "removeRole" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "removeRole", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("role", role));
	}

	/**
	 * <p>
	 * Add a new role for a user. Master administrator user is required to call
	 * this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            User's group name. Cannot be null.
	 * @param username
	 *            User's name. Cannot be null.
	 * @param role
	 *            The new role to be added. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, user name or role is null
	 */
	public void addRole(User master, String groupname, String username, String role)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// All four arguments are required; nothing is sent if any is null.
		if (master == null || groupname == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		// Adding a role uses CallType.SET, unlike removeRole, which uses PROCESS.
		_client.invokeMethod(CONTEXT, "addRole", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("username", username), new Pair<String, Object>("role", role));
	}

	/**
	 * <p>
	 * Add a new role for a user. Master administrator user is required to call
	 * this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param username
	 *            User's name. Cannot be null.
	 * @param role
	 *            The new role to be added. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, user name or role is null
	 */
	public void addRole(User master, String username, String role)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as the group-qualified overload, without the group name.
		if (master == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		// Same "addRole" request as the group overload, minus the "groupName" pair.
		_client.invokeMethod(CONTEXT, "addRole", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("username", username),
				new Pair<String, Object>("role", role));
	}

	/// User list interface
	/**
	 * <p>
	 * Get a list of user names of a group with name. The master administrator
	 * user is required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @return The string array of the users from the specified group.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public String[] getUserList(User master, String groupname) throws AsteriaClientException,
			AsteriaClientCommunicationException, IllegalArgumentException {
		// Listing needs the master user and the group name.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// Read-only, so it goes through the retry path. This overload sends no "depth" pair at
		// all, which is a different request from sending any particular depth.
		return _client.invokeMethodWithRetry(CONTEXT, "listUsers", CallType.PROCESS, String[].class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname));
	}

	/**
	 * <p>
	 * Get a list of user names of a group with name and depth of the group
	 * structure. The master administrator user is required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param depth
	 *            Depth of group structure.
	 * @return The string array of the users from the specified group.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public String[] getUserList(User master, String groupname, int depth)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// depth is a primitive and is not range-checked. Zero and negative values are boxed and
		// sent as given.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// Same "listUsers" request as the overload without depth, plus a "depth" pair holding the
		// boxed int.
		return _client.invokeMethodWithRetry(CONTEXT, "listUsers", CallType.PROCESS, String[].class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("depth", depth));
	}

	/// Group check
	/**
	 * <p>
	 * Check if a group exists with a name. The master administrator user is
	 * required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @return true if the group exists. false if not.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public boolean existGroup(User master, String groupname)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Both arguments are required before the lookup is sent.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// Read-only, so it uses the retry path. The Boolean reply is unboxed to a primitive for
		// the caller.
		return _client.invokeMethodWithRetry(CONTEXT, "existGroup", CallType.PROCESS, Boolean.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname))
				.booleanValue();
	}

	/// Get group
	/**
	 * <p>
	 * Get a group object with a name. The master administrator user is
	 * required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @return Group object.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public Group getGroup(User master, String groupname)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Both arguments are required before the lookup is sent.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// Group lookup uses the "groupObject" service method, the counterpart of "userObject" for
		// users. It is read-only, so it goes through the retry path.
		return _client.invokeMethodWithRetry(CONTEXT, "groupObject", CallType.PROCESS, Group.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname));
	}

	/// Create group
	/**
	 * <p>
	 * Create a group with password. The master administrator user is required
	 * to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param password
	 *            Password of the group. Cannot be null.
	 * @return Group object which has been just created.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name or password is null
	 */
	public Group createGroup(User master, String groupname, Password password)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// The group password is required, just like a user's password in createUser.
		if (master == null || groupname == null || password == null) {
			throw new IllegalArgumentException();
		}

		// Sent once with invokeMethod. The password uses the same "credentials" key as user
		// creation.
		return _client.invokeMethod(CONTEXT, "createGroup", CallType.PROCESS, Group.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("credentials", password));
	}

	/**
	 * <p>
	 * Create a group with password and home directory. The master
	 * administrator user is required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param password
	 *            Password of the group. Cannot be null.
	 * @param homedir
	 *            Home directory of the group. Cannot be null.
	 * @return Group object which has been just created.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, password or home directory is null
	 */
	public Group createGroup(User master, String groupname, Password password, String homedir)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// homedir is mandatory in this overload. Use the three-argument overload to omit "homeDir"
		// from the request entirely.
		if (master == null || groupname == null || password == null || homedir == null) {
			throw new IllegalArgumentException();
		}

		// Adds the "homeDir" pair; the other keys match the plain createGroup call.
		return _client.invokeMethod(CONTEXT, "createGroup", CallType.PROCESS, Group.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("credentials", password), new Pair<String, Object>("homeDir", homedir));
	}

	/// Remove group
	/**
	 * <p>
	 * Remove a group with name. The master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public void removeGroup(User master, String groupname)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Both arguments are required; nothing is sent if either is null.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// Group removal is a write and is sent once.
		_client.invokeMethod(CONTEXT, "removeGroup", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname));
	}

	/// Group attribute
	/**
	 * <p>
	 * Set a new attribute for a group. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param key
	 *            Attribute name. Cannot be null.
	 * @param o
	 *            Attribute value. Cannot be null and must be serializable.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name, attribute name or value is null, or value
	 *             is not serializable
	 */
	public void setGroupAttribute(User master, String groupname, String key, Object o)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Same rule as setAttribute for users: the value must be non-null and Serializable, and
		// instanceof already rejects null.
		if (master == null || groupname == null || key == null || o == null || !(o instanceof Serializable)) {
			throw new IllegalArgumentException();
		}

		// Group attributes reuse the "attrName" and "attrObject" keys from the user attribute
		// calls, without a "username" pair.
		_client.invokeMethod(CONTEXT, "setGroupAttribute", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("attrName", key), new Pair<String, Object>("attrObject", o));
	}

	/**
	 * <p>
	 * Remove an attribute of a group. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param key
	 *            Attribute name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name or attribute name is null
	 */
	public void removeGroupAttribute(User master, String groupname, String key)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// No value is needed for removal; the attribute name alone identifies it.
		if (master == null || groupname == null || key == null) {
			throw new IllegalArgumentException();
		}

		// Removal uses PROCESS, while setGroupAttribute uses SET.
		_client.invokeMethod(CONTEXT, "removeGroupAttribute", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("attrName", key));
	}

	/// Group role
	/**
	 * <p>
	 * Remove all the roles from a group of users. Master administrator user is
	 * required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public void removeGroupRoleAll(User master, String groupname)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Only the group needs to be identified; there is no role argument for this call.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// This clears every role of the group in one request.
		_client.invokeMethod(CONTEXT, "removeGroupRoleAll", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname));
	}

	/**
	 * <p>
	 * Remove a role from a group of users. Master administrator user is
	 * required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param role
	 *            The role to be removed. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name or role is null
	 */
	public void removeGroupRole(User master, String groupname, String role)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// The role name is required; use removeGroupRoleAll to drop every role at once.
		if (master == null || groupname == null || role == null) {
			throw new IllegalArgumentException();
		}

		// Removal uses PROCESS, while addGroupRole uses SET.
		_client.invokeMethod(CONTEXT, "removeGroupRole", CallType.PROCESS, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("role", role));
	}

	/**
	 * <p>
	 * Add a role to a group of users. Master administrator user is required to
	 * call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param role
	 *            The role to be added. Cannot be null.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master, group name or role is null
	 */
	public void addGroupRole(User master, String groupname, String role)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// All three arguments are required; nothing is sent if any is null.
		if (master == null || groupname == null || role == null) {
			throw new IllegalArgumentException();
		}

		// Adding a role uses CallType.SET, like addRole for users.
		_client.invokeMethod(CONTEXT, "addGroupRole", CallType.SET, Void.class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("role", role));
	}

	/// Group list
	/**
	 * <p>
	 * Get a list of group names of a group with a name. The master
	 * administrator user is required to call this method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @return Group names of a group.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public String[] getGroupList(User master, String groupname)
			throws AsteriaClientException, AsteriaClientCommunicationException, IllegalArgumentException {
		// Listing needs the master user and the group name.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// Read-only, so it uses the retry path. No "depth" pair is sent in this overload.
		return _client.invokeMethodWithRetry(CONTEXT, "listGroups", CallType.PROCESS, String[].class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname));
	}

	/**
	 * <p>
	 * Get a list of group names of a group with a name and the depth of the
	 * group structure. The master administrator user is required to call this
	 * method.
	 * </p>
	 *
	 * @param master
	 *            Master administrator user for Asteria
	 * @param groupname
	 *            Group name. Cannot be null.
	 * @param depth
	 *            Depth of group structure.
	 * @return Group names of a group.
	 * @throws AsteriaClientException
	 *             exception while calling a RESTful service
	 * @throws AsteriaClientCommunicationException
	 *             communication error while calling
	 * @throws IllegalArgumentException
	 *             master or group name is null
	 */
	public String[] getGroupList(User master, String groupname, int depth) throws AsteriaClientException,
			AsteriaClientCommunicationException, IllegalArgumentException {
		// depth is not range-checked. Zero and negative values are forwarded as given.
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		// Same "listGroups" request as the overload without depth, plus a "depth" pair holding the
		// boxed int.
		return _client.invokeMethodWithRetry(CONTEXT, "listGroups", CallType.PROCESS, String[].class,
				new Pair<String, Object>("master", master), new Pair<String, Object>("groupName", groupname),
				new Pair<String, Object>("depth", depth));
	}
}
