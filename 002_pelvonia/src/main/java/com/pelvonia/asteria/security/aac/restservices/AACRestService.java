/*
 * Exposes user and group account management over REST by forwarding each annotated endpoint to the
 * service returned by AACServiceInstance.get(). The service is looked up again on every call, and
 * no reference to it is kept here. Request values are bound by name through @ApiParam. Where a
 * parameter is marked required = false, a null value picks the service overload without that
 * argument, and a non-null value picks the one with it. Each endpoint catches
 * IllegalArgumentException and the checked exceptions it lists and rethrows them as RestException
 * with status 500, so a client sees the same status for a missing user, a name clash or a bad
 * password.
 */
package com.pelvonia.asteria.security.aac.restservices;

import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.security.aac.AACServiceInstance;
import com.pelvonia.asteria.security.aac.AlreadyExistGroupException;
import com.pelvonia.asteria.security.aac.AlreadyExistUserException;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.GroupNotFoundException;
import com.pelvonia.asteria.security.aac.InvalidPasswordException;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.RealmException;
import com.pelvonia.asteria.security.aac.RoleException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.UserNotFoundException;

/**
 * Has no fields, and every endpoint is static, so any instance of this class carries no
 * per-request state.
 */
public class AACRestService extends AscoreRestService {
	/**
	 * The constructor does nothing, since there is nothing to initialise.
	 */
	public AACRestService(){}

	// User

	@Api(url = "/existUser", httpMethod = HttpMethod.POST)
	public static boolean existUser(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username)
		throws RestException{
		// Other unchecked exceptions, such as a NullPointerException, are not in the catch list
		// and propagate without being wrapped into a RestException.
		try {
			// Only null selects the overload without a group; an empty string is not null, so ""
			// is passed on as a group name.
			if (groupname == null){
				return AACServiceInstance.get().existUser(master, username);
			}else{
				return AACServiceInstance.get().existUser(master, groupname, username);
			}
		}catch(IllegalArgumentException | RoleException | RealmException e){
			// The caught exception is handed to RestException unchanged along with the status, and
			// every endpoint below repeats this pattern with its own catch list.
			throw new RestException(500, e);
		}
	}

