/*
 * Groups the "unregist" commands and refuses all of them until the owner reports a login.
 * "project" takes exactly one name and passes it to the deploy client's unregist. Each trigger
 * child looks up a trigger of its type, using every argument as the key, and unregisters it. When
 * no trigger matches, message 2123 shows the key and nothing is removed. Client exceptions become
 * failed responses.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.SubCommand;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

public class UnRegist extends SubCommand {

	private static final CommandInfo messages = CommandInfo.getInstance();

	public UnRegist() {
		this("unregist");
	}

	public UnRegist(String name) {
		super(name);
		
		setHelp(messages.getMessage(11));
		setUsage(getName() + " [OPTIONS]");
		
		addCommand(new UnRegistProject());
		addCommand(new UnRegistTrigger("url"));
		addCommand(new UnRegistTrigger("schedule"));
		addCommand(new UnRegistTrigger("ftp"));
		// The mail trigger is typed "mail" but looked up with trigger type "pop".
		addCommand(new UnRegistTrigger("mail", "pop"));
		addCommand(new UnRegistTrigger("queue"));
	}
	
	public CommandResponse run(String cmd, String[] args) throws CommandException {
		FlowControl owner= (FlowControl)getOwner();
		
		// The login check runs before dispatch, so no child command reaches the deploy client
		// without a login.
		if (!owner.isLogined()) {
			return FlowControl.NOT_LOGINED;
		}
		return super.run(cmd, args);
	}
	
	private FlowDeployClient getClient() {
		FlowControl owner= (FlowControl)getOwner();
		return owner.getDeployClient();
	}
	
	private class UnRegistProject extends Command {
		public UnRegistProject() {
			super("project"); //$NON-NLS-1$
			setHelp(messages.getMessage(12));
			setUsage("unregist project PROJECTNAME");
		}
		
		private boolean checkArgs(String[] args) {
			return args.length == 1;
		}

		public CommandResponse run(String cmd, String[] args) {
			if (!checkArgs(args)) {
				return new CommandResponse(getUsage(), false);
			}
			FlowDeployClient client= getClient();
			try {
				client.unregist(args[0]);
			} catch (AsteriaClientException e) {
				return new CommandResponse(e.getMessage(), false);
			}
			return new CommandResponse();
		}
	}
	
	private class UnRegistTrigger extends Command {
		
		private String _type;
		
		public UnRegistTrigger(String type) {
			this(type, type);
		}
		
		public UnRegistTrigger(String name, String type) {
			super(name);
			_type= type;
			// Help message 13 is filled with the upper-cased command name, e.g. "FTP" or "MAIL".
			setHelp(messages.getMessage(13, 
					getName().toUpperCase()));
			String usage= "unregist " + getName() + " NAME"; //$NON-NLS-1$ //$NON-NLS-2$
			setUsage(usage);
		}
		
		public CommandResponse run(String cmd, String[] args) {
			if (args.length == 0) {
				return new CommandResponse(getUsage(), false);
			}
			FlowDeployClient client= getClient();
			try {
				// All arguments form the lookup key, so triggers whose key has several parts can
				// be named.
				Trigger t= client.getTriggerByKey(_type, args);
				if (t == null) {
					// Rebuilds the key for the message by joining the arguments with spaces, e.g.
					// ["job","daily"] gives "job daily".
					StringBuilder buf= new StringBuilder(args[0]);
					for (int i = 1; i < args.length; i++) {
						buf.append(" ").append(args[i]);
					}
					String msg= EngineInfo.getInstance().getMessage(
							2123, buf.toString());
					return new CommandResponse(msg, false);
				}
				// Reached only when the lookup found a trigger.
				client.unregisterTrigger(t);
			} catch (AsteriaClientException e) {
				return new CommandResponse(e.getMessage(), false);
			}
			return new CommandResponse();
		}
	}
}
