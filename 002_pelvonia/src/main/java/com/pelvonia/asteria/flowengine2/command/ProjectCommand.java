/*
 * Adds three admin commands for projects to the shared clear, list and show commands, so init()
 * must run first. "clear project-pool" empties the engine's project cache. "list project-pool"
 * reports each cached project's owner and name. "show project NAME" loads the project through the
 * project manager and lists each flow with OK or NG according to whether it is compiled.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.ArgumentCountException;
import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListCommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.command.ListItem.Item;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.FlowInfoEx;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

public class ProjectCommand {
	private static final CommandInfo mf = CommandInfo.getInstance();

	public static void init()
	{
		FlowAdminInterface.getClearCommand().addCommand(new ClearProject());
		FlowAdminInterface.getListCommand().addCommand(new ListProjectPool());
		FlowAdminInterface.getShowCommand().addCommand(new ShowProject());
	}

	private static class ClearProject extends Command implements ServerCommand {
		public ClearProject()
		{
			super("project-pool");
			setHelp(mf.getMessage(23));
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
				throw new ArgumentCountException(args);
			}
			// This clears only the cache; it takes no arguments and returns an empty successful
			// response.
			FlowEngine.getProjectCache().clear();
			return new CommandResponse();
		}
	}
	private static class ListProjectPool extends ListItem {
		public ListProjectPool()
		{
			super("project-pool");
			setHelp(mf.getMessage(27));
		}

		public Item[] list(String[] args)
			throws CommandException
		{
			// Rows follow the cache's own order, one per cached project, with the owner name as
			// the row key and the project name after it.
			Project[] list = FlowEngine.getProjectCache().getCacheList();
			Item[] ret = new Item[list.length];

			for (int i = 0; i < list.length; i++) {
				Item item;

				item = new Item(list[i].getOwnerName());
				item.add(list[i].getName());

				ret[i] = item;		// set item of result list.
			}
			return ret;
		}
	}
	private static class ShowProject extends Command implements ServerCommand {
		public ShowProject()
		{
			super("project");
			setHelp(mf.getMessage(35));
			setUsage("show project PROJECT-NAME");
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			// Exactly one project name is accepted; anything else is answered through
			// unknownParameter rather than an exception.
			if (args.length != 1) {
				return unknownParameter(args);
			}
			// The project is looked up under the caller's canonical name, so "show project P" by
			// user U becomes the pair (U, P) for run(cmd, args).
			String[] args2 = new String[2];
			args2[0] = session.getUser().getCanonicalName();
			args2[1] = args[0];
			return run(cmd, args2);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			// The direct form expects args[0] as the owner and args[1] as the project name, the
			// same layout that the session form builds.
			ProjectId id = new ProjectId(args[0], args[1]);
			Project project = FlowEngine.getProjectManager().getProject(id);
			// An unknown project gives a failed response carrying the text of engine error 2126
			// for the id, rather than throwing it.
			if (project == null) {
				return new CommandResponse(new EngineException(2126, id).getMessage(), false);
			} else {
				Item[] items = new Item[project.getFlowCount()];
				for (int i = 0; i < project.getFlowCount(); i++) {
					FlowInfoEx info = project.getFlowInfo(i);
					items[i] = new Item(info.getName());
					// Each flow is marked "OK" when compiled and "NG" otherwise, e.g. a project
					// with two flows, one compiled, yields two rows "OK" and "NG".
					items[i].add(info.isCompiled() ? "OK" : "NG");
				}
				return new ListCommandResponse(items);
			}
		}
	}
}
