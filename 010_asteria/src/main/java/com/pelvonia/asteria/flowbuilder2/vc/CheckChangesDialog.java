/*
 * Modal dialog that shows a filtered table of files from a version-status result, with labels
 * giving per-status counts and the committed-revision range. getFilteredList both filters the list
 * and rewrites the two labels, so it runs at construction, on every check-box toggle and after
 * every refresh. Toggling a check box re-filters the cached result, while the two refresh buttons
 * query the file manager again, with or without the repository check, and replace that cache.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;

class CheckChangesDialog extends JDialog{

	private HomeNode _hn;
	private String _filepath;
	private CommandResult _result;
	private CheckChangesTableModel _model;
	private JCheckBox _chkUnversioned = new JCheckBox(UI.LABEL_SHOW_UNVERSIONED);
	private JCheckBox _chkUnmodified = new JCheckBox(UI.LABEL_SHOW_UNMODIFIED);
	private JCheckBox _chkIgnored = new JCheckBox(UI.LABEL_SHOW_IGNORED);
	private JLabel _lblCount = new JLabel();
	private JLabel _lblRange = new JLabel();

	public CheckChangesDialog(JFrame parent, String title, HomeNode hn,
			String filepath, CommandResult result) {

		// A null path is shown as the home label in the title.
		super(parent, title + " - " + (filepath == null ? UI.LABEL_HOME : filepath), true);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		_hn = hn;
		_filepath = filepath;
		_result = result;
		// The labels and check boxes are field initialisers, so they exist before this first
		// filter writes to them; all boxes start unchecked, so unversioned, ignored and unmodified
		// files are hidden at first.
		_model = new CheckChangesTableModel(getFilteredList(result.getList()));

		JTable tblChanges = new JTable(_model);
		tblChanges.getColumnModel().getColumn(0).setCellRenderer(new FileInfoRenderer2());
		tblChanges.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tblChanges.setShowGrid(false);
		tblChanges.setBackground(Color.white);
		tblChanges.getTableHeader().setReorderingAllowed(false);

		JScrollPane scChanges = new JScrollPane(tblChanges);
		scChanges.getViewport().setBackground(Color.white);

		SpringLayout layout = new SpringLayout();
		JPanel pnlOptions = new JPanel(layout);
		pnlOptions.add(_lblCount);
		pnlOptions.add(_chkUnversioned);
		pnlOptions.add(_chkUnmodified);
		pnlOptions.add(_chkIgnored);
		pnlOptions.add(_lblRange);
		// Five rows in one column: count label, three check boxes, range label.
		SpringLayoutUtil.makeCompactGrid(layout, pnlOptions, 5, 1, 10, 5, 5, 5);

		ActionListener actCheckBox = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Re-filters the cached result without querying the file manager again.
				_model.setList(getFilteredList(_result.getList()));
			}
		};
		_chkUnversioned.addActionListener(actCheckBox);
		_chkUnmodified.addActionListener(actCheckBox);
		_chkIgnored.addActionListener(actCheckBox);

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(scChanges);
		pnlMain.add(pnlOptions, BorderLayout.SOUTH);

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		final JButton btnRefresh = new JButton(UI.LABEL_UPDATE);
		final JButton btnCheckRepository = new JButton(UI.LABEL_CHECK_REPOSITORY);

		ActionListener actRefresh = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// One listener serves both buttons; only the repository button turns on the remote
				// check.
				doRefresh(e.getSource() == btnCheckRepository);
			}
		};
		btnRefresh.addActionListener(actRefresh);
		btnCheckRepository.addActionListener(actRefresh);

		JButton btnOK = new JButton(UI.OK);
		AbstractAction actClose = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				// Hiding ends the modal wait in the caller, which then disposes the dialog; the
				// same action is bound to Escape below.
				setVisible(false);
			}
		};
		btnOK.addActionListener(actClose);

		pnlFoot.add(btnRefresh);
		pnlFoot.add(btnCheckRepository);
		pnlFoot.add(btnOK);

		getContentPane().add(pnlMain);
		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", actClose);

		pack();
		// The fixed size applied after pack replaces the packed size.
		setSize(new Dimension(600, 400));
		setLocationRelativeTo(getParent());
	}

	/**
	 * Classifies each file by local status, and by remote status for modifications, decides if it
	 * is shown and counts it. Fixed statuses (modified, replaced, added, deleted, missing,
	 * conflicted) are always shown; unversioned, ignored and normal follow their check boxes.
	 * Unversioned and normal files are counted even when hidden, while ignored files add to the
	 * unversioned count only when shown.
	 */
	private List<FileInfo> getFilteredList(List<FileInfo> list){
		long minRev = Long.MAX_VALUE;
		long maxRev = 0;
		int normalCnt = 0;
		int unversionedCnt = 0;
		int modCnt = 0;
		int addCnt = 0;
		int delCnt = 0;
		int conflictCnt = 0;

		ArrayList<FileInfo> ret = new ArrayList<FileInfo>(list.size());
		for(int i = 0; i < list.size(); i++){
			FileInfo fi = list.get(i);
			VersionStatus vs = fi.getVersionStatus();
			VersionStatus rvs = VersionStatus.getInstance(fi.getProperty("remoteStatus"));
			boolean bAdd = false;
			if(vs == VersionStatus.UNVERSIONED){
				bAdd = _chkUnversioned.isSelected();
				unversionedCnt++;
			}else if(vs == VersionStatus.IGNORED){
				bAdd = _chkIgnored.isSelected();
				if(bAdd){
					unversionedCnt++;
				}
			}else if(vs == VersionStatus.MODIFIED || rvs == VersionStatus.MODIFIED || vs == VersionStatus.REPLACED){
				bAdd = true;
				modCnt++;
			}else if(vs == VersionStatus.ADDED){
				bAdd = true;
				addCnt++;
			}else if(vs == VersionStatus.DELETED || vs == VersionStatus.MISSING){
				bAdd = true;
				delCnt++;
			}else if(vs == VersionStatus.CONFLICTED){
				bAdd = true;
				conflictCnt++;
			}else if(vs == VersionStatus.NORMAL){
				bAdd = _chkUnmodified.isSelected();
				normalCnt++;
			}else{
				// A status outside these branches is printed and the file stays hidden unless it
				// is locked.
				System.out.println(fi.getRelativePath() + ": " + vs);
			}

			// lock info is always shown
			if(fi.getProperty("lockOwner") != null){
				bAdd = true;
			}

			if(bAdd){
				ret.add(fi);
				try{
					// Only shown files extend the range; a missing or non-numeric revision throws
					// NumberFormatException and is skipped, and only revisions above 0 can lower
					// the minimum. Example: shown revisions 12, 7 and 30 give the range 7 to 30.
					long n = Long.parseLong(fi.getProperty("committedRevision"));
					if(n > 0 && n < minRev){
						minRev = n;
					}
					if(n > maxRev){
						maxRev = n;
					}
				}catch(NumberFormatException ex){
				}
			}
		}

		// With no usable revision the range label is filled with empty strings.
		if(minRev == Long.MAX_VALUE || maxRev == 0){
			String text = MessageFormat.format(UI.LABEL_CHANGE_RANGE, "", "");
			_lblRange.setText(text);
		}else{
			String text = MessageFormat.format(UI.LABEL_CHANGE_RANGE, Long.toString(minRev), Long.toString(maxRev));
			_lblRange.setText(text);
		}

		_lblCount.setText(MessageFormat.format(UI.LABEL_CHANGE_COUNT,
				Integer.toString(normalCnt),
				Integer.toString(unversionedCnt),
				Integer.toString(modCnt),
				Integer.toString(addCnt),
				Integer.toString(delCnt),
				Integer.toString(conflictCnt)));

		return ret;
	}

	/**
	 * Replaces the cached result, so later check-box toggles filter the new data; on an
	 * IOException the old result and table stay as they were.
	 */
	private void doRefresh(boolean bCheckRepository) {
		FileList list = new FileList();
		list.setKind(7);
		list.setFilePath(_filepath);
		list.setCheckRemote(bCheckRepository);

		FileManager fm = _hn.getFileManager();
		try {
			_result = fm.versionControl(list);
			_model.setList(getFilteredList(_result.getList()));
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}
}

// end of CheckChangesDialog.java
