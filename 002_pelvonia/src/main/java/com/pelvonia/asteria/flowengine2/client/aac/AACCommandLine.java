/*
 * Command-line tool that creates users or domains in a file-based access-control store. `main`
 * reads one command word and `-name value` options into a map. It fills unset options from an
 * optional properties file, points the data home system property at the store and authenticates as
 * `/asu` with the master password. It then dispatches to `createUser` or `createDomain`.
 * `createUser` also registers a flow-enabled web context for the new user in the deployed context
 * configuration.
 */
package com.pelvonia.asteria.flowengine2.client.aac;

import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.net.http.configure.ConfigureManager;
import com.pelvonia.asteria.net.http.configure.ContextWrapper;
import com.pelvonia.asteria.net.http.configure.HostWrapper;
import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.AlreadyExistGroupException;
import com.pelvonia.asteria.security.aac.AlreadyExistUserException;
import com.pelvonia.asteria.security.aac.FileRealm;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.GroupNotFoundException;
import com.pelvonia.asteria.security.aac.InvalidPasswordException;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.UserNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AACCommandLine {
	/**
	 * Resource key that `ResourceManager` resolves to the context configuration file that
	 * `createUser` edits.
	 */
	private static final String HOME_CONF_CONTEXTPATH_XCONF = "HOME_CONF_CONTEXTPATH_XCONF";
	private static final String S_DATAHOME = "datahome";
	private static final String S_MASTER_PASSWORD = "asuPassword";
	private static final String S_USERNAME = "username";
	private static final String S_PASSWORD = "password";
	private static final String S_DOMAIN = "domain";
	private static final String S_FILE = "file";
	private static final String C_CREATE_USER = "createUser";
	private static final String C_CREATE_DOMAIN = "createDomain";
	
	/**
	 * Ends the JVM with status -1, so a call never returns; this is why the parsing branches need
	 * no `continue` after calling it.
	 */
	private static void printUsage() {
		StringBuilder buf = new StringBuilder();
		buf.append("java ");
		buf.append(AACCommandLine.class.getName());
		buf.append( " command " );
		buf.append( "[-argName arg]" );
		System.err.println(buf.toString());
		System.exit(-1);
	}

	public static void main(String[] args) {
		String command = null;
		Map<String, String> map = new HashMap<String, String>();

		// Empty or null arguments are skipped, so `idx` advances past them without affecting the
		// parse.
		int idx = 0;
		while ( idx < args.length ) {
			String s = args[idx++];
			if ( s == null || s.length() == 0) {
				continue;
			}
			
			if ( s.charAt(0) == '-' ) {
				// An option is read only when a value follows it, so a trailing option such as a
				// final `-domain` is silently ignored. An unrecognized name consumes only itself,
				// so its value is then treated as a positional word.
				if ( idx < args.length ) {
					s = s.substring(1);
					if ( S_DATAHOME.equals(s) ) {
						// Repeating an option exits through `printUsage` instead of letting the
						// later value win.
						if ( map.get(S_DATAHOME) == null ) {
							map.put(S_DATAHOME, args[idx++]);
							continue;
						}
						printUsage();
					} else if ( S_MASTER_PASSWORD.equals(s) ) {
						if ( map.get(S_MASTER_PASSWORD) == null ) {
							map.put(S_MASTER_PASSWORD,  args[idx++]);
							continue;
						}
						printUsage();
					} else if ( S_USERNAME.equals(s)) {
						if ( map.get(S_USERNAME) == null ) {
							map.put(S_USERNAME, args[idx++]);
							continue;
						}
						printUsage();
					} else if ( S_PASSWORD.equals(s)) {
						if ( map.get(S_PASSWORD) == null ) {
							map.put(S_PASSWORD, args[idx++]);
							continue;
						}
						printUsage();
					} else if ( S_DOMAIN.equals(s)) {
						if ( map.get(S_DOMAIN) == null ) {
							map.put(S_DOMAIN, args[idx++]);
							continue;
						}
						printUsage();
					} else if ( S_FILE.equals(s)) {
						if ( map.get(S_FILE) == null ) {
							map.put(S_FILE, args[idx++]);
							continue;
						}
						printUsage();
					}
				}
			} else {
				// Exactly one positional word is accepted as the command; a second one exits with
				// usage.
				if (command == null) {
					command = s;
				} else {
					printUsage();
				}
			}
		}
		
		if ( command == null ) {
			printUsage();
		}		
		
		// Properties from the file fill only the options not given on the command line. For
		// example, `-username a -file p.props` keeps `a` and takes the other values from the file.
		// A missing property stores null, which later reads the same as absent. The `file` key
		// itself is not read from the file.
		String file = map.get(S_FILE);
		if (file != null) {
			File f = new File(file);
			try {
				FileInputStream is = new FileInputStream(f);
				try {
					Properties props = new Properties();
					props.load(is);
					
					if (map.get(S_DATAHOME) == null) {
						map.put(S_DATAHOME, props.getProperty(S_DATAHOME));
					}
					if (map.get(S_MASTER_PASSWORD) == null) {
						map.put(S_MASTER_PASSWORD,  props.getProperty(S_MASTER_PASSWORD));
					}
					if (map.get(S_USERNAME) == null) {
						map.put(S_USERNAME, props.getProperty(S_USERNAME));
					}
					if (map.get(S_PASSWORD) == null) {
						map.put(S_PASSWORD, props.getProperty(S_PASSWORD));
					}
					if (map.get(S_DOMAIN) == null) {
						map.put(S_DOMAIN, props.getProperty(S_DOMAIN));
					}
					
				} finally {
					is.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
				// A file that cannot be read ends `main` normally after printing the trace,
				// without an error exit status.
				return;
			}
		}
		
		String datahome = map.get(S_DATAHOME);
		if ( datahome != null ) {
			// Must be set before `PathManager` is queried below, which reads the data location
			// when resolving the `aac` directory.
			System.setProperty("asteria.data.home", datahome);
		}
		File baseDir = new File(PathManager.getSystemDataPath() + File.separator + "aac"); 
		if ( !baseDir.exists() || !baseDir.isDirectory() ) {
			System.err.println("<AACHOME> not found. Please set -datahome");
			System.exit(-1);
		}
		// The `finally` below calls `terminate` on the service after a command completes or
		// throws.
		AACService service = new AACService(new FileRealm(baseDir.toString(), "a"), PathManager.getHomePath());
		try {
			User master = null;
			try {
				String masterPassword = map.get(S_MASTER_PASSWORD);
				if ( masterPassword == null ) {
					// A missing master password is tried as the empty string rather than rejected
					// up front.
					masterPassword = "";
				}
				// All commands run with the `/asu` user as the acting master; a lookup or password
				// failure exits before any command runs.
				master = service.getUser("/asu",  new Password(masterPassword.toCharArray()));
			} catch (UserNotFoundException  e) {
				System.err.println("User \"/asu\" not found.");
				System.exit(-1);
			} catch (InvalidPasswordException e) {
				System.err.println("Invalid password.");
				System.exit(-1);
			}
			if ( command.equals(C_CREATE_USER)) {
				createUser(service, master, map);			
			} else if ( command.equals(C_CREATE_DOMAIN)) {
				createDomain(service, master, map);
			} else {
				System.err.println("Unknown command: " + command);
				System.exit(-1);
			}
		} finally {
			service.terminate();
		}
	}

	/**
	 * Creates the user, then on success writes a context for it. A failure in the context step is
	 * only printed, so the user stays created even without its context.
	 */
	private static void createUser(AACService service, User master,
			Map<String, String> map) {
		String username = map.get(S_USERNAME);
		String password = map.get(S_PASSWORD);
		if ( password == null ) {
			password = "";
		}
		if ( username == null || username.length() == 0 ) {
			System.err.println("Parameter not found " + S_USERNAME);
			System.exit(-1);
		}
		// Names are made absolute, so `admin` becomes `/admin`; an existing leading slash is kept.
		if ( username.charAt(0) != '/' ) {
			username = "/" + username;
		}
		User u = null;
		try {
			u = service.createUser(master, username, new Password(password.toCharArray()));
			if ( u != null ) {
				System.out.println("user is created. " + u.getCanonicalName());
			} else {
				System.out.println("cannot create user. " + username);
				// A null result ends here, before any context is written.
				return;
			}
		} catch (GroupNotFoundException e) {
			System.err.println("Cannot create user because the specified domain is not found: " + e.getGroupname());
			System.exit(-1);
		} catch (AlreadyExistUserException e) {
			System.err.println("Cannot create user because the specified user is already existed: " + username);
			System.exit(-1);
		}
		
		// create context setting
		String contextPath = u.getCanonicalName();
		// The context path equals the user's canonical name, with document root `htdocs` and flow
		// handling enabled.
		String docRoot = "htdocs";
		try {
			ContextSetting setting = new ContextSetting(u, contextPath, docRoot);
			setting.setUseFlow(true);

			ConfigureManager cm = new ConfigureManager(ResourceManager.getInstance().getDeployFileName(HOME_CONF_CONTEXTPATH_XCONF));
			HostWrapper hw = cm.getDefaultHost();
			ContextWrapper cw = hw.getContext(setting.getContextPath());
			// An existing context at that path on the default host is reused and overwritten by
			// `assignTo`, so rerunning for the same path does not add a duplicate.
			if(cw == null) {
				cw = hw.createContext(setting.getContextPath());
			}
			setting.assignTo(cw);
			cm.save();
			System.out.println("context setting is created. " + contextPath);
		} catch ( ResourceNotFoundException e ) {
			System.err.println( e.getMessage() + " " + contextPath ) ;
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("Cannot create context setting. " + contextPath);
			e.printStackTrace();
		}
	}

	/**
	 * Creates a group under the same slash rule and empty-password default as `createUser`, with
	 * no context configuration step.
	 */
	private static void createDomain(AACService service, User master,
			Map<String, String> map) {
		String domain = map.get(S_DOMAIN);
		String password = map.get(S_PASSWORD);
		if ( password == null ) {
			password = "";
		}
		if ( domain == null || domain.length() == 0 ) {
			System.err.println("Parameter not found " + S_DOMAIN);
			System.exit(-1);
		}
		if ( domain.charAt(0) != '/' ) {
			domain = "/" + domain;
		}
		try {
			Group g = service.createGroup(master, domain, new Password(password.toCharArray()));
			if ( g != null ) {
				System.out.println("group is created. " + g.getCanonicalName());
			} else {
				System.out.println("cannot create group. " + domain);
			}
		} catch (AlreadyExistGroupException e) {
			// An existing group is only reported; unlike `createUser`, this does not exit with
			// status -1.
			System.err.println("Cannot create group because the specified group is already existed: " + domain);
		}
	}
}
