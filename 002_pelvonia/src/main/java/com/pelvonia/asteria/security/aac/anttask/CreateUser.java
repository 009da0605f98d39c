/*
 * Ant task that creates a user and optionally grants FTP login and write roles. When the user
 * already exists, the task fails if failonerror is true; otherwise it looks up the existing user.
 * Because of that lookup, rerunning the build can still add the FTP roles to an existing account.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.security.aac.AlreadyExistUserException;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.iframework.AService;

import org.apache.tools.ant.BuildException;

/**
 * ユーザを作成するTask。
 */
public class CreateUser extends AACAntTask {
	private String _name = null;
	private String _password = null;
	/**
	 * Defaults to false, so FTP roles are added only when enableftp is set.
	 */
	private boolean _enableftp = false;
	// FTPのアクセス可能ロール
	public static final String ROLE_FTP_ENABLE =
							"asteria.FtpService.login";
	public static final String ROLE_FTP_UPLOAD_ENABLE =
							"asteria.FtpService.write";
	

	public void setName( String name ) {
		_name = name;
	}
	
	public void setPassword( String password ) {
		_password = password;
	}
	
	public void setEnableFtp( boolean enableftp ) {
		_enableftp = enableftp;
	}

	
	protected void operateAAC( AService service, User master ) throws BuildException {
		if ( _name == null || _name.length() == 0 ) {
			throw new BuildException( "name not set" );
		}

		User u = null;
		try {
			u = service.createUser( master, _name,new Password(_password.toCharArray() ) );
			if ( u != null ) {
				log( "user is created. " + u.getCanonicalName() );
			} else {
				log( "cannot create user. " + _name );
			}
		} catch ( AlreadyExistUserException e ) {
			// failonerror is read here because this exception is handled locally and never reaches
			// AACAntTask's own catch.
			if(isFailOnError()) {
				throw new BuildException( "Cannot create user because the specified user is already existed", e );
			} else {
				// Falling back to the existing user lets the FTP step below run against it.
				u = service.getUser( master, _name );
			}
		}

		// u is null when creation returned null or the lookup returned null; then no roles are
		// added.
		if ( _enableftp && u != null ) {
			// Each role is checked first so a rerun does not add a role the user already has;
			// roles are added by the name attribute, not the canonical name.
			if ( !u.hasRole(ROLE_FTP_ENABLE) ) {
				service.addRole(master, _name,ROLE_FTP_ENABLE);
			}
			if ( !u.hasRole(ROLE_FTP_UPLOAD_ENABLE)) {
				service.addRole(master, _name,ROLE_FTP_UPLOAD_ENABLE);
			}
		}
	}

}
