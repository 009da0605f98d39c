/*
 * Implements an svn-style command group for the flow control client: a parent command that checks
 * login and the working-copy marker, then dispatches to log, status and update subcommands. Each
 * subcommand splits colon-joined options with expandArgs, parses its flags, builds a Log, FileList
 * or Update request, and sends it through the owner's FileClient. formatLog, formatStatus or
 * formatUpdate then renders the CommandResult as svn-like text. Subclasses change the command
 * name, help message ids, revision prefix and repository check by overriding the protected
 * getters.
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

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Svn extends SubCommand {
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String SEPARATOR = "------------------------------------------------------------------------";

	private static final String REVISIONPREFIX = "r";

	private static final String ARG_REVISION_S = "-r";
	private static final String ARG_REVISION_L = "--revision";
	private static final String ARG_QUIET_S = "-q";
	private static final String ARG_QUIET_L = "--quiet";
	private static final String ARG_VERBOSE_S = "-v";
	private static final String ARG_VERBOSE_L = "--verbose";
	private static final String ARG_CHANGE_S = "-c";
	private static final String ARG_CHANGE_L = "--change";
	private static final String ARG_LIMIT_S = "-l";
	private static final String ARG_LIMIT_L = "--limit";
	private static final String ARG_STOP_ON_COPY = "--stop-on-copy";
	private static final String ARG_UPDATE_S = "-u";
	private static final String ARG_UPDATE_L = "--show-updates";
	private static final String ARG_NON_RECURSIVE_S = "-N";
	private static final String ARG_NON_RECURSIVE_L = "--non-recursive";
	private static final String ARG_DEPTH = "--depth";
	private static final String ARG_NO_IGNORE = "--no-ignore";
	private static final String ARG_FORCE = "--force";
	/**
	 * Options that may be written as option:value in a single argument; expandArgs splits each
	 * into two separate arguments.
	 */
	private static final String[] EXPAND_ARGS = new String[] { "-r", "--revision", "-c", "--change", "-l", "--limit", "--depth" };

	/**
	 * Shared source of every help, usage and error text, looked up by numeric message id.
	 */
	private static final CommandInfo commandInfo = CommandInfo.getInstance();

	public Svn() {
		this("svn");
	}

	/**
	 * Overridable getters (getLogId here, the help ids and getVcCommandName in the subcommand
	 * constructors) run while the object is still being built, so subclass overrides must not
	 * depend on subclass instance fields.
	 */
	public Svn(String name) {
		super(name);
		this.setHelp(commandInfo.getMessage(getLogId()));
		this.setUsage(getName() + " log|status|update [OPTIONS]");
		this.addCommand(new SvnLog());
		this.addCommand(new SvnStatus());
		this.addCommand(new SvnUpdate());
	}

	@Override
	public CommandResponse run(String cmd, String[] args) throws CommandException {
		FlowControl owner = (FlowControl) getOwner();
		if (!owner.isLogined()) {
			return FlowControl.NOT_LOGINED;
		}
		if (!isRepoMatching()) {
			throw new CommandException(commandInfo.getMessage(2024, getVcCommandName()));
		}
		return super.run(cmd, args);
	}

	protected String getVcCommandName() {
		return "svn";
	}

	protected int getLogId() {
		return 48;
	}

	protected int getLogHelpId() {
		return 49;
	}

	protected int getStatusHelpId() {
		return 50;
	}

	protected int getUpdateHelpId() {
		return 51;
	}

	/**
	 * Only tests for a .svn entry directly under the owner's default directory, not in any parent
	 * directory.
	 */
	protected boolean isRepoMatching() {
		return new File(((FlowControl) getOwner()).getDefaultDir(), ".svn").exists();
	}

	/**
	 * Every request goes through the owner's FileClient, so the owner must be a FlowControl.
	 */
	private FileClient getClient() {
		FlowControl owner = (FlowControl) getOwner();
		return owner.getFileClient();
	}

	private String getOwnerName() {
		return ((FlowControl) getOwner()).getUserName();
	}

	/**
	 * Resolves a revision argument in a fixed order: the case-sensitive keywords HEAD, BASE,
	 * COMMITTED and PREV map to the codes -1 to -4, then a decimal number, then a hexadecimal
	 * number, then a yyyy-MM-dd date. Numeric forms are kept as the original string, so "ff" fails
	 * decimal parsing, passes hex and is returned as "ff"; anything else throws message 2014.
	 */
	private Revision parseRevision(String s) throws CommandException {
		if ("HEAD".equals(s)) {
			return new Revision("-1");
		} else if ("BASE".equals(s)) {
			return new Revision("-2");
		} else if ("COMMITTED".equals(s)) {
			return new Revision("-3");
		} else if ("PREV".equals(s)) {
			return new Revision("-4");
		}
		try {
			Long.parseLong(s);
			return new Revision(s);
		} catch (NumberFormatException e) {
			try {
				Long.valueOf(s, 16).longValue();
				return new Revision(s);
			} catch (NumberFormatException e2) {
				try {
					SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
					Date d = format.parse(s);
					return new Revision(d);
				} catch (ParseException e3) {
					throw new CommandException(commandInfo.getMessage(2014, s));
				}
			}
		}
	}

	/**
	 * Maps a --depth value to the recurse flag: only infinity recurses; empty, immediates and
	 * files all turn recursion off, and any other value throws message 2021.
	 */
	private boolean parseDepth(String s) throws CommandException {
		if ("infinity".equals(s)) {
			return true;
		} else if ("empty".equals(s)) {
			return false;
		} else if ("immediates".equals(s)) {
			return false;
		} else if ("files".equals(s)) {
			return false;
		}
		throw new CommandException(commandInfo.getMessage(2021, s));
	}

	/**
	 * Pads str with spaces to maxLen characters, after the text when bLeft is true and before it
	 * otherwise; ("42", 8, false) gives six spaces then 42. Longer strings come back whole and are
	 * never cut, and null gives maxLen spaces.
	 */
	private String padSpace(String str, int maxLen, boolean bLeft) {
		int len = (str == null) ? 0 : str.length();
		int spos = 0;
		int epos = (bLeft) ? maxLen : maxLen - len;
		StringBuilder buf = new StringBuilder();
		if (str != null && bLeft) {
			buf.append(str);
			spos = len;
		}
		for (int i = spos; i < epos; i++) {
			buf.append(' ');
		}
		if (str != null && !bLeft) {
			buf.append(str);
		}
		return buf.toString();
	}

	/**
	 * Written before each revision number in log output; Git overrides it with rev:.
	 */
	protected String getRevisionPrefix() {
		return "r";
	}

	/**
	 * Renders each LogEntry as a dashed separator, then prefix plus revision, author and a
	 * yyyy-MM-dd HH:mm:ss date joined by " | ".
	 */
	private String formatLog(CommandResult ret, boolean bQuiet, boolean bVerbose) {
		SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < ret.getList().size(); i++) {
			LogEntry entry = (LogEntry) ret.getList().get(i);
			buf.append("------------------------------------------------------------------------").append("\n").append(getRevisionPrefix()).append(entry.getRevision()).append(" | ").append(entry.getAuthor()).append(" | ").append(format.format(entry.getDate()));

			// A null message is treated as empty so the line count and message block still print.
			String msg = entry.getMessage();
			if (msg == null) {
				msg = "";
			}

			// Quiet mode ends the header without a line count and, further down, leaves out the
			// message body.
			if (bQuiet) {
				buf.append("\n");
			} else {
				// The count is the number of newline characters plus one, so an empty message
				// reports 1 lines and "a\nb" reports 2.
				int lc = 1;
				for (int j = 0; j < msg.length(); j++) {
					char c = msg.charAt(j);
					if (c == '\n') {
						lc++;
					}
				}
				buf.append(" | ").append(lc).append(" lines\n");
			}

			if (bVerbose) {
				// Verbose mode adds a heading from message 1002 and one indented line per changed
				// file with its change type and path.
				buf.append(commandInfo.getMessage(1002)).append("\n");
				for (int j = 0; j < entry.getChangedFiles().size(); j++) {
					ChangedFileInfo info = (ChangedFileInfo) entry.getChangedFiles().get(j);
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
	 * Decides whether a file appears in status output; the checks run in order and the first match
	 * wins. Ignored files are dropped unless --no-ignore is set; a non-normal remote or property
	 * status, or any lock, then forces the file in even in quiet mode; otherwise quiet hides
	 * unversioned files and non-verbose hides normal ones.
	 */
	private boolean isStatusTarget(FileInfo info, boolean bQuiet, boolean bVerbose, boolean bNoIgnore) {
		VersionStatus vs = info.getVersionStatus();
		// Property and remote statuses come from string properties; a null result is passed over
		// by the checks below just like NORMAL.
		VersionStatus pvs = VersionStatus.getInstance(info.getProperty("propertiesStatus"));
		VersionStatus rvs = VersionStatus.getInstance(info.getProperty("remoteStatus"));
		String lockKind = info.getProperty("lockKind");

		if (VersionStatus.IGNORED.equals(vs) && !bNoIgnore) {
			return false;
		}

		if (rvs != null && !VersionStatus.NORMAL.equals(rvs)) {
			return true;
		}

		if (pvs != null && !VersionStatus.NORMAL.equals(pvs)) {
			return true;
		}

		if (lockKind != null) {
			return true;
		}

		if (bQuiet && VersionStatus.UNVERSIONED.equals(vs)) {
			return false;
		}

		if (!bVerbose && VersionStatus.NORMAL.equals(vs)) {
			return false;
		}

		return true;
	}

	/**
	 * Writes one line per shown file in fixed columns: item status, property status, three blanks,
	 * lock flag (K for a local lock, O for a remote one), a blank, then the optional update and
	 * revision columns and the relative path.
	 */
	private String formatStatus(CommandResult ret, boolean bQuiet, boolean bVerbose, boolean bShowUpdate, boolean bNoIgnore) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < ret.getList().size(); i++) {
			FileInfo info = (FileInfo) ret.getList().get(i);
			VersionStatus vs = info.getVersionStatus();
			VersionStatus pvs = VersionStatus.getInstance(info.getProperty("propertiesStatus"));
			String lockKind = info.getProperty("lockKind");

			if (isStatusTarget(info, bQuiet, bVerbose, bNoIgnore)) {
				// Item letters are A, C, D, I, M, R, ? for unversioned and ! for missing; any
				// other status leaves the column blank.
				if (VersionStatus.ADDED.equals(vs)) {
					buf.append('A');
				} else if (VersionStatus.CONFLICTED.equals(vs)) {
					buf.append('C');
				} else if (VersionStatus.DELETED.equals(vs)) {
					buf.append('D');
				} else if (VersionStatus.IGNORED.equals(vs)) {
					buf.append('I');
				} else if (VersionStatus.MODIFIED.equals(vs)) {
					buf.append('M');
				} else if (VersionStatus.REPLACED.equals(vs)) {
					buf.append('R');
				} else if (VersionStatus.UNVERSIONED.equals(vs)) {
					buf.append('?');
				} else if (VersionStatus.MISSING.equals(vs)) {
					buf.append('!');
				} else {
					buf.append(' ');
				}

				if (VersionStatus.CONFLICTED.equals(pvs)) {
					buf.append('C');
				} else if (VersionStatus.MODIFIED.equals(pvs)) {
					buf.append('M');
				} else {
					buf.append(' ');
				}

				buf.append(' ');
				buf.append(' ');
				buf.append(' ');

				if ("local".equals(lockKind)) {
					buf.append('K');
				} else if ("remote".equals(lockKind)) {
					buf.append('O');
				} else {
					buf.append(' ');
				}

				buf.append(' ');

				// With --show-updates, a remote MODIFIED status marks the file with * followed by
				// a blank.
				if (bShowUpdate) {
					VersionStatus rvs = VersionStatus.getInstance(info.getProperty("remoteStatus"));
					if (VersionStatus.MODIFIED.equals(rvs)) {
						buf.append('*');
					} else {
						buf.append(' ');
					}
					buf.append(' ');
				}

				// The working revision is right-aligned in eight characters whenever updates or
				// verbose output are requested.
				if (bShowUpdate || bVerbose) {
					String revision = info.getProperty("workingRevision");
					buf.append(padSpace(revision, 8, false)).append(' ');
				}

				// Verbose adds the committed revision, right-aligned in eight characters, and the
				// author, left-aligned in twelve.
				if (bVerbose) {
					String revision = info.getProperty("committedRevision");
					buf.append(padSpace(revision, 8, false)).append(' ');

					String author = info.getProperty("author");
					buf.append(padSpace(author, 12, true)).append(' ');
				}

				buf.append(info.getRelativePath()).append('\n');
			}
		}
		// The closing line from message 1003 reports the effective revision; it appears with
		// --show-updates even when no file line was written.
		if (bShowUpdate) {
			String strRevision = ret.getEffectiveRevision();
			buf.append(commandInfo.getMessage(1003, strRevision)).append('\n');
		}
		return buf.toString();
	}

	/**
	 * Maps an update result to update letters, G for MERGED and E for OBSTRUCTED among them; any
	 * other status, null included, gives a blank.
	 */
	private String formatUpdateStatus(VersionStatus vs) {
		if (VersionStatus.ADDED.equals(vs)) {
			return "A";
		}
		if (VersionStatus.DELETED.equals(vs)) {
			return "D";
		}
		if (VersionStatus.CONFLICTED.equals(vs)) {
			return "C";
		}
		if (VersionStatus.UPDATED.equals(vs)) {
			return "U";
		}
		if (VersionStatus.MERGED.equals(vs)) {
			return "G";
		}
		if (VersionStatus.OBSTRUCTED.equals(vs)) {
			return "E";
		}
		return " ";
	}

	/**
	 * Each line holds the item and property letters, three spaces and the relative path; then an
	 * optional note chosen by the message code, and finally message 1004 with the result revision.
	 */
	private String formatUpdate(CommandResult ret) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < ret.getList().size(); i++) {
			FileInfo info = (FileInfo) ret.getList().get(i);
			VersionStatus vs = info.getVersionStatus();
			VersionStatus pvs = VersionStatus.getInstance(info.getProperty("propertiesStatus"));
			buf.append(formatUpdateStatus(vs)).append(formatUpdateStatus(pvs)).append("   ");
			buf.append(info.getRelativePath()).append("\n");
		}

		// Codes 1 to 4 select messages 2025 to 2028; a null code or any other value adds no line.
		if (ret.getMsgCode() != null) {
			switch (ret.getMsgCode()) {
			case 1:
				buf.append(commandInfo.getMessage(2025)).append("\n");
				break;
			case 2:
				buf.append(commandInfo.getMessage(2026)).append("\n");
				break;
			case 3:
				buf.append(commandInfo.getMessage(2027)).append("\n");
				break;
			case 4:
				buf.append(commandInfo.getMessage(2028)).append("\n");
			}
		}

		String revisionMsg = commandInfo.getMessage(1004, ret.getRevision());
		buf.append(revisionMsg).append("\n");
		return buf.toString();
	}

	/**
	 * Splits arguments such as -r:12 into -r and 12 for every option in EXPAND_ARGS and copies all
	 * other arguments unchanged; "-r:" alone yields -r followed by an empty value.
	 */
	private String[] expandArgs(String[] args) {
		List list = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			String s = args[i];
			boolean bExpand = false;
			for (int j = 0; j < EXPAND_ARGS.length; j++) {
				String prefix = EXPAND_ARGS[j] + ":";
				if (s.startsWith(prefix)) {
					list.add(EXPAND_ARGS[j]);
					list.add(s.substring(prefix.length()));
					bExpand = true;
					break;
				}
			}

			if (!bExpand) {
				list.add(s);
			}
		}
		// Each split adds exactly one extra entry, so an unchanged size means nothing was split
		// and the caller's own array is returned.
		if (list.size() == args.length) {
			return args;
		}

		String[] ret = new String[list.size()];
		return (String[]) list.toArray(ret);
	}

	/**
	 * Holds a parsed revision as either a string (a number or a keyword code) or a date; isDate
	 * tells callers which one is set.
	 */
	private static class Revision {
		private String revision;
		private Date date;

		public Revision(String n) {
			this.revision = n;
		}

		public Revision(Date d) {
			this.date = d;
		}

		public boolean isDate() {
			return this.date != null;
		}
	}

	/**
	 * Handles log: reads options into local flags, then builds a Log request and formats the
	 * result with formatLog.
	 */
	private class SvnLog extends Command {
		public SvnLog() {
			super("log");
			setHelp(Svn.commandInfo.getMessage(Svn.this.getLogHelpId()));
			setUsage(Svn.this.getVcCommandName() + " log" + " [PATH]" + " [-r|--revision <ARG>]" + " [-q|--quiet]" + " [-v|--verbose]" + " [-c|--change <ARG>]" + " [--stop-on-copy]" + " [-l|--limit <ARG>]");
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			String revision = null;
			boolean bQuiet = false;
			boolean bVerbose = false;
			String change = null;
			// At most 100 entries are requested unless --limit supplies another number.
			int limit = 100;
			boolean bStopOnCopy = false;
			String filepath = null;

			args = Svn.this.expandArgs(args);

			for (int i = 0; i < args.length; i++) {
				String s = args[i];
				if (("-r".equals(s)) || ("--revision".equals(s))) {
					i++;
					// An option missing its value returns the usage text as a failed response.
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					// -r and -c may not be combined, and neither may be repeated; either case
					// fails with message 2061.
					if (revision != null || change != null) {
						return new CommandResponse(Svn.commandInfo.getMessage(2061), false);
					}
					revision = args[i];
				} else if (("-q".equals(s)) || ("--quiet".equals(s))) {
					bQuiet = true;
				} else if (("-v".equals(s)) || ("--verbose".equals(s))) {
					bVerbose = true;
				} else if (("-c".equals(s)) || ("--change".equals(s))) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					if (revision != null || change != null) {
						return new CommandResponse(Svn.commandInfo.getMessage(2061), false);
					}
					change = args[i];
				} else if (("-l".equals(s)) || ("--limit".equals(s))) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					try {
						limit = Integer.parseInt(args[i]);
					} catch (NumberFormatException e) {
						// A non-numeric limit returns the usage text as a failed response.
						return new CommandResponse(getUsage(), false);
					}
				} else if ("--stop-on-copy".equals(s)) {
					bStopOnCopy = true;
				} else {
					// The first non-option argument is the path; a second one fails with message
					// 2021 naming it.
					if (filepath != null) {
						return new CommandResponse(Svn.commandInfo.getMessage(2021, s), false);
					}
					filepath = s;
				}
			}

			Log log = new Log();
			if (filepath != null) {
				log.add(filepath);
			}

			if (revision != null) {
				Svn.Revision r = Svn.this.parseRevision(revision);
				if (r.isDate()) {
					log.setStartDate(r.date);
				} else {
					log.setStartRevision(r.revision);
				}
			} else if (change != null) {
				Svn.Revision r = Svn.this.parseRevision(change);
				if (r.isDate()) {
					log.setStartDate(r.date);
					log.setEndDate(r.date);
				} else {
					log.setStartRevision(r.revision);
					log.setEndRevision(r.revision);
				}
			}
			log.setLimit(limit);
			log.setStopOnCopy(bStopOnCopy);

			FileClient client = Svn.this.getClient();
			try {
				CommandResult ret = client.versionControl(log);

				return new CommandResponse(Svn.this.formatLog(ret, bQuiet, bVerbose));
			} catch (IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}

	/**
	 * Handles status by sending a FileList request built from the parsed flags and rendering the
	 * returned files through formatStatus.
	 */
	private class SvnStatus extends Command {
		public SvnStatus() {
			super("status");
			setHelp(Svn.commandInfo.getMessage(Svn.this.getStatusHelpId()));
			setUsage(Svn.this.getVcCommandName() + " status" + " [PATH]" + " [-u|--show-updates]" + " [-q|--quiet]" + " [-v|--verbose]" + " [-N|--non-recursive]" + " [--depth <ARG>]" + " [--no-ignore]");
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			boolean bShowUpdate = false;
			boolean bQuiet = false;
			boolean bVerbose = false;
			boolean bRecurse = true;
			boolean bNoIgnore = false;
			String filepath = null;

			args = Svn.this.expandArgs(args);

			for (int i = 0; i < args.length; i++) {
				String s = args[i];
				if (("-u".equals(s)) || ("--show-updates".equals(s))) {
					bShowUpdate = true;
				} else if (("-q".equals(s)) || ("--quiet".equals(s))) {
					bQuiet = true;
				} else if (("-v".equals(s)) || ("--verbose".equals(s))) {
					bVerbose = true;
				} else if (("-N".equals(s)) || ("--non-recursive".equals(s))) {
					bRecurse = false;
				} else if ("--depth".equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					// -N and --depth both write bRecurse, so the later one on the line wins; -N
					// --depth infinity ends up recursive.
					bRecurse = Svn.this.parseDepth(args[i]);
				} else if ("--no-ignore".equals(s)) {
					bNoIgnore = true;
				} else {
					if (filepath != null) {
						return new CommandResponse(Svn.commandInfo.getMessage(2021, s), false);
					}
					filepath = s;
				}
			}

			FileList command = new FileList();
			command.setFilePath(filepath);
			command.setKind(7);
			// Remote state is requested only with --show-updates, which is what fills the update
			// column in formatStatus.
			command.setCheckRemote(bShowUpdate);
			command.setRecurse(bRecurse);

			FileClient client = Svn.this.getClient();
			try {
				CommandResult ret = client.versionControl(command);

				return new CommandResponse(Svn.this.formatStatus(ret, bQuiet, bVerbose, bShowUpdate, bNoIgnore));
			} catch (IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}

	/**
	 * Handles update: parses options, builds an Update request with optional path, revision or
	 * date, recurse and force settings, and prints the result unless --quiet is set.
	 */
	private class SvnUpdate extends Command {
		public SvnUpdate() {
			super("update");
			setHelp(Svn.commandInfo.getMessage(Svn.this.getUpdateHelpId()));
			setUsage(Svn.this.getVcCommandName() + " update" + " [PATH]" + " [-r|--revision <ARG>]" + " [-q|--quiet]" + " [-N|--non-recursive]" + " [--depth <ARG>]" + " [--force]");
		}

		@Override
		public CommandResponse run(String cmd, String[] args) throws CommandException {
			String revision = null;
			boolean bQuiet = false;
			boolean bRecurse = true;
			boolean bForce = false;
			String filepath = null;

			args = Svn.this.expandArgs(args);

			for (int i = 0; i < args.length; i++) {
				String s = args[i];
				if (("-r".equals(s)) || ("--revision".equals(s))) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					// There is no -c option here; only a repeated -r fails with message 2061.
					if (revision != null) {
						return new CommandResponse(Svn.commandInfo.getMessage(2061), false);
					}
					revision = args[i];
				} else if (("-q".equals(s)) || ("--quiet".equals(s))) {
					bQuiet = true;
				} else if (!Svn.this.getVcCommandName().equals("git")) // except of git
				if (("-N".equals(s)) || ("--non-recursive".equals(s))) {
					bRecurse = false;
				} else if ("--depth".equals(s)) {
					i++;
					if (i >= args.length) {
						return new CommandResponse(getUsage(), false);
					}
					bRecurse = Svn.this.parseDepth(args[i]);
				} else if ("--force".equals(s)) {
					bForce = true;
				} else {
					if (filepath != null) {
						return new CommandResponse(Svn.commandInfo.getMessage(2021, s), false);
					}
					filepath = s;
				}
				else {
					// Reached only when the command name is git: anything other than -r/--revision
					// and -q/--quiet, a path included, fails with message 2021.
					return new CommandResponse(Svn.commandInfo.getMessage(2021, s), false);
				}
			}

			Update command = new Update();
			if (filepath != null) {
				command.add(filepath);
			}
			if (revision != null) {
				Svn.Revision r = Svn.this.parseRevision(revision);
				// A date revision sets the update date; every other form sets the revision string.
				if (r.isDate()) {
					command.setDate(r.date);
				} else {
					command.setRevision(r.revision);
				}
			}
			command.setRecurse(bRecurse);
			command.setForce(bForce);

			FileClient client = Svn.this.getClient();
			try {
				CommandResult ret = client.versionControl(command);

				// Quiet still performs the update but returns an empty response instead of the
				// formatted listing.
				return bQuiet ? new CommandResponse() : new CommandResponse(Svn.this.formatUpdate(ret));
			} catch (IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
		}
	}
}
