/*
 * Passes a server command's name and arguments unchanged to the admin client of the owning
 * FlowControl and returns that client's response as is.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;

/**
 * 실행서버 커맨드<br>
 * 
 */
public class ServerCommand extends Command
{
	public ServerCommand()
	{
		this("server");
	}

	public ServerCommand(String name) {
		super(name);
	}

	@Override
	public CommandResponse run(String cmd, String[] args) throws CommandException
	{
		FlowControl owner = (FlowControl)getOwner();
		
		FlowAdminClient client = owner.getAdminClient();
		try
		{
			return client.executeCommand(cmd, args);
		} catch (AsteriaClientException e) {
			throw new CommandException(e.getMessage());
		}
	}
}
