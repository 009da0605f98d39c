/*
 * Runs an ordered list of upgrade steps against an install directory, either as an Ant task or
 * through a constructor given command-line arguments. Subclasses fill the list in initTask, which
 * runs again on each install path change. execute passes the current logger to every step and runs
 * the steps in insertion order.
 */
package com.pelvonia.asteria.flowengine2.upgrade;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * バージョンアップタスクの実行クラス.<br>
 * 指定のパスにinstallされているAsteria Serverをバージョンアップします.
 * 
 */
public abstract class VersionUpgradeManager extends Task {

	private String _installPath = ".";

	private Logger _logger = null;

	private List<UpgradeTask> _taskList = new ArrayList<UpgradeTask>();

	/**
	 * With this constructor initTask is not called, so the list stays empty until setInstallpath
	 * is called.
	 */
	public VersionUpgradeManager() {
	}

	/**
	 * The first argument, if any, replaces the default path, and the list is built at once so
	 * execute works without calling any setter.
	 */
	public VersionUpgradeManager(String[] args) {
		if (args != null && args.length >= 1) {
			_installPath = args[0];
		}
		initTask(_installPath);
	}

	// Task初期化メソッド.
	// 実行依存のためTaskの構成が異なる場合がある.
	protected abstract void initTask(String installPath);

	protected void clearTask() {
		_taskList.clear();
	}

	protected void addTask(UpgradeTask task) {
		_taskList.add(task);
	}

	// LoggerはAntより指定.
	public void setLogger(Logger logger) {
		_logger = logger;
	}

	// installPathはAntより指定.
	public void setInstallpath(String installPath) {
		_installPath = installPath;
		initTask(_installPath);
	}

	public void execute() throws BuildException {
		for (UpgradeTask task : _taskList) {
			task.setLogger(_logger);
			task.execute();
		}
	}
}
