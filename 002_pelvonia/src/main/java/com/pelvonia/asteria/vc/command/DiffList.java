/*
 * FileList variant fixed to KIND_DIFF that adds old and new revisions, both REVISION_HEAD ("-1")
 * by default.
 */
package com.pelvonia.asteria.vc.command;

public class DiffList extends FileList {

	private static final long serialVersionUID = 743235618981390835L;
	private String _oldRevision;
	private String _newRevision;

	public DiffList() {
		super();
		_oldRevision = REVISION_HEAD;
		_newRevision = REVISION_HEAD;
		// Calls the parent setter directly because this class's own override rejects every call.
		super.setKind(KIND_DIFF);
	}

	@Override
	public void setKind(int n) {
		throw new IllegalStateException();
	}

	public String getOldRevision() {
		return _oldRevision;
	}

	public void setOldRevision(String n) {
		_oldRevision = n;
	}

	public String getNewRevision() {
		return _newRevision;
	}

	public void setNewRevision(String n) {
		_newRevision = n;
	}
}
