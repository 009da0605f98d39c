/*
 * Runs an interactive or scripted command console against a flow server reached over HTTP. The
 * main method parses prefixed options, prompts for missing credentials, builds the tool,
 * optionally starts spooling, logs in through the registered "connect" command, then either runs a
 * script file or enters the interactive loop. One AsteriaSessionClient holds the login session,
 * and the deploy, execute, admin and file client getters each wrap that same session in a new
 * object. Commands such as Export and FlowListCommand reach these through their owner and check
 * isLogined first.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Alias;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.CommandTool;
import com.pelvonia.asteria.command.Output;
import com.pelvonia.asteria.command.Script;
import com.pelvonia.asteria.command.Spool;
import com.pelvonia.asteria.command.StreamOutput;
import com.pelvonia.asteria.command.Timing;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.NullAppender;
import com.pelvonia.asteria.monitor.Main;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.Console;
import java.io.File;
import java.io.IOError;
import java.io.IOException;

public class FlowControl extends CommandTool {

	private static final CommandInfo mf = CommandInfo.getInstance();
	/**
	 * Options are matched with startsWith on these prefixes, so "-port:8080" yields "8080"; an
	 * argument matching none of them is silently skipped.
	 */
	private static final String HOST_PREFIX = "-host:";
	private static final String PORT_PREFIX = "-port:";
	private static final String USER_PREFIX = "-user:";
	private static final String PASSWORD_PREFIX = "-password:";
	private static final String SCRIPT_PREFIX = "-script:";
	private static final String OUTPUT_PREFIX = "-output:";
	private static final String WORKGROUP_PREFIX = "-workgroup:";

	private static final String HOST_DEFAULT  = "localhost";
	/**
	 * Used when no -port option is given or it parses to 0.
	 */
	private static final int PORT_DEFAULT = 21381;

	
	/**
	 * Prints the option syntax and ends the JVM with status -1, so any call from main never
	 * returns.
	 */
	private static void usage() {
		System.out.println("usage: java com.pelvonia.asteria.flowengine2.client.FlowControl [-host:HOST] [-port:PORT] [-user:USERNAME] [-password:PASSWORD] [-workgroup:WORKGROUP] [-script:SCRIPTFILE] [-output:SPOOLFILE]");
		System.exit(-1);
	}


	private String _username = null;
	
	private boolean _bLocalhost;
	/**
	 * 24*60*60, that is 86400; only read and written through getTimeout and setTimeout here.
	 */
	private long _timeout = 24L*60*60;
	private AsteriaSessionClient _client = null;
	/**
	 * Shared failure response that commands return when the session is not logged in.
	 */
	public static final CommandResponse NOT_LOGINED = new CommandResponse(mf.getMessage(2001), false);

	
	public FlowControl(String host, int port) {
		this(host, port, new StreamOutput(System.out));
	}
	
	public FlowControl(final String host, final int port, final Output console) 
	{
		super(console, new Quit());
		String url = "http://" + host + ":" + port;
		RestCallHandler callHandler = 
				new RestCallHandler(url);
		_client = new FlowAdminClient(callHandler);
		_bLocalhost = HOST_DEFAULT.equals(host);
		setDefaultDir(new File(System.getProperty("user.home")));
		init();
	}


	/**
	 * Registers every command the console knows; the constructor calls this after the client
	 * exists, since commands later look it up through their owner.
	 */
	public void init() {
		addCommand(new Help());
		addCommand(new Alias());
		addCommand(new Set());
		addCommand(new Spool());
		addCommand(new Script());
		addCommand(new Timing());
		addCommand(new User());
		addCommand(new Connect());
		addCommand(new Regist());
		addCommand(new UnRegist());
		addCommand(new Enable("enable", true));
		addCommand(new Enable("disable", false));
		addCommand(new Exec());
		addCommand(new Post());
		addCommand(new Rerun());
		addCommand(new Repair());
		addCommand(new Delete());
		addCommand(new FlowListCommand());
		addCommand(new Upload());
		addCommand(new ShowLib());
		addCommand(new Show());
		addCommand(new Step());
		addCommand(new StepOut());
		addCommand(new StepOver());
		addCommand(new Resume());
		addCommand(new Suspend());
		addCommand(new Version());
		addCommand(new Import());
		addCommand(new Export());
		addCommand(new Git());		
		// The "clear" command is a ServerCommand under a fixed name, with help and usage set here
		// instead of in its own class.
		ServerCommand sc = new ServerCommand("clear");
		sc.setHelp(mf.getMessage(20));
		sc.setUsage("clear [OPTIONS]");
		addCommand(sc);
		
		setAlias("exit", "quit");
		
		// Any command name not registered above is handed to a ServerCommand; FlowListCommand also
		// relies on this handler for extra list output.
		setUnknownCommand(new ServerCommand());
	}


	public String getUserName() {
		return _username;
	}


	void setUserName(String username) {
		_username = username;
	}


	public long getTimeout() {
		return _timeout;
	}


	public void setTimeout(long timeout) {
		_timeout = timeout;
	}


	public boolean isLogined() {
		return _client.isLoggedIn();
	}
	

	public boolean isLocalHost() {
		return _bLocalhost;
	}

	
	/**
	 * Each call builds a new wrapper, but all wrappers share _client, so a login done once serves
	 * every one of them.
	 */
	public FlowDeployClient getDeployClient() {
		return new FlowDeployClient(_client);
	}
	
	public ExecuteClient getExecuteClient() {
		return new FlowExecuteClient(_client);
	}
	
	public FlowAdminClient getAdminClient() {
		return new FlowAdminClient(_client);
	}
	
	
	public FileClient getFileClient() {
		return new ExternalFileClient(_client);
	}
	
	
	
	void setAsteriaClient(AsteriaSessionClient client) {
		_client = client;
	}
	
	
	public boolean connect(String username, String password) {
		return connect(username, new Password(password.toCharArray()));
	}
	

	/**
	 * Delegates to the registered "connect" command so the console and the command line share one
	 * login path; on failure the message goes to the output and false is returned.
	 */
	public boolean connect(String username, Password password) {
		final Connect connect = (Connect)getCommand("connect");
		CommandResponse cr = connect.connect(username, password);
		if ( !cr.isSucceed() ) {
			write(cr.getMessage(), true);
			return false;
		}
		return true;
	}
	
	
	
	public void executeScript(String script) {
		// The path is wrapped in double quotes so a script path containing spaces reaches the
		// "script" command as a single argument.
		execute("script \"" + script + "\"");
	}
	
	
	
	/**
	 * Logout errors are ignored so shutdown in script mode still goes on to close the output.
	 */
	public void disconnect() {
		if ( _client.isLoggedIn() )
			try {
				_client.logout();
			} catch (AsteriaClientException e) {
				
			}
	}
	
	
	/**
	 * The UUID thread runs alongside logging setup, argument parsing and login, and is joined only
	 * after a successful connect.
	 */
	public static void main(String[] args) {
		// UUIDの初期化をスレッドで実行
		Thread t = new Thread() {
			public void run() {
				new UUID();
			}
		};
		t.start();
		
		try {
			Logger.initialize("flow-ctrl");
			AConfigurator.configure(new NullAppender());
		} catch (LogException e) {
			e.printStackTrace();
			return;
		}
		
		PathManager.initialize(null, null);

		System.out.println(ProductInfo.get("product.name.generic", "ASTERIA") 
			+ " Flow Controller " + Main.getVersion());
		System.out.println(ProductInfo.get("product.copyright", "Copyright (C) 2002-2004 Sample Software Inc."));
		System.out.println("All rights reserved.");
		System.out.println();
		
		String host = null;
		int port = 0;
		String username = null;
		String password = null;
		String script = null;
		String output = null;
		String workgroup = null;
		// Later occurrences of the same option overwrite earlier ones.
		for ( int i = 0; i < args.length; i++ ) {
			String arg = args[i];
			if ( arg.startsWith(HOST_PREFIX) ) {
				host = arg.substring(HOST_PREFIX.length());
			} else if ( arg.startsWith(PORT_PREFIX) ) {
				try {
					port = Integer.parseInt(arg.substring(PORT_PREFIX.length()));
				} catch ( NumberFormatException e ) {
					usage();
				}
			} else if ( arg.startsWith(USER_PREFIX) ) {
				username = arg.substring(USER_PREFIX.length());
			} else if ( arg.startsWith(PASSWORD_PREFIX) ) {
				password = arg.substring(PASSWORD_PREFIX.length());
			} else if ( arg.startsWith(SCRIPT_PREFIX) ) {
				script = arg.substring(SCRIPT_PREFIX.length());
			} else if ( arg.startsWith(OUTPUT_PREFIX) ) {
				output = arg.substring(OUTPUT_PREFIX.length());
			} else if ( arg.startsWith(WORKGROUP_PREFIX) ) {
				workgroup = arg.substring(WORKGROUP_PREFIX.length());
			}
		}
		
		if ( host == null )
			host = HOST_DEFAULT;
		if ( port == 0 )
			port = PORT_DEFAULT;

		// A user given on the command line without a password logs in with an empty password
		// instead of prompting.
		if ( username != null && password == null )
			password = "";
		
		// The workgroup prefix is only prepended when the user name came from the command line; a
		// name typed at the prompt is used unchanged.
		if ( username == null ) {
			try {
				System.out.print("UserName:");
				username = getInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ( workgroup != null ) {
			username = workgroup + username;
		}

		if ( password == null ) {
			try {
				System.out.print("Password:");
				Console console = System.console();
				// With a console the password is read without echo; when stdin is redirected
				// System.console() is null and the line is read through getInput.
				password = console != null ? new String(console.readPassword()) : getInput();
			} catch (IOError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		FlowControl tool = new FlowControl(host, port);
		// Spooling starts before login so the connect messages are captured; if the spool command
		// fails the program stops.
		if ( output != null )
			if ( !tool.execute("spool \"" + output + "\"") )
				return;
		if ( !tool.connect(username, password) )
			return;
		
		
		try {
			t.join();
		}catch(InterruptedException e) {
		}

		// In script mode the session is logged out and the spool file closed explicitly after the
		// script; otherwise run() takes over until the user quits.
		if ( script != null ) {
			 tool.executeScript(script);
			 tool.disconnect();
			 tool.closeOutput();
		} else {
			tool.run();
		}
	}
}
