/*
 * List model that shows a CommandResult's file entries as text, reading the result's list on each
 * call rather than copying it.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;

import javax.swing.AbstractListModel;

class UpdateResultListModel extends AbstractListModel {
	private CommandResult _result;
	
	public UpdateResultListModel(CommandResult result) {
		_result = result;
	}
	
	public int getSize() {
		return _result.getList().size();
	}

	/**
	 * Builds "status: path", then appends the message if present, or else the working revision. A
	 * status with no display string is shown as failed. Example: an entry with message m gives
	 * status: path: m.
	 */
	public Object getElementAt(int idx) {
		FileInfo info = (FileInfo)_result.getList().get(idx);
		
		StringBuilder buf = new StringBuilder();
		String status = VersionControlUtil.getStatusStr(info.getVersionStatus());
		if (status == null) {
			status = UI.LABEL_FAILED;
		}
		buf.append(status).append(": ").append(info.getRelativePath());
		
		String msg = info.getProperty("message");
		String revision = info.getProperty("workingRevision");
		if (msg != null) {
			buf.append(": ").append(msg);
		} else if (revision != null) {
			buf.append(": ").append(revision);
		}
		
		return buf.toString();
	}
}
