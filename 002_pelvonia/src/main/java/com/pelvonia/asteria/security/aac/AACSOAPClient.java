/*
 * Forwards user, group, role, password and attribute administration requests to a remote SOAP
 * service identified by AAC_TARGETOBJECTURI. Each constructor creates the shared SOAPClient from a
 * URL and then calls _init, which registers the value-type mappings that every later call relies
 * on. Nearly every public method rejects null arguments with IllegalArgumentException before any
 * network traffic, then calls the remote method of the same name and casts the reply. Methods that
 * send an arbitrary attribute value or a home directory build the call argument by argument with
 * explicit types instead of using invokeMethod. Most operations come in pairs that differ only in
 * whether a group name is sent.
 */
package com.pelvonia.asteria.security.aac;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.soap.SOAPClient;
import com.pelvonia.asteria.soap.ServiceURL;
import com.pelvonia.asteria.soap.serializer.List;
import com.pelvonia.asteria.soap.serializer.Serializable;

import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.Serializer;

/**
 * Holds no per-request state beyond the client, so one instance can issue any sequence of calls
 * once constructed.
 */
public class AACSOAPClient {
	/**
	 * Shared by every method; each constructor assigns it before _init runs, so it is non-null for
	 * all public calls.
	 */
	private SOAPClient _client = null;

	/**
	 * Target object URI passed as the first argument of every remote call in this class.
	 */
	public static final String AAC_TARGETOBJECTURI = "urn:asteria-aac";
	/**
	 * Namespace under which all six type mappings in _init are registered.
	 */
	public static final String AAC_NAMESPACE = "http://www.pelvonia.com/asteria/aac";
	
	private static final String SERVICE_NAME = "ars";
	/**
	 * Resource key handed to ResourceManager to find the deploy file that holds the service URL.
	 */
	private static final String CONF_NAME = "FLOW_CONF_AAC_IFX";
	
	/**
	 * Resolves the URL in a fixed order: the system property asteria.aac.url wins, and only when
	 * it is absent is the deploy file consulted.
	 */
	public AACSOAPClient() throws IllegalStateException {
		String url = System.getProperty("asteria.aac.url");
		
		if (url == null) {
			try {
				url = ServiceURL.get(ResourceManager.getInstance().getDeployFileName(CONF_NAME));
			}
			catch (ResourceNotFoundException ex1) {
				throw new IllegalStateException(ex1);
			}
		}
		
		// Catches the case where the lookup succeeds but yields no URL; this exception carries no
		// message or cause.
		if (url == null) {
			throw new IllegalStateException();
		}
		
		// The client must exist before _init, since _init registers mappings on it.
		_client = new SOAPClient(url);
		_init();
	}

	/**
	 * Uses the given URL as is, with no null check and no property or deploy-file fallback.
	 */
	public AACSOAPClient(String url) {
		_client = new SOAPClient(url);
		_init();
	}
	
	/**
	 * The username and password go to SOAPClient along with the URL.
	 */
	public AACSOAPClient(String url, String username, String password) {
		_client = new SOAPClient(url, username, password);
		_init();
	}
	
	/**
	 * Each serializer object is registered as both serializer and deserializer for its type, hence
	 * the cast of the same instance to Deserializer.
	 */
	private void _init() {
		Serializer serser = new Serializable();
		_client.addMapType(java.io.Serializable.class, AAC_NAMESPACE, serser, (Deserializer)serser);
		
		// The List class from the SOAP serializer package is mapped for java.util.List, not for
		// itself.
		Serializer listser = new List();
		_client.addMapType(java.util.List.class, AAC_NAMESPACE, listser, (Deserializer)listser);
		
		// User, Group, Password and Role are all exchanged as arguments or results below, so each
		// needs a mapping here.
		Serializer userser = new UserSerializer();
		_client.addMapType(User.class, AAC_NAMESPACE, userser, (Deserializer)userser);
		
		Serializer groupser = new GroupSerializer();
		_client.addMapType(Group.class, AAC_NAMESPACE, groupser, (Deserializer)groupser);
		
		Serializer passser = new PasswordSerializer();
		_client.addMapType(Password.class, AAC_NAMESPACE, passser, (Deserializer)passser);
		
		Serializer roleser = new RoleSerializer();
		_client.addMapType(Role.class, AAC_NAMESPACE, roleser, (Deserializer)roleser);
	}
	
