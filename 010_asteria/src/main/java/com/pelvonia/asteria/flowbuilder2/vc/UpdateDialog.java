/*
 * Modal summary shown after an update: a scrolling list of result entries, drawn by
 * UpdateResultListModel, above an HTML label with the revision and per-status counts. OK only
 * hides the dialog, so the caller's setVisible returns and the caller disposes it, as UpdateAction
 * does.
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

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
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
				// Hiding rather than disposing leaves disposal to the caller; closing the window
				// instead disposes it directly.
				setVisible(false);
			}
		});
		pnlFoot.add(btnOK);
		getRootPane().setDefaultButton(btnOK);

		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		pack();
		setSize(320, 200);
		setLocationRelativeTo(getParent());
	}

	/**
	 * Counts entries with six statuses and ignores any other status. The text lists the revision
	 * plus each non-zero count, separated by three spaces, and adds a red warning line when any
	 * conflict exists. Example: two updated entries and one conflicted entry at revision 12 give
	 * revision 12, update 2, conflicted 1, then the red line. With no matching entries, only the
	 * revision shows.
	 */
	private JLabel getLabel(CommandResult result) {
		int updCnt = 0;
		int delCnt = 0;
		int addCnt = 0;
		int conflictCnt = 0;
		int mergeCnt = 0;
		int resolveCnt = 0;
		
		for (int i = 0; i < result.getList().size(); i++) {
			FileInfo info = (FileInfo)result.getList().get(i);
			if (info.getVersionStatus() == VersionStatus.UPDATED) {
				++updCnt;
			} else if (info.getVersionStatus() == VersionStatus.DELETED) {
				++delCnt;
			} else if (info.getVersionStatus() == VersionStatus.ADDED) {
				++addCnt;
			} else if (info.getVersionStatus() == VersionStatus.CONFLICTED) {
				++conflictCnt;
			} else if (info.getVersionStatus() == VersionStatus.MERGED) {
				++mergeCnt;
			} else if (info.getVersionStatus() == VersionStatus.RESOLVED) {
				++resolveCnt;
			}
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append("<html>");
		buf.append(UI.LABEL_REVISION).append(": ").append(result.getRevision());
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
		// The text is HTML, so the br tag puts the warning on its own line.
		if (conflictCnt > 0) {
			buf.append("<br>").append("<font color='red'>").append(UI.LABEL_CONFLICT_OCCURED).append("</font>");
		}
		buf.append("</html>");
		
		return new JLabel(buf.toString());

	}
}
