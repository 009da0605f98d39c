/*
 * Reuses the svn command group under the name git, overriding only the help message ids, the
 * revision prefix shown in log output, and the repository check, which looks for a .git entry in
 * the owner's default directory.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import java.io.File;

public class Git extends Svn {
	protected static final String COMMAND_NAME = "git";
	private static final String REVISIONPREFIX = "rev:";

	public Git() {
		super(COMMAND_NAME);
	}

	protected String getVcCommandName() {
		return "git";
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

	protected String getRevisionPrefix() {
		return "rev:";
	}

	protected boolean isRepoMatching() {
		return new File(((FlowControl) getOwner()).getDefaultDir(), ".git").exists();
	}
}
