/*
 * Registers four admin commands, xarecover, xacommit, xarollback and xaforget, as one XA instance
 * each, differing only in _method. A run picks the connection manager of the session's user, or
 * the system manager when there is no user, and borrows the named connection. It then calls the
 * matching XAResource method and hands the connection back in finally. Every failure after the
 * argument check, thrown ones included, becomes a failed CommandResponse.
 */
package com.pelvonia.asteria.flowengine2.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.xa.XidImpl;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * xa recover|commit|rollback|forget CONNECTION [XID]: runs the XAResource method on the XA
 * resource of an RDB connection, to settle in-doubt branches by hand. recover lists the branch
 * ids the resource reports (flag TMSTARTRSCAN|TMENDRSCAN unless given). The connection is looked
 * up among the connections of the session's user, or the system connections without a user.
 */
public class XACommand {
	private static CommandInfo mf = CommandInfo.getInstance();

	/**
	 * Each name becomes a command "xa" plus the name in init. In run, any name other than recover,
	 * commit or rollback falls through to forget.
	 */
	private static final String[] METHODS = { "recover", "commit", "rollback", "forget" };

	public static void init()
	{
		for (String m : METHODS) {
			FlowAdminInterface.addCommand(new XA(m));
		}
	}

	private static class XA extends Command implements ServerCommand {
		private final String _method;

		public XA(String method)
		{
			// The command name has no space, e.g. "xacommit"; the bare method name is kept in
			// _method for dispatch.
			super("xa" + method);
			_method = method;
			setHelp(mf.getMessage(CommandInfo.HELP_XA, method));
			setUsage("recover".equals(method)
					? "xa" + method + " CONNECTION [startscan|endscan|noflags]"
					: "xa" + method + " CONNECTION XID");
		}
		public String getRequiredRole()
		{
			return null;
		}
		public CommandResponse run(FlowSession session, String cmd, String[] args)
			throws EngineException, CommandException
		{
			return run(session, args);
		}
		public CommandResponse run(String cmd, String[] args)
			throws CommandException
		{
			// Without a session, the system connection manager is used.
			return run((FlowSession) null, args);
		}
		private CommandResponse run(FlowSession session, String[] args)
		{
			boolean recover = "recover".equals(_method);
			// recover takes one or two arguments and the other methods exactly two, so "xacommit
			// MYCON" without an XID returns the usage text.
			if (args.length < 1 || args.length > 2 || (!recover && args.length != 2)) {
				return new CommandResponse(getUsage(), false);
			}
			GeneralConnectionManager gcm = FlowEngine.getConnectionManager();
			ConnectionManager cm = null;
			RDBConnection con = null;
			try {
				if (session != null && session.getUser() != null) {
					cm = gcm.getConnectionManager(session.getUser());
				} else {
					cm = gcm.getSystemConnectionManager();
				}
				// A missing connection, and a connection without an XA resource, both give the
				// not-found message below.
				con = (RDBConnection) cm.getConnection("RDBConnection", args[0]);
				XAResource xa = con == null ? null : con.getXAResource();
				if (xa == null) {
					return new CommandResponse(mf.getMessage(CommandInfo.XARESOURCE_NOT_FOUND, "RDBConnection", args[0]), false);
				}
				if (recover) {
					// The default combines both scan flags, so one call starts and ends the scan
					// and returns the whole list.
					int flag = XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN;
					if (args.length == 2) {
						if ("startscan".equals(args[1])) flag = XAResource.TMSTARTRSCAN;
						else if ("endscan".equals(args[1])) flag = XAResource.TMENDRSCAN;
						else if ("noflags".equals(args[1])) flag = XAResource.TMNOFLAGS;
						else return new CommandResponse(mf.getMessage(CommandInfo.XA_UNKNOWN_FLAG, args[1]), false);
					}
					Xid[] xids = xa.recover(flag);
					if (xids == null || xids.length == 0) {
						return new CommandResponse(mf.getMessage(CommandInfo.XA_NO_TRANSACTIONS));
					}
					StringBuilder buf = new StringBuilder();
					for (Xid xid : xids) {
						// Each Xid is rebuilt as an XidImpl so it prints in the same text form,
						// one per line, whatever Xid class the driver returned.
						buf.append(new XidImpl(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier())).append('\n');
					}
					return new CommandResponse(buf.toString());
				}
				// XidImpl parses the XID text given as the second argument; if parsing throws, the
				// catch below reports it.
				Xid xid = new XidImpl(args[1]);
				if ("commit".equals(_method)) {
					// The second argument false asks for a two-phase commit, not a one-phase one.
					xa.commit(xid, false);
				} else if ("rollback".equals(_method)) {
					xa.rollback(xid);
				} else {
					xa.forget(xid);
				}
				return new CommandResponse(_method + " " + args[1]);
			} catch (Throwable t) {
				// Throwable is caught, so errors too become a failed response instead of leaving
				// the admin command.
				return new CommandResponse(mf.getMessage(CommandInfo.XA_UNEXPECTED_THROWABLE, t.toString()), false);
			} finally {
				// con is non-null only once getConnection has returned one, so finally gives back
				// exactly what was borrowed, including on the early returns above.
				if (con != null) {
					cm.putConnection(con);
				}
			}
		}
	}
}
