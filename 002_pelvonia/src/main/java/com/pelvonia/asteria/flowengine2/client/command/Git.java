/*
 * Provides the "git" subcommand of the flow control client, with "stash" as its nested command.
 * Repository detection and stash requests both go through the FileClient of the owning
 * FlowControl, so the owner must be a FlowControl. GitStash rewrites its arguments with expandArgs
 * and accepts "list" or "delete <hash>". It then sends one Stash request through
 * FileClient.versionControl and turns the CommandResult into text.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.SubCommand;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Stash;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Git extends SubCommand {

	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private static final String COMMAND_NAME = "git";
	
	private static final String REVISIONPREFIX = "rev:";
	/**
	 * Put in front of each revision in a stash listing, so every listed stash reads as
	 * "sta:<revision>".
	 */
	private static final String STASHPREFIX = "sta:";
		
	private static final CommandInfo commandInfo = CommandInfo.getInstance();

	// Commands
	private static final String ARG_SUBCOMMAND_LIST = "list";
	private static final String ARG_SUBCOMMAND_DELETE = "delete";
	
	// Arguments
	private static final String ARG_REVISION_S = "-r";
	private static final String ARG_REVISION_L = "--revision";
	private static final String ARG_CHANGE_S = "-c";
	private static final String ARG_CHANGE_L = "--change";
	private static final String ARG_LIMIT_S = "-l";
	private static final String ARG_LIMIT_L = "--limit";
	private static final String ARG_DEPTH = "--depth";
	
	/**
	 * Options that may be written as a single token "option:value"; expandArgs splits such a token
	 * into two.
	 */
	private static final String[] EXPAND_ARGS = new String[] {
		ARG_REVISION_S,
		ARG_REVISION_L,
		ARG_CHANGE_S,
		ARG_CHANGE_L,
		ARG_LIMIT_S,
		ARG_LIMIT_L,
		ARG_DEPTH,
		};

	public Git() {
		super(COMMAND_NAME);
		
		setUsage(getName()+" log|status|update|stash [OPTIONS]");
		
		addCommand(new GitStash());
	}

	protected String getVcCommandName() {
		return COMMAND_NAME;
	}

	protected int getLogId() {
		return 63;
	}

	protected int getLogHelpId() {
		return 64;
	}

	protected int getStatusHelpId() {

		return 65;
	}
	
	protected int getUpdateHelpId() {
		return 66;
	}
	
	protected int getStashHelpId() {
		return 69;
	}
	
	protected String getRevisionPrefix() {
		return REVISIONPREFIX;
	}

	/**
	 * A repository counts as matching when the owner's file client finds a ".git" entry.
	 */
	protected boolean isRepoMatching() throws AsteriaClientException {
		return getClient().exists(".git");
	}
	
	/**
	 * Builds one line per entry, "sta:<revision> | <message> | <yyyy-MM-dd HH:mm:ss>", each ending
	 * in a newline. A null message becomes empty, an empty list yields an empty string, and every
	 * list element is cast to LogEntry.
	 */
	private String formatStashes(CommandResult ret) {
		SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT);
		StringBuilder buf = new StringBuilder();
		String msg;
		LogEntry entry;
		
		for(int i=0; i<ret.getList().size(); i++) {
			entry = (LogEntry)ret.getList().get(i);
			
			msg = entry.getMessage();
			if(msg==null) {
				msg = "";
			}
			
			buf.append(STASHPREFIX).append(entry.getRevision()).append(" | ")
				.append(msg).append(" | ")
				.append(format.format(entry.getDate())).append("\n");
		}
		
		return buf.toString();
	}
	
	protected FileClient getClient() {
		FlowControl owner = (FlowControl)getOwner();	
		
		return owner.getFileClient();
	}
	
	/**
	 * Splits tokens like "-l:5" into "-l" and "5", trying the options in EXPAND_ARGS order and
	 * using the first matching prefix; other tokens pass through unchanged. For example, ["list",
	 * "-l:5"] becomes ["list", "-l", "5"].
	 */
	protected String[] expandArgs(String[] args) {
		List<String> list = new ArrayList<String>();
		String s;
		for(int i=0; i<args.length; i++) {
			s = args[i];
			
			boolean bExpand = false;
			for(int j=0; j<EXPAND_ARGS.length; j++) {
				String prefix = EXPAND_ARGS[j]+":";
				if(s.startsWith(prefix)) {
					list.add(EXPAND_ARGS[j]);
					list.add(s.substring(prefix.length()));
					bExpand = true;
					break;
				}
			}
			
			if(!bExpand) {
				list.add(s);
			}
		}
		
		// Each expansion adds exactly one element, so an unchanged size means nothing was split,
		// and the caller's own array is returned.
		if(list.size() == args.length) {
			return args;
		}
		
		String[] ret = new String[list.size()];
		
		return list.toArray(ret);
	}
	
	private class GitStash extends Command {

		public GitStash() {
			super("stash");

			setHelp(commandInfo.getMessage(getStashHelpId()));
			setUsage(String.format("%s stash %s|%s <hash>", 
				getVcCommandName(), ARG_SUBCOMMAND_LIST, ARG_SUBCOMMAND_DELETE));
		}

		@Override
		public CommandResponse run(String cmd, String[] args)
			throws CommandException {

			if(args==null || args.length==0) {
				return new CommandResponse(getUsage(), false);
			}

			// Expansion runs before the checks below, so an "option:value" token counts as two
			// arguments.
			args = expandArgs(args);
			
			if(!ARG_SUBCOMMAND_LIST.equals(args[0]) && !ARG_SUBCOMMAND_DELETE.equals(args[0])) {
				return new CommandResponse(commandInfo.getMessage(2020, args[0]), false);
			}

			Stash stashCommand;
			int i = 1;
			boolean listStashes = false;
			
			if(ARG_SUBCOMMAND_LIST.equals(args[0])) {
				stashCommand = new Stash(Stash.StashMode.STASH_LIST);
				listStashes = true;
			} else {
				stashCommand = new Stash(Stash.StashMode.STASH_DELETE);
				// A delete without a hash falls back to the usage text; otherwise i moves past the
				// hash.
				if(args.length <= i) {
					return new CommandResponse(getUsage(), false);
				}
				stashCommand.setCommitHash(args[i++]);
			}

			// Anything left after the subcommand (and, for delete, its hash) is reported using the
			// first surplus token.
			if(args.length > i) {
				return new CommandResponse(commandInfo.getMessage(2021, args[i]), false);
			}

			FileClient client = getClient();
			
			try {
				CommandResult ret = client.versionControl(stashCommand);
				
				String retMsg = null;
				
				if(listStashes) {
					retMsg = formatStashes(ret);
				} else {
					// A result revision of "0" leaves retMsg null, so the response carries no
					// text; any other revision is reported as the deleted stash.
					if(!ret.getRevision().equals("0")) {
						retMsg = String.format("deleted stash %s", ret.getRevision());
					}
				}
				return new CommandResponse(retMsg);
			} catch (IOException e) {
				return new CommandResponse(e.getMessage(), false);
			}
			
		}
		
	}

}
