/*
 * Extends the generic help command so that command lists and per-command help also cover commands
 * known only to the server, which it reaches through the owner's FlowAdminClient. Any
 * AsteriaClientException is rethrown as a CommandException with the same message.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;

public class Help extends com.pelvonia.asteria.command.Help {

	public Help() {
		super("help");
	}

	public Help(String name) {
		super(name);
	}

	protected HelpResponse getHelpResponse() 
		throws CommandException {
		
        FlowControl owner = (FlowControl)getOwner();
        FlowAdminClient client = owner.getAdminClient();
        try {
        	HelpResponse ret1 = super.getHelpResponse();
        	// Asks the server by sending this command's own name with no arguments and casts the
        	// reply to HelpResponse. The merged result lists local commands first and server
        	// commands second.
        	HelpResponse ret2 = (HelpResponse)client.executeCommand(getName(), new String[0]);
			return new HelpResponse(
				ret1.getCommandList(),
				ret2.getCommandList());
		} catch (AsteriaClientException e) {
            throw new CommandException(e.getMessage());
		}
	}
	
    protected CommandResponse getCommandHelp(String name)
        throws CommandException {
    	
    	// Local commands are answered here, all others by the server
    	Command command = getOwner().getCommand(name);
    	if (command != null) {
    		return super.getCommandHelp(name);
    	}
    	
        FlowControl owner = (FlowControl)getOwner();
        FlowAdminClient client = owner.getAdminClient();
        try {
			// A name not known locally is forwarded as the single argument of this command's name.
			return client.executeCommand(getName(), new String[] {name});
		} catch (AsteriaClientException e) {
            throw new CommandException(e.getMessage());
		}
    }
	
}
