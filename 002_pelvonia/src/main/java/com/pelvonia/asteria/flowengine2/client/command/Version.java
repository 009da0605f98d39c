/*
 * Client-side "version" command that asks the owning FlowControl's deploy client for the product
 * version and returns it as the response text.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;

public class Version extends Command {
	public Version()
	{
		super("version");
		setHelp("Show version.");
	}
	public CommandResponse run(String cmd, String[] args)
		throws CommandException
	{
		FlowControl owner = (FlowControl)getOwner();
		FlowDeployClient admin = owner.getDeployClient();
		try {
			return new CommandResponse(admin.getProductVersion());
		} catch (AsteriaClientException e) {
			return new CommandResponse(e.getMessage(), false);
		}
	}
}
