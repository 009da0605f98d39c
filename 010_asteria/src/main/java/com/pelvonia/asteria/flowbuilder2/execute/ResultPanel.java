/*
 * Shows the outcome of a flow execution: the return value, the response stream as text, and
 * optionally a copy of the stream bytes written to a local file or uploaded to the server. The
 * combo index drives the output choice: 0 none, 1 local file, 2 server, and the server option
 * exists only when the root context is a ServerHomeNode. setRootContext rebuilds those choices.
 * setResponse displays the result and then writes it. setException formats errors, adding a stack
 * trace depending on the enclosing dialog's execute mode.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.filechooser.AFileChooser;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

class ResultPanel extends JPanel {
	
	private JTextField _txtReturnValue;
	private JComboBox _cmbOutputStream;
	private JTextField _txtFilename;
	private JButton _btnReference;
	private JTextArea _txtResult;
	private JCheckBox _chkIndent;
	/**
	 * Only a ServerHomeNode enables the server choice, its file browser and uploads; null until
	 * setRootContext is called.
	 */
	private RootContext _rc = null;

	public ResultPanel() {
		super(new BorderLayout());
		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);
		JLabel lblReturnValue = new JLabel(UI.LABEL_RETURN_VALUE);
		_txtReturnValue = new JTextField(40);
		_txtReturnValue.setEditable(false);
		JLabel lblOS = new JLabel(UI.OUTPUT_STREAM);
		_cmbOutputStream = new JComboBox();
		// Runs before the listener is added and before _txtFilename exists, with _rc still null,
		// so only the none and local choices appear at first.
		setupCmbOutputStream();
		_cmbOutputStream.setEditable(false);
		_cmbOutputStream.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Index 0 disables the filename field and browse button. Switching to local clears
				// a relative name, and switching to server clears an absolute one; for example,
				// "out.xml" is cleared when local is chosen.
				int n = _cmbOutputStream.getSelectedIndex();
				boolean b = n == 0 ? false : true;
				_txtFilename.setEditable(b);
				_btnReference.setEnabled(b);
				String text = _txtFilename.getText();
				if (n == 0 || text == null || text.length() == 0) {
					return;
				}
				boolean bAbsolute = (new File(text)).isAbsolute();
				if ((n == 1 && !bAbsolute) || (n == 2 && bAbsolute)) {
					_txtFilename.setText("");
				}
			}
		});
		_txtFilename = new JTextField(40);
		_txtFilename.setEditable(false);
		_btnReference = new JButton(UI.LABEL_REFERENCE);
		_btnReference.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				int n = _cmbOutputStream.getSelectedIndex();
				// For local output the shared chooser's directory is remembered even when the
				// dialog is cancelled; for server output the chooser browses server files and
				// stores the path as returned, not made absolute.
				if (n == 1) {
					JFileChooser chooser = FileChooserUtil.getInstance();
					if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
						_txtFilename.setText(chooser.getSelectedFile().getAbsolutePath());
					}
					FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
				} else if (n == 2 && _rc instanceof ServerHomeNode) {
					JFileChooser chooser = new AFileChooser(
						new ExternalFileClient(((ServerHomeNode)_rc).getClient())
					);
					if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
						_txtFilename.setText(chooser.getSelectedFile().getPath());
					}
				}
			}
		});
		_chkIndent = new JCheckBox(UI.LABEL_INDENT_XML, true);
		pnlHead.add(lblReturnValue);
		pnlHead.add(_txtReturnValue);
		pnlHead.add(lblOS);
		pnlHead.add(_cmbOutputStream);
		pnlHead.add(_txtFilename);
		pnlHead.add(_btnReference);
		pnlHead.add(_chkIndent);
		// Rows are stacked: return value; output choice and filename; indent checkbox. The browse
		// button sits below the return value field, aligned to its right edge, and the filename
		// field stretches up to the button.
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, new Component[]{lblReturnValue, _txtReturnValue}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtReturnValue, new Component[]{lblOS, _cmbOutputStream, _txtFilename}, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtFilename, new Component[]{_chkIndent}, 10, 10, 5);
		layout.putConstraint(SpringLayout.EAST, pnlHead, 10, SpringLayout.EAST, _txtReturnValue);
		layout.putConstraint(SpringLayout.NORTH, _btnReference, 5, SpringLayout.SOUTH, _txtReturnValue);
		layout.putConstraint(SpringLayout.EAST, _btnReference, 0, SpringLayout.EAST, _txtReturnValue);
		layout.putConstraint(SpringLayout.EAST, _txtFilename, -10, SpringLayout.WEST, _btnReference);
		layout.putConstraint(SpringLayout.WEST, _txtFilename, 10, SpringLayout.EAST, _cmbOutputStream);
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, _chkIndent);
		
		_txtResult = new JTextArea(20, 20);
		_txtResult.setWrapStyleWord(true);
		
		add(pnlHead, BorderLayout.NORTH);
		add(new JScrollPane(_txtResult));
	}
	
	/**
	 * Rebuilt from scratch, so the previous selection is not kept.
	 */
	private void setupCmbOutputStream() {
		_cmbOutputStream.removeAllItems();
		_cmbOutputStream.addItem(UI.OUTPUT_NONE);
		_cmbOutputStream.addItem(UI.OUTPUT_LOCAL);
		if (_rc instanceof ServerHomeNode) {
			_cmbOutputStream.addItem(UI.OUTPUT_SERVER);
		}		
	}
	
	public void setRootContext(RootContext rc) {
		_rc = rc;
		setupCmbOutputStream();
	}
	
	/**
	 * Stream text is shown before any write, using indented XML when the checkbox is on; the bytes
	 * are written only if an output is chosen and a filename is given.
	 */
	public void setResponse(FlowResponse res) {
		if (res.isSucceed()) {
			String rv = res.getReturnValue();
			_txtReturnValue.setText(rv);
			StreamDataObject os = res.getStream();
			if (os != null) {
				try {
					String str = null;
					if (os instanceof StreamDataXML && _chkIndent.isSelected()) {
						str = ((StreamDataXML)os).strValueWithIndent(); 
					} else {
						str = os.strValue();
					}
					_txtResult.setText(str);
				} catch (StreamException e) {
					setException(e);
					// setException clears the return value field, so it is restored; after a text
					// error the write below is still attempted.
					_txtReturnValue.setText(rv);
				}
				int n = _cmbOutputStream.getSelectedIndex();
				String text = _txtFilename.getText();
				// With no stream, nothing is written and the result area keeps its previous text.
				if (n == 0 || text == null || text.length() == 0) {
					return;
				}
				try {
					byte[] data = os.byteValue();
					if (n == 1) {
						FileUtil.writeFile(new File(text), data);
					} else if (n == 2 && _rc instanceof ServerHomeNode) {
						FileClient client = new ExternalFileClient(((ServerHomeNode)_rc).getClient());
						// The byte count is passed explicitly along with the stream.
						client.upload(text, new ByteArrayInputStream(data), data.length);
					}
				} catch (IOException e) {
					setException(e);
					_txtReturnValue.setText(rv);
				} catch (StreamException e) {
					setException(e);
					_txtReturnValue.setText(rv);
				}
			}
		} else {
			// setException also clears the return value field on failure.
			setException(res.getException());
		}
	}

	/**
	 * Formats the error text as a component line for flow errors, a function line for mapper
	 * errors, then the message, and then a stack trace unless the execute mode is 1 or 6.
	 */
	public void setException(Exception e) {
		_txtReturnValue.setText("");
		StringBuffer buf = new StringBuffer();		
		if (e instanceof FlowException) {
			FlowException fe = (FlowException)e;
			String cname = fe.getComponentName();
			if (cname != null) {
				buf.append(UI.LABEL_COMPONENT).append(": ").append(cname).append("\r\n");
			}
			if (e instanceof MapperException) {
				MapperException me = (MapperException)e;
				String fname = me.getItemName();
				if (fname != null) {
					buf.append(UI.LABEL_FUNCTION).append(": ").append(fname).append("\r\n");
				}
			}
		}
		buf.append(MessageDialog.getMessage(e));
		if (getExecuteMode() != 1 && getExecuteMode() != 6) {
			buf.append("\r\n");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				e.printStackTrace(new PrintStream(os));
				buf.append(new String(os.toByteArray()));
				os.close();
			} catch (IOException ex) {}
		}
		_txtResult.setText(buf.toString());
	}
	
	/**
	 * Without an ExecuteDialog ancestor this yields 1, so stack traces are left out.
	 */
	private int getExecuteMode() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof ExecuteDialog) {
			return ((ExecuteDialog)w).getExecuteMode();
		} else {
			return 1;
		}
	}	

	/**
	 * Leaves the output choice and filename as they are; clearAll also resets those.
	 */
	public void clear() {
		_txtReturnValue.setText("");
		_txtResult.setText("");
	}

	public void clearAll() {
		clear();
		_cmbOutputStream.setSelectedIndex(0);
		_txtFilename.setText("");
	}	
}
