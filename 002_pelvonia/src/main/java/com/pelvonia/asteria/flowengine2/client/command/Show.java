/*
 * Groups three read-only queries under "show": worker, request and checkpoint. Each child reads
 * its positional arguments and calls the FlowAdminClient taken from the owner. Worker and request
 * results are formatted by RunningStatusUtil, and checkpoint results by CheckPointUtil. Client
 * exceptions become failed responses with the exception message. The owner must be a FlowControl,
 * because both helpers cast it.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

public class Show extends ClientSubCommand {
	
	private static final CommandInfo messages= CommandInfo.getInstance();

	public Show() {
		this("show");
	}

	public Show(String name) {
		super(name);
		setHelp(messages.getMessage(19));
		setUsage(getName() + " [OPTIONS]");
		
		addCommand(new ShowWorker());
		addCommand(new ShowRequest());
		addCommand(new ShowCheckPoint());
	}

	/**
	 * The cast assumes this command is registered under a FlowControl; any other owner throws
	 * ClassCastException.
	 */
	private FlowAdminClient getClient() {
		FlowControl owner= (FlowControl)getOwner();
		return owner.getAdminClient();
	}

	private Object getOwnerParam(String name) {
		FlowControl owner= (FlowControl)getOwner();
		return owner.getParam(name);
	}

	private class ShowWorker extends Command {
		public ShowWorker() {
			super("worker");	//$NON-NLS$
			setHelp(messages.getMessage(30));
			setUsage("show worker NO [-fv] [-cp] [-stream]");
		}

		public CommandResponse run(String cmd, String[] args) {
			if (args.length < 1) {
				return new CommandResponse(getUsage(), false);
			}
			String no= args[0];

			// Display flags are parsed from index 1, so the worker number at index 0 is not taken
			// as a flag.
			RunningStatusUtil util= new RunningStatusUtil(args, 1);
			args= util.getUnknownArgs();

			FlowAdminClient client= getClient();
			try {
				RunningStatus status= client.showWorker(no);
				return util.getResponse(status);
			} catch (AsteriaClientException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}

	private class ShowRequest extends Command {
		public ShowRequest() {
			super("request");
			setHelp(messages.getMessage(31));
			setUsage("show request [REQUEST-ID] [TIMEOUT] [-fv] [-cp] [-stream]");
		}

		public CommandResponse run(String cmd, String[] args) {
			// Flags are stripped first, so REQUEST-ID and TIMEOUT are read by position from the
			// arguments RunningStatusUtil did not recognise.
			RunningStatusUtil util= new RunningStatusUtil(args, 0);
			args= util.getUnknownArgs();

			String id= null;
			if (args.length > 0) {
				id= args[0];
			} else {
				// Without an explicit ID, the value stored by "set request-id" is used; if neither
				// exists, the usage text is returned as a failure.
				id= (String)getOwnerParam(Set.NAME_REQUESTID);
				if (id == null) {
					return new CommandResponse(getUsage(), false);
				}
			}

			// TIMEOUT defaults to 5; a non-numeric value keeps that default silently, so "show
			// request R1 abc" uses 5.
			int timeout= 5;
			if (args.length > 1) {
				try {
					timeout= Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
				}
			}
			FlowAdminClient client= getClient();
			try {
				RunningStatus status= client.showRequest(id, timeout, true);
				return util.getResponse(status);
			} catch (AsteriaClientException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}

	private class ShowCheckPoint extends Command {
		
		public ShowCheckPoint() {
			super("checkpoint");
			setHelp(messages.getMessage(58));
			setUsage("show checkpoint REQUEST-ID [-d:YYYYMMDD]");
		}

		public CommandResponse run(String cmd, String[] args) {
			if (args.length < 1) {
				return new CommandResponse(getUsage(), false);
			}
			String requestId= args[0];

			CheckPointUtil.Option option= null;
			try {
				// Options are parsed from index 1, after the request ID; a bad option is returned
				// as a failed response instead of being thrown.
				option= CheckPointUtil.parseOption(args, 1, false);
			} catch (CommandException e) {
				return new CommandResponse(e.getMessage(), false);
			}

			FlowAdminClient client= getClient();
			try {
				CheckPointInfo info= CheckPointUtil.getInfo(client, requestId, option._date);
				return CheckPointUtil.getResponse(info);
			} catch (AsteriaClientException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}
}
