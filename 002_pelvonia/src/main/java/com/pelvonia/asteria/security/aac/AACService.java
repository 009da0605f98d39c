package com.pelvonia.asteria.security.aac;

import java.util.LinkedList;
import java.util.List;

/** AAC Service Class
 * 
 * AAC Service is the interface to use various functions of AAC.
 * This class acts a caretaker who holds the AAC implementation.
 */
public class AACService
{
	private IRealm _realm;
	/**
	 * Stays null only when the constructor is given a null base. Otherwise it holds the base with
	 * '/' separators.
	 */
	private String _homedirbase = null;

	/** Constructor
	 * @param realm AAC implementation
	 * @throws RealmException If an error occurred.
	 */
	public AACService(IRealm realm) throws RealmException
	{
		// Default base folder for all home directories, relative to the working directory.
		this(realm, "home");
	}

	/** Constructor
	 * @param realm AAC implementation
	 * @param homedirbase It is using root of folders of all User's home directory.
	 * @throws RealmException If an error occurred.
	 */
	public AACService(IRealm realm, String homedirbase) throws RealmException
	{
		_realm = realm;
		if ( homedirbase != null )
		{
			// Same slash conversion as for home directories, so the base joins cleanly with the
			// '/'-separated parts built in getDefaultHomeDirectory. A null base is kept as null.
			StringBuilder buff = new StringBuilder(homedirbase);
			for ( int i = 0; i < buff.length(); i++ )
			{
				if ( buff.charAt(i) == '\\' ) buff.setCharAt(i, '/');
			}
			_homedirbase = buff.toString();
		}
		// When start() returns false, only the root group's "asu" gets the default home-directory
		// attribute and folder.
		if ( _realm.start() == false )
		{
			setDefaultHomeDirectory("/", "asu");
		}
		// upgrade roles and home-directories stored by an older realm version
		if ( _realm.getVersion() < 13 )
		{
			// The new version is stored before the migration runs. Any exception from the
			// migration is ignored, so the migration is not retried on the next start even if it
			// stopped partway.
			_realm.setVersion(13);
			try
			{
				setOldUserRole("/");
			}
			catch ( Exception e )
			{
			}
		}
	}

	
	/**
	 * Writes straight to the realm without a master or role check. This is used only during
	 * start-up and migration. The empty value stands for "use the default path", and the folder
	 * made is the one derived from _homedirbase. A relative base such as "home" is resolved
	 * against the process working directory by java.io.File.
	 */
	private void setDefaultHomeDirectory(String groupname, String username)
	{
		// an empty home-directory attribute means the default home-directory
		_realm.setAttribute(groupname, username, "__HOMEDIR__", ""); 
		java.io.File f = new java.io.File(getDefaultHomeDirectory(groupname, username));
		f.mkdirs();
	}
	private void setOldUserRole(String groupname) throws GroupNotFoundException, UserNotFoundException, RealmException
	{
		String[] userlist = _realm.getUserList(groupname);
		if ( userlist != null && userlist.length > 0 )
		{
			for ( int i = 0; i < userlist.length; i++ )
			{
				User user = _realm.getUser(groupname, userlist[i]);
				IRole[] roles = user.getRoles();
				if ( roles != null && roles.length > 0 )
				{
					// The realm's roles are changed inside this loop, so the role entries are
					// first copied into an array of their own.
					IRole rolessav[] = new IRole[roles.length];
					System.arraycopy(roles, 0, rolessav, 0, roles.length);
					for ( int j = 0; j < rolessav.length; j++ )
					if ( rolessav[j] instanceof Role )
					{
						// Roles ending in ".*" are rewritten to the newer pattern. "asteria.*"
						// becomes "**.*", and any other "x.*" becomes "x.*" plus "*.*", for
						// example "a.b.*" becomes "a.b.**.*". The old role is removed before the
						// new one is added.
						if ( rolessav[j].getRolename().endsWith(".*") )
						{
							_realm.removeRole(groupname, user.getName(), rolessav[j].getRolename());
							if ( rolessav[j].getRolename().equals("asteria.*") )
								_realm.addRole(groupname, user.getName(), "**.*");
							else _realm.addRole(groupname, user.getName(), rolessav[j].getRolename() + "*.*");
						}
					}
				}
			}
		}
		
		// Home-directory migration starts at the child groups of groupname. Users of the starting
		// group itself are not passed to setOldUserHomeDirectory.
		String[] grouplist = _realm.getGroupList(groupname);
		if ( grouplist != null && grouplist.length > 0 )
		{
			for ( int i = 0; i < grouplist.length; i++ )
			{
				setOldUserHomeDirectory(grouplist[i]);
			}
		}
	}
	/**
	 * Depth-first over the group tree. Every user whose home directory is null gets the default
	 * (empty) attribute, and a folder is created for it. Users that already have a home directory
	 * are left as they are.
	 */
	private void setOldUserHomeDirectory(String groupname) throws GroupNotFoundException, UserNotFoundException, RealmException
	{
		String[] userlist = _realm.getUserList(groupname);
		if ( userlist != null && userlist.length > 0 )
		{
			for ( int i = 0; i < userlist.length; i++ )
			{
				User user = _realm.getUser(groupname, userlist[i]);
				if ( user.getHomeDirectory() == null )
				{
					setDefaultHomeDirectory(groupname, userlist[i]);
				}
			}
		}
		
		String[] grouplist = _realm.getGroupList(groupname);
		if ( grouplist != null && grouplist.length > 0 )
		{
			for ( int i = 0; i < grouplist.length; i++ )
			{
				setOldUserHomeDirectory(grouplist[i]);
			}
		}
	}
	
	
	
	
	/** termination of AAC.
	 * @throws RealmException If an error occurred.
	 */
	public void terminate() throws RealmException
	{
		_realm.stop();
	}


