/*
 * Helpers for workgroup and system repositories that look up related users through the session's
 * AAC client. Role names are built from the RepositoryConstant prefixes, and a workgroup virtual
 * user is recognized by the repository master attribute, whose value names its master.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.session.SessionManager;

public class RepositoryUtil {
	private static AACClient getAACClient() {
		return SessionManager.getInstance().getAACClient();
	}
	
	static public boolean canConnect(User user, String systemname) {
		String role = RepositoryConstant.CONNECT_ROLE_SYSTEM + systemname.replace('/', '.');
		return user.hasRole(role);
	}
	
	/**
	 * The virtual user name is the system name directly followed by the user's canonical name,
	 * with no separator added.
	 */
	static public User getSystemVirtualUser(User user, String systemname) throws AACException {
		String username = systemname + user.getCanonicalName();
		return getAACClient().getUser(user, username);
	}
	
	static public User getSystemRepositoryMaster(User user, String systemname) throws AACException {
		String username = systemname + "/asu";
		return getAACClient().getUser(user, username);
	}
	
	/**
	 * Returns null without any lookup when the attribute is absent.
	 */
	static public User getWorkgroupRepositoryMaster(User vuser) throws AACException {
		String name = (String) vuser.getAttribute(RepositoryConstant.REPOSITORY_MASTER_ATTRIBUTE);
		if (name == null) {
			return null;
		}
		return getAACClient().getUser(vuser, name);
	}
	
	/**
	 * Whether the user is a workgroup virtual user. 
	 */
	static public boolean isWorkgroupVirtualUser(User user) {
		return user.getAttribute(RepositoryConstant.REPOSITORY_MASTER_ATTRIBUTE) != null;
	}
	
	static public boolean isWorkgroupMaster(User user) {
		return user.hasRole(RepositoryConstant.MASTER_ROLE) &&
				user.getGroup().hasRole(RepositoryConstant.REPOSITORY_GROUP_ROLE);
	}
}
