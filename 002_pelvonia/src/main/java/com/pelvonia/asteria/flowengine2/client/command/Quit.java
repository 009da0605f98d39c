/*
 * Disconnects the owning FlowControl before running the inherited termination step, whose response
 * is returned as is.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.CommandResponse;

public class Quit extends com.pelvonia.asteria.command.Quit {

	public Quit() {
	}

	public Quit(String name) {
		super(name);
	}
	
    protected CommandResponse termProc(String[] args) {
        FlowControl owner = (FlowControl)getOwner();
        owner.disconnect();
        return super.termProc(args);
    }
        
}