	/** Check the existence of User.
	 * @return true if specifies User exists, false otherwise.
	 * @param master Certification for use of function 
	 * @param groupname Full path of Group. (ex: /root/CS/)
	 * @param username User name
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized boolean existUser(User master, String groupname, String username) throws IllegalArgumentException, RoleException, RealmException
	{
		// Nulls are rejected before the group name is normalized, so Group.getValidName never sees
		// null here.
		if ( master == null || groupname == null || username == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "existUser");
		String groupRole2 = getRoleString(groupname, "getUser");
		// Either the existUser role or the getUser role is enough. The exception names only the
		// existUser role.
		if ( master.hasRole(groupRole) == false && master.hasRole(groupRole2) == false )
			throw new RoleException(master.getName(), groupRole);
		
		return _realm.existUser(groupname, username);
	}

	
	/** Check the existence of User.
	 * @return true if specifies User exists, false otherwise.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If error occurred. 
	 */
	public synchronized boolean existUser(User master, String username) throws IllegalArgumentException, RoleException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		// Splits at the last '/'. "/root/CS/asu" becomes group "/root/CS" and user "asu". The
		// other path-taking overloads follow the same pattern.
		Pair p = splitUsername(username);
		return existUser(master, (String)p.first, (String)p.second);
	}

	
	/** Find User object.
	 * @return If specified User does not exist, throws UserNotFoundException error, 
	 *  otherwise return an object of User.
	 * @param groupname Full path of Group
	 * @param username User name
	 * @param password User password
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws InvalidPasswordException If password is not matched.
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized User getUser(String groupname, String username, Password password) throws IllegalArgumentException, GroupNotFoundException, UserNotFoundException, InvalidPasswordException, RealmException
	{
		if ( groupname == null || username == null || password == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		User user = _realm.getUser(groupname, username);
		// This overload takes no master and checks no role. Holding the matching password is the
		// only condition for getting the User.
		if ( user.getPassword().equals(password) == false )
			throw new InvalidPasswordException();
		return user;	
	}
	
	
	/** Find User object.
	 * @return If specified User does not exist, throws UserNotFoundException error, 
	 *  otherwise return an object of User.
	 * @param username a username. ex) /root/CS/asu
	 * @param password User password
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws InvalidPasswordException If password is not matched.
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized User getUser(String username, Password password) throws IllegalArgumentException, GroupNotFoundException, UserNotFoundException, InvalidPasswordException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		return getUser((String)p.first, (String)p.second, password);
	}

	
	
	/** Find User object.
	 * @return If specified User does not exist, throws UserNotFoundException error, 
	 *  otherwise return an object of User.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If error occurred. 
	 */
	public synchronized User getUser(User master, String groupname, String username) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( master == null || groupname == null || username == null )
		{
			throw new IllegalArgumentException();
		}
		
		String validGroupname = Group.getValidName(groupname);
		// A user asking for its own record needs no getUser role. The match compares the user name
		// and the canonical name of the master's group with groupname exactly as the caller passed
		// it.
		if ( master.getName().equals(username) && master.getGroup().getCanonicalName().equals(groupname) ) 
		{
			return _realm.getUser(validGroupname, username);
		}

		String groupRole = getRoleString(validGroupname, "getUser");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		return _realm.getUser(validGroupname, username);
	}

	
	/** Find User object.
	 * @return If specified User does not exist, throws UserNotFoundException error, 
	 *  otherwise return an object of User.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If error occurred. 
	 */
	public synchronized User getUser(User master, String username) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		return getUser(master, (String)p.first, (String)p.second);
	}

	
	/** Create User.
	 * @return If there is already  same-named User, throws AlreadyExistUserException, 
	 *  otherwise return an object of User.
	 * @param master Certification for use of function 
	 * @param groupname Full path of parent group, whose new user will be included.
	 * @param username User name
	 * @param password User password
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws AlreadyExistUserException User already exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If error occurred. 
	 */
	public synchronized User createUser(User master, String groupname, String username, Password password) throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException, RealmException
	{
		return createUser(master, groupname, username, password, "");
	}


	/** Create User.
	 * @return If there is already  same-named User, throws AlreadyExistUserException, 
	 *  otherwise return an object of User.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param password User password
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws AlreadyExistUserException User already exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If error occurred. 
	 */
	public synchronized User createUser(User master, String username, Password password) throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException, RealmException
	{
		return createUser(master, username, password, "");
	}

	
	/** Create User.
	 * @return If there is already  same-named User, throws AlreadyExistUserException, 
	 *  otherwise return an object of User.
	 * @param master Certification for use of function 
	 * @param groupname Full path of parent group, whose new user will be included.
	 * @param username User name
	 * @param password User password
	 * @param homedir User's home-directory. 
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws AlreadyExistUserException User already exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized User createUser(User master, String groupname, String username, Password password, String homedir) throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException, RealmException
	{
		// The user name must pass User.isValidName. An empty homedir is allowed and means the
		// default path.
		if ( master == null || groupname == null || username == null 
			 || password == null || ( User.isValidName(username) == false ) || homedir == null )
			throw new IllegalArgumentException();
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "createUser");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		// The user is created before the home directory is set. If setHomeDirectory then throws,
		// for example because master lacks the setAttribute role, the user already exists in the
		// realm.
		User user = _realm.createUser(groupname, username, password);
		setHomeDirectory(master, groupname, username, homedir);
		return user;
	}	

	
	/** Create User.
	 * @return If there is already  same-named User, throws AlreadyExistUserException, 
	 *  otherwise return an object of User.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param password User password
	 * @param homedir User's home-directory. 
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws AlreadyExistUserException User already exists. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If error occurred. 
	 */
	public synchronized User createUser(User master, String username, Password password, String homedir) throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistUserException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		return createUser(master, (String)p.first, (String)p.second, password, homedir);
	}

	
	/** Remove User.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws ASecurityException If the asu of the root group is specified.
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeUser(User master, String groupname, String username) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, ASecurityException, RealmException
	{
		if ( master == null || groupname == null || username == null )
		{
			throw new IllegalArgumentException();
		}
		String validGroupname = Group.getValidName(groupname);
		String groupRole = getRoleString(validGroupname, "removeUser");
		// The target user is looked up before the role check. So a missing user raises
		// UserNotFoundException even for a master without rights. A user may also remove itself
		// without holding the removeUser role.
		User user = _realm.getUser(groupname, username);
		if ( master.hasRole(groupRole) == false && master.equals(user) == false )
			throw new RoleException(master.getName(), groupRole);
		// The user with ID 1 is refused; per the message, this is the asu of the root group. The
		// check runs after the role check.
		if ( user.getID() == 1 ) throw new ASecurityException("asu of root group cannot be deleted.");
		_realm.removeUser(validGroupname,username);
	}


	/** Remove User.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws ASecurityException If the asu of the root group is specified.
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeUser(User master, String username) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, ASecurityException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		removeUser(master, (String)p.first, (String)p.second);
	}


	/** Change User's name.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username Original User name.
	 * @param newusername New User name.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws AlreadyExistUserException If User name already exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void changeUsername(User master, String groupname, String username, String newusername) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, AlreadyExistUserException, RealmException
	{
		if ( master == null || groupname == null || username == null || newusername == null )
		{
			throw new IllegalArgumentException();
		}
		String validGroupname = Group.getValidName(groupname);
		String groupRole = getRoleString(validGroupname, "changeUsername");
		// A user may rename itself without the changeUsername role. The lookup comes first, so an
		// unknown user fails before any role is checked.
		User user = _realm.getUser(groupname, username);
		if ( master.hasRole(groupRole) == false && master.equals(user) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.changeUsername(validGroupname,username,newusername);
	}


	/** Change User's name.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param newusername New User name.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws AlreadyExistUserException If User name already exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void changeUsername(User master, String username, String newusername) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, AlreadyExistUserException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		changeUsername(master, (String)p.first, (String)p.second, newusername);
	}


	/** Change User's password.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @param newpassword User new password.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void changePassword(User master, String groupname, String username, Password newpassword) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( master == null || groupname == null || username == null || newpassword == null )
		{
			throw new IllegalArgumentException();
		}
		String validGroupname = Group.getValidName(groupname);
		String groupRole = getRoleString(validGroupname, "changePassword");
		// A user may change its own password without the changePassword role. Anyone else needs
		// the role on the group.
		User user = _realm.getUser(groupname, username);
		if ( master.hasRole(groupRole) == false && master.equals(user) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.changePassword(validGroupname,username,newpassword);
	}


	/** Change User's password.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param newpassword User new password.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void changePassword(User master, String username, Password newpassword) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		changePassword(master, (String)p.first, (String)p.second, newpassword);
	}


	/** Set User's home-directory.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @param homedir User's new home-directory.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void setHomeDirectory(User master, String groupname, String username, String homedir) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( homedir == null )
		{
			throw new IllegalArgumentException();
		}
		// convert home-directory
		if ( homedir.length() > 0 )
		{
			StringBuilder buff = new StringBuilder(homedir);
			for ( int i = 0; i < buff.length(); i++ )
			{
				if ( buff.charAt(i) == '\\' ) buff.setCharAt(i, '/');
			}
			homedir = buff.toString();
		}
		// The attribute goes through the public setAttribute, so master also needs the
		// setAttribute role on the group. The value is stored after the slashes are converted, and
		// it is stored even when empty.
		setAttribute(master, groupname, username, "__HOMEDIR__", homedir);
        
        // An empty home directory is stored as empty, meaning "default". The folder actually
        // created is the derived default path, and any missing parent folders are created too.
        if ( homedir.length() == 0 ) homedir = getDefaultHomeDirectory(groupname, username);
        java.io.File f = new java.io.File(homedir);
        f.mkdirs();
	}


	/** Set User's home-directory.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param homedir User's new home-directory.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void setHomeDirectory(User master, String username, String homedir) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		setHomeDirectory(master,(String)p.first, (String)p.second, homedir);
	}


	/** set Attribute of  Users.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @param key key for Attribute.
	 * @param o  Attribute to set. (Serializable)
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void setAttribute(User master, String groupname, String username, String key, Object o) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( master == null || groupname == null || username == null || key == null || o == null )
		{
			throw new IllegalArgumentException();
		}
		// Attributes must be Serializable. Any other value is rejected here before any role check
		// or realm call.
		if ( o instanceof java.io.Serializable == false )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "setAttribute");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.setAttribute(groupname, username,key,o);
	}


	/** set Attribute of  Users.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param key key for Attribute.
	 * @param o  Attribute to set. (Serializable)
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void setAttribute(User master, String username, String key, Object o) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		setAttribute(master, (String)p.first, (String)p.second, key,o);
	}


	
	/** Remove Attribute of  Users.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @param key key for Attribute.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeAttribute(User master, String groupname, String username, String key) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( master == null || groupname == null || username == null || key == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "removeAttribute");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.removeAttribute(groupname, username,key);
	}


	/** Remove Attribute of  Users.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param key key for Attribute.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeAttribute(User master, String username, String key) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		removeAttribute(master, (String)p.first, (String)p.second, key);
	}


	/** Remove Roles of  Users.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeRoleAll(User master, String groupname, String username) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( master == null || groupname == null || username == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "removeRole");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.removeRoleAll(groupname,username);
	}


	/** Remove Roles of  User.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeRoleAll(User master, String username) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		removeRoleAll(master, (String)p.first, (String)p.second);
	}
	
	/** Remove Role of  Users.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @param role Name of Role to remove.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeRole(User master, String groupname, String username, String role) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( master == null || groupname == null || username == null || role == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "removeRole");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.removeRole(groupname,username,role);
	}


	/** Remove Role of  Users.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param role Name of Role to remove.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeRole(User master, String username, String role) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		removeRole(master, (String)p.first, (String)p.second, role);
	}


	/** Add Role to  User.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @param username User name
	 * @param role Name of Role to add.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void addRole(User master, String groupname, String username, String role) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( master == null || groupname == null || username == null || role == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "addRole");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		// The master must hold the granted role itself, so roles can only be passed on, never
		// widened. This is checked after the group-level addRole permission.
		if ( master.hasRole(role) == false )
			throw new RoleException(master.getName(), role);
		_realm.addRole(groupname,username,role);
	}


	/** Add Role to  User.
	 * @param master Certification for use of function 
	 * @param username a username. ex) /root/CS/asu
	 * @param role Name of Role to add.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws UserNotFoundException If User does not exists. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void addRole(User master, String username, String role) throws IllegalArgumentException, RoleException, GroupNotFoundException, UserNotFoundException, RealmException
	{
		if ( username == null ) throw new IllegalArgumentException();
		Pair p = splitUsername(username);
		addRole(master, (String)p.first, (String)p.second, role);
	}


	/** Get a list of User's Name.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group.
	 * @return It returns list of User's names.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized String[] getUserList(User master, String groupname) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "getUserList");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		return _realm.getUserList(groupname);
	}


	/** Get a list of User's Name.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @param depth Lowest level of hierarchy of groups. ( to get names of User from subgroups). If depth is 0, only the specified group is checked; if negative, all hierarchy of groups is checked.
	 * @return List of Names of Users. If no User exsits, it returns an empty array.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If Group does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized String[] getUserList(User master, String groupname, int depth) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "getUserList");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		List<String> list = new LinkedList<String>();
		getUserList(master, groupname, depth, list);
		// An empty result is returned as a new zero-length array, never null.
		if ( list.size() == 0 ) return new String[0];
		String result[] = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Collects users group by group and checks the getUserList role again for every group. A group
	 * the master may not list is skipped silently rather than failing, so the result can be a
	 * subset of the tree. Children are only visited when the master also holds getGroupList on the
	 * current group.
	 */
	private void getUserList(User master, String groupname, int depth, List<String> list)
	{
		String groupRole = getRoleString(groupname, "getUserList");
		if ( master.hasRole(groupRole) == true )
		{
			String[] userlist = _realm.getUserList(groupname);
			if ( userlist != null && userlist.length > 0 )
			{
				for ( int i = 0; i < userlist.length; i++ )
				{
					// Joins group and user with exactly one slash. "/" with "asu" gives "/asu",
					// and "/root" with "asu" gives "/root/asu".
					if ( groupname.endsWith("/") )
						list.add( groupname + userlist[i] );
					else list.add( groupname + "/" + userlist[i] );
				}
			}
		}

		// Depth counts down by one per level while it is positive. A negative depth is passed on
		// unchanged, so the whole subtree is walked. Zero stops the descent. For example, depth 1
		// lists this group's users and its direct children's users, but nothing deeper.
		if ( depth != 0 ) // will not execute if depth is 0
		{
			groupRole = getRoleString(groupname, "getGroupList");
			if ( master.hasRole(groupRole) == true )
			{
				String[] grouplist = _realm.getGroupList(groupname);
				if ( grouplist != null && grouplist.length > 0 )
				{
					for ( int i = 0; i < grouplist.length; i++ )
					{
						// A positive depth shrinks by one per level, while a negative depth stays
						// negative so the walk never ends early.
						getUserList(master, grouplist[i], depth > 0 ? depth - 1 : depth, list);
					}
				}
			}
		}
	}

	
	/** Check the existence of Group.
	 * @return return true if specifies Group exists, false otherwise.
	 * @param master Certification for use of function 
	 * @param groupname Full path name of Group for check existence.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized boolean existGroup(User master, String groupname) throws IllegalArgumentException, RoleException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "existGroup");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		return _realm.existGroup(groupname);
	}


	
	/** Find a Group object.
	 * @return If there is no group, it throws GroupNotFoundException.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized Group getGroup(User master, String groupname) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}

		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "getGroup");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		return _realm.getGroup(groupname);
	}


	
	/** Create a Group.
	 * @return If there is a group already exists with specified name, it throws AlreadyExistGroupException, 
	 * otherwise it returns a group object.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group name to create.
	 * @param password Password of group.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws AlreadyExistGroupException If group already exists.
	 * @throws GroupNotFoundException If SuperGroup does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized Group createGroup(User master, String groupname, Password password) throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistGroupException, RealmException
	{
		return createGroup(master,groupname,password,"");
	}
	
	
	
	/** Create a Group.
	 * @return If there is a group already exists with specified name, it throws AlreadyExistGroupException, 
	 * otherwise it returns a group object.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group name to create.
	 * @param password Password of group.
	 * @param homedir Group's home-directory. 
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws AlreadyExistGroupException If group already exists.
	 * @throws GroupNotFoundException If SuperGroup does not exists. 
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized Group createGroup(User master, String groupname, Password password, String homedir) throws IllegalArgumentException, RoleException, GroupNotFoundException, AlreadyExistGroupException, RealmException
	{
		// The group path must pass Group.isValidName before it is normalized. The password is not
		// checked for null here.
		if ( master == null || groupname == null || Group.isValidName(groupname) == false || homedir == null )
		{
			throw new IllegalArgumentException();
		}

		groupname = Group.getValidName(groupname);
		String parentGroupname = Group.getParentGroup(groupname);
		// The parent group's existence is checked before the role. So a missing parent reports
		// GroupNotFoundException whatever the master's rights are.
		if ( _realm.existGroup(parentGroupname) == false ) throw new GroupNotFoundException(parentGroupname);

		String groupRole = getRoleString(groupname, "createGroup");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		Group group = _realm.createGroup(groupname, password);
		// This needs a user named "asu" in the new group, and the setAttribute role on it.
		// Otherwise the group exists but this call throws.
		setHomeDirectory(master, groupname, "asu", homedir); // create home-directory for asu.
		return group;
	}
	

	/** Remove a Group.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws ASecurityException If group has sub-group.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeGroup(User master, String groupname) throws IllegalArgumentException, RoleException, GroupNotFoundException, ASecurityException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "removeGroup");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		// Only a group with no subgroups may be removed. Users inside the group do not block
		// removal here.
		String[] grouplist = _realm.getGroupList(groupname);
		if ( grouplist != null && grouplist.length != 0 )
		{
			throw new ASecurityException("There is still child group.");
		}
		_realm.removeGroup(groupname);
	}


	
	/** Set group attributes.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @param key key to attribute
	 * @param o  attribute to add. (Serializable)
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void setGroupAttribute(User master, String groupname, String key, Object o) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null || key == null || o == null )
		{
			throw new IllegalArgumentException();
		}
		// Group attributes have the same Serializable rule as user attributes.
		if ( o instanceof java.io.Serializable == false )
		{
			throw new IllegalArgumentException();
		}
		String validGroupname = Group.getValidName(groupname);

		String groupRole = getRoleString(validGroupname, "setGroupAttribute");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		
		_realm.setGroupAttribute(groupname, key, o);
	}


	
	/** Remove group's attributes.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @param key key to attribute
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeGroupAttribute(User master, String groupname, String key) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null || key == null )
		{
			throw new IllegalArgumentException();
		}
		String validGroupname = Group.getValidName(groupname);
		String groupRole = getRoleString(validGroupname, "removeGroupAttribute");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.removeGroupAttribute(groupname , key);
	}

	
	/** Remove role of Group.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeGroupRoleAll(User master, String groupname) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "removeGroupRole");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.removeGroupRoleAll(groupname);
	}


	/** Remove role of Group.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @param role Name of Role to remove.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void removeGroupRole(User master, String groupname, String role) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null || role == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "removeGroupRole");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		_realm.removeGroupRole(groupname, role);
	}

	
	/** Add group role.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @param role name of Role for add.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized void addGroupRole(User master, String groupname, String role) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null || role == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "addGroupRole");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		// As with user roles, a group can only be given a role the master already holds.
		if ( master.hasRole(role) == false )
			throw new RoleException(master.getName(), role);
		_realm.addGroupRole(groupname, role);
	}



	/** Get group list.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized String[] getGroupList(User master, String groupname) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}
		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "getGroupList");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		return _realm.getGroupList(groupname);
	}


	/** Get group list.
	 * @param master Certification for use of function 
	 * @param groupname Full path of group
	 * @param depth Lowest level of hierarchy of groups. If depth is zero, only the specified group is returned; if negative, all levels of subgroups are checked.
	 * @throws IllegalArgumentException If an argument of function is wrong or null.
	 * @throws GroupNotFoundException If group does not exist.
	 * @throws RoleException If User does not have a role access. 
	 * @throws RealmException If an error occurred. 
	 */
	public synchronized String[] getGroupList(User master, String groupname, int depth) throws IllegalArgumentException, RoleException, GroupNotFoundException, RealmException
	{
		if ( master == null || groupname == null )
		{
			throw new IllegalArgumentException();
		}

		groupname = Group.getValidName(groupname);
		String groupRole = getRoleString(groupname, "getGroupList");
		if ( master.hasRole(groupRole) == false )
			throw new RoleException(master.getName(), groupRole);
		List<String> list = new LinkedList<String>();
		getGroupList(master, groupname, depth, list);
		// The starting group is always added, so this array holds at least that one name.
		if ( list.size() == 0 ) return new String[0];
		String result[] = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Pre-order walk: each group is added before its children. The starting group is always in the
	 * result, even at depth 0. A group's children are only read when the master holds getGroupList
	 * on that group. A child the master cannot expand still appears in the list, but its own
	 * children do not.
	 */
	private void getGroupList(User master, String groupname, int depth, List<String> list)
	{
		// The group is added before any role check, so it is listed even when its children cannot
		// be read.
		list.add(groupname);

		if ( depth != 0 ) // will not execute if depth is 0
		{
			String groupRole = getRoleString(groupname, "getGroupList");
			if ( master.hasRole(groupRole) == true )
			{
				String[] grouplist = _realm.getGroupList(groupname);
				if ( grouplist != null && grouplist.length > 0 )
				{
					for ( int i = 0; i < grouplist.length; i++ )
					{
						getGroupList(master, grouplist[i], depth > 0 ? depth - 1 : depth, list);
					}
				}
			}
		}
	}

	
	
	/**
	 * Every permission checked in this class is the group's role string, a dot, and the operation
	 * name. So each public method's role is "<group role>.<operation>". The builder is sized
	 * exactly for that result.
	 */
	static String getRoleString(String groupname, String role)
	{
		String groupRole = Group.getRoleString(groupname);
		StringBuilder buff = new StringBuilder(groupRole.length() + role.length() + 1);
		buff.append(groupRole).append('.').append(role);
		return buff.toString();
	}

	/**
	 * Splits a full user path at the last '/' into a Pair of (group, user). "/root/CS/asu" gives
	 * ("/root/CS", "asu") and "/asu" gives ("/", "asu"). A trailing slash, as in "/root/CS/",
	 * leaves an empty user name. A name with no '/' at all is rejected.
	 */
	static Pair splitUsername(String username) throws IllegalArgumentException
	{
		int index = username.lastIndexOf('/');
		if ( index < 0 ) throw new IllegalArgumentException("Bad username");
		String u = username.substring(index + 1);
		// A slash at index 0 means the user sits directly in the root group. substring(0, 0) would
		// give an empty group name, so "/" is used instead.
		String g = index == 0 ? "/" : username.substring(0, index);
		return new Pair(g,u);
	}

	String getDefaultHomeDirectory(String groupname, String username)
	{
		return getDefaultHomeDirectory(groupname, username, _homedirbase);
	}
	static String getDefaultHomeDirectory(String groupname, String username, String homedirbase)
	{
		String validGroupname = Group.getValidName(groupname);
		// The +3 is only a starting capacity. The base and the "@" prefixes can make the result
		// longer, and StringBuilder grows as needed.
		StringBuilder buff = new StringBuilder( validGroupname.length() + username.length() + 3 );
		buff.append(homedirbase).append('/');
		for ( java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(validGroupname, "/");
				tokenizer.hasMoreTokens(); )
		{
			buff.append('@').append(tokenizer.nextToken()).append('/');
		}
		buff.append(username);
		return buff.toString();
	}
}
