/*
 * Modal dialog that lists a conflict's versions (old, mine, new, current, and the merge-tool
 * result) as radio buttons, and can diff any two of them or launch a merge tool. The constructor
 * only builds the layout. setup must then be called with the conflict paths before the dialog is
 * shown, because it labels the buttons, fills the two combo boxes and attaches the listeners. OK
 * stays disabled until an enabled radio button fires, and the caller reads isOK and
 * getConflictChoice after the dialog closes. Diff and merge download the files they need from the
 * conflicted file's server directory into the application work directory before running the
 * external command.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.diff.MergeCommand;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class ResolveDialog extends JDialog implements ActionListener {
	public ResolveDialog(JFrame parent, String title, HomeNode hn, String filepath) {
		super(parent, title, true);
		
		_hn = hn;
		_filepath = filepath;
		
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel pnlCenter = new JPanel();
		pnlCenter.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		_btnDiff = new JButton(UI.LABEL_COMPARE);
		// Compare stays disabled until the two combo boxes hold different names;
		// doDiffButtonControl, which setup attaches, toggles it.
		_btnDiff.setEnabled(false);
		_btnDiff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDiff(e);
			}
		});
		// Row 0 holds the compare button and the left and right combos, row 1 the radio buttons
		// across all five columns, and row 2 the merge button.
		c.gridx = 0;
		c.gridy = 0;
		pnlCenter.add(_btnDiff, c);

		c.gridx = 1;
		c.gridy = 0;
		pnlCenter.add(new JLabel("  " + UI.LABEL_LEFT + ": "), c);

		c.gridx = 2;
		c.gridy = 0;
		pnlCenter.add(_cmbLeft, c);

		c.gridx = 3;
		c.gridy = 0;
		pnlCenter.add(new JLabel("  " + UI.LABEL_RIGHT + ": "), c);

		c.gridx = 4;
		c.gridy = 0;
		pnlCenter.add(_cmbRight, c);

		JPanel pnlRadio = new JPanel();
		BoxLayout layout = new BoxLayout(pnlRadio, BoxLayout.Y_AXIS);
		pnlRadio.setLayout(layout);

		ButtonGroup bg = new ButtonGroup();
		bg.add(_rbOld);
		bg.add(_rbMine);
		bg.add(_rbNew);
		bg.add(_rbCurrent);
		bg.add(_rbMergeTool);
		
		pnlRadio.add(_rbOld);
		pnlRadio.add(_rbMine);
		pnlRadio.add(_rbNew);
		pnlRadio.add(_rbCurrent);
		pnlRadio.add(_rbMergeTool);
		
		c.gridwidth = 5;
		c.gridx = 0;
		c.gridy = 1;
		pnlCenter.add(pnlRadio, c);
		
		JPanel pnlMerge = new JPanel(new FlowLayout(FlowLayout.LEFT));
		_btnMerge = new JButton(UI.LABEL_MERGE);
		_btnMerge.setEnabled(true);
		_btnMerge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doMerge(e);
			}
		});
		pnlMerge.add(_btnMerge);
		
		// The constraints object is shared, so the gridwidth of 5 set above must be reset here.
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 2;
		pnlCenter.add(pnlMerge, c);

		// OK starts disabled and the cancel button is relabelled as "resolve later", so leaving
		// without choosing a version is the default path.
		_closer = new DialogCloser(this, true, true);
		_closer.getOKButton().setEnabled(false);
		_closer.getCancelButton().setText(UI.LABEL_RESOLVE_LATER);
			
		getContentPane().add(pnlCenter);
		getContentPane().add(_closer, BorderLayout.SOUTH);
	}
	
	/**
	 * This method is meant to run once, because each call appends more combo items and listeners.
	 */
	public void setup(String oldpath, String newpath, String minepath, boolean bCurrent) {
		_oldpath = oldpath;
		_newpath = newpath;
		_minepath = minepath;
		_bCurrent = bCurrent;
		
		setup(_rbOld, UI.LABEL_CONFLICT_OLD, oldpath);
		setup(_rbMine, UI.LABEL_CONFLICT_MINE, minepath);
		setup(_rbNew, UI.LABEL_CONFLICT_NEW, newpath);
		// The current file is offered only when bCurrent is true; otherwise its button shows "-"
		// and is disabled.
		setup(_rbCurrent, UI.LABEL_CONFLICT_NOW, (bCurrent ? _filepath : null));

		// The merge-tool radio button is enabled only when a merge command exists for this file
		// type.
		if (MergeCommand.getMergeCommand(_filepath) != null) {
			_rbMergeTool.addActionListener(this);
		} else {
			_rbMergeTool.setEnabled(false);
		}
		
		// Sizes are adjusted only after the items are added, so they fit the file names.
		GuiUtil.adjustPreferredSize(_cmbLeft);
		GuiUtil.adjustPreferredSize(_cmbRight);

		// 비교할 파일 선택
		ItemListener listener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				doDiffButtonControl();
			}
		};
		_cmbLeft.addItemListener(listener);
		_cmbRight.addItemListener(listener);

		pack();
		setLocationRelativeTo(getParent());
	}
	
	private void setup(JRadioButton rb, String format, String filepath) {
		// Only the file name fills the {0} of the label format; for example, "work/a.xml.mine"
		// becomes "a.xml.mine". A null path shows "-".
		String text = (filepath == null ? "-" :  new File(filepath).getName());
		rb.setText(MessageFormat.format(format, text));
		
		// Only versions that exist go into the combos and can enable OK; a missing version's
		// button is disabled.
		if (filepath != null) {
			_cmbLeft.addItem(text);
			_cmbRight.addItem(text);
			rb.addActionListener(this);
		} else {
			rb.setEnabled(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Any enabled radio button triggers this method, and a click on one means a choice has
		// been made, so OK becomes usable.
		_closer.getOKButton().setEnabled(true);
	}
	
	private void doDiffButtonControl() {
		String s1 = (String)_cmbLeft.getSelectedItem();
		String s2 = (String)_cmbRight.getSelectedItem();
		
		_btnDiff.setEnabled(!s1.equals(s2));
	}
	
	/**
	 * Combo entries are bare file names, and each is downloaded from the server directory of
	 * _filepath, the part up to and including the last '/'. For example, "flows/main.xml" gives
	 * "flows/" plus the name; with no slash, the directory is the empty prefix.
	 */
	private void doDiff(ActionEvent e) {
		String filename1 = (String)_cmbLeft.getSelectedItem();
		String filename2 = (String)_cmbRight.getSelectedItem();
		
		DiffCommand diff = DiffCommand.getDiffCommand(_filepath);
		if (diff == null) {
			String ext = FileUtil.getExt(new File(_filepath));
			// When no diff command exists for this file type, error 3005 is shown with the file's
			// extension.
			MessageDialog.showError(3005, ext);
		} else {
			try {
				FileManager fm = _hn.getFileManager();
				File workDir = Application.getInstance().getWorkDir();
				File oldFile = new File(workDir, filename1);
				File newFile = new File(workDir, filename2);
				String serverDir = "";
				
				int idx = _filepath.lastIndexOf('/');
				if (idx != -1) {
					serverDir = _filepath.substring(0, idx+1);
				}
				
				fm.downloadToFile(serverDir + filename1, oldFile);
				fm.downloadToFile(serverDir + filename2, newFile);
				// The downloaded copies are removed only when the JVM exits, not after the diff
				// closes.
				oldFile.deleteOnExit();
				newFile.deleteOnExit();

				diff.execute(oldFile, newFile);
			} catch(IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
	
	/**
	 * Downloads mine, theirs (the new revision) and the current file, then runs the merge tool so
	 * that it writes into the copy named after the current file.
	 */
	private void doMerge(ActionEvent e) {
		String mineFileName = new File(_minepath).getName();
		String theirsFileName = new File(_newpath).getName();
		String mergedFileName = new File(_filepath).getName();
		
		MergeCommand mergeCommand = MergeCommand.getMergeCommand(_filepath);
		if (mergeCommand == null) {
			String ext = FileUtil.getExt(new File(_filepath));
			MessageDialog.showError(3007, ext);
		} else {
			try {
				FileManager fm = _hn.getFileManager();
				File workDir = Application.getInstance().getWorkDir();
				File mimeFile = new File(workDir, mineFileName);
				File theirsFile = new File(workDir, theirsFileName);
				File mergedFile = new File(workDir, mergedFileName);
				String serverDir = "";
				
				int idx = _filepath.lastIndexOf('/');
				if (idx != -1) {
					serverDir = _filepath.substring(0, idx+1);
				}
				
				fm.downloadToFile(serverDir + mineFileName, mimeFile);
				fm.downloadToFile(serverDir + theirsFileName, theirsFile);
				// The merged copy is not marked deleteOnExit, because ResolveConflictAction reads
				// it back from workDir when choice 5 is confirmed.
				fm.downloadToFile(serverDir + mergedFileName, mergedFile);
				
				mimeFile.deleteOnExit();
				theirsFile.deleteOnExit();

				mergeCommand.execute(mimeFile, theirsFile, mergedFile);
			} catch(IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
	
	/**
	 * @return OK 버튼 클릭 여부
	 */
	public boolean isOK() {
		return _closer.isOK();
	}
	
	/**
	 * The numbers go straight to Resolve.setConflictChoice: old is 1, new is 2, mine is 3, current
	 * is 4, merge tool is 5, and none selected is -1. The order of the checks does not follow the
	 * order of the buttons.
	 */
	public int getConflictChoice() {
		if (_rbOld.isSelected()) {
			return 1;
		}
		
		if (_rbMine.isSelected()) {
			return 3;
		}
		
		if (_rbNew.isSelected()) {
			return 2;
		}
		
		if (_rbCurrent.isSelected()) {
			return 4;
		}
		
		if (_rbMergeTool.isSelected()) {
			return 5;
		}
		
		return -1;
	}
	
	private HomeNode _hn;
	private String _filepath;
	private String _oldpath;
	private String _newpath;
	private String _minepath;
	private boolean _bCurrent;
	private JButton _btnDiff;
	private JButton _btnMerge;
	/**
	 * These initial labels are replaced in setup with the format filled in by a file name.
	 */
	private JRadioButton _rbOld = new JRadioButton(UI.LABEL_CONFLICT_OLD);
	private JRadioButton _rbMine = new JRadioButton(UI.LABEL_CONFLICT_MINE);
	private JRadioButton _rbNew = new JRadioButton(UI.LABEL_CONFLICT_NEW);
	private JRadioButton _rbCurrent = new JRadioButton(UI.LABEL_CONFLICT_NOW);
	private JRadioButton _rbMergeTool = new JRadioButton(UI.LABEL_MERGE_TOOL);
	private JComboBox _cmbLeft = new JComboBox();
	private JComboBox _cmbRight = new JComboBox();
	private DialogCloser _closer;
}
