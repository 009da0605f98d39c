/*
 * Base for Ant tasks that act on the AAC service as a logged-in master user. execute checks
 * progpath and falls back to it when datapath is missing. It then initializes PathManager, creates
 * an AService and logs in the master with the master password. The service and the master user are
 * handed to the subclass's operateAAC, and the service is terminated once that call ends. Ant
 * calls the attribute setters before execute, so every field is already set when execute runs.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.security.aac.GroupNotFoundException;
import com.pelvonia.asteria.security.aac.InvalidPasswordException;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.UserNotFoundException;
import com.pelvonia.asteria.security.aac.iframework.AService;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * AACのANTタスク。
 */
public abstract class AACAntTask extends Task {
	private String _progpath = null;
	private String _datapath = null;
	/**
	 * The master user name defaults to /asu and its password to an empty string, so build files
	 * may omit both attributes.
	 */
	private String _master = "/asu";
	private String _masterpassword = "";
	/**
	 * When true, a BuildException from operateAAC propagates and stops the build; when false it is
	 * only logged and the task completes.
	 */
	private boolean _failonerror = true;
	

	public void setProgPath( String path ) {
		_progpath = path;
	}

	public void setDataPath( String path ) {
		_datapath = path;
	}

	public void setMaster( String master ) {
		_master = master;
	}
	
	public String getMaster() {
		return _master;
	}

	public void setMasterPassword( String masterpassword ) {
		_masterpassword = masterpassword;
	}
	
	public String getMasterPassword() {
		return _masterpassword;
	}

	public void setFailOnError(boolean failonerror) {
		_failonerror = failonerror;
	}
	
	public boolean isFailOnError() {
		return _failonerror;
	}
	

	/**
	 * Declared final: subclasses supply only operateAAC, while this method owns path setup, login
	 * and service termination.
	 */
	public final void execute() throws BuildException {
		if ( _progpath == null ) {
			throw new BuildException( "progpath not set" );
		}
		// datapath is optional; without it the program path is used for data as well.
		if ( _datapath == null ) {
			_datapath = _progpath;
		}
		// Paths are set up before the AService is constructed.
		PathManager.initialize( _progpath, _datapath );

		// 初期設定
		AService service = null;
		service = new AService();

		User master = null;
		try {
			// Each of the three login failures is logged with its own message and rethrown as the
			// same "login error", so the specific cause survives only as the wrapped exception.
			master = service.getUser( _master, new Password(_masterpassword.toCharArray()) );
		} catch ( GroupNotFoundException ex ) {
			log( "group not found." );
			throw new BuildException( "login error", ex );
		} catch ( UserNotFoundException ex ) {
			log( "user " + _master + " not found." );
			throw new BuildException( "login error", ex );
		} catch ( InvalidPasswordException ex ) {
			log( "invalid password." );
			throw new BuildException( "login error", ex );
		}
		
		try {
			operateAAC( service, master );
		} catch ( BuildException ex ) {
			if ( _failonerror ) {
				throw ex;
			}
			log( "error : " + ex.getMessage() );
		} finally {
			// Runs whether operateAAC succeeded, threw, or had its error swallowed by
			// failonerror=false.
			service.terminate();
		}
	}
			

	/**
	 * Called once per execute with a logged-in master; implementations validate their own
	 * attributes and report failures as BuildException so that failonerror applies.
	 */
	protected abstract void operateAAC( AService service, User master ) throws BuildException;
}
