/*
 * Implements the "repair checkpoint" console command, which asks the owner's admin client to
 * repair the checkpoint for a start date and request ID. Only after the repair succeeds does it
 * store the request ID in the owner's "request-id" parameter. Client errors return a failed
 * response.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

public class Repair extends ClientSubCommand
{
	private final static CommandInfo commandInfo = CommandInfo.getInstance();

	public Repair()
	{
		this("repair");
	}

	/**
	 * Private, so the group can be created only under the name "repair".
	 */
	private Repair(String name)
	{
		super(name);
		
		setHelp(commandInfo.getMessage(62));
		setUsage(getName() + " checkpoint START-DATE REQUEST-ID");
		
		addCommand(new RepairCheckPoint());
	}
	
	private FlowAdminClient getClient() {
		FlowControl owner = (FlowControl)getOwner();
		return owner.getAdminClient();
	}
	
	//repair checkpoint START_DATE REQUEST_ID
	private class RepairCheckPoint extends Command
	{
		public RepairCheckPoint()
		{
			super("checkpoint");
			setHelp(commandInfo.getMessage(62));
			setUsage("repair checkpoint START-DATE REQUEST-ID");
		}

		@Override
		public CommandResponse run(String cmd, String[] args) {
			// Extra arguments after the first two are ignored.
			if(args.length < 2)
				return new CommandResponse(getUsage(), false);
			
			String date = args[0];
			String requestId = args[1];
			
			FlowAdminClient client = getClient();
			try 
			{
				client.repair(date, requestId);
				// Skipped when repair throws, so a failed repair leaves the stored request ID
				// unchanged.
				getOwner().setParam("request-id", requestId);
				return new CommandResponse();
			}
			catch (AsteriaClientException e)
			{
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}
	
}
