/*
 * Adds "list session" and "show session" to the shared list and show commands, so init() must run
 * first. Listing walks the session manager's map and gives one row per session: id, user,
 * remaining lifetime and whether it is in use. Showing prints one session's header, then its
 * contents under the session's lock. That covers project variable lists, external variable sets
 * named by "##SESSION_VARIABLES(path)" keys, and stream objects stored under StreamUtil's key
 * prefix.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.cache.TimerCacheEntry;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class SessionCommand {
	private static CommandInfo mf = CommandInfo.getInstance();

	public static void init()
	{
		FlowAdminInterface.getListCommand().addCommand(new ListSession());
		FlowAdminInterface.getShowCommand().addCommand(new ShowSession());
	}
	private static class ListSession extends ListItem implements ServerCommand {
		public ListSession()
		{
			super("session");
			setHelp(mf.getMessage(26));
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
		public Item[] list(String[] args)
			throws CommandException
		{
			FlowSessionManager sm = FlowEngine.getSessionManager();
			Map<String, TimerCacheEntry> map = sm.getSessionMap();
			ArrayList<Item> list = new ArrayList<Item>();
			// Every value in the session map is cast to FlowSession, so the map is expected to
			// hold only flow sessions.
			Iterator<? extends TimerCacheEntry> it = map.values().iterator();
			while (it.hasNext()) {
				FlowSession session = (FlowSession) it.next();
				Item item = new Item(session.getSessionId());
				User user = session.getUser();
				// A session with no user shows an empty user column instead of failing.
				item.add(user == null ? "" : user.getCanonicalName());
				// Remaining time comes from the manager for the session's id, not from the
				// session's own lifetime.
				item.add(FlowSession.formatLifeTime(sm.getLifeTime(session.getSessionId())));
				// A use count above zero means some caller is still using the session, shown as
				// "Running"; idle sessions get an empty column.
				item.add(session.getUseCount() > 0 ? "Running" : "");
				list.add(item);
			}
			Item[] ret = new Item[list.size()];
			return list.toArray(ret);
		}
	}
	private static class ShowSession extends Command implements ServerCommand {
		public ShowSession()
		{
			super("session");
			setHelp(mf.getMessage(25));
			setUsage("show session [SESSION-ID]");
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			// With no id given, the caller's own session is shown.
			if (args.length == 0) {
				args = new String[1];
				args[0] = session.getSessionId();
			}
			return run(cmd, args);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			// Anything other than exactly one id is answered with the usage text as a failed
			// response.
			if (args.length != 1) {
				return new CommandResponse(getUsage(), false);
			}

			FlowSessionManager sm = FlowEngine.getSessionManager();
			FlowSession session = (FlowSession)sm.getSession(args[0]);

			// An unknown id yields engine message 144 for that id, returned in a response built
			// without the false flag.
			if (session == null) {
				return new CommandResponse(EngineInfo.getInstance().getMessage(144, args[0]));
			}

			StringBuilder buf = new StringBuilder();
			buf.append(session.getSessionId()).append('\n');
			// "Lifetime" is the session's own lifetime, while "Remain" below asks the manager for
			// the time left under the same id.
			buf.append("Lifetime: ").append(FlowSession.formatLifeTime(session.getLifeTime())).append('\n');
			buf.append("Created: ").append(new Date(session.getCreatedTime())).append('\n');
			User user = session.getUser();
			buf.append("User: ");
			if (user != null) {
				buf.append(user.getCanonicalName());
			}
			buf.append('\n');
			buf.append("Remain: ").append(FlowSession.formatLifeTime(sm.getLifeTime(args[0]))).append('\n');
			buf.append('\n');

			// The session's entries are walked while holding its monitor, so this iteration shares
			// the lock with any other code that synchronizes on the session.
			synchronized(session) {
				Iterator<Map.Entry<Object, Object>> it = session.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Object, Object> entry = it.next();
					// Keys of type ProjectId hold that project's VariableList; empty lists are
					// skipped so no bare heading is printed.
					if (entry.getKey() instanceof ProjectId) {
						VariableList list = (VariableList)entry.getValue();
						if (list.size() == 0) {
							continue;
						}
						buf.append(entry.getKey()).append('\n');
						for (int i = 0; i < list.size(); i++) {
							buf.append(list.getName(i)).append('=').append(list.getValue(i)).append('\n');
						}
						buf.append('\n');
					}
					if (entry.getKey() instanceof String) {
						String key = (String)entry.getKey();
						// The text between the first '(' and the last ')' is taken as a file path,
						// so "##SESSION_VARIABLES(/x/v.ini)" names the file "/x/v.ini".
						if (key.startsWith("##SESSION_VARIABLES(")) {
							int idx1 = key.indexOf('(');
							int idx2 = key.lastIndexOf(')');
							// The prefix check already guarantees a '(', so in practice only a
							// missing ')' skips the entry here.
							if (idx1 == -1 || idx2 == -1) {
								continue;
							}
							File f = new File(key.substring(idx1 + 1, idx2));
							ExternalVariables ev = FlowEngine.getExternalVariablesManager().getVariables(f);
							// Keys whose file the external variables manager does not know are
							// skipped without output.
							if (ev == null) {
								continue;
							}
							buf.append("ExternalVariables: ").append(ev._getVariablesName()).append('\n');
							VariableList list = (VariableList)entry.getValue();
							for (int i = 0; i < list.size(); i++) {
								buf.append("\t").append(list.getName(i)).append('=').append(list.getValue(i)).append('\n');
							}
							buf.append('\n');
						}
						// Stream entries are shown only when the value really is a
						// StreamDataObject; other values under the prefix are passed over
						// silently.
						if (key.startsWith(StreamUtil.getKeyString())) {
							if (entry.getValue() instanceof StreamDataObject) {
								// The stream's name is the rest of the key after StreamUtil's
								// prefix, e.g. prefix plus "out" gives "out".
								String name = key.substring(StreamUtil.getKeyString().length());
								StreamDataObject stream = (StreamDataObject)entry.getValue();
								buf.append("Stream: ").append(name).append('\n');
								try {
									buf.append(StreamUtil.getStreamStr(stream));
								} catch (StreamException e) {
									buf.append(e.toString());
								}
								buf.append('\n');
							}
						}
					}
				}
			}
			return new CommandResponse(buf.toString());
		}
	}
}
