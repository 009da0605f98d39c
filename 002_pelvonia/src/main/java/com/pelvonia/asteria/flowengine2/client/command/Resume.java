/*
 * Resumes a flow request and prints its running status. RunningStatusUtil first strips the display
 * flags out of the arguments, and what remains may hold a request id and a -timeout:NUM value. The
 * same util object copies the flags onto the status request before the call and then formats the
 * reply. Keeping one object for both steps lets the printed sections match the ones requested.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

/**
 * flow resume 커맨드<br>
 * 
 */
public class Resume extends Command
{
	private static final CommandInfo		mf			= CommandInfo.getInstance();

	private static final String OPTION_TIMEOUT = "-timeout:";

	public Resume()
	{
		this("resume");
	}

	public Resume(String name)
	{
		super(name);
		setHelp(mf.getMessage(34));
		setUsage(getName() + " [REQUEST-ID] [-timeout:NUM] " + RunningStatusUtil.USAGE_OPTION);
	}

	@Override
	public CommandResponse run(String cmd, String[] args)
	{
		FlowControl owner = (FlowControl)getOwner();

		RunningStatusUtil util = new RunningStatusUtil(args, 0);

		args = util.getUnknownArgs();
		// At most two leftover arguments are allowed, and if both are plain ids the later one
		// wins.
		if (args.length > 2)
		{
			return new CommandResponse(getUsage(), false);
		}

		String id = null;
		int timeout = 0;
		for (int i = 0; i < args.length; i++)
		{
			String s = args[i];
			if (s.startsWith(OPTION_TIMEOUT))
			{
				try
				{
					// For example -timeout:30 gives 30, while a non-numeric value returns the
					// usage text without calling the server.
					timeout = Integer.parseInt(s.substring(OPTION_TIMEOUT.length()));
				} catch (NumberFormatException e)
				{
					return new CommandResponse(getUsage(), false);
				}
			} else {
				id = s;
			}
		}
		if (id == null)
		{
			// Without an explicit id, the owner's stored "request-id" parameter is used, such as
			// the one Rerun records.
			id = (String) owner.getParam("request-id");
			if (id == null)
			{
				return new CommandResponse(getUsage(), false);
			}
		}

		ExecuteClient client = owner.getExecuteClient();
		try
		{
			RunningStatusRequest request = new RunningStatusRequest(id);
			util.setOptionTo(request);
			RunningStatus response = client.resume(request, timeout);
			if (response == null)
			{
				return new CommandResponse();
			} else {
				return util.getResponse(response);
			}
		} catch (AsteriaClientException e)
		{
			return new CommandResponse(e.getMessage(), false);
		}
	}
}
