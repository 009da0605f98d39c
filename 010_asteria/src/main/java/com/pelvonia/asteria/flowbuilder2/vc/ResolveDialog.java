/*
 * Modal dialog that lets the user choose which version of a conflicted file to keep, and compare
 * two versions first if they wish. The constructor builds the radio group, the compare bar and the
 * OK/cancel bar. setup must then fill the radio labels and both combos from the candidate paths
 * before the dialog is shown. Choosing any radio enables OK, and the compare button is enabled
 * only while the two combos name different files. After the dialog closes, callers read isOK and
 * getConflictChoice.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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
	private HomeNode _hn;
	private String _filepath;
	/**
	 * These paths are stored by setup, but only the file names taken from them reach the combos.
	 * doDiff rebuilds the download paths from the directory of _filepath.
	 */
	private String _oldpath;
	private String _newpath;
	private String _minepath;
	
	/**
	 * Decides whether the current file is offered as a choice; when false, the current-version
	 * radio stays disabled.
	 */
	private boolean _bCurrent;
	
	private JButton _btnDiff;
	
	private JRadioButton _rbOld = new JRadioButton(UI.LABEL_CONFLICT_OLD);
	private JRadioButton _rbMine = new JRadioButton(UI.LABEL_CONFLICT_MINE);
	private JRadioButton _rbNew = new JRadioButton(UI.LABEL_CONFLICT_NEW);
	private JRadioButton _rbCurrent = new JRadioButton(UI.LABEL_CONFLICT_NOW);

	private JComboBox _cmbLeft = new JComboBox();
	private JComboBox _cmbRight = new JComboBox();

	private DialogCloser _closer;
	
	public ResolveDialog(JFrame parent, String title, HomeNode hn, String filepath) {
		super(parent, title, true);
		
		_hn = hn;
		_filepath = filepath;
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel pnlRadio = new JPanel();
		BoxLayout layout = new BoxLayout(pnlRadio, BoxLayout.Y_AXIS);
		pnlRadio.setLayout(layout);
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(_rbOld);
		bg.add(_rbMine);
		bg.add(_rbNew);
		bg.add(_rbCurrent);
		pnlRadio.add(_rbOld);
		pnlRadio.add(_rbMine);
		pnlRadio.add(_rbNew);
		pnlRadio.add(_rbCurrent);

		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		_btnDiff = new JButton(UI.LABEL_COMPARE);
		// Starts disabled because both combos begin on the same first item; doDiffButtonControl
		// updates it later.
		_btnDiff.setEnabled(false);
		_btnDiff.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				doDiff(e);
			}
		});
		pnlHead.add(_btnDiff);
		pnlHead.add(new JLabel(UI.LABEL_LEFT + ": "));
		pnlHead.add(_cmbLeft);
		pnlHead.add(new JLabel(UI.LABEL_RIGHT + ": "));
		pnlHead.add(_cmbRight);

		_closer = new DialogCloser(this, true, true);
		// OK stays disabled until some radio button fires actionPerformed, so the dialog cannot be
		// confirmed before a choice is made.
		_closer.getOKButton().setEnabled(false);
		_closer.getCancelButton().setText(UI.LABEL_RESOLVE_LATER);

		getContentPane().add(pnlRadio);
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(_closer, BorderLayout.SOUTH);
	}
	
	/**
	 * Call this once before showing the dialog, because each call appends combo items and
	 * registers another item listener. A null path disables its radio and leaves it out of both
	 * combos.
	 */
	public void setup(String oldpath, String newpath, String minepath, boolean bCurrent) {
		_oldpath = oldpath;
		_newpath = newpath;
		_minepath = minepath;
		_bCurrent = bCurrent;

		setup(_rbOld, UI.LABEL_CONFLICT_OLD, oldpath);
		setup(_rbMine, UI.LABEL_CONFLICT_MINE, minepath);
		setup(_rbNew, UI.LABEL_CONFLICT_NEW, newpath);
		setup(_rbCurrent, UI.LABEL_CONFLICT_NOW, bCurrent ? _filepath : null);
		
		GuiUtil.adjustPreferredSize(_cmbLeft);
		GuiUtil.adjustPreferredSize(_cmbRight);

		// The listener is attached after the combos are filled, so the automatic selection of each
		// combo's first item does not run doDiffButtonControl.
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
		// Only the name part is shown, so a/b/c.xml becomes c.xml; a null path shows a dash.
		String text = filepath == null ? "-" : new File(filepath).getName();
		rb.setText(MessageFormat.format(format, new Object[] { text}));
		if (filepath != null) {
			_cmbLeft.addItem(text);
			_cmbRight.addItem(text);

			rb.addActionListener(this);
		} else {
			rb.setEnabled(false);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		_closer.getOKButton().setEnabled(true);
	}

	private void doDiffButtonControl() {
		String s1 = (String)_cmbLeft.getSelectedItem();
		String s2 = (String)_cmbRight.getSelectedItem();
		_btnDiff.setEnabled(!s1.equals(s2));
	}

	/**
	 * Downloads both selected versions from the server directory of _filepath into the work
	 * directory under their own names, then hands them to the diff command found for _filepath.
	 * Example: _filepath a/b/c.xml gives serverDir a/b/, so the selected name x.xml is fetched
	 * from a/b/x.xml. A path with no slash uses an empty prefix.
	 */
	private void doDiff(ActionEvent e) {
		String filename1 = (String)_cmbLeft.getSelectedItem();
		String filename2 = (String)_cmbRight.getSelectedItem();

		DiffCommand diff = DiffCommand.getDiffCommand(_filepath);
		// When no diff command exists for this file, error 3005 is shown with the file's extension
		// and nothing is downloaded.
		if (diff == null) {
			String ext = FileUtil.getExt(new File(_filepath));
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
					serverDir = _filepath.substring(0, idx + 1);
				}
				fm.downloadToFile(serverDir + filename1, oldFile);
				fm.downloadToFile(serverDir + filename2, newFile);
				// The downloaded copies are removed only when the JVM exits, not after execute
				// returns.
				oldFile.deleteOnExit();
				newFile.deleteOnExit();
				
				diff.execute(oldFile, newFile);
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
	
	public boolean isOK() {
		return _closer.isOK();
	}
	
	/**
	 * Maps the selection to codes: old 1, new 2, mine 3, current 4. Mine and new do not follow
	 * radio order. The code is -1 when no radio is selected.
	 */
	public int getConflictChoice() {
		if (_rbOld.isSelected()) {
			return 1;
		} else if (_rbMine.isSelected()) {
			return 3;
		} else if (_rbNew.isSelected()) {
			return 2;
		} else if (_rbCurrent.isSelected()) {
			return 4;
		} else {
			return -1;
		}
	}
}
