/*
 * Runs an administrative script of user, group, role and attribute commands against either an
 * in-process AService or a REST client, after logging in as a master user. main parses the
 * command-line switches, builds a Script and calls run. run picks the backend from the url and
 * obtains the master User. It then parses the XML file and walks the root element's children in
 * document order. Each child's element name selects one command, whose attributes go to the
 * backend together with the master user, and any failure surfaces as a ScriptException naming the
 * command being processed.
 */
package com.pelvonia.asteria.security.aac;

import com.pelvonia.asteria.security.aac.iframework.AService;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;

import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * Security Console문을 실행하기 위한 클래스입니다. AACService 또는 AACRestClient를 이용하여 Scripting을 실행
 * 합니다. master 계정의 username과 password가 필요합니다. group 이름은 
 * 필요하지 않습니다.
 */
public class Script {
	
	public static void main(String args[]) {
		int i;
		String url = null;
		String master_username = null;
		String master_password = null;
		String master_group = null;
		String filename = null;
		
		if (args.length < 1) {
			usage();
			System.exit(1);
		}
		
		// Switches are read in order until the first argument without a known prefix; that
		// argument becomes the filename and any later arguments are ignored.
		for (i=0; i<args.length; i++) {
			if (args[i].startsWith("-username:")) {
				// The substring offsets equal the prefix lengths, so -username:admin yields admin,
				// and a quoted value such as -username:"admin" is unquoted by getShellString.
				master_username = getShellString(args[i].substring(10));
				continue;
			} else if (args[i].startsWith("-password:")) {
				master_password = getShellString(args[i].substring(10));
				continue;
			} else if (args[i].startsWith("-group:")) {
				master_group = getShellString(args[i].substring(7));
				continue;
			} else if (args[i].startsWith("-url:")) {
				url = getShellString(args[i].substring(5));
				continue;
			} else {
				filename = getShellString(args[i]);
				break;
			}
		}
		
		// The group is not required here; without it, run looks up the master user by name and
		// password alone.
		if (master_username == null || master_password == null || filename == null) {
			usage();
			System.exit(1);
		}
		
		Script instance = null;
		try {
			// The constructor rejects only a null username or password, which the check above
			// already excludes, so this catch covers failures raised while building the Password
			// or the Script.
			instance = new Script(url, master_group, master_username, new Password(master_password.toCharArray()));
		} catch (Exception e) {
			usage();
			System.exit(1);
		}
		
		try {
			// Prints done and exits with status 0 on success, or prints the ScriptException and
			// exits with status 1.
			instance.run(filename);
			System.out.println("done.");
			System.exit(0);
		} catch (ScriptException e) {
			System.out.println(e);
			System.exit(1);
		}
	}
	
	private static void usage() {
		System.out.println("usage: "+Script.class.getName()+" -group:XXXX -username:XXXX -password:XXXX [-url:XXXX] filename");
	}
	
	private String _url;
	private String _groupname;
	private String _username;
	private Password _password;
	
	private AACRestClient _client = null;
	private AACService _service = null;
	
	public Script(String url, String groupname, String username, Password password) throws IllegalArgumentException {
		// url is optional: null selects the default REST endpoint in run()
		if (username == null || password == null)
			throw new IllegalArgumentException();
		
		_url = url;
		_groupname = groupname;
		_username = username;
		_password = password;
	}
	
