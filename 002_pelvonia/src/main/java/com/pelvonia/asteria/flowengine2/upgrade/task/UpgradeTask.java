/*
 * Base Ant task for upgrade steps. Ant calls execute, which hands off to the subclass's
 * executeUpgrade. The logging helpers forward to an optional Logger and discard messages when none
 * has been set. Subclasses use the install path to locate files.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.flowengine2.log.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class UpgradeTask extends Task {
    /**
     * The "." default is replaced by the constructor; setInstallpath lets an Ant attribute replace
     * it again afterwards.
     */
    protected String _installPath = ".";
    protected Logger _logger = null;
    
    public UpgradeTask(String installPath) {
	_installPath = installPath;
    }
    
    public void setLogger(Logger logger) {
	_logger = logger;
    }

    /**
     * Like every helper below, this does nothing until setLogger supplies a non-null logger.
     */
    protected void error(String msg) {
	if (_logger != null) {
	    _logger.error(msg);
	}
    }

    protected void error(Throwable err) {
	if (_logger != null) {
	    _logger.error(err);
	}
    }

    protected void error(int code, Throwable err) {
	if (_logger != null) {
	    _logger.error(code, err);
	}
    }

    protected void error(int code, Object obj) {
	if (_logger != null) {
	    _logger.error(code, obj);
	}
    }

    protected void warn(String msg) {
	if (_logger != null) {
	    _logger.warn(msg);
	}
    }
    
    protected void info(int code) {
	if (_logger != null) {
	    _logger.info(code);
	}
    }

    protected void info(int code, Object obj) {
	if (_logger != null) {
	    _logger.info(code, obj);
	}
    }

    protected void info(int code, Throwable err) {
	if (_logger != null) {
	    _logger.info(code, err);
	}
    }

    protected void info(Throwable err) {
	if (_logger != null) {
	    _logger.info(err);
	}
    }

    protected void debug(Throwable err) {
	if (_logger != null) {
	    _logger.debug(err);
	}
    }

    public void setInstallpath(String installPath) {
	_installPath = installPath;
    }
    
    public abstract void executeUpgrade() throws BuildException;
    
    @Override
    public void execute() throws BuildException {
	executeUpgrade();
    }
}
