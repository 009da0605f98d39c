/*
 * Ant task that creates a user and grants it the asteria.satellite role, following the same
 * create-then-grant sequence as CreateApplication.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.iframework.AService;

import org.apache.tools.ant.BuildException;

/**
 * サテライトユーザを作成するTask。
 */
public class CreateSatellite extends AACAntTask {
	/**
	 * Role that marks each created user as a satellite.
	 */
	private static final String ROLE_SATELLITE =
							"asteria.satellite";
	private String _name = null;
	private String _password = null;

	
	public void setName( String name ) {
		_name = name;
	}
	
	public void setPassword( String password ) {
		_password = password;
	}
	

	protected void operateAAC( AService service, User master ) throws BuildException {
		if ( _name == null || _name.length() == 0 ) {
			throw new BuildException( "name not set" );
		}
		
		User u = service.createUser( master, _name,new Password(_password.toCharArray() ) );
		if ( u != null ) {
			log( "satellite is created. " + u.getCanonicalName() );
		} else {
			// When createUser returns null the failure is only logged and no role is added.
			log( "cannot create satellite. " + _name );
			return;
		}
		
		// The role is granted by the canonical name returned from creation, not by the name
		// attribute.
		service.addRole(master, u.getCanonicalName(), ROLE_SATELLITE);
	}

}
