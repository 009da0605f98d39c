/*
 * Callback told the previous and new ProcessStatus on change.
 */
package com.pelvonia.asteria.monitor;

public interface IStatusEventListener {
	public void statusChange(ProcessStatus oldstatus, ProcessStatus newstatus);
}
