/*
 * Builds the installer's upgrade sequence: eight steps, each given the same install path and run
 * in a fixed order by the inherited execute. main passes its arguments straight to the
 * constructor, so the first argument, when given, becomes the install path; otherwise the current
 * directory is used.
 */
package com.pelvonia.asteria.flowengine2.upgrade;

import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeAshttpdXconf;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeFlowserviceAmx;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeFlowserviceIfx;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeFlowserviceXconf;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeFtpserviceAmx;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeInternalDataStorageAmx;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeMcAmx;
import com.pelvonia.asteria.flowengine2.upgrade.task.UpgradeMclogXconf;

/**
 * バージョンアップタスクの実行クラス.<br>
 * 
 */
public class VersionUpgradeManagerForInstaller extends VersionUpgradeManager {

	public VersionUpgradeManagerForInstaller() {
	}

	public VersionUpgradeManagerForInstaller(String[] args) {
		super(args);
	}

	public static void main(String[] args) {
		VersionUpgradeManagerForInstaller manager = new VersionUpgradeManagerForInstaller(
				args);
		manager.execute();
	}

	/**
	 * Clearing first means a later setInstallpath call replaces the steps instead of appending a
	 * second set of them.
	 */
	protected void initTask(String installPath) {
		clearTask();
		addTask(new UpgradeFlowserviceIfx(installPath));
		addTask(new UpgradeFlowserviceXconf(installPath));
		addTask(new UpgradeAshttpdXconf(installPath));
		addTask(new UpgradeInternalDataStorageAmx(installPath));
		addTask(new UpgradeFlowserviceAmx(installPath));
		addTask(new UpgradeFtpserviceAmx(installPath));
		addTask(new UpgradeMcAmx(installPath));
		addTask(new UpgradeMclogXconf(installPath));
	}
}
