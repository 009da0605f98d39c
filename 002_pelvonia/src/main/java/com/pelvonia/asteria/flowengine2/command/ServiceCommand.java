/*
 * Adds a "service" command with enable, disable and status subcommands that switch the whole flow
 * service on or off. Disable pauses this service's scheduled jobs and switches off the running
 * HTTP front ends, remembering which ones it switched off. Enable switches back on only those and
 * resumes the schedule. All three subcommands run under one shared lock, and isEnabled() exposes
 * the current state.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.net.http.HttpManager;
import com.pelvonia.asteria.net.http.HttpProcess;

public class ServiceCommand {
	/**
	 * Ids of the HTTP processes that enable and disable act on; _ashttpd_enable is indexed in step
	 * with this array.
	 */
	private static String[] ASHTTPDID = {"FlowService-HTTPD", "FlowService-AJP", "FlowService-SSL"};
	private static Object _command_mutex = new Object();
	/**
	 * Starts true, so the service counts as enabled until the first disable.
	 */
	private static boolean _benable = true;
	/**
	 * Set by disable to mark which processes it switched off itself, so enable leaves alone a
	 * process that was already disabled beforehand.
	 */
	private static boolean[] _ashttpd_enable = new boolean[ASHTTPDID.length];

	public static void init()
	{
		ServerSubCommand command = new ServerSubCommand("service");

		command.addCommand(new Enable());
		command.addCommand(new Disable());
		command.addCommand(new Status());

		FlowAdminInterface.addCommand(command);
	}
	public static boolean isEnabled()
	{
		return _benable;
	}
	private static class Enable extends AbstractServerCommand {
		public Enable()
		{
			super("enable");
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			// The same mutex guards all three subcommands, so enable and disable cannot interleave
			// and leave the flags and processes out of step.
			synchronized (_command_mutex) {
				if (! _benable) {
					for (int i = 0; i < ASHTTPDID.length; i++) {
						// Only processes recorded by the last disable are re-enabled; a process
						// that is not registered any more is skipped.
						if (_ashttpd_enable[i]) {
							HttpProcess hprocess = HttpManager.getProcess(ASHTTPDID[i]);
							if (hprocess != null) {
								hprocess.setDisable(false);
							}
						}
					}
					SchedulerClient client = FlowEngine.getSchedulerClient();
					try {
						// Scheduler errors are ignored, so the service still counts as enabled
						// even if resuming the schedule failed.
						client.tempResumeByServicename(FlowEngine.getServiceName());
					} catch (SchedulerException e) {
						// ignore.
					}
					_benable = true;
					return new CommandResponse();
				} else {
					return new CommandResponse("Already enabled.", false);
				}
			}
		}
	}
	private static class Disable extends AbstractServerCommand {
		public Disable()
		{
			super("disable");
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			synchronized (_command_mutex) {
				if (_benable) {
					SchedulerClient client = FlowEngine.getSchedulerClient();
					try {
						// The schedule is paused before the HTTP processes, and a scheduler error
						// does not stop the disable.
						client.tempPauseByServicename(FlowEngine.getServiceName());
					} catch (SchedulerException e) {
						// ignore.
					}

					// Each flag is reset first and set to true only when this call actually
					// disables a running process. With three ids, where only the SSL process is
					// already disabled, the flags end up true, true, false.
					for (int i = ASHTTPDID.length - 1; i >= 0; i--) {
						_ashttpd_enable[i] = false;
						HttpProcess hprocess = HttpManager.getProcess(ASHTTPDID[i]);
						if (hprocess != null && ! hprocess.getDisable()) {
							hprocess.setDisable(true);
							_ashttpd_enable[i] = true;
						}
					}
					_benable = false;
					return new CommandResponse();
				} else {
					return new CommandResponse("Already disabled.", false);
				}
			}
		}
	}
	private static class Status extends AbstractServerCommand {
		public Status()
		{
			super("status");
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			synchronized(_command_mutex) {
				// Only the on/off flag is reported, not the state of each HTTP process.
				return new CommandResponse(_benable ? "Enabled" : "Disabled");
			}
		}
	}
}
