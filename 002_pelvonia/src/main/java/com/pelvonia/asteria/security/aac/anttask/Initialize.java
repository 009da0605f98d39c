/*
 * Standalone Ant task, not derived from AACAntTask, that prepares AAC data by setting the root
 * password without any master login. It repeats AACAntTask's progpath and datapath handling, then
 * calls changeRootPassword. The service is terminated whether or not that call succeeds.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.security.aac.iframework.AService;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * AACの初期化を行うTask。
 */
public class Initialize extends Task {
	private String _progpath = null;
	private String _datapath = null;
	/**
	 * Empty by default, so omitting password passes an empty char array.
	 */
	private String _password = "";
	
	
	public void setProgPath( String path ) {
		_progpath = path;
	}

	public void setDataPath( String path ) {
		_datapath = path;
	}

	public void setPassword( String password ) {
		_password = password;
	}
	
	
	public void execute() throws BuildException {
		if ( _progpath == null ) {
			throw new BuildException( "progpath not set" );
		}
		if ( _datapath == null ) {
			_datapath = _progpath;
		}
		
		PathManager.initialize( _progpath, _datapath );
		
		// 初期設定
		AService service = null;
		service = new AService();
		
		try {
			// A false result fails the task unconditionally, because this task has no failonerror
			// setting.
			if ( !service.changeRootPassword( _password.toCharArray() ) ) {
				throw new BuildException( "Could not set asu password in installer. " +
						"Maybe Original Password is different, Please check original password");
			}
			// The logged path equals progpath when datapath was not given.
			log( "aac data directory is created in the \"" + _datapath + "\"" );
		} finally {
			service.terminate();
		}
	}

}
