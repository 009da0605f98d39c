/*
 * Exposes the access-control operations as static methods, each of which calls
 * AACServiceInstance.get() and forwards its arguments to the service method of the same name and
 * parameter list, returning its result unchanged. The class has no fields, so the only shared
 * state is the object that get() returns, looked up afresh on every call. User operations come in
 * pairs: one takes an explicit groupname and one omits it. Group operations take the group name
 * alone. No method catches anything, so every declared exception reaches the caller exactly as the
 * service throws it.
 */
package com.pelvonia.asteria.security.aac;

/**
 * All members are static delegations, and the instance is fetched inside each method instead of
 * being held, so if get() starts returning a different object, the next call through any method
 * uses it.
 */
public class AACSOAPServer {
	/**
	 * Returns the service's boolean as is. This pair declares RealmException and no
	 * GroupNotFoundException, so callers must handle a different exception set than getUser's.
	 */
	public static boolean existUser(User master, String groupname, String username)
			throws IllegalArgumentException, RoleException, RealmException {
		return AACServiceInstance.get().existUser(master, groupname, username);
	}
	
	public static boolean existUser(User master, String username)
			throws IllegalArgumentException, RoleException, RealmException {
		return AACServiceInstance.get().existUser(master, username);
	}
	
	/**
	 * Both password overloads are the only ones that take no master User. The caller proves
	 * identity with the Password, so they declare InvalidPasswordException but not RoleException.
	 */
	public static User getUser(String groupname, String username, Password password)
			throws IllegalArgumentException, GroupNotFoundException, UserNotFoundException, InvalidPasswordException {
		return AACServiceInstance.get().getUser(groupname, username, password);
	}
	
	public static User getUser(String username, Password password)
			throws IllegalArgumentException, GroupNotFoundException, UserNotFoundException, InvalidPasswordException {
		return AACServiceInstance.get().getUser(username, password);
	}
	
