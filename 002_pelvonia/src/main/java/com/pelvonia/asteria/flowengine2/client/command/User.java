/*
 * Client-side command that answers with the user name held by its owning FlowControl; its help
 * text is CommandInfo message 1.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

public class User extends Command {
	private static final CommandInfo mf = CommandInfo.getInstance();

	public User() {
		this("user");
	}
	public User(String name) {
		super(name);
		setHelp(mf.getMessage(1));
		return;
	}
	public CommandResponse run(String cmd, String[] args)
	{
		// The cast requires the owner to be a FlowControl; any other owner makes it throw
		// ClassCastException.
		FlowControl owner = (FlowControl)getOwner();
		return new CommandResponse(owner.getUserName());
	}
}
