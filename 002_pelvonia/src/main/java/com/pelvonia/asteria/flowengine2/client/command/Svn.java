/*
 * Implements an svn command whose log, status and update subcommands parse shell-style options,
 * build version-control request objects, send them through the owner's file client and turn the
 * result into Subversion-like text. The outer run checks that the owner is logged in before
 * handing off to the inherited dispatch, so no subcommand runs without a login. Each subcommand
 * first expands colon-joined options with expandArgs, then scans its arguments for flags and at
 * most one path, and converts any revision text with parseRevision. The request goes to
 * FlowControl's FileClient, and the CommandResult is rendered by formatLog, formatStatus or
 * formatUpdate.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.SubCommand;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.Update;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Svn extends SubCommand {

	/**
	 * Used only by parseRevision to read a date given in place of a revision number; log output
	 * uses DATETIME_FORMAT instead.
	 */
	private static final String DATE_FORMAT     = "yyyy-MM-dd"; // ISO8601
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Written, followed by a newline, before every log entry, including the first.
	 */
	private static final String SEPARATOR         = "------------------------------------------------------------------------";

	private static final String ARG_REVISION_S        = "-r";
	private static final String ARG_REVISION_L        = "--revision";
	private static final String ARG_QUIET_S           = "-q";
	private static final String ARG_QUIET_L           = "--quiet";
	private static final String ARG_VERBOSE_S         = "-v";
	private static final String ARG_VERBOSE_L         = "--verbose";
	private static final String ARG_CHANGE_S          = "-c";
	private static final String ARG_CHANGE_L          = "--change";
	private static final String ARG_LIMIT_S           = "-l";
	private static final String ARG_LIMIT_L           = "--limit";
	private static final String ARG_STOP_ON_COPY      = "--stop-on-copy";
	private static final String ARG_UPDATE_S          = "-u";
	private static final String ARG_UPDATE_L          = "--show-updates";
	private static final String ARG_NON_RECURSIVE_S   = "-N";
	private static final String ARG_NON_RECURSIVE_L   = "--non-recursive";
	private static final String ARG_DEPTH             = "--depth";
	private static final String ARG_NO_IGNORE         = "--no-ignore";
	private static final String ARG_FORCE             = "--force";

	/**
	 * Options that take a value and may also be written as option:value in one argument;
	 * expandArgs splits only these, so a flag missing here must be given as two arguments.
	 */
	private static final String [] EXPAND_ARGS = {
		ARG_REVISION_S,
		ARG_REVISION_L,
		ARG_CHANGE_S,
		ARG_CHANGE_L,
		ARG_LIMIT_S,
		ARG_LIMIT_L,
		ARG_DEPTH
	};
	
	/**
	 * Shared message catalog; help texts, error texts and summary lines are all looked up from it
	 * by number.
	 */
	private static final CommandInfo messages = CommandInfo.getInstance();

	public Svn() {
		this("svn");
	}

	public Svn(String name) {
		super (name);

		setHelp(messages.getMessage(48));
		setUsage(getName() + " log|status|update [OPTIONS]");
		addCommand(new SvnLog());
		addCommand(new SvnStatus());
		addCommand(new SvnUpdate());
	}
	
	/**
	 * The login check runs before the inherited dispatch, so every subcommand is covered by it.
	 * When it fails, the shared NOT_LOGINED response is returned without looking at the arguments.
	 */
	public CommandResponse run(String cmd, String [] args) throws CommandException {
		FlowControl owner = (FlowControl)getOwner();
		if (!owner.isLogined()) {
			return FlowControl.NOT_LOGINED;
		}
		return super.run(cmd, args);
	}
	
	// Private
	
	private FileClient getClient() {
		FlowControl owner = (FlowControl)getOwner();
		return owner.getFileClient();
	}

	private String getOwnerName() {
		return ((FlowControl)getOwner()).getUserName();
	}
	
	/**
	 * The four keywords map to the negative numbers -1 to -4. Any other text is tried first as a
	 * whole number, then as a yyyy-MM-dd date. For example, "1234" becomes revision 1234, and
	 * "2020-01-31" fails the number parse, so it becomes a date-based Revision. Text that is
	 * neither throws a CommandException with message 2014.
	 */
	private Revision parseRevision(String s) throws CommandException {
		if ("HEAD".equals(s)) {
			return new Revision(-1);
		}
		else if ("BASE".equals(s)) {
			return new Revision(-2);
		}
		else if ("COMMITTED".equals(s)) {
			return new Revision(-3);
		}
		else if ("PREV".equals(s)) {
			return new Revision(-4);
		}
		try {
			long n = Long.parseLong(s);
			return new Revision(n);
		}
		catch (NumberFormatException e) {
			// not a revision number; try it as a date
		}
		try {
			// A new formatter is created on each call because SimpleDateFormat keeps internal
			// state while parsing.
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			Date d = format.parse(s);
			return new Revision(d);
		}
		catch (ParseException e) {
			throw new CommandException(messages.getMessage(2014, s));
		}
	}
	
	/**
	 * Maps a depth word to the single recurse flag used by the requests. Only infinity gives true.
	 * The other three known words all give false, and any unknown word throws a CommandException
	 * with message 2021.
	 */
	private boolean parseDepth(String s) throws CommandException {
		if ("infinity".equals(s)) {
			return true;
		}
		if ("empty".equals(s)) {
			return false;		
		}
		if ("immediates".equals(s)) {
			return false;		
		}
		if ("files".equals(s)) {
			return false;		
		}
		throw new CommandException(messages.getMessage(2021, s));
	}
	
	/**
	 * Pads str with spaces to maxLen characters, after the text when bLeft is true and before it
	 * otherwise. padSpace("42", 8, false) gives six spaces then "42", and padSpace("bob", 12,
	 * true) gives "bob" and nine spaces. A longer string is returned whole, and null gives maxLen
	 * spaces.
	 */
	private String padSpace(String str, int maxLen, boolean bLeft) {
		
		int len = str == null ? 0 : str.length();
		int spos = 0;
		int epos = bLeft ? maxLen : maxLen - len;
		StringBuilder buf = new StringBuilder();
		if (str != null && bLeft) {
			buf.append(str);
			spos = len;
		}
		for (int i=spos; i<epos; i++) {
			buf.append(' ');
		}
		if (str != null && !bLeft) {
			buf.append(str);
		}
		return buf.toString();
	}
	
	/**
	 * Each entry gets a separator and a header line "rREV | author | date". Unless quiet, the
	 * header also ends in a line count, followed by a blank line and the message. In verbose mode
	 * the changed-path block goes between the header and the message.
	 */
	private String formatLog(CommandResult ret, boolean bQuiet, boolean bVerbose) {
		SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT);
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<ret.getList().size(); i++) {
			LogEntry entry = (LogEntry)ret.getList().get(i);
			buf.append(SEPARATOR).append("\n");
			buf.append("r").append(entry.getRevision())
			   .append(" | ")
			   .append(entry.getAuthor())
			   .append(" | ")
			   .append(format.format(entry.getDate()));
			String msg = entry.getMessage();
			if (msg == null) {
				msg = "";
			}
			if (bQuiet) {
				buf.append("\n");
			}
			else {
				// The count starts at 1 and adds one per newline, so "a\nb" reports 2 lines and an
				// empty or null message reports 1 line.
				int lc = 1;
				for (int j=0; j<msg.length(); j++) {
					char c = msg.charAt(j);
					if (c == '\n') {
						lc++;
					}
				}
				buf.append(" | ").append(lc).append(" lines\n");
			}
			if (bVerbose) {
				buf.append(messages.getMessage(1002)).append("\n");
				for (int j=0; j<entry.getChangedFiles().size(); j++) {
					ChangedFileInfo info = entry.getChangedFiles().get(j);
					buf.append("   ").append(info.getChangeType()).append(" ").append(info.getPath()).append("\n");
				}
			}
			if (!bQuiet) {
				buf.append("\n").append(msg).append("\n");
			}
		}
		return buf.toString();
	}

	/**
	 * Decides whether a row is printed, and the order of the checks matters. Ignored entries are
	 * dropped first unless --no-ignore is set. Any non-normal remote or property status, or any
	 * lock, then forces the row in. Only after that do quiet mode hide unversioned entries and
	 * non-verbose mode hide unchanged ones.
	 */
	private boolean isStatusTarget(FileInfo info, boolean bQuiet, boolean bVerbose, boolean bNoIgnore) {
		VersionStatus vs = info.getVersionStatus();
		VersionStatus pvs = VersionStatus.getInstance(info.getProperty("propertiesStatus"));
		VersionStatus rvs = VersionStatus.getInstance(info.getProperty("remoteStatus"));
		String lockKind = info.getProperty("lockKind");
		
		if (vs == VersionStatus.IGNORED && bNoIgnore == false) {
			return false;
		}
		// RepositoryStatus
		if (rvs != null && rvs != VersionStatus.NORMAL) {
			return true;
		}
		
		// PropertiesStatus
		if (pvs != null && pvs != VersionStatus.NORMAL) {
			return true;
		}
		// Locks
		if (lockKind != null) {
			return true;
		}
		// TreeStatus
		if (bQuiet && vs == VersionStatus.UNVERSIONED) {
			return false;
		}
		if (!bVerbose && vs == VersionStatus.NORMAL) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each kept row starts with a fixed column layout: tree status, property status, three blank
	 * columns, lock mark and a space. The remote column and the revision, committed revision and
	 * author columns are added only when -u or -v asks for them, and the relative path ends the
	 * row.
	 */
	private String formatStatus(CommandResult ret, boolean bQuiet, boolean bVerbose , boolean bShowUpdate, boolean bNoIgnore) {
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<ret.getList().size(); i++) {
			FileInfo info = (FileInfo)ret.getList().get(i);
			VersionStatus vs = info.getVersionStatus();
			VersionStatus pvs = VersionStatus.getInstance(info.getProperty("propertiesStatus"));
			String lockKind = info.getProperty("lockKind");
			
			if (isStatusTarget(info, bQuiet, bVerbose, bNoIgnore)) {
				// TreeStatus
				if (vs == VersionStatus.ADDED) {
					buf.append('A');
				}
				else if (vs == VersionStatus.CONFLICTED) {
					buf.append('C');
				}
				else if (vs == VersionStatus.DELETED) {
					buf.append('D');
				}
				else if (vs == VersionStatus.IGNORED) {
					buf.append('I');
				}
				else if (vs == VersionStatus.MODIFIED) {
					buf.append('M');
				}
				else if (vs == VersionStatus.REPLACED) {
					buf.append('R');
				}
				else if (vs == VersionStatus.UNVERSIONED) {
					buf.append('?');
				}
				else if (vs == VersionStatus.MISSING) {
					buf.append('!');
				}
				else {
					buf.append(' ');
				}
				// PropertiesStatus
				if (pvs == VersionStatus.CONFLICTED) {
					buf.append('C');
				}
				else if (pvs == VersionStatus.MODIFIED) {
					buf.append('M');
				}
				else {
					buf.append(' ');
				}
				// NotImplemented
				buf.append(' ');
				buf.append(' ');
				buf.append(' ');
				// Locks
				if ("local".equals(lockKind)) {
					buf.append('K');
				}
				else if ("remote".equals(lockKind)) {
					buf.append('O');
				}
				else {
					buf.append(' ');
				}
				buf.append(' ');
				// RepositoryStatus
				if (bShowUpdate) {
					VersionStatus rvs = VersionStatus.getInstance(info.getProperty("remoteStatus"));
					// Only a MODIFIED remote status is marked with a star. isStatusTarget can
					// still keep rows with other non-normal remote statuses, and those show a
					// blank here.
					if (rvs == VersionStatus.MODIFIED) {
						buf.append('*');
					}
					else {
						buf.append(' ');
					}
					buf.append(' ');
				}
				
				// Revision
				if (bShowUpdate || bVerbose) {
					String revision = info.getProperty("workingRevision");
					buf.append(padSpace(revision, 8, false)).append(' ');
				}
				if (bVerbose) {
					String revision = info.getProperty("committedRevision");
					buf.append(padSpace(revision, 8, false)).append(' ');
					String author = info.getProperty("author");
					buf.append(padSpace(author, 12, true)).append(' ');
				}
				
				// RelativePath
				buf.append(info.getRelativePath()).append('\n');
			}			
		}
		
		// Summary
		if (bShowUpdate) {
			String strRevision = ret.getEffectiveRevision();
			buf.append(messages.getMessage(1003, strRevision)).append('\n');
		}
		return buf.toString();
	}
	
	/**
	 * Gives the one-letter update code for a status, or a single space for null or any status not
	 * listed, so every update row keeps the same width.
	 */
	private String formatUpdateStatus(VersionStatus vs) {
		if (vs == VersionStatus.ADDED) {
			return "A";
		}
		if (vs == VersionStatus.DELETED) {
			return "D";
		}
		if (vs == VersionStatus.CONFLICTED) {
			return "C";
		}
		if (vs == VersionStatus.UPDATED) {
			return "U";
		}
		if (vs == VersionStatus.MERGED) {
			return "G";
		}
		if (vs == VersionStatus.OBSTRUCTED) {
			return "E";
		}
		return " ";
	}
	
	/**
	 * Each row is the tree code, the property code, three spaces and the relative path. The
	 * closing line reports the revision that was reached, even when the list is empty.
	 */
	private String formatUpdate(CommandResult ret) {
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<ret.getList().size(); i++) {
			FileInfo info = (FileInfo)ret.getList().get(i);
			VersionStatus vs = info.getVersionStatus();
			VersionStatus pvs = VersionStatus.getInstance(info.getProperty("propertiesStatus"));

			buf.append(formatUpdateStatus(vs))
			   .append(formatUpdateStatus(pvs))
			   .append("   ");
			
			// RelativePath
			buf.append(info.getRelativePath()).append("\n");
		}
		buf.append(messages.getMessage(1004, Long.valueOf(ret.getRevision()))).append("\n");
		
		return buf.toString();
	}
	
	/**
	 * <q>arg:value</q>의 형태로 전달된 인수 문자열을 <q>arg</q>와 value로 분리합니다.
	 * 분리할 인수가 없으면 원본 args를 그대로 반환합니다.
	 * @param args 인수 문자열
	 * @return 분리가 완료된 인수 문자열
	 */
	private String [] expandArgs(String [] args) {
		// For example, "-r:100" becomes the two arguments "-r" and "100". A value that itself
		// contains a colon keeps it, because only the first matching prefix is removed.
		List list = new ArrayList();
		for (int i=0; i<args.length; i++) {
			String s = args[i];
			boolean bExpand = false;
			for (int j=0; j<Svn.EXPAND_ARGS.length; j++) {
				String prefix = Svn.EXPAND_ARGS[j] + ":";
				if (s.startsWith(prefix)) {
					list.add(Svn.EXPAND_ARGS[j]);
					list.add(s.substring(prefix.length()));
					bExpand = true;
					break;
				}
			}
			if (!bExpand) {
				list.add(s);
			}
		}
		// Each expansion adds exactly one extra element, so an unchanged size means nothing was
		// split and the caller's array can be returned as it is.
		if (list.size() == args.length) {
			return args;
		}
		
		String [] ret = new String[list.size()];
		return (String [])list.toArray(ret);
	}
	
	// SVN Log
	
	private class SvnLog extends Command {

		public SvnLog() {
			super("log");
			setHelp(messages.getMessage(49));
			setUsage("svn " + getName() + " [PATH] [" + ARG_REVISION_S + "|" + ARG_REVISION_L + " <ARG>] [" + ARG_QUIET_S + "|" + ARG_QUIET_L + "] [" + ARG_VERBOSE_S + "|" + ARG_VERBOSE_L + "] [" + ARG_CHANGE_S + "|" + ARG_CHANGE_L + " <ARG>] [" + ARG_STOP_ON_COPY + "] [" + ARG_LIMIT_S + "|" + ARG_LIMIT_L + " <ARG>]");
		}

		/**
		 * -r and -c exclude each other, and each may appear only once. A second use of either
		 * returns message 2061. Options missing their value, and a non-numeric limit, return the
		 * usage text. A second bare argument is rejected with message 2021.
		 */
		public CommandResponse run(String cmd, String [] args) throws CommandException {

			String          revision = null;
			boolean         bQuiet = false;
			boolean         bVerbose = false;
			String          change = null;
			// Default cap on the number of entries requested when no limit is given.
			int             limit = 100;
			boolean         bStopOnCopy = false;
			String          filepath = null;
			
			args = Svn.this.expandArgs(args);
			
			for (int i=0; i<args.length; i++) {
				String s = args[i];
				
				if (ARG_REVISION_S.equals(s) || ARG_REVISION_L.equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					if (revision != null || change != null) {
						return new CommandResponse(messages.getMessage(2061), false);
					}
					revision = args[i];
				}
				else if (ARG_QUIET_S.equals(s) || ARG_QUIET_L.equals(s)) {
					bQuiet = true;
				}
				else if (ARG_VERBOSE_S.equals(s) || ARG_VERBOSE_L.equals(s)) {
					bVerbose = true;
				}
				else if (ARG_CHANGE_S.equals(s) || ARG_CHANGE_L.equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					if (revision != null || change != null) {
						return new CommandResponse(messages.getMessage(2061), false);
					}
					change = args[i];
				}
				else if (ARG_LIMIT_S.equals(s) || ARG_LIMIT_L.equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					try {
						limit = Integer.parseInt(args[i]);
					}
					catch (NumberFormatException e) {
						return new CommandResponse(getUsage(), false);
					}
				}
				else if (ARG_STOP_ON_COPY.equals(s)) {
					bStopOnCopy = true;
				}
				else {
					if (filepath != null) {
						return new CommandResponse(messages.getMessage(2021, s), false);
					}
					filepath = s;
				}
			}
			Log log = new Log();
			if (filepath != null) {
				log.add(filepath);
			}
			if (revision != null) {
				Revision r = Svn.this.parseRevision(revision);
				if (r.isDate()) {
					 log.setStartDate(r.date);				
				}
				else {
					log.setStartRevision(Long.toString(r.revision));				
				}
			}
			else if (change != null) {
				Revision r = Svn.this.parseRevision(change);
				if (r.isDate()) {
					 log.setStartDate(r.date);
					 log.setEndDate(r.date);				
				}
				else {
					log.setStartRevision(Long.toString(r.revision));				
					log.setEndRevision(Long.toString(r.revision));				
				}
			}
			log.setLimit(limit);
			log.setStopOnCopy(bStopOnCopy);
			FileClient client = getClient();
			try {
				CommandResult ret = client.versionControl(log);
				return new CommandResponse(formatLog(ret, bQuiet, bVerbose));
			}
			catch (IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}
	
	// SVN Status
	
	private class SvnStatus extends Command {

		public SvnStatus() {
			super("status");
			setHelp(messages.getMessage(50));
			setUsage("svn " + getName() + " [PATH] [" + ARG_UPDATE_S + "|" + ARG_UPDATE_L + "] [" + ARG_QUIET_S + "|" + ARG_QUIET_L + "] [" + ARG_VERBOSE_S + "|" + ARG_VERBOSE_L + "] [" + ARG_NON_RECURSIVE_S + "|" + ARG_NON_RECURSIVE_L + "] [" + ARG_DEPTH + " <ARG>] [" + ARG_NO_IGNORE + "]");
		}

		/**
		 * Unlike log, a repeated flag here is accepted. When both -N and --depth are given,
		 * whichever comes later decides the recurse setting.
		 */
		public CommandResponse run(String cmd, String [] args) throws CommandException {
			
			boolean    bShowUpdate = false;
			boolean    bQuiet = false;
			boolean    bVerbose = false;
			boolean    bRecurse = true;
			boolean    bNoIgnore = false;
			String     filepath = null;
			
			args = Svn.this.expandArgs(args);
			
			for (int i=0; i<args.length; i++) {
				String s = args[i];
				
				if (ARG_UPDATE_S.equals(s) || ARG_UPDATE_L.equals(s)) {
					bShowUpdate = true;
				}
				else if (ARG_QUIET_S.equals(s) || ARG_QUIET_L.equals(s)) {
					bQuiet = true;
				}
				else if (ARG_VERBOSE_S.equals(s) || ARG_VERBOSE_L.equals(s)) {
					bVerbose = true;
				}
				else if (ARG_NON_RECURSIVE_S.equals(s) || ARG_NON_RECURSIVE_L.equals(s)) {
					bRecurse = false;
				}
				else if (ARG_DEPTH.equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					bRecurse = parseDepth(args[i]);
				}
				else if (ARG_NO_IGNORE.equals(s)) {
					bNoIgnore = true;
				}
				else {
					if (filepath != null) {
						return new CommandResponse(messages.getMessage(2021, s), false);
					}
					filepath = s;
				}
			}

			FileList command = new FileList();
			// Unlike log and update, the path is passed even when it is null.
			command.setFilePath(filepath);
			command.setKind(7);
			// The server is asked for remote status only with -u. Without it, remoteStatus is not
			// requested for the status column.
			command.setCheckRemote(bShowUpdate);
			command.setRecurse(bRecurse);
			
			FileClient client = getClient();
			try {
				CommandResult ret = client.versionControl(command);
				// Filtering by quiet, verbose and no-ignore happens only in formatStatus, after
				// the full list has come back from the server.
				return new CommandResponse(formatStatus(ret, bQuiet, bVerbose, bShowUpdate, bNoIgnore));
			}
			catch (IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}
	
	// SVN Update
	
	private class SvnUpdate extends Command {

		public SvnUpdate() {
			super("update");
			setHelp(messages.getMessage(51));
			setUsage("svn " + getName() + " [PATH] [" + ARG_REVISION_S + "|" + ARG_REVISION_L + " <ARG>] [" + ARG_QUIET_S + "|" + ARG_QUIET_L + "] [" + ARG_NON_RECURSIVE_S + "|" + ARG_NON_RECURSIVE_L + "] [" + ARG_DEPTH + " <ARG>] [" + ARG_FORCE + "]");
		}

		/**
		 * Parses like log, except that there is no -c, --force is passed on, and depth options set
		 * the recurse flag.
		 */
		public CommandResponse run(String cmd, String [] args) throws CommandException {
			
			String    revision = null;
			boolean   bQuiet = false;
			boolean   bRecurse = true;
			boolean   bForce = false;
			String    filepath = null;
			
			args = Svn.this.expandArgs(args);
			
			for (int i=0; i<args.length; i++) {
				String s = args[i];
				
				if (ARG_REVISION_S.equals(s) || ARG_REVISION_L.equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					if (revision != null) {
						return new CommandResponse(messages.getMessage(2061), false);
					}
					revision = args[i];
				}
				else if (ARG_QUIET_S.equals(s) || ARG_QUIET_L.equals(s)) {
					bQuiet = true;
				}
				else if (ARG_NON_RECURSIVE_S.equals(s) || ARG_NON_RECURSIVE_L.equals(s)) {
					bRecurse = false;
				}
				else if (ARG_DEPTH.equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					bRecurse = parseDepth(args[i]);
				}
				else if (ARG_FORCE.equals(s)) {
					bForce = true;
				}
				else {
					if (filepath != null) {
						return new CommandResponse(messages.getMessage(2021, s), false);
					}
					filepath = s;
				}
			}

			Update command = new Update();
			if (filepath != null) {
				command.add(filepath);
			}
			if (revision != null) {
				Revision r = Svn.this.parseRevision(revision);
				if (r.isDate()) {
					command.setDate(r.date);
				}
				else {
					command.setRevision(Long.toString(r.revision));
				}
			}
			command.setRecurse(bRecurse);
			command.setForce(bForce);
			
			FileClient client = getClient();
			try {
				CommandResult ret = client.versionControl(command);
				// In quiet mode the update still runs and its result is received. Only the printed
				// listing is left out, and an empty response is returned.
				if (bQuiet) {
					return new CommandResponse();
				}
				return new CommandResponse(formatUpdate(ret));
			}
			catch (IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}

	/**
	 * Holds either a revision number or a date, never both. isDate tells the callers which of the
	 * two to send in the request.
	 */
	private static class Revision {
		private long revision;
		private Date date;
		
		public Revision(long n) {
			this.revision = n;
		}
		
		public Revision(Date d) {
			this.date = d;
		}
		public boolean isDate() {
			return date != null;
		}
		
	}
	
}