	/**
	 * The only endpoint in this class that takes no master User; the caller is identified by
	 * username and Password alone.
	 */
	@Api(url = "/getUser", httpMethod = HttpMethod.POST)
	public static User getUser(
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("credentials") Password password)
		throws RestException {
		try {
			if (groupname == null){
				return AACServiceInstance.get().getUser(username, password);
			}else{
				return AACServiceInstance.get().getUser(groupname, username, password);
			}
		} catch (IllegalArgumentException | GroupNotFoundException | UserNotFoundException | InvalidPasswordException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Shares the Java name getUser with the method above but is a different overload (User,
	 * String, String rather than String, String, Password), and it is reached through its own URL.
	 */
	@Api(url = "/userObject", httpMethod = HttpMethod.POST)
	public static User getUser(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username)
		throws RestException {
		try {
			if (groupname == null){
				return AACServiceInstance.get().getUser(master, username);
			}else{
				return AACServiceInstance.get().getUser(master, groupname, username);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}
	}

	@Api(url = "/createUser", httpMethod = HttpMethod.POST)
	public static User createUser(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("credentials") Password password,
			@ApiParam(value = "homeDir", required = false) String homedir)
		throws RestException{
		// With two optional parameters there are four branches; for example groupName null and
		// homeDir "/data" reaches createUser(master, username, password, homedir).
		try {
			if (groupname == null) {
				if (homedir == null) {
					return AACServiceInstance.get().createUser(master, username, password);
				}else{
					return AACServiceInstance.get().createUser(master, username, password, homedir);
				}
			}else{
				if (homedir == null) {
					// This call and the homeDir call in the other branch both take four arguments,
					// but their types come in a different order (User, String, String, Password
					// versus User, String, Password, String), which is what lets Java pick the
					// right overload.
					return AACServiceInstance.get().createUser(master, groupname, username, password);
				}else{
					return AACServiceInstance.get().createUser(master, groupname, username, password, homedir);
				}
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | AlreadyExistUserException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/removeUser", httpMethod = HttpMethod.POST)
	public static void removeUser(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username)
		throws RestException{
		// Returns nothing on success; any failure reaches the client only as the RestException
		// thrown below.
		try {
			if (groupname == null){
				AACServiceInstance.get().removeUser(master, username);
			}else{
				AACServiceInstance.get().removeUser(master, groupname, username);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/changeUsername", httpMethod = HttpMethod.POST)
	public static void changeUsername(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("newName") String newusername)
		throws RestException {
		// The catch list includes AlreadyExistUserException, so a clash with an existing name
		// reported by the service also surfaces as a 500.
		try {
			if (groupname == null){
				AACServiceInstance.get().changeUsername(master, username, newusername);
			}else{
				AACServiceInstance.get().changeUsername(master, groupname, username, newusername);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException | AlreadyExistUserException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/changePassword", httpMethod = HttpMethod.POST)
	public static void changePassword(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("newCredentials") Password newpassword)
		throws RestException {
		// The new Password is forwarded without any check in this class; the current credentials
		// are not part of the request.
		try {
			if (groupname == null){
				AACServiceInstance.get().changePassword(master, username, newpassword);
			}else{
				AACServiceInstance.get().changePassword(master, groupname, username, newpassword);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}
	}

	/**
	 * Mapped to PUT, and homeDir is required here, whereas in createUser it is optional.
	 */
	@Api(url = "/setHomeDirectory", httpMethod = HttpMethod.PUT)
	public static void setHomeDirectory(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("homeDir") String homedir)
		throws RestException {
		try {
			if (groupname == null){
				AACServiceInstance.get().setHomeDirectory(master, username, homedir);
			}else{
				AACServiceInstance.get().setHomeDirectory(master, groupname, username, homedir);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/setAttribute", httpMethod = HttpMethod.PUT)
	public static void setAttribute(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("attrName") String key,
			@ApiParam("attrObject") Object o)
		throws RestException {
		// attrObject is declared as Object, so whatever value the parameter binding produces is
		// passed to the service unchanged.
		try {
			if (groupname == null){
				AACServiceInstance.get().setAttribute(master, username, key, o);
			}else{
				AACServiceInstance.get().setAttribute(master, groupname, username, key, o);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/removeAttribute", httpMethod = HttpMethod.POST)
	public static void removeAttribute(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("attrName") String key)
		throws RestException {
		// Only the attribute name is needed to remove an attribute; the stored value is not sent.
		try {
			if (groupname == null){
				AACServiceInstance.get().removeAttribute(master, username, key);
			}else{
				AACServiceInstance.get().removeAttribute(master, groupname, username, key);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}
	}

	@Api(url = "/removeRoleAll", httpMethod = HttpMethod.POST)
	public static void removeRoleAll(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username)
		throws RestException {
		// Takes no role argument, unlike removeRole below, which names a single role.
		try {
			if (groupname == null){
				AACServiceInstance.get().removeRoleAll(master, username);
			}else{
				AACServiceInstance.get().removeRoleAll(master, groupname, username);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}
	}

	@Api(url = "/removeRole", httpMethod = HttpMethod.POST)
	public static void removeRole(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("role") String role)
		throws RestException {
		// The role travels as a plain String, with no parsing or validation in this class.
		try {
			if (groupname == null){
				AACServiceInstance.get().removeRole(master, username, role);
			}else{
				AACServiceInstance.get().removeRole(master, groupname, username, role);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500, e);
		}		
	}

	@Api(url = "/addRole", httpMethod = HttpMethod.PUT)
	public static void addRole(
			@ApiParam("master") User master,
			@ApiParam(value = "groupName", required = false) String groupname,
			@ApiParam("username") String username,
			@ApiParam("role") String role)
		throws RestException {
		// Same parameters as removeRole, but mapped to PUT rather than POST.
		try {
			if (groupname == null){
				AACServiceInstance.get().addRole(master, username, role);
			}else{
				AACServiceInstance.get().addRole(master, groupname, username, role);
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException | UserNotFoundException e) {
			throw new RestException(500,e);
		}
	}

	@Api(url = "/listUsers", httpMethod = HttpMethod.POST)
	public static String[] getUserList(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname,
			@ApiParam(value = "depth", required = false) Integer depth)
		throws RestException {
		// Here groupName is required while depth is optional; because depth is a boxed Integer, a
		// missing value arrives as null.
		try{
			// The null test must come before depth.intValue(), because unboxing null would throw a
			// NullPointerException, which the catch below does not wrap; for example depth 2 goes
			// to the three-argument overload with int 2.
			if (depth == null){
				return AACServiceInstance.get().getUserList(master, groupname);
			}else{
				return AACServiceInstance.get().getUserList(master, groupname, depth.intValue());
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500,e);
		}
	}

	// Group
	
	@Api(url = "/existGroup", httpMethod = HttpMethod.POST)
	public static boolean existGroup(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname)
		throws RestException {
		// Group endpoints have no optional groupName: the group is always named, so there is no
		// overload choice to make.
		try{
			return AACServiceInstance.get().existGroup(master, groupname);
		} catch (IllegalArgumentException | RoleException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/groupObject", httpMethod = HttpMethod.POST)
	public static Group getGroup(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname)
		throws RestException {
		// Returns the Group object from the service as is; serialising it for the response is left
		// to the REST layer.
		try{
			return AACServiceInstance.get().getGroup(master, groupname);
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500, e);
		}
	}

	@Api(url = "/createGroup", httpMethod = HttpMethod.POST)
	public static Group createGroup(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname,
			@ApiParam("credentials") Password password,
			@ApiParam(value = "homeDir", required = false) String homedir)
		throws RestException {
		// Only homeDir is optional here, so there are two branches instead of the four in
		// createUser.
		try{
			if (homedir == null){
				return AACServiceInstance.get().createGroup(master, groupname, password);
			}else{
				return AACServiceInstance.get().createGroup(master, groupname, password, homedir);
			}
		} catch (IllegalArgumentException | RoleException | AlreadyExistGroupException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/removeGroup", httpMethod = HttpMethod.POST)
	public static void removeGroup(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname)
		throws RestException {
		// Takes no credentials; the master User and the group name are the only inputs.
		try{
			AACServiceInstance.get().removeGroup(master, groupname);
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/setGroupAttribute", httpMethod = HttpMethod.PUT)
	public static void setGroupAttribute(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname,
			@ApiParam("attrName") String key,
			@ApiParam("attrObject") Object o)
		throws RestException {
		// The group counterpart of setAttribute, also mapped to PUT and also forwarding the Object
		// value untouched.
		try{
			AACServiceInstance.get().setGroupAttribute(master, groupname, key, o);
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/removeGroupAttribute", httpMethod = HttpMethod.POST)
	public static void removeGroupAttribute(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname,
			@ApiParam("attrName") String key)
		throws RestException {
		// Catches the same three exception types as the other group mutators below.
		try{
			AACServiceInstance.get().removeGroupAttribute(master, groupname, key);
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500, e);
		}		
	}
	
	@Api(url = "/removeGroupRoleAll", httpMethod = HttpMethod.POST)
	public static void removeGroupRoleAll(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname)
		throws RestException {
		// Takes no role name, unlike removeGroupRole below, which names a single role.
		try{
			AACServiceInstance.get().removeGroupRoleAll(master, groupname);
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500, e);
		}
	}

	@Api(url = "/removeGroupRole", httpMethod = HttpMethod.POST)
	public static void removeGroupRole(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname,
			@ApiParam("role") String role)
		throws RestException {
		// Mapped to POST, while its counterpart addGroupRole uses PUT.
		try{
			AACServiceInstance.get().removeGroupRole(master, groupname, role);
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500, e);
		}
	}

	@Api(url = "/addGroupRole", httpMethod = HttpMethod.PUT)
	public static void addGroupRole(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname,
			@ApiParam("role") String role)
		throws RestException {
		try{
			// The group counterpart of addRole, forwarding the role String as received.
			AACServiceInstance.get().addGroupRole(master, groupname, role);
		}catch(IllegalArgumentException | RoleException | GroupNotFoundException e){
			throw new RestException(500, e);
		}
	}
	
	@Api(url = "/listGroups", httpMethod = HttpMethod.POST)
	public static String[] getGroupList(
			@ApiParam("master") User master,
			@ApiParam("groupName") String groupname,
			@ApiParam(value = "depth", required = false) Integer depth)
		throws RestException {
		// Follows the same depth handling as getUserList: null picks the two-argument overload,
		// and the int is unboxed only on the non-null branch.
		try{
			if (depth == null){
				return AACServiceInstance.get().getGroupList(master, groupname);
			}else{ 
				return AACServiceInstance.get().getGroupList(master, groupname, depth.intValue());
			}
		} catch (IllegalArgumentException | RoleException | GroupNotFoundException e) {
			throw new RestException(500,e);
		}
	}
}
