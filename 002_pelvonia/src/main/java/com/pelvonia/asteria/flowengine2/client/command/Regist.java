/*
 * Implements the "regist" console command group, whose nested subcommands upload or compile a
 * project, or build a trigger and register it on the server through the owner's deploy client. run
 * checks the owner's login before handing the arguments to the parent class's dispatch. Each
 * trigger subcommand parses positional arguments, builds a URL, FTP, schedule or polling trigger
 * for a project scoped under the owner's user name, and passes it to registTrigger. registTrigger
 * applies the shared name, user, mode and session options and sends the trigger. Client, XML and
 * I/O failures come back as failed responses, not exceptions; a missing required option throws
 * CommandException.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.SubCommand;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalTime;
import java.util.Date;

import org.w3c.dom.Document;

public class Regist extends SubCommand
{
	/**
	 * Source of help and error texts, looked up by numeric key; shared by the group and by all
	 * nested commands.
	 */
	private final static CommandInfo commandInfo = CommandInfo.getInstance();
	
	/**
	 * Appended to the usage of every trigger subcommand; these options are parsed into the trigger
	 * option that registTrigger applies.
	 */
	private static final String COMMON_TRIGGER_OPTION = 
			" [-name:NAME] [-description:DESCRIPTION] [-user:EXECUTE_USER]" + 
			" [-password:EXECUTE_USER_PASSWORD] [-mode:normal|debug|profile|high]";

	/**
	 * Only the url subcommand adds this to its usage.
	 */
	private static final String SESSIONLIFETIME_OPTION = " [-sessionlifetime:[[HH:]MM:]SS]";
	
	public Regist()
	{
		this("regist");
	}

	public Regist(String name)
	{
		super(name);
		
		// The group's usage shows only "[OPTIONS]"; each subcommand added below sets its own full
		// usage.
		setHelp(commandInfo.getMessage(3));
		setUsage(getName() + " [OPTIONS]");
		
		addCommand(new RegistProject());
		
		addCommand(new RegistURL());
		addCommand(new RegistFTP());
		
		addCommand(new RegistInterval());
		addCommand(new RegistSchedule());
		addCommand(new RegistDaily());
		addCommand(new RegistWeekly());
		addCommand(new RegistMonthly());
		
		addCommand(new RegistMail());
		addCommand(new RegistQueue());
	}
	
	@Override
	public CommandResponse run(String cmd, String[] args) throws CommandException
	{
		// The owner must be a FlowControl, or this cast throws ClassCastException; the same cast
		// is repeated in getClient and getOwnerName.
		FlowControl owner = (FlowControl)getOwner();
		// A logged-out owner gets the shared NOT_LOGINED response before any subcommand parses its
		// arguments or contacts the server.
		if(!owner.isLogined())
			return FlowControl.NOT_LOGINED;
		
		return super.run(cmd, args);
	}
	
	/**
	 * Looks up the deploy client from the owner on each call instead of caching it.
	 */
	private FlowDeployClient getClient()
	{
		FlowControl owner = (FlowControl)getOwner();
		return owner.getDeployClient();
	}

	/**
	 * The owner's user name becomes the first part of every ProjectId built here, including
	 * attachment and error flow targets.
	 */
	private String getOwnerName()
	{
		return ((FlowControl)getOwner()).getUserName();
	}


	//regist project FILENAME
	private class RegistProject extends Command
	{
		public RegistProject()
		{
			super("project");
			setHelp(commandInfo.getMessage(4));
			setUsage("regist project FILENAME [-s]");
		}

		/**
		 * Accepts exactly FILENAME, or FILENAME followed by "-s". For example, ["a.xfp", "-x"] or
		 * three arguments both fail, and run then returns the usage text.
		 */
		private boolean checkArgs(String[] args)
		{
			if(args.length == 1)
				return true;
			else if(args.length == 2)
				return args[1].equals("-s");
			else
				return false;
		}

		@Override
		public CommandResponse run(String cmd, String[] args)
		{
			if( !checkArgs(args) )
				return new CommandResponse(getUsage(), false);

			// Normalized once so that the upload and the server-side compile both receive the same
			// path form.
			String filename = normalizeFilePath( args[0] );

			// One argument uploads the local file; "-s" compiles the copy already held by the
			// server.
			if(args.length == 1)
				return doRegist( filename );
			else
				return doCompile( filename );
		}
		
		private String normalizeFilePath(String path)
		{
			// Example: "\proj\a.xfp" becomes "/proj/a.xfp" and then "proj/a.xfp". Only one leading
			// slash is removed.
			path = path.replace('\\', '/');
			if(path.charAt(0) == '/')
				path = path.substring(1);
			return path;
		}
		
		private CommandResponse doRegist( String filename )
		{
			FlowDeployClient client = getClient();
			
			try
			{
				// Only the last path segment names the upload. For example, "dir/sub/p.xfp" is
				// sent as "p.xfp", while the full path is still used to read the local file.
				String baseName = filename;
				int idx = baseName.lastIndexOf('/');
				if(idx != -1) {
					baseName = baseName.substring(idx + 1);
				}
				
				// The file is resolved through the owner, so a relative path follows the owner's
				// rules for locating files.
				byte[] data = FileUtil.readFile( getOwner().getFile( filename ) );
				// The server replies with an XML compile result. doCompile makes the same call
				// with false and the full path.
				byte[] ret = client.regist2(data, baseName, true);
				
				Document doc = DOMUtil.newInstance().parse( new ByteArrayInputStream(ret) );
				// A null fatal message means success. Otherwise the message becomes the failed
				// response's text.
				String fatal = CompileResult.getFatalMessage(doc);
				
				return new CommandResponse(fatal, fatal == null);
			}
			catch (ProcessorException e)
			{
				return new CommandResponse(e.getMessage(), false);
			}
			catch(IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
		
		private CommandResponse doCompile( String filename )
		{
			FlowDeployClient client = getClient();
			
			try
			{
				// Fetches the stored project bytes by the full normalized path. A null result
				// means the server has no such file and yields message 2011 without calling
				// regist2.
				byte[] data = client.getXFP( filename );
				if( data == null ) {
					return new CommandResponse( commandInfo.getMessage(2011, filename), false);
				}

				// Unlike doRegist, this passes the full path, not only the last segment.
				byte[] ret = client.regist2(data, filename, false);
				
				Document doc = DOMUtil.newInstance().parse( new ByteArrayInputStream(ret) );
				String fatal = CompileResult.getFatalMessage(doc);
				
				return new CommandResponse(fatal, fatal == null);
			}
			catch (ProcessorException e)
			{
				return new CommandResponse(e.getMessage(), false);
			}
			catch(IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
		
	}

	/**
	 * Sends the trigger to the server. A null option registers the trigger exactly as built. With
	 * an option, every option value below is applied first, which overwrites any of those fields
	 * the caller had set. Client failures, including failed authentication, return a failed
	 * response and the trigger is not registered.
	 */
	private CommandResponse registTrigger(Trigger trigger, TriggerUtil.Option option)
		throws CommandException
	{
		FlowDeployClient client = getClient();
		
		try
		{
			if( option != null )
			{
				// When a user is named, option.password must be non-null. The credentials are
				// checked against the server before that user is recorded as the executing user,
				// so bad credentials stop the call before registration.
				if(option.username != null)
				{
					client.authenticate(option.username, new Password(option.password.toCharArray()));
					trigger.setExecuteUserName( option.username );
				}
				
				// The mode string is converted through Trigger.strToMode.
				trigger.setMode(Trigger.strToMode(option.mode));
				trigger.setName(option.name);
				trigger.setDescription(option.description);
				
				trigger.setSessionLifetime(option.sessionLifetime);
			}
			
			client.registerTrigger(trigger);
			
			return new CommandResponse();
		}
		catch (AsteriaClientException e)
		{
			return new CommandResponse(e.getMessage(), false);
		}
	}
	
	//regist url PROJECT FLOW URL
	private class RegistURL extends Command {
		public RegistURL() {
			super("url");
			setHelp(commandInfo.getMessage(5, "URL"));
			String usage = "regist url PROJECT FLOW URL" + COMMON_TRIGGER_OPTION + SESSIONLIFETIME_OPTION;
			setUsage(usage);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			// The first three arguments are positional; option parsing starts at index 3.
			if( args.length < 3 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			String url = args[2];
			
			TriggerUtil.Option triggerOption = TriggerUtil.parseOption("url", args, 3);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			URLTrigger trigger = new URLTrigger(url, new TriggerObject(pid, flow));
			
			// The HTTP and HTTPS flags come from the parsed url options.
			trigger.setHttp( triggerOption.bHttp );
			trigger.setHttps( triggerOption.bHttps );

			return registTrigger(trigger, triggerOption);
		}
	}
	
	//regist ftp PROJECT FLOW DIRECTORY
	private class RegistFTP extends Command {
		public RegistFTP() {
			super("ftp");
			setHelp(commandInfo.getMessage(5, "FTP"));
			String usage = "regist ftp PROJECT FLOW DIR [-includeSubdir:true|false]" 
							+ COMMON_TRIGGER_OPTION;
			setUsage(usage);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			if( args.length < 3 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			String dir = args[2];
			
			// FTP options also start after the three positional arguments, at index 3.
			TriggerUtil.Option triggerOption = TriggerUtil.parseOption("ftp", args, 3);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			FTPTrigger trigger = new FTPTrigger(dir, new TriggerObject(pid, flow));
			
			// The -includeSubdir value decides whether files in subdirectories of DIR also fire
			// the trigger.
			trigger.setRunWithSubDirectory( triggerOption.bIncludeSubdir );
			
			return registTrigger(trigger, triggerOption);
		}
	}

	
	//regist interval PROJECT FLOW INTERVAL
	private class RegistInterval extends Command {
		public RegistInterval() {
			super("interval");
			setHelp(commandInfo.getMessage(6));
			setUsage("regist interval PROJECT FLOW INTERVAL [-holiday:NAME] [-holidayaction:Skip|Plus|Minus]"
					+ " [-startdate:DATETIME] [-enddate:DATETIME] [-p::NAME=VALUE]"
					+ " [-restart:One|Skip] [-validtime:HH:MM:SS-HH:MM:SS]"
					+ COMMON_TRIGGER_OPTION);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			if( args.length < 3 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			// The interval text is converted to a long by SchedulerUtil.parseInterval.
			long interval = SchedulerUtil.parseInterval(args[2]);
			
			// The whole argument array is passed, with no start index, unlike the url and ftp
			// parsers.
			SchedulerUtil.Option option = SchedulerUtil.parseOption(args);
			
			// Without -startdate, the no-argument ScheduleStart is used.
			ScheduleStart start = null;
			if(option.startDate == null)
				start = new ScheduleStart();
			else
				start = new ScheduleStart(option.startDate);
			
			// A null lifetime, used when no -enddate is given, means the schedule has no end date.
			ScheduleLifetime lifetime = null;
			if(option.endDate != null)
				lifetime = new ScheduleLifetime(option.endDate);
			
			ScheduleRepeat repeat = new ScheduleRepeat(interval);
			// The -validtime bounds are passed as given.
			repeat.setValidTime(option.validStart, option.validEnd);
			
			ScheduleInfo info = new ScheduleInfo(getOwnerName(), start, repeat, lifetime);
			
			// A holiday action takes effect only when a holiday name is given.
			if(option.holiday != null)
				info.setHoliday(option.holiday, option.holidayAction);
			
			info.setRestartAction(option.restartAction);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			ScheduleTrigger trigger = new ScheduleTrigger(info, new TriggerObject(pid, flow));
			trigger.setParams(option.params);
			
			// The common options parsed with the schedule options go to registTrigger.
			return registTrigger(trigger, option.triggerOption);
		}
	}
	
	//regist schedule PROJECT FLOW DATETIME
	private class RegistSchedule extends Command {
		public RegistSchedule() {
			super("schedule");
			setHelp(commandInfo.getMessage(7));
			setUsage("regist schedule PROJECT FLOW DATETIME" 
					+ " [-holiday:NAME] [-holidayaction:Skip|Plus|Minus]"
					+ " [-startdate:DATETIME] [-enddate:DATETIME] [-p::NAME=VALUE]"
					+ " [-restart:One|Skip]"
					+ COMMON_TRIGGER_OPTION);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			if( args.length < 3 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			// The given DATETIME is the only start point. The ScheduleInfo below is built from the
			// start alone, with no repeat or lifetime.
			Date date = SchedulerUtil.parseDate(args[2]);
			
			SchedulerUtil.Option option = SchedulerUtil.parseOption(args);
			
			ScheduleStart start = new ScheduleStart( date );
			
			ScheduleInfo info = new ScheduleInfo(getOwnerName(), start);
			
			if(option.holiday != null)
				info.setHoliday(option.holiday, option.holidayAction);
			
			info.setRestartAction(option.restartAction);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			ScheduleTrigger trigger = new ScheduleTrigger(info, new TriggerObject(pid, flow));
			trigger.setParams(option.params);
			
			return registTrigger(trigger, option.triggerOption);
		}
	}
	
	//regist daily PROJECT FLOW TIME
	private class RegistDaily extends Command {
		public RegistDaily() {
			super("daily");
			setHelp(commandInfo.getMessage(8));
			setUsage("regist daily PROJECT FLOW TIME [-holiday:NAME] [-holidayaction:Skip|Plus|Minus]"
					+ " [-startdate:DATETIME] [-enddate:DATETIME] [-p::NAME=VALUE]"
					+ " [-restart:One|Skip]"
					+ COMMON_TRIGGER_OPTION);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			if( args.length < 3 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			// The TIME argument is parsed into a time of day, which becomes the daily repeat.
			LocalTime time = SchedulerUtil.parseTime(args[2]);
			
			SchedulerUtil.Option option = SchedulerUtil.parseOption(args);
			
			ScheduleStart start = null;
			if(option.startDate == null)
				start = new ScheduleStart();
			else
				start = new ScheduleStart(option.startDate);
			
			ScheduleLifetime lifetime = null;
			if(option.endDate != null)
				lifetime = new ScheduleLifetime(option.endDate);
			
			ScheduleRepeat repeat = new ScheduleRepeat( time );
			
			ScheduleInfo info = new ScheduleInfo(getOwnerName(), start, repeat, lifetime);
			
			if(option.holiday != null)
				info.setHoliday(option.holiday, option.holidayAction);
			
			info.setRestartAction(option.restartAction);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			ScheduleTrigger trigger = new ScheduleTrigger(info, new TriggerObject(pid, flow));
			trigger.setParams(option.params);
			
			return registTrigger(trigger, option.triggerOption);
		}
	}
	
	//regist weekly PROJECT FLOW TIME -w:WEEK
	private class RegistWeekly extends Command {
		public RegistWeekly() {
			super("weekly");
			setHelp(commandInfo.getMessage(9));
			setUsage("regist weekly PROJECT FLOW TIME -w:WEEK [-w:WEEK] [-holiday:NAME] [-holidayaction:Skip|Plus|Minus]"
					+ " [-startdate:DATETIME] [-enddate:DATETIME] [-p::NAME=VALUE]"
					+ " [-restart:One|Skip]"
					+ COMMON_TRIGGER_OPTION);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			// Four arguments are needed because at least one -w option is expected. The count
			// alone does not prove that -w is present, which the dayOfWeek check below tests.
			if( args.length < 4 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			LocalTime time = SchedulerUtil.parseTime(args[2]);
			
			SchedulerUtil.Option option = SchedulerUtil.parseOption(args);
			
			ScheduleStart start = null;
			if(option.startDate == null)
				start = new ScheduleStart();
			else
				start = new ScheduleStart(option.startDate);
			
			ScheduleLifetime lifetime = null;
			if(option.endDate != null)
				lifetime = new ScheduleLifetime(option.endDate);
			
			Integer[] week = option.dayOfWeek;
			// A missing -w option throws a CommandException instead of returning a failed
			// response.
			if(week == null)
				throw new CommandException(commandInfo.getMessage(2012, "-w"));
			
			ScheduleRepeat repeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.WEEKLY, time);
			// Each -w value is added to the weekly repeat in the order given.
			for(int i = 0; i < week.length; i++) {
				repeat.setWeekly(week[i]);
			}
			
			ScheduleInfo info = new ScheduleInfo(getOwnerName(), start, repeat, lifetime);
			
			if(option.holiday != null)
				info.setHoliday(option.holiday, option.holidayAction);
			
			info.setRestartAction(option.restartAction);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			ScheduleTrigger trigger = new ScheduleTrigger(info, new TriggerObject(pid, flow));
			trigger.setParams(option.params);
			
			return registTrigger(trigger, option.triggerOption);
		}
	}
	
	//regist monthly PROJECT FLOW TIME -d:DAY
	private class RegistMonthly extends Command {
		public RegistMonthly() {
			super("monthly");
			setHelp(commandInfo.getMessage(10));
			setUsage("regist monthly PROJECT FLOW TIME -d:DAY [-d:DAY] [-holiday:NAME] [-holidayaction:Skip|Plus|Minus]"
					+ " [-startdate:DATETIME] [-enddate:DATETIME] [-p::NAME=VALUE]"
					+ " [-restart:One|Skip]"
					+ COMMON_TRIGGER_OPTION);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			// As with weekly, four arguments are needed; the -d option is checked separately
			// below.
			if( args.length < 4 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			LocalTime time = SchedulerUtil.parseTime(args[2]);
			
			SchedulerUtil.Option option = SchedulerUtil.parseOption(args);
			
			ScheduleStart start = null;
			if(option.startDate == null)
				start = new ScheduleStart();
			else
				start = new ScheduleStart(option.startDate);
			
			ScheduleLifetime lifetime = null;
			if(option.endDate != null)
				lifetime = new ScheduleLifetime(option.endDate);
			
			Integer[] day = option.dayOfMonth;
			// A missing -d option throws a CommandException.
			if(day == null)
				throw new CommandException(commandInfo.getMessage(2012, "-d"));
			
			ScheduleRepeat repeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, time);
			// Each -d value is added to the monthly repeat.
			for(int i = 0; i < day.length; i++) {
				repeat.setMonthly(day[i]);
			}
			
			ScheduleInfo info = new ScheduleInfo(getOwnerName(), start, repeat, lifetime);
			
			if(option.holiday != null)
				info.setHoliday(option.holiday, option.holidayAction);
			
			info.setRestartAction(option.restartAction);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			ScheduleTrigger trigger = new ScheduleTrigger(info, new TriggerObject(pid, flow));
			trigger.setParams(option.params);
			
			return registTrigger(trigger, option.triggerOption);
		}
	}
	
	//regist mail PROJECT FLOW INTERVAL CONNECTION
	private class RegistMail extends Command {
		public RegistMail() {
			super("mail");
			setHelp(commandInfo.getMessage(5, "Mail"));
			setUsage("regist mail PROJECT FLOW INTERVAL CONNECTION"
					+ " [-deleteAction:NormalEnd|ReturnValue|None]"
					+ " [-deleteValue:VALUE] [-html:Text|HTML|Attachment] [-transaction:true|false]"
					+ " [-attachment:PROJECT.FLOW] [-error:PROJECT.FLOW] [-overlap:Skip|Wait]"
					+ " [-holiday:NAME] [-holidayaction:Skip|Plus|Minus]"
					+ COMMON_TRIGGER_OPTION);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			if( args.length < 4 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			// Four positional arguments are needed: project, flow, polling interval and connection
			// name. Polling options start at index 4.
			long interval = SchedulerUtil.parseInterval(args[2]);
			
			String connection = args[3];
			SchedulerUtil.PollingOption option = SchedulerUtil.parsePollingOption("pop", args, 4);
			
			// Polling uses the default start and a null lifetime, so there is no end date. The
			// usage offers no start or end date options for mail.
			ScheduleStart start = new ScheduleStart();
			ScheduleLifetime lifetime = null;
			
			ScheduleRepeat repeat = new ScheduleRepeat(interval);
			
			ScheduleInfo info = new ScheduleInfo(getOwnerName(), start, repeat, lifetime);
			
			if(option.holiday != null)
				info.setHoliday(option.holiday, option.holidayAction);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			POP3Action action = new POP3Action(connection, new TriggerObject(pid, flow));
			
			action.setDeleteCondition(option.deleteCondition);
			action.setReturnValueForDelete(option.deleteValue);
			action.setHtmlMail(option.html);
			action.setTransaction(option.bTransaction);
			
			// A -attachment or -error value arrives as a pair: first is the project, scoped under
			// the owner, and second is the flow.
			if(option.attachment != null)
				action.setAttachmentFlow(new TriggerObject(new ProjectId(getOwnerName(), option.attachment.first), option.attachment.second));
			
			if(option.error != null)
				action.setExceptionFlow(new TriggerObject(new ProjectId(getOwnerName(), option.error.first), option.error.second));
			
			// The schedule decides when to poll, and the action decides what each poll does and
			// which flow it runs.
			PollingTrigger trigger = new PollingTrigger("pop", info, action);
			
			// The -overlap value sets what happens when a poll comes due while a previous run is
			// still in process.
			trigger.setInProcessAction(option.overlap);
			
			return registTrigger(trigger, option.triggerOption);
		}
	}
	
	//regist queue PROJECT FLOW INTERVAL CONNECTION QUEUENAME
	private class RegistQueue extends Command {
		public RegistQueue() {
			super("queue");
			setHelp(commandInfo.getMessage(5, "Queue"));
			setUsage("regist queue PROJECT FLOW INTERVAL CONNECTION QUEUENAME" 
					+ " [-deleteAction:NormalEnd|Before|After] [-selection:SELECTION]"
					+ " [-overlap:Skip|Wait] [-holiday:NAME] [-holidayaction:Skip|Plus|Minus]"						
					+ COMMON_TRIGGER_OPTION);
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			// Five positional arguments are needed: project, flow, interval, connection and queue
			// name. Polling options start at index 5.
			if( args.length < 5 )
				return new CommandResponse(getUsage(), false);
				
			String project = args[0];
			String flow = args[1];
			long interval = SchedulerUtil.parseInterval(args[2]);
			
			String connection = args[3];
			String queueName = args[4];
			
			SchedulerUtil.PollingOption option = SchedulerUtil.parsePollingOption("queue", args, 5);
			
			// As with mail, polling has the default start and no end date.
			ScheduleStart start = new ScheduleStart();
			ScheduleLifetime lifetime = null;
			
			ScheduleRepeat repeat = new ScheduleRepeat(interval);
			
			ScheduleInfo info = new ScheduleInfo(getOwnerName(), start, repeat, lifetime);
			
			if(option.holiday != null)
				info.setHoliday(option.holiday, option.holidayAction);
			
			ProjectId pid = new ProjectId(getOwnerName(), project);
			QueueAction action = new QueueAction(connection, new TriggerObject(pid, flow));
			
			// The queue name comes from the fifth positional argument, not from an option.
			action.setQueueName(queueName);
			action.setSelection(option.selection);
			action.setDeleteCondition(option.deleteCondition);
			
			PollingTrigger trigger = new PollingTrigger("queue", info, action);
			trigger.setInProcessAction(option.overlap);
			
			return registTrigger(trigger, option.triggerOption);
		}
	}
	
}
