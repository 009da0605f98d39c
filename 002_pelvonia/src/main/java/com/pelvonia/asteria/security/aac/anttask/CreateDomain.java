/*
 * Ant task that creates a password-protected group under the master session. Both fields default
 * to empty strings, so an omitted password becomes an empty one, while an omitted name is
 * rejected.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.security.aac.AlreadyExistGroupException;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.iframework.AService;

import org.apache.tools.ant.BuildException;

/**
 * ドメイングループを作成するTask。
 */
public class CreateDomain extends AACAntTask {
	private String _name = "";
	private String _password = "";

	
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

		try {
			Group g = service.createGroup( master, _name, new Password(_password.toCharArray() ) );
			// A null group means the service declined without an exception; this is logged and
			// does not fail the build.
			if ( g != null ) {
				log( "group is created. " + g.getCanonicalName() );
			} else {
				log( "cannot create group. " + _name );
			}
		} catch ( AlreadyExistGroupException aege ) {
			throw new BuildException( "Cannot create group because the specified group is already existed", aege );
		}
	}

}
