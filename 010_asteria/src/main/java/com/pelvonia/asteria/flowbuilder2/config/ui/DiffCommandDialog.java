/*
 * A modal dialog that edits a file pattern and the command run for it, and packages the pair as a
 * DiffInfo. The constructor pre-fills both fields, lays them out in two SpringLayout rows and puts
 * a DialogCloser at the bottom for the closing buttons. The Reference button opens a chooser
 * filtered to .exe files and copies the chosen absolute path into the command field. Callers check
 * isOK before using getPattern, getCommand or getDiffInfo, because getDiffInfo builds its result
 * without checking anything.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.diff.DiffInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.filechooser.FileFilter;

class DiffCommandDialog extends JDialog {
	
	private DialogCloser _closer;

	private JTextField _txtPattern = new JTextField(40);
	private JTextField _txtCommand = new JTextField(40);
	
	public DiffCommandDialog(JFrame parent, String title, String pattern, String command) {
		super(parent, title, true);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// A null argument leaves its field empty. In that case isOK returns false until the user
		// types a value.
		if (pattern != null) {
			_txtPattern.setText(pattern);
		}
		if (command != null) {
			_txtCommand.setText(command);
		}

		SpringLayout layout = new SpringLayout();

		JPanel pnlMain = new JPanel(layout);
		
		JLabel lblPattern = new JLabel(UI.LABEL_PATTERN);
		JLabel lblCommand = new JLabel(UI.LABEL_COMMAND);

		JButton btnRef = new JButton(UI.LABEL_REFERENCE);
		btnRef.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = FileChooserUtil.getInstance();
				FileFilter filter = new FileFilterImpl("exe files", ".exe");
				
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);
				
				// If a command is already entered, the chooser opens with that file selected. An
				// empty field skips this step.
				if (_txtCommand.getText() != null && _txtCommand.getText().length() > 0) {
					chooser.setSelectedFile(new File(_txtCommand.getText()));
				}
				
				// The field and the remembered directory change only on approve. Cancelling the
				// chooser leaves both as they were.
				if (chooser.showOpenDialog(DiffCommandDialog.this) == JFileChooser.APPROVE_OPTION) {
					_txtCommand.setText(chooser.getSelectedFile().getAbsolutePath());
					
					FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
				}
			}
		});
		
		pnlMain.add(lblPattern);
		pnlMain.add(_txtPattern);
		pnlMain.add(lblCommand);
		pnlMain.add(_txtCommand);
		pnlMain.add(btnRef);

		// The first row is anchored to the panel itself, and the second row is placed under
		// _txtPattern. The reference button ends the second row.
		SpringLayoutUtil.makeLine(layout, pnlMain, pnlMain, pnlMain, new Component[] { lblPattern, _txtPattern }, 10, 10, 10);
		SpringLayoutUtil.makeLine(layout, pnlMain, pnlMain, _txtPattern, new Component[] { lblCommand, _txtCommand, btnRef }, 10, 10, 10);

		// The panel's east and south edges are pinned 10 pixels past the reference button. This
		// gives the panel a preferred size, so pack() can size the dialog.
		layout.putConstraint(SpringLayout.EAST, pnlMain, 10, SpringLayout.EAST, btnRef);
		layout.putConstraint(SpringLayout.SOUTH, pnlMain, 10, SpringLayout.SOUTH, btnRef);
		
		_closer = new DialogCloser(this, true, true);
		
		getContentPane().add(pnlMain);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		
		pack();
		
		setLocationRelativeTo(getParent()); 
	}
	
	
	public String getPattern() {
		return _txtPattern.getText();
	}
	
	public String getCommand() {
		return _txtCommand.getText();
	}
	
	public DiffInfo getDiffInfo() {
		return new DiffInfo(getPattern(), getCommand());
	}
	
	public boolean isOK() {
		String p = getPattern();
		String c = getCommand();

		// Both fields must be non-empty as well as confirmed. For example, OK with pattern ""
		// gives false.
		return _closer.isOK() && p != null && p.length() > 0 && c != null && c.length() > 0;
	}
	
	
}