	/**
	 * Both master overloads fetch the user on behalf of master instead of by password, so they
	 * declare RoleException in place of InvalidPasswordException.
	 */
	public static User getUser(User master, String groupname, String username)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		return AACServiceInstance.get().getUser(master, groupname, username);
	}
	
	public static User getUser(User master, String username)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		return AACServiceInstance.get().getUser(master, username);
	}
			 
	/**
	 * The four createUser overloads cover with or without groupname and with or without homedir.
	 * Every variant returns the User the service created, without changing it.
	 */
	public static User createUser(User master, String groupname, String username, Password password)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException {
		return AACServiceInstance.get().createUser(master, groupname, username, password);
	}
	
	public static User createUser(User master, String username, Password password)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException {
		return AACServiceInstance.get().createUser(master, username, password);
	}
	
	/**
	 * homedir is forwarded unchanged with no check here, so an empty or null value reaches the
	 * service as given.
	 */
	public static User createUser(User master, String groupname, String username, Password password, String homedir)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException {
		return AACServiceInstance.get().createUser(master, groupname, username, password, homedir);
	}
	
	public static User createUser(User master, String username, Password password, String homedir)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException {
		return AACServiceInstance.get().createUser(master, username, password, homedir);
	}
	
	/**
	 * Success is shown only by the absence of an exception, because the result is void.
	 */
	public static void removeUser(User master, String groupname, String username)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeUser(master, groupname, username);
	}
	
	public static void removeUser(User master, String username)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeUser(master, username);
	}
	
	/**
	 * Declares AlreadyExistUserException as well as the not-found exceptions, since both the old
	 * name and newusername are handed to the service.
	 */
	public static void changeUsername(User master, String groupname, String username, String newusername)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, AlreadyExistUserException {
		AACServiceInstance.get().changeUsername(master, groupname, username, newusername);
	}
	
	public static void changeUsername(User master, String username, String newusername)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, AlreadyExistUserException {
		AACServiceInstance.get().changeUsername(master, username, newusername);
	}
	
	/**
	 * The new Password object is passed through as is. Any validation of it happens in the
	 * service, not here.
	 */
	public static void changePassword(User master, String groupname, String username, Password newpassword)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().changePassword(master, groupname, username, newpassword);
	}
	
	public static void changePassword(User master, String username, Password newpassword)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().changePassword(master, username, newpassword);
	}
	
	/**
	 * Unlike createUser, this sets the home directory of a user that already exists, so it
	 * declares UserNotFoundException instead of AlreadyExistUserException.
	 */
	public static void setHomeDirectory(User master, String groupname, String username, String homedir)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().setHomeDirectory(master, groupname, username, homedir);
	}
	
	public static void setHomeDirectory(User master, String username, String homedir)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().setHomeDirectory(master, username, homedir);
	}
	
	/**
	 * o is typed as Object, so this layer puts no limit on what can be stored under key. Any
	 * conversion or rejection is left to the service.
	 */
	public static void setAttribute(User master, String groupname, String username, String key, Object o)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().setAttribute(master, groupname, username, key, o);
	}
	
	public static void setAttribute(User master, String username, String key, Object o)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().setAttribute(master, username, key, o);
	}
	
	/**
	 * Removes the attribute named by key. It forwards the same exception set as setAttribute.
	 */
	public static void removeAttribute(User master, String groupname, String username, String key)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeAttribute(master, groupname, username, key);
	}
	
	public static void removeAttribute(User master, String username, String key)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeAttribute(master, username, key);
	}
	
	/**
	 * Passes no role name, unlike removeRole below. The service receives only the user to clear.
	 */
	public static void removeRoleAll(User master, String groupname, String username)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeRoleAll(master, groupname, username);
	}
	
	public static void removeRoleAll(User master, String username)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeRoleAll(master, username);
	}
	
	/**
	 * role is a plain String forwarded as given. For example, a misspelled name goes to the
	 * service unchanged, and the service decides how to treat it.
	 */
	public static void removeRole(User master, String groupname, String username, String role)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeRole(master, groupname, username, role);
	}
	
	public static void removeRole(User master, String username, String role)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().removeRole(master, username, role);
	}
	
	/**
	 * Mirrors removeRole with the same parameters and exceptions. Only the service method called
	 * differs.
	 */
	public static void addRole(User master, String groupname, String username, String role)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().addRole(master, groupname, username, role);
	}
	
	public static void addRole(User master, String username, String role)
			throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException {
		AACServiceInstance.get().addRole(master, username, role);
	}
	
	/**
	 * The array the service returns is handed back directly. No copy is made at this layer.
	 */
	public static String[] getUserList(User master, String groupname)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		return AACServiceInstance.get().getUserList(master, groupname);
	}
	
	/**
	 * depth is an int passed through unchecked. A value such as 0 or -1 reaches the service
	 * exactly as given.
	 */
	public static String[] getUserList(User master, String groupname, int depth)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		return AACServiceInstance.get().getUserList(master, groupname, depth);
	}
	
	/**
	 * Declares only IllegalArgumentException and RoleException. An absent group is reported
	 * through the boolean result, not through GroupNotFoundException.
	 */
	public static boolean existGroup(User master, String groupname)
			throws IllegalArgumentException, RoleException {
		return AACServiceInstance.get().existGroup(master, groupname);
	}
	
	public static Group getGroup(User master, String groupname)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		return AACServiceInstance.get().getGroup(master, groupname);
	}
			 
	/**
	 * A group is created with its own Password. AlreadyExistGroupException is the group
	 * counterpart of AlreadyExistUserException.
	 */
	public static Group createGroup(User master, String groupname, Password password)
			throws IllegalArgumentException, RoleException, AlreadyExistGroupException {
		return AACServiceInstance.get().createGroup(master, groupname, password);
	}
	
	/**
	 * Identical to the overload above except that homedir is also forwarded.
	 */
	public static Group createGroup(User master, String groupname, Password password, String homedir)
			throws IllegalArgumentException, RoleException, AlreadyExistGroupException {
		return AACServiceInstance.get().createGroup(master, groupname, password, homedir);
	}
	
	/**
	 * Every group method from here on takes master and groupname first, and each declares
	 * GroupNotFoundException except the create methods.
	 */
	public static void removeGroup(User master, String groupname)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		AACServiceInstance.get().removeGroup(master, groupname);
	}
	
	/**
	 * Same contract as setAttribute, but aimed at the group itself, so no username or
	 * UserNotFoundException is involved.
	 */
	public static void setGroupAttribute(User master, String groupname, String key, Object o)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		AACServiceInstance.get().setGroupAttribute(master, groupname, key, o);
	}
	
	public static void removeGroupAttribute(User master, String groupname, String key)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		AACServiceInstance.get().removeGroupAttribute(master, groupname, key);
	}
	
	/**
	 * The group-level counterpart of removeRoleAll. It passes no role name.
	 */
	public static void removeGroupRoleAll(User master, String groupname)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		AACServiceInstance.get().removeGroupRoleAll(master, groupname);
	}
	
	public static void removeGroupRole(User master, String groupname, String role)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		AACServiceInstance.get().removeGroupRole(master, groupname, role);
	}
	
	/**
	 * Mirrors removeGroupRole with the same arguments. Only the target service method differs.
	 */
	public static void addGroupRole(User master, String groupname, String role)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		AACServiceInstance.get().addGroupRole(master, groupname, role);
	}
	
	/**
	 * Like getUserList, this returns the service's array directly. The depth overload below
	 * forwards its int unchecked.
	 */
	public static String[] getGroupList(User master, String groupname)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		return AACServiceInstance.get().getGroupList(master, groupname);
	}
	
	public static String[] getGroupList(User master, String groupname, int depth)
			throws IllegalArgumentException, RoleException, GroupNotFoundException {
		return AACServiceInstance.get().getGroupList(master, groupname, depth);
	}
}
