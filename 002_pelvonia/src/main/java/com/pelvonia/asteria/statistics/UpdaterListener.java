/*
 * Hooks called around each Updater.update; both do nothing by default.
 */
package com.pelvonia.asteria.statistics;

public abstract class UpdaterListener {
	public void beforeUpdate(Updater updater) throws Exception {
	}
	
	public void afterUpdate(Updater updater) throws Exception {
	}
}