	/**
	 * The reply is cast to Boolean and unboxed, so a non-Boolean reply throws ClassCastException
	 * and a null reply throws NullPointerException.
	 */
	public boolean existUser(User master, String groupname, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}
		
		return ((Boolean)_client.invokeMethod(AAC_TARGETOBJECTURI, "existUser", master, groupname, username)).booleanValue();
	}
	
	public boolean existUser(User master, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}
		
		return ((Boolean)_client.invokeMethod(AAC_TARGETOBJECTURI, "existUser", master, username)).booleanValue();
	}

	/**
	 * The one lookup form whose arguments include a Password and no master User; the group name is
	 * checked along with the credentials.
	 */
	public User getUser(String groupname, String username, Password password) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (groupname == null || username == null || password == null) {
			throw new IllegalArgumentException();
		}
		
		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "getUser", groupname, username, password);
	}

	/**
	 * Same as the three-argument form but without a group name.
	 */
	public User getUser(String username, Password password) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (username == null || password == null) {
			throw new IllegalArgumentException();
		}
		
		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "getUser", username, password);
	}

	
	/**
	 * Lookup performed on behalf of a master user rather than with the target user's password.
	 */
	public User getUser(User master, String groupname, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}
		
		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "getUser", master, groupname, username);
	}

	public User getUser(User master, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}
		
		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "getUser", master, username);
	}

	
	/**
	 * Every argument, including the password, must be non-null; the result is whatever User the
	 * service returns, cast without checking.
	 */
	public User createUser(User master, String groupname, String username, Password password) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || password == null) {
			throw new IllegalArgumentException();
		}

		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "createUser", master, groupname, username, password);
	}
	
	public User createUser(User master, String username, Password password) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || password == null) {
			throw new IllegalArgumentException();
		}

		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "createUser", master, username, password);
	}
	
	/**
	 * Adds a home directory argument, which is also required to be non-null.
	 */
	public User createUser(User master, String groupname, String username, Password password, String homedir) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || password == null || homedir == null) {
			throw new IllegalArgumentException();
		}

		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "createUser", master, groupname, username, password, homedir);
	}
	
	public User createUser(User master, String username, Password password, String homedir) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || password == null || homedir == null) {
			throw new IllegalArgumentException();
		}

		return (User)_client.invokeMethod(AAC_TARGETOBJECTURI, "createUser", master, username, password, homedir);
	}
	
	/**
	 * Any reply is discarded; failure is reported only through the declared SOAP exceptions.
	 */
	public void removeUser(User master, String groupname, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeUser", master, groupname, username);
	}

	public void removeUser(User master, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeUser", master, username);
	}

	/**
	 * Both the current and the new name must be non-null.
	 */
	public void changeUsername(User master, String groupname, String username, String newusername) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || newusername == null) {
			throw new IllegalArgumentException();
		}
		_client.invokeMethod(AAC_TARGETOBJECTURI, "changeUsername", master, groupname, username, newusername);
	}
	
	public void changeUsername(User master, String username, String newusername) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || newusername == null) {
			throw new IllegalArgumentException();
		}
		_client.invokeMethod(AAC_TARGETOBJECTURI, "changeUsername", master, username, newusername);
	}
	
	/**
	 * The new password is sent as a Password object, using the mapping registered in _init.
	 */
	public void changePassword(User master, String groupname, String username, Password newpassword) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || newpassword == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "changePassword", master, groupname, username, newpassword);
	}
	
	public void changePassword(User master, String username, Password newpassword) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || newpassword == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "changePassword", master, username, newpassword);
	}
	
	/**
	 * Builds the call explicitly, declaring String.class for each text argument; arguments are
	 * added in the same order the other overloads pass them: master, group, user, value.
	 */
	public void setHomeDirectory(User master, String groupname, String username, String homedir) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || homedir == null) {
			throw new IllegalArgumentException();
		}
		
		SOAPClient.SOAPCall call = _client.getCall(AAC_TARGETOBJECTURI, "setHomeDirectory");
		call.addArgument(User.class, master);
		call.addArgument(String.class, groupname);
		call.addArgument(String.class, username);
		call.addArgument(String.class, homedir);
		
		// Nothing is sent until invoke; any reply is ignored.
		call.invoke();
	}

	/**
	 * Group-less variant; the argument list is one shorter but keeps the same relative order.
	 */
	public void setHomeDirectory(User master, String username, String homedir) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || homedir == null) {
			throw new IllegalArgumentException();
		}
		
		SOAPClient.SOAPCall call = _client.getCall(AAC_TARGETOBJECTURI, "setHomeDirectory");
		call.addArgument(User.class, master);
		call.addArgument(String.class, username);
		call.addArgument(String.class, homedir);
		
		call.invoke();
	}
	
	/**
	 * Besides the null checks, the value must implement java.io.Serializable, because it is
	 * declared with that type below; for example an Integer passes, while a plain Object fails.
	 */
	public void setAttribute(User master, String groupname, String username, String key, Object o) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || key == null || o == null || !(o instanceof java.io.Serializable)) {
			throw new IllegalArgumentException();
		}
		
		SOAPClient.SOAPCall call = _client.getCall(AAC_TARGETOBJECTURI, "setAttribute");
		call.addArgument(User.class, master);
		call.addArgument(String.class, groupname);
		call.addArgument(String.class, username);
		call.addArgument(String.class, key);
		// Declaring the value as java.io.Serializable pairs it with the Serializable mapping
		// registered in _init, whatever its concrete class.
		call.addArgument(java.io.Serializable.class, o);
		
		call.invoke();
	}

	/**
	 * Same checks and argument order as the group form, minus the group name.
	 */
	public void setAttribute(User master, String username, String key, Object o) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || key == null || o == null || !(o instanceof java.io.Serializable)) {
			throw new IllegalArgumentException();
		}
		
		SOAPClient.SOAPCall call = _client.getCall(AAC_TARGETOBJECTURI, "setAttribute");
		call.addArgument(User.class, master);
		call.addArgument(String.class, username);
		call.addArgument(String.class, key);
		call.addArgument(java.io.Serializable.class, o);
		
		call.invoke();
	}

	/**
	 * Only the key identifies what to remove; no value is needed.
	 */
	public void removeAttribute(User master, String groupname, String username, String key) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || key == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeAttribute", master, groupname, username, key);
	}

	public void removeAttribute(User master, String username, String key) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || key == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeAttribute", master, username, key);
	}

	/**
	 * Removes every role of the user in one call, where removeRole removes one named role.
	 */
	public void removeRoleAll(User master, String groupname, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeRoleAll", master, groupname, username);
	}

	public void removeRoleAll(User master, String username) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeRoleAll", master, username);
	}

	/**
	 * The role is passed by name as a String, not as a Role object.
	 */
	public void removeRole(User master, String groupname, String username, String role) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeRole", master, groupname, username, role);
	}

	public void removeRole(User master, String username, String role) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeRole", master, username, role);
	}

	/**
	 * Like removeRole, the role goes by name.
	 */
	public void addRole(User master, String groupname, String username, String role) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "addRole", master, groupname, username, role);
	}

	public void addRole(User master, String username, String role) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || username == null || role == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "addRole", master, username, role);
	}

	/**
	 * The reply is cast to String[]; a null reply is returned as null, and any other type fails
	 * with ClassCastException.
	 */
	public String[]	getUserList(User master, String groupname) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		return (String[])_client.invokeMethod(AAC_TARGETOBJECTURI, "getUserList", master, groupname);
	}

	/**
	 * depth is boxed into an Integer and forwarded unchecked, so zero or negative values reach the
	 * service as given.
	 */
	public String[]	getUserList(User master, String groupname, int depth) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		return (String[])_client.invokeMethod(AAC_TARGETOBJECTURI, "getUserList", master, groupname, new Integer(depth));
	}
	
	/**
	 * Unboxed the same way as existUser, with the same failures on a null or non-Boolean reply.
	 */
	public boolean existGroup(User master, String groupname) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		return ((Boolean)_client.invokeMethod(AAC_TARGETOBJECTURI, "existGroup", master, groupname)).booleanValue();
	}

	/**
	 * Returns the service's Group cast without checking.
	 */
	public Group getGroup(User master, String groupname) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		return (Group)_client.invokeMethod(AAC_TARGETOBJECTURI, "getGroup", master, groupname);
	}

	/**
	 * The group's password is required, much as createUser requires a user password.
	 */
	public Group createGroup(User master, String groupname, Password password) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || password == null) {
			throw new IllegalArgumentException();
		}
		
		return (Group)_client.invokeMethod(AAC_TARGETOBJECTURI, "createGroup", master, groupname, password);
	}

	/**
	 * Adds a non-null home directory to the three-argument form.
	 */
	public Group createGroup(User master, String groupname, Password password, String homedir) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || password == null || homedir == null) {
			throw new IllegalArgumentException();
		}
		
		return (Group)_client.invokeMethod(AAC_TARGETOBJECTURI, "createGroup", master, groupname, password, homedir);
	}

	/**
	 * Any reply is discarded.
	 */
	public void removeGroup(User master, String groupname) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeGroup", master, groupname);
	}

	/**
	 * Same Serializable requirement and explicit argument typing as setAttribute, applied to a
	 * group.
	 */
	public void setGroupAttribute(User master, String groupname, String key, Object o) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || key == null || o == null || !(o instanceof java.io.Serializable)) {
			throw new IllegalArgumentException();
		}
		
		SOAPClient.SOAPCall call = _client.getCall(AAC_TARGETOBJECTURI, "setGroupAttribute");
		call.addArgument(User.class, master);
		call.addArgument(String.class, groupname);
		call.addArgument(String.class, key);
		call.addArgument(java.io.Serializable.class, o);
		
		call.invoke();
	}

	/**
	 * Needs only the key, as removeAttribute does.
	 */
	public void removeGroupAttribute(User master, String groupname, String key) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || key == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeGroupAttribute", master, groupname, key);
	}

	/**
	 * Clears all of the group's roles, where removeGroupRole clears one named role.
	 */
	public void removeGroupRoleAll(User master, String groupname) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeGroupRoleAll", master, groupname);
	}

	/**
	 * Role passed by name.
	 */
	public void removeGroupRole(User master, String groupname, String role) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || role == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "removeGroupRole", master, groupname, role);
	}

	/**
	 * Role passed by name.
	 */
	public void addGroupRole(User master, String groupname, String role) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null || role == null) {
			throw new IllegalArgumentException();
		}

		_client.invokeMethod(AAC_TARGETOBJECTURI, "addGroupRole", master, groupname, role);
	}

	/**
	 * Same casting behaviour as getUserList.
	 */
	public String[]	getGroupList(User master, String groupname) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		return (String[])_client.invokeMethod(AAC_TARGETOBJECTURI, "getGroupList", master, groupname);
	}

	/**
	 * As with getUserList, depth is boxed and sent without range checks.
	 */
	public String[]	getGroupList(User master, String groupname, int depth) throws IllegalArgumentException, ASOAPException, ASOAPFaultException {
		if (master == null || groupname == null) {
			throw new IllegalArgumentException();
		}

		return (String[])_client.invokeMethod(AAC_TARGETOBJECTURI, "getGroupList", master, groupname, new Integer(depth));
	}
}
