/*
 * Provides a "rerun" command whose only job is to hold help, usage and the nested "checkpoint"
 * subcommand. The subcommand does the work through the execute client taken from the outer
 * command's owner.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;

/**
 * 
 *   체크포인트부터 플로를 재실행합니다.
 *
 */
public class Rerun extends ClientSubCommand
{
	private static final CommandInfo	mf	= CommandInfo.getInstance();

	public Rerun()
	{
		this("rerun");
	}
	
	private Rerun(String name) {
		super(name);
		setHelp(mf.getMessage(57));
		setUsage(getName() + " checkpoint START-DATE REQUEST-ID");
		
		addCommand(new RerunCheckPoint());
	}
	
	/**
	 * The owner is cast without a check, so a Rerun attached to anything but a FlowControl fails
	 * here with ClassCastException.
	 */
	private ExecuteClient getClient()
	{
		FlowControl owner = (FlowControl)getOwner();
		return owner.getExecuteClient();
	}

	/**
	 * rerun checkpoint
	 */
	private class RerunCheckPoint extends Command
	{
		public RerunCheckPoint()
		{
			super("checkpoint");
			setHelp(mf.getMessage(57));
			setUsage("rerun checkpoint START-DATE REQUEST-ID");
		}

		@Override
		public CommandResponse run(String cmd, String[] args)
		{
			// Only the first two arguments are read, date then request id, and any extra ones are
			// ignored.
			if(args.length < 2) {
				return new CommandResponse(getUsage(), false);
			}

			String date = args[0];
			String requestId = args[1];

			ExecuteClient client = Rerun.this.getClient();
			try
			{
				String returnId = client.rerun(date, requestId);
				// The request id goes under the same "request-id" key that Resume falls back to
				// when no id is typed.
				getOwner().setParam("request-id", requestId);
				return new CommandResponse(returnId);
			} catch (AsteriaClientException e)
			{
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}
}
