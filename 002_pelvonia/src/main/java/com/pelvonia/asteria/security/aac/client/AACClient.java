package com.pelvonia.asteria.security.aac.client;

import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

/**
 * The interface of an AAC Client
 * 
 */
public interface AACClient {
	/**
	 * <p>This method has to be called once the client is no longer used, it will release the underlying
	 * resources.</p>
	 */
	public void terminate();

	/**
	 * <p>Return true if a user with the specified <code>groupname/username</code> exists.</p>
	 */
	public boolean existUser(User master, String groupname, String username) throws AACException;

	/**
	 * <p>Return true if a user with the specified <code>username</code> exists.</p>
	 */
	public boolean existUser(User master, String username) throws AACException;
	
	/**
	 * <p>Retrieve a user with the specified <code>groupname/username</code> if <code>password</code> is correct.</p>
	 * 
	 * @param groupname Group name, if null, use the default one
	 * @return The user or null if not exist
	 */
	public User getUser(String groupname, String username, Password password) throws AACException;

	/**
	 * <p>Retrieve a user with the specified <code>username</code> if <code>password</code> is correct.</p>
	 * 
	 * @return The user or null if not exist
	 */
	public User getUser(String username, Password password) throws AACException;

	/**
	 * <p>Retrieve a user with the specified <code>groupname/username</code> if the connection user is either the
	 * administer, either the owner</p>
	 * 
	 * @param groupname Group name, if null, use the default one
	 * @return The user or null if not exist
	 */
	public User getUser(User master, String groupname, String username) throws AACException;

	/**
	 * <p>Retrieve a user with the specified <code>username</code> if the connection user is either the
	 * administer, either the owner</p>
	 * 
	 * @return The user or null if not exist
	 */
	public User getUser(User master, String username) throws AACException;

	/**
	 * <p>Create a user with the specified <code>groupname/username/password</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 * @param password The user password
	 * @return The user
	 */
	public User createUser(User master, String groupname, String username, Password password) throws AACException;

	/**
	 * <p>Create a user with the specified <code>username/password</code>.</p>
	 * 
	 * @param username User name
	 * @param password The user password
	 * @return The user
	 */
	public User createUser(User master, String username, Password password) throws AACException;

	/**
	 * <p>Create a user with the specified <code>groupname/username/password</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 * @param password The user password
	 * @param homedir The home directory of the user
	 * @return The user
	 */
	public User createUser(User master, String groupname, String username, Password password, String homedir) throws AACException;

	/**
	 * <p>Create a user with the specified <code>username/password</code>.</p>
	 * 
	 * @param username User name
	 * @param password The user password
	 * @param homedir The home directory of the user
	 * @return The user
	 */
	public User createUser(User master, String username, Password password, String homedir) throws AACException;

	/**
	 * <p>Remove a user with the specified <code>groupname/username</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 */
	public void removeUser(User master, String groupname, String username) throws AACException;
	
	/**
	 * <p>Change the password of user with the specified <code>groupname/username</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 * @param newpassword User new password
	 */
	public void changePassword(User master, String groupname, String username, Password newpassword) throws AACException;
	
	/**
	 * <p>Add a role to user with the specified <code>groupname/username</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 * @param role The role to add
	 */
	public void addRole(User master, String groupname, String username, String role) throws AACException;

	/**
	 * <p>Remove a role to user with the specified <code>groupname/username</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 * @param role The role to remove
	 */
	public void removeRole(User master, String groupname, String username, String role) throws AACException;
	
	/**
	 * <p>Add an attribute to user with the specified <code>groupname/username</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 * @param key The key name
	 * @param value The value
	 */
	public void setAttribute(User master, String groupname, String username, String key, Object value) throws AACException;

	/**
	 * <p>Remove an attribute</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param username User name
	 * @param key The key name
	 */
	public void removeAttribute(User master, String groupname, String username, String key) throws AACException;
	
	/**
	 * <p>Retrieve a group with the specified <code>groupname</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @return The group or null if not exist
	 */
	public Group getGroup(User master, String groupname) throws AACException;

	/**
	 * <p>Create a group with the specified <code>groupname/password</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 * @param password The group password
	 * @return The group
	 */
	public Group createGroup(User master, String groupname, Password password) throws AACException;

	/**
	 * <p>Remove a group with the specified <code>groupname</code>.</p>
	 * 
	 * @param groupname Group name, if null, use the connection user group
	 */
	public void removeGroup(User master, String groupname) throws AACException;
	
	/**
	 * <p>Retrieve the list of the users of a group if the connection user is either the
	 * administer, either the owner</p>
	 * 
	 * @param groupname Group name, if null, use the default one
	 * @return The user list of null is not exist
	 */
	public String[] getUserList(User master, String groupname) throws AACException;

	/**
	 * <p>Retrieve a list of groups if the connection user is either the
	 * administer, either the owner</p>
	 * 
	 * @return The group list
	 */
	public String[] getGroupList(User master, String groupname) throws AACException;


	/**
	 * <p>Clear any state cached by the client.</p>
	 */
	public void clear();
	
	/**
	 * Return true if a group with the specified groupname exists. Both implementations in this
	 * package pass the call to their backing client or service and rethrow its argument and
	 * security failures as AACException.
	 */
	public boolean existGroup(User master, String groupname) throws AACException;
	
	/**
	 * Set the home directory of the user with the specified groupname/username. The master user is
	 * passed to the backing client or service, which decides whether the change is allowed.
	 */
	public void setHomeDirectory(User master, String groupname, String username, String homedir) throws AACException;
	
	/**
	 * Set the home directory of the user with the specified username. No group is given, so which
	 * group is used is left to the implementation.
	 */
	public void setHomeDirectory(User master, String username, String homedir) throws AACException;
}
