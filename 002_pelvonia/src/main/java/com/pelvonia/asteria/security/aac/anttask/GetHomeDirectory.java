/*
 * Ant task that looks up a user by name and stores that user's canonical home directory in the Ant
 * property named by the property attribute.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.iframework.AService;

import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * ユーザのホームディレクトリを取得するTask。
 * 取得したホームディレクトリをAntプロパティに設定する。
 */
public class GetHomeDirectory extends AACAntTask {
	private String _property = "";
	private String _name = "";

	
	public void setName( String name ) {
		_name = name;
	}
	
	public void setProperty( String property ) {
		_property = property;
	}


	protected void operateAAC( AService service, User master ) throws BuildException {
		if ( _name == null || _name.length() == 0 ) {
			throw new BuildException( "name not set" );
		}

		// An unknown user is only logged; the property stays unset and the build continues.
		User u = service.getUser( master, _name );
		if ( u != null ) {
			String home = null;
			try {
				// An IOException here becomes a BuildException naming the user, which AACAntTask
				// then handles according to failonerror.
				home = u.getCanonicalHomeDirectory( true );
			} catch ( IOException ex ) {
				throw new BuildException( "home directory is not found. " + _name, ex );
			}
			
			log( "user's home: " + home );
			// The property name is used as given; it is not validated here and defaults to an
			// empty string.
			getProject().setProperty( _property, home );
		} else {
			log( "user not found. " + _name );
		}
	}

}
