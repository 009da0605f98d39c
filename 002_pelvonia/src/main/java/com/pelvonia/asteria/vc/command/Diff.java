/*
 * Command describing a comparison between an old path at one revision and a new path at another,
 * plus a text encoding, and handing itself to the manager's diff method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Diff extends AbstractCommand {

	private static final long serialVersionUID = -3594185955129128094L;
	private static final String GENERATOR_ENCODING = "utf-8";
	private String _oldPath;
	private String _oldRevision;
	private String _newPath;
	private String _newRevision;
	private String _encoding;

	public Diff() {
		super();
		// The defaults compare REVISION_BASE ("-2") against REVISION_WORKING ("-5") with the
		// encoding "utf-8"; both paths stay null until set.
		_oldRevision = REVISION_BASE;
		_newRevision = REVISION_WORKING;
		_encoding = GENERATOR_ENCODING;
	}

	public String getOldPath() {
		return _oldPath;
	}

	public void setOldPath(String s) {
		_oldPath = s;
	}

	public String getOldRevision() {
		return _oldRevision;
	}

	public void setOldRevision(String n) {
		_oldRevision = n;
	}

	public String getNewPath() {
		return _newPath;
	}

	public void setNewPath(String s) {
		_newPath = s;
	}

	public String getNewRevision() {
		return _newRevision;
	}

	public void setNewRevision(String n) {
		_newRevision = n;
	}

	public String getGeneratorEncoding() {
		return _encoding;
	}

	/**
	 * The value is stored as given, with no check that it names a supported charset.
	 */
	public void setGeneratorEncoding(String enc) {
		_encoding = enc;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.diff(this);
	}
}
