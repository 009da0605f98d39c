/*
 * Modal dialog that lists the files in a CommandResult. Beneath the list is a summary built from
 * the result's revision, per-status counts and an optional message. The OK button only hides the
 * dialog, which returns control from setVisible(true) to the caller; each caller in these files
 * then disposes it.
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

/**
 * 버전관리 도구의 업데이트 결과를 표시하기 위한 모달 대화상자.
 *
 */
class UpdateDialog extends JDialog
{
	public UpdateDialog(JFrame parent, String title, CommandResult result)
	{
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
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		pnlFoot.add(btnOK);
		
		// Pressing Enter triggers OK.
		this.getRootPane().setDefaultButton(btnOK);
		
		this.getContentPane().add(pnlMain);
		this.getContentPane().add(pnlFoot, BorderLayout.SOUTH);
		
		this.pack();
		// The fixed 320 by 200 size replaces the packed one.
		this.setSize(320, 200);
		this.setLocationRelativeTo(getParent());
	}
	
	/**
	 * Counts each file once, under the first status in the chain that matches; files with any
	 * other status are not counted. The label shows the revision, then only the non-zero counts
	 * separated by three spaces, then red lines for the conflict notice and the message text.
	 * Example: revision 12 with three UPDATED files and one CONFLICTED file shows the revision, an
	 * update count of 3 and a conflict count of 1, with the red conflict notice on a second line.
	 */
	private JLabel getLabel(CommandResult result)
	{
		int updCnt = 0;
		int delCnt = 0;
		int addCnt = 0;
		int conflictCnt = 0;
		int mergeCnt = 0;
		int resolveCnt = 0;
		
		for (int i = 0; i < result.getList().size(); i++)
		{
			FileInfo info = (FileInfo)result.getList().get(i);
			
			if (VersionStatus.UPDATED.equals(info.getVersionStatus())) updCnt++;
			else if (VersionStatus.DELETED.equals(info.getVersionStatus())) delCnt++;
			else if (VersionStatus.ADDED.equals(info.getVersionStatus())) addCnt++;
			else if (VersionStatus.CONFLICTED.equals(info.getVersionStatus())) conflictCnt++;
			else if (VersionStatus.MERGED.equals(info.getVersionStatus())) mergeCnt++;
			else if (VersionStatus.RESOLVED.equals(info.getVersionStatus())) resolveCnt++;
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append("<html>");
		buf.append(UI.LABEL_REVISION).append(": ").append(result.getRevision());
		if (updCnt > 0) buf.append("   ").append(UI.LABEL_UPDATE).append(": ").append(updCnt);
		if (delCnt > 0) buf.append("   ").append(UI.LABEL_DELETE).append(": ").append(delCnt);
		if (addCnt > 0) buf.append("   ").append(UI.LABEL_ADD).append(": ").append(addCnt);
		if (conflictCnt > 0) buf.append("   ").append(UI.LABEL_CONFLICTED).append(": ").append(conflictCnt);
		if (mergeCnt > 0) buf.append("   ").append(UI.LABEL_MERGED).append(": ").append(mergeCnt);
		if (resolveCnt > 0) buf.append("   ").append(UI.LABEL_RESOLVED).append(": ").append(resolveCnt);
		if (conflictCnt > 0) buf.append("<br><font color='red'>").append(UI.LABEL_CONFLICT_OCCURED).append("</font>");
		// Appended after the conflict notice, so both can appear as separate red lines.
		if (result.getMsgCode() != null)
		{
			buf.append("<br><font color='red'>").append(VersionControlUtil.getMsgText(result.getMsgCode())).append("</font>");
		}
		buf.append("</html>");
		
		return new JLabel(buf.toString());
	}
}
