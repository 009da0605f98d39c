/*
 * Implements the "list" console command, whose sub-items each fetch one kind of server data and
 * turn it into rows of text columns. Projects, five trigger kinds, checkpoints and servers are
 * registered as ListItem subclasses that borrow the owner's admin or deploy client. The outer
 * command refuses to run without a login, forwards unknown sub-items to the owner's
 * unknown-command handler, and when listing the available sub-items appends whatever that handler
 * reports. Trigger rows get their type-specific column from getTriggerInfo.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListCommand;
import com.pelvonia.asteria.command.ListCommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.util.StringUtil;

import java.util.List;

public class FlowListCommand extends ListCommand {
	private static final CommandInfo mf = CommandInfo.getInstance();


	/**
	 * The first constructor argument is the sub-item name the user types and the second the server
	 * trigger type, so "list mail" queries triggers of type "pop".
	 */
	public FlowListCommand() {
		super("list");
		addCommand(new ListProject());
		addCommand(new ListTrigger("url", "url"));
		addCommand(new ListTrigger("schedule", "schedule"));
		addCommand(new ListTrigger("ftp", "ftp"));
		addCommand(new ListTrigger("mail", "pop"));
		addCommand(new ListTrigger("queue", "queue"));
		addCommand(new ListCheckPoint());
		addCommand(new ListServer());
	}


	public CommandResponse run(String cmd, String args[])
		throws CommandException
	{
		FlowControl owner = (FlowControl) getOwner();
		if ( !owner.isLogined() )
			return FlowControl.NOT_LOGINED;
		return super.run(cmd, args);
	}

	/**
	 * An unrecognised sub-item is not an error here; "list foo" is passed as command "list" with
	 * args ["foo"] to the server-side handler.
	 */
	public CommandResponse unknownParameter(String args[])
		throws CommandException
	{
		String cmd = getName();
		return getOwner().getUnknownCommand().run(cmd, args);
	}
	
	/**
	 * Local sub-items come first, followed by those returned by the unknown-command handler, which
	 * must answer with a ListCommandResponse or the cast fails; e.g. 8 local and 3 remote items
	 * give an array of 11.
	 */
	public ListItem.Item[] list(String args[]) throws CommandException {
		ListItem.Item[] list1 = super.list(args);
		ListCommandResponse res = (ListCommandResponse) getOwner().getUnknownCommand().run(getName(), args); 

		ListItem.Item[] list2 = res.getItems();
		
		ListItem.Item[] ret = new ListItem.Item[list1.length + list2.length];
		System.arraycopy(list1, 0, ret, 0, list1.length);
		System.arraycopy(list2, 0, ret, list1.length, list2.length);
		return ret;
	}
	
	/**
	 * Each row has the project owner as key and the project name as the only extra column.
	 */
	private class ListProject extends ListItem {
		public ListProject() {
			super("project");
			setHelp(mf.getMessage(16));
		}

		public Item[] list(String args[]) throws CommandException {
			// Any argument at all is rejected, and bAll is false, so only the default scope is
			// requested from the server.
			boolean bAll = false;
			switch (args.length) {
			case 0:
				break;
			default:
				throw new CommandException(unknownParameter(args).getMessage());
			}
			FlowControl owner = (FlowControl) getOwner();
			FlowAdminClient client = owner.getAdminClient();
			try {
				ProjectId ids[] = client.getProjectList(bAll);
				Item[] ret = new Item[ids.length];
				for (int i = 0; i < ids.length; i++) {
					ret[i] = new Item(ids[i].getOwnerName());
					ret[i].add(ids[i].getName());
				}
				return ret;
			} catch (AsteriaClientException e) {
				throw new CommandException(e.getMessage());
			}
		}
	}


	/**
	 * Columns per row: name, type-specific info, project, flow, mode, execute user and enable
	 * state; a null name or execute user becomes an empty string so the columns stay aligned.
	 */
	private class ListTrigger extends ListItem {
		private String _type;

		public ListTrigger(String name, String type) {
			super(name);
			_type = type;
			setHelp(mf.getMessage(17, name.toUpperCase()));
		}

		public Item[] list(String args[]) throws CommandException {
			boolean bAll = false;
			switch (args.length) {
			case 0:
				break;
			default:
				throw new CommandException(unknownParameter(args).getMessage());
			}
			FlowControl owner = (FlowControl) getOwner();
			FlowDeployClient client = owner.getDeployClient();
			try {
				Trigger ts[] = client.getTriggerList(_type, bAll);
				Item[] ret = new Item[ts.length];
				for (int i = 0; i < ts.length; i++) {
					Trigger t = ts[i];
					String name = t.getName();
					if ( name == null )
						name = "";
					Item item = new Item(name);
					item.add(getTriggerInfo(t));
					TriggerObject to = t.getTriggerObject();
					// bAll is false here, so the owner-name column is skipped and the project name
					// directly follows the trigger info.
					if (bAll) {
						item.add(to.getProjectId().getOwnerName());
					}
					item.add(to.getProjectId().getName());
					item.add(to.getFlowName());
					item.add(Trigger.modeToString(t.getMode()));
					item.add(t.getExecuteUserName() == null ? "" : t.getExecuteUserName());
					item.add(t.isEnabled()?"enable":"disable");
 					ret[i] = item;
				}
				return ret;
			} catch (AsteriaClientException e) {
				throw new CommandException(e.getMessage());
			}
		}
	}
	
	
	/**
	 * Picks the column that identifies where a trigger fires, based on its type string; the casts
	 * assume the server returns the concrete class matching that type.
	 */
	private static String getTriggerInfo(Trigger t) {
		String type = t.getType();
		if ( type.equals("url") ) {
			return ((URLTrigger)t).getURL();
		} else if ( type.equals("schedule") ) {
			return ((ScheduleTrigger)t).getScheduleId();
		} else if ( type.equals("ftp") ) {
			FTPTrigger ft = (FTPTrigger)t;
			String ret = ft.getDir();
			// A trailing "(*)" marks an FTP trigger that also fires for subdirectories, e.g.
			// "/in(*)".
			if ( ft.isRunWithSubDirectory() )
				ret += "(*)";
			return ret;
		} else if ( type.equals("pop") ) {
			PollingTrigger pt = (PollingTrigger)t;
			POP3Action action = (POP3Action)pt.getPollingAction();
			return action.getConnectionName();
		} else if ( type.equals("queue") ) {
			PollingTrigger pt = (PollingTrigger)t;
			QueueAction action = (QueueAction)pt.getPollingAction();
			// Queue triggers show connection and queue joined by a dot, e.g. "conn1.orders".
			return action.getConnectionName() + "." + action.getQueueName();
		} else {
			// Any type other than the five handled here is treated as a programming error rather
			// than shown blank.
			throw new IllegalStateException();
		}
	}
	
	
	
	private class ListCheckPoint extends ListItem {
		public ListCheckPoint() {
			super("checkpoint");
			setHelp(mf.getMessage(59));
			setUsage("list checkpoint [-o:OwnerServerId] [-d:YYYYMMDD] [-p:Project] [-f:Flow] [-s:Status(running/error/success)] [-pn:PageNum] [-ps:PageSize]");
		}


		public Item[] list(String args[])
			throws CommandException
		{
			// Option parsing, including defaults for page number and size, is left to
			// CheckPointUtil.
			CheckPointUtil.Option option = CheckPointUtil.parseOption(args, 0, true);
			FlowControl owner = (FlowControl) getOwner();
			FlowAdminClient client = owner.getAdminClient();
			try {
				// Pages are 1-based and the server position is also 1-based: page 3 with size 20
				// gives (3-1)*20+1 = 41.
				int startPosition = (option._pageNum - 1) * option._pageSize + 1;
				// The empty strings fill filter slots this command does not expose, while date,
				// server, project, flow and status come from the parsed options.
				CheckPointInfo infos[] = client.listRequestWithCheckPoint(option._date , "", option._serverId, "", "", option._project, option._flow, "", option._status, "", startPosition, option._pageSize);
				Item[] ret = new Item[infos.length];
				
				for ( int i = 0, n = infos.length; i < n; i++ ) {
					ret[i] = new Item(infos[i].getProjectOwner());
					ret[i].add(infos[i].getProject());
					ret[i].add(infos[i].getFlow());
					ret[i].add(infos[i].getStart());
					ret[i].add(infos[i].getRequestStatus());//実行結果
					String value = infos[i].getCheckPointStatus();
					// An empty or null checkpoint status is shown as an empty column instead of
					// being skipped, keeping the request id in the last column.
					ret[i].add(StringUtil.isEmpty(value) ? "" : value);
					ret[i].add(infos[i].getRequestId());
				}
				return ret;
			} catch (AsteriaClientException e) {
				throw new CommandException(e.getMessage());
			}
		}
	}


	/**
	 * Lists each server known to the admin client with its id as key and its name as the one extra
	 * column.
	 */
	private class ListServer extends ListItem {
		public ListServer() {
			super("server");
			setHelp(mf.getMessage(61));
			setUsage("list server");
		}

		public Item[] list(String args[])
			throws CommandException
		{
			FlowControl owner = (FlowControl) getOwner();
			FlowAdminClient client = owner.getAdminClient();
			try {
				List<ServerInformation> infos = client.getServerInfoList();
				
				// The array is sized from the list and filled by a separate counter because a List
				// is walked with a for-each loop.
				Item[] ret = new Item[infos.size()];
				int i = 0;
				for(ServerInformation info : infos) {
					ret[i] = new Item(info.getId());
					ret[i].add(info.getName());
					i++;
				}
				return ret;
			} catch (AsteriaClientException e) {
				throw new CommandException(e.getMessage());
			}
		}
	}
}
