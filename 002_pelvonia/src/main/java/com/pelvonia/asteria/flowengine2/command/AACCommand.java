/*
 * Adds two engine admin commands to the shared clear and show commands of FlowAdminInterface, so
 * init() must run before either can be used. "clear aac" takes no arguments and calls
 * FlowEngine.clearAAC(). "show user" looks up a user through the engine's AAC client with
 * superuser rights and formats the result with AACUtil. When called with a session, it falls back
 * to the caller's own canonical name.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.ArgumentCountException;
import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.AACUtil;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

public class AACCommand {
	private static CommandInfo mf = CommandInfo.getInstance();

	public static void init()
	{
		FlowAdminInterface.getClearCommand().addCommand(new ClearAAC());
		FlowAdminInterface.getShowCommand().addCommand(new ShowUser());
	}
	private static class ClearAAC extends Command implements ServerCommand {
		public ClearAAC()
		{
			super("aac");
			setHelp(mf.getMessage(21));
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			return run(cmd, args);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			if (args.length != 0) {
				// Any argument at all is rejected, so "clear aac x" fails before anything is
				// cleared.
				throw new ArgumentCountException(args);
			}
			FlowEngine.clearAAC();
			return new CommandResponse();
		}
	}
	private static class ShowUser extends Command implements ServerCommand {
		public ShowUser()
		{
			super("user");
			setHelp(mf.getMessage(24));
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			// With no name given, the session user's canonical name is used, so a plain "show
			// user" reports on the caller.
			if (args.length == 0) {
				args = new String[1];
				args[0] = session.getUser().getCanonicalName();
			}
			return run(cmd, args);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			// The session path always supplies exactly one name; this check only matters for
			// callers that use run(cmd, args) directly.
			if (args.length != 1) {
				throw new ArgumentCountException(args);
			}

			try {
				// The lookup uses the superuser, not the caller, so it can read any user the AAC
				// client knows.
				User user = FlowEngine.getAACClient().getUser(
					FlowEngine.getSuperUser(), args[0]);
				return new CommandResponse(AACUtil.getUserInfo(user));
			} catch (AACException e) {
				// A failed lookup is turned into a failed response with engine message 2129 for
				// the name asked for, not thrown.
				return new CommandResponse(
					EngineInfo.getInstance().getMessage(2129, args[0]), false);
			}
		}
	}
}
