/*
 * Modal dialog that summarizes a CommandResult with a scrolling list backed by
 * UpdateResultListModel and an HTML label giving the revision and counts per status. Its single OK
 * button only hides the dialog, so the caller disposes of it after setVisible returns, as
 * ResolveConflictAction does.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class UpdateDialog extends JDialog {
	public UpdateDialog(JFrame parent, String title, CommandResult result) {
		super(parent, title, true);
		
		// Closing through the window frame disposes of the dialog, while OK below only hides it.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JList list = new JList(new UpdateResultListModel(result));
		
		JPanel pnlLabel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlLabel.add(getLabel(result));

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(new JScrollPane(list));
		pnlMain.add(pnlLabel, BorderLayout.SOUTH);
		
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		
		pnlFoot.add(btnOK);
		// Enter presses OK.
		getRootPane().setDefaultButton(btnOK);
		
		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		
		pack();
		// The fixed 320x200 size replaces whatever size pack computed.
		setSize(320, 200);
		setLocationRelativeTo(getParent());
	}

	/**
	 * Counts each file under the first status it matches, and ignores any status not listed. For
	 * example, with revision "15", two updated files and one conflicted file, the label reads
	 * "<revision>: 15   <update>: 2   <conflicted>: 1", followed by a red line warning that a
	 * conflict occurred.
	 */
	private JLabel getLabel(CommandResult result) {
		
		// 파일 갯수
		int updCnt = 0, delCnt = 0, addCnt = 0, conflictCnt = 0, mergeCnt = 0, resolveCnt = 0;
		
		for (int i = 0; i < result.getList().size(); i++) {
			FileInfo info = (FileInfo)result.getList().get(i);
			if (VersionStatus.UPDATED.equals(info.getVersionStatus())) {
				updCnt++;
			} else if (VersionStatus.DELETED.equals(info.getVersionStatus())) {
				delCnt++;
			} else if (VersionStatus.ADDED.equals(info.getVersionStatus())) {
				addCnt++;
			} else if (VersionStatus.CONFLICTED.equals(info.getVersionStatus())) {
				conflictCnt++;
			} else if (VersionStatus.MERGED.equals(info.getVersionStatus())) {
				mergeCnt++;
			} else if (VersionStatus.RESOLVED.equals(info.getVersionStatus())) {
				resolveCnt++;
			}
		}
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("<html>");
		
		// A null revision is shown as "-".
		buf.append(UI.LABEL_REVISION).append(": ").append(result.getRevision() == null ? "-" : result.getRevision());
		
		// Statuses with a count of zero are left out of the label.
		if (updCnt > 0) {
			buf.append("   ").append(UI.LABEL_UPDATE).append(": ").append(updCnt);
		}
		
		if (delCnt > 0) {
			buf.append("   ").append(UI.LABEL_DELETE).append(": ").append(delCnt);
		}
		
		if (addCnt > 0) {
			buf.append("   ").append(UI.LABEL_ADD).append(": ").append(addCnt);
		}
		
		if (conflictCnt > 0) {
			buf.append("   ").append(UI.LABEL_CONFLICTED).append(": ").append(conflictCnt);
		}
		
		if (mergeCnt > 0) {
			buf.append("   ").append(UI.LABEL_MERGED).append(": ").append(mergeCnt);
		}
		
		if (resolveCnt > 0) {
			buf.append("   ").append(UI.LABEL_RESOLVED).append(": ").append(resolveCnt);
		}
		
		if (conflictCnt > 0) {
			buf.append("<br><font color='red'>").append(UI.LABEL_CONFLICT_OCCURED).append("</font>");
		}
		
		// A message code, if present, is turned into text by VersionControlUtil and shown as an
		// extra red line.
		if (result.getMsgCode() != null) {
			buf.append("<br><font color='red'>").append(VersionControlUtil.getMsgText(result.getMsgCode())).append("</font>");
		}
		
		buf.append("</html>");
		
		return new JLabel(buf.toString());
	}
}
