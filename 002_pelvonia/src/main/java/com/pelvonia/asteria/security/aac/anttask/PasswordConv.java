/*
 * Ant task that wraps the password attribute in a Password and writes its getPassword form to the
 * Ant property named by property, without using the AAC service.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.security.aac.Password;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * パスワードを変換してAntプロパティに設定するTask。
 * 
 */
public class PasswordConv extends Task {
	private String _property = "";
	private String _password = "";

	
	public void setPassword( String password ) {
		_password = password;
	}

	public void setProperty( String property ) {
		_property = property;
	}

	
	public void execute() throws BuildException {
		// Only null is rejected, so the default empty property name passes this check.
		if ( _property == null ) {
			throw new BuildException( "property not set" );
		}

		// An omitted password attribute is converted as an empty char array.
		String pass = new Password(_password.toCharArray()).getPassword();
		getProject().setProperty( _property, pass );
	}

}
