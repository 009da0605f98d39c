/*
 * Ant task that grants the role given by the role attribute to the user given by name, acting
 * through the master session that AACAntTask.execute opens.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.security.aac.GroupNotFoundException;
import com.pelvonia.asteria.security.aac.RealmException;
import com.pelvonia.asteria.security.aac.RoleException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.UserNotFoundException;
import com.pelvonia.asteria.security.aac.iframework.AService;

import org.apache.tools.ant.BuildException;

/**
 * ユーザにロールを付加するTask。
 */
public class AddRole extends AACAntTask {
	private String _name = null;
	private String _role = null;

	
	public void setName( String name ) {
		_name = name;
	}
	
	public void setRole( String role ) {
		_role = role;
	}
	

	protected void operateAAC( AService service, User master ) throws BuildException {
		// Both name and role are required; null and empty strings are rejected before the service
		// is called.
		if ( _name == null || _name.length() == 0 ) {
			throw new BuildException( "name not set" );
		}
		if ( _role == null || _role.length() == 0 ) {
			throw new BuildException( "role not set" );
		}
		
		try {
			// Each listed service failure, including IllegalArgumentException, is wrapped in a
			// BuildException with its cause attached, so AACAntTask's failonerror setting decides
			// whether the build stops.
			service.addRole(master, _name, _role);
			// Logged only when addRole returns without throwing.
			log( "succeeded to add role " + _role + " to user " + _name );
		} catch (RoleException e) {
			throw new BuildException("cannot add the add role, because of the role exception", e);
		} catch (GroupNotFoundException e) {
			throw new BuildException("cannot add the add role, because the group is not found", e);
		} catch (UserNotFoundException e) {
			throw new BuildException("cannot add the add role, because the user is not found", e);
		} catch (RealmException ex) {
			throw new BuildException("cannot add the add role, because of the realm exception", ex);
		} catch (IllegalArgumentException ex) {
			throw new BuildException("cannot add the add role, because of the illegal argument", ex);
		}
		
	}

}