	public void run(String filename) throws ScriptException {
		String command = null;
		
		try {
			// The url value local, in any letter case, selects the in-process service, and any
			// other value is used as the REST endpoint. Exactly one of _service and _client is
			// set, and every command below branches on whether _service is non-null.
			if (_url != null && _url.equalsIgnoreCase("local")) {
				_service = new AService();
			} else {
				_client = (_url == null) ? new AACRestClient() : new AACRestClient(_url);
			}
			
			User master = null;
			// The master user obtained here is the first argument of every command, so a failed
			// login stops the script before the file is read.
			if (_service != null) {
				if (_groupname != null) {
					master = _service.getUser(_groupname, _username, _password);
				} else {
					master = _service.getUser(_username, _password);
				}
			} else {
				if (_groupname != null) {
					master = _client.getUser(_groupname, _username, _password);
				} else {
					master = _client.getUser(_username, _password);
				}
			}
			
			// Uses the Xerces SAX parser, chosen by class name, in non-validating mode.
			SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
			// do not resolve external entities or DTDs from the script file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			org.jdom2.Document doc = builder.build(filename);
			org.jdom2.Element rootElem = (doc == null) ? null : doc.getRootElement();
			
			if (doc == null || rootElem == null)
				throw new ScriptException(command, "Can't read script file: "+filename);
			
			// Commands run in document order, each finishing before the next element is read.
			List<org.jdom2.Element> list = rootElem.getChildren();
			if (list != null && list.size() > 0) {
				for (Iterator<org.jdom2.Element> it = list.iterator(); it.hasNext();) {
					org.jdom2.Element elem = it.next();
					command = elem.getName();
					// force is honoured only for the exact value true, so force="TRUE" or
					// force="yes" leaves it off. It suppresses errors from the backend call but
					// not the missing-attribute checks, which always abort.
					boolean bforce = false;
					
					String str = elem.getAttributeValue("force");
					if (str != null && str.equals("true"))
						bforce = true;
					
					// Element names are matched case-sensitively, and an element with any other
					// name matches no branch and is skipped without error.
					if (command.equals("createUser")) {
						String groupname = elem.getAttributeValue("groupname");
						String username = elem.getAttributeValue("username");
						String password = elem.getAttributeValue("password");
						
						if (groupname == null || username == null || password == null)
							throw new ScriptException(command, "Required groupname/username/password attribute.");
						
						try {
							Password pw = new Password(password.toCharArray());
							if (_service != null)
								_service.createUser(master, groupname, username, pw);
							else
								_client.createUser(master, groupname, username, pw);
						} catch (Exception e) {
							// With force set, the failed command is ignored and the loop moves on
							// to the next element.
							if (!bforce)
								throw new ScriptException(command, e);
						}
					} else if (command.equals("createGroup")) {
						String groupname = elem.getAttributeValue("groupname");
						String password = elem.getAttributeValue("password");
						
						if (groupname == null || password == null)
							throw new ScriptException(command, "Required groupname/password attribute.");
						
						try {
							Password pw = new Password(password.toCharArray());
							if (_service != null)
								_service.createGroup(master, groupname, pw);
							else
								_client.createGroup(master, groupname, pw);
						} catch (Exception e) {
							if (!bforce)
								throw new ScriptException(command, e);
						}
					} else if (command.equals("addRole")) {
						String groupname = elem.getAttributeValue("groupname");
						String username = elem.getAttributeValue("username");
						String role = elem.getAttributeValue("role");
						
						if (groupname == null || username == null || role == null)
							throw new ScriptException(command, "Required groupname/username/role attribute.");
						
						try {
							if (_service != null)
								_service.addRole(master, groupname, username, role);
							else
								_client.addRole(master, groupname, username, role);
						} catch (Exception e) {
							if (!bforce)
								throw new ScriptException(command, e);
						}
					} else if (command.equals("addGroupRole")) {
						String groupname = elem.getAttributeValue("groupname");
						String role = elem.getAttributeValue("role");
						
						if (groupname == null || role == null)
							throw new ScriptException(command, "Required groupname/role attribute.");
						
						try {
							if (_service != null)
								_service.addGroupRole(master, groupname, role);
							else
								_client.addGroupRole(master, groupname, role);
						} catch (Exception e) {
							if (!bforce)
								throw new ScriptException(command, e);
						}
					} else if (command.equals("setAttribute")) {
						String groupname = elem.getAttributeValue("groupname");
						String username = elem.getAttributeValue("username");
						String key = elem.getAttributeValue("name");
						String classname = elem.getAttributeValue("class");
						String value = elem.getAttributeValue("value");
						
						if (groupname == null || username == null || key == null || classname == null || value == null)
							throw new ScriptException(command, "Required groupname/username/name/class/value attribute.");
						
						try {
							// The value is built by reflection from the class name and a public
							// constructor taking one String. For example,
							// class="java.lang.Integer" value="42" stores Integer 42, while a
							// class without such a constructor raises NoSuchMethodException, which
							// force can skip.
							Class<?> cl = Class.forName(classname);
							Class<?>[] paramTypes = { String.class };
							Object[] params = { value };
							Constructor<?> constructor = cl.getConstructor(paramTypes);
							Object o = constructor.newInstance(params);
							
							if (_service != null)
								_service.setAttribute(master, groupname, username, key, o);
							else
								_client.setAttribute(master, groupname, username, key, o);
						} catch (Exception e) {
							if (!bforce)
								throw new ScriptException(command, e);
						}
					} else if (command.equals("setGroupAttribute")) {
						String groupname = elem.getAttributeValue("groupname");
						String key = elem.getAttributeValue("name");
						String classname = elem.getAttributeValue("class");
						String value = elem.getAttributeValue("value");
						
						if (groupname == null || key == null || classname == null || value == null)
							throw new ScriptException(command, "Required groupname/name/class/value attribute.");
						
						try {
							// Same reflective conversion as in setAttribute, but the result is
							// stored on the group instead of a user.
							Class<?> cl = Class.forName(classname);
							Class<?>[] paramTypes = { String.class };
							Object[] params = { value };
							Constructor<?> constructor = cl.getConstructor(paramTypes);
							Object o = constructor.newInstance(params);
							
							if (_service != null)
								_service.setGroupAttribute(master, groupname, key, o);
							else
								_client.setGroupAttribute(master, groupname, key, o);
						} catch (Exception e) {
							if (!bforce)
								throw new ScriptException(command, e);
						}
					} else if (command.equals("removeUser")) {
						String groupname = elem.getAttributeValue("groupname");
						String username = elem.getAttributeValue("username");
						
						if (groupname == null || username == null)
							throw new ScriptException(command, "Required groupname/username attribute.");
						
						try {
							if (_service != null)
								_service.removeUser(master, groupname, username);
							else
								_client.removeUser(master, groupname, username);
						} catch (Exception e) {
							if (!bforce)
								throw new ScriptException(command, e);
						}
					} else if (command.equals("removeGroup")) {
						String groupname = elem.getAttributeValue("groupname");
						
						if (groupname == null)
							throw new ScriptException(command, "Required groupname attribute.");
						
						try {
							if (_service != null)
								_service.removeGroup(master, groupname);
							else
								_client.removeGroup(master, groupname);
						} catch (Exception e) {
							if (!bforce)
								throw new ScriptException(command, e);
						}
					}
				}
			}
			
			// Termination runs only after every command has completed or been skipped under force;
			// any exception bypasses this call.
			if (_service != null) {
				_service.terminate();
			}
		} catch (Exception e) {
			// Every exception from the try block, including a ScriptException from a
			// missing-attribute check, is wrapped again with the name of the last command read.
			// That name is null if the failure came before the first element.
			throw new ScriptException(command, e);
		}
	}
	
	/**
	 * Strips one pair of enclosing double quotes, so "\"a b\"" becomes a b. A lone quote
	 * character, or a string quoted on one side only, is returned unchanged, and null gives null.
	 */
	public static String getShellString(String s) {
		if (s == null)
			return null;
		
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length()-1) == '"')
			return s.substring(1, s.length()-1);
		
		return s;
	}
	
}
